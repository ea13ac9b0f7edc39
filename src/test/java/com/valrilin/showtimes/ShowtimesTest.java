/*
 * Tests the showtimes screen: searching a place, the theater spinner that filters the grid, pull
 * to refresh, location from the empty screen's button, failed searches, and the HTML parser of
 * ShowtimesService. setUp opens the screen from drawer row 3 and keeps its fragment, grid and
 * spinner in fields. search sets the query on the fragment's private SearchView, and runSearch
 * runs the queued service and waits until the stored rows, spinner and grid agree. rows and
 * spinner turn the UI into strings for the asserts, and the service's methods are reached by
 * reflection.
 */
package com.valrilin.showtimes;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.Service.ShowtimesService;
import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.UI.Fragments.ShowtimesFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowtimesTest extends AppTest {

    /**
     * Set again by setUp before each test, and read by the helpers.
     */
    private MainActivity activity;
    private ShowtimesFragment showtimes;
    private GridView grid;
    private Spinner theaters;

    @Before
    public void setUp() throws Exception {
        activity = launchMain();
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle();
        // The options menu is rebuilt and the looper run again once the showtimes fragment is in
        // place, before its views are read.
        activity.invalidateOptionsMenu();
        idle();
        showtimes = (ShowtimesFragment) activity.getSupportFragmentManager().findFragmentByTag(ShowtimesFragment.class.getName());
        grid = (GridView) showtimes.getView().findViewById(R.id.gridShowtimes);
        theaters = (Spinner) showtimes.getView().findViewById(R.id.spinner_cinemas);
    }

    /**
     * rowsExpected is the number of rows stored for the search, for example 4 for Springfield. The
     * grid then shows more rows than that, because theater headers are added.
     */
    private void runSearch(int rowsExpected) throws Exception {
        runNextService(ShowtimesService.class);
        waitFor(() -> count(DataProviderContract.Showtimes.URI, null) == rowsExpected);
        // Android tells the observers of "showtimes/distinct" about a change to "showtimes" too;
        // Robolectric's resolver tells only those of the URI and its ancestors.
        App.getInstance().getContentResolver().notifyChange(
                android.net.Uri.withAppendedPath(DataProviderContract.Showtimes.URI, "distinct"), null);
        // The spinner also counts "All Theathers", so more than one item means at least one
        // theater has loaded.
        waitFor(() -> theaters.getCount() > 1 && grid.getAdapter().getCount() > 0);
    }

    private void search(String place) throws Exception {
        // The SearchView is a private field of the fragment, so reflection reads it. setQuery with
        // submit true sends the query as a submit from the keyboard would.
        Field field = ShowtimesFragment.class.getDeclaredField("mSearchViewAction");
        field.setAccessible(true);
        ((SearchView) field.get(showtimes)).setQuery(place, true);
    }

    /**
     * A row with a theaterName view is a header and becomes "# name". Any other row becomes "title
     * | duration | sessions". Each row is built fresh, with a null convertView.
     */
    private List<String> rows() {
        ListAdapter adapter = grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, grid);
            TextView theater = (TextView) row.findViewById(R.id.theaterName);
            rows.add(theater != null ? "# " + theater.getText()
                    : ((TextView) row.findViewById(R.id.movieTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.movieDuration)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.movieSessions)).getText());
        }
        return rows;
    }

    /**
     * Items are cast to String, and the first is the "All Theathers" entry.
     */
    private List<String> spinner() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < theaters.getCount(); i++) items.add((String) theaters.getItemAtPosition(i));
        return items;
    }

    @Test
    public void searchingAPlaceShowsItsTheatersAndSessions() throws Exception {
        search("Springfield");
        runSearch(4);

        assertEquals(Arrays.asList("All Theathers", "Grand Cinema", "Riverside Screens"), spinner());
        List<String> rows = rows();
        assertEquals("# Grand Cinema", rows.get(0));
        // trim drops the space the sessions text ends with, as the parser test shows ("19:00 ").
        assertEquals("Northern Lights | 1hr 52min - Rated PG-13 - Drama | Today - 14:00 16:30 21:00", rows.get(1).trim());
        // From the 4 stored rows: a header at 0, three Grand Cinema movies, a header at 4 and one
        // Riverside movie, six rows in all.
        assertEquals(6, rows.size());
        assertEquals("# Riverside Screens", rows.get(4));
    }

    @Test
    public void aTheaterInTheSpinnerShowsOnlyItsMoviesWithoutHeaders() throws Exception {
        search("Springfield");
        runSearch(4);
        // Position 2 is Riverside Screens. A single theater shows its movie rows without the
        // header, here one row.
        theaters.setSelection(2);
        waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith("The Quiet Harbor | "));

        // Back at position 0, all theaters show again: the six rows with headers.
        theaters.setSelection(0);
        waitFor(() -> rows().size() == 6);
    }

    @Test
    public void pullToRefreshRepeatsTheLastSearch() throws Exception {
        search("Springfield");
        runSearch(4);
        // The refresh queues another ShowtimesService intent, which must carry the last query.
        pullToRefresh(showtimes.getView().findViewById(R.id.swipe_refresh));
        Intent again = runNextService(ShowtimesService.class);
        assertEquals("Springfield", again.getStringExtra("query"));
    }

    @Test
    public void theEmptyScreensButtonUsesTheDeviceLocation() throws Exception {
        LocationManager locations = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the button press, so the simulated fix below has
        // a provider to come from.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        showtimes.getView().findViewById(R.id.okBtn).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(43.41);
        here.setLongitude(-85.59);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        idle();
        // The place found from these coordinates stores 2 rows, all at one theater.
        runSearch(2);

        assertEquals(Arrays.asList("All Theathers", "Lakeside Odeon"), spinner());
    }

    @Test
    public void anUnknownPlaceKeepsTheStoredRowsAndShowsThemAgain() throws Exception {
        search("Springfield");
        runSearch(4);
        // Atlantis gives no results. The refresh indicator must stop and the grid return to full
        // opacity, while the 4 stored rows and their 6 grid rows stay.
        search("Atlantis");
        runNextService(ShowtimesService.class);
        SwipeRefreshLayout indicator = (SwipeRefreshLayout) showtimes.getView().findViewById(R.id.swipe_refresh);
        eventually(false, indicator::isRefreshing);
        eventually(1f, grid::getAlpha);
        assertEquals(4, count(DataProviderContract.Showtimes.URI, null));
        assertEquals(6, rows().size());
    }

    @Test
    public void aSecondSearchBeforeTheFirstAnswerKeepsEachDaysRows() throws Exception {
        ShowtimesService service = Robolectric.buildService(ShowtimesService.class).create().get();
        // onHandleIntent is protected on IntentService, so reflection calls it, once for date 0
        // and once for date 1, before anything is read. The second call must not remove the first
        // day's 4 rows.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int date = 0; date < 2; date++) {
            handle.invoke(service, new Intent().putExtra("query", "Springfield").putExtra("date", date));
        }
        eventually(Arrays.asList(4, 4), () -> Arrays.asList(count(DataProviderContract.Showtimes.URI, "date = 0"),
                count(DataProviderContract.Showtimes.URI, "date = 1")));
    }

    @Test
    public void theParserReadsTheLeftColumnFirstAndOnlyDirectSessions() throws Exception {
        // In the markup the right column comes before the left, yet ordered by _id the Left movie
        // is stored first. The nested span is not a separate session: its text x joins the outer
        // span's, giving "x18:00". Each session is followed by a space.
        String page = "<div id=\"movie_results\"><div class=\"theater\"><div class=\"desc\"><h2><a>T</a></h2><div>Addr</div></div>"
                + "<div class=\"showtimes\"><div class=\"show_right\"><div class=\"movie\"><div class=\"name\"><a>Right</a></div>"
                + "<span class=\"info\">1hr</span><div class=\"times\"><span>20:00</span></div></div></div>"
                + "<div class=\"show_left\"><div class=\"movie\"><div class=\"name\"><a>Left</a></div><span class=\"info\">2hr</span>"
                + "<div class=\"times\"><span><span>x</span>18:00</span> <span>19:00</span></div></div></div></div></div></div>";
        parse(page);
        List<String> stored = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(DataProviderContract.Showtimes.URI,
                new String[]{"movie", "sessions", "theater", "theaterAddress"}, null, null, "_id")) {
            while (c.moveToNext()) stored.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        }
        assertEquals(Arrays.asList("Left|x18:00 19:00 |T|Addr", "Right|20:00 |T|Addr"), stored);
    }

    @Test
    public void aPageWithoutResultsIsRefused() throws Exception {
        try {
            // A page without movie_results must make parseResponse throw. Reflection wraps that in
            // InvocationTargetException, whose cause is checked.
            parse("<p>No showtimes</p>");
            // Reached only if parseResponse returned normally. AssertionError is not caught below,
            // so it ends the test.
            throw new AssertionError("accepted");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }

    /**
     * Wraps the markup in html and body, and calls the private parseResponse on a newly created
     * service with 0 as its int argument.
     */
    private static void parse(String page) throws Exception {
        ShowtimesService service = Robolectric.buildService(ShowtimesService.class).create().get();
        Method parse = ShowtimesService.class.getDeclaredMethod("parseResponse", String.class, int.class);
        parse.setAccessible(true);
        parse.invoke(service, "<html><body>" + page + "</body></html>", 0);
    }
}
