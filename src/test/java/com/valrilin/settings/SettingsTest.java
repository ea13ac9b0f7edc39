/*
 * Reaches the settings screen as a user does, from the navigation drawer of MainActivity, and
 * checks the effects back on the main screen. The clock format and zone change how the calendar
 * prints times. Unticking news or review sources switches their rows off and drops them from the
 * toolbar spinner, while the chosen source stays chosen. Unticking all of a tab's sources shows
 * its empty screen, and the animations switch decides the list adapter. openSettings and
 * tapSources act on the UI, names and firstTime read it back, and timeMatches lets firstTime run
 * inside a polling wait.
 */
package com.valrilin.settings;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.App;
import com.valrilin.Domain.TimeZonePrefList;
import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.UI.Activities.SettingsActivity;
import com.valrilin.UI.Fragments.UpcomingFragment;
import com.valrilin.Utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTest {

    /**
     * Row 4 of this drawer starts SettingsActivity. The intent MainActivity started is taken from
     * its shadow, and the activity is built from it.
     */
    private static SettingsActivity openSettings(MainActivity main) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        idle();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void clockFormatAndTimeZoneAreStoredAndTheCalendarRedisplaysItsTimes() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView drawer = (ListView) main.get().findViewById(R.id.drawer_list);
        // Drawer row 2 shows the calendar. Its first time must first read in the 12-hour form, for
        // example "8:30 PM on ...".
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        waitFor(() -> "Updated ;)".equals(ShadowToast.getTextOfLatestToast()));
        eventually(true, () -> timeMatches(main.get(), "\\d+:\\d\\d [AP]M on .+"));

        SettingsActivity settings = openSettings(main.get());
        ListPreference clock = (ListPreference) settings.findPreference("clock_format");
        // setValue stores "1", which the summary shows as "24 h" and Utils reads as CLOCK_24H.
        clock.setValue("1");
        assertEquals("24 h", clock.getSummary());
        assertEquals(Utils.TimeFormat.CLOCK_24H, Utils.getTimeFormat(settings));

        TimeZonePrefList zone = (TimeZonePrefList) settings.findPreference("timezones");
        // Clicking the zone's row on the preference screen opens its choice dialog. The Tokyo row
        // is found by display name, because the rows hold display names and not IDs.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, zone), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String tokyo = TimeZone.getTimeZone("Asia/Tokyo").getDisplayName();
        int index = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (tokyo.equals(dialog.getListView().getItemAtPosition(i))) index = i;
        }
        // index holds the last matching row, or -1 when no row shows Tokyo's display name.
        shadowOf(dialog).clickOnItem(index);
        idle();
        assertEquals(tokyo, zone.getSummary());
        assertEquals("Asia/Tokyo", Utils.getTimeZone(settings).getID());

        // After a pause and resume, MainActivity shows the new format: the first time loses AM/PM,
        // for example "20:30 on ...".
        main.pause().resume();
        idle();
        eventually(true, () -> timeMatches(main.get(), "\\d+:\\d\\d on .+"));
    }

    /**
     * Compares by identity, and only among the screen's top-level preferences, so one nested in a
     * category gives -1. onItemClick takes the position found.
     */
    private static int indexOf(SettingsActivity settings, android.preference.Preference pref) {
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            if (settings.getPreferenceScreen().getPreference(i) == pref) return i;
        }
        return -1;
    }

    /**
     * Any RuntimeException while reading, such as a null fragment, page or adapter before the
     * calendar has loaded, counts as no match, so a polling wait keeps trying instead of failing.
     */
    private static boolean timeMatches(MainActivity main, String pattern) {
        try {
            return firstTime(main).matches(pattern);
        } catch (RuntimeException notYetLoaded) {
            return false;
        }
    }

    /**
     * Walks the calendar's child fragments to the page with VIEW_PAGER_POS 1. It builds child 0 of
     * group 0 from that page's adapter and returns its date text. Null entries are skipped. The
     * AssertionError thrown when no page matches is an Error, so timeMatches does not catch it.
     */
    private static String firstTime(MainActivity main) {
        UpcomingFragment calendar = (UpcomingFragment) main.getSupportFragmentManager()
                .findFragmentByTag(UpcomingFragment.class.getName());
        for (Fragment page : calendar.getChildFragmentManager().getFragments()) {
            if (page == null || page.getArguments().getInt("VIEW_PAGER_POS") != 1) continue;
            ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.expandable_list);
            View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
            return ((TextView) row.findViewById(R.id.date)).getText().toString();
        }
        throw new AssertionError("no page");
    }

    @Test
    public void untickingASourceTurnsItOffAndTickingBackOn() throws Exception {
        MainActivity main = launchMain();
        SettingsActivity settings = openSettings(main);
        MultiSelectListPreferenceCompat news = (MultiSelectListPreferenceCompat) settings.findPreference("sources_feeds_edit");
        // The news list starts with all 14 sources ticked. The reviews list has 7 entries, with
        // source 20 unticked.
        assertEquals(14, news.getEntries().length);
        assertEquals(14, news.getValues().size());
        MultiSelectListPreferenceCompat reviews = (MultiSelectListPreferenceCompat) settings.findPreference("sources_reviews_edit");
        assertEquals(7, reviews.getEntries().length);
        assertFalse(reviews.getValues().contains("20"));

        // Removing "2" from a copy and passing it to the listener unticks just that source. The
        // toast that follows is the sourcesUpdated string.
        Set<String> withoutFilm = new HashSet<>(news.getValues());
        withoutFilm.remove("2");
        news.getOnPreferenceChangeListener().onPreferenceChange(news, withoutFilm);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.sourcesUpdated), ShadowToast.getTextOfLatestToast());
        assertEquals(0, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "state", "source_id = 2"));

        // A newly launched MainActivity must leave source 2 out of its toolbar spinner.
        MainActivity again = launchMain();
        Spinner spinner = (Spinner) again.findViewById(R.id.spinner_toolbar);
        for (int i = 0; i < spinner.getCount(); i++) {
            assertFalse(((SourceEntity) spinner.getItemAtPosition(i)).getId() == 2);
        }

        Set<String> withFilm = new HashSet<>(withoutFilm);
        withFilm.add("2");
        // The earlier toast is cleared, so the wait below ends only on the toast of this second
        // change.
        ShadowToast.reset();
        news.getOnPreferenceChangeListener().onPreferenceChange(news, withFilm);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "state", "source_id = 2"));
    }

    /** Opens the sources dialog of Settings, taps the sources named and then OK, as the user does. */
    private static void tapSources(SettingsActivity settings, String key, CharSequence... names) throws Exception {
        // Clicking the preference's row opens its dialog. Each name is compared with the text of
        // every row, and a name that matches no row taps nothing.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, settings.findPreference(key)), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (CharSequence name : names) {
            for (int i = 0; i < items.getCount(); i++) {
                if (!name.toString().equals(String.valueOf(items.getItemAtPosition(i)))) continue;
                // The user scrolls to the row, which shows its tick, and taps it.
                items.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // Toasts are reset before OK, so the wait ends on the toast of this save and not an
        // earlier one.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Names of all spinner items in order. Every item is cast to SourceEntity.
     */
    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(((SourceEntity) spinner.getItemAtPosition(i)).getName());
        return names;
    }

    @Test
    public void turningOffASourceBeforeTheChosenNewsSourceKeepsItChosen() throws Exception {
        MainActivity main = launchMain();
        // Position 13 is the last of the 14 news sources, so unticking /Film moves The Guardian
        // down to 12. The spinner must still select it by source, not by the old position.
        Spinner spinner = chooseSource(main, "The Guardian");
        assertEquals(13, spinner.getSelectedItemPosition());

        tapSources(openSettings(main), "sources_feeds_edit", "/Film");
        eventually(13, spinner::getCount);
        assertFalse(names(spinner).contains("/Film"));
        assertEquals("The Guardian", ((SourceEntity) spinner.getSelectedItem()).getName());
    }

    @Test
    public void turningOffAReviewSourceUpdatesTheReviewsSpinnerAndKeepsTheChosenSource() throws Exception {
        MainActivity main = launchMain();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        Spinner spinner = chooseSource(main, "IndieWire");

        tapSources(openSettings(main), "sources_reviews_edit", "Rolling Stone");
        // The 7 review entries, with source 20 unticked, give 6 in the spinner. Unticking Rolling
        // Stone leaves 5, with IndieWire still selected.
        eventually(5, spinner::getCount);
        assertFalse(names(spinner).contains("Rolling Stone"));
        assertEquals("IndieWire", ((SourceEntity) spinner.getSelectedItem()).getName());
    }

    @Test
    public void turningOffEverySourceOfATabEmptiesItsSpinnerAndShowsTheEmptyScreen() throws Exception {
        MainActivity main = launchMain();
        ListView list = (ListView) main.findViewById(R.id.feedsListVew);
        // The news list is loaded first, so the empty screen below replaces rows that were shown.
        getNews(list);

        SettingsActivity settings = openSettings(main);
        // Every entry name is tapped once. Since all 14 news sources start ticked, this unticks
        // all of them.
        tapSources(settings, "sources_feeds_edit",
                ((MultiSelectListPreferenceCompat) settings.findPreference("sources_feeds_edit")).getEntries());
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner_toolbar);
        eventually(0, spinner::getCount);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("Welcome to Cinema News !", ((TextView) list.getEmptyView().findViewById(R.id.title)).getText().toString());

        // The same on the reviews tab, which then lays its spinner out again.
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        MultiSelectListPreferenceCompat reviews = (MultiSelectListPreferenceCompat) settings.findPreference("sources_reviews_edit");
        List<CharSequence> active = new ArrayList<>();
        // Not every review source is ticked, so only the names of the ticked ids are tapped, and
        // tapping all entries would tick the others on. findIndexOfValue maps each id to its
        // entry's index.
        for (String id : reviews.getValues()) active.add(reviews.getEntries()[reviews.findIndexOfValue(id)]);
        tapSources(settings, "sources_reviews_edit", active.toArray(new CharSequence[0]));
        eventually(0, spinner::getCount);
        spinner.requestLayout();
        idle();
        ListView reviewsList = (ListView) main.findViewById(R.id.feedsListReview);
        assertEquals(View.VISIBLE, reviewsList.getEmptyView().getVisibility());
    }

    @Test
    public void theAnimationsSwitchTurnsTheSwingInOff() throws Exception {
        MainActivity main = launchMain();
        ListView list = (ListView) main.findViewById(R.id.feedsListVew);
        // With default settings, the news list is wrapped in the swing-in adapter.
        assertTrue(list.getAdapter() instanceof SwingBottomInAnimationAdapter);

        // The flag is stored before a new MainActivity is launched. Only the new instance's list
        // is checked.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("animations", false).commit();
        MainActivity again = launchMain();
        list = (ListView) again.findViewById(R.id.feedsListVew);
        assertFalse(list.getAdapter() instanceof SwingBottomInAnimationAdapter);
    }
}
