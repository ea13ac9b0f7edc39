/*
 * Fetches the upcoming shows for a start date and period from the Trakt service, then replaces
 * every stored Upcoming row in one batch. On success it posts an UpcomingShowsFinishedEvent with
 * OK and tells the calendar widgets to reload. Every failure posts the same event with FORBIDDEN
 * or ERROR, so a listener always gets one event per run. A failed request is also rethrown, but
 * the job is never retried.
 */
package com.valrilin.Domain.Jobs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.util.Log;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.BusEvents.UpcomingShowsFinishedEvent;
import com.valrilin.Domain.StatusCode;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.R;
import com.valrilin.UI.Widgets.CalendarAppWidgetProvider;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class GetUpcomingShowsJob extends Job {

    private String mStartDate;
    private int mPeriod;


    public GetUpcomingShowsJob(String startDate, int period) {
        // Priority 1; persist asks the queue to store the job so it survives a restart, and
        // requireNetwork holds it back until a connection is available.
        super(new Params(1).requireNetwork().persist());
        this.mStartDate = startDate;
        this.mPeriod = period;
    }


    @Override
    public void onAdded() {
        Log.d("GetUpcomingShowsJob", "Added");
    }


    @Override
    public void onRun() throws Throwable {
        Map<String, List<UpcomingShow>> shows;
        try {
            // The result maps string keys to lists of shows, and only the lists are used later.
            shows = App.getInstance().getTraktService().getUpcomingShows(mStartDate, mPeriod, "full,images");
        } catch (RetrofitError e) {
            // A 403 is reported as FORBIDDEN; any other status, or no response at all, is reported
            // as ERROR.
            if (e.getResponse() != null && e.getResponse().getStatus() == 403) {
                notifyError(StatusCode.FORBIDDEN);
            } else {
                notifyError(StatusCode.ERROR);
            }
            throw e;
        }

        // On a null result the delete never runs, so the previous rows stay. An empty one ({},
        // nothing airs in the window) replaces them with none.
        if (shows == null) {
            notifyError(StatusCode.ERROR);
        } else {
            try {
                // The batch runs the delete and then every insert. If building or applying the
                // operations throws, OK is not posted and the widgets are not refreshed.
                App.getInstance().getApplicationContext().getContentResolver()
                        .applyBatch("com.valrilin.DataProvider", buildContentProviderOps(shows));
                EventBus.getDefault().post(new UpcomingShowsFinishedEvent(null, StatusCode.OK, mStartDate));
                updateWidget();
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(StatusCode.ERROR);
            }
        }
    }


    @Override
    protected void onCancel() {

    }


    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }


    private void notifyError(StatusCode statusCode) {
        EventBus.getDefault().post(new UpcomingShowsFinishedEvent(null, statusCode, mStartDate));
    }


    /**
     * The first operation deletes every Upcoming row with no selection, and one insert follows for
     * each show. Example: two lists of 3 and 2 shows give 1 delete + 5 inserts = 6 operations,
     * while an empty map gives only the delete.
     */
    private ArrayList<ContentProviderOperation> buildContentProviderOps(
            Map<String, List<UpcomingShow>> data) throws ParseException {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // delete old records here
        ops.add(ContentProviderOperation.newDelete(DataProviderContract.Upcoming.CONTENT_URI).build());

        List<List<UpcomingShow>> values = new ArrayList<>(data.values());

        for (List<UpcomingShow> day : values) {
            for (UpcomingShow upcomingShow : day) {
                ops.add(ContentProviderOperation.newInsert(DataProviderContract.Upcoming.CONTENT_URI)
                        .withValues(upcomingShow.toContentValues())
                        .build());
            }

        }

        return ops;
    }

    /**
     * Asks every CalendarAppWidgetProvider instance to reload the collection bound to R.id.list;
     * with no widgets placed, the id array is empty and nothing happens.
     */
    private void updateWidget() {
        Log.d("GetUpcomingShowsJob", "Faz udpate do widget");
        int[] widgetIDs = AppWidgetManager.getInstance(App.getInstance()).getAppWidgetIds(new ComponentName(App.getInstance(), CalendarAppWidgetProvider.class));

        for (int id : widgetIDs) {
            AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(id, R.id.list);
        }
    }
}
