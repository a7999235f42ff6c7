/*
 * Shows one contact's details, which arrive as string extras on the launching intent, and offers
 * actions on that contact: chat, email, a phone call placed through the server, adding or removing
 * the contact from the IM roster, and adding or removing a bookmark. onCreate fills the views and
 * decides which buttons are visible from the Bookmarked and IMEnabled extras and from the XMPP
 * roster and presence. It then wires the click handlers. Server calls run in three AsyncTask inner
 * classes that build an HTTP URI under /dws/userapi/ using the address, user and password held by
 * DenwaMobileLite. Their onPostExecute callbacks run on the UI thread to update buttons or show a
 * toast. Each confirmed roster or bookmark change finishes this screen, sets the
 * search-contacts-again flag and reopens Contacts.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltebex.services.IMService;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactData extends Activity {
	/**
	 * XMPP service taken from DenwaMobileLite in onCreate; it answers the roster and presence
	 * checks there and performs the add and delete in the IM dialogs.
	 */
	private IMService xmppService;
	
	/**
	 * True only for a non-null string with at least one character; it guards the email and call
	 * buttons, the birthday formatting and the bookmark response parsing.
	 */
	public static boolean notEmpty(String s){
		return s!=null && s.length() > 0;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.contact_data);
		
        // Every extra is read as a String from getExtras(), which must be non-null; equals is
        // called below on Bookmarked, IMEnabled, ZIPCode, City and ProfileImageUrl, so the caller
        // has to supply those.
        String p_ContactId = getIntent().getExtras().getString("ContactId");				
        String p_CompleteName = getIntent().getExtras().getString("CompleteName");	
        String p_PersonalMessage = getIntent().getExtras().getString("PersonalMessage");
        String p_Bookmarked = getIntent().getExtras().getString("Bookmarked");
        String p_Names = getIntent().getExtras().getString("Names");
        String p_LastNames = getIntent().getExtras().getString("LastNames");
        String p_Birthday = getIntent().getExtras().getString("Birthday");
        String p_Address = getIntent().getExtras().getString("Address");
        String p_ZIPCode = getIntent().getExtras().getString("ZIPCode");        
        String p_City = getIntent().getExtras().getString("City"); 
        String p_StateRegion = getIntent().getExtras().getString("StateRegion");
        String p_Country = getIntent().getExtras().getString("Country");
        String p_Email = getIntent().getExtras().getString("Email");        
        String p_HomeNumber = getIntent().getExtras().getString("HomeNumber");
        String p_OfficeNumber = getIntent().getExtras().getString("OfficeNumber");        
        String p_MobileNumber = getIntent().getExtras().getString("MobileNumber");
        String p_Company = getIntent().getExtras().getString("Company");
        String p_Department = getIntent().getExtras().getString("Department");        
        String p_JobTitle = getIntent().getExtras().getString("JobTitle");
        String p_ProfileImageUrl = getIntent().getExtras().getString("ProfileImageUrl");
        String p_WebUserName = getIntent().getExtras().getString("WebUserName");
        String p_IMEnabled = getIntent().getExtras().getString("IMEnabled");
                
        // Url identifies the contact to the bookmark API: it is sent as user_url when adding and
        // as UnbookmarkUser when deleting.
        String p_Url = getIntent().getExtras().getString("Url");
        Log.d("ContactData inicio", p_Url); 
        Log.d("ContactData p_ContactId", p_ContactId);
        
        Button imgaddbookmarks_main = (Button) findViewById(R.id.imgaddbookmarks_main);
        Button imgremovebookmarks_main = (Button) findViewById(R.id.imgremovebookmarks_main);
        
        // Bookmarked equal to "1" shows only the remove button. Any other value shows only the add
        // button and starts CallBookmarkGetTask, which fetches the user's bookmark list and swaps
        // the buttons if this ContactId is found in it.
        if(p_Bookmarked.equals("1")){
	        imgaddbookmarks_main.setVisibility(View.GONE); 
	        imgremovebookmarks_main.setVisibility(View.VISIBLE);
        }else{
        	imgaddbookmarks_main.setVisibility(View.VISIBLE); 
	        imgremovebookmarks_main.setVisibility(View.GONE);
	        /* localizamos el contacto en bookmarks mas a fondo */
	        CallBookmarkGetTask getbookmarks = new CallBookmarkGetTask(this);
			// Arguments are positional: address, user, password, contact id, read back as
			// params[0] to params[3] in doInBackground.
			getbookmarks.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(), p_ContactId);
        }
		
		xmppService = DenwaMobileLite.getXMPPService();
		Boolean ShowChat = false;
		Integer presencestatus = 0;
		String userid = "";
		// The XMPP id is the web user name plus a fixed domain suffix; the final copy is captured
		// by the IM dialog handlers.
		userid = p_WebUserName + "@raltebex-pbx";
		final String f_userid = userid;
		
		/* buscamos el estado del usuario */
		Boolean inroster = xmppService.IsInRoster(userid);
		if (inroster){
			presencestatus = xmppService.getPresenceStatus(userid);
			// Statuses 1, 2 and 3 enable chat, while 4 and any other value leave it off. The
			// leading-zero literals are octal ints, but these single digits equal their decimal
			// values.
			if (presencestatus == 01){
				ShowChat = true;
			}else if (presencestatus == 02){
				ShowChat = true;
			}else if (presencestatus == 03){
				ShowChat = true;
			}else if (presencestatus == 04){
				ShowChat = false;
			}else{
				ShowChat = false;
			}
		}
		
		Button imgsuscribe_main = (Button) findViewById(R.id.imgsuscribe_main);
		Button imgunsuscribe_main = (Button) findViewById(R.id.imgunsuscribe_main);
		// With IMEnabled equal to "1", exactly one of subscribe/unsubscribe is shown, chosen by
		// roster membership; with any other value both are hidden.
		if(p_IMEnabled.equals("1")){
			if(inroster){
				imgsuscribe_main.setVisibility(View.GONE); 
				imgunsuscribe_main.setVisibility(View.VISIBLE); 
			}else{
				imgsuscribe_main.setVisibility(View.VISIBLE);  
				imgunsuscribe_main.setVisibility(View.GONE); 
			}
		}else {
			imgsuscribe_main.setVisibility(View.GONE); 
			imgunsuscribe_main.setVisibility(View.GONE);
		}
		
		
		Button btchat_main = (Button) findViewById(R.id.btchat_main);
		ImageView iimg_contact = (ImageView) findViewById(R.id.imgcontact_main);
        // The image background gets one ARGB colour per status for statuses 1 to 3. Status 4 and
        // other values use the same colour as the initial default.
        if(ShowChat){
        	btchat_main.setVisibility(View.VISIBLE);    
			/* cambiamos el color de la imagen de acuerdo al estado */
			Integer bgcolorimage = Color.argb(255, 129, 130, 133);
			if (presencestatus == 01){
				bgcolorimage = Color.argb(255, 128, 180, 57);
			}else if (presencestatus == 02){
				bgcolorimage = Color.argb(255, 239, 62, 35);
			}else if (presencestatus == 03){
				bgcolorimage = Color.argb(255, 255, 241, 0);
			}else if (presencestatus == 04){
				bgcolorimage = Color.argb(255, 129, 130, 133);
			}else {
				bgcolorimage = Color.argb(255, 129, 130, 133);
			}
			iimg_contact.setBackgroundColor(bgcolorimage);
        }else{
        	btchat_main.setVisibility(View.GONE);    
        }
        		
		TextView v_completename_main = (TextView) findViewById(R.id.completename_main);
		v_completename_main.setText(p_CompleteName); 	
		
		TextView v_contactmessage_main = (TextView) findViewById(R.id.contactmessage_main);
		v_contactmessage_main.setText(p_PersonalMessage); 
		
		TextView v_tv_name = (TextView) findViewById(R.id.tv_name);
		v_tv_name.setText(p_Names);
		
		TextView v_tv_lastname = (TextView) findViewById(R.id.tv_lastname);
		v_tv_lastname.setText(p_LastNames);
		
		TextView v_tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		// A null or empty value and the all-zero placeholder timestamp show nothing. A value of
		// ten or more characters keeps only its first ten, the date part of a date-time string.
		// Shorter values are shown as they are.
		if (notEmpty(p_Birthday)){
			if (p_Birthday.equals("0000-00-00 00:00:00")){
				v_tv_birthday.setText("");
			}else if (p_Birthday.length() >= 10){
				v_tv_birthday.setText(p_Birthday.substring(0, 10));
			}else{
				v_tv_birthday.setText(p_Birthday);
			}
		}else{
			v_tv_birthday.setText("");			
		}
		
		
		
		
		TextView v_tv_address = (TextView) findViewById(R.id.tv_address);
		v_tv_address.setText(p_Address);
		
		TextView v_tv_stateregion = (TextView) findViewById(R.id.tv_stateregion);
		// Builds one line from ZIP, city and state. For example, ZIP "Z", city "C" and state "S"
		// give "(Z) C, S". With an empty ZIP the result is "C, S", and with an empty city it is
		// "(Z) S". The state is always appended, even when empty.
		String sZIPCityState = "";
		if (!p_ZIPCode.equals("")){
			sZIPCityState = "(" + p_ZIPCode + ") ";
		}
		if (!p_City.equals("")){
			sZIPCityState += p_City + ", ";
		}
		sZIPCityState += p_StateRegion;
		v_tv_stateregion.setText(sZIPCityState);
		
		TextView v_tv_country = (TextView) findViewById(R.id.tv_country);
		v_tv_country.setText(p_Country);
		
		TextView v_tv_email = (TextView) findViewById(R.id.tv_email);		
		v_tv_email.setText(p_Email);
		
		TextView v_tv_phonehome = (TextView) findViewById(R.id.tv_phonehome);
		v_tv_phonehome.setText(p_HomeNumber);
		
		TextView v_tv_phoneoffice = (TextView) findViewById(R.id.tv_phoneoffice);
		v_tv_phoneoffice.setText(p_OfficeNumber);		
		
		TextView v_tv_phonemobile = (TextView) findViewById(R.id.tv_phonemobile);
		v_tv_phonemobile.setText(p_MobileNumber);		
		
		TextView v_tv_company = (TextView) findViewById(R.id.tv_company);
		v_tv_company.setText(p_Company);	
		
		TextView v_tv_department = (TextView) findViewById(R.id.tv_department);
		v_tv_department.setText(p_Department);			
		
		TextView v_tv_jobtitle = (TextView) findViewById(R.id.tv_jobtitle);
		v_tv_jobtitle.setText(p_JobTitle);			
		
		String urlimage = "";
		if(!p_ProfileImageUrl.equals("-")){
			
			urlimage = "http://" + DenwaMobileLite.getIpAddress() + p_ProfileImageUrl.replace("\"", "");
			
		}else{
			urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png";
		}
        // Loads the picture into the same ImageView whose background may have been coloured by
        // presence above.
        ImageDownloader mDownload = new ImageDownloader();
        mDownload.download(urlimage, iimg_contact);
		
        final String f_CompleteName = p_CompleteName;
        final String f_WebUserName = p_WebUserName;
        final String f_ProfileImageUrl = p_ProfileImageUrl;
		
        Button buttonchat = (Button)findViewById(R.id.btchat_main);        
		buttonchat.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The chat screen receives the raw ProfileImageUrl extra, which may be "-", rather
				// than the URL built above, along with ComeFrom set to app.
				Intent intent2 = new Intent(ContactData.this, ChatConversation.class);
				intent2.putExtra("ComeFrom", "app");
				intent2.putExtra("CompleteName", f_CompleteName);
				intent2.putExtra("WebUserName",f_WebUserName);
				intent2.putExtra("ProfileImageUrl",f_ProfileImageUrl);
				
				ContactData.this.startActivity(intent2);
			}
		});
		
		Button btnsendmail = (Button) findViewById(R.id.btnsendmail);	 
		// The email button and each phone button are shown and given a listener only when their
		// value is non-empty; otherwise they are hidden without a listener.
		if (notEmpty(p_Email)){
			/* habilitamos el envio de email */
			btnsendmail.setVisibility(View.VISIBLE);
			final String f_Email = p_Email;
			btnsendmail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GenerateEmail(f_Email);
				}
			});			
		}else{
			btnsendmail.setVisibility(View.GONE);
		}
		Button btnsendcallhome = (Button) findViewById(R.id.btnsendcallhome);
		if (notEmpty(p_HomeNumber)){
			/* habilitamos la llamada */
			btnsendcallhome.setVisibility(View.VISIBLE);
			final String f_HomeNumber = p_HomeNumber;
			btnsendcallhome.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The call is requested from the server REST API through CallRestTask with the
					// action "call", not placed through the device dialer.
					GenerateCall(f_HomeNumber);
				}
			});			
		}else{
			btnsendcallhome.setVisibility(View.GONE);
		}
		
		Button btnsendcalloffice = (Button) findViewById(R.id.btnsendcalloffice);
		if (notEmpty(p_OfficeNumber)){
			/* habilitamos la llamada */
			btnsendcalloffice.setVisibility(View.VISIBLE);
			final String f_OfficeNumber = p_OfficeNumber;
			btnsendcalloffice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GenerateCall(f_OfficeNumber);
				}
			});			
		}else{
			btnsendcalloffice.setVisibility(View.GONE);
		}
		
		Button btnsendcallmobile = (Button) findViewById(R.id.btnsendcallmobile);
		if (notEmpty(p_MobileNumber)){
			/* habilitamos la llamada */
			btnsendcallmobile.setVisibility(View.VISIBLE);
			final String f_MobileNumber = p_MobileNumber;
			btnsendcallmobile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GenerateCall(f_MobileNumber);
				}
			});			
		}else{
			btnsendcallmobile.setVisibility(View.GONE);
		}				
		
        /*** agregar IM ***/
		imgsuscribe_main.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Preguntar por agregar usuario
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactData.this);
				builder.setMessage("Esta seguro que desea agregar el contacto de IM?");		      
		        builder.setTitle("Agregar contacto de IM");
		        builder.setIcon(R.drawable.conectado_add_24);
		        builder.setInverseBackgroundForced(false);		        
		        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {                   
		               // On Yes the roster is changed, then this screen finishes, DenwaMobileLite
		               // is flagged to search contacts again and Contacts is started. finish()
		               // does not stop this callback, so the steps after it still run.
		               xmppService.addContact(f_userid);
		               ContactData.this.finish();
		               DenwaMobileLite.setsearchcontactsagain(true);
	            	   Intent	contactsIntent = new Intent(ContactData.this, Contacts.class);
	            	   startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);	            	   
		            }
		         });
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// No only closes the dialog and leaves this screen as it is.
		            	dialog.cancel();	            	
		            }
		         });
		        builder.create();		        
				builder.show();
			}
		});
        /*** eliminar IM ***/
		imgunsuscribe_main.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Preguntar por eliminar usuario
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactData.this);
				builder.setMessage("Esta seguro que desea quitar el contacto de IM?");		      
		        builder.setTitle("Quitar contacto de IM");
		        builder.setIcon(R.drawable.conectado_out_24);
		        builder.setInverseBackgroundForced(false);		        
		        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// Removes the same user id from the roster, then follows the same finish,
		        		// flag and reopen sequence as the add dialog.
		        		xmppService.deleteContact(f_userid);
		        		ContactData.this.finish();
		        		DenwaMobileLite.setsearchcontactsagain(true);
		        		Intent	contactsIntent = new Intent(ContactData.this, Contacts.class);
		        		startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);	            	   
		            }
		         });
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.cancel();	            	
		            }
		         });
		        builder.create();		        
				builder.show();				
			}
		});		
		
		/*** agregar a favoritos ***/
		final String f_Url = p_Url;
		Log.d("ContacData f_url", f_Url);		
		imgaddbookmarks_main.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Preguntar por agregar usuario
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactData.this);
				builder.setMessage("Esta seguro que agregar el contacto a favoritos?");		      
		        builder.setTitle("Agregar contacto a favoritos");
		        builder.setIcon(R.drawable.favoritos_add_24);
		        builder.setInverseBackgroundForced(false);		        
		        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// Adds the bookmark with the resource type "directory". The task runs
		        		// asynchronously while this screen finishes, and its error toast uses this
		        		// activity as context.
		        		AddBookmarks(f_Url, "directory");
		        		ContactData.this.finish();
		        		DenwaMobileLite.setsearchcontactsagain(true);
		        		Intent	contactsIntent = new Intent(ContactData.this, Contacts.class);
		        		startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);	            	   
		            }
		         });
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.cancel();	            	
		            }
		         });
		        builder.create();		        
				builder.show();
				
			}
		});
		/*** borrar de favoritos ***/
		imgremovebookmarks_main.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Preguntar por eliminar usuario
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactData.this);
				builder.setMessage("Esta seguro que borrar el contacto de favoritos?");		      
		        builder.setTitle("Quitar contacto de favoritos");
		        builder.setIcon(R.drawable.favoritos_out_24);
		        builder.setInverseBackgroundForced(false);		        
		        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// Deletion sends the same Url extra that adding uses as user_url.
		        		DeleteBookmarks(f_Url);
		        		ContactData.this.finish();
		        		DenwaMobileLite.setsearchcontactsagain(true);
		        		Intent	contactsIntent = new Intent(ContactData.this, Contacts.class);
		        		startActivityForResult(contactsIntent, DenwaMobileLite.CONTACTS_ACTIVITY_CODE);	            	   
		        		
		            }
		         });
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.cancel();	            	
		            }
		         });
		        builder.create();		        
				builder.show();	
			}
		});
        
    }
    /* agrega bookmarks remoto */
	private void AddBookmarks(String url, String resource){
		// action must be set before execute because doInBackground branches on it to build the PUT
		// parameters. For add, params[3] is the url and params[4] is the resource.
		CallBookmarkTask  mTask = new  CallBookmarkTask(ContactData.this);
		mTask.action = "add";
		mTask.execute(DenwaMobileLite.getIpAddress(),DenwaMobileLite.getUserName(),DenwaMobileLite.getPassword(), url, resource);
	}
    /* elimina bookmarks remoto */
	private void DeleteBookmarks(String url){
		Log.d("ContactData url dentro", url);
		CallBookmarkTask  mTask = new  CallBookmarkTask(ContactData.this);
		// For delete only four params are passed; params[3] is the url sent as UnbookmarkUser.
		mTask.action = "delete";
		mTask.execute(DenwaMobileLite.getIpAddress(),DenwaMobileLite.getUserName(),DenwaMobileLite.getPassword(), url);	
	}
	
	/* envio de email */
	private void GenerateEmail(String email){
		 // ACTION_SEND with EXTRA_EMAIL as the recipient array, plain text type and a fixed
		 // signature body. createChooser asks the user to pick the mail app each time.
		 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 String[] recipients = new String[]{email, "",};
		 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		 emailIntent.setType("text/plain");
		 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\nSent from my Denwa Mobile.");
		 startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/* envio de llamada */
	private void GenerateCall(String interno){
		// Positional params: address, user, password, the REST action name and the number to ring
		// as params[4].
		CallRestTask  mTask = new  CallRestTask(ContactData.this);		
		mTask.execute(DenwaMobileLite.getIpAddress(),DenwaMobileLite.getUserName(),DenwaMobileLite.getPassword(), "call", interno);
	}
	
	/**
	 * Runs one POST to /dws/userapi/<action> while a modal progress dialog is shown, from
	 * onPreExecute until onPostExecute. doInBackground returns either the response body or a
	 * string beginning with "error", and onPostExecute uses that prefix to choose the toast.
	 */
	private class CallRestTask extends AsyncTask<String, Void, String> {

		private String ipAddress;
		private String password;
		private String user;
		private String action;
		private final Context context;
		private final RequestMethod method = RequestMethod.POST;
		private final ProgressDialog dialog;

		public CallRestTask(Context context) {
			this.context = context;
			// The progress dialog is created with the caller's context, so it belongs to this
			// activity and is shown in onPreExecute.
			dialog = new ProgressDialog(context);
		}    
		
		protected void onPreExecute() {
			dialog.setMessage("Procesando...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			ipAddress = params[0];
			user = params[1];
			password = params[2];
			action = params[3];

			String restUri = "http://" + ipAddress + "/dws/userapi/" + action;
			RestClient c = new RestClient(restUri, ipAddress, 80, user, password);

			if (action == "call" && params.length == 5 && params[4] != "" && params[4] != null) {
				c.AddParam("Destination", params[4]);
				// The timezone is the device's current UTC offset in whole hours: the offset in
				// milliseconds is divided by 1000 and then by 3600 with integer division. For
				// example, -10800000 ms gives -3, and a +5:30 offset of 19800000 ms truncates to
				// 5.
				c.AddParam("timezone", Integer.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600).toString());
			}

			try {
				c.Execute(method);
				// A non-200 status and any exception both become strings beginning with "error"
				// instead of propagating.
				if (c.getResponseCode() != 200) {
					return "error: responseCode = " +  c.getResponseCode();
				}
			} catch (Exception e) {
				return "error: " + e.getMessage();
			}
			return c.getResponse();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only if it is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Any error shows a generic failure toast. A successful result shows the ringing
			// notice only for the call action.
			if (result.startsWith("error")) {
				Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();
	        } else if (action == "call") {
				Toast.makeText(context, "Su interno timbrará en los próximos segundos", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Fetches the logged-in user's full bookmarked-user list with GET. On the UI thread it
	 * switches the bookmark buttons if the contact id passed as params[3] is in that list.
	 */
	private class CallBookmarkGetTask extends AsyncTask<String, Void, String> {

		private String ipAddress;
		private String password;
		private String user;
		private String contactid;
		private final Context context;
		private final RequestMethod method = RequestMethod.GET;
		private final ProgressDialog dialog;

		public CallBookmarkGetTask(Context context) {
			this.context = context;
			dialog = new ProgressDialog(context);
		}
		
		protected void onPreExecute() {
			dialog.setMessage("Cargando...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			ipAddress = params[0];
			user = params[1];
			password = params[2];
			contactid = params[3];
			// The query does not include contactid; matching is done on the client in
			// onPostExecute.
			String restUri = "http://" + ipAddress + "/dws/userapi/social.user?myself=1&BookmarkedUsers=1&Full=1";

			RestClient c = new RestClient(restUri, ipAddress, 80, user, password);

			try {
				c.Execute(method);
				if (c.getResponseCode() != 200) {
					return "error: responseCode = " +  c.getResponseCode();
				}
			} catch (Exception e) {
				return "error: " + e.getMessage();
			}
			return c.getResponse();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			boolean error = result.startsWith("error");
			try {
				if (!error) {
					String iContactID = "";
					// Parses only a body that is non-empty, is not the literal text null and is
					// longer than five characters; such a body is read as a JSON array of bookmark
					// entries.
					if (notEmpty(result) && !result.equals("null") && result.length() > 5) {		
						JSONArray d = new JSONArray(result);
						for (int i = 0; i < d.length(); i++) {
							JSONObject obj = d.getJSONObject(i);
							
							// Each entry's id comes from directory_info.ContactId when that object
							// is present, otherwise from a top-level ContactId. A failure reading
							// the nested id is printed and the loop goes on.
							if (obj.has("directory_info")) {
								try
								{
									iContactID = obj.getJSONObject("directory_info").getString("ContactId");
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}else{
								iContactID = obj.getString("ContactId");								
							}
							/* si localizamos el contactid entre los bookmarks hay que desactivar el boton de adicion*/
							if (iContactID.equals(contactid)){
		        				// A match swaps in the remove button and stops the scan; with no
		        				// match the add button shown by onCreate stays.
		        				Button imgaddbookmarks_main = (Button) findViewById(R.id.imgaddbookmarks_main);
		        				Button imgremovebookmarks_main = (Button) findViewById(R.id.imgremovebookmarks_main);
		        				
		        				imgaddbookmarks_main.setVisibility(View.GONE);
		        				imgremovebookmarks_main.setVisibility(View.VISIBLE);		        				
		        				break;
		        			}		        			
		        			
							
						}
					}
				}
		      
			} catch (Exception ex) {
				// JSON errors, including an entry without a top-level ContactId, are printed and
				// leave the buttons as they were.
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Sends a PUT to /dws/userapi/social.user without a progress dialog. The caller sets action to
	 * "add" or "delete" before execute.
	 */
	private class CallBookmarkTask extends AsyncTask<String, Void, String> {

		private String ipAddress;
		private String password;
		private String user;
		private String url;
		private String action;
		private String resource;
		private final Context context;
		private RequestMethod method;

		public CallBookmarkTask(Context context) {
			this.context = context;
		}
		
		protected void onPreExecute() {
			// The method is assigned here; onPreExecute runs before doInBackground, so it is set
			// by the time Execute uses it.
			method = RequestMethod.PUT;
		}
		
		@Override
		protected String doInBackground(String... params) {
			ipAddress = params[0];
			user = params[1];
			password = params[2];
			String restUri = "http://" + ipAddress + "/dws/userapi/social.user";
			RestClient c = new RestClient(restUri, ipAddress, 80, user, password);
			// For add, data is a JSON string such as
			// {"BookmarkUser":{"user_url":url,"resource":"directory"}}, sent as a single
			// parameter. Delete sends the url as UnbookmarkUser. Any other action sends the PUT
			// with no parameters.
			if(action.equals("add")){
				url = params[3];
				resource = params[4];
				String data = "";			    
				try {
					JSONObject obj = new JSONObject();        
					obj.put("user_url", url); 
					obj.put("resource", resource);
					
					JSONObject jsonObj = new JSONObject();
					jsonObj.putOpt("BookmarkUser", obj);		
					data = jsonObj.toString();				
					
				} catch (Exception e) {
					// If building the JSON fails, the empty data string is still sent.
					e.printStackTrace();
				}	
				c.AddParam("data", data);
			}else if (action.equals("delete")){
				url = params[3];				
				c.AddParam("UnbookmarkUser", url); 

			}
			try {
				c.Execute(method);
				if (c.getResponseCode() != 200) {
					return "error: responseCode = " +  c.getResponseCode();
				}
			} catch (Exception e) {
				return "error: " + e.getMessage();
			}
			return c.getResponse();
		}

		@Override
		protected void onPostExecute(String result) {
			// An error shows a toast and logs a warning; success only logs the response body.
			if (result.startsWith("error")) {
				Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();	        
				Log.w("ContactData error",result);	        	
	        } else {
	        	Log.d("ContactData response",result);
			}
		}
	}
}
