/*
 * Backs an ExpandableListView whose groups are air-time strings and whose children are the
 * upcoming shows stored under each string. setShows copies the map's keys into headers, and every
 * positional lookup goes from headers to the map, so the two must stay in step. Group rows show a
 * relative day label and a child count, and child rows show a poster, title, air time, network,
 * episode and rating, with subviews cached as tags for reuse. A single SimpleDateFormat does both
 * parsing and formatting, so each use applies its own pattern. readDateFormat provides the time
 * format and zone.
 */
package com.valrilin.Adapter;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrilin.Domain.TraktDataObjects.Images;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Null until setShows receives a non-null map; keys must parse with the full ISO-style pattern
     * for the group label to appear.
     */
    private Map<String, List<UpcomingShow>> mShows;
    /**
     * Group position is an index into this list; it holds the map's keys in the order the map
     * iterated them.
     */
    private List<String> headers = new ArrayList<>();
    private LayoutInflater mInflater;
    private Picasso mPic;
    /**
     * Pixel size of margin_8dp, used as top padding for the first child of each group.
     */
    private int childMarginSide;
    private SimpleDateFormat simpleDateFormat;
    private Utils.TimeFormat timeFormat;
    private TimeZone mTimeZone;
    /**
     * Shared by every instance; mCal is set to now before each comparison.
     */
    private static Calendar mCal = Calendar.getInstance();
    private static Calendar mCalShow = Calendar.getInstance();

    public ExpandableListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mPic = Picasso.with(context);
        childMarginSide = context.getResources().getDimensionPixelSize(R.dimen.margin_8dp);
        readDateFormat(context);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Subviews are looked up once when the row is inflated and stored as tags keyed by their
        // ids, so recycled rows skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.upcoming_list_header, parent, false);
            view.setTag(R.id.date, view.findViewById(R.id.date));
            view.setTag(R.id.children, view.findViewById(R.id.children));
        }
        TextView date = (TextView) view.getTag(R.id.date);
        TextView children = (TextView) view.getTag(R.id.children);
        // Shown in brackets, for example "(3)" for three shows under this key.
        children.setText("("+String.valueOf(getChildrenCount(groupPosition))+")");
        try {
            // The group key itself is the date. If parsing fails, null reaches setTime, the
            // exception lands in the catch, and the label is not set.
            Date showDate = loadDate(headers.get(groupPosition), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            mCalShow.setTime(showDate);
            // The zone is set after the instant, so the weekday and day fields follow mTimeZone
            // and not the device zone.
            mCalShow.setTimeZone(mTimeZone);
            mCal.setTimeInMillis(System.currentTimeMillis());
            mCal.setTimeZone(mTimeZone);
            simpleDateFormat.setTimeZone(mTimeZone);
            simpleDateFormat.applyPattern("EEEE");
            String dateString;
            if (Utils.isSameDay(mCal, mCalShow)) {
                dateString = "Today";
            } else if (Utils.isTomorrow(mCalShow, mCal)) {
                dateString = "Tomorrow";
            } else if (Utils.isYesterday(mCalShow, mCal)) {
                dateString = "Yesterday";
            } else {
                // Negative values are past days. Examples are -4 for "Monday, 4 days ago" and 3
                // for "Friday, in 3 days", while 4 or -5 fall through to the day-and-month form.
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
            // Bolds the part before the comma, or the whole label when there is no comma.
            int indexOfComma = dateString.contains(",") ? dateString.indexOf(",") : dateString.length();
            date.setText(Utils.getTextInBold(dateString, 0, indexOfComma, 17));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Resolves the key through headers, then the child by index in that key's list.
        UpcomingShow item = mShows.get(headers.get(groupPosition)).get(childPosition);
        if (view == null) {
            view = mInflater.inflate(R.layout.upcoming_list_item, parent, false);
            // Tags are set only on fresh inflation, because recycled rows already carry them.
            populateView(view);
        }
        // Uses the show's poster, not the episode screenshot.
        loadPosterImage((ImageView) view.getTag(R.id.image), item);
        TextView title = (TextView) view.getTag(R.id.title);
        title.setText(item.getShow().getTitle());
        TextView date = (TextView) view.getTag(R.id.date);
        try {
            Date showDate = loadDate(item.getAirs_at(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // "H:mm" prints midnight as "0:00".
            simpleDateFormat.applyPattern(timeFormat == Utils.TimeFormat.CLOCK_24H ? "H:mm" : "h:mm a");
            simpleDateFormat.setTimeZone(mTimeZone);
            // For example "21:00 on " followed by the network in 24-hour mode.
            String dateS = simpleDateFormat.format(showDate) + " on " + item.getShow().getNetwork();
            date.setText(dateS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView episode = (TextView) view.getTag(R.id.episode);
        String episodeS = item.getEpisode().getSeason() + "x" + item.getEpisode().getNumber() + " "
                + item.getEpisode().getTitle();
        // The text up to the first space, such as "3x10", is bold.
        episode.setText(Utils.getTextInBold(episodeS, 0, episodeS.indexOf(" "), 17));
        // These use this class's own formatters below, not the Utils versions.
        String votes = getVotes(item.getShow().getVotes());
        String rate = getRate(item.getShow().getRating());
        SpannableString result = Utils.getTextInBold(rate, 0, rate.length(), 17);
        TextView textViewRate = (TextView) view.getTag(R.id.rate);
        textViewRate.setText(TextUtils.concat(result, " ", votes));
        // Runs on every bind because recycled rows keep the padding from their previous position.
        setPaddingIfLastChild(childPosition, view);
        return view;
    }

    @Override
    public int getGroupCount() {
        return headers != null ? headers.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // 0 when the map is null or empty; otherwise the size of the list stored under this
        // group's key.
        return mShows != null && !mShows.isEmpty() ? mShows.get(headers.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mShows.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private void populateView(View view) {
        view.setTag(R.id.image, view.findViewById(R.id.image));
        view.setTag(R.id.title, view.findViewById(R.id.title));
        view.setTag(R.id.date, view.findViewById(R.id.date));
        view.setTag(R.id.rate, view.findViewById(R.id.rate));
        view.setTag(R.id.episode, view.findViewById(R.id.episode));
    }

    /**
     * The first child of a group gets childMarginSide as top padding, and every other child gets
     * 0.
     */
    private void setPaddingIfLastChild(int childPosition, View v) {
        if (childPosition == 0) {
            v.setPadding(
                    v.getPaddingLeft(),
                    childMarginSide,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );
        } else {
            v.setPadding(
                    v.getPaddingLeft(),
                    0,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );
        }
    }

    /**
     * With no Images object the view is left untouched. A missing poster thumb makes the view
     * INVISIBLE, which keeps its space in the row.
     */
    private void loadPosterImage(ImageView imageView, UpcomingShow item) {
        if (imageView == null) {
            return;
        }
        Images images = item.getShow().getImages();
        if (images != null) {
            if (images.getPoster() != null && !images.getPoster().isEmpty() && images.getPoster().get("thumb") != null) {
                imageView.setVisibility(View.VISIBLE);
                mPic.load(Uri.parse(images.getPoster().get("thumb"))).fit().into(imageView);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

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
     * A null map is ignored, so the previous data stays. Keys are copied in the map's iteration
     * order, which is sorted for a TreeMap and unordered for a HashMap. No notify happens here.
     */
    public void setShows(Map<String, List<UpcomingShow>> shows) {
        if (shows != null) {
            mShows = shows;
            headers.clear();
            for (String key : shows.keySet()) {
                headers.add(key);
            }
        }
    }

    /**
     * Values of 1000 or more become thousands with one optional decimal, rounded half up. 1500
     * gives "1.5K", 2000 gives "2K", 1250 gives "1.3K", and 1999 rounds to "2K". Values below 1000
     * print as they are, so 999 gives "999".
     */
    private String getVotes(int votesValue) {
        String result;
        if (votesValue >= 1000) {
            int i = 1000;
            double d = (double) votesValue / (double) i;
            String pattern = d % 1 > 0 ? "#.#" : "#";
            DecimalFormat df = new DecimalFormat(pattern);
            df.setRoundingMode(RoundingMode.HALF_UP);
            result = df.format(d);
            result += "K";
        } else {
            result = String.valueOf(votesValue);
        }
        return result;
    }

    /**
     * Scales by 10 and rounds to the nearest integer, so 8.57 becomes 86 and prints as "86%".
     */
    private String getRate(float rateValue) {
        int percent = Math.round(rateValue * 10);
        return String.valueOf(percent) + "%";
    }

    /**
     * Rereads the time format and zone, so a later refresh uses the current settings.
     */
    public void readDateFormat(Context context) {
        timeFormat = Utils.getTimeFormat(context);
        mTimeZone = Utils.getTimeZone(context);
    }
}
