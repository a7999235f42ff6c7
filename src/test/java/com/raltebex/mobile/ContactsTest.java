/*
 * Exercises the contacts screen end to end under Robolectric: searching with the sliding drawer's
 * four filter boxes and text, presence-coloured rows, the contact card with bookmarks, calls, mail
 * and IM subscription, and the add-contact form. Helpers log in and open the screen, run a search,
 * read the adapter's contacts by full name, and reach a row, its item, its background resource or
 * its card by that name. Each name-based helper finds its position through names(), so the name
 * must be listed at the time of the call. Searches and dialog answers end with Host.settle, so
 * background requests and finished screens are done before anything is asserted.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.raltebex.services.IMService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Find contacts, the contact card, bookmarks, call and mail, IM subscription, add-contact form. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Finishes every screen and destroys the IM service after each test, so the next login starts
	 * a new service.
	 */
	@After
	public void tearDown() {
		Host.close();
	}

	/**
	 * Logs in through the main menu, clicks the contacts button and follows the intent that the
	 * click asks for.
	 */
	static Contacts openContacts(String user, String password) {
		Steps.click(Steps.login(user, password), R.id.contacts_img);
		return Host.follow();
	}

	/** Sets the drawer's filters and the text, then closes the drawer, which searches. */
	static void search(Contacts contacts, String text, boolean bookmarked, boolean corporate, boolean personal, boolean im) {
		((EditText) contacts.findViewById(R.id.search_text)).setText(text);
		// The filter boxes are changed while the drawer is open, and the close at the end runs the
		// search with them.
		SlidingDrawer drawer = (SlidingDrawer) contacts.findViewById(R.id.slidingDrawer1);
		drawer.open();
		((CheckBox) contacts.findViewById(R.id.ch_bookmarked)).setChecked(bookmarked);
		((CheckBox) contacts.findViewById(R.id.ch_corporate)).setChecked(corporate);
		((CheckBox) contacts.findViewById(R.id.ch_personal)).setChecked(personal);
		((CheckBox) contacts.findViewById(R.id.ch_im)).setChecked(im);
		drawer.close();
		// Waits until background work is done and the main looper is idle, so names() reads the
		// refreshed list.
		Host.settle();
	}

	/**
	 * Reads full names in adapter order. Before any search the list may have no adapter, and then
	 * the result is empty rather than an error.
	 */
	static List<String> names(Contacts contacts) {
		ListView list = (ListView) contacts.findViewById(R.id.listview);
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((Contact) list.getAdapter().getItem(i)).getCompleteName());
		return names;
	}

	/**
	 * Renders a new row view for the named contact at its current position in the adapter.
	 */
	static View row(Contacts contacts, String name) {
		ListView list = (ListView) contacts.findViewById(R.id.listview);
		return list.getAdapter().getView(names(contacts).indexOf(name), null, list);
	}

	static Contact item(Contacts contacts, String name) {
		return (Contact) ((ListView) contacts.findViewById(R.id.listview)).getAdapter().getItem(names(contacts).indexOf(name));
	}

	/**
	 * Returns the drawable resource the row's background came from, which tells the presence
	 * colour, such as contactline_bg_online, _away, _busy or _offline.
	 */
	static int background(View row) {
		return shadowOf(row.findViewById(R.id.layoutimgmain).getBackground()).getCreatedFromResId();
	}

	/**
	 * Clicks the row with its position, as a user would, and follows the card that the click asks
	 * for.
	 */
	static ContactData openCard(Contacts contacts, String name) {
		ListView list = (ListView) contacts.findViewById(R.id.listview);
		int position = names(contacts).indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return Host.follow();
	}

	/**
	 * Presses a button of the latest alert dialog, e.g. BUTTON_POSITIVE to confirm, then settles
	 * so the request and any finish take effect.
	 */
	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Host.settle();
	}

	/**
	 * With bob online, the corporate search lists four names; Roberto's row shows online with a
	 * chat button, while offline Carla has neither. bob's presence changes then repaint his row
	 * through getPresenceStatus: 3 for away, 2 for dnd, 1 for available.
	 */
	@Test
	public void findContactsByFiltersTextAndPresence() throws Exception {
		XMPPConnection bob = Steps.peer("bob", "bob123");
		MainMenu menu = Steps.login("ana", "ana123");
		Steps.click(menu, R.id.contacts_img);
		Contacts contacts = Host.follow();
		search(contacts, "", false, true, false, false);
		assertEquals(List.of("Ana López", "Carla Méndez", "Maximiliano Alejandro de la Fuente Rodríguez", "Roberto Díaz"),
				names(contacts));
		View roberto = row(contacts, "Roberto Díaz");
		assertEquals(R.drawable.contactline_bg_online, background(roberto));
		assertEquals(View.VISIBLE, roberto.findViewById(R.id.btchat_contacts).getVisibility());
		View carla = row(contacts, "Carla Méndez");
		assertEquals(R.drawable.contactline_bg_offline, background(carla));
		assertEquals(View.GONE, carla.findViewById(R.id.btchat_contacts).getVisibility());

		bob.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.away));
		Host.waitFor(() -> item(contacts, "Roberto Díaz").getPresenceStatus() == 3);
		assertEquals(R.drawable.contactline_bg_away, background(row(contacts, "Roberto Díaz")));
		bob.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd));
		Host.waitFor(() -> item(contacts, "Roberto Díaz").getPresenceStatus() == 2);
		assertEquals(R.drawable.contactline_bg_busy, background(row(contacts, "Roberto Díaz")));
		openCard(contacts, "Roberto Díaz");
		Host.back(); // presences go on refreshing once the list is back
		bob.sendPacket(new Presence(Presence.Type.available));
		Host.waitFor(() -> item(contacts, "Roberto Díaz").getPresenceStatus() == 1);

		((EditText) contacts.findViewById(R.id.search_text)).setText("díaz");
		// Enter in the search field also searches, and lower-case "díaz" finds "Roberto Díaz", so
		// the match ignores case.
		contacts.findViewById(R.id.search_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertEquals(List.of("Roberto Díaz"), names(contacts));
		search(contacts, "Roberto & Díaz", false, true, false, false); // the whole text is searched
		assertEquals(List.of(), names(contacts));

		// Each box alone selects its own source: bookmarked gives Roberto, personal gives Elena,
		// and IM gives the two roster contacts. Bookmarked plus corporate with "car" gives Carla,
		// who is not bookmarked, so the boxes add up.
		search(contacts, "", true, false, false, false);
		assertEquals(List.of("Roberto Díaz"), names(contacts));
		search(contacts, "car", true, true, false, false);
		assertEquals(List.of("Carla Méndez"), names(contacts));
		search(contacts, "", false, false, true, false);
		assertEquals(List.of("Elena Rojas"), names(contacts));
		search(contacts, "", false, false, false, true);
		assertEquals(List.of("Maximiliano Alejandro de la Fuente Rodríguez", "Roberto Díaz"), names(contacts));
		// IM results carry the web user name: "bob" for Roberto, at position 1 after Maximiliano.
		assertEquals("bob", ((Contact) ((ListView) contacts.findViewById(R.id.listview)).getAdapter().getItem(1)).getWebUserName());
		Host.back();
		Steps.click(menu, R.id.contacts_img);
		Contacts reopened = Host.follow(); // with the filters it had
		assertTrue(((CheckBox) reopened.findViewById(R.id.ch_im)).isChecked());
		assertEquals(List.of("Maximiliano Alejandro de la Fuente Rodríguez", "Roberto Díaz"), names(reopened));
		search(reopened, "rob", false, false, false, true);
		assertEquals(List.of("Roberto Díaz"), names(reopened));
		// Bookmarked, corporate and IM together give the four corporate names, since here the
		// bookmarked and IM contacts are all corporate too.
		search(reopened, "", true, true, false, true);
		assertEquals(4, names(reopened).size());
		bob.disconnect();
	}

	/**
	 * zoe has more personal contacts than the screen lists, so only twenty show, from Alba Paz to
	 * Ursula Paz. "ra" matches anywhere in the name and in any case: Nora, Raul and Sara.
	 */
	@Test
	public void listShowsTwentySortedAndFailedRequestIsReported() {
		MainMenu menu = Steps.login("zoe", "zoe123");
		Steps.click(menu, R.id.contacts_img);
		Contacts contacts = Host.follow();
		search(contacts, "", false, false, true, false);
		List<String> shown = names(contacts);
		assertEquals(20, shown.size());
		assertEquals("Alba Paz", shown.get(0));
		assertEquals("Ursula Paz", shown.get(19));
		search(contacts, "ra", false, false, true, false);
		assertEquals(List.of("Nora Paz", "Raul Paz", "Sara Paz"), names(contacts));

		IMService service = DenwaMobileLite.getXMPPService();
		service.addContact("ghost@raltebex-pbx"); // in the roster, unknown to the user API
		search(contacts, "", false, false, true, true);
		// A roster entry that the user API doesn't know adds no row and doesn't stop the listing:
		// still twenty.
		assertEquals(20, names(contacts).size());
		service.deleteContact("ghost@raltebex-pbx");
		Host.waitFor(() -> !service.IsInRoster("ghost@raltebex-pbx"));
		Host.back();
		DenwaMobileLite.setXMPPService(null); // IM filter on, no IM service
		Steps.click(menu, R.id.contacts_img);
		Contacts withoutIM = Host.follow();
		// The screen reopens with the IM filter still on and still lists the twenty personal
		// contacts.
		assertEquals(20, names(withoutIM).size());

		// No server answers at this address, so the search request fails: the app shows "Error
		// recibiendo datos" and the list ends up empty.
		DenwaMobileLite.setIpAddress("localhost:1");
		search(withoutIM, "", true, false, false, false);
		assertEquals("Error recibiendo datos", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), names(withoutIM));
	}

	/**
	 * Carla's card has no birthday and a bare region, and offers to add a bookmark. Roberto's card
	 * shows a birthday and "(postal code) city, region", and offers to remove his bookmark.
	 * Cancelling the removal keeps the card open; confirming finishes it, and the list then shows
	 * Bookmarked "0". Adding the bookmark back makes him the only bookmarked contact again.
	 */
	@Test
	public void cardShowsFieldsAndChangesBookmarks() {
		Contacts contacts = openContacts("ana", "ana123");
		search(contacts, "", true, true, false, false);
		ContactData carla = openCard(contacts, "Carla Méndez");
		assertEquals("", ((TextView) carla.findViewById(R.id.tv_birthday)).getText().toString());
		assertEquals("Valparaíso", ((TextView) carla.findViewById(R.id.tv_stateregion)).getText().toString());
		assertEquals(View.VISIBLE, carla.findViewById(R.id.imgaddbookmarks_main).getVisibility());
		Host.back();

		ContactData roberto = openCard(contacts, "Roberto Díaz");
		assertEquals("1985-11-20", ((TextView) roberto.findViewById(R.id.tv_birthday)).getText().toString());
		assertEquals("(7510000) Santiago, RM", ((TextView) roberto.findViewById(R.id.tv_stateregion)).getText().toString());
		assertEquals(View.GONE, roberto.findViewById(R.id.imgaddbookmarks_main).getVisibility());
		Steps.click(roberto, R.id.imgremovebookmarks_main);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The negative answer changes nothing, and the card stays open.
		assertFalse(roberto.isFinishing());
		Steps.click(roberto, R.id.imgremovebookmarks_main);
		answer(DialogInterface.BUTTON_POSITIVE);
		// A confirmed removal finishes the card, and the contacts screen it asks for shows the
		// change.
		assertTrue(roberto.isFinishing());
		Contacts again = Host.follow();
		assertEquals("0", item(again, "Roberto Díaz").getBookmarked());

		ContactData card = openCard(again, "Roberto Díaz");
		Host.settle();
		assertEquals(View.VISIBLE, card.findViewById(R.id.imgaddbookmarks_main).getVisibility());
		Steps.click(card, R.id.imgaddbookmarks_main);
		answer(DialogInterface.BUTTON_POSITIVE);
		Contacts third = Host.follow();
		search(third, "", true, false, false, false);
		assertEquals(List.of("Roberto Díaz"), names(third));
	}

	/**
	 * Carla has no mail and no phone numbers, so those buttons are gone. Calling Roberto's mobile
	 * shows a toast, and the server's record of the placed call is read back as ana and must name
	 * his mobile as Destination. Mail opens a chooser that wraps ACTION_SEND.
	 */
	@Test
	public void cardCallsAndMailsTheContact() throws Exception {
		Contacts contacts = openContacts("ana", "ana123");
		search(contacts, "", false, true, false, false);
		ContactData carla = openCard(contacts, "Carla Méndez");
		assertEquals(View.GONE, carla.findViewById(R.id.btnsendmail).getVisibility());
		assertEquals(View.GONE, carla.findViewById(R.id.btnsendcallhome).getVisibility());
		assertEquals(View.GONE, carla.findViewById(R.id.btnsendcallmobile).getVisibility());
		Host.back();

		ContactData roberto = openCard(contacts, "Roberto Díaz");
		Steps.click(roberto, R.id.btnsendcallmobile);
		assertEquals("Su interno timbrará en los próximos segundos", ShadowToast.getTextOfLatestToast());
		// Asks the test server for the call record as ana; the URL names the server, and
		// Steps.ADDRESS and 80 are passed as host and port.
		RestClient placed = new RestClient("http://raltebex-pbx/dws/userapi/call?placed=offline", Steps.ADDRESS, 80, "ana", "ana123");
		placed.Execute(RequestMethod.GET);
		assertTrue(placed.getResponse().contains("\"Destination\": \"+56911112222\""));

		Steps.click(roberto, R.id.btnsendmail);
		Intent chooser = shadowOf(roberto).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent's first address must be the contact's mail.
		assertEquals("bob@raltebex.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * Subscribing from Carla's card sends carla a subscribe presence from ana and puts carla in
	 * the roster; unsubscribing from a reopened card removes her again.
	 */
	@Test
	public void imSubscriptionIsAddedAndRemoved() throws Exception {
		XMPPConnection carlaPeer = Steps.peer("carla", "carla123");
		List<String> subscribes = new ArrayList<>();
		// Registered before any action so that the subscribe isn't missed; it keeps only the
		// senders of subscribe presences.
		carlaPeer.addPacketListener(new PacketListener() {
			public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
				if (((Presence) packet).getType() == Presence.Type.subscribe)
					subscribes.add(packet.getFrom());
			}
		}, new PacketTypeFilter(Presence.class));
		Contacts contacts = openContacts("ana", "ana123");
		search(contacts, "carla", false, true, false, false);
		ContactData card = openCard(contacts, "Carla Méndez");
		assertEquals(View.GONE, card.findViewById(R.id.imgunsuscribe_main).getVisibility());
		Steps.click(card, R.id.imgsuscribe_main);
		answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> subscribes.contains("ana@raltebex-pbx"));
		assertTrue(DenwaMobileLite.getXMPPService().IsInRoster("carla@raltebex-pbx"));

		Contacts again = Host.follow();
		ContactData card2 = openCard(again, "Carla Méndez");
		Steps.click(card2, R.id.imgunsuscribe_main);
		answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> !DenwaMobileLite.getXMPPService().IsInRoster("carla@raltebex-pbx"));
		carlaPeer.disconnect();
	}

	/**
	 * The add button opens Contact_form. Its options menu, built on a RoboMenu, must return true
	 * and hold the settings item titled by R.string.menu_settings.
	 */
	@Test
	public void addButtonOpensFormWithItsMenu() {
		Contacts contacts = openContacts("ana", "ana123");
		Steps.click(contacts, R.id.addcontact_button);
		Contact_form form = Host.follow();
		assertNotNull(form.findViewById(R.id.et_name));
		RoboMenu menu = new RoboMenu(form);
		assertTrue(form.onCreateOptionsMenu(menu));
		assertEquals(form.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
	}
}
