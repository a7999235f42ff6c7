/*
 * Shows a list of short text posts fetched from a REST server and lets the user post new text.
 * onCreate wires the list view and then loads it. Pressing Enter in the text field or tapping the
 * button posts the text, clears the field and reloads the list. Each request runs in a fresh
 * CallRestTask, which picks GET or POST from its action field and calls the endpoint in the
 * background. For a list request it parses the JSON array into Sayit objects and installs a
 * SayitsAdapter on lv, which renders name, text, avatar and a relative age for each row.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sayits extends Activity {
	
	
	/**
	 * Filled by each completed "list" task; its empty view is shown whenever the adapter has no
	 * rows.
	 */
	ListView lv;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sayit);
		
		lv = (ListView)  this.findViewById(R.id.listviewsayit);      
		lv.setEmptyView(findViewById(R.id.sayit_empty_list_view));
		
		
		ShowList();

        final EditText et_sayit = (EditText)findViewById(R.id.etsayit);

        // Only a key-down Enter posts; returning true consumes it, while key-up and other keys
        // return false so the field still handles them.
        et_sayit.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
             // If the event is a key-down event on the enter key , then POST
             if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                 (keyCode == KeyEvent.KEYCODE_ENTER)) {

           		// send the text to the server
           		String text_etsayit = et_sayit.getText().toString();
           		SendSayit(text_etsayit);
           		et_sayit.setText("");
           		ShowList();
           		
        		
            return true;
          }
             return false;
          }
        });

        Button button = (Button) findViewById(R.id.btsayit);

        // Does the same as the Enter key: post, clear, reload.
        button.setOnClickListener(new View.OnClickListener() {

        	 public void onClick(View v) {
        		 
        		// send the text to the server
        		String text_etsayit = et_sayit.getText().toString();
        		SendSayit(text_etsayit);
        		et_sayit.setText("");
        		ShowList();
             }
        });

	}
	
	/**
	 * Starts a GET with the stored server address and credentials; onPostExecute replaces the
	 * adapter on lv with the parsed result.
	 */
	private void ShowList(){
		CallRestTask task = new CallRestTask(this);
		task.action = "list";
		task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
	}	
	/**
	 * Starts a POST carrying stext as the "sayit" parameter, then also starts a list load of its
	 * own.
	 */
	private void SendSayit(String stext){

		CallRestTask task = new CallRestTask(this);
		task.action = "new";
		task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), stext);
		this.ShowList();
	}	
	
	/**
	 * Every finish reports RESULT_OK with an empty Intent to the calling activity.
	 */
	@Override
	public void finish() {
	  // Prepare data intent 
	  Intent data = new Intent();
	  // Activity finished ok, return the data
	  setResult(RESULT_OK, data);
	  super.finish();
	}
		
	/**
	 * One instance serves one request. action must be set before execute because onPreExecute
	 * reads it to choose the method, and doInBackground reads it to decide whether params[3]
	 * exists.
	 */
	private class CallRestTask extends AsyncTask<String, Void, String> {				
		private String action;		
		private RequestMethod method;
	    private final Context context;
	    private String ipAddress;
	    private String user;
	    private String password;
	    private String textsend = "";
	    /**
	     * Filled only for "list" responses and handed to the adapter as its backing list.
	     */
	    private final ArrayList<Sayit> sayits = new ArrayList<Sayit>();
	    private final ProgressDialog dialog;	    
	    

	 
	    public CallRestTask(Context context) {
	        this.context = context;
	        dialog = new ProgressDialog(context);
	    }
	 
	    @Override
	    protected void onPreExecute() {
							        
	    	// action must be non-null here; a value other than "list" or "new" leaves method
	    	// unset.
	    	if(action.equals("list")){
    	        method = RequestMethod.GET;
    	    }    	    	
	    	else if(action.equals("new")){
    	        method = RequestMethod.POST;
    	    }
	    	
	        // A modal progress dialog stays up until onPostExecute dismisses it.
	        dialog.setMessage("Cargando...");
	        dialog.show();	        
	    }
	 
	    /*
	     * Argumentos de Entrada
	     * 0 ipAddress
	     * 1 user
	     * 2 password
	     * 3 sayittosend
	     */
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	ipAddress = params[0];
	    	user = params[1];
	    	password = params[2];
	        String restUri = "http://" + ipAddress + "/dws/userapi/social.sayit";
	 
	        RestClient client = new RestClient(restUri, ipAddress, 80, user, password);	        
  	    	
	    	if(action.equals("new")){
	    		// Only "new" reads params[3], so "list" calls pass three arguments.
	    		textsend = params[3];
	    		client.AddParam("sayit", textsend);
	    	}
	        
	        try {
	            client.Execute(method);
	            	            	            
	            // Any status other than 200 becomes a string starting with "error", which
	            // onPostExecute detects by prefix; a 401, for example, yields "error: responseCode
	            // = 401".
	            if(client.getResponseCode() != 200){
	            	return "error: responseCode = " + client.getResponseCode();
	            }
	        } catch (Exception e) {	        	
	            // Exceptions are turned into the same "error" prefix rather than thrown, so the UI
	            // thread always receives a string.
	            return "error: " + e.getMessage(); 	            
	        }	        
	        return client.getResponse();
	    }
	 
	    @Override
	    protected void onPostExecute(String response) {
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
	        // On error only a toast appears and the current list is left as it is; a successful
	        // "new" response is not used further.
	        if (response.startsWith("error")) {
	        	Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();	        	
	        }
	        else { 
	        	if(action.equals("list")){
		        	
		        	// Each element needs sayit_data with sayit_text, created_at and a nested user
		        	// holding name, last_name and profile_image_url. A missing key throws, ends
		        	// the loop and keeps the items already added.
		        	try {
			            JSONArray jsonArray = new JSONArray(response);
			            
			            for (int i = 0; i < jsonArray.length(); i++){
		                    
			            	JSONObject jsonObject = jsonArray.getJSONObject(i);

		                    Sayit s = new Sayit();
		                    
		                    JSONObject sayitdata = jsonObject.getJSONObject("sayit_data");
		                    s.setsayit_text(sayitdata.getString("sayit_text"));
		                    s.setcreated_at(sayitdata.getString("created_at"));
		                    JSONObject sayituser = sayitdata.getJSONObject("user");
		                    s.setname(sayituser.getString("name"));	
		                    s.setlast_name(sayituser.getString("last_name"));
		                    s.setprofile_image_url(sayituser.getString("profile_image_url"));
		                    
		                    sayits.add(s);
			            	
			            }
		        	}
		        	catch (Exception e) {
						e.printStackTrace();
					}
		        	
		        	// A new adapter is built even after a parse failure, so the list shows
		        	// whatever was parsed; if nothing was, the empty view appears.
		        	final ArrayAdapter<Sayit> adapter = new SayitsAdapter(Sayits.this, R.layout.sayit_list, sayits);
 		        	   		        	 
 		        	lv.setAdapter(adapter);

 		        	adapter.notifyDataSetChanged(); 
		        	
	        	}	        	
	        }
	    }
	}
	
	/**
	 * Renders each Sayit into R.layout.sayit_list and keeps its own reference to the list so
	 * getView can read items by position.
	 */
	private class SayitsAdapter extends ArrayAdapter<Sayit> {
		
		private final ArrayList<Sayit> sayits;

        public SayitsAdapter(Context context, int textViewResourceId,
                ArrayList<Sayit> items) {
                super(context, textViewResourceId, items);
                this.sayits = items;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Reuses a recycled row when one is offered and inflates only otherwise.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.sayit_list, null);
                }
                Sayit s = sayits.get(position);

                TextView sname = (TextView) v.findViewById(R.id.t_sayit_contact);
                TextView stext = (TextView) v.findViewById(R.id.t_sayit_text);
                TextView shour = (TextView) v.findViewById(R.id.t_sayit_hour);
                
                ImageView iimgsayit = (ImageView) v.findViewById(R.id.imgsayit);
                
                String completename = String.valueOf(s.getname()) + " " + String.valueOf(s.getlast_name());
                sname.setText(completename);
                stext.setText(s.getsayit_text());
                
                String urlimage = "http://" + DenwaMobileLite.getIpAddress() + s.getprofile_image_url().replace("\"", "");
                ImageDownloader mDownload = new ImageDownloader();
	          	  mDownload.download(urlimage, iimgsayit);

                

	          	// The device's offset from UTC in seconds, for example 3600 for UTC+1.
	          	Integer utimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	          					
				String screatedat = s.getcreated_at();

				Calendar dcreated = dateString2Calendar(screatedat);

				Calendar dactual = Calendar.getInstance();
				
				// created_at is parsed in the local zone, so subtracting the offset from now
				// cancels that shift. The difference then equals the gap between now and
				// created_at read as UTC. For UTC+1, "10:00:00" parses to 09:00 UTC; now at 11:00
				// UTC shifted to 10:00 gives one hour.
				dactual.add(Calendar.SECOND, -utimezone);
				
				Long ndiff = dactual.getTime().getTime() - dcreated.getTime().getTime();
				
				// Whole seconds by integer division, so 1999 ms becomes 1.
				Long ndiffc = ndiff / 1000;
				
				// Thresholds are in seconds. Under 2700 shows whole minutes (1500 gives "25"),
				// under 86400 whole hours, under 172800 one day, and beyond that whole days
				// (200000 gives "2").
				if (ndiffc < 60L){
					shour.setText(getString(R.string.d_less_than_a_minute_ago));
				}
				else if(ndiffc < 120L){
					shour.setText(getString(R.string.d_about_a_minute_ago));
				}					
				else if(ndiffc < 2700L){
					shour.setText(String.valueOf(Math.round(Math.floor(ndiffc/60L))) + " " + getString(R.string.d_minutes_ago));
				}					
				else if(ndiffc < 5400L){
					shour.setText(getString(R.string.d_about_an_hour_ago));
				}					
				else if(ndiffc < 86400L){
					// Reached only from 5400 s, so the range 5400–7199 floors to 1 and gets the
					// singular text.
					if(Math.round(Math.floor(ndiffc/3600L)) == 1){
						shour.setText(getString(R.string.d_an_hour_ago));
					}
					else{
						shour.setText(String.valueOf(Math.round(Math.floor(ndiffc/3600L))) + " " + getString(R.string.d_hours_ago));
					}
					
				}					
				else if(ndiffc < 172800L){
					shour.setText(getString(R.string.d_one_day_ago));
				}
				else{
					shour.setText(String.valueOf(Math.round(Math.floor(ndiffc/86400L))) + " " + getString(R.string.d_days_ago));
				}
                
                
                return v;
        }
		
		/**
		 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. On failure, including a null
		 * string, the stack trace is printed and the calendar keeps the current time.
		 */
		public Calendar dateString2Calendar(String s) {
    	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	    Calendar cal = Calendar.getInstance();
    	    Date d1 = null;

    	    try {
    	        d1 = df.parse(s);
    	        cal.setTime(d1);
    	    } catch (Exception ex) {
    	        ex.printStackTrace();
    	    }

    	    return cal;
    	}
	}

}
