/*
 * Main menu screen: it binds to IMService, fetches the user's own profile over REST to show their
 * full name, and polls the service every two seconds to switch controls and a new-messages button.
 * imService is set by the ServiceConnection callbacks and stays null until binding completes, so
 * every use checks it first. Presence is pushed to the service and to DenwaMobileLite's stored
 * state from the status dialog, and logout, close-all and teardown set it to offline. Sub-screens
 * are started for result with DenwaMobileLite's request codes, so finish can close them all before
 * returning RESULT_OK.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltebex.services.IMService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainMenu extends Activity{
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them to pick the layout and
	 * listeners.
	 */
	static final int CUSTOM_DIALOG_PRESENCE = 1;
	static final int CUSTOM_DIALOG_BACK = 2;
	private IMService imService;	
	/**
	 * Polling task and its timer: scheduled in onCreate and stopped only by cancelling the timer
	 * in onDestroy.
	 */
	private MyTimerTask myTask = new MyTimerTask();
	private Timer myTimer = new Timer();
	/**
	 * Receives the bound service; onServiceConnected also publishes it through
	 * DenwaMobileLite.setXMPPService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			imService= ((IMService.MyBinder) binder).getService();
			DenwaMobileLite.setXMPPService(imService);
		}

    	public void onServiceDisconnected(ComponentName className) {
    		// Called when the connection with the service is lost.
    		if(imService!=null)
    		{
    			// Presence 4 is the value ChangePresenceStatus maps to the offline image; it is
    			// set before the connection is closed.
    			imService.setMyPresenceState(4);
    			imService.CloseConnection();
    		}
    		imService = null;
    	}
	};
	
	/**
	 * True only for a non-null string of at least one character; used to screen the REST response
	 * before JSON parsing.
	 */
	public static boolean notEmpty(String value) {
        return value!=null && value.length()>0;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        // Logout sets presence offline and closes the connection when bound, then finishes this
        // screen, which also closes its child screens, and starts DenwaMobileLite.
        Button logoutbtn = (Button) findViewById(R.id.logout_img);
    	logoutbtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	    	if(imService!=null)
    	    	{
    	    		imService.setMyPresenceState(4);
    	    		imService.CloseConnection();
    	    	}
    	    	finish();
    	        Intent i = new Intent(MainMenu.this, DenwaMobileLite.class);
    	        startActivity(i);
    	    }
    	});
    	
    	// Each menu button starts its screen for result with a DenwaMobileLite request code;
    	// finish uses those same codes to close them.
    	Button contactsbtn = (Button) findViewById(R.id.contacts_img);
    	contactsbtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	        Intent contactsIntent = new Intent (MainMenu.this, Contacts.class);
    	        startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);
    	    }
    	});
    	
    	Button messagingbtn = (Button) findViewById(R.id.messaging_img);
    	messagingbtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	        Intent contactsIntent = new Intent (MainMenu.this, Messages.class);
    	        startActivityForResult(contactsIntent, DenwaMobileLite.MESSAGING_ACTIVITY_CODE);
    	    }
    	});
    	
    	Button sayitbtn = (Button) findViewById(R.id.sayit_img);
    	sayitbtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	        Intent sayitIntent = new Intent (MainMenu.this, Sayits.class);
    	        startActivityForResult(sayitIntent, DenwaMobileLite.SAYIT_ACTIVITY_CODE);
    	    }
    	});
    	
    	Button callsbtn = (Button) findViewById(R.id.calls_img);
    	callsbtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	        Intent sayitIntent = new Intent (MainMenu.this, Calls.class);
    	        startActivityForResult(sayitIntent, DenwaMobileLite.CALLS_ACTIVITY_CODE);
    	    }
    	});
    	
    	Button agendabtn = (Button) findViewById(R.id.agenda_img);
    	agendabtn.setOnClickListener(new OnClickListener() {
    	    public void onClick(View v) {
    	        Intent sayitIntent = new Intent (MainMenu.this, Agendas.class);
    	        startActivityForResult(sayitIntent, DenwaMobileLite.AGENDA_ACTIVITY_CODE);
    	    }
    	});
    	    	
    	// Binding is asynchronous, so imService stays null until onServiceConnected runs; the
    	// timer checks for null on every tick.
    	doBindService();
    	
    	// Loads the profile in the background with the stored address and credentials;
    	// onPostExecute fills in the name header.
    	CallRestTask task = new CallRestTask(this);
        task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
        
        ImageButton imgPresenceHeader = (ImageButton)this.findViewById(R.id.imgPresenceHeader);
        
        imgPresenceHeader.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		showDialog(CUSTOM_DIALOG_PRESENCE);
	        }
	    });
        
        // Tapping the footer opens an external web page through ACTION_VIEW.
        ImageView imgfooter = (ImageView) findViewById(R.id.imgfooter);
    	imgfooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.phoneapp.example"));
	            startActivity(browserIntent);
			}
		});
    	
    	// First tick runs immediately, later ones every 2000 ms, all on the timer's own thread.
    	myTimer.scheduleAtFixedRate(myTask, 0, 2000);
	}
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(MainMenu.this, 
                IMService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnBindService() {
        // Detach our existing connection.
        unbindService(mConnection);
    }
    
    /**
     * Sends the status to the service when bound and always to DenwaMobileLite, then swaps the
     * header image: 1 online, 2 busy, 3 away, 4 offline. Any other value leaves imageStatus at 0,
     * which is passed to setImageResource unchanged.
     */
    private void ChangePresenceStatus(Integer status)
	{
    	Integer imageStatus = 0;
		ImageView imgpresence_main = (ImageView)this.findViewById(R.id.imgPresenceHeader);
    	if (imService!=null)
    		imService.setMyPresenceState(status);
    	DenwaMobileLite.setPresenceStatus(status);
    	if(status.intValue() == 1)
    	{
    		imageStatus = R.drawable.presence_status_online;
    	}
    	else if(status.intValue() == 2)
    	{
    		imageStatus = R.drawable.presence_status_busy;
    	}
    	else if(status.intValue() == 3)
    	{
    		imageStatus = R.drawable.presence_status_away;
    	}
    	else if(status.intValue() == 4)
    	{
    		imageStatus = R.drawable.presence_status_offline;
    	}
    	imgpresence_main.setImageResource(imageStatus);
	}
    
    /**
     * Swaps each live control for its placeholder twin: connected 1 shows the presence header and
     * contacts button and hides their Hid counterparts; any other value does the reverse. Driven
     * by IsConnected on each timer tick.
     */
    public void EnableButtons(Integer connected)
	{
    	ImageButton imgPresenceHeader = (ImageButton)this.findViewById(R.id.imgPresenceHeader);
		ImageButton imgPresenceHeaderHid = (ImageButton)this.findViewById(R.id.imgPresenceHeaderHid);
		
		Button contacts_img = (Button) this.findViewById(R.id.contacts_img);
		Button contacts_imgHid = (Button) this.findViewById(R.id.contacts_imgHid);
		    	
    	if (connected==1)
    	{
    		imgPresenceHeader.setVisibility(View.VISIBLE);
    		imgPresenceHeaderHid.setVisibility(View.GONE);
    		
    		contacts_img.setVisibility(View.VISIBLE);
    		contacts_imgHid.setVisibility(View.GONE);
    	}
    	else
    	{
    		imgPresenceHeader.setVisibility(View.GONE);
    		imgPresenceHeaderHid.setVisibility(View.VISIBLE);
    		
    		contacts_img.setVisibility(View.GONE);
    		contacts_imgHid.setVisibility(View.VISIBLE);
    	}
	}
    /**
     * Names shorter than 30 characters show whole; longer ones are cut to their first 29, so a
     * 35-character name shows 29 characters and a 30-character one also loses its last character.
     */
    private void showCompleteName()
	{
		TextView nameheader = (TextView) this.findViewById(R.id.tvCompleteNameHeader);
		String nameshow = "";
		if(DenwaMobileLite.getCompleteName().length()<30)
		{
			nameshow = DenwaMobileLite.getCompleteName();
		}
		else
		{
			nameshow = DenwaMobileLite.getCompleteName().substring(0,29);
		}
		nameheader.setText(nameshow);
	}
    
    /**
     * Activity calls this the first time showDialog uses an id and reuses the returned dialog
     * afterwards; ids other than the two constants yield null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(this);

        switch(id) {
        case CUSTOM_DIALOG_PRESENCE:        	
            dialog.setContentView(R.layout.changestatus);
            dialog.setTitle("Cambiar estado");
            
            ImageView imgOnline = (ImageView) dialog.findViewById(R.id.imgonline);
            ImageView imgBusy = (ImageView) dialog.findViewById(R.id.imgbusy);
            ImageView imgAway = (ImageView) dialog.findViewById(R.id.imgaway);
            ImageView imgOffline = (ImageView) dialog.findViewById(R.id.imgoffline);
            RelativeLayout linechangestatus_online = (RelativeLayout) dialog.findViewById(R.id.linechangestatus_online);
            RelativeLayout linechangestatus_busy = (RelativeLayout) dialog.findViewById(R.id.linechangestatus_busy);
            RelativeLayout linechangestatus_away = (RelativeLayout) dialog.findViewById(R.id.linechangestatus_away);
            RelativeLayout linechangestatus_offline = (RelativeLayout) dialog.findViewById(R.id.linechangestatus_offline);
            
            // Final copy so the anonymous listeners can dismiss this dialog.
            final Dialog currentDialog = dialog;
            
            // Each status has a clickable row and a clickable image that do the same thing: apply
            // the status, then dismiss.
            linechangestatus_online.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(1);
					currentDialog.dismiss();
				}
			});
            
            linechangestatus_busy.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(2);
					currentDialog.dismiss();
				}
			});
            
            linechangestatus_away.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(3);
					currentDialog.dismiss();
				}
			});
            
            linechangestatus_offline.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(4);
					currentDialog.dismiss();
				}
			});
            
            imgOnline.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) 
    			{
    				ChangePresenceStatus(1);
    				currentDialog.dismiss();
    			}
    		});
            
            imgBusy.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(2);
					currentDialog.dismiss();
				}
			});
            
            imgAway.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(3);
					currentDialog.dismiss();
				}
			});
            
            imgOffline.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(4);
					currentDialog.dismiss();
				}
			});
            
            break;
            
        // Options shown instead of the default back action.
        case CUSTOM_DIALOG_BACK:
        	dialog.setContentView(R.layout.optionsinbackmain);
            dialog.setTitle("Accion a realizar");
            
            RelativeLayout linecloseall = (RelativeLayout) dialog.findViewById(R.id.linecloseall);
            RelativeLayout lineminimize = (RelativeLayout) dialog.findViewById(R.id.lineminimize);
            RelativeLayout linemenu = (RelativeLayout) dialog.findViewById(R.id.linemenu);
            
            final Dialog currentDialog2 = dialog;
            
            // Close all: goes offline in the service and in stored state, dismisses, then
            // finishes, which also closes the child screens.
            linecloseall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					ChangePresenceStatus(4);
					currentDialog2.dismiss();
					finish();
				}
			});
            
            // Minimize: brings up the home screen without finishing, so the service stays bound
            // and the timer keeps running.
            lineminimize.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					currentDialog2.dismiss();
					Intent startMain = new Intent(Intent.ACTION_MAIN);
				    startMain.addCategory(Intent.CATEGORY_HOME);
				    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity(startMain);
				}
			});
            
            // Returning to the menu only dismisses the dialog.
            linemenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					currentDialog2.dismiss();					
				}
			});
            
        break;
        default:
            dialog = null;
        }

        return dialog;
    }
        
    /**
     * Closes every child screen started with the menu's request codes, then reports RESULT_OK with
     * an empty intent to the caller.
     */
    @Override
    public void finish()
    {
    	finishActivity(DenwaMobileLite.CONTACTS_ACTIVITY_CODE);
    	finishActivity(DenwaMobileLite.MESSAGING_ACTIVITY_CODE);
    	finishActivity(DenwaMobileLite.SAYIT_ACTIVITY_CODE);
    	finishActivity(DenwaMobileLite.CALLS_ACTIVITY_CODE);
    	finishActivity(DenwaMobileLite.AGENDA_ACTIVITY_CODE);
    	Intent data = new Intent();
    	setResult(RESULT_OK,data);
    	super.finish();        
    }
    
    /**
     * Back never finishes directly; the options dialog decides what happens.
     */
    @Override
    public void onBackPressed() {
    	showDialog(CUSTOM_DIALOG_BACK);        
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();    	
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();    	
    }
    
    @Override
    protected void onDestroy()
    {
    	// Cancels the timer so no more ticks post UI work, goes offline and closes the connection
    	// if bound, then unbinds.
    	super.onDestroy();
    	if (myTimer!=null)
	    	myTimer.cancel(); 
    	if(imService!=null)
    	{
    		imService.setMyPresenceState(4);
    		imService.CloseConnection();
    	}
    	doUnBindService();
    }
    
    /**
     * Fetches the user's own profile: a progress dialog covers the request, doInBackground returns
     * either the body or a string starting with "error", and onPostExecute parses it on the UI
     * thread.
     */
    private class CallRestTask extends AsyncTask<String, Void, String>
	{
		private final ProgressDialog dialog;
		private String ipAddress, user, password;
		private final RequestMethod method = RequestMethod.GET;
		private final Context context;
		
		public CallRestTask(Context context) 
		{
			this.context = context;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage("Procesando...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) 
		{			
			// Expects exactly address, user name and password, in that order.
			ipAddress = params[0];
			user = params[1];
			password = params[2];
			
	    	String restUri = "http://" + ipAddress + "/dws/userapi/myself";
	    	// Port 80 matches the plain HTTP URI built from the same address.
	    	RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
	    	
			try {client.Execute(method);}
			catch (Exception e) 
			{
				// Failures become "error:" strings rather than exceptions so onPostExecute can
				// branch on the prefix.
				return "error: " + e.getMessage();
			}
			
			if(client.getResponseCode()!=200)
				return "error: responseCode = " + client.getResponseCode();
			
			return client.getResponse();
		}
		
		@Override
		protected void onPostExecute(String response) 
		{
			if (dialog.isShowing())
				dialog.dismiss();	
			
			if(response.startsWith("error"))
			{
				Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
			}
			else
			{
				try
				{
					// Skips empty bodies, the literal text null and anything of 5 characters or
					// fewer; the JSON must carry Names and LastNames, joined with one space. Parse
					// failures are only printed.
					if(notEmpty(response) && !response.equals("null") && response.length()>5)
					{
						JSONObject jsonObject = new JSONObject(response);
						DenwaMobileLite.setCompleteName(jsonObject.getString("Names") + " " + jsonObject.getString("LastNames"));
						showCompleteName();
					}
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
		}		
	}
    
    /**
     * Runs on the Timer thread, so all view work is posted with runOnUiThread. Each tick refreshes
     * the controls from the connection state and shows the new-messages button only while the
     * service reports a count above zero.
     */
    class MyTimerTask extends TimerTask {
	    public void run() {
	      runOnUiThread(new Runnable() {
		         public void run() {
		            if(imService!=null)
		            {
		            	if(imService.IsConnected())
		               		EnableButtons(1);
		            	else
		                	EnableButtons(0);
		            }
		            
		            if(imService!=null)
		            {
		            	Integer QuantityOfMessages = imService.getQuantityOfMessages();
		            	Button btnewmessages = (Button) MainMenu.this.findViewById(R.id.btnewmessages);
		            	if(QuantityOfMessages > 0)
		            	{
		            		btnewmessages.setVisibility(View.VISIBLE);
		            		// The listener is set again on every tick with a positive count; it
		            		// opens NewIMMessages.
		            		btnewmessages.setOnClickListener(new OnClickListener()
		            		{
		            			public void onClick(View v) 
		            			{
		            				Intent intent = new Intent(MainMenu.this, NewIMMessages.class);
		            				startActivity(intent);
		            			}
		            		});
		            	}
		            	else 
		            		btnewmessages.setVisibility(View.GONE);
		            }
	         	}
		      });
	    	}
	}
   
}
