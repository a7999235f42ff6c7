package com.raltebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Messages extends Activity {
	
	ListView lv;
	Dialog playerInfo;
	MediaPlayer mediaPlayer;
	ProgressDialog dialog;
	AlertDialog alert;
	
	@Override
	public void onCreate(Bundle b){
        super.onCreate(b);
		setContentView(R.layout.messages);
        lv=(ListView)findViewById(R.id.listview);
        lv.setEmptyView(findViewById(R.id.empty_list_view));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
        		for(int i = 0; i < lv.getChildCount(); i++){
        			lv.getChildAt(i).setBackgroundColor(Color.BLACK);
        		}
        		
        		v.setBackgroundColor(0xFF2F4F4F);
        		
        		cleanDialogs();
	            dialog = new ProgressDialog(Messages.this);
	            dialog.setMessage("Procesando...");
	            dialog.show();
        		Message m = (Message) lv.getAdapter().getItem(position);
        		
        		if(m.getBox().equals("INBOX")){
	        		ImageView mi = (ImageView) v.findViewById(R.id.msgicon);
	        		if(m.getType().equals("voicemail")){
	        			mi.setImageResource(R.drawable.voicemail);
	        		}else if(m.getType().equals("fax")){
	        			mi.setImageResource(R.drawable.pdf);
	        		}
        		}
        		
        		if(m.getType().equals("voicemail")){
        			playVoicemail(m);
        		}else if(m.getType().equals("fax")){
        			showFax(m);
        		}
        	}
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) { 
		    	final Message m = (Message) lv.getAdapter().getItem(position);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Messages.this);
		    	builder.setMessage("Estas seguro que deseas eliminar el mensaje?")
	    	       .setCancelable(false)
	    	       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface alertdialog, final int id) {

	    	        	   alertdialog.dismiss();
	    	        	   
				            dialog = new ProgressDialog(Messages.this);
				            dialog.setMessage("Procesando...");
				            dialog.show();

				            try {
								m.delete(lv);
							} catch (InterruptedException | ExecutionException | CancellationException e) {
					            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
					            dialog.dismiss();
					            return;
							}
				            
				            dialog.dismiss();
				            
				            CallRestTask task = new CallRestTask(Messages.this);
				            task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
	    	           }
	    	       })
	    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface alertdialog, int id) {
	    	                alertdialog.cancel();
	    	           }
	    	       });
	    	alert = builder.create();
	    	alert.show();
	    	
			return true;
		    }
		});
        

        CallRestTask task = new CallRestTask(Messages.this);
        task.execute(DenwaMobileLite.getIpAddress(), DenwaMobileLite.getUserName(), DenwaMobileLite.getPassword());
    }

	protected void showFax(Message m) {

		String url;
		try {
			url = m.getMessage(lv);
		} catch (InterruptedException | ExecutionException | CancellationException e1) {
            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
			
			return;
		}
		
        if (dialog.isShowing()) {
            dialog.dismiss();
        }		
		if (url.startsWith("error")) {
            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
			return;
		}
    	try{
            Uri uri = Uri.parse( url );
            Intent jpegintent = new Intent();
            jpegintent.setAction( Intent.ACTION_VIEW );
            jpegintent.setDataAndType( uri, "image/jpeg" );
            startActivity(jpegintent);
    	}catch (Exception e){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
            	startActivity(browserIntent);
            } catch (ActivityNotFoundException e2) {
            	Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
            }
    	}
	}

	protected void playVoicemail(Message m) {
        playerInfo = new Dialog(Messages.this);
        playerInfo.setContentView(R.layout.playaudio);
        playerInfo.setTitle("Reproduciendo audio");
        playerInfo.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				cleanDialogs();
			}
        });
        
        Button stopb = (Button)playerInfo.findViewById(R.id.stopbutton);
        stopb.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cleanDialogs();
			}
        });
        
        String url;
		try {
			url = m.getMessage(lv);
		} catch (InterruptedException | ExecutionException | CancellationException e1) {
            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
			
			return;
		}
        
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
		        if (dialog.isShowing()) {
		            dialog.dismiss();
		        }
				playerInfo.show();
				mp.start();
			}
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				cleanDialogs();
			}
        });
        
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
	            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
    			cleanDialogs();
				return false;
			}
        });
        
        try {
			mediaPlayer.setDataSource(url);
	        mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException  | IOException e) {
            Toast.makeText(Messages.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
		}
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
    	if(keycode == KeyEvent.KEYCODE_MENU){
    		this.finish();
    	}else if(keycode == KeyEvent.KEYCODE_BACK){
    		cleanDialogs();
    	}
    	return super.onKeyDown(keycode, event);
    }
    
    private void cleanDialogs(){
		try{
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			
			mediaPlayer.release();
			mediaPlayer = null;
		}catch(Exception e){
			mediaPlayer = null;
		}
		try{
			if(playerInfo.isShowing()){
				playerInfo.dismiss();
			}
		}catch(Exception e){
			playerInfo = null;
		}
		try{
			if(alert.isShowing()){
				alert.dismiss();
			}
		}catch(Exception e){
			alert = null;
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
    }

	@Override
  	public void finish() {
    	cleanDialogs();
    	
    	Intent data = new Intent();
    	setResult(RESULT_OK, data);
    	
    	super.finish();
  	}
    
    private class CallRestTask extends AsyncTask<String, Void, String> {

	    private final RequestMethod method = RequestMethod.GET;
	    private final Context context;
	    private final ProgressDialog dialog;
        private final ArrayList<Message> messages = new ArrayList<Message>();

	    public CallRestTask(Context context) {
	        this.context = context;
	        this.dialog = new ProgressDialog(context);
	    }

	    private String ipAddress;
	    private String user;
	    private String password;

	    @Override
	    protected void onPreExecute() {
            this.dialog.setMessage("Procesando...");
            this.dialog.show();
	    }

	    @Override
	    protected String doInBackground(String... params) {

	        String response;
	        ipAddress = params[0];
	        user = params[1];
	        password = params[2];

	        String restUri = "http://"+ipAddress+"/dws/userapi/message";
	        RestClient client = new RestClient(restUri, ipAddress, 80, user, password);
	        if(params.length == 4 && params[3] != "" && params[3] != null){
		        client.AddParam("From", params[3] );
	        }

	        try {
	            client.Execute(method);
                if (client.getResponseCode() != 200) {
                    response = "error: responseCode = " + client.getResponseCode();
                } else {
                    response = client.getResponse();
                }
            } catch (Exception e) {
                response = "error: "+ e.getMessage();

            }
            return response;

        }
        
	    @Override
	    protected void onPostExecute(String response) {
	    	
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
            if (response.startsWith("error")) {

                Toast.makeText(context, "Ha ocurrido un error", Toast.LENGTH_LONG).show();

            } else {

                try {

                    JSONArray jsonArray = new JSONArray(response);


                    for(int i=0; i<jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Message m = new Message();
                        m.setName(jsonObject.getString("msg"));
                        m.setSize(jsonObject.getString("size"));
                        m.setBox(jsonObject.getString("box"));
                        m.setType(jsonObject.getString("type"));
                        m.setDate(jsonObject.getString("date"));
                        m.setFrom(jsonObject.getString("from"));
                        
                        messages.add(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ArrayAdapter<Message> adapter = new MessageListAdaptor(Messages.this, R.layout.message_list, messages);
		        lv.setAdapter(adapter);
		        adapter.notifyDataSetChanged();
		       
		    }

		}    

    }

    private class MessageListAdaptor extends ArrayAdapter<Message>{

        private final ArrayList<Message> messages;

        public MessageListAdaptor(Context context, int textViewResourceId, ArrayList<Message> items) {
	        super(context, textViewResourceId, items);
               this.messages = items;

	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.message_list, null);

	        }

	        Message m = messages.get(position);

            TextView mf = (TextView) v.findViewById(R.id.msgfrom);
            TextView md = (TextView) v.findViewById(R.id.msgdate);
            TextView ms = (TextView) v.findViewById(R.id.msgsize);

            mf.setText(m.getFrom());
	        md.setText(m.getDate());
            ms.setText(m.getSize());
            
            ImageView mi = (ImageView) v.findViewById(R.id.msgicon);
            if(m.getType().equals("voicemail") && m.getBox().equals("INBOX")){
            	mi.setImageResource(R.drawable.voicemailnew);
            }else if(m.getType().equals("voicemail") && m.getBox().equals("Old")){
            	mi.setImageResource(R.drawable.voicemail);
            }else if(m.getType().equals("fax") && m.getBox().equals("INBOX")){
            	mi.setImageResource(R.drawable.pdfnew);
            }else if(m.getType().equals("fax") && m.getBox().equals("Old")){
            	mi.setImageResource(R.drawable.pdf);
            }
	        return v;
        }

	}
}
