package com.valrilin.news;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.Service.UpdateServices.NewsUpdateService;
import com.valrilin.R;
import com.valrilin.UI.Activities.FeedDetailActivity;
import com.valrilin.UI.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class NewsTest extends AppTest {

    private static final String SLASHFILM = "source_id = 2";

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = (ListView) activity.findViewById(R.id.feedsListVew);
    }

    private void getNews() throws Exception {
        ((View) list.getParent().getParent()).findViewById(R.id.okBtn).performClick();
        runNextService(NewsUpdateService.class);
    }

    @Test
    public void getNewsDownloadsTheSourceAndListsItNewestFirst() throws Exception {
        getNews();

        assertEquals(Arrays.asList("Space Western Sequel Starts Shooting in March",
                "First Look at the Lighthouse Mystery", "Festival Line-up Announced"), texts(list, R.id.feed_title));
        assertEquals(3, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
        assertEquals(3, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM + " AND is_review = 0"));
    }

    @Test
    public void aSecondRefreshGetsNotModifiedAndAddsNothing() throws Exception {
        getNews();
        listener((View) list.getParent()).onRefresh();
        runNextService(NewsUpdateService.class);

        assertEquals(3, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM));
        assertEquals(3, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }

    private static android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener listener(View swipe) throws Exception {
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
    }

    @Test
    public void openingAnItemShowsItAndMarksItAndTheNextPageRead() throws Exception {
        getNews();
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        idle();

        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        View page = currentPage(detail, pager);
        assertEquals("Space Western Sequel Starts Shooting in March", ((TextView) page.findViewById(R.id.title)).getText());
        assertTrue(((TextView) page.findViewById(R.id.date)).getText().toString().contains(" - "));
        assertEquals(View.VISIBLE, page.findViewById(R.id.hero_image).getVisibility());
        String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Shooting starts in March"));
        assertEquals(1, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));
        assertEquals(2, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));

        pager.setCurrentItem(1);
        idle();
        assertEquals(2, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));
        assertEquals(1, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }

    private static View currentPage(FeedDetailActivity detail, ViewPager pager) {
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getArguments().getInt("posPager") == pager.getCurrentItem()) return f.getView();
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    @Test
    public void markAllReadAsksFirstAndClearsTheSource() throws Exception {
        getNews();
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_mark_all_read));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));

        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_mark_all_read));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM + " AND hasRead = 1"));
        assertEquals(0, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }
}
