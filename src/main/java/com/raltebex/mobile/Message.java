/*
 * Holds one message's metadata and requests it, or its deletion, from the server's message
 * endpoint. getMessage and delete both start a CallRestTask and block on get, so the calling
 * thread waits for the whole request. The task tells the two operations apart by parameter count:
 * six for fetching, seven for deletion.
 */
package com.raltebex.mobile;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	
	private String Name;
	private String Size;
	private String Box;
	private String Type;
	private String Date;
	private String From;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getSize() {
		return Size;
	}
	public void setSize(String size) {
		Size = size;
	}
	public String getBox() {
		return Box;
	}
	public void setBox(String box) {
		Box = box;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getDate() {
		return Date;
	}
	public void setDate(String date) {
		Date = date;
	}
	public String getFrom() {
		return From;
	}
	public void setFrom(String from) {
		From = from;
	}
	
	/**
	 * Six parameters select the fetch path; the string returned is a URL built from the server's
	 * reply, an "error:" string, or empty. As a side effect Box and Name take the values the
	 * server returns.
	 */
	public String getMessage(View v) throws InterruptedException, ExecutionException
	{
		CallRestTask task = new CallRestTask();
	    String response = task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), this.Type, this.Box, this.Name).get();

		return response;
	}
	
	/**
	 * The seventh parameter, "delete", switches the request to DELETE; the result is the server's
	 * result field.
	 */
	public String delete(ListView lv) throws InterruptedException, ExecutionException
	{
		CallRestTask task = new CallRestTask();
	    String response = task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), this.Type, this.Box, this.Name, "delete").get();
		return response;
	}
	
	private class CallRestTask extends AsyncTask<String, Void, String>
    {
		private String ipAddress, user, password;
    	private RequestMethod method = RequestMethod.GET; //get por manera implicita
    	
		@Override
        protected String doInBackground(String... params)
		{
			ipAddress = params[0];
			user = params[1];
			password = params[2];
			
	    	String restUri = "http://" + ipAddress + "/dws/userapi/message";
	    	    	    	
	    	RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
	    	
	    	// Both paths send the same type, box and msg parameters; only the method and the reply
	    	// handling differ. Any other count sends no parameters, uses GET and returns an empty
	    	// result.
	    	if(params.length == 6)
	    	{
	    		client.AddParam("type", params[3]);
	    		client.AddParam("box", params[4]);
	    		client.AddParam("msg", params[5]);
	    		//set method = GET by default
	    	}
	    	else if(params.length == 7) //se va a borrar
	    	{
	    		client.AddParam("type", params[3]);
	    		client.AddParam("box", params[4]);
	    		client.AddParam("msg", params[5]);
	    		if(params[6].equals("delete"))
	    			method = RequestMethod.DELETE;
	       	}
	    		    	
			try {client.Execute(method);}
			catch (Exception e) 
			{
				return "error: " + e.getMessage();
			}
			
			if(client.getResponseCode()!=200)
				return "error: responseCode = " + client.getResponseCode();
			
			String response = client.getResponse(); 
			// cancel(true) marks the task cancelled but does not stop this method; once cancelled,
			// the callers' get throws CancellationException instead of returning.
			if(response.startsWith("error"))
				cancel(true);
			
			String result = "";
			if(params.length == 6)
			{
				try {
					JSONObject jsonresponse = new JSONObject(response);
					result = "http://" + ipAddress + "/" + jsonresponse.getString("url");
					
					// Overwrites this message's box and name with the server's new values, so
					// later getMessage or delete calls send those.
					Box = jsonresponse.getString("newbox");
		        	Name = jsonresponse.getString("newmsg");	        	
		        	
				} catch (JSONException e) {cancel(true);}
				
			}
			else if (params.length == 7) //delete message
			{
				try {
					JSONObject jsonresponse = new JSONObject(response);
					result = jsonresponse.getString("result");					
				} catch (JSONException e) {cancel(true);}
			}
			return result;
        }		
    }
}
