/*
 * Holds the authority and path strings that DataProvider matches against, plus the full content
 * URIs that clients use to reach its tables. AUTHORITY and the base paths are package-private, so
 * code outside com.valrilin.Database sees only the nested URI constants and the feed column list.
 */
package com.valrilin.Database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DataProviderContract {


    // STRINGS
    static final String AUTHORITY = "com.valrilin.DataProvider";

    /**
     * DataProvider.insert also uses these paths to build the Uri it returns for a new row.
     */
    static final String BASE_PATH_SOURCES = "sources";
    static final String BASE_PATH_FEEDS = "feeds";
    static final String BASE_PATH_TRAILERS = "trailers";
    static final String BASE_PATH_CALENDAR = "calendar";
    static final String BASE_PATH_SHOWTIMES = "showtimes";
    static final String BASE_PATH_EPISODE = "episode";

    public static final class Sources {

        /**
         * Reaches GET_ALL_SOURCES; applyBatch also notifies this URI after each successful batch.
         */
        public static final Uri CONTENT_URI_SOURCES = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH_SOURCES);

    }

    public static final class Feeds {

        /**
         * Column names of the feeds table, for use as a query projection.
         */
        public static final String[] cols = new String[]{"feed_id", "source_id", "title", "description", "url", "content", "data", "thumbUrl", "favorite", "read_later", "hasRead", "tagged", "hasRead", "download_data", "source_name"};

        public static final Uri CONTENT_URI_FEEDS = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH_FEEDS);
    }


    //Trailers
    public static final class Trailers implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH_TRAILERS);
    }


    //UpcomingMovies
    public static final class Upcoming implements BaseColumns {

        /**
         * Upcoming uses the calendar path, so it reaches the Calendar table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH_CALENDAR);
    }

    //ShowTimes
    public static final class Showtimes implements BaseColumns {

        /**
         * Adding a numeric id to this URI reaches a single showtime row, matched on _id.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + '/' + BASE_PATH_SHOWTIMES);
    }


}
