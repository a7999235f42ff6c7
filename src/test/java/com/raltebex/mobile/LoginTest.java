/*
 * Robolectric tests drive the login screen, the main menu and the presence dialog through their
 * views. Steps types the credentials, and Host launches the app, settles it, follows each started
 * activity and closes it. Conditions that depend on XMPP traffic go through Host.waitFor instead
 * of being asserted at once. Tests that need another party log in bob through Steps.peer and check
 * what ana's actions look like in bob's roster. Those tests disconnect bob before they end.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltebex.mobile.XMPP.XMPPManage;
import com.raltebex.services.IMService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, the main menu, set my presence. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void tearDown() {
		// This runs after every test, failing ones too, so whatever one test left open is closed
		// before the next test launches the app again.
		Host.close();
	}

	/**
	 * The cast throws ClassCastException if id names a view that is not a TextView.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void loginByEnterOpensMenuAndRemembersFields() {
		DenwaMobileLite login = Steps.typeLogin(Steps.ADDRESS, "ana", "ana123", true);
		login.findViewById(R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		MainMenu menu = Host.follow();
		assertEquals("Ana López", text(menu, R.id.tvCompleteNameHeader));
		// Closing before the relaunch checks what a new login screen restores by itself, not what
		// the old instance still holds.
		Host.close();

		DenwaMobileLite again = (DenwaMobileLite) Host.launch();
		assertEquals(Steps.ADDRESS, text(again, R.id.ipaddress));
		assertEquals("ana", text(again, R.id.user));
		assertEquals("ana123", text(again, R.id.password));
		assertTrue(((CheckBox) again.findViewById(R.id.ch_remember)).isChecked());
	}

	@Test
	public void loginErrorsStayOnLoginScreen() {
		// A wrong password must show the incorrect-password toast and start no activity.
		Steps.typeLogin(Steps.ADDRESS, "ana", "wrong", false).findViewById(R.id.button).performClick();
		Host.settle();
		assertEquals(Host.app().getString(R.string.usr_password_incorrect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// Nothing listens on localhost:1, so this attempt fails to connect and shows a different
		// toast.
		Steps.typeLogin("localhost:1", "ana", "ana123", false).findViewById(R.id.button).performClick();
		Host.settle();
		assertEquals(Host.app().getString(R.string.no_se_pudo_conectar), ShadowToast.getTextOfLatestToast());

		// The remember box was off, so the relaunched screen keeps only the last address, with an
		// empty password and the box unchecked.
		DenwaMobileLite again = (DenwaMobileLite) Host.launch();
		assertEquals("localhost:1", text(again, R.id.ipaddress));
		assertEquals("", text(again, R.id.password));
		assertFalse(((CheckBox) again.findViewById(R.id.ch_remember)).isChecked());
	}

	@Test
	public void longNameIsCutAt29Characters() {
		Steps.typeLogin(Steps.ADDRESS, "max", "max123", false).findViewById(R.id.button).performClick();
		Host.settle();
		// The header cuts max's full name to 29 characters: "Maximiliano" (11), a space,
		// "Alejandro" (21), a space, "de" (24), a space, "la" (27), a space and "F" make 29.
		assertEquals("Maximiliano Alejandro de la F", text(Host.follow(), R.id.tvCompleteNameHeader));
	}

	@Test
	public void mainMenuButtonsBackDialogAndLogout() throws Exception {
		MainMenu menu = Steps.login("ana", "ana123");
		assertEquals(View.GONE, menu.findViewById(R.id.contacts_imgHid).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.imgPresenceHeader).getVisibility());
		// Each pair links a menu button to an index in opened. Clicking the button must start
		// exactly that activity class, read from the next started intent.
		int[][] screens = { { R.id.contacts_img, 0 }, { R.id.messaging_img, 1 }, { R.id.sayit_img, 2 },
				{ R.id.calls_img, 3 }, { R.id.agenda_img, 4 } };
		Class<?>[] opened = { Contacts.class, Messages.class, Sayits.class, Calls.class, Agendas.class };
		for (int[] s : screens) {
			menu.findViewById(s[0]).performClick();
			assertEquals(opened[s[1]].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		menu.findViewById(R.id.imgfooter).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());

		// bob sends ana a chat. The new-messages button is clicked only after it turns visible,
		// because the message arrives on another thread.
		XMPPConnection bob = Steps.peer("bob", "bob123");
		Message chat = new Message("ana@raltebex-pbx", Message.Type.chat);
		chat.setBody("hola");
		bob.sendPacket(chat);
		Host.waitFor(() -> menu.findViewById(R.id.btnewmessages).getVisibility() == View.VISIBLE);
		menu.findViewById(R.id.btnewmessages).performClick();
		assertEquals(NewIMMessages.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// Back opens a dialog. linemenu must dismiss it and keep the menu open. lineminimize must
		// start a HOME intent and also leave the menu running.
		Host.back();
		Dialog back = ShadowDialog.getLatestDialog();
		back.findViewById(R.id.linemenu).performClick();
		assertFalse(back.isShowing());
		assertFalse(menu.isFinishing());
		Host.back();
		ShadowDialog.getLatestDialog().findViewById(R.id.lineminimize).performClick();
		assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(menu.isFinishing());

		// Logout finishes the menu at once. The disconnect and bob seeing ana unavailable arrive
		// later, so both are waited for before checking that the login screen comes next.
		menu.findViewById(R.id.logout_img).performClick();
		assertTrue(menu.isFinishing());
		Host.waitFor(() -> !DenwaMobileLite.getXMPPService().IsConnected());
		Host.waitFor(() -> bob.getRoster().getPresence("ana@raltebex-pbx").getType() == Presence.Type.unavailable);
		assertTrue(Host.follow() instanceof DenwaMobileLite);
		bob.disconnect();
	}

	@Test
	public void logoutAfterTheServiceIsLostReturnsToLogin() {
		MainMenu menu = Steps.login("ana", "ana123");
		// Calling onServiceDisconnected on the first bound connection makes the app see the IM
		// service as lost. Logout must still lead back to the login screen.
		shadowOf(Host.app()).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(Host.app(), IMService.class));
		menu.findViewById(R.id.logout_img).performClick();
		assertTrue(Host.follow() instanceof DenwaMobileLite);
	}

	private static long readers() {
		// Counts the live threads whose name starts with "Smack Packet Reader". The test below
		// uses this count to tell whether a refused login left a connection running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Smack Packet Reader")).count();
	}

	@Test
	public void refusedImLoginLeavesNoConnectionOpen() {
		// The count is taken before the attempt, so reader threads from other tests do not matter.
		// Only a rise above this value fails the wait.
		long before = readers();
		assertNull(new XMPPManage().Connect(Steps.ADDRESS, "ana", "wrong"));
		Host.waitFor(() -> readers() <= before);
	}

	@Test
	public void eachPresenceChoiceSwapsIconAndReachesPeer() throws Exception {
		XMPPConnection bob = Steps.peer("bob", "bob123");
		MainMenu menu = Steps.login("ana", "ana123");
		// lines, icons and modes are parallel arrays: choice i must show icon i, and bob must see
		// the presence that matches it.
		int[] lines = { R.id.linechangestatus_busy, R.id.linechangestatus_away, R.id.linechangestatus_online,
				R.id.linechangestatus_offline };
		int[] icons = { R.drawable.presence_status_busy, R.drawable.presence_status_away,
				R.drawable.presence_status_online, R.drawable.presence_status_offline };
		Presence.Mode[] modes = { Presence.Mode.dnd, Presence.Mode.away, null, null };
		for (int i = 0; i < lines.length; i++) {
			Steps.click(menu, R.id.imgPresenceHeader);
			Dialog status = ShadowDialog.getLatestDialog();
			status.findViewById(lines[i]).performClick();
			assertFalse(status.isShowing());
			ImageView icon = (ImageView) menu.findViewById(R.id.imgPresenceHeader);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			final int n = i;
			Host.waitFor(() -> {
				Presence p = bob.getRoster().getPresence("ana@raltebex-pbx");
				// Offline (n == 3) must make ana unavailable. For online, modes holds null, which
				// means available and not away. Busy and away must carry the dnd and away modes.
				return n == 3 ? !p.isAvailable() : p.isAvailable() && (modes[n] == null ? !p.isAway() : p.getMode() == modes[n]);
			});
		}
		Host.back();
		// linecloseall in the back dialog must destroy the menu, unlike linemenu and lineminimize
		// above.
		ShadowDialog.getLatestDialog().findViewById(R.id.linecloseall).performClick();
		Host.settle();
		assertTrue(menu.isDestroyed());
		bob.disconnect();
	}
}
