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

import java.util.ArrayList;
import java.util.List;

public class CalendarTest extends AppTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launchMain();
    }

    private UpcomingFragment openCalendar() throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        return (UpcomingFragment) activity.getSupportFragmentManager().findFragmentByTag(UpcomingFragment.class.getName());
    }

    private OAuthAccessTokenActivity redirectSignIn(UpcomingFragment calendar, String redirect) throws Exception {
        calendar.getView().findViewById(R.id.okBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class, request.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        waitFor(signIn::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(), new Intent());
        idle();
        return signIn;
    }

    @Test
    public void signingInExchangesTheRedirectsCodeAndShowsTheCalendar() throws Exception {
        UpcomingFragment calendar = openCalendar();
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.emptyLayout).getVisibility());

        OAuthAccessTokenActivity signIn = redirectSignIn(calendar, "https://localhost/?code=" + authorizationCode());

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(App.getInstance().hasAccessToken());
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.pager).getVisibility());
        OAuth2Helper afterRestart = new OAuth2Helper(PreferenceManager.getDefaultSharedPreferences(App.getInstance()));
        assertNotNull(afterRestart.loadCredential().getAccessToken());
    }

    @Test
    public void anErrorRedirectCancelsAndStoresNothing() throws Exception {
        OAuthAccessTokenActivity signIn = redirectSignIn(openCalendar(), "https://localhost/?error=access_denied");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertFalse(App.getInstance().hasAccessToken());
        assertNull(App.getInstance().getOAuth2Helper().loadCredential());
    }

    @Test
    public void theCalendarFetchesTheShowsAndGroupsThisWeekByDay() throws Exception {
        signIn();
        UpcomingFragment calendar = openCalendar();
        waitFor(() -> count(DataProviderContract.Upcoming.CONTENT_URI, null) > 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Updated ;)", ShadowToast.getTextOfLatestToast());

        long start = calendar.getStartDate(1);
        List<String> expected = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(DataProviderContract.Upcoming.CONTENT_URI, null,
                "airs_at >= " + start + " AND airs_at < " + (start + 7 * 86400000L), null, "airs_at")) {
            while (c.moveToNext()) {
                expected.add(c.getInt(c.getColumnIndex("ep_season")) + "x" + c.getInt(c.getColumnIndex("ep_number"))
                        + " " + c.getString(c.getColumnIndex("ep_title")));
            }
        }
        assertFalse(expected.isEmpty());
        eventually(expected, () -> episodesOnPage(calendar, 1));
    }

    private UpcomingFragment openCalendarWithShows() throws Exception {
        signIn();
        UpcomingFragment calendar = openCalendar();
        waitFor(() -> "Updated ;)".equals(ShadowToast.getTextOfLatestToast()));
        return calendar;
    }

    private void refreshCalendar(UpcomingFragment calendar) throws Exception {
        android.support.v4.app.Fragment page = calendar.getChildFragmentManager().getFragments().get(0);
        ShadowToast.reset();
        TestSupport.pullToRefresh(page.getView().findViewById(R.id.swipe_container));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aRevokedTokenAsksToSignInAgainAndKeepsTheShows() throws Exception {
        UpcomingFragment calendar = openCalendarWithShows();
        int rows = count(DataProviderContract.Upcoming.CONTENT_URI, null);
        stubs().revokeTokens();
        refreshCalendar(calendar);

        assertEquals("It seems there's a problem with your authentication, please sign in again.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(rows, count(DataProviderContract.Upcoming.CONTENT_URI, null));
        android.support.v4.app.Fragment page = calendar.getChildFragmentManager().getFragments().get(0);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.topContainer).getVisibility());
    }

    @Test
    public void aServerErrorApologises() throws Exception {
        UpcomingFragment calendar = openCalendarWithShows();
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
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Next Week", pager.getAdapter().getPageTitle(1));

        calendar.createPopupMenu(null);
        choose(calendar, R.id.weekly);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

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
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(operation).isServiceIntent());
        Intent intent = shadowOf(operation).getSavedIntent();
        runService(CalendarUpdateService.class, intent);
        waitFor(() -> count(DataProviderContract.Upcoming.CONTENT_URI, null) > 0);

        java.util.Calendar sunday = java.util.Calendar.getInstance();
        sunday.add(java.util.Calendar.DATE, -(sunday.get(java.util.Calendar.DAY_OF_WEEK) + 6));
        String since = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(sunday.getTime());
        assertTrue(stubs().requests().contains("GET /calendars/shows/" + since + "/24?extended=full,images"));
    }

    @Test
    public void theWidgetShowsTheDateAndTheUpcomingEpisodes() throws Exception {
        openCalendarWithShows();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.getInstance()));
        int id = widgets.createWidget(CalendarAppWidgetProvider.class, R.layout.calendar_appwidget);
        String header = ((TextView) widgets.getViewFor(id).findViewById(R.id.date)).getText().toString();
        assertTrue(header, header.startsWith("Today - "));

        Intent intent = new Intent(App.getInstance(), CalendarWidgetService.class);
        CalendarWidgetService service = Robolectric.buildService(CalendarWidgetService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        int upcoming = count(DataProviderContract.Upcoming.CONTENT_URI, "airs_at >= " + System.currentTimeMillis());
        assertTrue(upcoming > 0);
        assertEquals(upcoming, factory.getCount());
        View row = factory.getViewAt(0).apply(App.getInstance(), new android.widget.FrameLayout(App.getInstance()));
        assertTrue(((TextView) row.findViewById(R.id.episode)).getText().toString().matches("\\d+x\\d+ .+"));
    }

    private List<String> episodesOnPage(UpcomingFragment calendar, int page) {
        for (android.support.v4.app.Fragment f : calendar.getChildFragmentManager().getFragments()) {
            if (f == null || f.getArguments().getInt("VIEW_PAGER_POS") != page) continue;
            ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.expandable_list);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            List<String> episodes = new ArrayList<>();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                    View row = adapter.getChildView(g, i, false, null, list);
                    episodes.add(((TextView) row.findViewById(R.id.episode)).getText().toString());
                }
            }
            return episodes;
        }
        throw new AssertionError("no page " + page);
    }
}
