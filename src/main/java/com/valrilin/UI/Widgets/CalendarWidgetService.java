/*
 * Supplies the rows of the calendar widget's list. For each bound widget, a factory queries
 * upcoming shows airing from now on, ordered by air time. It turns each show into a row with the
 * day, the title, the air time with network, and the season and episode text. onCreate must run
 * before onDataSetChanged and getViewAt, since it builds the formatter and the calendar they use.
 * A single SimpleDateFormat is reused for parsing and for several display patterns, so each user
 * applies its own pattern, and where needed its zone, before use.
 */
package com.valrilin.UI.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valrilin.Adapter.CalendarAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.R;
import com.valrilin.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides the list rows for the calendar widget. Each factory has its own mCal, made in its
 * onCreate.
 */
public class CalendarWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is made for each call, carrying the widget id that the provider put in the
        // intent.
        return new CalendarRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    class CalendarRemoteViewsFactory implements RemoteViewsFactory {

        private Context mContext;
        private int mAppWidgetId;

        private Cursor mCursor;
        private Calendar mCal;

        /**
         * Day of month of the previous row while the list is built; 0 never equals a real day, so
         * the first row always gets a day label.
         */
        private int mLastDay;
        private SimpleDateFormat simpleDateFormat;
        private TimeZone mTimeZone;
        private Utils.TimeFormat timeFormat;

        /**
         * Pattern for airs_at strings, with milliseconds and a numeric offset such as +0000 read
         * by Z.
         */
        private String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        private List<String> lists = new ArrayList<>();
        /**
         * Null until the first onDataSetChanged, which getCount reports as zero rows.
         */
        private List<CalendarAdapter.CalendarGridItem> items;

        public CalendarRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no id extra.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        }

        @Override
        public void onCreate() {
            readDateFormat(mContext);
            simpleDateFormat = new SimpleDateFormat(datePattern, Locale.US);
            mCal = Calendar.getInstance();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            int id = 0;
            // Even and odd positions use two layouts, matching getViewTypeCount's 2, so the rows
            // alternate in look.
            if (position % 2 == 0) {
                id = R.layout.calendar_widget_item;
            } else {
                id = R.layout.calendar_widget_item_2;
            }
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), id);
            // The cast holds because getShowsFromCursor adds only UpcomingShow objects to the
            // list.
            UpcomingShow upcomingShow = (UpcomingShow) items.get(position);

            if (upcomingShow.showDateWidget) {
                rv.setTextViewText(R.id.day, String.valueOf(upcomingShow.dateWidget));
                rv.setTextViewText(R.id.dayText, upcomingShow.dateTextWidget);
                rv.setViewVisibility(R.id.day, View.VISIBLE);
                rv.setViewVisibility(R.id.dayText, View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the day column's space, so titles line up with
                // the rows that do show a day.
                rv.setViewVisibility(R.id.day, View.INVISIBLE);
                rv.setViewVisibility(R.id.dayText, View.INVISIBLE);
            }
            rv.setTextViewText(R.id.title, upcomingShow.getShow().getTitle());
            try {
                // The one SimpleDateFormat switches patterns. It parses with datePattern first,
                // then reapplies a display pattern and zone. With "H:mm" hours run 0–23, so 00:30
                // prints as 0:30.
                Date showDate = loadDate(upcomingShow.getAirs_at(), datePattern);
                simpleDateFormat.applyPattern(timeFormat == Utils.TimeFormat.CLOCK_24H ? "H:mm" : "h:mm a");
                simpleDateFormat.setTimeZone(mTimeZone);
                rv.setTextViewText(R.id.date, simpleDateFormat.format(showDate) + " on " + upcomingShow.getShow().getNetwork());
            } catch (Exception e) {
                e.printStackTrace();
            }

            String episodeStr = upcomingShow.getEpisode().getSeason() + "x" + upcomingShow.getEpisode().getNumber() + " " +
                    upcomingShow.getEpisode().getTitle();
            // Bolds everything before the first space, the season-x-number part; for example "3x5
            // Pilot" bolds "3x5".
            rv.setTextViewText(R.id.episode, Utils.getTextInBold(episodeStr, 0, episodeStr.indexOf(" "), Spannable.SPAN_INCLUSIVE_EXCLUSIVE));

            return rv;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onDataSetChanged() {
            // Clearing the caller identity makes the content provider query run as this app rather
            // than as the widget host; finally restores it.
            final long identityToken = Binder.clearCallingIdentity();
            try {
                Log.d("Widgets","OnDataSetChanged");
                mCal.setTimeInMillis(System.currentTimeMillis());
                // Keeps rows whose airs_at is at least the current time in milliseconds.
                String where = "airs_at" +
                        " >= " + mCal.getTimeInMillis();

                mCursor = mContext.getContentResolver().query(DataProviderContract.Upcoming.CONTENT_URI, null, where, null, "airs_at" + " ASC ");

                if (items != null && items.size() > 0) {
                    items.clear();
                }


                // getShowsFromCursor reads every row before finally closes the cursor, so the
                // UpcomingShow objects it builds outlive the cursor.
                items = getShowsFromCursor(mCursor);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // Closed here even when the query or the reading fails, so onDestroy only has to
                // drop the reference.
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                Binder.restoreCallingIdentity(identityToken);
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDestroy() {
            mCursor = null;
        }

        public void readDateFormat(Context context) {
            timeFormat = Utils.getTimeFormat(context);
            mTimeZone = Utils.getTimeZone(context);
        }

        /**
         * Returns null when the text does not match, and leaves the formatter on the given
         * pattern, so callers apply their own pattern before formatting.
         */
        private Date loadDate(String date, String datePattern) {
            Date mdate = null;
            try {
                simpleDateFormat.applyPattern(datePattern);
                mdate = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return mdate;
        }

        /**
         * Same parse as loadDate with the airs_at pattern fixed; returns null on a parse failure.
         */
        private Date getShowDay(String date) {
            Date mdate = null;
            try {
                simpleDateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                mdate = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return mdate;
        }

        private List<CalendarAdapter.CalendarGridItem> getShowsFromCursor(Cursor cursor) {
            List<CalendarAdapter.CalendarGridItem> shows = new LinkedList<>();
            // Day grouping starts over for each new list
            mLastDay = 0;
            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
                // and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final UpcomingShow upcomingShow = UpcomingShow.fromCursor(cursor);
                    shows.add(upcomingShow);
                    mCal.setTimeZone(mTimeZone);
                    // Setting mCal to the preferred zone makes DAY_OF_MONTH the day in that zone.
                    // An unparsable airs_at gives setTime a null, which throws and ends the whole
                    // load; onDataSetChanged catches it after items was cleared, so the list comes
                    // out empty.
                    mCal.setTime(getShowDay(upcomingShow.getAirs_at()));
                    int day = mCal.get(Calendar.DAY_OF_MONTH);
                    // Example: shows at 20:00 and 22:00 on the 10th, then one on the 11th. The
                    // first and third are labelled, and the second is not.
                    if (mLastDay != day) {
                        mLastDay = day;
                        upcomingShow.showDateWidget = true;
                        upcomingShow.dateWidget = day;
                        // "EEE" yields the short weekday name in the default locale, such as "Mon"
                        // in English.
                        simpleDateFormat.applyPattern("EEE");
                        simpleDateFormat.setTimeZone(mTimeZone);
                        upcomingShow.dateTextWidget = simpleDateFormat.format(mCal.getTime());
                    } else {
                        upcomingShow.showDateWidget = false;
                    }
                    cursor.moveToNext();
                }
            }
            return shows;
        }
    }

}
