/*
 * Refreshes each calendar home-screen widget. It works out a date fourteen days ahead in the zone
 * chosen in preferences and shows it as the header text. It binds the list to
 * CalendarWidgetService through an intent made for each widget, and makes the header open
 * MainActivity. The zone is read again on every update before mCal and the formatter are set, so a
 * changed preference takes effect on the next update.
 */
package com.valrilin.UI.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class CalendarAppWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so every provider instance shares it; onUpdate sets its zone and time before each
     * use, so no earlier value carries over.
     */
    private static Calendar mCal = Calendar.getInstance();

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM");
    private TimeZone mTimeZone;

    public void readDateFormat(Context context) {
        mTimeZone = Utils.getTimeZone(context);
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        Log.d("Widgets","Entrou onUpdate");

        readDateFormat(context);
        mCal.setTimeZone(mTimeZone);
        mCal.setTimeInMillis(System.currentTimeMillis());
        // Example: an update on the 10th of a 31-day month moves mCal to the 24th, which "d MMMM"
        // prints as the day number followed by the full month name of the default locale.
        mCal.add(Calendar.DAY_OF_MONTH, 14);
        simpleDateFormat.setTimeZone(mTimeZone);
        String endDate = simpleDateFormat.format(mCal.getTime());

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Intent for the service that fills the widget list
            Intent intent = new Intent(context, CalendarWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // Give each widget's intent a unique data URI so its extras are kept apart
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.calendar_appwidget);
            rv.setTextViewText(R.id.date,"Today - "+endDate);
            // The id given here is the same widget id put in the intent extra, which is how the
            // service's factory learns which widget it serves.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.list, intent);


            Intent onClickIntent = new Intent(context, MainActivity.class);
            // With request code 0 and FLAG_UPDATE_CURRENT, every widget gets the same
            // PendingIntent, which is updated in place on each pass.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.header, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
