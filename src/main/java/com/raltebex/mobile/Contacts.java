/*
 * Shows a searchable contact list built from up to three REST directory queries and, optionally,
 * from XMPP roster users, and keeps each row's presence colour current. SearchContacts saves the
 * filter choices in DenwaMobileLite and starts CallRestTask. Its background step fetches the
 * bookmarked, corporate and personal lists. Its UI-thread step parses them into contacts, drops
 * repeated ContactIds, and then either shows them or queues roster users not yet listed for
 * CallRestIMTask, which appends those users before showing. ShowContacts sorts the contacts,
 * copies at most 20 into contactsm with their current presence, and UpdateListView binds contactsm
 * to a fresh ContactListAdaptor. A Timer, started in onCreate or onResume and cancelled in
 * onPause, runs RefreshPresences every 4 seconds on the UI thread to apply presence changes queued
 * in the IMService.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.raltebex.mobile.classes.PresenceChange;
import com.raltebex.services.IMService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts extends Activity {
	/**
	 * XMPP service taken from DenwaMobileLite; it may be null. Each direct use below checks for
	 * null first, and in RefreshPresences a null service leaves the change list empty, so the
	 * unguarded call there is never reached.
	 */
	private IMService s;
	/**
	 * Every contact parsed from the latest search, in arrival order until ShowContacts sorts it.
	 * CallRestTask clears it when each result arrives, and CallRestIMTask only appends to it.
	 */
	private final ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * The rows actually shown: at most the first 20 of the sorted contacts. It holds the same
	 * Contact objects as contacts, so presence set on one is seen through the other. The adapter
	 * reads this list directly.
	 */
	private final ArrayList<Contact> contactsm = new ArrayList<Contact>();
	/**
	 * Full roster addresses, including the part after @, of IM users whose bare name matches no
	 * contact's web user name. It is refilled just before CallRestIMTask starts, and that task
	 * reads it on its background thread.
	 */
	private ArrayList<String> IMContactsToAdd = new ArrayList<String>();
	/**
	 * Search flags passed to the REST task as "1" or "0". They mirror the filter checkboxes, read
	 * once in onCreate and again each time the sliding drawer closes.
	 */
	public String s_bookmarked="";
	public String s_corporate = "";
	public String s_personal = "";
	public String s_im = "";
	/**
	 * Set to "0" in onCreate and never changed here. It fills the national slot, which
	 * CallRestTask stores but never turns into a request.
	 */
	public String s_national = "";
	
	private ListView lv;
	/**
	 * Task for the first Timer only. After onPause cancels a Timer, neither that Timer nor its
	 * task can be scheduled again, so onResume creates new ones.
	 */
	private MyTimerTask myTask = new MyTimerTask();
    private Timer myTimer = new Timer();
     /**
      * True from onCreate until the next onResume, which uses it to avoid starting a second Timer
      * right after onCreate has started one.
      */
     private Boolean oncreateflag = false;
     
     /**
      * Copy of DenwaMobileLite's search-again flag, refreshed in every onResume.
      */
     private Boolean searchagain = false;

	/**
	 * True when the string is non-null and has at least one character; a string of spaces counts
	 * as non-empty.
	 */
	public static boolean notEmpty(String test) {
	    return test != null && test.length() > 0;
	}
     
     /**
      * Linear scan of ar for a contact with the given ContactId. It lets the parsers drop a person
      * returned by more than one directory, so the first copy added is the one kept.
      */
     public boolean RecordExists(ArrayList<Contact> ar, Integer contactid){
    	 boolean z = false;
    	 Contact cont;
    	 
    	 for(int i = 0; i< ar.size(); i++){
    		 cont = ar.get(i);
    		 if (cont.getContactId() == contactid){
    			 z = true;
    			 break;
    		 }
    	 }
    	 return z;
     }
     
     /**
      * Linear, case-sensitive scan by web user name, used to decide which roster users are missing
      * from the list. Every contact in ar needs a non-null web user name, because equals is called
      * on it.
      */
     public boolean RecordExistsUser(ArrayList<Contact> ar, String webuser){
    	 boolean z = false;
    	 Contact cont;
    	 
    	 for(int i = 0; i< ar.size(); i++){
    		 cont = ar.get(i);
    		 if (cont.getWebUserName().equals(webuser)){
    			 z = true;
    			 break;
    		 }
    	 }
    	 return z;
     }
     
     /**
      * Returns the text before the first "@", so "user1@host" gives "user1", and a string without
      * "@" comes back whole. For "@" alone, split drops the trailing empty parts and returns no
      * elements, so the length check yields "".
      */
     public String rawUser(String completeuser){
    	 String rawUser = "";
    	 String[] arrayIMUser = completeuser.split("@");
    	 if (arrayIMUser.length > 0){
    		 rawUser = arrayIMUser[0];
    	 }
    	 return rawUser;
     }
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);

		// May be null; every later use either checks it or cannot reach it without it.
		s = DenwaMobileLite.getXMPPService();
        
        final CheckBox ch_bookmarked = (CheckBox)findViewById(R.id.ch_bookmarked);
        final CheckBox ch_corporate = (CheckBox)findViewById(R.id.ch_corporate);
        final CheckBox ch_personal = (CheckBox)findViewById(R.id.ch_personal);
        final CheckBox ch_im = (CheckBox)findViewById(R.id.ch_im);
        
        // A stored filter value restores its checkbox. With no stored value, the bookmarked box
        // defaults to checked, while the other three boxes keep whatever state the layout gives
        // them.
        if (DenwaMobileLite.getFiterContactBookmarks() != null) {
        	if (DenwaMobileLite.getFiterContactBookmarks()){
            	ch_bookmarked.setChecked(true);
        	}
        	else {
            	ch_bookmarked.setChecked(false);
        	}
        }
        else{
        	ch_bookmarked.setChecked(true);
        }
        
        if (DenwaMobileLite.getFiterContactCorporate() != null) {
        	if (DenwaMobileLite.getFiterContactCorporate()){
            	ch_corporate.setChecked(true);
        	}
        	else {
            	ch_corporate.setChecked(false);
        	};
        }

		if (DenwaMobileLite.getFiterContactPersonal() != null) {
        	if (DenwaMobileLite.getFiterContactPersonal()){
            	ch_personal.setChecked(true);
        	}
        	else {
            	ch_personal.setChecked(false);
        	};
        }        
        
        if (DenwaMobileLite.getFiterContactIM() != null) {
        	if (DenwaMobileLite.getFiterContactIM()){
            	ch_im.setChecked(true);
        	}
        	else {
            	ch_im.setChecked(false);
        	};
        }

        // Turn the checkbox states into the "1"/"0" flags the REST task expects. They are read
        // here, before any listener can run, so the first search uses the restored filters.
        if (ch_bookmarked.isChecked()){
        	s_bookmarked = "1";
        }
        else {
        	s_bookmarked = "0";
        }

        if (ch_corporate.isChecked()){
        	s_corporate = "1";
        }
        else {
        	s_corporate = "0";
        }

        if (ch_personal.isChecked()){
        	s_personal = "1";
        }
        else {
        	s_personal = "0";
        }

        if (ch_im.isChecked()){
        	s_im = "1";
        }
        else {
        	s_im = "0";
        }

        // National search is never offered on this screen, so its flag stays "0".
        s_national = "0";
        
        final EditText tsearchtext = (EditText)findViewById(R.id.search_text);
        
        // Restore the last search text saved by SearchContacts, so the first query below repeats
        // it.
        if (DenwaMobileLite.getFilterContactText() != null) {
        	tsearchtext.setText(DenwaMobileLite.getFilterContactText());
        }
        
        Log.d("s_bookmarked",s_bookmarked);
        Log.d("s_corporate",s_corporate);
        Log.d("s_personal",s_personal);
        Log.d("s_im",s_im);
        Log.d("tsearchtext",tsearchtext.getText().toString());
        
        /* capturing enter event */
        tsearchtext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean handled = false;
                // Only the key-down half of Enter starts a search, so one press sends one request,
                // and returning true consumes that event. Every other key returns false and
                // reaches the EditText as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                	SearchContacts(tsearchtext.getText().toString(),s_bookmarked, s_corporate,s_personal,s_national,s_im);
                	handled=true;
                }
				return handled;
            }
        });
        
        Button button = (Button) findViewById(R.id.search_button);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	SearchContacts(tsearchtext.getText().toString(),s_bookmarked, s_corporate,s_personal,s_national,s_im);
			}
		});
        
        SlidingDrawer slider=(SlidingDrawer)findViewById(R.id.slidingDrawer1);
        // Nothing happens on open; the filter flags are read when the drawer closes.
        slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {

			}
		});

        slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
            	// Checkbox changes take effect only here. On close the flags are re-read from the
            	// boxes and a new search runs, even if no box changed.
            	if (ch_bookmarked.isChecked()){
                	s_bookmarked = "1";
                }
                else {
                	s_bookmarked = "0";
                }

                if (ch_corporate.isChecked()){
                	s_corporate = "1";
                }
                else {
                	s_corporate = "0";
                }

                if (ch_personal.isChecked()){
                	s_personal = "1";
                }
                else {
                	s_personal = "0";
                }

                if (ch_im.isChecked()){
                	s_im = "1";
                }
                else {
                	s_im = "0";
                }

				SearchContacts(tsearchtext.getText().toString(),s_bookmarked, s_corporate,s_personal,s_national,s_im);
			}
		});
        
        lv = (ListView)findViewById(R.id.listview);
        // The ListView shows this view whenever it has no adapter or an empty one, for example
        // before the first result arrives.
        lv.setEmptyView(findViewById(R.id.empty_list_view));
        
        /*creating listview*/
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The adapter is backed by contactsm, so position indexes the shown list. The
				// extras are the same as those sent by the row's picture and name handlers, with
				// ContactId sent as a string.
				Contact c = (Contact)lv.getAdapter().getItem(position);
				Intent intent=new Intent(Contacts.this, ContactData.class);
				intent.putExtra("ContactId", String.valueOf(c.getContactId()));
				intent.putExtra("CompleteName", c.getCompleteName());
				intent.putExtra("PersonalMessage", c.getPersonalMessage());
				intent.putExtra("Bookmarked", c.getBookmarked());
				intent.putExtra("Directory", c.getDirectory());
				intent.putExtra("Names", c.getName());
				intent.putExtra("LastNames", c.getLastName());
				intent.putExtra("Birthday", c.getBirthday());
				intent.putExtra("Address", c.getAddress());
				intent.putExtra("ZIPCode", c.getZIPCode());
				intent.putExtra("City", c.getCity());
				intent.putExtra("StateRegion", c.getStateRegion());
				intent.putExtra("Country", c.getCountry());
				intent.putExtra("Email", c.getEmail());
				intent.putExtra("HomeNumber", c.getHomeNumber());
				intent.putExtra("OfficeNumber", c.getOfficeNumber());
				intent.putExtra("MobileNumber", c.getMobileNumber());
				intent.putExtra("Company", c.getCompany());
				intent.putExtra("Department", c.getDepartment());
				intent.putExtra("JobTitle", c.getJobTitle());
				intent.putExtra("ProfileImageUrl", c.getProfileImageUrl());
				intent.putExtra("WebUserName", c.getWebUserName());
				intent.putExtra("IMEnabled", c.getIMEnabled());
				intent.putExtra("Url", c.getUrl());
				startActivity(intent);
			}
		});
        
        // First search, using the restored filters and text; national is fixed at "0".
        GetContacts(tsearchtext.getText().toString(),s_bookmarked,s_corporate,s_personal,"0",s_im);
        
        /*
         * button for adding a Contact
         */
        Button addcontact_button = (Button) findViewById(R.id.addcontact_button);
        addcontact_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(Contacts.this, Contact_form.class);
				startActivity(intent);
			}
		});

		/* XMPP CODE */
       if (s != null){
        	// Throw away presence changes queued before this screen existed. ShowContacts reads
        	// each shown contact's current status directly, so only later changes matter to
        	// RefreshPresences.
        	s.deletePresenceChangesList();
        }
       
        // First run at once, then every 4000 ms. Each run posts RefreshPresences to the UI thread,
        // which is the only thread that touches contactsm and the ListView in this class.
        myTimer.scheduleAtFixedRate(myTask, 0, 4000);
        
        // Tells the onResume that follows that a Timer is already running.
        oncreateflag = true;
        Log.d("Contacts","onCreate");
    }

    
	/**************************************************
	 * This method will get the available contacts
	 **************************************************/
	private void GetContacts(String textsearch,String bookmarks,String corporate,String personal, String national, String im) {
		// The initial load takes the same path as every later search.
		SearchContacts(textsearch,bookmarks, corporate,personal,national,im);
	}
	
	/**************************************************
	 * This method will do the Search operation
	 **************************************************/
	private void SearchContacts(String textsearch,String bookmarks,String corporate,String personal, String national, String im) {
		// An AsyncTask instance can execute only once, so each search creates a new task and a new
		// progress dialog.
		final CallRestTask task = new CallRestTask(this);
		
        // Order matters: doInBackground reads these by index 0 to 8 as address, user, password,
        // text, bookmarks, corporate, personal, national and IM.
        task.execute(DenwaMobileLite.getIpAddress(),
				DenwaMobileLite.getUserName(), 
				DenwaMobileLite.getPassword(), 
				textsearch, 
				bookmarks,
				corporate,
				personal,
				national,
				im);
        
        // The filters and text are stored in DenwaMobileLite right away, before the request
        // finishes, so onCreate can restore them later even if this search fails.
        if (bookmarks.equals("1")){
        	DenwaMobileLite.setFiterContactBookmarks(true);
        }
        else {
        	DenwaMobileLite.setFiterContactBookmarks(false);
        }
        if (corporate.equals("1")){
        	DenwaMobileLite.setFiterContactCorporate(true);
        }
        else {
        	DenwaMobileLite.setFiterContactCorporate(false);
        }
        if (personal.equals("1")){
        	DenwaMobileLite.setFiterContactPersonal(true);
        }
        else {
        	DenwaMobileLite.setFiterContactPersonal(false);
        }
        if (im.equals("1")){
        	DenwaMobileLite.setFiterContactIM(true);
        }
        else {
        	DenwaMobileLite.setFiterContactIM(false);
        }
        
        DenwaMobileLite.setFilterContactText(textsearch);
	}
	
	/**
	 * Only shows a short "Chat" toast.
	 */
	public void ShowChatScreen(){
		Toast.makeText(Contacts.this, "Chat", Toast.LENGTH_SHORT).show();        
	}
	
	/**
	 * The menu key closes this screen through finish, which also sets RESULT_OK. The event is then
	 * still passed to the default handling.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_MENU) {
			finish();
	    } 
	    return super.onKeyDown(keycode, event);
	}	
	
	   /*
	    * MyTimerTask class
	    */
     class MyTimerTask extends TimerTask {
         /**
          * Runs on the Timer's own thread, so the work is handed to the UI thread instead of being
          * done here.
          */
         public void run() {
             Contacts.this.runOnUiThread(new Runnable() {
                 public void run() {
                	 RefreshPresences();
                 }
             });
         }
     }
     
     /**
      * Applies queued presence changes to the shown rows. A change matches a row when its user
      * string equals that contact's web user name exactly. If one user has several queued changes,
      * the last one in the list wins. If s is null, the change list stays empty and nothing
      * happens.
      */
     public void RefreshPresences() {
       	 Contact c;
       	 String contactuser;
       	 ArrayList<PresenceChange> changeprecenselist = new ArrayList<PresenceChange>();
       	 
       	 if (s != null) {
       		 changeprecenselist = s.getPresenceChanges();
        }
       	 
       	 c = new Contact();
       	 Boolean refresh = false;
       	 
       	 for (int i=0; i < contactsm.size(); i++) {
       		 c = contactsm.get(i);
       		 contactuser = c.getWebUserName();
       		 for (int j=0; j < changeprecenselist.size(); j++) {
       			 if (changeprecenselist.get(j).getUser().equals(contactuser)){
           			contactsm.get(i).setPresenceStatus(changeprecenselist.get(j).getPresenceType());
           			refresh = true;
       			 }
       		 }
       	 }

    	// Only a match clears the service's queue and redraws the rows. Changes for users not on
    	// screen stay queued until some match clears them, and refresh can become true only when s
    	// was non-null.
    	if (refresh) {
    		s.deletePresenceChangesList();
    		UpdateListView();
		}
    }
	
	/**
	 * Sorts contacts by Contact's own ordering, keeps the first 20, and asks the service for each
	 * one's presence before redrawing. For example, with 35 found contacts, contactsm gets items 0
	 * to 19 of the sorted list; with 7 found contacts, it gets all 7.
	 */
	private void ShowContacts() {
		Integer maxcant = 0;

		Collections.sort(contacts);

		if (contacts.size() > 20) {
			maxcant = 20;
		}
		else {
			maxcant = contacts.size();
		}
		
		Contact ci;
		contactsm.clear();
		// Stays 0 when s is null, so every row then gets status 0 and therefore the offline
		// background.
		Integer presencestatus = 0;
		
		for (int i=0; i < maxcant; i++) {
			ci = contacts.get(i);
			
			/* XMPP CODE */
        	if (s != null) {
	            // The service is asked with the web user name plus the fixed "@raltebex-pbx"
	            // suffix.
	            presencestatus = s.getPresenceStatus(contacts.get(i).getWebUserName() + "@raltebex-pbx");
	        }

        	ci.setPresenceStatus(presencestatus);
        	// contactsm was cleared above and i counts up from 0, so add(i, ci) simply appends in
        	// sorted order.
        	contactsm.add(i, ci);
		}
		
    	UpdateListView();
	}
	
	/**************************************************
	 * This method will show the found Contacts
	 **************************************************/
	private void UpdateListView()
	{
		// A new adapter over contactsm replaces the old one on every call, and
		// notifyDataSetChanged then redraws the rows from the current list contents.
		ArrayAdapter<Contact> adapter = new ContactListAdaptor(this, R.layout.contact_list, contactsm);		
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds each Contact in the given list to a contact_list row, showing the name label, presence
	 * background, chat button and profile picture. It also attaches click handlers that open the
	 * detail screen or the chat screen with that row's data.
	 */
	private class ContactListAdaptor extends ArrayAdapter<Contact> {
		
		/**
		 * The same list object that was passed in; here it is always contactsm.
		 */
		private final ArrayList<Contact> contacts;
		/**
		 * Working references set for whichever row getView is binding and overwritten on the next
		 * call, so they are never tied to one row.
		 */
		private ImageView imgcontact;
		private TextView label;
		private Button btchat_contacts;
		private Context context;
		
		public ContactListAdaptor(Context context, int textViewResourceId, ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			this.contacts = items;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the ListView offers one. Handlers, text, background, chat
			// button visibility and picture are all set again on every call, so a recycled row
			// does not keep the previous contact's data.
			View v = convertView;
			if (v == null) {
				// Calls the activity's getSystemService, reachable because this is an inner class
				// of Contacts.
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contact_list, null);
			}
	    	imgcontact = (ImageView)v.findViewById(R.id.imgcontact);
			label = (TextView)v.findViewById(R.id.label);
			btchat_contacts = (Button)v.findViewById(R.id.btchat_contacts);
			Contact c = contacts.get(position);
			// Every field is copied into locals first. The click handlers below capture these
			// values, so a row sends the data of the contact it was last bound to.
			String pContactId = String.valueOf(c.getContactId());
			String pCompleteName = c.getCompleteName();
			String pProfileImageUrl = c.getProfileImageUrl();
			String pWebUserName = c.getWebUserName();
			String pPersonalMessage = c.getPersonalMessage();
			String pBookmarked = c.getBookmarked();
			String pDirectory = c.getDirectory();
			String pNames = c.getName();
			String pLastNames = c.getLastName();
			String pBirthday = c.getBirthday();
			String pAddress = c.getAddress();
			String pZIPCode = c.getZIPCode();
			String pCity = c.getCity();
			String pStateRegion = c.getStateRegion();
			String pCountry = c.getCountry();
			String pEmail = c.getEmail();
			String pHomeNumber = c.getHomeNumber();
			String pOfficeNumber = c.getOfficeNumber();
			String pMobileNumber = c.getMobileNumber();
			String pCompany = c.getCompany();
			String pDepartment = c.getDepartment();
			String pJobTitle = c.getJobTitle();
			String pIMEnabled = c.getIMEnabled();
			String pUrl = c.getUrl();
			
			// Capturo el click en la columna de imagen
			imgcontact.setOnClickListener(new View.OnClickListener() {
				// Tapping the picture opens ContactData with the same extras as a list item tap.
				public void onClick(View v) {
					Intent intent = new Intent(Contacts.this, ContactData.class);

					intent.putExtra("ContactId", pContactId);
					intent.putExtra("CompleteName", pCompleteName);
					intent.putExtra("PersonalMessage", pPersonalMessage);
					intent.putExtra("Bookmarked", pBookmarked);
					intent.putExtra("Directory", pDirectory);
					intent.putExtra("Names", pNames);
					intent.putExtra("LastNames", pLastNames);
					intent.putExtra("Birthday", pBirthday);
					intent.putExtra("Address", pAddress);
					intent.putExtra("ZIPCode", pZIPCode);
					intent.putExtra("City", pCity);
					intent.putExtra("StateRegion", pStateRegion);
					intent.putExtra("Country", pCountry);
					intent.putExtra("Email", pEmail);
					intent.putExtra("HomeNumber", pHomeNumber);
					intent.putExtra("OfficeNumber",pOfficeNumber);
					intent.putExtra("MobileNumber", pMobileNumber);
					intent.putExtra("Company", pCompany);
					intent.putExtra("Department", pDepartment);
					intent.putExtra("JobTitle", pJobTitle);
					intent.putExtra("ProfileImageUrl", pProfileImageUrl);
					intent.putExtra("WebUserName", pWebUserName);
					intent.putExtra("IMEnabled", pIMEnabled);
					intent.putExtra("Url", pUrl);
					context.startActivity(intent);
				}
			});
			
			// Capturo el click en la columna texto
			label.setOnClickListener(new View.OnClickListener() {
				// Tapping the name opens ContactData in the same way.
				public void onClick(View v) {
					Intent intent = new Intent(Contacts.this, ContactData.class);
					
					intent.putExtra("ContactId", pContactId);
					intent.putExtra("CompleteName", pCompleteName);
					intent.putExtra("PersonalMessage", pPersonalMessage);
					intent.putExtra("Bookmarked", pBookmarked);
					intent.putExtra("Directory", pDirectory);
					intent.putExtra("Names", pNames);
					intent.putExtra("LastNames", pLastNames);
					intent.putExtra("Birthday", pBirthday);
					intent.putExtra("Address", pAddress);
					intent.putExtra("ZIPCode", pZIPCode);
					intent.putExtra("City", pCity);
					intent.putExtra("StateRegion", pStateRegion);
					intent.putExtra("Country", pCountry);
					intent.putExtra("Email", pEmail);
					intent.putExtra("HomeNumber", pHomeNumber);
					intent.putExtra("OfficeNumber",pOfficeNumber);
					intent.putExtra("MobileNumber", pMobileNumber);
					intent.putExtra("Company", pCompany);
					intent.putExtra("Department", pDepartment);
					intent.putExtra("JobTitle", pJobTitle);
					intent.putExtra("ProfileImageUrl", pProfileImageUrl);
					intent.putExtra("WebUserName", pWebUserName);
					intent.putExtra("IMEnabled", pIMEnabled);
					intent.putExtra("Url", pUrl);
					context.startActivity(intent);
				}
			});

			// The chat button opens ChatConversation with only the name, web user name and
			// picture, and marks it as coming from the app.
			btchat_contacts.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Contacts.this, ChatConversation.class);
					intent.putExtra("ComeFrom", "app");
					intent.putExtra("CompleteName", pCompleteName);
					intent.putExtra("WebUserName", pWebUserName);
					intent.putExtra("ProfileImageUrl", pProfileImageUrl);
					context.startActivity(intent);
				}
			});

			// The same view as label above; the displayed name is set here.
			TextView cn = (TextView)v.findViewById(R.id.label);
			cn.setText(c.getCompleteName());
			
	    	LinearLayout layoutimgmain = (LinearLayout)v.findViewById(R.id.layoutimgmain);
	    	
	    	// Chooses the background by presence status: 1, 2 and 3 select the online, busy and
	    	// away drawables. Status 4 and every other value, including the 0 given when there is
	    	// no service, select offline.
	    	if (c.getPresenceStatus() == 1) {
	        	layoutimgmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactline_bg_online));
	        }
	        else if (c.getPresenceStatus() == 2){
	        	layoutimgmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactline_bg_busy));
	        }
	        else if (c.getPresenceStatus() == 3){
	        	layoutimgmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactline_bg_away));
	        }
	        else if (c.getPresenceStatus() == 4){
	        	layoutimgmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactline_bg_offline));
	        }
	        else {
	        	layoutimgmain.setBackgroundDrawable(getResources().getDrawable(R.drawable.contactline_bg_offline));
	        }
	    	
	    	ImageView iimgcontact = (ImageView)v.findViewById(R.id.imgcontact);
	    	// Looks up the same chat button again as a local that hides the field; only its
	    	// visibility is set here.
	    	final Button btchat_contacts = (Button)v.findViewById(R.id.btchat_contacts);
	    	Integer presstatus = c.getPresenceStatus();
	    	
	    	// Chat is offered only for statuses 1 to 3. Any other status hides the button with
	    	// GONE, which also gives up its space in the row.
	    	if ((presstatus == 1)|| (presstatus == 2) || (presstatus == 3)) {
	    		btchat_contacts.setVisibility(View.VISIBLE);
	        }
	        else {
	        	btchat_contacts.setVisibility(View.GONE);
	        }
			String profileimageurl = c.getProfileImageUrl();
			String urlimage;
			
			if (!profileimageurl.equals("-")) {
				urlimage = "http://" + DenwaMobileLite.getIpAddress() + profileimageurl.replace("\"", "");
			}
			else {
				urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png";
			}
			// A new ImageDownloader for each bound row loads urlimage into the row's picture view.
			ImageDownloader mDownload = new ImageDownloader();
			mDownload.download(urlimage,iimgcontact);
			
			return v;
		}
	}	
	
	/*
	 * CallRestIMTask class
	 */
	private class CallRestIMTask extends AsyncTask<String, Void, ArrayList<String>> {

		private Context context;
		/**
		 * Every lookup is a GET.
		 */
		private final RequestMethod method = RequestMethod.GET;
		private ProgressDialog dialog;
		private String ipAddress;
		private String user;
		private String password;
		private String textsearch;
	
		/**
		 * The dialog is created here, on the UI thread, so onPreExecute can show it and
		 * onPostExecute can dismiss it.
		 */
		public CallRestIMTask(Context context) {
			this.context = context;
			this.dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			// Shown while the roster users are looked up.
			this.dialog.setMessage("Actualizando..." );
			this.dialog.show();
		}

	    @Override
	    protected ArrayList<String> doInBackground(String... params) {
	    	String rawWebUserName;
	        // Only four parameters are used: address, user, password, and the search text, which
	        // the caller has already upper-cased.
	        this.ipAddress = params[0];
	        this.user = params[1];
	        this.password = params[2];
	        this.textsearch = params[3];

	    	ArrayList<String> scontactlist = new ArrayList<String>();

	        // One request per roster user queued by CallRestTask, looked up by the name before the
	        // @. Each request adds exactly one string, either a body or text starting with
	        // "error", so onPostExecute can skip the failures.
	        for(int i=0; i < IMContactsToAdd.size();i++){
	        	rawWebUserName = rawUser(IMContactsToAdd.get(i));
	            	String restUri = "http://" + ipAddress + "/dws/userapi/user?WebUserName="+ rawWebUserName +"&Full=1";
	            	
	            	// The request goes to port 80 with the app's stored user credentials.
	            	RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
	            	try {
	    	        	client.Execute(method);
	    	        	if (client.getResponseCode() != 200){
	    	        		scontactlist.add("error: responseCode = " + client.getResponseCode());
	    	            }
	    	            else {
	    	            	scontactlist.add(client.getResponse());
	    	            }
	                }
	            	catch (Exception e) {
	    	        	scontactlist.add("error: "+ e.getMessage());
	                }
	    	        
	        }
	        return scontactlist;
	    }

		@Override
		protected void onPostExecute(ArrayList<String> response) {
			JSONObject jsonObject;
	        Contact c;
	        
			// The dialog is dismissed before parsing, so it closes even if parsing fails.
			if ((dialog != null) && dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
			try {
	            // Results are appended to contacts, which CallRestTask filled just before starting
	            // this task; nothing is cleared here.
	            for (int i=0; i < response.size(); i++) {
	            JSONObject directory_info;
		        // Failed lookups are skipped; every other string must parse as a single JSON
		        // object.
		        if (response.get(i).startsWith("error")) continue;
		        jsonObject = new JSONObject(response.get(i));
		
		        c = new Contact();
		        c.setWebUserName(jsonObject.getString("WebUserName"));
		        // Here UserId becomes the ContactId, and no ContactId duplicate check is made.
		        // These users were queued only because no contact had their web user name.
		        c.setContactId(Integer.valueOf(jsonObject.getString("UserId")));

		        // A missing IMEnabled field is treated as "0".
		        if (jsonObject.has("IMEnabled")) {
		        	c.setIMEnabled(jsonObject.getString("IMEnabled"));
		        }
		        else {
		        	c.setIMEnabled("0");
		        }

		        // A field missing inside directory_info stops filling at that point. The contact
		        // keeps the values set so far and still goes on to the name filter.
		        if (jsonObject.has("directory_info")) {
		        	try {
			        	directory_info = jsonObject.getJSONObject("directory_info");
			        	c.setCompleteName(directory_info.getString("CompleteName"));
			    		c.setName(directory_info.getString("Names"));
			    		c.setLastName(directory_info.getString("LastNames"));
			    		c.setBirthday(directory_info.getString("Birthday"));
			    		c.setEmail(directory_info.getString("Email"));
			    		c.setOfficeNumber(directory_info.getString("OfficeNumber"));
			    		c.setMobileNumber(directory_info.getString("MobileNumber"));
			    		c.setHomeNumber(directory_info.getString("HomeNumber"));
			    		c.setDirectory(directory_info.getString("Directory"));
			    		c.setCompany(directory_info.getString("Company"));
			    		c.setDepartment(directory_info.getString("Department"));
			    		c.setJobTitle(directory_info.getString("JobTitle"));
			    		c.setCountry(directory_info.getString("Country"));
			    		c.setStateRegion(directory_info.getString("StateRegion"));
			    		c.setCity(directory_info.getString("City"));
			    		c.setAddress(directory_info.getString("Address"));
			    		c.setZIPCode(directory_info.getString("ZIPCode"));
			    		c.setUrl(directory_info.getString("url"));
		            } 
		            catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
		        
		        if (jsonObject.has("social_info")) {
		        	try {
			            JSONObject social_info = jsonObject.getJSONObject("social_info");
		            
			            // For these users the picture comes from social_info.ProfileImageUrl,
			            // whereas the directory results read user_info.UserPicture; "-" marks no
			            // picture.
			            if (social_info.has("ProfileImageUrl")) {
			            	c.setProfileImageUrl(social_info.getString("ProfileImageUrl"));
			            }
			            else {
			            	c.setProfileImageUrl("-");
			            }

			            c.setPersonalMessage(social_info.getString("PersonalMessage"));
		            }
		            catch (Exception e) {
		                e.printStackTrace();
		            }
                }
            	else{
                	// No social_info means no picture.
                	c.setProfileImageUrl("-");
                }
		        
		        // The caller upper-cased textsearch, so only the contact name is upper-cased here.
		        // For example, search "AR" keeps "Mario" as "MARIO". While a search text is set,
		        // contacts without a name are dropped.
		        if (notEmpty(textsearch)){
					if (notEmpty(c.getCompleteName()) && (c.getCompleteName().toUpperCase().contains(textsearch))){
						contacts.add(c);					
					}
		    	}
		        else{
	        		contacts.add(c);
		        }
	        }
	        
	        // Shows the merged list. A parse failure anywhere in the loop jumps to the catch below
	        // and skips this redraw.
	        ShowContacts();
        }

		catch (Exception e) {
	        e.printStackTrace();
        }
	}
 }
	

	
	/*
	 * CallRestTask class
	 */
	private class CallRestTask extends AsyncTask<String, Void, String[]> {

		private Context context;
		private final RequestMethod method = RequestMethod.GET;
		private ProgressDialog dialog;
		/**
		 * Copied from params in doInBackground, so onPostExecute, which runs later on the UI
		 * thread, knows the credentials, text and which sources were requested.
		 */
		private String ipAddress;
		private String user;
		private String password;
		private String textsearch;
		private String bookmarks;
		private String corporate;
		private String personal;
		private String national;
		private String im;
	
		/**
		 * The dialog is created on the UI thread so it can be shown before the requests start.
		 */
		public CallRestTask(Context context) {
			this.context = context;
			this.dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			// Stays up until onPostExecute dismisses it.
			this.dialog.setMessage("Procesando..." );
			this.dialog.show();
		}

	    @Override
	    protected String[] doInBackground(String... params) {
	        // Parameters arrive in the order SearchContacts passes them.
	        this.ipAddress = params[0];
	        this.user = params[1];
	        this.password = params[2];
	        this.textsearch = params[3];
	        this.bookmarks = params[4];
	        this.corporate = params[5];
	        this.personal = params[6];
	        this.national = params[7];
	        this.im = params[8];
 
	    	// One slot per source: 0 for bookmarked, 1 for corporate and 2 for personal. Slots
	    	// start as "", so a source that was not requested stays empty and the notEmpty checks
	    	// in onPostExecute pass over it.
	    	String[] scontactlist = {"","","",""};
	    	
	    	// Bookmarked users of the logged-in user. The search text is not sent with this
	    	// request; onPostExecute filters these results by name instead.
	    	if (bookmarks.equals("1")){
	    		String restUri0 ="http://" + ipAddress + "/dws/userapi/social.user?myself=1&BookmarkedUsers=1&Full=1";
	    		RestClient client0 = new RestClient(restUri0, ipAddress, 80, user, password);
	    		try {
	    			client0.Execute(method);
	    			if (client0.getResponseCode() != 200){
	    				// Error text starts with "error", so onPostExecute can tell it apart from
	    				// a JSON body.
	    				scontactlist[0] = "error: responseCode = " + client0.getResponseCode();
	    			}
	    			else {
	    				scontactlist[0] = client0.getResponse();
	    			}
	    		}
	    		catch (Exception e) {
	    			scontactlist[0] = "error: "+ e.getMessage();
	    		}
	    	}

	    	if (corporate.equals("1")){
	    		// The search text goes along as the CompleteName parameter. Unlike the bookmark
	    		// results, these results get no name filter on the client.
	    		String restUri1 ="http://" + ipAddress + "/dws/userapi/directory?Directory=CORPORATE&Full=1";
	    		RestClient client1 = new RestClient(restUri1, ipAddress, 80, user, password);
	    		client1.AddParam("CompleteName", textsearch);
	    		try {
	    			client1.Execute(method);
	    			if (client1.getResponseCode() != 200){
	    				scontactlist[1] = "error: responseCode = " + client1.getResponseCode();
	    	        }
	    	        else {
	    				scontactlist[1] = client1.getResponse();
	    	        }
	    		}	
	    		catch (Exception e) {
	    			scontactlist[1] = "error: "+ e.getMessage();
	    		}
	    	}
	    	
	    	if (personal.equals("1")){
	    		// The same request against the personal directory.
	    		String restUri2 ="http://" + ipAddress + "/dws/userapi/directory?Directory=PERSONAL&Full=1";
	    		RestClient client2 = new RestClient(restUri2, ipAddress, 80, user, password);
	    		client2.AddParam("CompleteName", textsearch);
	    		try {
	    			client2.Execute(method);
	    			if (client2.getResponseCode() != 200){
	    	        	scontactlist[2] = "error: responseCode = " + client2.getResponseCode();
	    	        }
	    	        else {
	    	        	scontactlist[2] = client2.getResponse();
	    	        }
	    		}	
	    		catch (Exception e) {
	    			scontactlist[2] = "error: "+ e.getMessage();
	    		}
	    	}
	        return scontactlist;
	    }

		@Override
		protected void onPostExecute(String[] response) {
			JSONArray jsonArray;
			JSONObject jsonObject;
	        Contact c;
	        
			// Both lists are cleared before any check, so even a failed search leaves them empty.
			contacts.clear();
			contactsm.clear();
			
			if ((this.dialog != null) && this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        
	        // Only slot 0 is checked for errors, so a failed bookmark request ends processing with
	        // a toast. When bookmarks were not requested, the slot is "" and processing continues.
	        if (response[0]== null)
	        {
	        	Toast error = Toast.makeText(this.context, "Error recibiendo datos", Toast.LENGTH_LONG);
	            error.show();
	            return;
	        }
	    	else if (response[0].startsWith("error")) {
	        	Toast error = Toast.makeText(this.context, "Error recibiendo datos", Toast.LENGTH_LONG);
	            error.show();
	            return;
	        }
			else {
				try {
					// A body equal to "null", or of 5 characters or fewer such as "[]", counts as
					// no results.
					if ((bookmarks.equals("1")) && (notEmpty(response[0])))
					{
						  if (!response[0].equals("null"))
						  {
							  if (response[0].length() > 5)
							  {
								  // Each element may carry its fields inside directory_info or
								  // directly at the top level; both shapes fill the same setters.
								  jsonArray = new JSONArray(response[0]);
								  for (int i=0; i < jsonArray.length(); i++)
								  {
									    JSONObject directory_info;
										jsonObject = jsonArray.getJSONObject(i);
										
										c = new Contact();
										// Contacts from this list are marked bookmarked. Bookmarks
										// are parsed first and later duplicates are dropped by
										// ContactId, so a person also found in a directory keeps
										// the "1".
										c.setBookmarked("1");

								        if (jsonObject.has("directory_info")){
								        	try {
										    	directory_info = jsonObject.getJSONObject("directory_info");
										        
									        	c.setContactId(Integer.valueOf(directory_info.getString("ContactId")));
									        	c.setCompleteName(directory_info.getString("CompleteName"));
									    		c.setName(directory_info.getString("Names"));
									    		c.setLastName(directory_info.getString("LastNames"));
									    		c.setBirthday(directory_info.getString("Birthday"));
									    		c.setEmail(directory_info.getString("Email"));
									    		c.setOfficeNumber(directory_info.getString("OfficeNumber"));
									    		c.setMobileNumber(directory_info.getString("MobileNumber"));
									    		c.setHomeNumber(directory_info.getString("HomeNumber"));
									    		c.setDirectory(directory_info.getString("Directory"));
									    		c.setCompany(directory_info.getString("Company"));
									    		c.setDepartment(directory_info.getString("Department"));
									    		c.setJobTitle(directory_info.getString("JobTitle"));
									    		c.setCountry(directory_info.getString("Country"));
									    		c.setStateRegion(directory_info.getString("StateRegion"));
									    		c.setCity(directory_info.getString("City"));
									    		c.setAddress(directory_info.getString("Address"));
									    		c.setZIPCode(directory_info.getString("ZIPCode"));
								            }
								            catch (Exception e) {
								                // A missing nested field leaves the contact partly
								                // filled with " - " as its name, and it is still
								                // considered for adding.
								                e.printStackTrace();
								                c.setCompleteName(" - ");
								            }
								        }
								        else {
								        	// In the top-level shape, any missing field throws out
								        	// to the outer catch. That ends parsing of the
								        	// remaining elements and sources, although the IM step
								        	// after the catch still runs.
								        	c.setContactId(Integer.valueOf(jsonObject.getString("ContactId")));
								        	c.setCompleteName(jsonObject.getString("CompleteName"));
								    		c.setName(jsonObject.getString("Names"));
								    		c.setLastName(jsonObject.getString("LastNames"));
								    		c.setBirthday(jsonObject.getString("Birthday"));
								    		c.setEmail(jsonObject.getString("Email"));
								    		c.setOfficeNumber(jsonObject.getString("OfficeNumber"));
								    		c.setMobileNumber(jsonObject.getString("MobileNumber"));
								    		c.setHomeNumber(jsonObject.getString("HomeNumber"));
								    		c.setDirectory(jsonObject.getString("Directory"));
								    		c.setCompany(jsonObject.getString("Company"));
								    		c.setDepartment(jsonObject.getString("Department"));
								    		c.setJobTitle(jsonObject.getString("JobTitle"));
								    		c.setCountry(jsonObject.getString("Country"));
								    		c.setStateRegion(jsonObject.getString("StateRegion"));
								    		c.setCity(jsonObject.getString("City"));
								    		c.setAddress(jsonObject.getString("Address"));
								    		c.setZIPCode(jsonObject.getString("ZIPCode"));
								        }
								        
							            // url is read from the top level in both shapes, so an
							            // element without it also ends all parsing through the
							            // outer catch.
							            c.setUrl(jsonObject.getString("url"));

                                        // social_info may be absent, JSON null or an object. JSON
                                        // null reads back as the string "null", and both absent
                                        // and null give an empty personal message.
                                        if (jsonObject.has("social_info")){
                                          if (jsonObject.getString("social_info").equals("null")) {
                                            c.setPersonalMessage("");
                                          } else {
                                            try {
                                              JSONObject social_info = jsonObject.getJSONObject("social_info");
                                              c.setPersonalMessage(social_info.getString("PersonalMessage"));
                                            } catch (Exception e) {
                                              e.printStackTrace();
                                              c.setPersonalMessage("");
                                            }
                                          }
                                        }
                                        else{
                                          c.setPersonalMessage("");
                                        }

                                        // user_info supplies the picture, web user name and IM
                                        // flag. When it is absent or null, only the "-" picture is
                                        // set, and web user name and IMEnabled are left unset by
                                        // this parser.
                                        if (jsonObject.has("user_info")){
                                          if (jsonObject.getString("user_info").equals("null")) {
                                            c.setProfileImageUrl("-");
                                          } else {
                                            try {
                                              JSONObject user_info = jsonObject.getJSONObject("user_info");

                                              if (user_info.has("UserPicture")) {
                                                c.setProfileImageUrl(user_info.getString("UserPicture"));
                                              } else {
                                                c.setProfileImageUrl("-");
                                              }

                                              // A missing WebUserName becomes "-", so the name
                                              // comparisons in RecordExistsUser and
                                              // RefreshPresences still have a non-null value to
                                              // work with.
                                              if (user_info.has("WebUserName")) {
                                                c.setWebUserName(user_info.getString("WebUserName"));
                                              } else {
                                                c.setWebUserName("-");
                                              }

                                              if (user_info.has("IMEnabled")) {
                                                c.setIMEnabled(user_info.getString("IMEnabled"));
                                              } else {
                                                c.setIMEnabled("0");
                                              }
                                            }
                                            catch (Exception e) {
                                              e.printStackTrace();
                                              c.setProfileImageUrl("-");
                                            }
                                          }
                                        }
                                        else {
                                          c.setProfileImageUrl("-");
                                        }
					    	    
									    // Bookmarks are the only source filtered by name here,
									    // with both sides upper-cased, so search "ar" keeps
									    // "Mario". A contact whose ContactId is already in
									    // contacts is then skipped.
									    if (notEmpty(textsearch)){
											if ((c.getCompleteName().toUpperCase().indexOf(textsearch.toUpperCase())!=-1) && (RecordExists(contacts,c.getContactId())== false)) {
									    		contacts.add(c);					
											}
								    	}
								        else{
								        	if (RecordExists(contacts,c.getContactId())== false){
								        		contacts.add(c);
								        	}
								        }
								  }
						  }
					}
					}
					
					// Corporate directory: the same two element shapes and nested sections as
					// above, bookmarked "0", and only the ContactId duplicate check.
					if ((corporate.equals("1"))&& (notEmpty(response[1]))) {
						if (!response[1].equals("null")) {
							if (response[1].length() > 5){
								jsonArray = new JSONArray(response[1]);
								for (int i=0; i < jsonArray.length(); i++){
									JSONObject directory_info;
									jsonObject = jsonArray.getJSONObject(i);
									
									c = new Contact();
									c.setBookmarked("0");

							        if (jsonObject.has("directory_info")){
							        	try {
									    	directory_info = jsonObject.getJSONObject("directory_info");
									        
								        	c.setContactId(Integer.valueOf(directory_info.getString("ContactId")));
								        	c.setCompleteName(directory_info.getString("CompleteName"));
								    		c.setName(directory_info.getString("Names"));
								    		c.setLastName(directory_info.getString("LastNames"));
								    		c.setBirthday(directory_info.getString("Birthday"));
								    		c.setEmail(directory_info.getString("Email"));
								    		c.setOfficeNumber(directory_info.getString("OfficeNumber"));
								    		c.setMobileNumber(directory_info.getString("MobileNumber"));
								    		c.setHomeNumber(directory_info.getString("HomeNumber"));
								    		c.setDirectory(directory_info.getString("Directory"));
								    		c.setCompany(directory_info.getString("Company"));
								    		c.setDepartment(directory_info.getString("Department"));
								    		c.setJobTitle(directory_info.getString("JobTitle"));
								    		c.setCountry(directory_info.getString("Country"));
								    		c.setStateRegion(directory_info.getString("StateRegion"));
								    		c.setCity(directory_info.getString("City"));
								    		c.setAddress(directory_info.getString("Address"));
								    		c.setZIPCode(directory_info.getString("ZIPCode"));
							            } 
							            catch (Exception e) {
							                e.printStackTrace();
							                c.setCompleteName(" - ");
							            }
							        }
							        else {
							        	c.setContactId(Integer.valueOf(jsonObject.getString("ContactId")));
							        	c.setCompleteName(jsonObject.getString("CompleteName"));
							    		c.setName(jsonObject.getString("Names"));
							    		c.setLastName(jsonObject.getString("LastNames"));
							    		c.setBirthday(jsonObject.getString("Birthday"));
							    		c.setEmail(jsonObject.getString("Email"));
							    		c.setOfficeNumber(jsonObject.getString("OfficeNumber"));
							    		c.setMobileNumber(jsonObject.getString("MobileNumber"));
							    		c.setHomeNumber(jsonObject.getString("HomeNumber"));
							    		c.setDirectory(jsonObject.getString("Directory"));
							    		c.setCompany(jsonObject.getString("Company"));
							    		c.setDepartment(jsonObject.getString("Department"));
							    		c.setJobTitle(jsonObject.getString("JobTitle"));
							    		c.setCountry(jsonObject.getString("Country"));
							    		c.setStateRegion(jsonObject.getString("StateRegion"));
							    		c.setCity(jsonObject.getString("City"));
							    		c.setAddress(jsonObject.getString("Address"));
							    		c.setZIPCode(jsonObject.getString("ZIPCode"));
							        }
							        
						            c.setUrl(jsonObject.getString("url"));
                                    if (jsonObject.has("social_info")){
                                      if (jsonObject.getString("social_info").equals("null")) {
                                        c.setPersonalMessage("");
                                      } else {
                                        try {
                                          JSONObject social_info = jsonObject.getJSONObject("social_info");
                                          c.setPersonalMessage(social_info.getString("PersonalMessage"));
                                        } catch (Exception e) {
                                          e.printStackTrace();
                                          c.setPersonalMessage("");
                                        }
                                      }
                                    }
                                    else{
                                      c.setPersonalMessage("");
                                    }

                                    if (jsonObject.has("user_info")){
                                      if (jsonObject.getString("user_info").equals("null")) {
                                        c.setProfileImageUrl("-");
                                      } else {
                                        try {
                                          JSONObject user_info = jsonObject.getJSONObject("user_info");

                                          if (user_info.has("UserPicture")) {
                                            c.setProfileImageUrl(user_info.getString("UserPicture"));
                                          } else {
                                            c.setProfileImageUrl("-");
                                          }

                                          if (user_info.has("WebUserName")) {
                                            c.setWebUserName(user_info.getString("WebUserName"));
                                          } else {
                                            c.setWebUserName("-");
                                          }

                                          if (user_info.has("IMEnabled")) {
                                            c.setIMEnabled(user_info.getString("IMEnabled"));
                                          } else {
                                            c.setIMEnabled("0");
                                          }
                                        }
                                        catch (Exception e) {
                                          e.printStackTrace();
                                          c.setProfileImageUrl("-");
                                        }
                                      }
                                    }
                                    else {
                                      c.setProfileImageUrl("-");
                                    }
										
						        	// An earlier bookmarked copy of the same person wins over this
						        	// one.
						        	if (RecordExists(contacts,c.getContactId())== false){
									    contacts.add(c);
					        	  	}
								}
							}
						}
					}
						
			        // Personal directory, parsed exactly like the corporate one.
			        if ((personal.equals("1") && (notEmpty(response[2])))) {
			        	if (!response[2].equals("null")) {
			        		if (response[2].length() > 5){
			        			jsonArray = new JSONArray(response[2]);
			        			for (int i=0; i < jsonArray.length(); i++){
			        				JSONObject directory_info;
			        				jsonObject = jsonArray.getJSONObject(i);
			        				c = new Contact();
			        				c.setBookmarked("0");

							        if (jsonObject.has("directory_info")){
							        	try {
									    	directory_info = jsonObject.getJSONObject("directory_info");
									        
								        	c.setContactId(Integer.valueOf(directory_info.getString("ContactId")));
								        	c.setCompleteName(directory_info.getString("CompleteName"));
								    		c.setName(directory_info.getString("Names"));
								    		c.setLastName(directory_info.getString("LastNames"));
								    		c.setBirthday(directory_info.getString("Birthday"));
								    		c.setEmail(directory_info.getString("Email"));
								    		c.setOfficeNumber(directory_info.getString("OfficeNumber"));
								    		c.setMobileNumber(directory_info.getString("MobileNumber"));
								    		c.setHomeNumber(directory_info.getString("HomeNumber"));
								    		c.setDirectory(directory_info.getString("Directory"));
								    		c.setCompany(directory_info.getString("Company"));
								    		c.setDepartment(directory_info.getString("Department"));
								    		c.setJobTitle(directory_info.getString("JobTitle"));
								    		c.setCountry(directory_info.getString("Country"));
								    		c.setStateRegion(directory_info.getString("StateRegion"));
								    		c.setCity(directory_info.getString("City"));
								    		c.setAddress(directory_info.getString("Address"));
								    		c.setZIPCode(directory_info.getString("ZIPCode"));
							            } 
							            catch (Exception e) {
							                e.printStackTrace();
							                c.setCompleteName(" - ");
							            }
							        }
							        else {
							        	c.setContactId(Integer.valueOf(jsonObject.getString("ContactId")));
							        	c.setCompleteName(jsonObject.getString("CompleteName"));
							    		c.setName(jsonObject.getString("Names"));
							    		c.setLastName(jsonObject.getString("LastNames"));
							    		c.setBirthday(jsonObject.getString("Birthday"));
							    		c.setEmail(jsonObject.getString("Email"));
							    		c.setOfficeNumber(jsonObject.getString("OfficeNumber"));
							    		c.setMobileNumber(jsonObject.getString("MobileNumber"));
							    		c.setHomeNumber(jsonObject.getString("HomeNumber"));
							    		c.setDirectory(jsonObject.getString("Directory"));
							    		c.setCompany(jsonObject.getString("Company"));
							    		c.setDepartment(jsonObject.getString("Department"));
							    		c.setJobTitle(jsonObject.getString("JobTitle"));
							    		c.setCountry(jsonObject.getString("Country"));
							    		c.setStateRegion(jsonObject.getString("StateRegion"));
							    		c.setCity(jsonObject.getString("City"));
							    		c.setAddress(jsonObject.getString("Address"));
							    		c.setZIPCode(jsonObject.getString("ZIPCode"));
							        }
							        
						            c.setUrl(jsonObject.getString("url"));
                                    if (jsonObject.has("social_info")){
                                      if (jsonObject.getString("social_info").equals("null")) {
                                        c.setPersonalMessage("");
                                      } else {
                                        try {
                                          JSONObject social_info = jsonObject.getJSONObject("social_info");
                                          c.setPersonalMessage(social_info.getString("PersonalMessage"));
                                        } catch (Exception e) {
                                          e.printStackTrace();
                                          c.setPersonalMessage("");
                                        }
                                      }
                                    }
                                    else{
                                      c.setPersonalMessage("");
                                    }

                                    if (jsonObject.has("user_info")){
                                      if (jsonObject.getString("user_info").equals("null")) {
                                        c.setProfileImageUrl("-");
                                      } else {
                                        try {
                                          JSONObject user_info = jsonObject.getJSONObject("user_info");

                                          if (user_info.has("UserPicture")) {
                                            c.setProfileImageUrl(user_info.getString("UserPicture"));
                                          } else {
                                            c.setProfileImageUrl("-");
                                          }

                                          if (user_info.has("WebUserName")) {
                                            c.setWebUserName(user_info.getString("WebUserName"));
                                          } else {
                                            c.setWebUserName("-");
                                          }

                                          if (user_info.has("IMEnabled")) {
                                            c.setIMEnabled(user_info.getString("IMEnabled"));
                                          } else {
                                            c.setIMEnabled("0");
                                          }
                                        }
                                        catch (Exception e) {
                                          e.printStackTrace();
                                          c.setProfileImageUrl("-");
                                        }
                                      }
                                    }
                                    else {
                                      c.setProfileImageUrl("-");
                                    }

						        	if (RecordExists(contacts,c.getContactId())== false){
						        		contacts.add(c);
						        	}
			        		    }
			        	    }
			        	}
			        }
				}
		
			    catch (Exception e) {
			        // Any parse error ends all three sources here. The contacts gathered so far
			        // are kept, and the IM step below still decides how they are shown.
			        e.printStackTrace();
			    }

		    	// With IM selected and a service present, the list is shown only after
		    	// CallRestIMTask adds the roster users. In every other case ShowContacts runs at
		    	// once.
		    	if (im.equals("1")) {
		    		// The previous queue is cleared before collecting; the IM task reads it on its
		    		// own thread.
		    		IMContactsToAdd.clear();
					//XMPP CODE
					if (s != null){
						Roster roster = s.getMyRoster();
						Collection<RosterEntry> entries = roster.getEntries();

						for (RosterEntry entry : entries) {
							// A roster entry is queued when no contact already has its bare name,
							// the part before @, as web user name. People already found in the
							// directories are therefore not fetched again.
							if (RecordExistsUser(contacts,rawUser(entry.getUser()))== false){
								IMContactsToAdd.add(entry.getUser());
							}
					  	}	
						
						// The search text is upper-cased here because CallRestIMTask compares it
						// against upper-cased names without converting it.
						CallRestIMTask imtask = new CallRestIMTask(Contacts.this);
						imtask.execute(DenwaMobileLite.getIpAddress(),
								DenwaMobileLite.getUserName(), 
								DenwaMobileLite.getPassword(),
								textsearch.toUpperCase());
					}
					else {
						ShowContacts();
					}
		    	}
		    	else{
				    ShowContacts();
		    	}
			}
		}
	}

	/**
	 * Every finish returns RESULT_OK with an empty intent to the caller, including finishes from
	 * the back key and the menu key.
	 */
	public void finish() {
		// Prepare data intent
		Intent data = new Intent();
		// Activity finished ok, return the data
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * Restarts the presence Timer when returning after onPause. It also repeats the search when
	 * another screen has set DenwaMobileLite's search-again flag.
	 */
	protected void onResume() {
		super.onResume();
		
		Log.d("Contacts","onResume");
	    
		if (DenwaMobileLite.getsearchcontactsagain()){
			searchagain = true;
		}
		else {
			searchagain = false;
		}		

		// Right after onCreate the Timer is already running. On later resumes, the Timer cancelled
		// in onPause cannot be reused, so a new Timer and task are created.
		if (!oncreateflag) {
			myTimer = new Timer();
			myTimer.scheduleAtFixedRate(new MyTimerTask(), 0, 4000);
		}
		// Cleared so that every later resume creates a Timer.
		oncreateflag = false;

		if (searchagain) {
			EditText tsearchtext = (EditText)findViewById(R.id.search_text);

			// Uses the current text and the flags as last read from the checkboxes.
			SearchContacts(tsearchtext.getText().toString(),s_bookmarked,s_corporate,s_personal,s_national,s_im);

			// Reset so the search is not repeated on the next resume.
			DenwaMobileLite.setsearchcontactsagain(false);
		}
    }
     
    /**
     * Stops presence polling while the screen is not in front; cancel also drops any run still
     * pending.
     */
    protected void onPause() {
		super.onPause();
		
        if (myTimer != null) {
            myTimer.cancel();
        }
		Log.d("Contacts","onPause");
    }
     
     /**
      * Only logs; polling has already stopped in onPause.
      */
     protected void onStop() {
 		super.onStop();
		Log.d("Contacts","onStop");
     }
     
     /**
      * Cancels the Timer again in case it is still running; calling cancel on an already cancelled
      * Timer has no effect.
      */
     protected void onDestroy() {
 		super.onDestroy();
 		
        if (myTimer != null) {
            myTimer.cancel();
        }

		Log.d("Contacts","onDestroy");
     }
}
