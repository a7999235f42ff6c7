/*
 * Runs the login screen and keeps app-wide session state in static fields that other screens read
 * and write through static accessors. onCreate restores the saved address, user and optionally
 * password, and wires Enter keys to move focus or, on the password field, to start a login just as
 * the button does. CallRestTask saves the preferences, sends a GET to the login URL in the
 * background and returns a string whose prefix tells onPostExecute the outcome. On success the
 * credentials are stored statically, MainMenu is started, chat history is cleared and this
 * activity finishes.
 */
package com.raltebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltebex.services.IMService;

import java.util.ArrayList;

public class DenwaMobileLite extends Activity {

	private EditText lIpAddress;
	private EditText lUser;
	private EditText lPassword;
	private CheckBox lRememberPass;
	private TextView lError;
	/**
	 * user, password and ipAddress are set from the fields only after a successful login, and
	 * password is blanked again in onActivityResult.
	 */
	private static String user;
	private static String password;
	private static String ipAddress;
	private static String CompleteName;
	private static Integer PresenceStatus;
	private static IMService XMPPService;
	/**
	 * Static, so it outlives this activity and is shared by every screen; each successful login
	 * empties it.
	 */
	private static ArrayList<ChatLine> historymessages = new ArrayList<ChatLine>();
	public static ArrayList<Contact> AppContacts = new ArrayList<Contact>();
	private Boolean bRememberPass;
	private String sRememberPass;

	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;
	public static final String PREFERENCE_FILENAME = "UserPreferences";

	public static String getCompleteName() {
		return CompleteName;
	}

	public static void setCompleteName(String completename) {
		CompleteName = completename;
	}

	public static Integer getPresenceStatus() {
		return PresenceStatus;
	}

	public static void setPresenceStatus(Integer status) {
		PresenceStatus = status;
	}

	public static IMService getXMPPService() {
		return XMPPService;
	}

	public static void setXMPPService(IMService xmppservice) {
		XMPPService = xmppservice;
	}

	public static void ClearAllHistoryMessages() {
		historymessages.clear();
	}

	public static void AddMessageInHistoryMessages(ChatLine message) {
		historymessages.add(message);
	}

	/**
	 * Scans the whole history in order and keeps lines whose sender or recipient equals user, e.g.
	 * three lines of which two involve "u1" give a list of two for "u1".
	 */
	public static ArrayList<ChatLine> GetHistoryUserMessages(String user) {
		ArrayList<ChatLine> returnlist = new ArrayList<ChatLine>();
		// Any exception, such as a null sender, ends the scan and the lines collected so far are
		// still returned.
		try {
			for (int i = 0; i < historymessages.size(); i++) {
				ChatLine mess = historymessages.get(i);
				if ((mess.getSender().equals(user))
						|| (mess.getRecipient().equals(user))) {
					returnlist.add(mess);
				}
			}
		} catch (Exception ex) {
		}
		Log.d("DML GetHistoryUserMessages", String.valueOf(returnlist.size()));
		return returnlist;
	}

	/**
	 * Null until onCreate sets it to false.
	 */
	private static Boolean searchcontactsagain;

	public static Boolean getsearchcontactsagain() {
		return searchcontactsagain;
	}

	public static void setsearchcontactsagain(Boolean value) {
		searchcontactsagain = value;
	}


	// Filtros de Contactos
	private static Boolean FiterContactBookmarks;
	private static Boolean FiterContactCorporate;
	private static Boolean FiterContactPersonal;
	private static Boolean FiterContactIM;
	private static String FilterContactText;

	/**
	 * The four filter flags start null, so each getter can return null until its setter has
	 * received a non-null value.
	 */
	public static Boolean getFiterContactBookmarks() {
		return FiterContactBookmarks;
	}

	/**
	 * A null argument is ignored, so once a filter is set it keeps a Boolean value and cannot
	 * return to null.
	 */
	public static void setFiterContactBookmarks(Boolean fcbookmarks) {
		if (fcbookmarks != null) {
			FiterContactBookmarks = fcbookmarks;
		}
	}

	public static Boolean getFiterContactCorporate() {
		return FiterContactCorporate;
	}

