package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltebex.mobile.classes.IMMessage;
import com.raltebex.mobile.classes.NewIMMessage;
import com.raltebex.services.IMService;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewIMMessages extends Activity {
	
    ListView lv;
    private IMService s;
    private ArrayList<NewIMMessage> groupedlist = new ArrayList<NewIMMessage>();
    private ArrayList<NewIMMessage> listshow = new ArrayList<NewIMMessage>();
    private CallRestTask imtask;
    
	private String rawUser(String completeuser) {
		
		String rawUser = "";
		String[] arrayIMUser = completeuser.split("@");
		if(arrayIMUser.length > 0){
			rawUser = arrayIMUser[0];
		}
		
		return rawUser;
	}
    
    public boolean RecordExists(ArrayList<NewIMMessage> ar, String webusername){
		for (int i = 0; i < ar.size(); i++) {
			NewIMMessage mess = ar.get(i);
			if (mess.getWebUserName().equals(webusername)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.new_immessages);
		lv = (ListView) findViewById(R.id.listviewnewimmessages);
		lv.setEmptyView(findViewById(R.id.newimmessages_empty_list_view));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				NewIMMessage nm = (NewIMMessage) lv.getAdapter().getItem(position);

				Intent intent = new Intent(NewIMMessages.this, ChatConversation.class);
				intent.putExtra("WebUserName", rawUser(nm.getWebUserName()));
				intent.putExtra("CompleteName", nm.getCompleteName());
				intent.putExtra("ProfileImageUrl", nm.getProfileImageUrl());
				intent.putExtra("ComeFrom", "app");
				startActivity(intent);
				
			}
		});
		
		s = DenwaMobileLite.getXMPPService();
		
		ShowNewMessages();
		UpdateMessages();
		
	}
	
	// Groups the pending messages by sender, counting how many each one sent
	private void ShowNewMessages() {

		ArrayList<IMMessage> newmessagelist = s.getAllMessageList();
		try{
			for (int i = 0; i < newmessagelist.size(); i++) {
				IMMessage newmess = newmessagelist.get(i);
				String sender = newmess.getSender();
				Boolean userexists = false;
				for (int j = 0; j < groupedlist.size(); j++) {
					if (sender.equals(groupedlist.get(j).getWebUserName())) {
						userexists = true;
						groupedlist.get(j).setQuantity(
								groupedlist.get(j).getQuantity() + 1);
						break;
					}
				}
				if (!userexists) {
					Log.d("NIMM crea",sender);
					NewIMMessage newmess1 = new NewIMMessage();
					newmess1.setWebUserName(sender);
					newmess1.setQuantity(1);
					newmess1.setCompleteName(sender);
					newmess1.setProfileImageUrl("-");
					groupedlist.add(newmess1);
				}
			}
		} catch(Exception e){
			Log.d("NewIMMessage Error",e.toString());
		}

	}
	
	private void UpdateMessages() {

		imtask = new CallRestTask(this);

		imtask.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		imtask.cancel(true);
		imtask.dialog.dismiss();
	}
	
    private class CallRestTask extends AsyncTask<String, Void, ArrayList<String>> {
    	
        private final RequestMethod method = RequestMethod.GET;
        private final Context context;
	    private final ProgressDialog dialog;

	    public CallRestTask(Context context) {
	        this.context = context;
	        this.dialog = new ProgressDialog(context);
	    }

		private String ipAddress;
		private String user;
		private String password;

	    @Override
	    protected void onPreExecute() {
            this.dialog.setMessage("Cargando...");
            this.dialog.show();
	    }

	    @Override
	    protected ArrayList<String> doInBackground(String... params) {

	        ipAddress = params[0];
	        user = params[1];
	        password = params[2];

			ArrayList<String> smessagelist = new ArrayList<String>();
	        
        	for(int i=0; i<groupedlist.size(); i++){	        
        		
        		String rawWebUserName = rawUser(groupedlist.get(i).getWebUserName());
        		String restUri = "http://" + ipAddress + "/dws/userapi/user?WebUserName=" + rawWebUserName + "&Full=1";
        		RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
		        
	            try {
					client.Execute(method);
	                if (client.getResponseCode() != 200) {
						smessagelist.add("error: responseCode = " + client.getResponseCode());
	                }
	                else {
						smessagelist.add(client.getResponse());
	                }
	            } catch (Exception e) {
					smessagelist.add("error: " + e.getMessage());
	            }
        	}
		    
			return smessagelist;
		    
	    }
        
	    @Override
	    protected void onPostExecute(ArrayList<String> response) {
	    	
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
    		JSONObject jsonObject;
    		
            try {
				for(int i=0; i< response.size(); i++){
					if(response.get(i).startsWith("error")){
						listshow.add(groupedlist.get(i));
						continue;
					}
					jsonObject = new JSONObject(response.get(i));
					
					NewIMMessage newmess = new NewIMMessage();
					newmess.setWebUserName(jsonObject.getString("WebUserName"));

					if(jsonObject.has("directory_info")){
						try{
							newmess.setCompleteName(jsonObject.getJSONObject("directory_info").getString("CompleteName"));
						} catch(Exception e){
							e.printStackTrace();
						}
					}

					if(jsonObject.has("social_info")){
						try{
							JSONObject social_info = jsonObject.getJSONObject("social_info");
							if(social_info.has("ProfileImageUrl")){
								newmess.setProfileImageUrl(social_info.getString("ProfileImageUrl"));
							}else{
								newmess.setProfileImageUrl("-");
							}
						} catch(Exception e){
							e.printStackTrace();
						}
					}else{
						newmess.setProfileImageUrl("-");
					}

					newmess.setQuantity(groupedlist.get(i).getQuantity());
					listshow.add(newmess);

				}
					 
				ArrayAdapter<NewIMMessage> adapter = new NewIMMessageListAdaptor(NewIMMessages.this, R.layout.message_list, listshow);
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
	
			} catch (Exception e) {
				e.printStackTrace();
			}

		}    
	    
    }
    
    private class NewIMMessageListAdaptor extends ArrayAdapter<NewIMMessage>{

        private final ArrayList<NewIMMessage> nmessages;

        public NewIMMessageListAdaptor(Context context, int textViewResourceId, ArrayList<NewIMMessage> items) {
	        super(context, textViewResourceId, items);
	        this.nmessages = items;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	View v = convertView;
        	if (v == null) {
        		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(R.layout.newimmessages_list, null);
        	}
        	
        	NewIMMessage m = nmessages.get(position);
        	
        	TextView t_newimmessages_label = (TextView) v.findViewById(R.id.t_newimmessages_label);
        	TextView t_newimmessages_quantity = (TextView) v.findViewById(R.id.t_newimmessages_quantity);
        	t_newimmessages_label.setText(m.getCompleteName());
        	t_newimmessages_quantity.setText("(" + m.getQuantity().toString() + ")");

        	ImageView iimgcontact = (ImageView) v.findViewById(R.id.imgnewimmesages);
        	
			String profileimageurl = m.getProfileImageUrl();
			String urlimage;
			if(!profileimageurl.equals("-")){
				urlimage = "http://" + DenwaMobileLite.getIpAddress() + profileimageurl.replace("\"","");
			}else{
				urlimage = "http://" + DenwaMobileLite.getIpAddress() + "/user/upload_pic/User-alt-128.png";
			}
        	
        	ImageDownloader mDownload = new ImageDownloader();
        	mDownload.download(urlimage, iimgcontact);
        	
	        return v;
	    }

	}
}
