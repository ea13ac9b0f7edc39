/*
 * ListPreference that lists time zones by display name and builds its entries in code. The
 * attribute constructor keeps one ID per distinct display name and sorts the names. In the dialog,
 * a tapped name is mapped back to its ID in mValue and the dialog closes as if confirmed, after
 * which onDialogClosed saves the value. getValue and getEntry work from mValue and fall back to
 * the system zone.
 */
package com.valrilin.Domain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZonePrefList extends ListPreference {

    // sort an ArrayList of string ignoring case
    private static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
        // Case-insensitive order with a case-sensitive tiebreak, so "abc" and "ABC" still get a
        // fixed order, with "ABC" first.
        public int compare(String str1, String str2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
            if (res == 0) {
                res = str1.compareTo(str2);
            }
            return res;
        }
    };

    // fields
    private int mClickedDialogEntryIndex;
    private String mValue;
    private Map<String, String> timezones = new HashMap<>(); // key: Name of TimeZone - Value: TimeZone ID
    private ArrayList<String>  timeZonesList; // list of names of TimeZone

    /**
     * Only the attribute constructor builds timezones entries and timeZonesList;
     * onPrepareDialogBuilder requires the list.
     */
    public TimeZonePrefList(Context context){
        super(context);
    }

    public TimeZonePrefList(Context context, AttributeSet attrs){
        super(context, attrs);

        // setting default value
        setDefaultValue(getDefault());

        // get a list of all TimeZones IDs supported by the system
        String[] TZ = TimeZone.getAvailableIDs();

        timeZonesList = new ArrayList<>();
        for (String timeZoneId : TZ) {
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            // add name of TimeZone to the list only if is not present
            if (!timeZonesList.contains(timeZone.getDisplayName())) {
                timeZonesList.add(timeZone.getDisplayName());
                // Only the first ID seen for each display name is kept, so zones that share a name
                // resolve to that first ID.
                timezones.put(timeZone.getDisplayName(), timeZoneId);
            }
        }

        // sort list of names of TimeZone
        Collections.sort(timeZonesList, ALPHABETICAL_ORDER);
    }

    // method for get default value
    private String getDefault(){
        // get default shared preferences
        SharedPreferences pref  = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the value saved under the key "timezones", or the system default zone ID, and also
        // stores it in mValue.
        mValue = pref.getString("timezones", TimeZone.getDefault().getID());

        return mValue;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        // mValue was already set by the row click, so a positive close with a non-negative index
        // saves it if the change listener accepts it.
        if(positiveResult && mClickedDialogEntryIndex >= 0 && callChangeListener(mValue)){
            setValue(mValue);
        }
    }

    @Override
    public CharSequence getEntry(){
        // The summary text is the display name of mValue, which is built the same way as the
        // dialog's row names.
        return TimeZone.getTimeZone(mValue).getDisplayName();
    }

    @Override
    public void setValue(String value){
        super.setValue(value);
        Log.d("PrefList", "Set value - " + value);

    }

    @Override
    public String getValue(){
        return mValue != null? mValue : TimeZone.getDefault().getID();
    }

    /**
     * Returns index of a specific timezone
     */
    private int getRealValueIndex() {
        int out;
        if(mValue != null){
            String valueDisplayName = TimeZone.getTimeZone(mValue).getDisplayName();
            // indexOf returns -1 when the name is not in the list. The dialog then shows no
            // checked row, and onDialogClosed saves only when this index is non-negative.
            out = timeZonesList.indexOf(valueDisplayName);
        } else {
            out = 0;
        }

       return out;
    }

    /**
     * Creates dialog for switching timezones
     * @param builder dialog builder
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (timezones == null || timeZonesList == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        mClickedDialogEntryIndex = getRealValueIndex();

        // create dialog
        builder.setSingleChoiceItems(timeZonesList.toArray(new CharSequence[timeZonesList.size()]), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String timezoneName = timeZonesList.get(which);
                        mValue = timezones.get(timezoneName);

                        // Acts as a positive button press, so onDialogClosed receives
                        // positiveResult true when the dialog is dismissed.
                        TimeZonePrefList.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
        // There is no OK button; tapping a row commits at once.
        builder.setPositiveButton(null, null);
    }
}
