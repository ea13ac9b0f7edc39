/*
 * Pages through feed entries held in a database Cursor, with one FeedDetailFragment per row.
 * getItem moves the cursor to the page position, copies that row into a FeedEntity, and hands it
 * to a new fragment together with the position and mode. The other lookups also move the shared
 * cursor, so after any call its position is the last index asked for. swapCursor only replaces the
 * cursor, while refreshViews also makes the pager rebuild.
 */
package com.valrilin.Adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.UI.Activities.FeedDetailActivity;
import com.valrilin.UI.Fragments.FeedDetailFragment;

public class FeedsViewPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private FeedDetailActivity.Mode mMode;

    public FeedsViewPagerAdapter(FragmentManager fm, Cursor cursor, FeedDetailActivity.Mode mode) {
        super(fm);
        this.cursor = cursor;
        mMode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        FeedDetailFragment fragment = null;
        // A null cursor or an unreachable position yields a null fragment.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return fragment;
        }
        Bundle args = new Bundle();
        // The page position and display mode travel in the arguments, and the feed is set on the
        // fragment object directly.
        args.putInt("posPager", position);
        args.putSerializable("mode", mMode);
        fragment = FeedDetailFragment.newInstance(args);
        fragment.setFeed(getFeedFromCursor(cursor));
        return fragment;
    }


    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }


    /**
     * Reads the current row by column name. The "data" column holds the publication time as a
     * long, and each flag becomes true only when its column equals 1.
     */
    private FeedEntity getFeedFromCursor(Cursor cursor) {
        FeedEntity feed = new FeedEntity();
        feed.setContent(cursor.getString(cursor.getColumnIndex("content")));
        feed.setPubDate(cursor.getLong(cursor.getColumnIndex("data")));
        feed.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        feed.setLink(cursor.getString(cursor.getColumnIndex("url")));
        feed.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        feed.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        feed.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumbUrl")));
        if (cursor.getInt(cursor.getColumnIndex("favorite")) == 1) {
            feed.setFavorite(true);
        }
        if (cursor.getInt(cursor.getColumnIndex("hasRead")) == 1) {
            feed.setRead(true);
        }
        return feed;
    }

    /**
     * Returns the row's "_id", or -1 when the cursor can't reach the position.
     */
    public long getItemId(int position) {
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1;
    }

    /**
     * The id is read as an int and widened to long; 0 is returned when there is no cursor or no
     * such row.
     */
    public long getItemSourceId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getInt(cursor.getColumnIndex("source_id"));
        } else {
            return 0;
        }
    }

    /**
     * True only when the row exists and its hasRead column is 1.
     */
    public boolean hasBeenMarked(int position) {
        return cursor != null && cursor.moveToPosition(position) && cursor.getInt(cursor.getColumnIndex("hasRead")) == 1;
    }


    /**
     * Unlike refreshViews this does not notify, so getCount changes take effect only at the next
     * notify.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void refreshViews(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }
}
