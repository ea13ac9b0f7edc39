/*
 * Runs the app in a landscape tablet configuration with a smallest width of 720dp and checks its
 * pane layouts. MainActivity hands over to MultiPaneActivity, which shows lists on the left and
 * the chosen feed's detail on the right. That activity keeps Favorites across recreation and shows
 * the tapped row again after a reload. The calendar and other screens open in single-pane
 * activities, picked by a fragment class passed in the intent. openMultiPane performs the handover
 * that most tests start from, and rightTitle reads the detail pane's title.
 */
package com.valrilin.tablet;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.Service.UpdateServices.NewsUpdateService;
import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.UI.Activities.MultiPaneActivity;
import com.valrilin.UI.Activities.SettingsActivity;
import com.valrilin.UI.Activities.SinglePaneActivity;
import com.valrilin.UI.Activities.Tablet.SinglePaneActivityLand;
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.UI.Fragments.FeedDetailFragment;
import com.valrilin.UI.Fragments.HomeFragment;
import com.valrilin.UI.Fragments.ShowtimesFragment;
import com.valrilin.UI.Fragments.Tablet.CalendarFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletTest extends AppTest {

    private MultiPaneActivity openMultiPane() throws Exception {
        // MainActivity finishes in onCreate here, so Android runs none of its later steps.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The finishing MainActivity must have started MultiPaneActivity. Its intent is reused to
        // build that activity.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiPaneActivity.class.getName(), intent.getComponent().getClassName());
        MultiPaneActivity activity = Robolectric.buildActivity(MultiPaneActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Finds FeedDetailFragment by tag and returns its title text. It throws NullPointerException
     * if the fragment or its view is not there yet.
     */
    private static String rightTitle(MultiPaneActivity activity) {
        View right = activity.getSupportFragmentManager().findFragmentByTag(FeedDetailFragment.class.getName()).getView();
        return ((TextView) right.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theNewsListIsLeftAndTheChosenFeedRight() throws Exception {
        MultiPaneActivity activity = openMultiPane();
        ListView list = (ListView) activity.findViewById(R.id.leftContainer).findViewById(R.id.feedsListVew);
        ((View) list.getParent().getParent()).findViewById(R.id.okBtn).performClick();
        runNextService(NewsUpdateService.class);

        // With no tap yet, the right pane shows the first feed. Tapping row 1 replaces it and
        // marks it read too, so two feeds end with hasRead = 1.
        eventually("Space Western Sequel Starts Shooting in March", () -> rightTitle(activity));
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle();
        eventually("First Look at the Lighthouse Mystery", () -> rightTitle(activity));
        eventually(2, () -> count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));

        activity.getSupportFragmentManager().findFragmentByTag(FeedDetailFragment.class.getName())
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share starts a chooser, and the wrapped EXTRA_INTENT carries the feed's text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A keeper, a storm and a secret in the first still of the film.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoritesWithNoneShowItsMessageOnTheRight() throws Exception {
        MultiPaneActivity activity = openMultiPane();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Drawer row 1 is Favorites. With no favorites, the right pane shows its empty layout with
        // the messageFavorite text.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        View empty = activity.findViewById(R.id.rightContainer).findViewById(R.id.emptyLayout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.messageFavorite), ((TextView) empty.findViewById(R.id.message)).getText().toString());

        // Recreated, as on a rotation, it keeps Favorites.
        android.os.Bundle state = new android.os.Bundle();
        new android.app.Instrumentation().callActivityOnSaveInstanceState(activity, state);
        // The rebuilt activity gets the same intent and the saved bundle, as after a rotation.
        MultiPaneActivity rotated = Robolectric.buildActivity(MultiPaneActivity.class, activity.getIntent()).setup(state).get();
        idle();
        assertTrue(rotated.getSupportFragmentManager().findFragmentById(R.id.leftContainer) instanceof FavoritesFragment);
    }

    @Test
    public void aTapAfterAReloadShowsTheRowTapped() throws Exception {
        MultiPaneActivity activity = openMultiPane();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        ListView reviews = (ListView) activity.findViewById(R.id.feedsListReview);
        // Each source in turn is loaded with two rows and row 1 is tapped. The last tap is on The
        // Guardian's row 1, whose title the right pane must show.
        for (String source : new String[]{"Rolling Stone", "The Guardian"}) {
            chooseSource(activity, source);
            ((View) reviews.getParent().getParent()).findViewById(R.id.okBtn).performClick();
            runNextService(NewsUpdateService.class);
            waitFor(() -> reviews.getCount() == 2);
            idle();
            reviews.performItemClick(reviews.getChildAt(1), 1, reviews.getAdapter().getItemId(1));
            idle();
        }
        eventually("Paper Kingdom review - thin but charming", () -> rightTitle(activity));

        // Favorites: the row that the reload showed by itself, then the row tapped before.
        android.content.ContentValues favorite = new android.content.ContentValues();
        favorite.put("favorite", 1);
        // A null selection marks every feed row as a favorite, so Favorites lists them all.
        activity.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, favorite, null, null);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        String first = rightTitle(activity);
        ListView favorites = (ListView) activity.findViewById(R.id.leftContainer).findViewById(R.id.feedsListVew);
        favorites.performItemClick(favorites.getChildAt(1), 1, favorites.getAdapter().getItemId(1));
        idle();
        String second = rightTitle(activity);
        assertNotEquals(first, second);
        // Back from a screen on top, the reload shows row 0 again.
        new android.app.Instrumentation().callActivityOnPause(activity);
        new android.app.Instrumentation().callActivityOnResume(activity);
        idle();
        // After the resume the pane is back on the first row, and row 1 still opens the second
        // title, so list and pane agree after the reload.
        assertEquals(first, rightTitle(activity));
        favorites.performItemClick(favorites.getChildAt(1), 1, favorites.getAdapter().getItemId(1));
        idle();
        assertEquals(second, rightTitle(activity));
    }

    @Test
    public void theCalendarOpensInTheSinglePaneAsAGridWithDayHeaders() throws Exception {
        signIn();
        MultiPaneActivity activity = openMultiPane();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // On the tablet the calendar is not shown in the multi pane. The drawer starts an activity
        // whose fragment extra names CalendarFragment, built here as SinglePaneActivityLand.
        assertEquals(CalendarFragment.class, intent.getSerializableExtra("fragment"));
        SinglePaneActivityLand single = Robolectric.buildActivity(SinglePaneActivityLand.class, intent).setup().get();
        // The upcoming rows must be in the provider, and the looper run, before the grid's
        // children are read.
        waitFor(() -> count(DataProviderContract.Upcoming.CONTENT_URI, null) > 0);
        idle();

        CalendarFragment calendar = (CalendarFragment) single.getSupportFragmentManager()
                .findFragmentByTag(CalendarFragment.class.getName());
        List<String> items = new ArrayList<>();
        for (android.support.v4.app.Fragment page : calendar.getChildFragmentManager().getFragments()) {
            if (page == null || page.getArguments().getInt("VIEW_PAGER_POS") != 1) continue;
            RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.spanGrid);
            // Only laid-out children are read, and a child without an episode view counts as a day
            // header. The first must be a header, and the second an episode such as "1x02 Title".
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView episode = (TextView) grid.getChildAt(i).findViewById(R.id.episode);
                items.add(episode == null ? "header" : episode.getText().toString());
            }
        }
        assertEquals("header", items.get(0));
        assertTrue(items.toString(), items.size() > 1 && items.get(1).matches("\\d+x\\d+ .+"));

        ListView singleDrawer = (ListView) single.findViewById(R.id.drawer_list);
        // Row 0 starts an activity for HomeFragment and finishes the single pane.
        singleDrawer.performItemClick(singleDrawer.getChildAt(0), 0, 0);
        idle();
        Intent home = shadowOf(single).getNextStartedActivity();
        assertEquals(HomeFragment.class, home.getSerializableExtra("fragment"));
        assertTrue(single.isFinishing());
    }

    @Test
    public void theSinglePaneShowsTheFragmentItsIntentNames() throws Exception {
        // The intent names the fragment and the drawer position. setClassName gives it the
        // component the system would set.
        Intent intent = new Intent().putExtra("fragment", ShowtimesFragment.class).putExtra("navDrawerPos", 3);
        intent.setClassName("com.valrilin", SinglePaneActivity.class.getName());
        SinglePaneActivity single = Robolectric.buildActivity(SinglePaneActivity.class, intent).setup().get();
        idle();
        assertTrue(single.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ShowtimesFragment);

        ListView drawer = (ListView) single.findViewById(R.id.drawer_list);
        // Settings opens over it each time it is tapped.
        for (int i = 0; i < 2; i++) {
            // getNextStartedActivity removes each start it returns, so the second pass checks a
            // second start and not the first again.
            drawer.performItemClick(drawer.getChildAt(4), 4, 4);
            idle();
            assertEquals(SettingsActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        }
        // Favorites, row 1, belongs to the multi pane, so the single pane starts MultiPaneActivity
        // and finishes.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        Intent favorites = shadowOf(single).getNextStartedActivity();
        assertEquals(MultiPaneActivity.class.getName(), favorites.getComponent().getClassName());
        assertTrue(single.isFinishing());
    }
}
