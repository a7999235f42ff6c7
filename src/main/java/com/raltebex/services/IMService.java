/*
 * Runs a bound Android service that holds one XMPP connection for the app. On creation a
 * NetworkTask logs in off the main thread. Its onPostExecute then registers listeners that queue
 * incoming chat messages, contact requests and roster presence changes in memory lists, which
 * activities read through the binder. For each new message or request, a CallRestTask fetches the
 * sender's profile over HTTP and posts a notification with the sender's full name, falling back to
 * the raw user name when the lookup fails. Public methods send messages, presence and roster
 * changes over the same connection.
 */
package com.raltebex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.raltebex.mobile.ChatConversation;
import com.raltebex.mobile.ConfirmIMInvitation;
import com.raltebex.mobile.DenwaMobileLite;
import com.raltebex.mobile.R;
import com.raltebex.mobile.RequestMethod;
import com.raltebex.mobile.RestClient;
import com.raltebex.mobile.XMPP.XMPPManage;
import com.raltebex.mobile.classes.IMMessage;
import com.raltebex.mobile.classes.PresenceChange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class IMService extends Service {
    private NotificationManager mNM;
    private final IBinder mBinder = new MyBinder();
    /**
     * Set once by NetworkTask.onPostExecute, and left null if the login failed. The sending
     * methods check it for null, connection and authentication before writing.
     */
    private XMPPConnection ServiceConnection;
	/**
	 * Received chat messages waiting to be read. getMessagesByUser takes them out as it hands them
	 * to a conversation.
	 */
	private ArrayList<IMMessage> mlist = new ArrayList<IMMessage>();
	/**
	 * Contact requests from users who are not yet in the roster.
	 */
	private ArrayList<IMMessage> ilist = new ArrayList<IMMessage>();
	/**
	 * Presence updates gathered by the roster listener, kept until deletePresenceChangesList
	 * clears them.
	 */
	private ArrayList<PresenceChange> plist = new ArrayList<PresenceChange>();
	private Roster MyRoster;
	/**
	 * Bare address of the conversation now on screen; messages from it raise no notification.
	 * onCreate starts it as "0".
	 */
	private String actualimuser;
	/**
	 * Becomes true after a successful login and false again after CloseConnection. IsConnected
	 * reports this flag, not the socket state.
	 */
	private Boolean LoggedIn = false;
	
    /**
     * Returned by onBind so a bound activity in the same process can call the service's public
     * methods directly.
     */
    public class MyBinder extends Binder {
    	public IMService getService() {
            return IMService.this;
        }
    }
    
    /**
     * Returns the part before the first "@", so "ana@host/res" gives "ana". A name with no "@"
     * comes back whole, and an empty string stays empty because split yields one empty element.
     */
    private String rawUser(String completeuser){
		String rawUser="";
		
		String [] arrayIMUser = completeuser.split("@");
		if(arrayIMUser.length>0){ 
		   rawUser = arrayIMUser[0];
		}
		return rawUser;
	}
    
    public static boolean notEmpty(String s) {
	    return s!=null && s.length() > 0;
	}
    
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	actualimuser = "0";
    	
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The login runs in an AsyncTask because network calls are not allowed on the main thread.
        // Its result arrives later in onPostExecute.
        NetworkTask task = new NetworkTask();
		task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword()); 

    }
    
    /**
     * Posts a message notification that opens ChatConversation for the sender. The id is also the
     * PendingIntent request code, so each sender gets its own entry, and a new message from the
     * same sender replaces the older notification.
     */
    private void showNotification(String webusername, String completename) {
        // Set the icon, scrolling text and timestamp
    	Notification notification = new Notification(R.drawable.ic_launcher, "Notificacion de Denwa", System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.vibrate = new long[]{ 100, 200, 100, 500};
        
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, ChatConversation.class);
        intent.putExtra("WebUserName",webusername);
        intent.putExtra("ComeFrom","service");
        Integer idnotif = 1; 
        String rawusername = rawUser(webusername); 
        // Notification id built from the user's code points, at most 9 digits
        String accode = "";
    	for(int x = 0 ; x < rawusername.length() ; x++){
    		accode = accode+ String.valueOf(rawusername.codePointAt(x));
    	}
    	// For example "bob" gives 98,111,98, so the id is 9811198. "alice" gives 9710810599101,
    	// which is cut to 971081059. Nine digits always fit in an int.
    	if(accode.length() >9)
    		accode = accode.substring(0,9);
    	idnotif = Integer.parseInt(accode);

        PendingIntent contentIntent = PendingIntent.getActivity(this, idnotif, intent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, "Nuevo mensaje de IM", "Mensaje de "+completename, contentIntent);
        
        // Send the notification.
        mNM.notify(idnotif, notification);
        
    }
    
    /**
     * Uses the same id scheme as showNotification, so a request and a message from one user share
     * an id and the later one replaces the earlier. The intent opens ConfirmIMInvitation and also
     * carries the id as a string.
     */
    private void showInviteNotification(String webusername, String completename) {
        // Set the icon, scrolling text and timestamp
    	Notification notification = new Notification(R.drawable.ic_launcher, "Denwa Notification", System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.vibrate = new long[]{ 100, 200, 100, 500};
       
        Integer idnotif = 1; 
        String rawusername = rawUser(webusername); 
        String accode = "";
    	for(int x = 0 ; x < rawusername.length() ; x++){
    		accode = accode+ String.valueOf(rawusername.codePointAt(x));
    	}
    	if(accode.length() >9)
    		accode = accode.substring(0,9);
    	idnotif = Integer.parseInt(accode);
        
        Intent intent = new Intent(this, ConfirmIMInvitation.class);
        intent.putExtra("WebUserName",webusername);
        intent.putExtra("idnotif",idnotif.toString());

        PendingIntent contentIntent = PendingIntent.getActivity(this, idnotif, intent, 0);
        
        notification.setLatestEventInfo(this, "Nueva solicitud", "Solicitud de "+completename, contentIntent);
        mNM.notify(idnotif, notification);
        
    }



    @Override
    public void onDestroy() {
    	// Disconnects before the service goes away so the XMPP session does not outlive it.
    	CloseConnection();
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Empty text is skipped, and a null text throws on equals. The packet is dropped without
     * notice when the connection is missing, down or not authenticated.
     */
    public void SendMessage(String to, String text){
    	if(!text.equals("")){
			Message msg = new Message(to, Message.Type.chat);
			msg.setBody(text);
			if(ServiceConnection!= null && ServiceConnection.isConnected() && ServiceConnection.isAuthenticated()){
				ServiceConnection.sendPacket(msg);
			}
    	}
	}
    
    /**
     * The open conversation sets this so the chat listener skips notifications for that sender.
     * The value must be the bare address to match.
     */
    public void SetActualIMUser(String user){
    	actualimuser = user;
	}
    
	/**
	 * Returns the live list, not a copy, so callers see and can change the queued messages.
	 */
	public ArrayList<IMMessage> getAllMessageList(){
		return mlist;
	}
	
	/**
	 * Moves the messages whose bare sender equals user out of mlist into a new list, in arrival
	 * order. Removing through the iterator avoids a ConcurrentModificationException inside the
	 * loop. Any exception is swallowed, and the messages collected so far are returned.
	 */
	public ArrayList<IMMessage> getMessagesByUser(String user){
		ArrayList<IMMessage> returnlist = new ArrayList<IMMessage>();
		try{
			for (Iterator<IMMessage> iter2 = mlist.iterator(); iter2.hasNext();) {
				IMMessage mess = iter2.next();
		    	if(mess.getSender().equals(user)){
		    		returnlist.add(mess);
		    		iter2.remove();
		    	}
			}
		} 
		catch(Exception e){}
		
		return returnlist;
	}
	
	/**
	 * Counts only the messages that getMessagesByUser has not yet taken out.
	 */
	public Integer getQuantityOfMessages(){
		return mlist.size();
	}
	
	public ArrayList<PresenceChange> getPresenceChanges(){
		return plist;
	}
	
	public void deletePresenceChangesList(){
		if(plist!= null)
			plist.clear();
	}
	
	
	
	/**
	 * False before the login has finished, and also when it failed.
	 */
	public Boolean getConnectionState(){
		return ServiceConnection == null ? false : ServiceConnection.isConnected();
	}
	
	/**
	 * Needs an existing connection, since ServiceConnection is used without a null check. It also
	 * refreshes MyRoster.
	 */
	public Roster getMyRoster(){
		Roster roster = ServiceConnection.getRoster();
		MyRoster = roster;
		
		return roster;
	}
	
	/**
	 * Maps username's roster presence to a code. 0 means offline or not in the roster, 1
	 * available, 2 away in dnd mode, 3 away in another mode, and 4 away with no mode. For example
	 * a contact in dnd mode gives 2.
	 */
	public Integer getPresenceStatus(String username){
		Integer presencestatus = 0;
		
		Roster myroster = getMyRoster();
		
    	if(myroster.contains(username)){
    		Presence entryPresence;
    		entryPresence = myroster.getPresence(username); 
    		if(entryPresence.isAvailable()){
    			if(entryPresence.isAway()){
    				if(entryPresence.getMode() != null){
    					if(entryPresence.getMode().name().equals("dnd")){
    						//DND
    						presencestatus = 2;
    					}
    					else {
    						//OCUPADO
    						presencestatus = 3;
    					}
    				}
    				else {
    					//DESCONECTADO
    					presencestatus = 4;
    				}
    			}
    			else{
    				//DISPONIBLE
    				presencestatus = 1;
    			}
    		}
    		else {
    			//SIN CONEXION
    			presencestatus = 0;
    		}
    	}
    	
    	return presencestatus;
	}
	
	/**
	 * Applies the same mapping as getPresenceStatus to a Presence the caller already has, such as
	 * the one the roster listener receives.
	 */
	public Integer presenceStatus(Presence presence){
		Integer presencestatus = 0;
    	
			if(presence.isAvailable()){
				if(presence.isAway()){
					if(presence.getMode() != null){
						if(presence.getMode().name().equals("dnd")){
							//DND
							presencestatus = 2;
						}
						else {
							//OCUPADO
							presencestatus = 3;
						}
					}
					else {
						//DESCONECTADO
						presencestatus = 4;
					}
				}
				else{
					//DISPONIBLE
					presencestatus = 1;
				}
			}
			else {
				//SIN CONEXION
				presencestatus = 0;
			}
    	
    	return presencestatus;
	}
	
	/**
	 * Looks the name up exactly as given, so it must be in the form the roster stores.
	 */
	public boolean IsInRoster(String username){
		Roster myroster = getMyRoster();
		Boolean response = false;
    	if(myroster.contains(username)){
    		response = true;
    	}
    	
    	return response;
	}
	
	/**
	 * Reverses the status codes: 1 is available, 2 dnd, 3 away, 4 unavailable, and any other value
	 * plain available. Nothing is sent unless the connection is up and authenticated.
	 */
	public void setMyPresenceState(Integer status){
		Presence presence;
		if(status == 1){
			presence = new Presence(Presence.Type.available);	
		}
		else if (status == 2){
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.dnd);
		}
		else if (status == 3){
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.away);
		}
		else if(status == 4){
			presence = new Presence(Presence.Type.unavailable);
		}
		else {
			presence = new Presence(Presence.Type.available);
		}
		if(ServiceConnection!= null && ServiceConnection.isConnected() && ServiceConnection.isAuthenticated()){
			ServiceConnection.sendPacket(presence);
		}
	}
	
	/**
	 * Adds username to the roster with its raw name as the nickname and no group. An XMPPException
	 * is rethrown unchecked, so the caller sees the failure.
	 */
	public void addContact(String username){
		try {
			Roster myroster = getMyRoster();
			myroster.createEntry(username, rawUser(username), null);
		} catch (XMPPException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends a roster set IQ with the item marked remove, asking the server to drop the contact.
	 * Nothing is sent while offline.
	 */
	public void deleteContact(String username){
		RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(username, null);
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
		if(ServiceConnection!= null && ServiceConnection.isConnected()){
			ServiceConnection.sendPacket(packet);
		}
	}
	
	/**
	 * Answers a subscription request with unsubscribed, which refuses it.
	 */
	public void cancelInvitation(String username){
		Presence presencePacket = new Presence(Presence.Type.unsubscribed);
		presencePacket.setTo(username);
		if(ServiceConnection!= null && ServiceConnection.isConnected()){
			ServiceConnection.sendPacket(presencePacket);
		}
	}
	
	public boolean IsConnected(){
		return LoggedIn;
	}
    
    /**
     * LoggedIn is cleared only when there was a live connection to close.
     */
    public void CloseConnection(){
    	if(ServiceConnection!= null && ServiceConnection.isConnected()){
    		ServiceConnection.disconnect();
    		LoggedIn = false;
			}
    }
    
    private class NetworkTask extends AsyncTask<String, Void, XMPPConnection> {

    	public NetworkTask(){

    	}

    	@Override
    	protected void onPreExecute() {


    	}

    	@Override
    	protected XMPPConnection doInBackground(String... params) {
    		XMPPConnection conn = null;
    		
    		XMPPManage connclass = new XMPPManage();
    		
    		try
    		{
    			//Conectar al servidor
    			conn = connclass.Connect(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
    		}
    		catch (Exception e)
    		{
    			Log.e("Error connecting XMPP", e.toString());  
    		}

    		return conn; 

    	}
    	
    	@Override
    	protected void onPostExecute(XMPPConnection responsecon) {

    		if (responsecon != null)
    		{
    			LoggedIn = true;
    			
    			// Get the roster.
    			Roster roster = responsecon.getRoster();
    			MyRoster = roster;
    			// Chat-type messages only; no other message type reaches this listener.
    			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
    			
    			responsecon.addPacketListener(new PacketListener()
    		      {
    		         public void processPacket(Packet packet) {
    		            Message message = (Message) packet;
    		            // Chat packets without a body are ignored.
    		            if (message.getBody() != null) {
    		               // The bare address drops the resource, so messages from any of the
    		               // user's clients match the same sender.
    		               String fromName = StringUtils.parseBareAddress(message.getFrom());
    		               
    		               IMMessage arrivalmessage = new IMMessage();
    		        	   arrivalmessage.setSender(fromName);
    		        	   arrivalmessage.setRecipient("");
    		        	   arrivalmessage.setBody(message.getBody());
    		               
    		        	   Calendar dactual = Calendar.getInstance();
    				       arrivalmessage.setMessageDate(dactual);
    				       arrivalmessage.setProcessed(false);
    				       
    				       mlist.add(arrivalmessage);
    				       
			            	//Revisar si la conversación esta abierta para no mandar la notificacion
			            	if(!fromName.equals(actualimuser)){
			            	   // The profile lookup and notification run in a separate task, with
			            	   // "message" as the type.
			            	   CallRestTask task = new CallRestTask();
			                   task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(),fromName, "message");
			            	}
    		            }
    		         }
    		      }, filter);
    			
    			//Configurar a los Friends para recibir invitaciones
    			PacketTypeFilter filters = new PacketTypeFilter(Presence.class);
    			// Final copy so the anonymous listener can reach the connection.
    			final XMPPConnection f_responsecon = responsecon;
    			
    			responsecon.addPacketListener(new PacketListener() {
    			     public void processPacket(Packet packet) {
    			    	 Presence presence = (Presence) packet;
    	                 // Only subscription requests are handled here; other presence packets are
    	                 // ignored by this listener.
    	                 if (presence.getType() == Presence.Type.subscribe){
    	                	  
    	                	 String incominguser = packet.getFrom().toString();
    	                	 // A request from someone already in the roster is accepted at once
    	                	 // with subscribed. A stranger's request is queued in ilist and
    	                	 // announced by an invite notification.
    	                	 if(IsInRoster(incominguser)){
	    			    		  Presence presencePacket = new Presence(Presence.Type.subscribed);
	    			    		  presencePacket.setTo(incominguser);
	    			    		  f_responsecon.sendPacket(presencePacket);
    	                	 }
    	                	 else{
    	                		 
    	                		   
	    	        		      IMMessage arrivalmessage = new IMMessage();
	    		        		  arrivalmessage.setSender(incominguser);
	    		        		  arrivalmessage.setRecipient("");
	    		        		  arrivalmessage.setBody("");
    	        		          Calendar dactual = Calendar.getInstance();
    				              arrivalmessage.setMessageDate(dactual);
    				              arrivalmessage.setProcessed(false);
    				       
    				              ilist.add(arrivalmessage);
    				              
	    				              CallRestTask task = new CallRestTask();
	    				              task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword(),incominguser, "invite");
    	                	 }
    	                  }
    			     }
    			  }, filters);
    			
    			
    			// Only presence changes are recorded. Entry adds, deletes and updates are ignored.
    			MyRoster.addRosterListener(new RosterListener() {
			          // Ignored events
    				  public void entriesAdded(Collection<String> addresses) {}
			          public void entriesDeleted(Collection<String> addresses) {}
			          public void entriesUpdated(Collection<String> addresses) {}
			          public void presenceChanged(Presence presence) {
			             
			        	  PresenceChange arrivalpresence = new PresenceChange();
			        	  arrivalpresence.setPresence(presence);
			        	  arrivalpresence.setPresenceType(presenceStatus(presence));
			        	  // Stores the raw name and rebuilds the full address by appending the
			        	  // fixed domain "@pbx.example".
			        	  arrivalpresence.setUser(rawUser(presence.getFrom()));
			        	  arrivalpresence.setCompleteUser(rawUser(presence.getFrom())+"@pbx.example");
			        	  
			        	  plist.add(arrivalpresence);
			          }
			      });
    		}

    		ServiceConnection = responsecon;
    	}
   
    }
    // AsyncTask<Params, Progress, Result> 
    private class CallRestTask extends AsyncTask<String, Void, String> {

    	/**
    	 * These fields are filled in doInBackground and read later in onPostExecute, so each task
    	 * instance serves exactly one lookup.
    	 */
    	private String ipAddress;
    	private String user;
    	private String password;
    	private String webusername;
    	private String type;
    	private final RequestMethod method = RequestMethod.GET;
    	
    	public CallRestTask(){

    	}
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
    	@Override
    	protected String doInBackground(String ...para) {

    		String result = "";

    		// Expects five params in this order: server address, user, password, sender address,
    		// and "message" or "invite".
    		ipAddress = para[0];
    		user = para[1];
    		password = para[2];
    		webusername = para[3];
    		type = para[4];
    		
    		// GET against the user API on the server address, asking for the full record of the
    		// URL-encoded raw user name.
    		String restUri = "http://"+ipAddress+"/dws/userapi/user?WebUserName="+Uri.encode(rawUser(webusername))+"&Full=1";
    		
    		// Connects on port 80 with the app's own credentials.
    		RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
    		try
    		{
    			client.Execute(method); 
    			// Failures come back as text starting with "error" instead of being thrown, so
    			// onPostExecute can tell them apart. A 404, for example, gives "error:
    			// responseCode = 404".
    			if(client.getResponseCode() !=200){
    				result = "error: responseCode = "+client.getResponseCode();
    			}
    			else
    			{
    				result = client.getResponse(); 
    			}
    		}
    		catch(Exception e)
    		{
    			result = "error: "+e.getMessage(); 
    		}

    		return result;

    	}
    	
    	@Override
    	protected void onPostExecute(String response) {
    		    		
    		// A failed lookup still posts a notification, with the raw user name as the display
    		// name.
    		if (response.startsWith("error"))
    		{
    			Log.w("Error in service", response);
    			if(type.equals("message")){
    				showNotification(webusername, rawUser(webusername));
    			}
    			else if (type.equals("invite")) {
    				showInviteNotification(webusername, rawUser(webusername));
    			}
    		}
    		else{
    			String p_CompleteName;
    			JSONObject jsonObject;

    			try  {   
    				if(notEmpty(response))
    				{
	    				// A body of "null", or one of at most five characters, is treated as no
	    				// user, and then no notification is shown at all.
	    				if (!response.equals("null") && response.length()>5) //evaluar si no viene vacio el objeto
	    				{ 
	    					jsonObject = new JSONObject(response);
	    					
	    					// The display name is first and last names joined by a space. A
	    					// missing key throws a JSONException, which lands in the catch below.
	    					p_CompleteName = jsonObject.getString("Names")+" "+ jsonObject.getString("LastNames");
    		                
    		                String ProfileImageUrl = jsonObject.getString("UserPicture");
    		                
		    				if(type.equals("message")){
		    					showNotification(webusername, p_CompleteName);
		    				}
		    				else if (type.equals("invite")) {
		    					showInviteNotification(webusername, p_CompleteName);
		    				}
	    				}
    				}
    			} 
    			catch(Exception ex) {
    				// A parse failure falls back to the raw user name so the user is still
    				// notified.
    				ex.printStackTrace();
    				if(type.equals("message")){
    					showNotification(webusername, rawUser(webusername));
    				}
    				else if (type.equals("invite")) {
    					showInviteNotification(webusername, rawUser(webusername));
    				}
    			}
    		}
    		
    	}

    }


}
