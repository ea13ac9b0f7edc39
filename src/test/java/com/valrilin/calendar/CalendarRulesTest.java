/*
 * Checks the pieces the calendar rests on without opening its screens. An UpcomingShow is parsed
 * with Gson from JSON shaped like Trakt's, stored through the content provider and read back.
 * UpcomingFragment's week start dates are checked against the current time. Utils' day differences
 * and its vote and rating texts are checked with fixed dates and numbers, so those results do not
 * depend on today.
 */
package com.valrilin.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.Gson;
import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.UI.Fragments.Tablet.CalendarFragment;
import com.valrilin.UI.Fragments.UpcomingFragment;
import com.valrilin.Utils.Utils;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules the calendar rests on: stored air times, the week pages, and the day and rating texts. */
public class CalendarRulesTest extends AppTest {

    /**
     * Date and time with milliseconds and a numeric zone offset such as +0000.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    @Test
    public void airsAtSurvivesTheCalendarTable() throws Exception {
        // airs_at is in UTC, the episode is 1x8 and the show's network is AMC; all three are
        // checked after the round trip through the table.
        String json = "{\"airs_at\":\"2026-12-17T21:00:00.000Z\",\"episode\":{\"season\":1,\"number\":8,\"title\":\"Perigee\","
                + "\"images\":{\"screenshot\":{}}},\"show\":{\"title\":\"The Orbit Club\",\"network\":\"AMC\",\"year\":2025,"
                + "\"rating\":7.1,\"votes\":845,\"images\":{\"poster\":{\"thumb\":\"http://p/t.jpg\"}}}}";
        UpcomingShow show = new Gson().fromJson(json, UpcomingShow.class);
        // toContentValues turns the parsed show into the Upcoming table's row.
        App.getInstance().getContentResolver().insert(DataProviderContract.Upcoming.CONTENT_URI, show.toContentValues());

        try (Cursor c = App.getInstance().getContentResolver().query(DataProviderContract.Upcoming.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            UpcomingShow back = UpcomingShow.fromCursor(c);
            // Both sides become milliseconds, so the test compares instants: any stored string
            // naming the same moment passes.
            assertEquals(Utils.getTimeInMillis(PATTERN, "2026-12-17T21:00:00.000+0000"), Utils.getTimeInMillis(PATTERN, back.getAirs_at()));
            assertEquals("1x8 Perigee", back.getEpisode().getSeason() + "x" + back.getEpisode().getNumber() + " " + back.getEpisode().getTitle());
            assertEquals("AMC", back.getShow().getNetwork());
        }
    }

    @Test
    public void theWeekPagesStartOnConsecutiveSundaysAtMidnight() {
        UpcomingFragment calendar = new UpcomingFragment();
        // getStartDate(n) is the start of page n: 0 is last week, 1 this week, 2 next week.
        long thisWeek = calendar.getStartDate(1);
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(thisWeek);
        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // A whole number of minutes, so neither seconds nor milliseconds are left over.
        assertEquals(0, thisWeek % 60000);
        assertEquals(0, start.get(Calendar.MINUTE));
        // The current time must lie within [thisWeek, thisWeek + 604,800,000 ms), the seven days
        // that start at thisWeek.
        assertTrue(thisWeek <= now && now - thisWeek < 7 * 86400000L);
        assertEquals(thisWeek, Utils.addDays(calendar.getStartDate(0), 7));
        assertEquals(Utils.addDays(thisWeek, 7), calendar.getStartDate(2));
        // The tablet CalendarFragment must agree with UpcomingFragment on where this week starts.
        assertEquals(thisWeek, new CalendarFragment().getStartDate(1));
    }

    @Test
    public void dayDifferencesCrossTheYear() {
        // Months are zero-based constants here, and all three dates fall at midnight.
        Calendar dec30 = new GregorianCalendar(2023, Calendar.DECEMBER, 30);
        Calendar dec31 = new GregorianCalendar(2023, Calendar.DECEMBER, 31);
        Calendar jan2 = new GregorianCalendar(2024, Calendar.JANUARY, 2);
        // Dec 30 to Jan 2 is three days (the 31st, the 1st and the 2nd); swapping the arguments
        // gives -3, so the sign follows their order.
        assertEquals(3, Utils.daysDiff(dec30, jan2));
        assertEquals(-3, Utils.daysDiff(jan2, dec30));
        // isTomorrow(a, b) holds when a is the day after b; isYesterday is the reverse.
        assertTrue(Utils.isTomorrow(dec31, dec30));
        assertFalse(Utils.isTomorrow(dec30, dec31));
        assertTrue(Utils.isYesterday(dec30, dec31));
        assertFalse(Utils.isYesterday(dec31, dec30));
    }

    @Test
    public void votesAndRatingsAreShortened() {
        assertEquals("999", Utils.getVotes(999));
        assertEquals("1.5K", Utils.getVotes(1500));
        assertEquals("2K", Utils.getVotes(2000));
        // 1999 must round up to "2K" and must not be cut down to "1.9K".
        assertEquals("2K", Utils.getVotes(1999));
        // 8.26 on a ten-point scale is 82.6 percent, which rounds to "83%".
        assertEquals("83%", Utils.getRate(8.26f));
    }
}
