/*
 * Shows feed entries one per page in a ViewPager backed by a cursor from the feeds content
 * provider. The launching intent supplies a selection clause, a start position and a Mode.
 * onResume restarts the loader; the first loaded cursor creates the pager adapter and jumps to the
 * start position, and later cursors only refresh it. When a page is selected and the adapter
 * reports it unmarked, an ActionsTask marks that entry as read.
 */
package com.valrilin.UI.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.valrilin.Adapter.FeedsViewPagerAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.AsyncTasks.ActionsTask;
import com.valrilin.R;

public class FeedDetailActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {


    private String mSelectionClause;
    private int mPosition;
    private ViewPager mPager;
    private FeedsViewPagerAdapter mPagerAdapter;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private Mode mMode;
    private Drawable mActionBarDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_detail);

        // Phones are locked to portrait; only devices whose resources flag them as tablets can
        // rotate.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar's original background is kept in mActionBarDrawable. The replacement
            // drawable starts fully transparent with alpha 0.
            mActionBarDrawable = toolbar.getBackground();
            toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            toolbar.getBackground().setAlpha(0);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPager = (ViewPager) findViewById(R.id.view_pager);


        if (mPager != null) {
            mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mPosition = position;
                    // Checks the pager's current item rather than the position argument, and
                    // markAsRead also reads getCurrentItem.
                    if (!mPagerAdapter.hasBeenMarked(mPager.getCurrentItem())) {
                        markAsRead();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            };
            mPager.setOnPageChangeListener(mOnPageChangeListener);
        }

        // Reads the extras after the listener exists but before onResume starts the loader. This
        // way mSelectionClause, mPosition and mMode are ready for onCreateLoader and
        // onLoadFinished.
        readArgs(getIntent());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = DataProviderContract.Feeds.CONTENT_URI_FEEDS;
        // feed_id is aliased to _id, the column name Android cursor adapters use for row ids.
        String[] projection = new String[]{
                "feed_id AS _id",
                "data",
                "title",
                "content",
                "description",
                "hasRead",
                "url",
                "favorite",
                "read_later",
                "source_name",
                "source_id",
                "thumbUrl",
                "is_review"};

        // Rows are sorted by the data column in descending order. A null mSelectionClause loads
        // every row.
        String collate = "data DESC";
        return new CursorLoader(
                this,
                uri,
                projection,
                mSelectionClause,
                null,
                collate
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Only the first non-null cursor builds the adapter. Every later load goes to
        // refreshViews, which keeps the existing adapter and pager position.
        if (mPagerAdapter == null && cursor != null) {
            mPagerAdapter = new FeedsViewPagerAdapter(getSupportFragmentManager(), cursor, mMode);
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(mPosition);
            // setCurrentItem(0) on a fresh pager changes nothing, so onPageSelected does not fire;
            // calling it by hand marks the first entry. The count check skips an empty cursor.
            if (mPager.getCurrentItem() == 0 && cursor.getCount() > 0) {
                mOnPageChangeListener.onPageSelected(0);
            }
        } else {
            Log.i("FeedDetailActivity", "Refresh do adapter e mete a posição: " + mPosition);
            if (mPagerAdapter != null) {
                mPagerAdapter.refreshViews(cursor);
            }
        }
        this.invalidateOptionsMenu();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mPagerAdapter.swapCursor(null);
    }


    private void markAsRead() {
        ActionsTask.TaskType taskType = ActionsTask.TaskType.FEEDS;
        // Uses opcode 1 with notify turned off, passing the source id and row id of the current
        // page. The id goes in as a one-element Long array inside the varargs array.
        ActionsTask.newInstance(taskType, this)
                .setOpcode(1)
                .setNotify(false)
                .setSourceId(mPagerAdapter.getItemSourceId(mPager.getCurrentItem())).execute(new Long[][]{{mPagerAdapter.getItemId(mPager.getCurrentItem())}});
    }

    private void readArgs(Intent i) {
        mSelectionClause = i != null ? i.getStringExtra("selectionClause") : null;
        // When there is no intent or the extra is missing, the start position falls back to 0, and
        // the selection clause and mode fall back to null.
        mPosition = i != null ? i.getIntExtra("position", 0) : 0;
        mMode = i != null ? (Mode) i.getSerializableExtra("mode") : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on each resume discards the old load and queries again with the current
        // selection clause; 1111 is the only loader id this activity uses.
        getSupportLoaderManager().restartLoader(1111, null, this);
    }

    /**
     * Read from the intent and handed unchanged to FeedsViewPagerAdapter.
     */
    public enum Mode {
        REVIEWS, FEEDS;
    }

}
