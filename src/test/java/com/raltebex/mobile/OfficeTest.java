/*
 * Robolectric tests open the messages, say-it, calls and agenda screens from a logged-in main
 * menu. They compare the list rows with data expected from the raltebex-pbx server. The helpers
 * rows and icon build each adapter row with getView and read its texts or the resource id its
 * drawable was created from. open clicks a menu button and follows the activity it starts. Tests
 * whose expected times depend on the clock set the default zone to SUMMER_TIME, and tearDown puts
 * the zone back and closes Host.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voicemail and fax, say-its, today's calls, today's agenda. */
@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
	/**
	 * Formatted once, when the class loads, with the default zone in force then; it is the date
	 * prefix of every expected timestamp.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/** UTC as summer time: a zone one hour behind UTC that is on summer time (one hour more) all year. */
	private static final TimeZone SUMMER_TIME = new SimpleTimeZone(-3600000, "UTC-1 summer", Calendar.JANUARY, 1, 0, 0,
			Calendar.DECEMBER, 31, 0, 82800000);

	@After
	public void tearDown() {
		Host.close();
		// Passing null restores the JVM's original default zone, undoing the SUMMER_TIME set by
		// some tests.
		TimeZone.setDefault(null);
	}

	/** Each row of a list, as the texts of the given views joined by " | ". */
	static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<>();
		// getView(i, null, list) builds a new row for each position, so no layout pass is needed.
		// A missing adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder();
			// The separator depends on the builder already holding text. An empty first text
			// therefore joins the next one without " | ".
			for (int id : ids)
				text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
			rows.add(text.toString());
		}
		return rows;
	}

	static int icon(ListView list, int position, int id) {
		// A new row is built for position, and its image's drawable is mapped back to the resource
		// id it was created from, so it can be compared with R.drawable constants.
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(id);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static <T extends android.app.Activity> T open(MainMenu menu, int button) {
		// The activity type T comes from the caller's variable, so a button that opens another
		// screen fails with a cast error at the caller.
		Steps.click(menu, button);
		return Host.follow();
	}

	@Test
	public void voicemailPlaysFaxOpensAndMessagesAreDeleted() throws Exception {
		MainMenu menu = Steps.login("ana", "ana123");
		Messages messages = open(menu, R.id.messaging_img);
		ListView list = (ListView) messages.findViewById(R.id.listview);
		// Only the first row is checked with its date and size; rows 1 and 2 are checked by sender
		// alone.
		assertEquals(List.of("202 | " + TODAY + " 00:10:00 | 7 KB", "+56977778888", "225550102"),
				List.of(rows(list, R.id.msgfrom, R.id.msgdate, R.id.msgsize).get(0), rows(list, R.id.msgfrom).get(1),
						rows(list, R.id.msgfrom).get(2)));
		// Row 0 is a new voicemail, row 1 an old one and row 2 a new fax in PDF.
		assertEquals(R.drawable.voicemailnew, icon(list, 0, R.id.msgicon));
		assertEquals(R.drawable.voicemail, icon(list, 1, R.id.msgicon));
		assertEquals(R.drawable.pdfnew, icon(list, 2, R.id.msgicon));

		// Clicking the first voicemail must load its wav file under the Old box into mediaPlayer,
		// play it and show playerInfo. The stop button hides that dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.settle();
		assertEquals(DataSource.toDataSource("http://raltebex-pbx/dws/files/ana/voicemail/Old/msg0002.wav"),
				shadowOf(messages.mediaPlayer).getDataSource());
		assertTrue(messages.mediaPlayer.isPlaying());
		assertTrue(messages.playerInfo.isShowing());
		messages.playerInfo.findViewById(R.id.stopbutton).performClick();
		assertFalse(messages.playerInfo.isShowing());

		// A fax row does not play anything; it starts a VIEW intent on the PDF's address.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Intent fax = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fax.getAction());
		assertEquals("http://raltebex-pbx/dws/files/ana/fax/Old/fax0001.pdf", fax.getDataString());
		Host.back();

		Messages again = open(menu, R.id.messaging_img);
		ListView reloaded = (ListView) again.findViewById(R.id.listview);
		// After the screen is reopened, rows 0 and 2 show the icons without "new", so opening a
		// message changes how it is listed.
		assertEquals(R.drawable.voicemail, icon(reloaded, 0, R.id.msgicon));
		assertEquals(R.drawable.pdf, icon(reloaded, 2, R.id.msgicon));
		assertTrue(reloaded.getOnItemLongClickListener().onItemLongClick(reloaded, null, 1, 0)); // no click follows
		// The negative button keeps all three rows. The second long press and the positive button
		// delete row 1, which leaves two rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertEquals(3, reloaded.getAdapter().getCount());
		reloaded.getOnItemLongClickListener().onItemLongClick(reloaded, null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		ListView left = (ListView) again.findViewById(R.id.listview);
		assertEquals(List.of("202", "225550102"), rows(left, R.id.msgfrom));

		// A separate client deletes the fax by the name held in adapter item 1 while the screen
		// still lists it. Clicking that row must then show the error toast and start no viewer.
		RestClient other = new RestClient("http://raltebex-pbx/dws/userapi/message", Steps.ADDRESS, 80, "ana", "ana123");
		other.AddParam("type", "fax");
		other.AddParam("box", "Old");
		other.AddParam("msg", ((Message) left.getAdapter().getItem(1)).getName());
		other.Execute(RequestMethod.DELETE); // the fax goes from another client
		left.performItemClick(left.getAdapter().getView(1, null, left), 1, 0);
		assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void sayitsShowAgesAndTakeNewOnes() {
		// SUMMER_TIME's raw offset, -3,600,000 ms, is one hour behind UTC. Its summer time adds an
		// hour and ends at 82,800,000 ms, which is 23:00 on 31 December. The wall clock therefore
		// matches UTC almost all year.
		TimeZone.setDefault(SUMMER_TIME);
		Sayits sayits = open(Steps.login("ana", "ana123"), R.id.sayit_img);
		ListView list = (ListView) sayits.findViewById(R.id.listviewsayit);
		List<String> rows = rows(list, R.id.t_sayit_contact, R.id.t_sayit_text, R.id.t_sayit_hour);
		// The newest say-it's age depends on when the test runs, so only its form is matched: a
		// number of minutes.
		assertTrue(rows.get(0), rows.get(0).matches("Roberto Díaz \\| Reunión de soporte a las 16:00 \\| \\d+ minutos atrás"));
		assertEquals(List.of("Carla Méndez | Cierre de mes listo | hace cerca de una hora",
				"Ana López | Nuevo cliente en Valparaíso | hace una hora",
				"Roberto Díaz | Servidor actualizado | 5 horas atrás",
				"Carla Méndez | Inventario anual | hace un día",
				"Ana López | Bienvenidos al nuevo sistema | 5 días atrás"), rows.subList(1, 6));

		// A say-it posted with the button must come first, aged less than a minute. Enter in the
		// text field must post the next one the same way.
		EditText text = (EditText) sayits.findViewById(R.id.etsayit);
		text.setText("Probando el sistema");
		Steps.click(sayits, R.id.btsayit);
		assertEquals("Ana López | Probando el sistema | hace menos de un minuto",
				rows((ListView) sayits.findViewById(R.id.listviewsayit), R.id.t_sayit_contact, R.id.t_sayit_text, R.id.t_sayit_hour).get(0));
		text.setText("Otro más");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertEquals("Otro más", rows((ListView) sayits.findViewById(R.id.listviewsayit), R.id.t_sayit_text).get(0));
	}

	@Test
	public void todaysCallsNewestFirstWithPlacedCall() {
		// carla first calls ana's office from her contact card, so ana's call list has a fresh
		// missed call from carla and carla's list has a placed call.
		Contacts contacts = ContactsTest.openContacts("carla", "carla123");
		ContactsTest.search(contacts, "ana", false, true, false, false);
		Steps.click(ContactsTest.openCard(contacts, "Ana López"), R.id.btnsendcalloffice);
		Host.close();

		Calls calls = open(Steps.login("ana", "ana123"), R.id.calls_img);
		ListView list = (ListView) calls.findViewById(R.id.listviewcalls);
		List<String> rows = rows(list, R.id.t_call_info, R.id.t_call_date);
		rows.removeIf(row -> row.contains("+56911112222")); // placed by another test
		assertEquals(List.of("Carla Méndez <203> | " + TODAY + " 00:40:00", "Roberto Díaz <202> | " + TODAY + " 00:22:05",
				"+56977778888 | " + TODAY + " 00:06:00"), rows);
		List<String> all = rows(list, R.id.t_call_info);
		// The indexes come from the unfiltered list, so they still match adapter positions after
		// rows were removed from the other list.
		View missed = list.getAdapter().getView(all.indexOf("Carla Méndez <203>"), null, list);
		assertEquals(View.VISIBLE, missed.findViewById(R.id.imgcall_missed).getVisibility());
		assertEquals(View.INVISIBLE, missed.findViewById(R.id.imgcall_placed).getVisibility());
		View received = list.getAdapter().getView(all.indexOf("+56977778888"), null, list);
		assertEquals(View.VISIBLE, received.findViewById(R.id.imgcall_received).getVisibility());

		// In carla's own list the newest row is the call she placed, with the placed icon shown.
		Calls carlas = open(Steps.login("carla", "carla123"), R.id.calls_img);
		ListView placed = (ListView) carlas.findViewById(R.id.listviewcalls);
		assertEquals("Ana López <201>", rows(placed, R.id.t_call_info).get(0));
		assertEquals(View.VISIBLE, placed.getAdapter().getView(0, null, placed).findViewById(R.id.imgcall_placed).getVisibility());
	}

	@Test
	public void failedCallListIsReported() {
		MainMenu menu = Steps.login("ana", "ana123");
		// Changing the address after login makes the call list request fail, which must show the
		// error toast.
		DenwaMobileLite.setIpAddress("localhost:1");
		open(menu, R.id.calls_img);
		assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void todaysAgendaByBeginTime() {
		TimeZone.setDefault(SUMMER_TIME);
		Agendas agendas = open(Steps.login("ana", "ana123"), R.id.agenda_img);
		// The day header uses the "dd MMM yyyy" pattern in the default locale and zone.
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()),
				((TextView) agendas.findViewById(R.id.agendaday)).getText().toString());
		ListView list = (ListView) agendas.findViewById(R.id.listviewagendas);
		assertEquals(List.of("00:30 | Revisar correo", "09:30 | Llamar a proveedor", "11:45 | Enviar cotización",
				"15:00 | Comité de ventas"), rows(list, R.id.t_agenda_hour, R.id.t_agenda_title));
		// Row i must show type icon i. Row 1, a call, also keeps its note icon INVISIBLE rather
		// than GONE.
		int[] shown = { R.id.imgagendatype_note, R.id.imgagendatype_call, R.id.imgagendatype_task, R.id.imgagendatype_meeting };
		for (int i = 0; i < shown.length; i++)
			assertEquals(View.VISIBLE, list.getAdapter().getView(i, null, list).findViewById(shown[i]).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgagendatype_note).getVisibility());
	}
}
