/*
 * Checks the trailers tab against the data served in the test run. setUp opens the main activity,
 * moves the pager to the trailers page, runs one TrailersService pass and waits until the grid
 * shows five tiles, so each test starts from a filled grid. The refresh tests compare the trailer
 * rows' _id lists read through the content provider, taken before and after one more service run.
 * Unchanged ids mean rows were kept, and missing ids mean rows were deleted and written again.
 */
package com.valrilin.trailers;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.Service.TrailersService;
import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrailersTest extends AppTest {

    private MainActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        activity = launchMain();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Idling lets the page switch finish before gridTrailers is looked up; without it the
        // lookup below could miss the grid.
        idle();
        grid = (GridView) activity.findViewById(R.id.gridTrailers);
        runNextService(TrailersService.class);
        // Polls until the adapter holds five items, so the tests never read a grid that is only
        // partly filled.
        waitFor(() -> grid.getCount() == 5);
    }

    @Test
    public void theTabFillsWithTheChannelsNewestVideosFirst() {
        assertEquals(5, grid.getCount());
        // Only the first four titles are pinned to their order; the fifth tile is counted but its
        // title is not checked.
        assertEquals(Arrays.asList("Northern Lights - Trailer", "Space Western 2 - Teaser", "Paper Kingdom - Clip",
                "Lighthouse - Official Trailer"), texts(grid, R.id.movie_title).subList(0, 4));
        assertFalse(((SwipeRefreshLayout) grid.getParent()).isRefreshing());
    }

    @Test
    public void anUnchangedChannelIsNotWrittenAgain() throws Exception {
        // Ids are compared in ascending order, so any deleted and reinserted row shows up as a
        // changed list.
        List<Long> before = ids();
        ((SwipeRefreshLayout) grid.getParent()).setRefreshing(true);
        runService(TrailersService.class, new Intent(activity, TrailersService.class));
        assertEquals(before, ids());
    }

    @Test
    public void aChangedChannelReplacesOnlyItsOwnTrailers() throws Exception {
        List<Long> before = ids();
        // The first channel's stored ETag no longer matches, as when it has a new video.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("vevoEtag", "").commit();
        runService(TrailersService.class, new Intent(activity, TrailersService.class));
        List<Long> after = ids();
        assertEquals(before.size(), after.size());
        // Of the five rows before, those at positions 2 to 4 must survive and the one at position
        // 0 must be gone, with the count still five: the cleared channel's rows were replaced and
        // the others were left alone.
        assertTrue(after.containsAll(before.subList(2, 5)));
        assertFalse(after.contains(before.get(0)));
    }

    @Test
    public void tappingATileOpensTheVideo() {
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=vevo0000002", intent.getDataString());
    }

    /**
     * Returns every trailer row's _id sorted ascending. The try-with-resources closes the cursor
     * even when an assertion later fails.
     */
    private static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(DataProviderContract.Trailers.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }
}
