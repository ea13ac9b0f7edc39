/*
 * Stand-in for the Flurry analytics agent (the served versions lack init(Context, String) and
 * onPageView()): it sends nothing and only logs what the app reports, when logging is enabled.
 * Only the members the app calls are here.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void logEvent(String event) {
        log("event " + event);
    }

    public static void onPageView() {
        log("page view");
    }

    private static void log(String message) {
        if (logEnabled) Log.d("FlurryAgent", message);
    }
}
