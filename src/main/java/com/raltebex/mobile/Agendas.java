/*
 * Shows today's calendar entries in a list. onCreate puts today's date in the header and starts a
 * background task with the address, user name and password read from DenwaMobileLite. The task
 * builds a calendar query for today and the device's whole-hour offset from UTC, and sends it
 * through RestClient with RequestMethod.GET. Back on the UI thread it either shows an error toast,
 * or parses the JSON array into Agenda objects, sorts them by start time and hands them to an
 * adapter. The adapter fills each row with the start hour, the title and one icon picked by the
 * entry type.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Agendas extends Activity {
	
	ListView lv;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agendas);
        lv = (ListView) findViewById(R.id.listviewagendas);
        // With this empty view the list shows a placeholder while no adapter is set, as after an
        // error, or when the day has no entries.
        lv.setEmptyView(findViewById(R.id.agendas_empty_list_view));
        TextView sagendaday = (TextView) findViewById(R.id.agendaday);
        Calendar dactual = Calendar.getInstance();
    	// This is display only: the day, the abbreviated month name in the default locale, and a
    	// four-digit year. The request builds its own date separately.
    	SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
    	String sDateShow = df.format(dactual.getTime());
        sagendaday.setText(sDateShow);
        ShowList();
    }
    
    private void ShowList(){
        // A fresh task is created on each call because an AsyncTask instance can execute only
        // once.
        CallRestTask task = new CallRestTask(this);
        task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
    }
    
    /**
     * Fetches today's calendar off the UI thread and returns either the raw response body or a
     * string starting with "error". onPostExecute treats that prefix as the failure signal. Parsed
     * entries build up in agendas, which belongs to this task and is later passed to the adapter.
     */
    private class CallRestTask extends AsyncTask<String, Void, String> {
    	
    	private String ipAddress;
    	private String user;
    	private String password;
    	private RequestMethod method;
    	private final ArrayList<Agenda> agendas = new ArrayList<Agenda>();
    	private final Context context;
    	private final ProgressDialog dialog;
    	
    	public CallRestTask(Context context) {
	        this.context = context;
	        this.dialog = new ProgressDialog(context);
        }

		@Override
        protected void onPreExecute() {
            // Set here, on the UI thread and before doInBackground runs, so Execute receives GET.
            this.method  = RequestMethod.GET;
            this.dialog.setMessage("Cargando...");
            this.dialog.show();
        }
    	
        @Override
        protected String doInBackground(String ... params) {
        	// Expects three parameters in this order: address, user name and password, exactly as
        	// ShowList passes them.
        	this.ipAddress = params[0];
	    	this.user = params[1];
	    	this.password = params[2];
	    	//Obtenemos la fecha actual:
	    	Calendar dactual = Calendar.getInstance();
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        	String sDateShow = format.format(dactual.getTime());
	    	//Obtenemos el timezone:
	    	Integer nTimeZone  = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000) / 3600;
	    	String sTimeZone = String.valueOf(nTimeZone);
			// The date and the offset need no URL encoding because they hold only digits, hyphens
			// and a possible leading minus.
			String restUri = "http://" + this.ipAddress + "/dws/userapi/calendar?date=" + sDateShow + "&timezone=" + sTimeZone;
	    	RestClient client = new RestClient(restUri, this.ipAddress, 80, this.user, this.password);
	    	try {
	    		client.Execute(method);
	    		// Only status 200 counts as success. Any other code, or an exception from Execute,
	    		// becomes a string with the "error" prefix.
	    		if (client.getResponseCode()==200)
	    			return client.getResponse();
	    		else
	    			return "error: responseCode = " + client.getResponseCode();
	    	} catch (Exception e) {
	    		return "error: " + e.getMessage();
	    	}
        }

        @Override
        protected void onPostExecute(String response) {
        	if (dialog.isShowing()) {
                dialog.dismiss();
        	}
        	// On failure no adapter is set, so the list keeps showing its empty view.
        	if (response.startsWith("error")) {
        		Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
        	}
        	else {
        		try{
        			// Parse the JSON response into the list of agenda entries
        			JSONArray jsonArray = new JSONArray(response);
        			// Every field is read with getString and then parsed. A missing key, or a
        			// non-numeric EventId, BeginTime or EndTime, throws and ends the loop, and the
        			// entries added before that stay in the list.
        			for (int i = 0; i < jsonArray.length (); i++) {
        				JSONObject jsonObject = jsonArray.getJSONObject(i);
        				Agenda a = new Agenda();
        				a.setEventId(Integer.parseInt(jsonObject.getString("EventId")));
        				a.setType(jsonObject.getString("Type"));
        				a.setTitle(jsonObject.getString("Title"));
        				a.setBeginTime(Long.parseLong(jsonObject.getString("BeginTime")));
        				a.setEndTime(Long.parseLong(jsonObject.getString("EndTime")));
        				a.setDuration(jsonObject.getString("Duration"));
        				this.agendas.add(a);
        			}
        			// Sorts ascending by BeginTime through Agenda.compareTo. This line is skipped
        			// when parsing threw, which leaves a partial list in server order.
        			Collections.sort(this.agendas);
        		}
        		catch(Exception e){
       			 	e.printStackTrace();
        			//The response is not a valid JSON
        		}
        		// Runs even after a parse error, so whatever was parsed is shown. The adapter
        		// reads this same ArrayList.
        		ArrayAdapter<Agenda> adapter = new AgendasAdapter(Agendas.this, R.layout.agenda_list, this.agendas);
        		lv.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
        	}
        }
    }
    
    /**
     * Binds Agenda items to agenda_list rows. It keeps the list reference it was given, so getView
     * reads straight from the task's list.
     */
    private class AgendasAdapter extends ArrayAdapter<Agenda> {

        private final ArrayList<Agenda> agendas;

        public AgendasAdapter(Context context, int textViewResourceId, ArrayList<Agenda> items) {
                super(context, textViewResourceId, items);
                this.agendas = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when the ListView offers one and inflates a new row only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.agenda_list, null);
            }
            Agenda a = agendas.get(position);
            TextView sAgendaHour = (TextView) v.findViewById(R.id.t_agenda_hour);
            TextView sAgendaTitle = (TextView) v.findViewById(R.id.t_agenda_title);
            ImageView iimgagendatype_event = (ImageView) v.findViewById(R.id.imgagendatype_event);
            ImageView iimgagendatype_task = (ImageView) v.findViewById(R.id.imgagendatype_task);
            ImageView iimgagendatype_call = (ImageView) v.findViewById(R.id.imgagendatype_call);
            ImageView iimgagendatype_meeting = (ImageView) v.findViewById(R.id.imgagendatype_meeting);
            ImageView iimgagendatype_aniversary = (ImageView) v.findViewById(R.id.imgagendatype_aniversary);
            ImageView iimgagendatype_note = (ImageView) v.findViewById(R.id.imgagendatype_note);
            // getTitle, getHour and getType return empty strings rather than null, so these
            // setText calls and the equals checks below never see null.
            sAgendaTitle.setText(a.getTitle());
            sAgendaHour.setText(a.getHour());
            // Each matching branch sets all six icons, which makes exactly one visible. This
            // matters because a recycled row still carries the icons of the item it showed before.
            if (a.getType().equals("EVENT")) {
            	iimgagendatype_event.setVisibility(View.VISIBLE);
            	iimgagendatype_task.setVisibility(View.INVISIBLE);
            	iimgagendatype_call.setVisibility(View.INVISIBLE);
            	iimgagendatype_meeting.setVisibility(View.INVISIBLE);
            	iimgagendatype_aniversary.setVisibility(View.INVISIBLE);
            	iimgagendatype_note.setVisibility(View.INVISIBLE);
            }
            else {
            	if (a.getType().equals("TASK")) {
                	iimgagendatype_event.setVisibility(View.INVISIBLE);
                	iimgagendatype_task.setVisibility(View.VISIBLE);
                	iimgagendatype_call.setVisibility(View.INVISIBLE);
                	iimgagendatype_meeting.setVisibility(View.INVISIBLE);
                	iimgagendatype_aniversary.setVisibility(View.INVISIBLE);
                	iimgagendatype_note.setVisibility(View.INVISIBLE);
            	}
            	else {
                	if (a.getType().equals("CALL")) {
    	            	iimgagendatype_event.setVisibility(View.INVISIBLE);
    	            	iimgagendatype_task.setVisibility(View.INVISIBLE);
    	            	iimgagendatype_call.setVisibility(View.VISIBLE);
    	            	iimgagendatype_meeting.setVisibility(View.INVISIBLE);
    	            	iimgagendatype_aniversary.setVisibility(View.INVISIBLE);
    	            	iimgagendatype_note.setVisibility(View.INVISIBLE);
    				}
    				else {
    	            	if (a.getType().equals("MEETING")) {
        	            	iimgagendatype_event.setVisibility(View.INVISIBLE);
        	            	iimgagendatype_task.setVisibility(View.INVISIBLE);
        	            	iimgagendatype_call.setVisibility(View.INVISIBLE);
        	            	iimgagendatype_meeting.setVisibility(View.VISIBLE);
        	            	iimgagendatype_aniversary.setVisibility(View.INVISIBLE);
        	            	iimgagendatype_note.setVisibility(View.INVISIBLE);
    	            	
    	            	}
    	            	else {
    	            		if (a.getType().equals("ANIVERSARY")) {
        	            		iimgagendatype_event.setVisibility(View.INVISIBLE);
        	            		iimgagendatype_task.setVisibility(View.INVISIBLE);
        	            		iimgagendatype_call.setVisibility(View.INVISIBLE);
        	            		iimgagendatype_meeting.setVisibility(View.INVISIBLE);
        	            		iimgagendatype_aniversary.setVisibility(View.VISIBLE);
        	            		iimgagendatype_note.setVisibility(View.INVISIBLE);
    		            	}
        	            	else {
        	            		if (a.getType().equals("NOTE")) {
            	            		iimgagendatype_event.setVisibility(View.INVISIBLE);
            	            		iimgagendatype_task.setVisibility(View.INVISIBLE);
            	            		iimgagendatype_call.setVisibility(View.INVISIBLE);
            	            		iimgagendatype_meeting.setVisibility(View.INVISIBLE);
            	            		iimgagendatype_aniversary.setVisibility(View.INVISIBLE);
            	            		iimgagendatype_note.setVisibility(View.VISIBLE);
        		            	}
        	            	}
    	            	}
    				}
            	}
            }
            return v;
        }
    }

}
