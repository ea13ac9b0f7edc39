/*
 * Stand-in for the Crashlytics crash reporter, which no registry serves: start() only logs that
 * crash reporting is off. Only the member the app calls is here.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "stand-in: crash reporting is off");
    }
}
