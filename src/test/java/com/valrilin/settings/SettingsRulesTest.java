/*
 * Checks how stored preferences map to the values the app reads back: the zone list and
 * Utils.getTimeZone, the clock format read by Utils.getTimeFormat, and which source rows the
 * reviews list writes when its ticked set changes. Values are written through prefs(), the default
 * store of App.getInstance(). Tests that look at the screen build a fresh SettingsActivity after a
 * write, so its preferences are created from the stored value.
 */
package com.valrilin.settings;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;
import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.TimeZonePrefList;
import com.valrilin.UI.Activities.SettingsActivity;
import com.valrilin.Utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/** The rules the settings rest on: the stored zone and clock format, and the source delta. */
public class SettingsRulesTest extends AppTest {

    /**
     * The same store the settings screen and Utils read, as the asserts below show: a commit here
     * changes what they return.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    @Test
    public void theZoneListShowsTheStoredZoneOrTheDevicesOne() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TimeZonePrefList zone = (TimeZonePrefList) settings.findPreference("timezones");
        // With nothing stored, the list's value and entry and Utils.getTimeZone all follow the
        // device's default zone.
        assertEquals(TimeZone.getDefault().getID(), zone.getValue());
        assertEquals(TimeZone.getDefault().getDisplayName(), zone.getEntry());
        assertEquals(TimeZone.getDefault(), Utils.getTimeZone(settings));

        prefs().edit().putString("timezones", "Asia/Tokyo").commit();
        // A new activity is built after the commit, so the list is created from the stored
        // "Asia/Tokyo".
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        zone = (TimeZonePrefList) settings.findPreference("timezones");
        assertEquals("Asia/Tokyo", zone.getValue());
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(), zone.getEntry());
        // No rebuild is needed here, since Utils.getTimeZone reads the stored ID on each call. An
        // ID that TimeZone cannot resolve comes back as GMT, as TimeZone.getTimeZone returns for
        // unknown IDs.
        prefs().edit().putString("timezones", "Nowhere/City").commit();
        assertEquals("GMT", Utils.getTimeZone(settings).getID());
    }

    @Test
    public void onlyTheStoredOneMeans24Hours() {
        // Only the stored string "1" selects CLOCK_24H. No value, "0" and a null context all give
        // PM_AM.
        assertEquals(Utils.TimeFormat.PM_AM, Utils.getTimeFormat(App.getInstance()));
        prefs().edit().putString("clock_format", "1").commit();
        assertEquals(Utils.TimeFormat.CLOCK_24H, Utils.getTimeFormat(App.getInstance()));
        prefs().edit().putString("clock_format", "0").commit();
        assertEquals(Utils.TimeFormat.PM_AM, Utils.getTimeFormat(App.getInstance()));
        assertEquals(Utils.TimeFormat.PM_AM, Utils.getTimeFormat(null));
    }

    @Test
    public void onlyTheSourcesWhoseTickChangedAreWritten() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MultiSelectListPreferenceCompat reviews = (MultiSelectListPreferenceCompat) settings.findPreference("sources_reviews_edit");
        // The ticked set is copied, so the preference's own set is not altered before the listener
        // sees the new one. Unticking 21 and ticking 20 makes a delta of two sources.
        Set<String> changed = new HashSet<>(reviews.getValues());
        changed.remove("21");
        changed.add("20");
        reviews.getOnPreferenceChangeListener().onPreferenceChange(reviews, changed);
        // The toast marks the end of the change handling, so the sources table is read only after
        // it shows.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(1, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "state", "source_id = 20"));
        assertEquals(0, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "state", "source_id = 21"));
        // The five rows with feed_type 1 and an id above 21 stay on, so sources outside the delta
        // keep their state.
        assertEquals(5, count(DataProviderContract.Sources.CONTENT_URI_SOURCES, "feed_type = 1 AND state = 1 AND source_id > 21"));
    }
}
