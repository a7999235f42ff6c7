/*
 * Drives the chat features end to end under Robolectric against IM peers that Steps.peer logs in.
 * Each test logs ana in through the app, exchanges Smack packets with the peers, and checks what
 * the chat screen, the new-messages list, the invitation screen and the notification manager show.
 * The static helpers collect a peer's incoming packets into a list, send chat messages to ana,
 * read the chat list's rendered lines and reach the shadow notification manager; contact screens
 * are reached through ContactsTest's helpers. Host.waitFor runs the main looper until work from
 * other threads has arrived, and tearDown closes every screen and the service after each test.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltebex.services.IMService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Chat, new-IM notifications and list, IM invitations. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Notification ids under which the app posts a sender's new-IM or invitation notification;
	 * getNotification and Host.tap look a notification up by these values.
	 */
	private static final int BOB_NOTIFICATION = 9811198; // code points 98 111 98
	private static final int CARLA_NOTIFICATION = 999711410; // 99 97 114 108 97, cut to 9 digits
	private static final int ZOE_NOTIFICATION = 122111101; // 122 111 101

	/**
	 * Runs after each test so that no activity or IM service carries over; the next login then
	 * builds a new service in Host.start.
	 */
	@After
	public void tearDown() {
		Host.close();
	}

	/**
	 * The listener is registered before the test acts, so no packet sent later is missed. The list
	 * is filled on Smack's thread, so additions lock on the list itself, as has() does when it
	 * reads.
	 */
	static List<Packet> received(XMPPConnection peer, Class<? extends Packet> type) {
		List<Packet> packets = new ArrayList<>();
		peer.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				synchronized (packets) {
					packets.add(packet);
				}
			}
		}, new PacketTypeFilter(type));
		return packets;
	}

	/**
	 * Sends a chat-type message from the peer to ana's bare address, the way a contact writes to
	 * the app.
	 */
	static void say(XMPPConnection peer, String text) {
		Message chat = new Message("ana@raltebex-pbx", Message.Type.chat);
		chat.setBody(text);
		peer.sendPacket(chat);
	}

	/**
	 * Renders each row through the adapter and joins the title, when visible, to the text, e.g.
	 * "Roberto Díaz dice: sí, a las 16". A row with a hidden title yields only its text, as
	 * "¿reunión hoy?" does after ana's first line.
	 */
	static List<String> lines(ChatConversation chat) {
		ListView list = (ListView) chat.findViewById(R.id.listviewchat);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View line = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) line.findViewById(R.id.tvtitle);
			lines.add((title.getVisibility() == View.VISIBLE ? title.getText() + " " : "")
					+ ((TextView) line.findViewById(R.id.tvtext)).getText());
			// Each row must show its time as two digits, a colon and two digits in parentheses,
			// such as (16:05).
			assertTrue(((TextView) line.findViewById(R.id.tvmessagedate)).getText().toString().matches("\\(\\d\\d:\\d\\d\\)"));
		}
		return lines;
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Opens a chat from a contact row, sends one text with the button and one after an Enter key,
	 * checks that bob gets both, that a reply shows in the open chat without a notification, and
	 * that reopening from the contact card shows the same history.
	 */
	@Test
	public void chatSendsReceivesAndKeepsHistory() throws Exception {
		XMPPConnection bob = Steps.peer("bob", "bob123");
		List<Packet> got = received(bob, Message.class);
		Contacts contacts = ContactsTest.openContacts("ana", "ana123");
		ContactsTest.search(contacts, "rob", false, true, false, false);
		ContactsTest.row(contacts, "Roberto Díaz").findViewById(R.id.btchat_contacts).performClick();
		ChatConversation chat = Host.follow();
		assertEquals("Roberto Díaz", ((TextView) chat.findViewById(R.id.tvChatContactName)).getText().toString());

		EditText text = (EditText) chat.findViewById(R.id.etchat);
		text.setText("hola Roberto");
		Steps.click(chat, R.id.btchatsend);
		text.setText("¿reunión hoy?");
		// Enter is pressed before the send button; the chat ends with the text as one line, so it
		// is sent once.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Steps.click(chat, R.id.btchatsend);
		Host.waitFor(() -> got.size() == 2);
		assertEquals("hola Roberto", ((Message) got.get(0)).getBody());
		// The sender's address has a resource after the slash, so only the bare-address prefix is
		// checked.
		assertTrue(got.get(1).getFrom().startsWith("ana@raltebex-pbx/"));

		say(bob, "sí, a las 16");
		Host.waitFor(() -> lines(chat).size() == 3);
		assertEquals(List.of("Yo digo: hola Roberto", "¿reunión hoy?", "Roberto Díaz dice: sí, a las 16"), lines(chat));
		// A message that arrives while its chat is open adds a line but posts no notification.
		assertTrue(notifications().getAllNotifications().isEmpty());

		Host.back();
		ContactData card = ContactsTest.openCard(contacts, "Roberto Díaz");
		Steps.click(card, R.id.btchat_main);
		ChatConversation again = Host.follow();
		// The reopened conversation must list the same lines, so the history outlives the screen
		// that first showed it.
		assertEquals(lines(chat), lines(again));
		bob.disconnect();
	}

	/**
	 * Checks the notification for a first message, and that tapping it opens the chat and removes
	 * it. It then checks that three messages from two senders are counted by the IM service and
	 * grouped per sender on the new-messages screen: Roberto with (2), then Carla with (1).
	 */
	@Test
	public void newMessagesNotifyAndAreListedBySender() throws Exception {
		XMPPConnection bob = Steps.peer("bob", "bob123");
		XMPPConnection carla = Steps.peer("carla", "carla123");
		MainMenu menu = Steps.login("ana", "ana123");
		say(bob, "¿estás?");
		Host.waitFor(() -> notifications().getNotification(BOB_NOTIFICATION) != null);
		Notification n = notifications().getNotification(BOB_NOTIFICATION);
		assertEquals("Nuevo mensaje de IM", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Mensaje de Roberto Díaz", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ChatConversation chat = Host.tap(BOB_NOTIFICATION);
		Host.waitFor(() -> lines(chat).size() == 1);
		assertEquals("Roberto Díaz dice: ¿estás?", lines(chat).get(0));
		assertEquals(null, notifications().getNotification(BOB_NOTIFICATION));
		Host.back();

		say(bob, "uno");
		// Each message is awaited before the next is sent, so the count rises one step at a time:
		// 1 for bob's, 2 with carla's, 3 with bob's second.
		Host.waitFor(() -> DenwaMobileLite.getXMPPService().getQuantityOfMessages() == 1);
		say(carla, "hola");
		Host.waitFor(() -> DenwaMobileLite.getXMPPService().getQuantityOfMessages() == 2);
		say(bob, "dos");
		// The new-messages button only counts as ready once it is visible and all three messages
		// are counted.
		Host.waitFor(() -> menu.findViewById(R.id.btnewmessages).getVisibility() == View.VISIBLE
				&& DenwaMobileLite.getXMPPService().getQuantityOfMessages() == 3);
		Steps.click(menu, R.id.btnewmessages);
		NewIMMessages list = Host.follow();
		ListView senders = (ListView) list.findViewById(R.id.listviewnewimmessages);
		assertEquals(2, senders.getAdapter().getCount());
		View first = senders.getAdapter().getView(0, null, senders);
		assertEquals("Roberto Díaz", ((TextView) first.findViewById(R.id.t_newimmessages_label)).getText().toString());
		// The quantity sits in its own view, in parentheses; the second row's label and quantity
		// are joined with a space and compared as one string.
		assertEquals("(2)", ((TextView) first.findViewById(R.id.t_newimmessages_quantity)).getText().toString());
		View second = senders.getAdapter().getView(1, null, senders);
		assertEquals("Carla Méndez (1)", ((TextView) second.findViewById(R.id.t_newimmessages_label)).getText() + " "
				+ ((TextView) second.findViewById(R.id.t_newimmessages_quantity)).getText());

		// Clicking bob's row opens his chat with the earlier message and both unread ones, three
		// lines in order, and leaves no notification for him.
		senders.performItemClick(first, 0, 0);
		ChatConversation bobChat = Host.follow();
		Host.waitFor(() -> lines(bobChat).size() == 3);
		assertEquals(List.of("Roberto Díaz dice: ¿estás?", "uno", "dos"), lines(bobChat));
		assertEquals(null, notifications().getNotification(BOB_NOTIFICATION));
		bob.disconnect();
		carla.disconnect();
	}

	/**
	 * When the user API refuses the name lookups, the list shows the sender's bare address; when
	 * the lookups are held back, a loading dialog shows and closes with the screen.
	 */
	@Test
	public void newMessagesAreListedWhenTheirSendersCannotBeLookedUp() throws Exception {
		XMPPConnection bob = Steps.peer("bob", "bob123");
		MainMenu menu = Steps.login("ana", "ana123");
		say(bob, "uno");
		Host.waitFor(() -> menu.findViewById(R.id.btnewmessages).getVisibility() == View.VISIBLE);
		// Set after the message has arrived, so only the lookups behind the new-messages screen
		// meet the refused credentials.
		DenwaMobileLite.setPassword("changed"); // the user API refuses the lookups
		Steps.click(menu, R.id.btnewmessages);
		ListView senders = (ListView) Host.<NewIMMessages>follow().findViewById(R.id.listviewnewimmessages);
		View row = senders.getAdapter().getView(0, null, senders);
		assertEquals("bob@raltebex-pbx (1)", ((TextView) row.findViewById(R.id.t_newimmessages_label)).getText() + " "
				+ ((TextView) row.findViewById(R.id.t_newimmessages_quantity)).getText());

		Host.back();
		// Queued AsyncTasks go into a list that nothing runs, so the screen stays loading. They
		// never raise Host's busy counter, so the settle in Host.follow still returns.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add); // the lookups don't end yet
		Steps.click(menu, R.id.btnewmessages);
		Host.follow();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		Host.back(); // leaving the screen ends its lookups and their dialog
		assertFalse(loading.isShowing());
		bob.disconnect();
	}

	/**
	 * A subscribe from someone outside the roster posts a "Nueva solicitud" notification naming
	 * the sender. Rejecting sends unsubscribed back and opens Contacts; accepting puts the sender
	 * in the roster. With the lookup refused, the notification names the sender by the user part
	 * of the address, "carla".
	 */
	@Test
	public void invitationIsAcceptedOrRejected() throws Exception {
		XMPPConnection zoe = Steps.peer("zoe", "zoe123");
		XMPPConnection carla = Steps.peer("carla", "carla123");
		List<Packet> refusals = received(zoe, Presence.class);
		List<Packet> answers = received(carla, Presence.class);
		Steps.login("ana", "ana123");
		IMService service = DenwaMobileLite.getXMPPService();

		zoe.sendPacket(subscribe());
		Host.waitFor(() -> notifications().getNotification(ZOE_NOTIFICATION) != null);
		Notification n = notifications().getNotification(ZOE_NOTIFICATION);
		assertEquals("Nueva solicitud", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Solicitud de Zoe Vera", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ConfirmIMInvitation invitation = Host.tap(ZOE_NOTIFICATION);
		assertEquals("Zoe Vera", ((TextView) invitation.findViewById(R.id.tvContactNameInvite)).getText().toString());
		Steps.click(invitation, R.id.btnCancelInvite);
		assertTrue(Host.follow() instanceof Contacts);
		Host.waitFor(() -> has(refusals, Presence.Type.unsubscribed));
		// Removing zoe here lets the final check expect neither zoe nor carla in the roster.
		service.deleteContact("zoe@raltebex-pbx");

		DenwaMobileLite.setPassword("changed"); // the user API refuses the lookup of who invites
		carla.sendPacket(subscribe());
		Host.waitFor(() -> notifications().getNotification(CARLA_NOTIFICATION) != null);
		n = notifications().getNotification(CARLA_NOTIFICATION);
		assertEquals("Nueva solicitud", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Solicitud de carla", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Restored before the tap, so only the notification was built with refused credentials.
		DenwaMobileLite.setPassword("ana123");
		ConfirmIMInvitation again = Host.tap(CARLA_NOTIFICATION);
		Steps.click(again, R.id.btnAceptInvite);
		assertTrue(Host.follow() instanceof Contacts);
		Host.waitFor(() -> service.IsInRoster("carla@raltebex-pbx"));

		service.deleteContact("carla@raltebex-pbx");
		// Both peers must have left the roster before the test ends, so no roster entry reaches a
		// later test.
		Host.waitFor(() -> !service.IsInRoster("carla@raltebex-pbx") && !service.IsInRoster("zoe@raltebex-pbx"));
		carla.disconnect();
		zoe.disconnect();
	}

	/**
	 * A subscribe from max, who is already in ana's roster, is answered with subscribed.
	 * Host.settle lets pending work run before the check that no notification was posted.
	 */
	@Test
	public void subscribeFromRosterMemberIsAnsweredWithoutNotification() throws Exception {
		XMPPConnection max = Steps.peer("max", "max123"); // in ana's roster, not yet subscribed to her
		List<Packet> answers = received(max, Presence.class);
		Steps.login("ana", "ana123");
		max.sendPacket(subscribe());
		Host.waitFor(() -> has(answers, Presence.Type.subscribed));
		Host.settle();
		assertTrue(notifications().getAllNotifications().isEmpty());
		max.disconnect();
	}

	/**
	 * Builds a subscribe presence addressed to ana's bare address; tests send it from a peer's
	 * connection.
	 */
	private static Presence subscribe() {
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo("ana@raltebex-pbx");
		return subscribe;
	}

	/**
	 * Reads under the same lock that received() uses when it adds; the cast holds because
	 * received() was given Presence.class.
	 */
	private static boolean has(List<Packet> packets, Presence.Type type) {
		synchronized (packets) {
			return packets.stream().anyMatch(p -> ((Presence) p).getType() == type);
		}
	}

	/**
	 * presenceStatus maps available to 1, dnd to 2, away and xa both to 3, and unavailable to 0;
	 * ContactsTest expects the same numbers from getPresenceStatus. It runs on a bare IMService
	 * without starting the service.
	 */
	@Test
	public void presenceGivesStatusNumber() {
		IMService service = new IMService();
		assertEquals(1, (int) service.presenceStatus(new Presence(Presence.Type.available)));
		assertEquals(2, (int) service.presenceStatus(new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd)));
		assertEquals(3, (int) service.presenceStatus(new Presence(Presence.Type.available, null, 0, Presence.Mode.away)));
		assertEquals(3, (int) service.presenceStatus(new Presence(Presence.Type.available, null, 0, Presence.Mode.xa)));
		assertEquals(0, (int) service.presenceStatus(new Presence(Presence.Type.unavailable)));
	}
}
