/*
 * Shows the app's preference screen and keeps two kinds of state in sync with it: ordinary shared
 * preferences and the enabled flag of rows in the sources table. onCreate loads the XML
 * preferences and fills two multi-select lists from the content provider: feed type 0 for news
 * feeds, type 1 for reviews. A change listener on each list works out which ids were added and
 * removed, then writes those deltas back on a background thread. A shared-preference listener,
 * registered in onResume and unregistered in onDestroy, refreshes list summaries and posts a
 * TimeFormatChangedEvent when the clock format or time zone changes.
 */
package com.valrilin.UI.Activities;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.BusEvents.TimeFormatChangedEvent;
import com.valrilin.R;
import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity {

    private PreferenceListener mListener;
    /**
     * Static, so it is fetched only by the first instance created in the process and then reused
     * by later ones.
     */
    private static AlarmManager alarmMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (alarmMgr == null)
            alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // Phones are locked to portrait; tablets keep whatever orientation the system gives them.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The preferences must be inflated first, because initMultiSelectList and initSummaries
        // look them up by key.
        addPreferencesFromResource(R.xml.preferences);
        // Feed type 0 = news feeds, 1 = reviews
        initMultiSelectList("sources_feeds_edit", 0);
        initMultiSelectList("sources_reviews_edit", 1);
        initSummaries();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Both keys get the same handling: the summary shows the newly chosen entry's label,
            // and subscribers are told to redraw times.
            if (key.compareTo("clock_format") == 0) {
                ListPreference pref = (ListPreference) findPreference(key);
                pref.setSummary(pref.getEntry());
                EventBus.getDefault().post(new TimeFormatChangedEvent());
            } else if (key.compareTo("timezones") == 0) {
                ListPreference pref = (ListPreference) findPreference(key);
                pref.setSummary(pref.getEntry());
                EventBus.getDefault().post(new TimeFormatChangedEvent());
            }
        }
    }

    /**
     * Runs the provider updates off the UI thread, then shows a toast on the main looper, since a
     * Toast must be shown from a thread with a Looper. An empty set skips its update, which also
     * keeps getIds from being called with nothing to join.
     */
    private void updateSources(final Set<String> toAdd, final Set<String> toRemove) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();

                if (!toAdd.isEmpty()) {
                    cv.put("state", 1);
                    // For toAdd {"3","7"} this builds "source_id IN (3,7)"; the ids come from the
                    // list values, which initMultiSelectList built with Long.toString.
                    String selection = "source_id IN (" + getIds(toAdd) + ")";
                    getContentResolver().update(DataProviderContract.Sources.CONTENT_URI_SOURCES, cv, selection, null);
                }

                if (!toRemove.isEmpty()) {
                    // Reuses the same ContentValues; this put replaces the state of 1 set above,
                    // so the second update writes 0.
                    cv.put("state", 0);
                    String selection = "source_id IN (" + getIds(toRemove) + ")";
                    getContentResolver().update(DataProviderContract.Sources.CONTENT_URI_SOURCES, cv, selection, null);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingsActivity.this, R.string.sourcesUpdated, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        ).start();
    }

    /**
     * Joins the values with commas and then drops the final comma, so {"3","7"} gives "3,7," and
     * then "3,7". The set must not be empty, because with no elements the trim would ask for a
     * substring ending at -1.
     */
    private String getIds(Set<String> values) {
        String ids = "";

        Iterator it = values.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            ids += value + ",";
        }
        ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    /**
     * Reads the id, name and state of every source with the given feed type. The cursor columns
     * are read by position, so their order must match mProjection.
     */
    private List<SourceEntity> getSources(int feedType) {
        String[] mProjection = { "source_id", "name", "state" };
        Cursor cursor = getContentResolver().query(DataProviderContract.Sources.CONTENT_URI_SOURCES, mProjection, "feed_type=" + feedType, null,
                null);
        List<SourceEntity> sources = new ArrayList<SourceEntity>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SourceEntity entry = new SourceEntity();
            entry.setId(cursor.getLong(0));
            entry.setName(cursor.getString(1));
            entry.setState(cursor.getInt(2));
            sources.add(entry);
            cursor.moveToNext();
        }

        cursor.close();

        return sources;
    }

    /**
     * Fills the list so that each label is a source name and each value is that source's id as a
     * string. Sources whose state is 1 start checked. For example, rows (4,"A",1) and (9,"B",0)
     * give values {"4","9"} with only "4" selected.
     */
    private void initMultiSelectList(String key, int type) {
        MultiSelectListPreferenceCompat prefList = (MultiSelectListPreferenceCompat) findPreference(key);
        List<SourceEntity> sources = getSources(type);

        String[] entries = new String[sources.size()];
        final String[] values = new String[sources.size()];
        Set<String> defaultValues = new LinkedHashSet<String>();

        for (int i = 0; i < sources.size(); i++) {
            entries[i] = sources.get(i).getName();
            values[i] = Long.toString(sources.get(i).getId());

            if (sources.get(i).getState() == 1)
                defaultValues.add(values[i]);
        }

        prefList.setEntries(entries);
        prefList.setEntryValues(values);
        prefList.setValues(defaultValues);

        // The listener has to be attached after setValues, because it captures the value set
        // current at that moment as its baseline.
        setMultiSelectListener(prefList);
    }

    private void setMultiSelectListener(final MultiSelectListPreferenceCompat prefList) {
        // The baseline the deltas are measured against is read once, when the listener is
        // attached.
        final Set<String> oldValues = prefList.getValues();
        prefList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // With old {1,2} and new {2,3}, the two loops give toAdd {3} and toRemove {1}, so
                // only changed rows are written.
                Set<String> newValues = (Set<String>) o;

                Set<String> toAdd = new HashSet<String>();
                Set<String> toRemove = new HashSet<String>();

                // Adicionar apenas delta.
                for (String value : newValues) {
                    if (!oldValues.contains(value))
                        toAdd.add(value);
                }

                // Remover apenas delta.
                for (String value : oldValues) {
                    if (!newValues.contains(value))
                        toRemove.add(value);
                }

                prefList.setValues(newValues);
                try {
                    updateSources(toAdd, toRemove);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true lets the preference accept and keep the new value.
                return true;
            }
        });
    }

    /**
     * Faz load dos sumarios das preferences que usam um onListener
     */
    private void initSummaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keys that have no preference on this screen give null from findPreference, and both
        // instanceof checks then skip them.
        if (null != prefs.getAll()) {
            Set<String> prefsName = prefs.getAll().keySet();
            for (String key : prefsName) {
                Preference pref = findPreference(key);
                if (pref instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) pref;
                    listPreference.setSummary(listPreference.getEntry());
                }
                if (pref instanceof EditTextPreference) {
                    EditTextPreference editTextPreference = (EditTextPreference) pref;
                    editTextPreference.setSummary(editTextPreference.getText());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // One listener, made on the first resume, so registering it again adds none. onDestroy
        // unregisters it.
        if (mListener == null)
            mListener = new PreferenceListener();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mListener);
    }
}
