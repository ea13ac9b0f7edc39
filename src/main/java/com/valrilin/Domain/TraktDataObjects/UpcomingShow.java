/*
 * Pairs a show with one of its episodes and an air time string, and converts that pair to and from
 * a flat database row. toContentValues flattens the show, the episode and their image URLs into
 * named columns, parsing the air time into milliseconds. fromCursor rebuilds fresh Episode, Show
 * and Images objects from the same column names. Each instance also acts as a calendar grid item
 * whose type is SHOW.
 */
package com.valrilin.Domain.TraktDataObjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.valrilin.Adapter.CalendarAdapter;
import com.valrilin.Database.Persistable;
import com.valrilin.Utils.Utils;

import java.text.ParseException;

public class UpcomingShow implements CalendarAdapter.CalendarGridItem, Persistable {

    /**
     * One pattern serves both directions. It parses airs_at into milliseconds on write and is
     * handed to Utils when the row is read back, so both sides agree on the text form: date, a
     * literal 'T', time with milliseconds, then a numeric zone offset.
     */
    private static transient String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public String dateTextWidget;
    public int dateWidget;
    public boolean showDateWidget;
    private String airs_at;
    private Episode episode;
    private Show show;
    /**
     * Never reassigned in this class, so getType reports SHOW for every instance.
     */
    private CalendarAdapter.CalendarGridItem.TYPE type = CalendarAdapter.CalendarGridItem.TYPE.SHOW;

    public Show getShow() {
        return show;
    }

    public void setShow(Show show) {
        this.show = show;
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public String getAirs_at() {
        return airs_at;
    }

    public void setAirs_at(String airs_at) {
        this.airs_at = airs_at;
    }

    @Override
    public String toString() {
        return "UpcomingShow{" +
                "airs_at='" + airs_at + '\'' +
                ", episode=" + episode +
                ", show=" + show +
                '}';
    }

    @Override
    public ContentValues toContentValues() throws ParseException {
        ContentValues cv = new ContentValues();
        // Stored as epoch milliseconds. An airs_at that does not match datePattern makes this
        // method throw ParseException to the caller.
        cv.put("airs_at", Utils.getTimeInMillis(datePattern, airs_at));
        cv.put("ep_number", episode.getNumber());
        // Episode rating and votes, and show_overview below, are always written as null, so those
        // values do not survive a save and reload.
        cv.putNull("ep_rating");
        cv.putNull("ep_votes");
        cv.put("ep_title", episode.getTitle());
        cv.put("ep_season", episode.getSeason());

        // Some empty entries might lead to NPEs
        if (show.getImages().getPoster() != null && show.getImages().getPoster().size() > 0) {
            cv.put("poster_f", show.getImages().getPoster().get("full"));
            cv.put("poster_m", show.getImages().getPoster().get("medium"));
            cv.put("poster_t", show.getImages().getPoster().get("thumb"));
        } else {
            cv.putNull("poster_f");
            cv.putNull("poster_m");
            cv.putNull("poster_t");
        }
        // Screenshots follow the same rule, and episode.getImages() must be non-null to reach the
        // check.
        if (episode.getImages().getScreenshot() != null && episode.getImages().getScreenshot().size() > 0) {
            cv.put("screen_f", episode.getImages().getScreenshot().get("full"));
            cv.put("screen_m", episode.getImages().getScreenshot().get("medium"));
            cv.put("screen_t", episode.getImages().getScreenshot().get("thumb"));
        } else {
            cv.putNull("screen_f");
            cv.putNull("screen_m");
            cv.putNull("screen_t");
        }
        cv.put("show_network", show.getNetwork());
        cv.putNull("show_overview");
        cv.put("show_title", show.getTitle());
        cv.put("show_rating", show.getRating());
        cv.put("show_votes", show.getVotes());
        cv.put("show_year", show.getYear());
        return cv;
    }

    /**
     * Expects the cursor to be positioned on a row that holds the columns written by
     * toContentValues. Each call builds new Show, Episode and Images objects, so no state is
     * shared between rows.
     */
    public static UpcomingShow fromCursor(Cursor cursor) {
        UpcomingShow upcomingShow = new UpcomingShow();
        // Passes the same datePattern used on write, so the rebuilt airs_at string can be parsed
        // again by toContentValues.
        upcomingShow.setAirs_at(Utils.getDateFromCursor(cursor, datePattern));

        Episode episode = new Episode();
        episode.setTitle(cursor.getString(cursor.getColumnIndex("ep_title")));
        episode.setNumber(cursor.getInt(cursor.getColumnIndex("ep_number")));
        episode.setSeason(cursor.getInt(cursor.getColumnIndex("ep_season")));

        upcomingShow.setEpisode(episode);

        Show show = new Show();
        show.setTitle(cursor.getString(cursor.getColumnIndex("show_title")));
        show.setYear(cursor.getInt(cursor.getColumnIndex("show_year")));
        show.setNetwork(cursor.getString(cursor.getColumnIndex("show_network")));
        show.setRating(cursor.getFloat(cursor.getColumnIndex("show_rating")));
        show.setVotes(cursor.getInt(cursor.getColumnIndex("show_votes")));

        Images showImages = new Images();
        // Only non-null columns become map entries. For example, a row saved with three null
        // poster columns yields an empty map, which toContentValues turns back into three nulls.
        String poster = cursor.getString(cursor.getColumnIndex("poster_t"));
        if (poster != null) {
            showImages.getPoster().put("thumb", poster);
        }
        poster = cursor.getString(cursor.getColumnIndex("poster_f"));
        if (poster != null) {
            showImages.getPoster().put("full", poster);
        }
        poster = cursor.getString(cursor.getColumnIndex("poster_m"));
        if (poster != null) {
            showImages.getPoster().put("medium", poster);
        }

        Images imagesEpisode = new Images();
        // Screenshot columns skip nulls the same way as the poster columns.
        String screenshot = cursor.getString(cursor.getColumnIndex("screen_t"));
        if (screenshot != null) {
            imagesEpisode.getScreenshot().put("thumb", screenshot);
        }
        screenshot = cursor.getString(cursor.getColumnIndex("screen_f"));
        if (screenshot != null) {
            imagesEpisode.getScreenshot().put("full", screenshot);
        }
        screenshot = cursor.getString(cursor.getColumnIndex("screen_m"));
        if (screenshot != null) {
            imagesEpisode.getScreenshot().put("medium", screenshot);
        }
        episode.setImages(imagesEpisode);


        show.setImages(showImages);

        upcomingShow.setShow(show);

        return upcomingShow;
    }

    @Override
    public CalendarAdapter.CalendarGridItem.TYPE getType() {
        return type;
    }
}
