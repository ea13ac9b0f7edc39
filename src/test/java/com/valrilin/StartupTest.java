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
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.valrilin.Domain.App;
import com.valrilin.UI.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What happens around the start of the screens: the rate prompt, the offline warning, the drawer. */
public class StartupTest extends AppTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SharedPreferences rating() {
        return App.getInstance().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    @Test
    public void theRatePromptShowsOnceWhenDueAndNoIsNeverAskedAgain() throws Exception {
        rating().edit().putLong("install_date", System.currentTimeMillis() - 8 * DAY).putInt("launch_times", 8).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launchMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        ShadowAlertDialog.reset();
        rating().edit().putLong("install_date", System.currentTimeMillis() - 80 * DAY).putInt("launch_times", 80).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        rating().edit().putLong("install_date", System.currentTimeMillis() - 8 * DAY).putInt("launch_times", 9).commit();
        MainActivity activity = launchMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valrilin", store.getDataString());
    }

    @Test
    public void withNoConnectionTheAppAndTheScreensWarn() throws Exception {
        MainActivity activity = launchMain();
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        App.getInstance().onCreate();
        assertEquals(App.getInstance().getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerOpensOnTheFirstLaunchOnlyAndBackClosesItFirst() throws Exception {
        MainActivity first = launchMain();
        DrawerLayout drawer = (DrawerLayout) first.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        first.onBackPressed();
        // The drawer slides closed frame by frame, as each frame is drawn.
        for (int i = 0; i < 60 && drawer.isDrawerOpen(Gravity.START); i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(first.isFinishing());

        MainActivity second = launchMain();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }
}
