/*
 * Shows an incoming IM contact invitation and lets the user accept or reject it. The inviting
 * address comes from the WebUserName extra; its bare name, the part before "@", is sent to the
 * user REST API in the background to fill in the inviter's full name and picture. Accept asks the
 * IM service to add the contact, Cancel asks it to cancel the invitation, and both then close this
 * screen and open the contacts list.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltebex.services.IMService;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConfirmIMInvitation extends Activity {    
	
	private IMService s;
	private String IMUser;
	
	public static boolean notEmpty(String str) {
	    return str != null && str.length() > 0;
	}
	
	/**
	 * Example: "ana@raltebex-pbx" gives "ana"; an input with no "@" is returned whole.
	 */
	private String rawUser(String completeuser) {
		String rawUser = "";
		String[] arrayIMUser = completeuser.split("@");
		if (arrayIMUser.length > 0)
			rawUser = arrayIMUser[0];
		return rawUser;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_iminvitation);
        
        s = DenwaMobileLite.getXMPPService();
        IMUser = getIntent().getExtras().getString("WebUserName");
        
        Button btnAceptInvite = (Button)findViewById(R.id.btnAceptInvite);
        Button btnCancelInvite = (Button)findViewById(R.id.btnCancelInvite);
        
        // Final copy so the click listeners can capture the address.
        final String fIMUser = IMUser;
        btnAceptInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	AcceptInvitation(fIMUser);
            }
        });
        btnCancelInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	CancelInvitation(fIMUser);
            }
        });
        
		// The buttons are already wired while the profile lookup runs, so an answer does not
		// depend on it succeeding.
		CallRestTask task = new CallRestTask(this);
        task.execute(DenwaMobileLite.getIpAddress(),DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), rawUser(fIMUser));
	}
	
	/**
	 * finish() only marks the activity to close; the rest still runs, so the contact is added with
	 * the full address and the contacts screen is started afterwards.
	 */
	private void AcceptInvitation(String user){
		finish();
		s.addContact(user);
		Intent contactsIntent = new Intent(this, Contacts.class);
        startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);
	}
	
	/**
	 * Same order as accepting, but the service is asked to cancel the invitation instead.
	 */
	private void CancelInvitation(String user){
		finish();
		s.cancelInvitation(user);
		Intent contactsIntent = new Intent(this, Contacts.class);
        startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);
	}

	/**
	 * Same profile lookup as in the chat screen, but it fills this screen's image and name widgets
	 * and starts no timer.
	 */
	private class CallRestTask extends AsyncTask<String, Void, String> {
    	
        private final RequestMethod method = RequestMethod.GET;
        private final ProgressDialog dialog;
        private String ipAddress;
        private String user;
        private String password;
        private String webusername;
        private final Context context;

        public CallRestTask(Context context) {
            this.context = context;
            this.dialog  = new ProgressDialog(context);
        }
        @Override
        protected void onPreExecute() {
             this.dialog.setMessage("Procesando...");
             this.dialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
        	ipAddress = params[0];
            user = params[1];
            password = params[2];
            webusername = params[3];
            String restUri;
            try {
                // URL-encoding keeps characters like spaces or "&" in the name from breaking the
                // query string.
                restUri = "http://" + ipAddress + "/dws/userapi/user?WebUserName="+ URLEncoder.encode(webusername, "UTF-8") +"&Full=1";
            } catch (UnsupportedEncodingException e) {
                return "error: "+ e.getMessage();
            }
            RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
            try {
                client.Execute(method);
                // Any status other than 200 becomes an error string that onPostExecute skips.
                if (client.getResponseCode() != 200)
                	return "error: responseCode = "+ client.getResponseCode();
                
            } catch (Exception e) {
            	return "error: "+ e.getMessage();
            }
            
            return client.getResponse();   
        }
        @Override
        protected void onPostExecute(String response) {
        	if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        	try {
        		// Error strings, empty bodies, the literal "null" and bodies of five characters or
        		// fewer are not parsed; JSON failures are caught below and leave the view
        		// unfilled.
        		if (!response.startsWith("error") && notEmpty(response) && !response.equals("null") && response.length() > 5) {
        			JSONObject jsonObject = new JSONObject(response);
        			String p_CompleteName = jsonObject.getString("Names") + " " + jsonObject.getString("LastNames"); 
				    String p_ProfileImageUrl = jsonObject.getString("UserPicture");
				    ImageView iimg_contact = (ImageView)findViewById(R.id.imgcontactinvite);
				    String urlimage;
				    // "-" means no picture, so the default avatar is loaded; otherwise quotes are
				    // stripped from the path.
				    if (!p_ProfileImageUrl.equals("-")){
				    	urlimage = "http://" + DenwaMobileLite.getIpAddress() + p_ProfileImageUrl.replace("\"", "");
				    }
				    else {
				    	urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png"; 
				    }	
					ImageDownloader mDownload = new ImageDownloader();
					mDownload.download(urlimage,iimg_contact);
					TextView tvContactNameInvite = (TextView)findViewById(R.id.tvContactNameInvite);
					tvContactNameInvite.setText(p_CompleteName);
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
         }
    }
}
