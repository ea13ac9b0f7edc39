/*
 * Holds one shared SQLite helper for the app's database, which has six tables: feed sources,
 * feeds, calendar entries, showtimes, episodes and trailers. getInstance builds the helper lazily
 * and returns the same object on every later call. SQLiteOpenHelper calls onCreate when the
 * database file does not exist yet. It calls onUpgrade when the stored version is lower than the
 * version given in the constructor. onCreate builds every table and then calls populateDb, which
 * inserts a fixed list of feed sources. onUpgrade drops every table and calls onCreate, so every
 * upgrade ends in the same state as a fresh install.
 */
package com.valrilin.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Callers should go through getInstance so that the whole process shares one helper and its open
 * connection, instead of each caller opening the file separately.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Static instance of the singleton
    private volatile static DatabaseHandler instance = null;

    /**
     *
     * @param ctx required to create the SQLiteOpenHelper
     * @return The instance of the singleton
     */
    public static synchronized DatabaseHandler getInstance(Context ctx) {

        /**
         * use the application context so that an Activity's
         * context is not accidentally leaked.
         */
        if (instance == null) {
            // The method is synchronized, so two threads making the first call at the same time
            // still create only one helper. Once the helper exists, ctx is ignored, so only the
            // context from the very first call is ever used.
            instance = new DatabaseHandler(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandler(Context context)
    {
        // Passing null selects the default cursor factory. The version number is stored in the
        // database file; raising it makes the next open run onUpgrade and wipe all tables.
        // Lowering it makes SQLiteOpenHelper's default onDowngrade throw.
        super(context, "cinema.db", null, 295);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. If any statement here or in populateDb
     * throws, the whole creation rolls back and the version is not recorded.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // source_id is an INTEGER PRIMARY KEY, so it is the rowid alias and populateDb can set ids
        // explicitly. unreadNr and deleteAll default to 0, and every other column is null unless a
        // value is supplied.
        String sql = "CREATE TABLE feed_sources ( " +
                    "source_id INTEGER PRIMARY KEY, " +
                    "name TEXT," +
                    "url TEXT," +
                    "type TEXT," +
                    "feed_type INTEGER," +
                    "state INTEGER," +
                    "lastUpdate INTEGER," +
                    "etag TEXT," +
                    "last_modified_since TEXT," +
                    "newDataToDownload INTEGER," +
                    "newDataPersisted INTEGER," +
                    "persistedNr INTEGER," +
                    "unreadNr INTEGER DEFAULT 0, " +
                    "deleteAll INTEGER DEFAULT 0, " +
                    "lastPubDate INTEGER " +
                    ");";

        sqLiteDatabase.execSQL(sql);

        // Because url is UNIQUE, inserting a second feed with the same url violates the
        // constraint. source_id points to feed_sources only by value; no foreign key is declared,
        // so deleting a source leaves its feeds in place.
        sql = "CREATE TABLE feeds ( " +
                "feed_id INTEGER PRIMARY KEY, " +
                "source_id INTEGER," +
                "title TEXT," +
                "url TEXT UNIQUE," +
                "content TEXT," +
                "description TEXT," +
                "data INTEGER," +
                "download_data INTEGER," +
                "thumbUrl TEXT," +
                "source_name TEXT," +
                "hasRead INTEGER," +
                "favorite INTEGER," +
                "is_review INTEGER," +
                "tagged INTEGER," +
                "read_later INTEGER " +
                ");";

        sqLiteDatabase.execSQL(sql);

        // Each Calendar row stores episode fields (ep_ prefix) next to the fields of its show
        // (show_ prefix). The show data is therefore repeated on every episode row rather than
        // kept in a table of its own.
        sql = "CREATE TABLE Calendar ( " +
                "_id INTEGER PRIMARY KEY, " +
                "airs_at STRING, " +
                "ep_title TEXT, " +
                "ep_season INTEGER, " +
                "ep_votes INTEGER, " +
                "ep_rating INTEGER, " +
                "ep_number INTEGER," +
                "show_network TEXT, " +
                "show_title TEXT, " +
                "show_overview TEXT, " +
                "show_rating INTEGER, " +
                "show_votes INTEGER, " +
                "show_year INTEGER, " +
                "screen_f TEXT, " +
                "screen_m TEXT, " +
                "screen_t TEXT, " +
                "poster_f TEXT, " +
                "poster_m TEXT, " +
                "poster_t TEXT " +
                " );";

        sqLiteDatabase.execSQL(sql);

        // sessions holds all session times for one movie and theater as a single TEXT value.
        // ShowtimeEntitiy displays that value unchanged after a prefix.
        sql = "CREATE TABLE showtimes ( " +
                "_id INTEGER PRIMARY KEY, " +
                "sessions TEXT, " +
                "movie TEXT, " +
                "theater TEXT, " +
                "theaterAddress TEXT, " +
                "duration TEXT, " +
                "date INTEGER " +
                ");";

        sqLiteDatabase.execSQL(sql);

        // air_date is declared INTEGER here, while the Calendar table declares airs_at as STRING.
        // Dates in the two tables are therefore not stored the same way.
        sql = "CREATE TABLE episodes ( " +
                "_id INTEGER PRIMARY KEY, " +
                "air_date INTEGER, " +
                "description TEXT, " +
                "show TEXT, " +
                "episode_name TEXT, " +
                "summary TEXT, " +
                "season_number INTEGER, " +
                "episode_number INTEGER, " +
                "image_url TEXT, " +
                "watched INTEGER " +
                ");";

        sqLiteDatabase.execSQL(sql);

        // Each trailer row keeps its own etag alongside its playlist, video and channel
        // identifiers, all stored as text.
        sql = "CREATE TABLE trailers ( " +
                "_id INTEGER PRIMARY KEY, " +
                "title TEXT, " +
                "description TEXT, " +
                "playlistId TEXT, " +
                "videoId TEXT, " +
                "channelId TEXT, " +
                "thumbUrl TEXT, " +
                "duration TEXT, " +
                "date INTEGER, " +
                "etag TEXT " +
                ");";

        sqLiteDatabase.execSQL(sql);

        // Seeding runs only after every table exists and inside the same transaction, so a failed
        // insert leaves no half-built database.
        populateDb(sqLiteDatabase);
    }

    /**
     * Both version arguments are ignored, so every upgrade is handled the same way. For example, a
     * stored version of 294 against 295 drops all six tables and recreates them. The stored feeds,
     * episodes, showtimes, trailers and calendar rows are lost, and only the seeded feed sources
     * remain.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // The order of the drops does not matter because no table declares foreign keys. IF EXISTS
        // lets the upgrade succeed even when a table is missing.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS feed_sources");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS feeds");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS episodes");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS showtimes");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS trailers");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Calendar");

        // Rebuilds the current schema and reinserts the seed rows inside the same upgrade
        // transaction.
        onCreate(sqLiteDatabase);
    }

    /**
     * Inserts 21 feed sources with fixed, non-contiguous ids. The 14 rows with feed_type 0 use ids
     * 2 to 17, and the 7 rows with feed_type 1 use ids 20 to 26. This runs only on a freshly
     * created table; running it a second time would break the primary key on the first repeated
     * id.
     */
    private void populateDb(SQLiteDatabase database){
        // Each insert names its columns, so lastUpdate stays null and deleteAll takes its default
        // of 0. Every counter starts at 0, and etag and last_modified_since start null, so a
        // source has no stored etag or last-modified value until it is first updated.
        String sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (2, '/Film', 'http://feeds2.feedburner.com/slashfilm?format=xml', 'General',0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (3, 'Film School Rejects', 'http://feeds.feedburner.com/FilmSchoolRejects?format=xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (4, 'Twitch Film', 'http://feeds.twitchfilm.com/TwitchEverything?format=xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (7, 'Hollywood Reporter', 'http://feeds.feedburner.com/thr/film?format=xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (8, 'Platform Nation', 'http://feeds.feedburner.com/platformnation?format=xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        // Id 20 is the only seeded source with state 0; every other row is inserted with state 1.
        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (20, 'Hollywood Reporter', 'http://feeds.feedburner.com/thr/reviews/film', 'General', 1, 0, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (21, 'Rolling Stone', 'http://www.rollingstone.com/siteServices/rss/movieReviews', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (22, 'The Guardian', 'http://www.theguardian.com/film/film+tone/reviews/rss', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (23, 'Roger Ebert', 'http://www.rogerebert.com/reviews/feed', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (24, 'Twitch Film', 'http://feeds.twitchfilm.com/TwitchReviews', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        // Ids 9 to 17 are inserted after 20 to 24. Each row gives its id explicitly, so insertion
        // order has no effect on the ids.
        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (9, 'Roger Ebert', 'http://www.rogerebert.com/feed', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (10, 'Observations on film art ', 'http://www.davidbordwell.net/blog/feed/', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (11, 'IndieWire', 'http://feeds.feedburner.com/indieWIRENews', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (12, 'CriticWire', 'http://feeds.feedburner.com/Criticwire?format=xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (13, 'Total Film', 'http://feeds.feedburner.com/totalfilm/news', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (14, 'Joblo', 'http://www.joblo.com/newsfeeds/rss.xml', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (15, 'FirstShowing', 'http://www.firstshowing.net/feed/', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (16, 'MovieWeb', 'http://feeds.movieweb.com/movieweb_news', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id,name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (17, 'The Guardian', 'http://www.theguardian.com/film/rss', 'General', 0, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        // Ids 25 and 26 are the last two sources with feed_type 1.
        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (25, 'IndieWire', 'http://feeds.feedburner.com/indieWIREMoviesReviews', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);

        sql = "INSERT INTO feed_sources (source_id, name, url, type, feed_type, state, etag,last_modified_since,newDataToDownload,newDataPersisted,unreadNr,persistedNr,lastPubDate) " +
                "VALUES (26, 'Total Film', 'http://feeds.feedburner.com/totalfilm/reviewlists', 'General', 1, 1, null,null,0,0,0,0,0);";

        database.execSQL(sql);
    }
}
