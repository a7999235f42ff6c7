/*
 * Plain JUnit tests, without Robolectric, check how the Call, Agenda and Contact records shown in
 * the lists sort, and the values they derive.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The order and the derived values of the records that the lists show. */
public class RecordsTest {

	private static Call call(String connect, String duration) {
		Call c = new Call();
		c.setConnectTime(connect);
		c.setDuration(duration);
		return c;
	}

	@Test
	public void callsSortByConnectTimeAndEndAfterTheirDuration() {
		List<Call> calls = new ArrayList<>(List.of(call("2026-12-17 09:00:00", "5"), call("2026-12-17 23:59:30", "45"),
				call("2026-12-16 23:00:00", "0")));
		// The reverse order puts the latest connect time first.
		Collections.sort(calls, Collections.reverseOrder());
		assertEquals("2026-12-17 23:59:30", calls.get(0).getConnectTime());
		assertEquals("2026-12-16 23:00:00", calls.get(2).getConnectTime());
		// 23:59:30 plus 45 seconds rolls over to 00:00:15 on the next day.
		assertEquals("2026-12-18 00:00:15", calls.get(0).getConnectimePlusSeconds(45));
		// Only the connect time is compared, so durations 1 and 9 compare equal.
		assertEquals(0, call("2026-12-17 09:00:00", "1").compareTo(call("2026-12-17 09:00:00", "9")));
	}

	@Test
	public void agendaSortsByBeginTimeAndShowsItsHour() throws Exception {
		// Begin times are in seconds. 09:05 in the default zone, plus 0, 60 and 3600 seconds,
		// sorts to 09:05, 09:06 and 10:05. An Agenda with no begin time gives an empty hour.
		long nine = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-17 09:05").getTime() / 1000;
		List<Agenda> entries = new ArrayList<>();
		for (long begin : new long[] { nine + 3600, nine, nine + 60 }) {
			Agenda a = new Agenda();
			a.setBeginTime(begin);
			entries.add(a);
		}
		Collections.sort(entries);
		assertEquals(List.of("09:05", "09:06", "10:05"),
				List.of(entries.get(0).getHour(), entries.get(1).getHour(), entries.get(2).getHour()));
		assertEquals("", new Agenda().getHour());
	}

	@Test
	public void contactsTreatNullTextAsEmptyAndSortByNameCaseSensitively() {
		Contact c = new Contact();
		c.setCompleteName("null");
		c.setContactId(null);
		// The text "null" reads back as "", and a null id reads back as 0.
		assertEquals("", c.getCompleteName());
		assertEquals(0, c.getContactId());
		assertEquals(0, c.getPresenceStatus());
		List<Contact> list = new ArrayList<>();
		for (String name : new String[] { "amy", "Zed", "Ann" }) {
			Contact n = new Contact();
			n.setCompleteName(name);
			list.add(n);
		}
		Collections.sort(list);
		// Names sort case-sensitively, so upper-case names come before lower-case ones: "Ann",
		// "Zed", "amy".
		assertEquals(List.of("Ann", "Zed", "amy"),
				List.of(list.get(0).getCompleteName(), list.get(1).getCompleteName(), list.get(2).getCompleteName()));
	}
}
