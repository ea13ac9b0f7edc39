/*
 * Lazily creates one Volley request queue per process and hands it out through getInstance to
 * every caller.
 */
package com.valrilin.Domain.Network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Keeps one Volley request queue for the whole process.
 */
public class VolleyManager {

    private static VolleyManager instance;
    private RequestQueue mRequestQueue;

    private VolleyManager(Context context) {
        // The application context is kept rather than the caller's, so the queue does not hold on
        // to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls at once cannot build two queues; only the first call's
     * context is used.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
