/*
 * Feeds a RecyclerView on a staggered grid from one flat list that mixes day headers and
 * upcoming-episode tiles. getItemViewType turns each item's TYPE into an ordinal,
 * onCreateViewHolder inflates the header or tile layout from that number, and onBindViewHolder
 * casts the item back to CalendarHeader or UpcomingShow to fill the holder. Headers span the whole
 * row and get a relative day label, while tiles show a screenshot, title, air time, network,
 * episode and rating. A single SimpleDateFormat handles every parse and format, so each use sets
 * its own pattern and zone first. readDateFormat supplies the time format and zone, and the
 * constructor calls it before any binding.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilin.Domain.TraktDataObjects.Images;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.R;
import com.valrilin.UI.Fragments.Tablet.CalendarHeader;
import com.valrilin.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setShows is called, and getItemCount reports 0 while it is null; the caller's
     * list is kept as given.
     */
    private List<CalendarGridItem> mShows;
    private Context mContext;
    /**
     * Both calendars are static, so every instance shares them. mCal is set to now before each
     * comparison, so "today" is the current day, shown in mTimeZone.
     */
    private static Calendar mCal = Calendar.getInstance();
    private static Calendar mCalShow = Calendar.getInstance();
    private Utils.TimeFormat timeFormat;
    /**
     * Shared by loadDate and both bind branches, which switch its pattern back and forth, so no
     * step may rely on the pattern a previous step left behind.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Zone read in readDateFormat; day comparisons and every printed time use it.
     */
    private TimeZone mTimeZone;
    /**
     * onBindViewHolder casts HEADER items to CalendarHeader and every other item to UpcomingShow,
     * so list items must match their reported type.
     */
    public interface CalendarGridItem {
        enum TYPE {HEADER, SHOW}
        TYPE getType();
    }
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView date, children;
        public ViewHolderHeader(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.date);
            children = (TextView) v.findViewById(R.id.children);
        }
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title, date, rate, episode;
        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            date = (TextView) v.findViewById(R.id.date);
            rate = (TextView) v.findViewById(R.id.rate);
            episode = (TextView) v.findViewById(R.id.episode);
        }
    }

    public CalendarAdapter(Context context) {
        mContext = context;
        readDateFormat(context);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any view type other than the SHOW ordinal gets the header layout.
        if (viewType == CalendarGridItem.TYPE.SHOW.ordinal()) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.calendar_grid_tile, parent, false);
            vh = new CalendarAdapter.ViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.calendar_grid_header, parent, false);
            vh = new CalendarAdapter.ViewHolderHeader(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        CalendarGridItem item = mShows.get(position);

        if (getItemViewType(position) == CalendarGridItem.TYPE.HEADER.ordinal()) {
            // The cast requires the RecyclerView to use a StaggeredGridLayoutManager; full span
            // makes the header take a whole row across all columns.
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            ViewHolderHeader holder1 = (ViewHolderHeader) holder;
            final CalendarHeader header = (CalendarHeader) item;
            lp.setFullSpan(true);
            holder.itemView.setLayoutParams(lp);
            try {
                // On a parse failure loadDate returns null, setTime then throws, and the catch
                // below skips setting the label.
                Date showDate = loadDate(header.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                mCalShow.setTime(showDate);
                // Changing the zone after setTime keeps the instant but computes day fields in
                // mTimeZone, so both calendars compare days in the same zone.
                mCalShow.setTimeZone(mTimeZone);
                mCal.setTimeInMillis(System.currentTimeMillis());
                mCal.setTimeZone(mTimeZone);
                simpleDateFormat.setTimeZone(mTimeZone);
                // The full weekday name in US locale, such as "Monday", used by the near-day
                // labels below.
                simpleDateFormat.applyPattern("EEEE");
                String dateString;
                // The three named days are tested first, and only the remaining dates fall through
                // to a signed day count.
                if (Utils.isSameDay(mCal, mCalShow)) {
                    dateString = "Today";
                } else if (Utils.isTomorrow(mCalShow, mCal)) {
                    dateString = "Tomorrow";
                } else if (Utils.isYesterday(mCalShow, mCal)) {
                    dateString = "Yesterday";
                } else {
                    // A negative diff means the air date is past. The past window is -4 to -1 and
                    // the future window is 1 to 3, so -3 gives "Friday, 3 days ago" and 2 gives
                    // "Wednesday, in 2 days". A diff of 4 or -5 falls to the weekday, day and
                    // short-month pattern.
                    int diff = Utils.daysDiff(mCal, mCalShow);
                    if (diff < 0 && diff >= -4) {
                        dateString = simpleDateFormat.format(showDate);
                        dateString += ", " + String.valueOf(Math.abs(diff)) + " days ago";
                    } else if (diff > 0 && diff < 4) {
                        dateString = simpleDateFormat.format(showDate);
                        dateString += ", in " + String.valueOf(Math.abs(diff)) + " days";
                    } else {
                        simpleDateFormat.applyPattern("EEEE, d MMM");
                        dateString = simpleDateFormat.format(showDate);
                    }
                }
                // Only the text before the first comma is bold: "Today" is bold in full, while
                // "Friday, 3 days ago" bolds only "Friday".
                int indexOfComma = dateString.contains(",") ? dateString.indexOf(",") : dateString.length();
                holder1.date.setText(Utils.getTextInBold(dateString, 0, indexOfComma, 17));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            ViewHolder holder1 = (ViewHolder) holder;
            final UpcomingShow show = (UpcomingShow) item;
            loadImage(holder1.image, show);
            holder1.title.setText(show.getShow().getTitle());
            try {
                // Parsing must come first because loadDate leaves the parse pattern applied; the
                // display pattern is set only afterwards.
                Date showDate = loadDate(show.getAirs_at(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // "H" counts hours 0-23, so midnight prints as "0:00"; the 12-hour pattern
                // appends an AM/PM marker.
                simpleDateFormat.applyPattern(timeFormat == Utils.TimeFormat.CLOCK_24H ? "H:mm" : "h:mm a");
                simpleDateFormat.setTimeZone(mTimeZone);
                // For example "9:00 PM on " followed by the network name in 12-hour mode.
                String date = simpleDateFormat.format(showDate) + " on " + show.getShow().getNetwork();
                holder1.date.setText(date);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Season 2, number 5, title "Pilot" gives "2x5 Pilot". The literal space always
            // exists, so indexOf finds it and "2x5" is bolded.
            String episode = show.getEpisode().getSeason() + "x" + show.getEpisode().getNumber() + " "
                    + show.getEpisode().getTitle();
            holder1.episode.setText(Utils.getTextInBold(episode, 0, episode.indexOf(" "), 17));
            String votes = Utils.getVotes(show.getShow().getVotes());
            String rate = Utils.getRate(show.getShow().getRating());
            // The whole rate string is bold, then a plain space and the vote count follow.
            SpannableString result = Utils.getTextInBold(rate, 0, rate.length(), 17);
            holder1.rate.setText(TextUtils.concat(result, " ", votes));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mShows.get(position).getType() == CalendarGridItem.TYPE.HEADER
                ? CalendarGridItem.TYPE.HEADER.ordinal()
                : CalendarGridItem.TYPE.SHOW.ordinal();
    }

    @Override
    public int getItemCount() {
        return mShows != null ? mShows.size() : 0;
    }

    /**
     * Only swaps the reference without notifying, so the caller must notify the RecyclerView to
     * redraw.
     */
    public void setShows(List<CalendarGridItem> shows) {
        mShows = shows;
    }

    /**
     * Sets the given pattern and parses the string; a ParseException is printed and turns into a
     * null result.
     */
    private Date loadDate(String date, String type) {
        Date dateResult = null;
        try {
            simpleDateFormat.applyPattern(type);
            dateResult = simpleDateFormat.parse(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return dateResult;
    }

    /**
     * Rereads the time format and zone, so calling it again before a refresh applies changed
     * settings to later binds.
     */
    public void readDateFormat(Context context) {
        timeFormat = Utils.getTimeFormat(context);
        mTimeZone = Utils.getTimeZone(context);
    }

    /**
     * Shows the episode screenshot "thumb", with the traktv drawable as error image. Without a
     * thumb, or without Images, the drawable is cropped to 284x160 dp, so a recycled tile never
     * keeps another show's screenshot.
     */
    private void loadImage(ImageView imageToLoad, UpcomingShow show) {
        if (imageToLoad == null) {
            return;
        }
        Images images = show.getEpisode().getImages();
        // All four checks must pass: an Images object, a non-null and non-empty screenshot map,
        // and a "thumb" entry.
        if (images != null && images.getScreenshot() != null && !images.getScreenshot().isEmpty() && images.getScreenshot().get("thumb") != null) {
            // Stops the view from resizing itself to the image's aspect ratio while fit() scales
            // the image to the view.
            imageToLoad.setAdjustViewBounds(false);
            imageToLoad.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(Uri.parse(images.getScreenshot().get("thumb"))).fit().error(R.drawable.traktv).into(imageToLoad);
        } else {
            // Converting dp to pixels keeps the crop the same physical size on any screen density.
            int dp284 = Utils.convertDpToPixel(284, mContext);
            int dp160 = Utils.convertDpToPixel(160, mContext);
            imageToLoad.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(R.drawable.traktv).resize(dp284, dp160).centerCrop().into(imageToLoad);
        }
    }
}