	public static void setFiterContactCorporate(Boolean fccorporate) {
		if (fccorporate != null) {
			FiterContactCorporate = fccorporate;
		}
	}

	public static Boolean getFiterContactPersonal() {
		return FiterContactPersonal;
	}

	public static void setFiterContactPersonal(Boolean fcpersonal) {
		if (fcpersonal != null) {
			FiterContactPersonal = fcpersonal;
		}
	}

	public static Boolean getFiterContactIM() {
		return FiterContactIM;
	}

	public static void setFiterContactIM(Boolean fcim) {
		if (fcim != null) {
			FiterContactIM = fcim;
		}
	}

	/**
	 * Never returns null; an unset or null filter reads as an empty string.
	 */
	public static String getFilterContactText() {
		if (FilterContactText == null)
			return "";
		else
			return FilterContactText;
	}

	public static void setFilterContactText(String filtertext) {
		if (filtertext == null)
			FilterContactText = "";
		else
			FilterContactText = filtertext;
	}

	/**
	 * Request codes for started activities; only HOME_ACTIVITY_CODE is acted on in
	 * onActivityResult here.
	 */
	public static final int HOME_ACTIVITY_CODE = 0;
	public static final int CONTACTS_ACTIVITY_CODE = 1;
	public static final int MESSAGING_ACTIVITY_CODE = 2;
	public static final int SAYIT_ACTIVITY_CODE = 3;
	public static final int CALLS_ACTIVITY_CODE = 4;
	public static final int AGENDA_ACTIVITY_CODE = 5;
	public static final int CONTACTDATA_ACTIVITY_CODE = 6;
	public static final int CHATCONVERSATION_ACTIVITY_CODE = 7;
	public static final int CONFIRMINVITATION_ACTIVITY_CODE = 8;
	public static final int NEWIMMESSAGES_ACTIVITY_CODE = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		lIpAddress = (EditText) findViewById(R.id.ipaddress);
		lUser = (EditText) findViewById(R.id.user);
		lPassword = (EditText) findViewById(R.id.password);
		lError = (TextView) findViewById(R.id.error_text);

		lRememberPass = (CheckBox) findViewById(R.id.ch_remember);

		Button button = (Button) findViewById(R.id.button);

		// Private preferences whose keys IpAddress, User, RememberPass and Password are written by
		// CallRestTask.doInBackground.
		preferences = getSharedPreferences(PREFERENCE_FILENAME,
				Activity.MODE_PRIVATE);

		// Focus moves to the first field still needing input: the user field if an address was
		// saved, then the password field if a user was saved too.
		if (preferences.contains("IpAddress")) {
			lIpAddress.setText(preferences.getString("IpAddress", ""));
			lUser.requestFocus();
		}
		if (preferences.contains("User")) {
			lUser.setText(preferences.getString("User", ""));
			lPassword.requestFocus();

		}
		// The password is restored and the box checked only when RememberPass is "1" and a
		// Password entry exists; if RememberPass was never saved, both keep their layout defaults.
		if (preferences.contains("RememberPass")) {
			if (preferences.getString("RememberPass", "").equals("1")) {
				if (preferences.contains("Password")) {
					lPassword.setText(preferences.getString("Password", ""));
					lRememberPass.setChecked(true);
				} else {
					lPassword.setText("");
					lRememberPass.setChecked(false);
				} 
			} else {
				lPassword.setText("");
				lRememberPass.setChecked(false);
			}
		}

