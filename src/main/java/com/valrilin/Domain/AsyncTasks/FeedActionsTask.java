package com.valrilin.Domain.AsyncTasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.DatabaseHandler;

import java.util.ArrayList;

/**
 * Opcodes: 1 mark read, 2 favorite, 3 read later, 4 remove favorite, 5 remove read later, 8 mark
 * all of mSourceId read, 9 mark all active sources of the mSelection type read. Codes 6 and 7 only
 * have messages here.
 */
public class FeedActionsTask extends ActionsTask {

    private Context ctx;
    private String mSelection;
    private int mOpcode;
    private long mSourceId;
    private boolean notify = true;

    private FeedActionsTask(Context context) {
        // Keeps the application context, so the task never holds an Activity past its lifetime.
        ctx = context.getApplicationContext();
    }

    public static FeedActionsTask newInstance(Context context) {
        return new FeedActionsTask(context);
    }

    @Override
    protected Integer doInBackground(Long[]... selectedIds) {
        switch (mOpcode) {
            case 1:
                markAsRead(selectedIds[0]);
                return selectedIds[0].length;
            case 2:
                markAsFavorite(selectedIds[0]);
                return selectedIds[0].length;
            case 3:
                markAsReadLater(selectedIds[0]);
                return selectedIds[0].length;
            case 4:
                removeFavorites(selectedIds[0]);
                return selectedIds[0].length;
            case 5:
                removeReadLater(selectedIds[0]);
                return selectedIds[0].length;
            case 8:
                return markAllAsRead();
            case 9:
                return markAllFeedsRead();
            default:
                return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Integer size) {
        if (notify) {
            switch (mOpcode) {
                case 1:
                    notifyUser("feed(s) marked as read", size);
                    break;
                case 2:
                    notifyUser("feed(s) marked as favorite", size);
                    break;
                case 3:
                    notifyUser("feed(s) marked as read later", size);
                    break;
                case 4:
                    notifyUser("feed(s) removed from Favorites", size);
                    break;
                case 5:
                    notifyUser("feed(s) removed from Read Later", size);
                    break;
                case 6:
                    notifyUser("feed(s) tagged", size);
                    break;
                case 7:
                    notifyUser("tags removed", size);
                    break;
                case 8:
                    notifyUser("feeds marked as read", size);
                    break;
                case 9:
                    // -1 makes notifyUser show the message without a count.
                    notifyUser("All feeds marked as read", -1);
                    break;
            }
        }

    }

    /**
     * Builds an IN clause and expects at least one id. For ids {4, 7}, " " becomes " 4,7,", then "
     * 4,7", and finally "feed_id IN ( 4,7)". The ids are longs, so only digits and signs reach the
     * SQL.
     */
    private String getSelectionClause(String indexColumnName, Long[] selectedIds) {
        String selection = " ";
        for (long id : selectedIds) {
            selection = selection.concat(id + ",");
        }
        // Remove last comma
        selection = selection.substring(0, selection.length() - 1);

        // Get SQL clause
        selection = indexColumnName + " IN (" + selection + ")";
        return selection;
    }

    /**
     * Remove items from Read Later: update to read later=0 in the items that have
     * been selected on the UI
     *
     * @param selectedIds Indexes of selected items on the UI
     */
    private void removeReadLater(Long[] selectedIds) {
        String selection = getSelectionClause("feed_id", selectedIds);
        ContentValues cv = new ContentValues();
        cv.put("read_later", 0);
        ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);
    }

