/*
 * Robolectric test that starts the app and checks its first state. The sources table is seeded
 * with 21 rows, and the started MainActivity shows the tabs News, Reviews and Trailers, the five
 * drawer entries in order, and an open drawer.
 */
package com.valrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.Widgets.SlidingTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AppTest, so the stubs are reset before the test and the singletons are dropped after it.
 */
public class AppStartTest extends AppTest {

    @Test
    public void startSeedsSourcesAndShowsHome() {
        App app = App.getInstance();
        Cursor c = app.getContentResolver().query(DataProviderContract.Sources.CONTENT_URI_SOURCES,
                null, null, null, null);
        // Counts the rows seeded when the app started, before any activity is built.
        assertEquals(21, c.getCount());
        c.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending main-thread work, so the loaders and posted tasks finish before the
        // views are read.
        ShadowLooper.idleMainLooper();

        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        // The tab layout's first child is its SlidingTabStrip, which holds one text view per tab.
        assertEquals(java.util.Arrays.asList("News", "Reviews", "Trailers"), TestSupport.texts((ViewGroup) tabs.getChildAt(0), 0));

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built through the adapter rather than read from the ListView's children,
            // so rows that are not laid out are checked too.
            View row = drawer.getAdapter().getView(i, null, drawer);
            entries.add(((TextView) row.findViewById(R.id.textViewDrawer)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("Home", "Favorites", "Calendar", "Showtimes", "Settings"), entries);
        // On a first start, the drawer is expected to be open.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.left_drawer)));
    }
}
