/*
 * Drives MainActivity as a user would and checks the results through Robolectric shadows: dialogs,
 * toasts, started intents and view state. Each test launches the screen through
 * TestSupport.launchMain, which builds it and idles until its loaders are done. The rate-prompt
 * tests first write an install date and launch count into the "RateThisApp" preferences. The
 * offline test removes both network types from the shadow ConnectivityManager. The drawer tests
 * step its slide animation with slide, because nothing draws frames here.
 */
package com.valrilin;

import static com.valrilin.TestSupport.idle;
import static com.valrilin.TestSupport.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valrilin.Domain.App;
import com.valrilin.UI.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What happens around the start of the screens: the rate prompt, the offline warning, the drawer
 * and the toolbar above the tabs.
 */
public class StartupTest extends AppTest {

    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long, so 80 * DAY
     * (6,912,000,000) does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The tests write install_date and launch_times into this preferences file before they launch
     * the screen.
     */
    private static SharedPreferences rating() {
        return App.getInstance().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    @Test
    public void theRatePromptShowsOnceWhenDueAndNoIsNeverAskedAgain() throws Exception {
        // With the install eight days old and 8 launches stored, the test expects no prompt on
        // this launch but a prompt on the next one.
        rating().edit().putLong("install_date", System.currentTimeMillis() - 8 * DAY).putInt("launch_times", 8).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launchMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Tapping the negative button, "No", must stop the prompt for good. The third launch below
        // checks this with far larger numbers.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Clearing the latest dialog means the assertNull below sees only what the third launch
        // shows.
        ShadowAlertDialog.reset();
        // 80 days and 80 launches would be well past due, so no prompt here can only come from the
        // earlier "No".
        rating().edit().putLong("install_date", System.currentTimeMillis() - 80 * DAY).putInt("launch_times", 80).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        // Starting from 9 launches instead of 8, the prompt already shows on the first launch,
        // unlike the test above.
        rating().edit().putLong("install_date", System.currentTimeMillis() - 8 * DAY).putInt("launch_times", 9).commit();
        MainActivity activity = launchMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must start an ACTION_VIEW on the store URI; the shadow records it
        // instead of opening anything.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valrilin", store.getDataString());
    }

    @Test
    public void withNoConnectionTheAppAndTheScreensWarn() throws Exception {
        MainActivity activity = launchMain();
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting both network types to null makes the shadow report no connection at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        // The connectivity broadcast goes through the app, so its registered receivers run once
        // the looper is idled.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Running App.onCreate again repeats its startup check with no network; the toast must
        // carry the noInternet string.
        App.getInstance().onCreate();
        assertEquals(App.getInstance().getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerOpensOnTheFirstLaunchOnlyAndBackClosesItFirst() throws Exception {
        MainActivity first = launchMain();
        DrawerLayout drawer = (DrawerLayout) first.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back while the drawer is open must close the drawer and leave the activity running.
        first.onBackPressed();
        // Closing is animated, so slide has to step it to the end before the state can be checked.
        slide(drawer, false);
        assertFalse(first.isFinishing());

        // The toolbar's drawer button opens and closes it.
        Toolbar toolbar = (Toolbar) first.findViewById(R.id.toolbar);
        // Keeps the last ImageButton among the toolbar's children, which is the drawer toggle.
        View button = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) button = toolbar.getChildAt(i);
        }
        assertTrue(button.isShown());
        button.performClick();
        slide(drawer, true);
        button.performClick();
        slide(drawer, false);

        // A second launch is no longer the first, so the drawer must start closed.
        MainActivity second = launchMain();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    /** Lets the drawer slide frame by frame, as each frame is drawn, until it is open or closed. */
    private static void slide(DrawerLayout drawer, boolean open) {
        // At most 60 steps of 16 ms, about one second of looper time. Each computeScroll call
        // moves the settling drawer on as a drawn frame would.
        for (int i = 0; i < 60 && drawer.isDrawerOpen(Gravity.START) != open; i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Fails when 60 steps were not enough to reach the wanted state.
        assertEquals(open, drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void aDrawerScreenSlidesTheTabsUnderItsToolbarAndHomeBringsThemBack() throws Exception {
        // Not the first launch, so the drawer stays closed.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("key", false).commit();
        // Launched with the first-launch flag already cleared by the line above.
        MainActivity activity = launchMain();
        View tabs = activity.findViewById(R.id.sliding_tabs);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Row 2 of the drawer is the Calendar screen, as the title check below confirms; the
        // position and id arguments are both 2.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        // The tabs must be slid up by exactly their own height, within half a pixel.
        assertEquals(-tabs.getHeight(), tabs.getTranslationY(), 0.5f);

        // A touch at the toolbar's title reaches the toolbar, not the tabs slid up behind it.
        boolean[] touched = {false};
        // The lambda returns the assignment's value, true, so the toolbar consumes the touch.
        toolbar.setOnTouchListener((v, event) -> touched[0] = true);
        View root = activity.findViewById(R.id.drawer_layout);
        // ACTION_DOWN at the horizontal middle of the root and halfway down the toolbar; down
        // time, event time and meta state are all 0.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, toolbar.getHeight() / 2f, 0);
        root.dispatchTouchEvent(down);
        assertTrue(touched[0]);
        assertEquals("Calendar", toolbar.getTitle());

        // Row 0, Home, brings the tabs back to a translation of 0.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, tabs.getTranslationY(), 0.5f);
        // The selection moved as onResume moves it: redrawn with its own view, Home is plain again.
        activity.setNavigationDrawerItemSelected(2);
        // Passing the existing row as the convertView makes the adapter rebind that same view, so
        // a leftover highlight would still show in it.
        View home = drawer.getAdapter().getView(0, drawer.getChildAt(0), drawer);
        assertEquals(activity.getResources().getColor(R.color.text_color),
                ((android.widget.TextView) home.findViewById(R.id.textViewDrawer)).getCurrentTextColor());
    }
}
