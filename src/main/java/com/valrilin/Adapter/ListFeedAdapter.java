/*
 * Binds rows of a feed cursor (columns "title", "description", a millisecond timestamp in "data",
 * and a "hasRead" flag) into list rows. newView inflates the row layout and caches its child views
 * in a ViewHolder stored as the view's tag. bindView reads that tag on every reuse, so it relies
 * on the view having come from newView. Unread entries get a bold title and date, and every bind
 * paints the left bar a randomly chosen color, so a row's color can change each time it is
 * rebound.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrilin.R;
import com.valrilin.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class ListFeedAdapter extends MultiSelectionAdapter {

    static class ViewHolder {
        TextView feedTitle;
        TextView feedDate;
        TextView feedDesc;
        CheckBox checkBox;
        View leftBar;
    }

    /**
     * These are color resource ids, not color values; bindView resolves the chosen one through
     * getResources().getColor.
     */
    private int[] colors = new int[]{R.color.color_primary_blue, R.color.color_primary_green,
            R.color.color_primary_indigo, R.color.color_primary_light_gree, R.color.color_primary_orange,
            R.color.color_primary_pink, R.color.color_primary_purple, R.color.color_primary_red, R.color.color_primary_teal};

    private LayoutInflater inflater;
    private int amount;
    private Random mRandom = new Random();
    private Context ctx;
    private boolean mIsTablet, mSetMaxEms;
    private int mMaxEms;
    private double mScreenSize;

    public ListFeedAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
        mScreenSize = Utils.getScreenSize(context);
        ctx = context;
        amount = context.getResources().getDimensionPixelSize(R.dimen.left_bar_width);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        long data = cursor.getLong(cursor.getColumnIndex("data"));

        // shorten long descriptions for the list row
        if (desc != null && desc.length() > 135) {
            // A 200-character description becomes its first 135 characters plus "... ", 139
            // characters in all; a null description is passed through unchanged.
            desc = desc.substring(0, 135).concat("... ");
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.feedTitle.setText(title);
        holder.feedDesc.setText(desc);
        holder.feedDate.setText(getDate(data));

        // Only a value of exactly 0 counts as unread; any other value takes the normal-style
        // branch.
        if (cursor.getInt(cursor.getColumnIndex("hasRead")) == 0) {
            holder.feedTitle.setTypeface(null, Typeface.BOLD);
            holder.feedDate.setTypeface(null, Typeface.BOLD);
            holder.feedDate.setTextColor(ctx.getResources().getColor(R.color.color_accent));
        } else {
            // The typeface is reset explicitly because a recycled row may still be bold from an
            // unread entry.
            holder.feedTitle.setTypeface(null, Typeface.NORMAL);

            holder.feedDate.setTextColor(ctx.getResources().getColor(R.color.color_accent));
            holder.feedDate.setTypeface(null, Typeface.NORMAL);
        }
        // Picks one of the nine colors at random on every bind, with no link to the entry itself.
        holder.leftBar.setBackgroundColor(ctx.getResources().getColor(colors[mRandom.nextInt(colors.length)]));


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.row_list_feed, viewGroup, false);

        ViewHolder holder = new ViewHolder();
        holder.feedTitle = (TextView) v.findViewById(R.id.feed_title);
        holder.feedDate = (TextView) v.findViewById(R.id.feed_date);
        holder.feedDesc = (TextView) v.findViewById(R.id.feed_desc);
        holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        holder.leftBar = v.findViewById(R.id.leftBar);
        // With the pivot on the left edge, scaling to 18% of the width keeps the bar flush against
        // the row's left side.
        holder.leftBar.setPivotX(0);
        holder.leftBar.setScaleX(0.18f);


        if (mSetMaxEms && mIsTablet) {
            holder.feedTitle.setMaxEms(mMaxEms);
        }

        v.setTag(holder);
        return v;
    }


    // formats the feed date relative to now: minutes, hours, "Yesterday" or a short date
    private String getDate(long data) {
        long miliActual = System.currentTimeMillis();
        // Worked cases: a 30-second gap gives minutes 0 and so "1m"; 90 minutes gives hours 1,
        // days 0, "1h"; 36 hours gives days 1, "Yesterday"; a future timestamp makes the gap
        // negative and also yields "1m".
        long miliDiff = miliActual - data;
        long days = miliDiff / DateUtils.DAY_IN_MILLIS;
        long hours = miliDiff / DateUtils.HOUR_IN_MILLIS;
        long minutes = miliDiff / DateUtils.MINUTE_IN_MILLIS;
        String date;
        if (hours < 1) {
            if (minutes >= 1) {
                date = String.valueOf(minutes) + "m";
            } else
                date = "1m";

        } else if (days < 1) {
            date = String.valueOf(hours) + "h";
        } else if (days == 1) {
            // "Yesterday" means 24 to under 48 hours ago by elapsed time, not the previous
            // calendar day.
            date = "Yesterday";
        } else {
            // Uses the default locale for the month abbreviation and the device time zone.
            SimpleDateFormat sf = new SimpleDateFormat("MMM d");
            sf.setTimeZone(TimeZone.getDefault());
            date = sf.format(new Date(data));
        }
        return date;

    }


}
