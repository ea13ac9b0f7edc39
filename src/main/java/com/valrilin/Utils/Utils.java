/*
 * Static helpers used across the app. They cover network checks, date parsing and formatting, day
 * arithmetic and comparisons, screen metrics, mapping a cursor row to a feed, the user's clock and
 * zone preferences, and small text formatting for votes, ratings and bold spans. getTimeInMillis
 * and getDateFromLong share one static SimpleDateFormat, and addDays and daysDiff use their own
 * static Calendars. Each of these methods applies its pattern or sets its time at the start of a
 * call, so state carries between calls only through what it does not reset, such as the
 * formatter's zone.
 */
package com.valrilin.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Shared by getTimeInMillis and getDateFromLong; neither sets its zone, so it keeps the device
     * default zone from when the class loaded.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
    private static Calendar addCal = Calendar.getInstance();
    private static Calendar diffFirst = Calendar.getInstance();
    private static Calendar diffSecond = Calendar.getInstance();

    /**
     * Tried in order by getDateFromString, and the first pattern that parses wins. Since parse may
     * match just the start of the text, fuller patterns with zones and seconds sit ahead of
     * shorter ones that would drop the tail.
     */
    private static List<String> formats = Arrays.asList(
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy HH:mm",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
            "yyyy'-'MM'-'dd' 'HH':'mm':'ssZZZ",
            "yyyy'-'MM'-'dd' 'HH':'mm':'ss.SSSZZZ",
            "yyyy'-'MM'-'dd' 'HH':'mm':'ss"
    );

    /**
     * True when the mobile network is connected, or failing that Wi-Fi; other transports, or any
     * exception thrown on the way, give false.
     */
    public static boolean isNetworkOnline(Context ctx) {
        boolean result = false;
        try {
            boolean status = false;
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }

            }
            result = status;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }


    /**
     * Returns epoch milliseconds from the first pattern in formats that parses the text in the US
     * locale, or null if none does. Patterns without a zone read the time in the device default
     * zone, and each failed pattern prints a stack trace.
     */
    public static Long getDateFromString(String date) {
        Long result = null;
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            try {
                result = sdf.parse(date).getTime();
                break;
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static void setImeVisibility(boolean visible, final Activity context, final View v) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable mShowImeRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(v, 0);
                }
            }
        };
        if (visible) {
            // Posted rather than run directly, so the keyboard is shown after messages already
            // queued on the main looper.
            handler.post(mShowImeRunnable);
        } else {
            handler.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Diagonal in inches: pixels divided by densityDpi give width and height in inches, combined
     * by Pythagoras. Example: 1080x1920 at 480 dpi is 2.25 by 4 inches, about 4.59.
     */
    public static double getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        double x = 0, y = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;

        x = width / ((double) dens);
        y = height / ((double) dens);

        x = Math.pow(x, 2);
        y = Math.pow(y, 2);

        return (Math.sqrt(x + y));
    }

    /**
     * Adding 0.5 before the cast rounds to nearest for non-negative results; for example, 3 dp at
     * density 1.5 gives 5, not 4.
     */
    public static int convertDpToPixel(int input, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (input * scale + 0.5f);
    }

    /**
     * Boxes each element in order; an empty array gives an empty array, and a null array throws on
     * length.
     */
    public static Long[] toLongArray(long[] items) {
        Long result[] = new Long[items.length];
        int i = 0;
        for (long temp : items) {
            result[i++] = temp;
        }
        return result;
    }

    /**
     * A null context counts as not a tablet; otherwise the answer comes from the is_tablet boolean
     * resource, which resource qualifiers can vary by device.
     */
    public static boolean isTablet(Context context) {
        boolean isTablet;
        if (context == null) {
            isTablet = false;
        } else {
            isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        Log.d("Utils","Is tablet: "+isTablet);
        }
        return isTablet;
    }


    /**
     * Maps the cursor's first row to a FeedEntity, reading each field by column name. The favorite
     * and read flags are set only when their column holds 1; otherwise those setters are not
     * called. An empty cursor or a missing column makes the reads fail.
     */
    public static FeedEntity getFeedFromCursor(Cursor c) {
        FeedEntity feed = new FeedEntity();
        c.moveToFirst();
        feed.setContent(c.getString(c.getColumnIndex("content")));
        feed.setPubDate(c.getLong(c.getColumnIndex("data")));
        feed.setTitle(c.getString(c.getColumnIndex("title")));
        feed.setLink(c.getString(c.getColumnIndex("url")));
        feed.setThumbUrl(c.getString(c.getColumnIndex("thumbUrl")));
        feed.setDescription(c.getString(c.getColumnIndex("description")));
        feed.setId(c.getLong(c.getColumnIndex("_id")));
        if (c.getInt(c.getColumnIndex("favorite")) == 1)
            feed.setFavorite(true);
        if (c.getInt(c.getColumnIndex("hasRead")) == 1)
            feed.setRead(true);

        return feed;
    }

    /**
     * Same mapping as the one-argument version, but for the row at pos.
     */
    public static FeedEntity getFeedFromCursor(Cursor c, int pos) {
        FeedEntity feed = new FeedEntity();
        c.moveToPosition(pos);
        feed.setContent(c.getString(c.getColumnIndex("content")));
        feed.setPubDate(c.getLong(c.getColumnIndex("data")));
        feed.setTitle(c.getString(c.getColumnIndex("title")));
        feed.setLink(c.getString(c.getColumnIndex("url")));
        feed.setThumbUrl(c.getString(c.getColumnIndex("thumbUrl")));
        feed.setDescription(c.getString(c.getColumnIndex("description")));
        feed.setId(c.getLong(c.getColumnIndex("_id")));
        if (c.getInt(c.getColumnIndex("favorite")) == 1)
            feed.setFavorite(true);
        if (c.getInt(c.getColumnIndex("hasRead")) == 1)
            feed.setRead(true);
        return feed;
    }

    /**
     * Same day means the same era, year and day of year, with each calendar read in its own zone.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * True only when cal1 is exactly one day after cal2 within the same year. For example, day 10
     * against day 9 gives true, but the first day of a year against the last day of the previous
     * year gives false because the years differ.
     */
    public static boolean isTomorrow(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        if (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR) == 1) {
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Mirror of isTomorrow: true only when cal1 is one day before cal2 within the same year.
     */
    public static boolean isYesterday(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        if (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR) == -1) {
                return true;
            } else
                return false;
        } else
            return false;
    }


    /** Moves the calendar back to midnight of its day, where the calendar's weeks begin and end. */
    public static void clearTime(Calendar cal) {
        // HOUR_OF_DAY rather than HOUR, so a PM time also goes to 00:00 instead of to noon.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Adds calendar days in addCal's default zone, so across a daylight-saving change the clock
     * time is kept rather than adding a fixed 24 hours per day; a negative count goes back.
     */
    public static long addDays(long timeInMillis, int daysToAdd) {
        addCal.setTimeInMillis(timeInMillis);
        addCal.add(Calendar.DAY_OF_MONTH, daysToAdd);
        return addCal.getTimeInMillis();
    }

    /**
     * Counts calendar days from first to second, with each calendar read in its own zone. First,
     * whole years are closed by stepping 365 days per year of difference until the years match.
     * Then the remaining day-of-year gap is added. The result is negative when second is earlier.
     */
    public static int daysDiff(Calendar first, Calendar second) {
        int diff = 0;
        diffFirst.setTimeZone(first.getTimeZone());
        diffSecond.setTimeZone(second.getTimeZone());
        diffFirst.setTime(first.getTime());
        diffSecond.setTime(second.getTime());
        while (diffFirst.get(Calendar.YEAR) != diffSecond.get(Calendar.YEAR)) {
            int next = (diffSecond.get(Calendar.YEAR) - diffFirst.get(Calendar.YEAR)) * 365;
            diff += next;
            diffFirst.add(Calendar.DAY_OF_YEAR, next);
        }

        // Example: from day 364 of a 365-day year to day 2 of the next year, the loop adds 365 and
        // lands on day 364 again. This step then adds 2 − 364 = −362, giving 3.
        if (diffFirst.get(Calendar.DAY_OF_YEAR) != diffSecond.get(Calendar.DAY_OF_YEAR)) {
            int next = (diffSecond.get(Calendar.DAY_OF_YEAR) - diffFirst.get(Calendar.DAY_OF_YEAR));
            diff += next;
            diffFirst.add(Calendar.DAY_OF_YEAR, next);
        }
        return diff;
    }

    /**
     * A trailing "Z" is replaced by "+0000", so a pattern ending in the numeric-offset letter Z
     * can read a UTC suffix. Patterns without a zone parse in the shared formatter's default zone,
     * and a failed parse throws to the caller.
     */
    public static long getTimeInMillis(String pattern, String date) throws ParseException {
        simpleDateFormat.applyPattern(pattern);
        String normalized = date;
        if(date.contains("Z")){
           normalized = date.replaceAll("Z$", "+0000");
        }
        return simpleDateFormat.parse(normalized).getTime();
    }

    /**
     * Formats in the shared formatter's zone, which stays the device default.
     */
    public static String getDateFromLong(long time, String pattern) {
        simpleDateFormat.applyPattern(pattern);
        return simpleDateFormat.format(new Date(time));
    }

    public static String getDateFromCursor(Cursor c, String pattern) {
        // A null cursor gives an empty string; otherwise the value is read from airs_at as epoch
        // milliseconds at the cursor's current row.
        return c == null ? "" : getDateFromLong(c.getLong(c.getColumnIndex("airs_at")), pattern);
    }

    /**
     * True only when prefix has at least limit characters and frase starts with its first limit
     * characters; for example, "breaking", "bread" and 4 give true. Null for either string gives
     * false.
     */
    public static boolean isPrefix(String frase, String prefix, int limit) {
        return frase == null || prefix == null || prefix.length() < limit ? false : frase.startsWith(prefix.substring(0, limit));
    }

    public static TimeFormat getTimeFormat(Context context){
        if(context == null) return TimeFormat.PM_AM;

        // A stored "1" means the 24-hour clock; anything else, including the default "0", means
        // the 12-hour clock.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("clock_format","0").equals("1")? TimeFormat.CLOCK_24H : TimeFormat.PM_AM;
    }

    public static TimeZone getTimeZone(Context context){
        TimeZone zone;
        if(context == null){
            zone = TimeZone.getDefault();
        }else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to the device zone's id when no zone is set; TimeZone.getTimeZone returns
            // GMT for an id it does not know.
            String value = pref.getString("timezones",TimeZone.getDefault().getID());
            zone = TimeZone.getTimeZone(value);
        }
        return zone;
    }

    public enum TimeFormat {PM_AM, CLOCK_24H}

    /**
     * startIndex is inclusive and lastIndex exclusive; indices outside the string make setSpan
     * throw.
     */
    public static SpannableString getTextInBold(String strBold, int startIndex, int lastIndex, int flag) {
        SpannableString spannableString = new SpannableString(strBold);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        spannableString.setSpan(boldSpan, startIndex, lastIndex, flag);
        return spannableString;
    }

    /**
     * Below 1000, the count prints as it is. From 1000 up, it is shown in thousands with one
     * decimal only when there is a fraction, rounded HALF_UP: 1250 gives "1.3K" and 2000 gives
     * "2K".
     */
    public static String getVotes(int votes) {
        String votesStr;
        if (votes >= 1000) {
            double votesDecimal = (double) votes / 1000d;
            String pattern = (votesDecimal % 1) > 0 ? "#.#" : "#";
            DecimalFormat df = new DecimalFormat(pattern);
            df.setRoundingMode(RoundingMode.HALF_UP);
            votesStr = df.format(votesDecimal);
            votesStr += "K";
        } else {
            votesStr = String.valueOf(votes);
        }
        return votesStr;
    }

    /**
     * Multiplies by 10, rounds to a whole number and appends "%"; for example, 8.74 gives "87%".
     */
    public static String getRate(float rate){
        int intRate = Math.round(rate*10);
        return String.valueOf(intRate)+"%";
    }

}
