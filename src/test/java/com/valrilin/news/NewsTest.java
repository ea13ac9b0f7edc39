/*
 * Drives the main and detail screens under Robolectric from end to end: getting news and reviews,
 * refreshing, opening an item in the pager, marking items read, toggling favourites and sharing.
 * Each test starts from the main activity built in setUp. It acts through list clicks, menu items,
 * dialogs, the drawer or the pager, lets queued work run with idle() and runNextService(), then
 * checks both the views and the provider's rows and unread counters. Asynchronous results are
 * compared through eventually(), which takes the expected value and a supplier that is read again
 * until it matches. After getNews() the assertions expect three unread feeds for source 2.
 */
package com.valrilin.news;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class NewsTest extends AppTest {

    /**
     * Used as a selection on both the feeds and the sources URI, since both filter on source_id.
     */
    private static final String SLASHFILM = "source_id = 2";

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        activity = launchMain();
        // The news list of the main screen. Most tests fill it through getNews(list).
        list = (ListView) activity.findViewById(R.id.feedsListVew);
    }

    private FeedDetailActivity openFirstItem() throws Exception {
        // Clicks the first row with its adapter id, as a real tap would pass it.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The detail screen is built from the intent the click started, so it receives the same
        // extras.
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Lets the detail screen's queued work run before the caller inspects its pages.
        idle();
        return detail;
    }

    @Test
    public void getNewsDownloadsTheSourceAndListsItNewestFirst() throws Exception {
        getNews(list);

        // The three titles must appear newest first.
        eventually(Arrays.asList("Space Western Sequel Starts Shooting in March",
                "First Look at the Lighthouse Mystery", "Festival Line-up Announced"), () -> texts(list, R.id.feed_title));
        assertEquals(3, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
        // All three rows are stored as news, with is_review = 0.
        assertEquals(3, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM + " AND is_review = 0"));
    }

    @Test
    public void aSecondRefreshGetsNotModifiedAndAddsNothing() throws Exception {
        getNews(list);
        // The gesture goes to the list's parent, the layout that holds the refresh indicator.
        pullToRefresh((View) list.getParent());
        // Runs the update service the refresh queued.
        runNextService(NewsUpdateService.class);

        // The rows and the counter both stay at 3, so the second fetch added nothing.
        assertEquals(3, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM));
        assertEquals(3, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }

    @Test
    public void openingAnItemShowsItAndMarksItAndTheNextPageRead() throws Exception {
        getNews(list);
        FeedDetailActivity detail = openFirstItem();

        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        View page = currentPage(detail, pager);
        assertEquals("Space Western Sequel Starts Shooting in March", ((TextView) page.findViewById(R.id.title)).getText());
        // The date line joins its parts with " - ".
        assertTrue(((TextView) page.findViewById(R.id.date)).getText().toString().contains(" - "));
        assertEquals(View.VISIBLE, page.findViewById(R.id.hero_image).getVisibility());
        // The title starts under the picture, where the anchor is, not under the toolbar's buttons.
        assertEquals(page.findViewById(R.id.anchorView).getTop(), page.findViewById(R.id.scrollContainer).getTop());
        // The HTML the page handed to its WebView.
        String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Shooting starts in March"));
        // Opening the first item marks one feed read and lowers the counter from 3 to 2.
        eventually(1, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));
        eventually(2, () -> intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));

        // Moving to the next page marks that item read too, so 2 are read and the counter falls to
        // 1.
        pager.setCurrentItem(1);
        idle();
        eventually(2, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));
        eventually(1, () -> intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }

    private static View currentPage(FeedDetailActivity detail, ViewPager pager) {
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // Null entries are skipped because the support FragmentManager list can contain them.
            // A page is matched on its "posPager" argument, not on its position in the list.
            if (f != null && f.getArguments().getInt("posPager") == pager.getCurrentItem()) return f.getView();
        }
        // Fails the test if no fragment shows the current item.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    @Test
    public void markAllReadAsksFirstAndClearsTheSource() throws Exception {
        getNews(list);
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_mark_all_read));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so no feed may be read afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));

        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_mark_all_read));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        eventually(3, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, SLASHFILM + " AND hasRead = 1"));
        eventually(0, () -> intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
        eventually("3 feeds marked as read", ShadowToast::getTextOfLatestToast);

        // Only unread feeds count: a second time marks none and leaves the count at 0.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_mark_all_read));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        eventually("0 feeds marked as read", ShadowToast::getTextOfLatestToast);
        assertEquals(0, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", SLASHFILM));
    }

    @Test
    public void getNewsFromASourceWithNothingToReadStopsTheIndicator() throws Exception {
        chooseSource(activity, "Twitch Film");
        // The list's grandparent holds the empty-state views, the okBtn and the refresh layout.
        View empty = (View) list.getParent().getParent();
        empty.findViewById(R.id.okBtn).performClick();
        SwipeRefreshLayout indicator = (SwipeRefreshLayout) empty.findViewById(R.id.swipeRefresh);
        // Tapping okBtn turns the refresh indicator on before the service has run.
        assertTrue(indicator.isRefreshing());
        // A pause without a stop, as under a dialog-styled screen, leaves the list listening.
        new android.app.Instrumentation().callActivityOnPause(activity);
        new android.app.Instrumentation().callActivityOnResume(activity);
        // Runs the queued update. The indicator must stop even though nothing arrives, and the
        // list stays empty.
        runNextService(NewsUpdateService.class);
        eventually(false, indicator::isRefreshing);
        assertEquals(0, list.getCount());
    }

    /** Picks Rolling Stone on the Reviews tab and taps Get Reviews on its empty screen. */
    private ListView getRollingStoneReviews() throws Exception {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        chooseSource(activity, "Rolling Stone");
        ListView reviews = (ListView) activity.findViewById(R.id.feedsListReview);
        ((View) reviews.getParent().getParent()).findViewById(R.id.okBtn).performClick();
        // Runs the update the okBtn tap queued, so the reviews are stored before the list is
        // returned.
        runNextService(NewsUpdateService.class);
        return reviews;
    }

    @Test
    public void getReviewsStoresTheChosenReviewSourceInTheReviewsListOnly() throws Exception {
        ListView reviews = getRollingStoneReviews();

        // Two review titles appear in the reviews list.
        eventually(Arrays.asList("The Quiet Harbor Review", "Robot Uprising 4 Review"), () -> texts(reviews, R.id.feed_title));
        // They are stored under source 21 with is_review = 1.
        assertEquals(2, count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "source_id = 21 AND is_review = 1"));
        // The news list stays empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void comingBackHomeFromFavoritesShowsTheNewsAndReviewsRowsAgain() throws Exception {
        getNews(list);
        getRollingStoneReviews();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        idle();

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Drawer row 1 opens the favourites screen, as the favourites test below shows. Row 0 then
        // returns to the main screen.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        idle();
        // The three news rows and the two review rows must both be listed again.
        eventually(3, ((ListView) activity.findViewById(R.id.feedsListVew))::getCount);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        eventually(2, ((ListView) activity.findViewById(R.id.feedsListReview))::getCount);
    }

    @Test
    public void theFavouriteButtonTogglesAndFavoritesListsAndRemovesIt() throws Exception {
        getNews(list);
        FeedDetailActivity detail = openFirstItem();
        View fab = currentPage(detail, (ViewPager) detail.findViewById(R.id.view_pager)).findViewById(R.id.fab);
        // Three taps toggle the favorite flag 1, 0, 1. idle() between taps lets each write settle
        // before the next tap.
        fab.performClick();
        eventually(1, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "favorite = 1"));
        idle();
        fab.performClick();
        eventually(0, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "favorite = 1"));
        idle();
        fab.performClick();
        eventually(1, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "favorite = 1"));
        // Finishing the detail screen brings the main screen back to the front for the drawer.
        detail.finish();

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        // The toolbar takes the favourites colour once that screen is shown.
        eventually(activity.getResources().getColor(R.color.color_favorites), () ->
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // The favourites list reuses the news list's id, so it is looked up under main_content.
        ListView favorites = (ListView) activity.findViewById(R.id.main_content).findViewById(R.id.feedsListVew);
        eventually(Arrays.asList("Space Western Sequel Starts Shooting in March"), () -> texts(favorites, R.id.feed_title));

        // Checking a row starts multi-choice action mode. While that mode is active, the drawer is
        // locked closed.
        favorites.setItemChecked(0, true);
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        // Reads the callback and the live action mode from AbsListView's private fields, then
        // calls the remove action on them directly.
        Object callback = field(AbsListView.class, favorites, "mMultiChoiceModeCallback");
        ActionMode mode = (ActionMode) field(AbsListView.class, favorites, "mChoiceActionMode");
        ((ActionMode.Callback) callback).onActionItemClicked(mode, new RoboMenuItem(R.id.action_remove_favorite));
        idle();
        // Removing the item clears its favorite flag and empties the list.
        eventually(0, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "favorite = 1"));
        eventually(0, favorites::getCount);
    }

    @Test
    public void shareSendsTheTitleAndTheStartOfTheText() throws Exception {
        getNews(list);
        FeedDetailActivity detail = openFirstItem();
        detail.onMenuItemSelected(0, new RoboMenuItem(R.id.action_share));
        // Share starts a chooser, and the send intent rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Space Western Sequel Starts Shooting in March", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text starts with the opening words of the item's content.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The crew of the first film returns"));
    }

    private static Object field(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField searches only the given class, not its superclasses, so type must be
        // the declaring class: AbsListView, not ListView.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