    /**
     * Remove items from Favorites: update to favorite=0 in the items that have
     * been selected on the UI
     *
     * @param selectedIds Indexes of selected items on the UI
     */
    private void removeFavorites(Long[] selectedIds) {
        String selection = getSelectionClause("feed_id", selectedIds);
        ContentValues cv = new ContentValues();
        cv.put("favorite", 0);
        ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);
    }

    public void markAsRead(Long[] selectedIds) {

        String selection = getSelectionClause("feed_id", selectedIds);
        ContentValues cv = new ContentValues();
        cv.put("hasRead", 1);

        SQLiteDatabase db = DatabaseHandler.getInstance(ctx).getWritableDatabase();
        // Any exception skips setTransactionSuccessful, so endTransaction rolls back the writes on
        // db.
        db.beginTransaction();

        try {
            // Updates number of unread feeds for the source
            Uri desiredUri = Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + mSourceId + "/DEC/" + selectedIds.length);
            ctx.getContentResolver().update(desiredUri, null, null, null);

            // update SQL
            ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);

            // everything ok
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return;
        } finally {
            db.endTransaction();
        }

    }

    private int markAllAsRead() {
        ContentValues cv = new ContentValues();
        cv.put("hasRead", 1);

        SQLiteDatabase db = DatabaseHandler.getInstance(ctx).getWritableDatabase();
        db.beginTransaction();

        int affectedNr = 0;
        try {
            // Only the unread feeds are updated, so the row count that drives the decrement below
            // is the number of feeds that were unread. The method returns 0 if the update throws.
            affectedNr = ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, "source_id=" + mSourceId + " AND hasRead=0", null);
            // Updates number of unread feeds for the source
            Uri desiredUri = Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + mSourceId + "/DEC/" + affectedNr);
            ctx.getContentResolver().update(desiredUri, null, "source_id = " + mSourceId, null);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // failures are ignored, the transaction is rolled back
        } catch (Throwable ex) {
            // failures are ignored, the transaction is rolled back
        } finally {
            db.endTransaction();
        }
        return affectedNr;
    }

    private int markAllFeedsRead() {
        ContentValues cv = new ContentValues();
        cv.put("hasRead", 1);

        SQLiteDatabase db = DatabaseHandler.getInstance(ctx).getWritableDatabase();
        db.beginTransaction();

        try {
            // Selects the IDs of sources with state=1 whose type matches mSelection. Those IDs
            // then drive the feed update below.
            Cursor c = ctx.getContentResolver().query(DataProviderContract.Sources.CONTENT_URI_SOURCES, new String[]{"source_id"}, "state=1 AND type LIKE ?", new String[]{mSelection}, null);
            if (c != null) {
                c.moveToFirst();
                ArrayList<Long> sourcesList = new ArrayList<>();
                while (!c.isAfterLast()) {
                    sourcesList.add(c.getLong(0));
                    c.moveToNext();
                }
                c.close();

                Long[] sourcesArray = sourcesList.toArray(new Long[sourcesList.size()]);
                String selection = getSelectionClause("source_id", sourcesArray);
                ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);

                ContentValues cv1 = new ContentValues();
                cv1.put("unreadNr", 0);
                // Resets the unread counters for sources of the same type, so they match the feeds
                // just marked read.
                ctx.getContentResolver().update(DataProviderContract.Sources.CONTENT_URI_SOURCES, cv1, "feed_type = 0 and type LIKE ?", new String[]{mSelection});
            } else
                throw new RuntimeException();
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // failures are ignored, the transaction is rolled back
        } catch (Throwable ex) {
            // failures are ignored, the transaction is rolled back
        } finally {
            db.endTransaction();
        }
        // Always 0, because onPostExecute ignores the size for opcode 9.
        return 0;
    }

    /**
     * Mark as read later - update read_later = 1 in the items that has
     * been selected on the UI
     *
     * @param selectedIds Indexes of selected items on the UI
     */
    private void markAsReadLater(Long[] selectedIds) {
        String selection = getSelectionClause("feed_id", selectedIds);
        ContentValues cv = new ContentValues();
        cv.put("read_later", 1);
        ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);
    }

    /**
     * Mark as favorite - update favorite = 1 in the items that has
     * been selected on the UI
     *
     * @param selectedIds Indexes of selected items on the UI
     */
    private void markAsFavorite(Long[] selectedIds) {
        Log.i("FeedActionsTask", "Mark as Favorite");
        String selection = getSelectionClause("feed_id", selectedIds);
        ContentValues cv = new ContentValues();
        cv.put("favorite", 1);
        ctx.getContentResolver().update(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv, selection, null);
    }

    /**
     * Display a Toast to user with the number of successful operations
     *
     * @param msg  String that will be displayed
     * @param size Number of successful actions
     */
    private void notifyUser(String msg, int size) {
        String str;
        // -1 is the sentinel for "no count".
        if (size == -1) {
            str = msg;
        } else
            str = size + " " + msg;

        Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public FeedActionsTask setNotify(boolean flag) {
        this.notify = flag;
        return this;
    }

    @Override
    public FeedActionsTask setOpcode(int opcode) {
        this.mOpcode = opcode;
        return this;
    }

    @Override
    public FeedActionsTask setSourceId(long id) {
        this.mSourceId = id;
        return this;
    }

    public FeedActionsTask setSelection(String selection) {
        this.mSelection = selection;
        return this;
    }
}
