/*
 * Decides when to show a rate-the-app dialog, keeping an install date, a launch count and an
 * opt-out flag in its own preferences file. onStart counts launches. showRateDialogIfNeeded shows
 * the dialog once there have been at least 10 launches and 7 days have passed since the stored
 * date. Showing the dialog resets both counters, so Later needs no handler; OK and No set the
 * opt-out flag, which ends all further prompts.
 */
package com.valrilin.Domain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.valrilin.R;

/**
 * Counts the launches of the screens and asks for a rating once the app has been launched often
 * enough over enough days. "Later" starts the count again; "No" is never asked again.
 */
public class RateThisApp {

    /**
     * Both thresholds must be met; for example, 12 launches on day 3 still give no dialog.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 10;
    static final int DAYS_UNTIL_PROMPT = 7;

    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";

    /**
     * Records the install date on the first call and counts this launch.
     */
    public static void onStart(Context context) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // A stored 0 means unset, so the date is written only on the first launch.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // The date and the new count are saved together in one commit.
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.commit();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences pref = getPreferences(context);
        if (pref.getBoolean(KEY_OPT_OUT, false)) return;
        boolean enoughLaunches = pref.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCHES_UNTIL_PROMPT;
        // If no date was ever stored, the default 0 makes the difference the whole epoch time, so
        // enoughDays holds and the launch count alone decides.
        boolean enoughDays = System.currentTimeMillis() - pref.getLong(KEY_INSTALL_DATE, 0)
                >= DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS;
        if (!enoughLaunches || !enoughDays) return;

        // Counted as "later" until the user answers, so the dialog shows once per due time.
        later(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opting out before leaving for the store means the dialog never comes
                        // back, whether or not the user actually rates.
                        optOut(context);
                        // Built from this app's package name, so the link follows the installed
                        // application id.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(context);
                    }
                })
                .show();
    }

    /**
     * Restarts both counters, so the next prompt needs another 10 launches and 7 days counted from
     * now.
     */
    private static void later(Context context) {
        getPreferences(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .commit();
    }

    private static void optOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
