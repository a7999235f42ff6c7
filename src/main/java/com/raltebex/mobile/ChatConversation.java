/*
 * Runs a one-to-one chat screen with one IM user: it resolves the user from the launching intent,
 * loads stored history into the adapter-backed list, then polls the IM service each second for
 * incoming messages and sends typed text through it. With ComeFrom "app" the contact's name and
 * picture come from intent extras and polling starts at once; otherwise a background REST lookup
 * fills them in and starts polling on success. Each shown or sent line is added to the shared
 * history, and lastmessagetype carries across all three paths so consecutive lines from one side
 * share a title. Pausing stops the timer and finishes the activity.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltebex.mobile.classes.ChatLinesAdapter;
import com.raltebex.mobile.classes.IMMessage;
import com.raltebex.services.IMService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChatConversation extends Activity {
	
	private ListView mList;
	private EditText mSendText;
	/**
	 * Replaced in onCreate right before the adapter is built from it; after that it is only
	 * cleared and appended to in place.
	 */
	private ArrayList<ChatLine> messages = new ArrayList<ChatLine>();
	private ChatLinesAdapter adapter;
	private IMService s;
	private String IMUser;
	private String CompleteNameIMUser;
	/**
	 * Type of the last line added ("incoming", "outgoing" or a history type); it starts empty so
	 * the first line of a session normally shows its title.
	 */
	private String lastmessagetype = "";
	/**
	 * One task and one timer per activity; the task is scheduled either in onCreate or in the REST
	 * callback, never both, because the same ComeFrom test picks the path.
	 */
	private MyTimerTask myTask = new MyTimerTask();
	private Timer myTimer = new Timer();
	/**
	 * Only ever set to true in the shown code, so onPause always finishes the activity.
	 */
	private Boolean finishonpause = true;
	
	public static boolean notEmpty(String str) {
	    return str != null && str.length() > 0;
	}
	
	/**
	 * Returns the part before the first "@", e.g. "bob@raltebex-pbx" gives "bob"; an empty input
	 * gives "" because split still yields one empty element.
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
        Log.d("ChatConv ACTIVIY LIFETIME:", "onCreate()");
        setContentView(R.layout.chatconversation);
        
        // getExtras() and the ComeFrom extra must be present; the value "app" selects the path
        // where name and picture arrive in the intent.
        String comeby = getIntent().getExtras().getString("ComeFrom");
        if (comeby.equals("app")) {
        	// The bare web user name gets the fixed "@raltebex-pbx" domain so IMUser is a full
        	// address, the same form the other branch receives ready-made.
        	IMUser = getIntent().getExtras().getString("WebUserName") + "@raltebex-pbx";
            String p_CompleteName = getIntent().getExtras().getString("CompleteName");
        	String p_ProfileImageUrl = getIntent().getExtras().getString("ProfileImageUrl");
        	CompleteNameIMUser = p_CompleteName;
        	
        	ImageView iimg_contact = (ImageView)findViewById(R.id.imgchatcontact);
            String urlimage;
            // A picture value of "-" means none, so a default avatar on the same server is used;
            // otherwise quote characters are stripped from the path before it is appended to the
            // host.
            if (!p_ProfileImageUrl.equals("-"))
                urlimage = "http://" + DenwaMobileLite.getIpAddress() + p_ProfileImageUrl.replace("\"", "");
            else 
                urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png"; 
            ImageDownloader mDownload = new ImageDownloader();
            mDownload.download(urlimage,iimg_contact);
            
            TextView v_completename_main = (TextView)findViewById(R.id.tvChatContactName);
            v_completename_main.setText(p_CompleteName);
        }
        else {
        	// Here the extra already holds the full address, so only the part before "@" is passed
        	// to the REST lookup.
        	IMUser = getIntent().getExtras().getString("WebUserName");
            
        	String rawWebUserName = IMUser.split("@")[0];
        	CallRestTask task = new CallRestTask(this);
        	task.execute(DenwaMobileLite.getIpAddress(),DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), rawWebUserName);
        }
	    mSendText = (EditText) this.findViewById(R.id.etchat);
        mList = (ListView) this.findViewById(R.id.listviewchat);
        
        final EditText fSendText = mSendText;
        mSendText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down sends the current text and returns true so the key is not
                // handled further; other keys pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    SendMsj(IMUser,fSendText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        
        Button send = (Button) this.findViewById(R.id.btchatsend);
        send.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SendMsj(IMUser,mSendText.getText().toString());
            }
        });
        
        // The service must already exist; the active user set here is replaced with "0" in
        // onPause.
        s = DenwaMobileLite.getXMPPService();
        s.SetActualIMUser(IMUser);
        
        messages = new ArrayList<ChatLine>();
        
        adapter = new ChatLinesAdapter(this, messages);
        mList.setAdapter(adapter);
        
        // Gaining focus hides the soft keyboard instead of showing it.
        fSendText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(fSendText.getWindowToken(), 0);
                }

            }
        });
        // Clears any pending notification for this user, whose id is derived from the bare user
        // name, then starts polling.
        if (comeby.equals("app")) {
	        Integer idnotif = 1;
	        String rawusername = rawUser(IMUser);
	        // Notification id: concatenated code points of the user name, cut to 9 digits
	        String accode = "";
	    	// Example: "maria" gives code points 109, 97, 114, 105, 97, joined as "1099711410597".
	    	for(int x=0;x<rawusername.length(); x++){
	    		accode = accode + String.valueOf(rawusername.codePointAt(x));
	    	}
	    	// Keeping nine digits ("109971141" in the example) keeps the value below
	    	// Integer.MAX_VALUE, so parseInt cannot overflow.
	    	if (accode.length() > 9)
	    		accode = accode.substring(0,9);
	        idnotif = Integer.parseInt(accode);
	        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        mNM.cancel(idnotif);
	        
	        // The first refresh runs immediately, then every 1000 ms.
	        myTimer.scheduleAtFixedRate(myTask, 0, 1000);
        }
        
        finishonpause = true;
        //Verifica historial
			ArrayList<ChatLine> hlist = DenwaMobileLite.GetHistoryUserMessages(IMUser);
            messages.clear();
            for(int i=0;i<hlist.size();i++) {
            	ChatLine linetoadd = new ChatLine();
                if (lastmessagetype.equals(hlist.get(i).getType()))
                	linetoadd.setShowtitle(false);
                else 
                	linetoadd.setShowtitle(true);
                linetoadd.setSender(hlist.get(i).getSender());
                linetoadd.setRecipient(hlist.get(i).getRecipient());
                linetoadd.setTitle(hlist.get(i).getTitle());
                linetoadd.setBody(hlist.get(i).getBody());
                linetoadd.setMessageDate(hlist.get(i).getMessageDate());
                linetoadd.setType(hlist.get(i).getType());
                messages.add(linetoadd);
                lastmessagetype = hlist.get(i).getType();
            }
            // The list is redrawn only when history added something.
            if (messages.size() > 0)
            		adapter.notifyDataSetChanged();
    }
	
	
	/**
	 * Called on the UI thread by MyTimerTask each tick; every message returned for this user
	 * becomes an incoming line from IMUser to the local user, titled with the contact name and
	 * saved to history. A null service makes it a no-op.
	 */
	public void RefreshMessages(){
		if (s!=null) {
             ArrayList<IMMessage> messlist = s.getMessagesByUser(IMUser);
             for(int i=0;i<messlist.size();i++) {
            	ChatLine linetoadd = new ChatLine();
                // Consecutive incoming lines share one title: the first of a run shows it, the
                // rest do not.
                if (lastmessagetype.equals("incoming"))
                	linetoadd.setShowtitle(false);
                else 
                	linetoadd.setShowtitle(true);
                linetoadd.setSender(IMUser);
                linetoadd.setRecipient(DenwaMobileLite.getUserName()+ "@raltebex-pbx");
                // CompleteNameIMUser is set from extras or by the REST lookup before polling
                // starts on either path, so titles carry the name.
                linetoadd.setTitle(CompleteNameIMUser + " dice:");
                linetoadd.setBody(messlist.get(i).getBody());
                linetoadd.setMessageDate(messlist.get(i).getMessageDate());
                linetoadd.setType("incoming");
                messages.add(linetoadd);
                DenwaMobileLite.AddMessageInHistoryMessages(linetoadd);
                lastmessagetype = "incoming";
             }
             if (messlist.size() > 0)
            		 adapter.notifyDataSetChanged();
        }
	}

	/**
	 * Empty text is ignored; otherwise it is sent, shown and saved as an outgoing line stamped
	 * with the current time, then the field is cleared. With a null service the field is cleared
	 * but nothing is sent or shown.
	 */
	private void SendMsj(String to,String text) {
		if (!text.equals("")) {
			
			if (s!=null) {
				s.SendMessage(to,text);		
				ChatLine linetoadd = new ChatLine();
                // Same title grouping as incoming lines, keyed on "outgoing".
                if (lastmessagetype.equals("outgoing"))
                	linetoadd.setShowtitle(false);
                else 
                	linetoadd.setShowtitle(true);
                linetoadd.setSender(DenwaMobileLite.getUserName()+ "@raltebex-pbx");
                linetoadd.setRecipient(IMUser);
                linetoadd.setTitle("Yo digo:");
                linetoadd.setBody(text);
                linetoadd.setType("outgoing");
                Calendar actualdate = Calendar.getInstance();
                linetoadd.setMessageDate(actualdate);
                messages.add(linetoadd);
                DenwaMobileLite.AddMessageInHistoryMessages(linetoadd);
                lastmessagetype = "outgoing";
				adapter.notifyDataSetChanged();
			}
			mSendText.setText("");
		}
	}
	
	@Override
    protected void onPause() {
        Log.d("ChatConv ACTIVIY LIFETIME:", "onPause()");
		super.onPause();
        // Cancelling stops polling; a cancelled Timer accepts no new tasks, and this activity
        // finishes below.
        if(myTimer != null) {
        	myTimer.cancel();
        }
		
        // Replaces the active user set in onCreate with "0".
        if (s!= null)
        	s.SetActualIMUser("0");
        if (finishonpause) {
        	finish();
        }
    }
	
	@Override
	protected void onStop() {
		Log.d("ChatConv  ACTIVIY LIFETIME:", "onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("ChatConv  ACTIVIY LIFETIME:", "onDestroy()");
        super.onDestroy();
        // Timer.cancel has no effect on a timer already cancelled in onPause.
        if(myTimer != null) {
        	myTimer.cancel();
        }
	}
	
	/**
	 * Fetches the contact's profile by bare web user name in the background behind a progress
	 * dialog; failures come back as strings starting with "error" rather than exceptions, and
	 * onPostExecute filters those out.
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
             this.dialog.setMessage("Cargando...");
             this.dialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
        	// Parameter order is server address, user, password, bare web user name, matching the
        	// execute call in onCreate.
        	ipAddress = params[0];
            user = params[1];
            password = params[2];
            webusername = params[3];
            String restUri;
            try {
                // The name is URL-encoded so characters like spaces or "&" cannot break the query
                // string.
                restUri = "http://" + ipAddress + "/dws/userapi/user?WebUserName="+ URLEncoder.encode(webusername, "UTF-8") +"&Full=1";
            } catch (UnsupportedEncodingException e) {
                return "error: "+ e.getMessage();
            }
            RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
            try {
                client.Execute(method);
                // Any status other than 200 becomes an error string, so an error body is never
                // parsed as JSON.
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
        		// Only a non-error, non-empty body longer than five characters that is not the
        		// literal "null" is parsed; anything else, or any exception caught below, leaves
        		// the header blank and polling off.
        		if (!response.startsWith("error") && notEmpty(response) && !response.equals("null") && response.length() > 5) {
        			JSONObject jsonObject = new JSONObject(response);
        			String p_CompleteName = jsonObject.getString("Names") + " " + jsonObject.getString("LastNames"); 
				    String p_ProfileImageUrl = jsonObject.getString("UserPicture");
				    ImageView iimg_contact = (ImageView)findViewById(R.id.imgchatcontact);
				    String urlimage;
				    if (!p_ProfileImageUrl.equals("-")){
				    	urlimage = "http://" + DenwaMobileLite.getIpAddress() + p_ProfileImageUrl.replace("\"", "");
				    }
				    else {
				    	urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png"; 
				    }	
					ImageDownloader mDownload = new ImageDownloader();
					mDownload.download(urlimage,iimg_contact);
					TextView v_completename_main = (TextView)findViewById(R.id.tvChatContactName);
					v_completename_main.setText(p_CompleteName);
					// Set before the timer starts so the first incoming lines already carry the
					// contact name.
					CompleteNameIMUser = p_CompleteName;
					
					// On this path polling starts only here, so a failed lookup means incoming
					// messages are never fetched.
					myTimer.scheduleAtFixedRate(myTask, 0, 1000);
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
         }
    }
	
	class MyTimerTask extends TimerTask { 
 	  public void run() {
 		// Timer callbacks run on the timer's own thread, so the refresh is posted to the UI
 		// thread, where the list and adapter can be updated.
 		runOnUiThread(new Runnable(){
 		    public void run(){
 		    	RefreshMessages();	
 		    }});        
 	  }
 	}
}
