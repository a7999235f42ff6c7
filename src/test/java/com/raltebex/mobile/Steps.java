/*
 * Shared helpers for the UI tests. The login screen is launched through Host and its fields are
 * filled; the caller then submits it with the button or Enter. login submits with the button and
 * waits for the main menu, ready to use. peer opens a separate Smack connection, so a second user
 * can send messages to the app and watch its presence.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/** What a user does on the way to a job, and the second XMPP user that plays the peer. */
final class Steps {
	/**
	 * The server host, used as the login address, as the XMPP host and as the XMPP service name.
	 */
	static final String ADDRESS = "raltebex-pbx";

	private Steps() {
	}

	/**
	 * Fills the fields without submitting, so tests can choose the button or Enter, or check the
	 * errors.
	 */
	static DenwaMobileLite typeLogin(String address, String user, String password, boolean remember) {
		DenwaMobileLite login = (DenwaMobileLite) Host.launch();
		((EditText) login.findViewById(R.id.ipaddress)).setText(address);
		((EditText) login.findViewById(R.id.user)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.ch_remember)).setChecked(remember);
		return login;
	}

	/** Logs in from the launcher and waits until IM is logged in too. */
	static MainMenu login(String user, String password) {
		typeLogin(ADDRESS, user, password, false).findViewById(R.id.button).performClick();
		Host.settle();
		MainMenu menu = Host.follow();
		// Tests click contacts_img right after login through click, which asserts visibility, so
		// this wait must come first.
		Host.waitFor(() -> menu.findViewById(R.id.contacts_img).getVisibility() == View.VISIBLE);
		return menu;
	}

	static void click(android.app.Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick would fire even on a hidden view. The assertion fails the test on a view a
		// user could not press.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		Host.settle();
	}

	static XMPPConnection peer(String user, String password) throws Exception {
		// Port 5222 with TLS turned off. The login uses the resource "peer", and an explicit
		// available presence is sent afterwards.
		ConnectionConfiguration config = new ConnectionConfiguration(ADDRESS, 5222, ADDRESS);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection peer = new XMPPConnection(config);
		peer.connect();
		peer.login(user, password, "peer");
		peer.sendPacket(new Presence(Presence.Type.available));
		return peer;
	}
}
