/*
 * Builds the process-wide services when the application starts and hands them out through the
 * static instance. onCreate sets up analytics, Volley, the database, a job queue, stored Trakt
 * OAuth credentials and a Retrofit TraktService, then schedules a daily CalendarUpdateService
 * alarm. The credential field is shared with the request interceptor, so reloading or clearing
 * credentials changes the Authorization header of later Trakt calls without rebuilding the
 * service.
 */
package com.valrilin.Domain;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valrilin.Database.DatabaseHandler;
import com.valrilin.Domain.Network.VolleyManager;
import com.valrilin.Domain.OAauth.OAuth2Helper;
import com.valrilin.Domain.Service.CalendarUpdateService;
import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.api.client.auth.oauth2.Credential;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.IOException;
import java.util.Calendar;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class App extends Application {
    private static App instance;
    private static Calendar calendar = Calendar.getInstance();
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private OAuth2Helper oAuth2Helper;
    private Credential credential;
    private TraktService traktService;
    private boolean hasAccessToken;
    private JobManager jobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps so code they reach can already use getInstance().
        instance = this;

        // init Flurry
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        // init VolleyManager
        VolleyManager.getInstance(this);

        // init instance of OnCinemaState to hide and show actionbar
        OnCinemaState.getInstance();

        // force database creation and update
        DatabaseHandler.getInstance(getApplicationContext()).getWritableDatabase();

        // initializing Job manager
        configureJobManager();

        // loading trakt credential
        loadCredentials();

        initTraktServiceWithAccessToken();
        initCalendarUpdates(getApplicationContext());

        if (!Utils.isNetworkOnline(this)) {
            Toast.makeText(this, getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    private void initCalendarUpdates(Context context){
        // update calendar daily at 12:00
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CalendarUpdateService.class);
        alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //set alarm
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour changes; the date, minutes and seconds stay as now, so at 15:40:10 the
        // first trigger is 12:40:10 the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 12); //last valid is 23

        // Inexact repeating lets the system batch the daily wakeup. The PendingIntent uses request
        // code 0 with FLAG_UPDATE_CURRENT, so a repeat call matches the same intent and replaces
        // the earlier alarm.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }


    public boolean hasAccessToken() {
        return hasAccessToken;
    }

    /**
     * hasAccessToken is true only for a loaded credential with a non-null access token. On
     * IOException, credential and hasAccessToken keep their previous values, though oAuth2Helper
     * has already been replaced.
     */
    public void loadCredentials() {
        oAuth2Helper = new OAuth2Helper(PreferenceManager.getDefaultSharedPreferences(this));
        try {
            credential = oAuth2Helper.loadCredential();
            hasAccessToken = credential != null && credential.getAccessToken() != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloading after the clear recomputes credential and hasAccessToken from the cleared store,
     * and recreates oAuth2Helper if it was null.
     */
    public void clearCredentials() {
        try {
            if (oAuth2Helper != null) oAuth2Helper.clearCredentials();
            loadCredentials();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and stores the service; the trakt.api.url system property overrides the endpoint.
     */
    public void initTraktServiceWithAccessToken() {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("trakt-api-key", "YOUR_TRAKT_API_KEY");
                request.addHeader("trakt-api-version", String.valueOf(2));
                // credential is read on each request, not when the service is built, so later
                // loadCredentials or clearCredentials calls change this header; with no
                // credential, requests go out without Authorization.
                if (credential != null)
                    request.addHeader("Authorization", "Bearer " + credential.getAccessToken());
            }
        };

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("trakt.api.url", "https://api-v2launch.trakt.tv"))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(requestInterceptor)
                .build();

        TraktService service = restAdapter.create(TraktService.class);
        setTraktService(service);
    }

    /**
     * Queue of one to three consumer threads; with loadFactor 3 another consumer is added per
     * three pending jobs, and consumers above the minimum stop after 120 idle seconds.
     */
    private void configureJobManager() {
        Configuration configuration = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    // Debug is reported as enabled, but every log method is empty, so queue
                    // messages are discarded.
                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {

                    }

                    @Override
                    public void e(String text, Object... args) {
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build();

        jobManager = new JobManager(this, configuration);
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public TraktService getTraktService() {
        return traktService;
    }

    public void setTraktService(TraktService traktService) {
        this.traktService = traktService;
    }

    public static App getInstance() {
        return instance;
    }

    public OAuth2Helper getOAuth2Helper() {
        return oAuth2Helper;
    }

}
