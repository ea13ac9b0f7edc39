/*
 * Binds a cursor of videos (columns "title", "thumbUrl" and "videoId") into grid tiles. newView
 * inflates a tile and caches its views in a ViewHolder tag. bindView paints the tile's bar a
 * random color, sets the title and loads the thumbnail with Picasso, falling back to the no_video
 * drawable. The adapter keeps its own reference to the cursor, set in the constructor and in
 * swapCursor, so getItemVideoId can look up a video id by grid position.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class TrailerGridAdapter extends CursorAdapter {
    private Cursor mCursor;
    private int mHeightPix;
    private int mWidthPix;

    private int[] colors = new int[]{
            R.color.color_primary_blue, R.color.color_primary_green, R.color.color_primary_indigo,
            R.color.color_primary_light_gree, R.color.color_primary_pink, R.color.color_primary_purple,
            R.color.color_primary_red, R.color.color_primary_teal};

    private LayoutInflater mInflater;
    private static Calendar calActual = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
    private Picasso pic;
    private Random mRandom = new Random();

    public TrailerGridAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Holding the initial cursor lets getItemVideoId work before any swapCursor call.
        mCursor = c;
        mInflater = LayoutInflater.from(context);
        pic = Picasso.with(context);
        mWidthPix = Utils.convertDpToPixel(170, context);
        mHeightPix = Utils.convertDpToPixel(145, context);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.trailer_grid_tile, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.bar = v.findViewById(R.id.bar);
        holder.title = (TextView) v.findViewById(R.id.movie_title);
        holder.image = (ImageView) v.findViewById(R.id.movie_image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Picks one of the eight colors at random, so a tile's bar color can change whenever it is
        // rebound.
        holder.bar.setBackgroundColor(context.getResources().getColor(colors[mRandom.nextInt(colors.length)]));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

        String imgSrc = cursor.getString(cursor.getColumnIndex("thumbUrl"));
        // A null URL loads the placeholder directly, while a URL that fails to load shows the same
        // drawable through error().
        if (imgSrc != null)
            pic.load(imgSrc)
                    .error(R.drawable.no_video)
                    .into(holder.image);
        else
            pic.load(R.drawable.no_video)
                    .into(holder.image);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The local reference is updated along with the adapter's cursor so lookups read the new
        // data.
        mCursor = cursor;
        return super.swapCursor(cursor);
    }

    public String getItemVideoId(int position) {
        // Moves the cursor to the requested row; returns null when that position cannot be
        // reached.
        return mCursor.moveToPosition(position) ? mCursor.getString(mCursor.getColumnIndex("videoId")) : null;
    }

    /**
     * Holds a tile's child views so bindView does not search the layout again on each bind.
     */
    public static class ViewHolder {
        View bar;
        TextView title;
        ImageView image;
    }
}
