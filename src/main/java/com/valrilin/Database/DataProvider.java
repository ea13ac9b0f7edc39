/*
 * Exposes the app's SQLite tables (feed sources, feeds, trailers, calendar, episodes, showtimes)
 * as a content provider. Each URI goes through a static UriMatcher to a match code that selects a
 * table and, for URIs ending in a number, a row filter. insert, update and delete then call
 * notifyChange on the request URI, and query registers its cursor on the URI it was asked for, so
 * observers hear about writes. bulkInsert and applyBatch wrap many writes in one transaction, and
 * applyBatch sends each operation back through this provider's own insert, update and delete.
 */
package com.valrilin.Database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

    /**
     * Built once in the static block and shared by all instances; an unregistered URI gets
     * NO_MATCH, which every switch below sends to its default branch and an
     * IllegalArgumentException.
     */
    private static final UriMatcher mUriMatcher;
    /**
     * Set in onCreate; every data method calls getWritableDatabase on it.
     */
    private SQLiteOpenHelper mDbHelper;

    //Tables and columns
    private static final String TABLE_SOURCES = "feed_sources";
    private static final String TABLE_FEEDS = "feeds";
    private static final String TABLE_TRAILERS = "trailers";
    private static final String TABLE_CALENDAR = "Calendar";
    private static final String TABLE_EPISODE = "episodes";
    private static final String TABLE_SHOWTIMES = "showtimes";
    /**
     * sources/# and feeds/# filter on source_id and feed_id, while trailers/# and showtimes/#
     * filter on this _id column.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SOURCE_ID = "source_id";
    private static final String COLUMN_FEED_ID = "feed_id";
    private static final String COLUMN_UNREAD_NR = "unreadNr";

    //FeedSources
    private static final int GET_ALL_SOURCES = 100;
    private static final int GET_FEED_SOURCE = 101;
    private static final int ADD_FEED_SOURCE = 104;
    private static final int REMOVE_FEED_SOURCE = 105;

    private static final int GET_ALL_REVIEWS = 106;
    private static final int GET_ALL_NEWS = 107;

    //Feed
    private static final int GET_ALL_FEEDS = 300;
    private static final int GET_FEED = 301;

    //Trailers
    private static final int GET_ALL_TRAILERS = 500;
    private static final int GET_TRAILER = 501;

    //GET_ALL_CALENDAR
    private static final int GET_ALL_CALENDAR = 800;

    //GET_ALL_EPISODE
    private static final int GET_ALL_EPISODE = 900;

    //GET_ALL_SHOWTIMES
    private static final int GET_ALL_SHOWTIMES = 1500;
    //GET_SHOWTIME
    private static final int GET_SHOWTIME = 1501;
    //GET_THEATERS_SHOWTIMES
    private static final int GET_THEATERS_SHOWTIMES = 1502;

    //Codigos uriMatcher
    static {

        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        //FeedSources
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources", GET_ALL_SOURCES);
        // # matches only digits, so literal segments such as REVIEWS and NEWS do not collide with
        // sources/#.
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources/REVIEWS", GET_ALL_REVIEWS);
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources/NEWS", GET_ALL_NEWS);

        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources/#", GET_FEED_SOURCE);
        // For sources/7/INC/3, path segment 1 is the source id (7) and the last segment is the
        // amount (3); update turns INC into an unreadNr increase and DEC into a decrease.
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources/#/INC/#", ADD_FEED_SOURCE);
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "sources/#/DEC/#", REMOVE_FEED_SOURCE);

        //FeedS
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "feeds", GET_ALL_FEEDS);
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "feeds/#", GET_FEED);

        //Calendar
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "calendar", GET_ALL_CALENDAR);

        //Episode
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "episode", GET_ALL_EPISODE);

        //Trailers
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "trailers", GET_ALL_TRAILERS);
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "trailers/#", GET_TRAILER);

        //ShowTimes
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "showtimes/distinct", GET_THEATERS_SHOWTIMES);
        // distinct is not numeric, so it cannot match showtimes/# and always reaches
        // GET_THEATERS_SHOWTIMES.
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "showtimes", GET_ALL_SHOWTIMES);
        mUriMatcher.addURI(DataProviderContract.AUTHORITY, "showtimes/#", GET_SHOWTIME);


    }

    //Contrutor
    public DataProvider() {

    }

    /**
     * Keeps the helper from DatabaseHandler.getInstance for all later calls; returning true
     * reports that the provider started.
     */
    @Override
    public boolean onCreate() {

        mDbHelper = DatabaseHandler.getInstance(getContext());
        return true;

    }

    /**
     * Picks the table and any id filter from the match code, then passes the caller's projection,
     * selection, arguments and sort order through unchanged, with no grouping.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = mUriMatcher.match(uri);

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Fails at once with a RuntimeException rather than later inside the builder.
        if (db == null) {
            throw new RuntimeException("DB é null");
        }

        switch (uriType) {

            case GET_ALL_SOURCES:
                queryBuilder.setTables(TABLE_SOURCES);
                break;

            // REVIEWS and NEWS read the whole sources table, exactly like GET_ALL_SOURCES; any
            // narrowing must come from the caller's selection.
            case GET_ALL_REVIEWS:
                queryBuilder.setTables(TABLE_SOURCES);
                break;

            case GET_ALL_NEWS:
                queryBuilder.setTables(TABLE_SOURCES);
                break;

            case GET_FEED_SOURCE:
                queryBuilder.setTables(TABLE_SOURCES);
                // The builder ANDs this with the caller's selection: sources/5 with selection x
                // gives WHERE (source_id = 5) AND (x).
                queryBuilder.appendWhere(COLUMN_SOURCE_ID + " = " + uri.getLastPathSegment());
                break;

            case GET_ALL_EPISODE:
                queryBuilder.setTables(TABLE_EPISODE);
                break;

            case GET_ALL_FEEDS:
                queryBuilder.setTables(TABLE_FEEDS);
                break;

            case GET_FEED:
                queryBuilder.setTables(TABLE_FEEDS);
                queryBuilder.appendWhere(COLUMN_FEED_ID + " = " + uri.getLastPathSegment());
                break;

            case GET_ALL_TRAILERS:
                queryBuilder.setTables(TABLE_TRAILERS);
                break;

            case GET_TRAILER:
                queryBuilder.setTables(TABLE_TRAILERS);
                queryBuilder.appendWhere(COLUMN_ID + " = " + uri.getLastPathSegment());
                break;

            case GET_ALL_CALENDAR:
                queryBuilder.setTables(TABLE_CALENDAR);
                break;

            case GET_ALL_SHOWTIMES:
                queryBuilder.setTables(TABLE_SHOWTIMES);
                break;

            case GET_SHOWTIME:
                queryBuilder.setTables(TABLE_SHOWTIMES);
                queryBuilder.appendWhere(COLUMN_ID + " = " + uri.getLastPathSegment());
                break;

            case GET_THEATERS_SHOWTIMES:
                // DISTINCT returns one row per different combination of the projected columns, so
                // projecting a single theater column lists each theater once.
                queryBuilder.setDistinct(true);
                queryBuilder.setTables(TABLE_SHOWTIMES);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registers the requested URI so the cursor's observers are told when a write calls
        // notifyChange on it.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;

    }

    @Override
    public String getType(Uri uri) {

        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        return null;

    }

    /**
     * URIs ending in a number combine their id with selection; collection URIs delete whatever
     * selection picks, and a null selection empties the table. sources, REVIEWS, NEWS, INC, DEC
     * and showtimes/distinct have no case here and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String idST;
        int uriType = mUriMatcher.match(uri);
        int rowsDeleted = 0;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        if (db == null) {
            throw new RuntimeException("DB é null");
        }

        switch (uriType) {

            case GET_FEED_SOURCE:

                idST = uri.getLastPathSegment();

                // An empty selection drops selectionArgs and applies only the id clause; otherwise
                // the two are joined with and, so sources/5 with unreadNr = ? and {0} deletes
                // where source_id = 5 and unreadNr = ?.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(TABLE_SOURCES, COLUMN_SOURCE_ID + " = " + idST, null);
                } else {
                    rowsDeleted = db.delete(TABLE_SOURCES, COLUMN_SOURCE_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            case GET_ALL_FEEDS:
                rowsDeleted = db.delete(TABLE_FEEDS, selection, selectionArgs);
                break;

            case GET_FEED:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(TABLE_FEEDS, COLUMN_FEED_ID + " = " + idST, null);
                } else {
                    rowsDeleted = db.delete(TABLE_FEEDS, COLUMN_FEED_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            case GET_ALL_TRAILERS:
                rowsDeleted = db.delete(TABLE_TRAILERS, selection, selectionArgs);
                break;

            case GET_TRAILER:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(TABLE_TRAILERS, COLUMN_ID + " = " + idST, null);
                } else {
                    rowsDeleted = db.delete(TABLE_TRAILERS, COLUMN_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            case GET_ALL_CALENDAR:
                rowsDeleted = db.delete(TABLE_CALENDAR, selection, selectionArgs);
                break;

            case GET_ALL_EPISODE:
                rowsDeleted = db.delete(TABLE_EPISODE, selection, selectionArgs);
                break;

            case GET_ALL_SHOWTIMES:
                rowsDeleted = db.delete(TABLE_SHOWTIMES, selection, selectionArgs);
                break;

            case GET_SHOWTIME:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(TABLE_SHOWTIMES, COLUMN_ID + " = " + idST, null);
                } else {
                    rowsDeleted = db.delete(TABLE_SHOWTIMES, COLUMN_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        //notify
        if (getContext() != null && getContext().getContentResolver() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;

    }

    /**
     * Accepts only collection URIs; a URI ending in an id throws. The returned Uri is the base
     * path followed by the new row id, such as feeds/42.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        long id;
        final SQLiteDatabase db;
        Uri retUri;
        int uriType = mUriMatcher.match(uri);

        db = mDbHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("DB é null");
        }

        switch (uriType) {

            case GET_ALL_SOURCES:
                // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be
                // written, so a failure gives a Uri ending in /-1.
                id = db.insert(TABLE_SOURCES, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_SOURCES + '/' + id);
                break;

            case GET_ALL_FEEDS:

                id = db.insert(TABLE_FEEDS, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_FEEDS + '/' + id);
                break;

            case GET_ALL_TRAILERS:

                id = db.insert(TABLE_TRAILERS, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_TRAILERS + '/' + id);
                break;

            case GET_ALL_CALENDAR:

                id = db.insert(TABLE_CALENDAR, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_CALENDAR + '/' + id);
                break;

            case GET_ALL_EPISODE:

                id = db.insert(TABLE_EPISODE, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_EPISODE + '/' + id);
                break;

            case GET_ALL_SHOWTIMES:

                id = db.insert(TABLE_SHOWTIMES, null, contentValues);
                retUri = Uri.parse(DataProviderContract.BASE_PATH_SHOWTIMES + '/' + id);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        if (getContext() != null && getContext().getContentResolver() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return retUri;

    }


    /**
     * Collection URIs update the rows their selection picks, URIs ending in an id combine the id
     * with selection as delete does, and INC and DEC run raw SQL on unreadNr.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        String idST;
        int uriType = mUriMatcher.match(uri);
        int rowsUpdated = 0;
        final SQLiteDatabase db;

        db = mDbHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("DB é null");
        }

        switch (uriType) {

            case GET_ALL_SOURCES:
                rowsUpdated = db.update(TABLE_SOURCES, contentValues, selection, selectionArgs);
                break;

            case GET_FEED_SOURCE:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(TABLE_SOURCES, contentValues, COLUMN_SOURCE_ID + " = " + idST, null);
                } else {
                    rowsUpdated = db.update(TABLE_SOURCES, contentValues, COLUMN_SOURCE_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            case GET_ALL_FEEDS:

                rowsUpdated = db.update(TABLE_FEEDS, contentValues, selection, selectionArgs);
                break;

            case GET_FEED:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(TABLE_FEEDS, contentValues, COLUMN_FEED_ID + " = " + idST, null);
                } else {
                    rowsUpdated = db.update(TABLE_FEEDS, contentValues, COLUMN_FEED_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;


            //Adiciona FEED
            case ADD_FEED_SOURCE:

                String numST = uri.getLastPathSegment();
                // The path segments are [sources, id, INC, n], so index 1 is the source id and the
                // last segment is the amount.
                String sourceIDST = uri.getPathSegments().get(1);

                // For sources/7/INC/3 this builds UPDATE feed_sources SET unreadNr = unreadNr + 3
                // WHERE source_id = 7, which adds inside SQL so the current count is never read
                // first.
                String query = "UPDATE " + TABLE_SOURCES + " SET " + COLUMN_UNREAD_NR + " = " + COLUMN_UNREAD_NR + " + " + numST + " WHERE " + COLUMN_SOURCE_ID + " = " + sourceIDST;


                // execSQL returns no row count, so rowsUpdated stays 0 for INC and DEC; an
                // SQLException is printed and not rethrown, and the notification below still
                // fires.
                try {
                    mDbHelper.getWritableDatabase().execSQL(query);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                break;


            //remove FEED
            case REMOVE_FEED_SOURCE:

                String remnumST = uri.getLastPathSegment();
                String removesourceIDST = uri.getPathSegments().get(1);

                // Same shape as INC but subtracting: sources/7/DEC/2 sets unreadNr = unreadNr - 2
                // for source_id 7.
                String query2 = "UPDATE " + TABLE_SOURCES + " SET " + COLUMN_UNREAD_NR + " = " + COLUMN_UNREAD_NR + " - " + remnumST + " WHERE " + COLUMN_SOURCE_ID + " = " + removesourceIDST;

                try {
                    mDbHelper.getWritableDatabase().execSQL(query2);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                break;


            case GET_ALL_TRAILERS:

                rowsUpdated = db.update(TABLE_TRAILERS, contentValues, selection, selectionArgs);
                break;

            case GET_TRAILER:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(TABLE_TRAILERS, contentValues, COLUMN_ID + " = " + idST, null);
                } else {
                    rowsUpdated = db.update(TABLE_TRAILERS, contentValues, COLUMN_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            case GET_ALL_SHOWTIMES:

                rowsUpdated = db.update(TABLE_SHOWTIMES, contentValues, selection, selectionArgs);
                break;

            case GET_SHOWTIME:

                idST = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(TABLE_SHOWTIMES, contentValues, COLUMN_ID + " = " + idST, null);
                } else {
                    rowsUpdated = db.update(TABLE_SHOWTIMES, contentValues, COLUMN_ID + " = " + idST + " and " + selection, selectionArgs);
                }
                break;

            // Calendar, episode, REVIEWS, NEWS and showtimes/distinct have no update case and end
            // here.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        //notify
        if (getContext() != null && getContext().getContentResolver() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;

    }


    /**
     * Inserts every ContentValues into the feeds table inside one transaction, so either all rows
     * are kept or none are; only the feeds collection URI is accepted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // A null array returns -1 before the URI is matched, so a bad URI with null values does
        // not throw.
        if (values == null) {
            return -1;
        }

        String TABLE;
        int uriType = mUriMatcher.match(uri);
        int rowsInserted = 0;

        switch (uriType) {

            case GET_ALL_FEEDS:
                TABLE = TABLE_FEEDS;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }


        // The database is opened only after the URI has passed the match.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("DB é null");
        }

        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // insertOrThrow raises SQLException for a failed row, unlike insert's -1, and that
                // exception is what lets the catch abandon the batch.
                db.insertOrThrow(TABLE, null, cv);
            }
            db.setTransactionSuccessful();
            // Set only after every insert succeeds: with 3 values and the second failing, this
            // line is skipped, endTransaction rolls back the first row, and 0 is returned.
            rowsInserted = values.length;

            //notify
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return rowsInserted;

    }


    //Apply operations
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        // Each operation's apply calls this provider's insert, update or delete, which get the
        // same database object from mDbHelper and so run inside the transaction opened below.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("DB é null");
        }
        final int numOperations = operations.size();
        // Slots are filled in order. A failing operation rolls the whole batch back and is thrown.
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        db.beginTransaction();

        try {
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation read values from earlier results through
                // back references.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            // Only the sources URI gets an extra notification here; each insert, update or delete
            // has already notified its own URI.
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(DataProviderContract.Sources.CONTENT_URI_SOURCES, null);
            }
        } catch (OperationApplicationException e){
            throw e;
        } finally {
            db.endTransaction();
        }

        return results;
    }


}
