/*
 * Shows today's calls in a list, newest first. A background task sends three GET requests, one
 * each for placed, received and missed calls from 00:00:00 to 23:59:59 of the current local day.
 * It stores each body, or an "error" string, in a three-slot array. On the UI thread any failed
 * request shows an error toast. Otherwise each JSON array becomes Call objects tagged with their
 * direction and given a description that prefers the directory name. The merged list is sorted by
 * connect time in reverse, and the adapter shows each call's connect time plus its duration, the
 * description and one direction icon.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Calls extends Activity {
	
	/**
	 * Read by onPostExecute to attach the adapter. Its empty view shows while no adapter is set or
	 * the list has no calls.
	 */
	ListView lv;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls);
        lv = (ListView) findViewById(R.id.listviewcalls);
        lv.setEmptyView(findViewById(R.id.calls_empty_list_view));
        ShowList();
    }
    
    private void ShowList(){
        // A new task is created on each call because an AsyncTask instance can execute only once.
        CallRestTask task = new CallRestTask(this);
        task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
    }
    
    /**
     * Returns three slots: index 0 holds placed calls, 1 received calls and 2 missed calls. Each
     * slot holds the body of a 200 response or a string starting with "error". Parsed calls build
     * up in calls, which the adapter then reads.
     */
    private class CallRestTask extends AsyncTask<String, Void, String[]> {
    	
    	private String ipAddress;
    	private String user;
    	private String password;
    	private RequestMethod method;
    	private final ArrayList<Call> calls = new ArrayList<Call>();
    	private final Context context;
    	private final ProgressDialog dialog;
    	
    	public CallRestTask(Context context) {
	        // Set in the constructor, before execute, so all three requests use GET.
	        this.method = RequestMethod.GET;
	        this.context = context;
	        this.dialog = new ProgressDialog(context);
        }

		@Override
        protected void onPreExecute() {
            this.dialog.setMessage("Cargando...");
            this.dialog.show();
        }
    	
        @Override
        protected String[] doInBackground(String ... params) {
        	this.ipAddress = params[0];
	    	this.user = params[1];
	    	this.password = params[2];
	    	String[] scalllist = new String[3];
	    	scalllist[0] = "";
	    	scalllist[1] = "";
	    	scalllist[2] = "";
	    	//Obtenemos la fecha actual:
	    	Calendar dactual = Calendar.getInstance();
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        	// Covers the whole local day. URLEncoder turns the space into '+' and each colon into
        	// %3A.
        	String sDateFrom = format.format(dactual.getTime()) + " 00:00:00";
        	String sDateTo = format.format(dactual.getTime()) + " 23:59:59";
	    	try {
	    		// If encoding throws, the raw string is kept and the request is still sent.
	    		sDateFrom = URLEncoder.encode(sDateFrom, "UTF-8");
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	try {
	    		sDateTo = URLEncoder.encode(sDateTo, "UTF-8");
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	// The three requests differ only in which of placed, received or missed is set. They
	    	// run one after another, and a failure in one does not stop the others.
	    	String restUri0 = "http://" + this.ipAddress + "/dws/userapi/call?placed=offline&dateFrom=" + sDateFrom + "&dateTo=" + sDateTo + "&Full=1";
	    	RestClient client0 = new RestClient(restUri0, this.ipAddress, 80, this.user, this.password);
	    	try {
	    		client0.Execute(this.method);
	    		// Only 200 counts as success. Another status code, or an exception, records an
	    		// "error" string in this slot.
	    		if (client0.getResponseCode()==200)
	    			scalllist[0] = client0.getResponse();
	    		else
	    			scalllist[0] = "error: responseCode = " + client0.getResponseCode();
	    	} catch (Exception e) {
	    		scalllist[0] = "error: " + e.getMessage();
	    	}
	    	String restUri1 = "http://" + this.ipAddress + "/dws/userapi/call?received=offline&dateFrom=" + sDateFrom + "&dateTo=" + sDateTo + "&Full=1";
	    	RestClient client1 = new RestClient(restUri1, this.ipAddress, 80, this.user, this.password);
	    	try {
	    		client1.Execute(this.method);
	    		if (client1.getResponseCode()==200)
	    			scalllist[1] = client1.getResponse();
	    		else
	    			scalllist[1] = "error: responseCode = " + client1.getResponseCode();
	    	} catch (Exception e) {
	    		scalllist[1] = "error: " + e.getMessage();
	    	}
	    	String restUri2 = "http://" + this.ipAddress + "/dws/userapi/call?missed=offline&dateFrom=" + sDateFrom + "&dateTo=" + sDateTo + "&Full=1";
	    	RestClient client2 = new RestClient(restUri2, this.ipAddress, 80, this.user, this.password);
	    	try {
	    		client2.Execute(this.method);
	    		if (client2.getResponseCode()==200)
	    			scalllist[2] = client2.getResponse();
	    		else
	    			scalllist[2] = "error: responseCode = " + client2.getResponseCode();
	    	} catch (Exception e) {
	    		scalllist[2] = "error: " + e.getMessage();
	    	}
        	return scalllist;
        }

        @Override
        protected void onPostExecute(String[] response) {
        	if (dialog.isShowing()) {
                dialog.dismiss();
        	}
        	// A single failed request out of three hides all calls: the toast shows and no adapter
        	// is set.
        	if (response[0].startsWith("error") || response[1].startsWith("error") || response[2].startsWith("error")) {
        		Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
        	}
        	else {
        		try{
        			// Parse the placed, received and missed call lists from JSON
        			JSONArray jsonArray = new JSONArray(response[0]);
        			// For placed calls the other party is Destination, so the fallback description
        			// uses it.
        			for (int i = 0; i < jsonArray.length (); i++) {
        				JSONObject jsonObject = jsonArray.getJSONObject(i);
        				Call c = new Call();
        				c.setDenwaCallId(jsonObject.getString("DenwaCallId"));
        				c.setANI(jsonObject.getString("ANI"));
        				c.setDestination(jsonObject.getString("Destination"));
        				// Direction comes from which response the entry arrived in, not from the
        				// JSON. The adapter picks the icon from it.
        				c.setCallType("placed");
        				c.setConnectTime(jsonObject.getString("ConnectTime"));
        				c.setDuration(jsonObject.getString("Duration"));
        				// The description becomes "CompleteName <number>" when directory_info
        				// holds a name. If directory_info is not an object or lacks CompleteName,
        				// it falls back to the bare number.
        				if (jsonObject.has("directory_info")) {
        					try {
        						JSONObject directory_info = jsonObject.getJSONObject("directory_info");
        						c.setDescription(directory_info.getString("CompleteName") + " <" + jsonObject.getString("Destination") + ">");
        					}
        					catch (Exception e) {
        						c.setDescription(jsonObject.getString("Destination"));
        					}
        				}
        				else {
        					c.setDescription(jsonObject.getString("Destination"));
        				}
        				this.calls.add(c);
        			}
        			// Reached only after every placed call has parsed. A JSON error anywhere jumps
        			// to the outer catch with the earlier calls already added.
        			JSONArray jsonArray1 = new JSONArray(response[1]);
        			for (int i = 0; i < jsonArray1.length (); i++) {
        				JSONObject jsonObject = jsonArray1.getJSONObject(i);
        				Call c = new Call();
        				c.setDenwaCallId(jsonObject.getString("DenwaCallId"));
        				c.setANI(jsonObject.getString("ANI"));
        				c.setDestination(jsonObject.getString("Destination"));
        				c.setCallType("received");
        				c.setConnectTime(jsonObject.getString("ConnectTime"));
        				c.setDuration(jsonObject.getString("Duration"));
        				if (jsonObject.has("directory_info")) {
        					try {
        						JSONObject directory_info = jsonObject.getJSONObject("directory_info");
        						// Received and missed calls describe the caller, so ANI is used
        						// instead of Destination.
        						c.setDescription(directory_info.getString("CompleteName") + " <" + jsonObject.getString("ANI") + ">");
        					}
        					catch (Exception e) {
        						c.setDescription(jsonObject.getString("ANI"));
        					}
        				}
        				else {
        					c.setDescription(jsonObject.getString("ANI"));
        				}
        				this.calls.add(c);
        			}
        			JSONArray jsonArray2 = new JSONArray(response[2]);
        			for (int i = 0; i < jsonArray2.length (); i++) {
        				JSONObject jsonObject = jsonArray2.getJSONObject(i);
        				Call c = new Call();
        				c.setDenwaCallId(jsonObject.getString("DenwaCallId"));
        				c.setANI(jsonObject.getString("ANI"));
        				c.setDestination(jsonObject.getString("Destination"));
        				c.setCallType("missed");
        				c.setConnectTime(jsonObject.getString("ConnectTime"));
        				c.setDuration(jsonObject.getString("Duration"));
        				if (jsonObject.has("directory_info")) {
        					try {
        						JSONObject directory_info = jsonObject.getJSONObject("directory_info");
        						c.setDescription(directory_info.getString("CompleteName") + " <" + jsonObject.getString("ANI") + ">");
        					}
        					catch (Exception e) {
        						c.setDescription(jsonObject.getString("ANI"));
        					}
        				}
        				else {
        					c.setDescription(jsonObject.getString("ANI"));
        				}
        				this.calls.add(c);
        			}
        			// reverseOrder inverts Call.compareTo, so the latest connect time comes first.
        			// This line is skipped when parsing threw, which leaves a partial list in
        			// arrival order.
        			Collections.sort(this.calls, Collections.reverseOrder());
        		}
        		catch(Exception e){
       			 	e.printStackTrace();
        			//The response is not a valid JSON
        		}
        		// Runs after a parse error too, showing whatever was parsed. The adapter reads
        		// this same ArrayList.
        		ArrayAdapter<Call> adapter = new CallsAdapter(Calls.this, R.layout.call_list, this.calls);
        		lv.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
        	}
        }
    }
    
    /**
     * Binds Call items to call_list rows, reading from the list reference passed in by the task.
     */
    private class CallsAdapter extends ArrayAdapter<Call> {

        private final ArrayList<Call> calls;

        public CallsAdapter(Context context, int textViewResourceId, ArrayList<Call> items) {
                super(context, textViewResourceId, items);
                this.calls = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when one is offered and inflates a new row only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.call_list, null);
            }
            Call c = calls.get(position);
            TextView sCallDate = (TextView) v.findViewById(R.id.t_call_date);
            TextView sCallInfo = (TextView) v.findViewById(R.id.t_call_info);
            ImageView iimgcall_placed = (ImageView) v.findViewById(R.id.imgcall_placed);
            ImageView iimgcall_received = (ImageView) v.findViewById(R.id.imgcall_received);
            ImageView iimgcall_missed = (ImageView) v.findViewById(R.id.imgcall_missed);
            // Shows connect time plus Duration seconds, so a connect time ending 10:00:00 with
            // Duration "90" shows a time ending 10:01:30. Duration must be an integer string: an
            // empty or non-numeric value makes parseInt throw while the row is drawn.
            sCallDate.setText(c.getConnectimePlusSeconds(Integer.parseInt(c.getDuration())));
            sCallInfo.setText(c.getDescription());
            // Each matching branch sets all three icons, so a recycled row shows only this call's
            // icon. getCallType returns "" for null, so equals never sees null.
            if (c.getCallType().equals("placed")) {
            	iimgcall_placed.setVisibility(View.VISIBLE);
            	iimgcall_received.setVisibility(View.INVISIBLE);
            	iimgcall_missed.setVisibility(View.INVISIBLE);
            }
            else {
            	if (c.getCallType().equals("received")) {
            		iimgcall_placed.setVisibility(View.INVISIBLE);
                	iimgcall_received.setVisibility(View.VISIBLE);
                	iimgcall_missed.setVisibility(View.INVISIBLE);
            	}
            	else {
            		if (c.getCallType().equals("missed")) {
            			iimgcall_placed.setVisibility(View.INVISIBLE);
                    	iimgcall_received.setVisibility(View.INVISIBLE);
                    	iimgcall_missed.setVisibility(View.VISIBLE);
            		}
            	}
            }
            return v;
        }
    }

}