		lIpAddress.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event starts the action, so one Enter press acts once;
				// returning true consumes it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					lUser.requestFocus();
					return true;
				}
				return false;
			}
		});

		lUser.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					lPassword.requestFocus();
					return true;
				}
				return false;
			}
		});

		lPassword.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// The checkbox state goes to the task as "1" or "0" because every AsyncTask
					// parameter here is a String.
					bRememberPass = lRememberPass.isChecked();
					if (bRememberPass)
						sRememberPass = "1";
					else
						sRememberPass = "0";

					// A fresh task is built for each attempt because an AsyncTask instance can be
					// executed only once.
					CallRestTask task = new CallRestTask();
					task.execute(lIpAddress.getText().toString(),
							lUser.getText().toString(),
							lPassword.getText().toString(), sRememberPass);
					return true;
				}
				return false;
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				bRememberPass = lRememberPass.isChecked();
				if (bRememberPass)
					sRememberPass = "1";
				else
					sRememberPass = "0";

				CallRestTask task = new CallRestTask();
				task.execute(lIpAddress.getText().toString(), lUser.getText()
						.toString(), lPassword.getText().toString(),
						sRememberPass);
			}
		});

		// Reset on each creation of the login screen.
		DenwaMobileLite.setsearchcontactsagain(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the home screen with RESULT_OK blanks the password both on screen and
		// in the static field, forcing it to be typed again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HOME_ACTIVITY_CODE:
				lPassword.setText("");
				DenwaMobileLite.setPassword("");
				lPassword.requestFocus();
				break;

			}
		}
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		DenwaMobileLite.password = password;
	}

	public static String getUserName() {
		return user;
	}

	public static void setUser(String user) {
		DenwaMobileLite.user = user;
	}

	public static String getIpAddress() {
		return ipAddress;
	}

	public static void setIpAddress(String ipAddress) {
		DenwaMobileLite.ipAddress = ipAddress;
	}

	private class CallRestTask extends AsyncTask<String, Void, String> {

		private String ipAddress;
		private String user;
		private String password;
		/**
		 * Created with the task, so it belongs to the activity instance that started the login.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				DenwaMobileLite.this);

		public CallRestTask() {
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Procesando...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ipAddress = params[0];
			user = params[1];
			password = params[2];

			// Values saved are read from the fields, not from params; unchecking remember stores
			// RememberPass "0" and an empty Password. commit writes synchronously on this
			// background thread.
			prefEditor = preferences.edit();
			prefEditor.putString("IpAddress", lIpAddress.getText().toString());
			prefEditor.putString("User", lUser.getText().toString());
			if (params[3].equals("1")) {
				prefEditor.putString("RememberPass", "1");
				prefEditor.putString("Password", lPassword.getText().toString());
			} else {
				prefEditor.putString("RememberPass", "0");
				prefEditor.putString("Password", "");
			}
			prefEditor.commit();

			// The typed address serves both as the URL host and as the second argument, together
			// with port 80 and the credentials.
			RestClient client = new RestClient("http://" + ipAddress
					+ "/dws/userapi/login", ipAddress, 80, user, password);
			try {
				client.Execute(RequestMethod.GET);
				// Only status 200 counts as success and returns the response body; a 401, for
				// example, yields "loginerror: responseCode = 401", and any exception yields
				// "error: " plus its message.
				if (client.getResponseCode() == 200) {
					return client.getResponse();
				} else {
					return "loginerror: responseCode = "
							+ client.getResponseCode();
				}
			} catch (Exception e) {
				return "error: " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// The dialog is dismissed before any branch so it never stays over the toast or the
			// next screen.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Branching is by prefix, so any result beginning with "error" counts as a connection
			// failure and any beginning with "loginerror" as a rejected login.
			if (response.startsWith("error")) {
				Toast.makeText(
						DenwaMobileLite.this,
						DenwaMobileLite.this
								.getString(R.string.no_se_pudo_conectar),
						Toast.LENGTH_LONG).show();
			} else if (response.startsWith("loginerror")) {
				Toast.makeText(
						DenwaMobileLite.this,
						DenwaMobileLite.this
								.getString(R.string.usr_password_incorrect),
						Toast.LENGTH_LONG).show();
			} else {
				// The static credentials are taken from the fields at completion, not from the
				// values the task sent.
				DenwaMobileLite.setIpAddress(lIpAddress.getText().toString());
				DenwaMobileLite.setUser(lUser.getText().toString());
				DenwaMobileLite.setPassword(lPassword.getText().toString());

				Intent mainMenuIntent = new Intent(DenwaMobileLite.this,
						MainMenu.class);

				// MainMenu is started before this activity finishes, so the login screen is
				// removed after the next screen is launched.
				startActivityForResult(mainMenuIntent, HOME_ACTIVITY_CODE);
				DenwaMobileLite.ClearAllHistoryMessages();
				DenwaMobileLite.this.finish();
			}
		}
	}
}
