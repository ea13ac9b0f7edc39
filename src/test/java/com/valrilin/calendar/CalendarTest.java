package com.valrilin.calendar;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.widget.RemoteViewsService;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrilin.AppTest;
import com.valrilin.TestSupport;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.BusEvents.UpcomingShowsFinishedEvent;
import com.valrilin.Domain.Jobs.GetUpcomingShowsJob;
import com.valrilin.Domain.StatusCode;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.Domain.OAauth.OAuth2Helper;
import com.valrilin.Domain.OAauth.OAuthAccessTokenActivity;
import com.valrilin.Domain.Service.CalendarUpdateService;
import com.valrilin.R;
import com.valrilin.UI.Widgets.CalendarAppWidgetProvider;
import com.valrilin.UI.Widgets.CalendarWidgetService;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.UI.Fragments.UpcomingFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CalendarTest extends AppTest {

    /**
     * Set by setUp for each test; the helpers find views and capture started activities through
     * it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launchMain();
    }

    /**
     * Taps drawer row 2, the calendar, and finds the fragment by its class-name tag. The result is
     * null if no fragment carries that tag.
     */
    private UpcomingFragment openCalendar() throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        return (UpcomingFragment) activity.getSupportFragmentManager().findFragmentByTag(UpcomingFragment.class.getName());
    }

    /**
     * Taps the sign-in button on the calendar's empty screen, then builds the sign-in activity
     * from the intent it started for a result. It feeds that activity's WebView a finished page at
     * the given redirect URL and waits until the activity finishes. Last, it hands the activity's
     * result code back to the main screen and idles so the calendar can react.
     */
    private OAuthAccessTokenActivity redirectSignIn(UpcomingFragment calendar, String redirect) throws Exception {
        calendar.getView().findViewById(R.id.okBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class, request.intent).setup().get();
        // The sign-in screen's content view has the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        waitFor(signIn::isFinishing);
        // Only the result code is passed on; the data intent is empty.
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(), new Intent());
        idle();
        return signIn;
    }

    @Test
    public void signingInExchangesTheRedirectsCodeAndShowsTheCalendar() throws Exception {
        UpcomingFragment calendar = openCalendar();
        // Before sign-in, the calendar shows its empty layout and hides the filter menu item.
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.emptyLayout).getVisibility());
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.filter).isVisible());

        // The code comes from the stub's authorize page, so the stub accepts it when the app
        // exchanges it for a token.
        OAuthAccessTokenActivity signIn = redirectSignIn(calendar, "https://localhost/?code=" + authorizationCode());

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(App.getInstance().hasAccessToken());
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.pager).getVisibility());
        assertTrue(menu.findItem(R.id.filter).isVisible());
        // A new OAuth2Helper on the same preferences stands in for the app after a restart, so the
        // credential must have been stored, not only held in memory.
        OAuth2Helper afterRestart = new OAuth2Helper(PreferenceManager.getDefaultSharedPreferences(App.getInstance()));
        assertNotNull(afterRestart.loadCredential().getAccessToken());
    }

    @Test
    public void anErrorRedirectOrARefusedCodeCancelsAndStoresNothing() throws Exception {
        UpcomingFragment calendar = openCalendar();
        // Two failure redirects, one with an error and one with a code the stub never issued. Each
        // must end in RESULT_CANCELED with no stored credential.
        for (String redirect : new String[]{"https://localhost/?error=access_denied", "https://localhost/?code=unknown"}) {
            OAuthAccessTokenActivity signIn = redirectSignIn(calendar, redirect);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
            assertFalse(App.getInstance().hasAccessToken());
            assertNull(App.getInstance().getOAuth2Helper().loadCredential());
        }
    }

    @Test
    public void theCalendarFetchesTheShowsAndGroupsThisWeekByDay() throws Exception {
        signIn();
        UpcomingFragment calendar = openCalendar();
        // The test waits for rows first and then for a toast, and the toast must be the success
        // text.
        waitFor(() -> count(DataProviderContract.Upcoming.CONTENT_URI, null) > 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Updated ;)", ShadowToast.getTextOfLatestToast());

        // The query covers this week's page: [start, start + 604,800,000 ms), ordered by airs_at
        // and formatted like the rows, for example "1x8 Perigee".
        long start = calendar.getStartDate(1);
        List<String> expected = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(DataProviderContract.Upcoming.CONTENT_URI, null,
                "airs_at >= " + start + " AND airs_at < " + (start + 7 * 86400000L), null, "airs_at")) {
            while (c.moveToNext()) {
                expected.add(c.getInt(c.getColumnIndex("ep_season")) + "x" + c.getInt(c.getColumnIndex("ep_number"))
                        + " " + c.getString(c.getColumnIndex("ep_title")));
            }
        }
        // Rules out a trivial pass in which both lists are empty because no stub show falls in
        // this week.
        assertFalse(expected.isEmpty());
        // Page 1 fills through a loader, so the check is repeated while the looper runs.
        eventually(expected, () -> episodesOnPage(calendar, 1, R.id.episode));
    }

    /**
     * Signs in, opens the calendar and waits until the first fetch has stored the shows and shown
     * its success toast.
     */
    private UpcomingFragment openCalendarWithShows() throws Exception {
        signIn();
        UpcomingFragment calendar = openCalendar();
        waitFor(() -> "Updated ;)".equals(ShadowToast.getTextOfLatestToast()));
        return calendar;
    }

    /**
     * Pulls to refresh the first page fragment the child manager lists. Clearing the toasts first
     * means the wait sees only this refresh's toast.
     */
    private void refreshCalendar(UpcomingFragment calendar) throws Exception {
        android.support.v4.app.Fragment page = calendar.getChildFragmentManager().getFragments().get(0);
        ShadowToast.reset();
        TestSupport.pullToRefresh(page.getView().findViewById(R.id.swipe_container));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Counts the stub's logged calendar requests; the difference between two counts is the number
     * of fetches made between them.
     */
    private static long calendarRequests() throws Exception {
        return stubs().requests().stream().filter(r -> r.startsWith("GET /calendars/shows/")).count();
    }

    @Test
    public void anEmptyWeekAsksTraktOnceAndAPullAsksAgain() throws Exception {
        signIn();
        // The stub now answers with an empty calendar; the count is taken before the screen opens,
        // so its first fetch is counted.
        stubs().setTraktCalendarEmpty(true);
        long before = calendarRequests();
        UpcomingFragment calendar = openCalendar();
        waitFor(() -> "Updated ;)".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // An empty week must cause exactly one request and one toast, with no rows on page 1.
        assertEquals(1, calendarRequests() - before);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(new ArrayList<String>(), episodesOnPage(calendar, 1, R.id.episode));

        refreshCalendar(calendar);
        idle();
        // The pull makes a second request. The toast count is 1 again because refreshCalendar
        // reset the count before the pull.
        assertEquals(2, calendarRequests() - before);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRevokedTokenAsksToSignInAgainAndKeepsTheShows() throws Exception {
        UpcomingFragment calendar = openCalendarWithShows();
        int rows = count(DataProviderContract.Upcoming.CONTENT_URI, null);
        // Revoked tokens make the refresh fail authentication at the stub.
        stubs().revokeTokens();
        refreshCalendar(calendar);

        assertEquals("It seems there's a problem with your authentication, please sign in again.",
                ShadowToast.getTextOfLatestToast());
        // The failed refresh must keep the stored shows and show the page's sign-in prompt in
        // topContainer.
        assertEquals(rows, count(DataProviderContract.Upcoming.CONTENT_URI, null));
        android.support.v4.app.Fragment page = calendar.getChildFragmentManager().getFragments().get(0);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.topContainer).getVisibility());

        // The sign-in screen clears the credential; backing out of it leaves the app signed out.
        page.getView().findViewById(R.id.signInBtn).performClick();
        // The sign-in button starts the sign-in screen for a result, which is built from that
        // intent and then backed out of with a cancel.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class, request.intent).setup().get();
        signIn.onBackPressed();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(App.getInstance().hasAccessToken());
    }

    @Test
    public void theUpcomingViewEndsWhereNextWeekStartsAndAnEmptyWeekShowsNoOldEpisodes() throws Exception {
        // The clock format is stored before the calendar opens, so its rows are formatted with it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("clock_format", "1").commit();
        UpcomingFragment calendar = openCalendarWithShows();
        // Next Sunday's midnight, the start of page 2. Rows before this week's start are then
        // deleted, so last week has nothing stored.
        long nextSunday = calendar.getStartDate(2);
        App.getInstance().getContentResolver().delete(DataProviderContract.Upcoming.CONTENT_URI, "airs_at < ?",
                new String[]{String.valueOf(calendar.getStartDate(1))});
        // One second before next Sunday is 23:59:59 on Saturday, still this week; five minutes
        // after it is 00:05 on Sunday, next week.
        insertEpisode(nextSunday - 1000, 1, "Late Saturday");
        insertEpisode(nextSunday + 5 * 60000, 2, "Early Sunday");

        // Builds the popup menu that choose reaches into; choose needs it to exist.
        calendar.createPopupMenu(activity.findViewById(R.id.main_content));
        choose(calendar, R.id.upcoming);
        // In the upcoming view, page 0 must hold the Saturday episode and page 1 the Sunday one.
        eventually(true, () -> episodesOnPage(calendar, 0, R.id.episode).contains("9x1 Late Saturday"));
        eventually(true, () -> episodesOnPage(calendar, 1, R.id.episode).contains("9x2 Early Sunday"));
        // The 24-hour clock shows five past midnight as 0:05.
        int earlySunday = episodesOnPage(calendar, 1, R.id.episode).indexOf("9x2 Early Sunday");
        // The date row joins the air time and the network.
        assertEquals("0:05 on AMC", episodesOnPage(calendar, 1, R.id.date).get(earlySunday));

        calendar.createPopupMenu(null);
        choose(calendar, R.id.weekly);
        // In the weekly view, page 0 is last week, emptied by the delete above, so it must list no
        // episodes at all.
        eventually(new ArrayList<String>(), () -> episodesOnPage(calendar, 0, R.id.episode));
        List<String> thisWeek = episodesOnPage(calendar, 1, R.id.episode);
        assertTrue(thisWeek.contains("9x1 Late Saturday"));
        // This week's page must stop at next Sunday's midnight, keeping Saturday and leaving out
        // Sunday.
        assertFalse(thisWeek.contains("9x2 Early Sunday"));
    }

    /**
     * Stores a season 9 episode of a show on AMC that airs at airsAt, formatted in the default
     * time zone. The title goes into the JSON unescaped, so it must hold no quotes or backslashes.
     */
    private static void insertEpisode(long airsAt, int number, String title) throws Exception {
        String json = "{\"airs_at\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.US)
                .format(new java.util.Date(airsAt)) + "\",\"episode\":{\"season\":9,\"number\":" + number + ",\"title\":\""
                + title + "\",\"images\":{\"screenshot\":{}}},\"show\":{\"title\":\"Night Shift\",\"network\":\"AMC\","
                + "\"images\":{\"poster\":{}}}}";
        App.getInstance().getContentResolver().insert(DataProviderContract.Upcoming.CONTENT_URI,
                new com.google.gson.Gson().fromJson(json, UpcomingShow.class).toContentValues());
    }

    /** Catches the calendar fetch's outcome, as the screens do. */
    public static class Outcome {
        /**
         * Null until an UpcomingShowsFinishedEvent arrives.
         */
        public StatusCode code;

        /**
         * greenrobot EventBus finds this handler by its name, onEvent, and by its parameter type.
         */
        public void onEvent(UpcomingShowsFinishedEvent event) {
            code = event.getCode();
        }
    }

    @Test
    public void anEmptyCalendarReplacesTheShowsAndSucceeds() throws Throwable {
        openCalendarWithShows();
        Outcome outcome = new Outcome();
        // The listener is registered only around the direct onRun call, so it records that job's
        // outcome alone.
        EventBus.getDefault().register(outcome);
        // Nothing airs in that window, so Trakt answers {}.
        new GetUpcomingShowsJob("2099-01-04", 1).onRun();
        EventBus.getDefault().unregister(outcome);
        assertEquals(StatusCode.OK, outcome.code);
        // The empty answer must replace the shows stored earlier rather than leave them.
        assertEquals(0, count(DataProviderContract.Upcoming.CONTENT_URI, null));
    }

    @Test
    public void aServerErrorApologises() throws Exception {
        UpcomingFragment calendar = openCalendarWithShows();
        // The stub now fails Trakt's requests, so the refresh must show the apology toast.
        stubs().setTraktDown(true);
        refreshCalendar(calendar);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));
    }

    @Test
    public void theFilterSwitchesToTheUpcomingViewAndBack() throws Exception {
        UpcomingFragment calendar = openCalendarWithShows();
        ViewPager pager = (ViewPager) calendar.getView().findViewById(R.id.pager);
        calendar.createPopupMenu(activity.findViewById(R.id.main_content));
        choose(calendar, R.id.upcoming);
        // The upcoming view has two pages, the second titled "Next Week".
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Next Week", pager.getAdapter().getPageTitle(1));

        calendar.createPopupMenu(null);
        choose(calendar, R.id.weekly);
        // Back in the weekly view there are three pages, and page 1, this week, is selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Reaches the fragment's private popup and the popup's private click listener by reflection
     * and calls it with the item found by id, as a tap would. createPopupMenu must have run first,
     * and the test idles afterwards so the switch completes.
     */
    private static void choose(UpcomingFragment calendar, int item) throws Exception {
        java.lang.reflect.Field field = UpcomingFragment.class.getDeclaredField("mPopMenu");
        field.setAccessible(true);
        PopupMenu popup = (PopupMenu) field.get(calendar);
        field = PopupMenu.class.getDeclaredField("mMenuItemClickListener");
        field.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) field.get(popup)).onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void theDailyAlarmRunsTheUpdateFromLastWeeksSundayFor24Days() throws Exception {
        signIn();
        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Signing in must have scheduled an alarm whose operation starts a service; its saved
        // intent is then run synchronously with runService.
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(operation).isServiceIntent());
        Intent intent = shadowOf(operation).getSavedIntent();
        runService(CalendarUpdateService.class, intent);
        waitFor(() -> count(DataProviderContract.Upcoming.CONTENT_URI, null) > 0);

        java.util.Calendar sunday = java.util.Calendar.getInstance();
        // Going back DAY_OF_WEEK + 6 days always lands on last week's Sunday. On a Sunday (1) that
        // is back 7 days; on a Wednesday (4) back 10; on a Saturday (7) back 13.
        sunday.add(java.util.Calendar.DATE, -(sunday.get(java.util.Calendar.DAY_OF_WEEK) + 6));
        String since = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(sunday.getTime());
        // The update must ask Trakt for 24 days starting from that Sunday.
        assertTrue(stubs().requests().contains("GET /calendars/shows/" + since + "/24?extended=full,images"));
    }

    @Test
    public void theWidgetShowsTheDateAndTheUpcomingEpisodes() throws Exception {
        openCalendarWithShows();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.getInstance()));
        // Creating the widget runs its provider, whose header must start with "Today - ".
        int id = widgets.createWidget(CalendarAppWidgetProvider.class, R.layout.calendar_appwidget);
        String header = ((TextView) widgets.getViewFor(id).findViewById(R.id.date)).getText().toString();
        assertTrue(header, header.startsWith("Today - "));

        Intent intent = new Intent(App.getInstance(), CalendarWidgetService.class);
        CalendarWidgetService service = Robolectric.buildService(CalendarWidgetService.class, intent).create().get();
        // The factory is driven as the widget host does it: onCreate first, then onDataSetChanged
        // to load the rows.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        // The rows that air now or later; there must be some, and the factory must list exactly
        // that many.
        int upcoming = count(DataProviderContract.Upcoming.CONTENT_URI, "airs_at >= " + System.currentTimeMillis());
        assertTrue(upcoming > 0);
        assertEquals(upcoming, factory.getCount());
        // The first row is inflated into a throwaway parent, and its episode text must look like
        // "1x8 Title".
        View row = factory.getViewAt(0).apply(App.getInstance(), new android.widget.FrameLayout(App.getInstance()));
        assertTrue(((TextView) row.findViewById(R.id.episode)).getText().toString().matches("\\d+x\\d+ .+"));
    }

    /**
     * Finds the page fragment whose VIEW_PAGER_POS argument equals page and skips null entries in
     * the fragment list. It builds each child row from the adapter without a convertView and
     * collects the text of the view with the given id, group by group. Only the first matching
     * page is read; if none matches, it throws AssertionError.
     */
    private List<String> episodesOnPage(UpcomingFragment calendar, int page, int id) {
        for (android.support.v4.app.Fragment f : calendar.getChildFragmentManager().getFragments()) {
            if (f == null || f.getArguments().getInt("VIEW_PAGER_POS") != page) continue;
            ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.expandable_list);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            List<String> episodes = new ArrayList<>();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                    View row = adapter.getChildView(g, i, false, null, list);
                    episodes.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
            return episodes;
        }
        throw new AssertionError("no page " + page);
    }
}
