/*
 * Base cursor adapter for feed lists. It keeps the current cursor in the public mCursor field and
 * answers position-based queries about the read flag and the source id. Subclasses supply the real
 * newView and bindView, since the versions here return null and do nothing.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.valrilin.Database.Entities.SourceEntity;

import java.util.HashMap;

public abstract class MultiSelectionAdapter extends CursorAdapter {
    public int selectedPos = 0;
    public Cursor mCursor;
    protected long activeViewId = 0;
    private Context mContext;
    private HashMap<Long, Boolean> checked = new HashMap<Long, Boolean>();
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private SourceEntity mSourceEntity;


    protected MultiSelectionAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    // updates our cursor
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Keeping mCursor in step with the adapter's cursor lets getFeedSourceId read whatever
        // cursor was swapped in last.
        mCursor = cursor;
        return super.swapCursor(cursor);
    }

    public boolean isMarkedAsRead(int pos) {
        // Gives false when there is no cursor, when the position cannot be reached, or when
        // "hasRead" is anything other than 1.
        return getCursor() != null &&
                getCursor().moveToPosition(pos) &&
                getCursor().getInt(getCursor().getColumnIndex("hasRead")) == 1;
    }

    public long getFeedSourceId(int pos) {
        // Reads mCursor, which is assigned only in swapCursor and not by the constructor; gives -1
        // when the position cannot be reached.
        return mCursor.moveToPosition(pos) ? mCursor.getLong(mCursor.getColumnIndex("source_id")) : -1;
    }

    public void setSourceEntity(SourceEntity sourceEntity) {
        this.mSourceEntity = sourceEntity;
    }
}
