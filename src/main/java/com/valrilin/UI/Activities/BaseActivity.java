/*
 * Base activity that sets up the shared navigation drawer, reacts to drawer-lock events from
 * EventBus and shows a toast when a connectivity change finds no network. onCreate applies
 * preference defaults, runs the rate prompt and registers on the bus. onPostCreate then builds the
 * drawer list and its toggle from the layout set during onCreate. onResume restores the
 * highlighted drawer row, opens the drawer on the first launch and registers the connectivity
 * receiver, which onPause unregisters; onDestroy leaves the bus.
 */
package com.valrilin.UI.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrilin.Adapter.NavDrawerAdapter;
import com.valrilin.Adapter.NavigationDrawer.NavDrawerListItem;
import com.valrilin.Adapter.NavigationDrawer.NavDrawerTextEntry;
import com.valrilin.Domain.BusEvents.LockDrawerEvent;
import com.valrilin.Domain.RateThisApp;
import com.valrilin.R;
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.Utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseActivity extends ActionBarActivity {

    /**
     * Static maps shared by every instance. One flags fragment classes for dual-pane mode and the
     * other maps a drawer label to a fragment class. The static block fills both once, with only
     * the Favorites entry in each.
     */
    public static HashMap<Class, Boolean> dualPaneMode = new HashMap<>();
    public static HashMap<String, Class> classes = new HashMap<>();

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Index of the highlighted drawer row. It is saved in onSaveInstanceState, restored in
     * onRestoreInstanceState and applied in onResume, so it survives recreation of the activity.
     */
    public int navDrawerPos;
    private Resources mRes;
    private View mNavDrawerFrame;
    /**
     * One receiver per activity instance. It is registered in onResume and unregistered in
     * onPause, so the calls stay paired.
     */
    private InternetStateReceiver mInternetStateReceiver = new InternetStateReceiver();

    static {
        dualPaneMode.put(FavoritesFragment.class, true);

        classes.put("Favorites", FavoritesFragment.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain set to false, the defaults from the preferences XML are written only the
        // first time, so later user changes are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //RateThisApp
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);

        mRes = getResources();
        // Registering here relies on the public onEvent method below. The matching unregister is
        // in onDestroy, so events can still arrive while the activity is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Running here rather than in onCreate means the views of the layout set during onCreate
        // already exist for findViewById.
        initNavigationDrawer();
        initDrawerToggle();
    }

    public void setNavigationDrawerItemSelected(int pos) {
        if (mDrawerList != null) {
            // Because initNavigationDrawer adds a footer view, the ListView wraps NavDrawerAdapter
            // in a HeaderViewListAdapter, and the casts below reach the real adapter through
            // getWrappedAdapter. Before onPostCreate, mDrawerList is still null and nothing
            // happens.
            mDrawerList.setItemChecked(pos, true);
            //get the adapter from the mDrawer list
            HeaderViewListAdapter hlva = (HeaderViewListAdapter) mDrawerList.getAdapter();
            //call setSelected on the NavDrawerAdapter
            ((NavDrawerAdapter) hlva.getWrappedAdapter()).setSelected(pos);
        }
    }

    // NavigationDrawer
    public void initNavigationDrawer() {

        mNavDrawerFrame = findViewById(R.id.left_drawer);

        mDrawerList = (ListView) mNavDrawerFrame.findViewById(R.id.drawer_list);
        // Inflate the footer view of the drawer list
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the list so it gets list layout params, but not attached. addFooterView
        // attaches it, and it is added before setAdapter, as older ListView versions require.
        View footerView = inflater.inflate(R.layout.nav_drawer_footer, mDrawerList, false);

        // Add the footer view to the drawer list
        mDrawerList.addFooterView(footerView);

        //init Nav Drawer items
        NavDrawerAdapter adapter = new NavDrawerAdapter(this, createNavDrawerList(), getSupportFragmentManager());
        mDrawerList.setAdapter(adapter);

        // Hook for subclasses; the version in this class does nothing.
        setNavigationDrawerListener(mDrawerList);
    }

    /**
     * Empty in this class. Subclasses override it to attach their own listener to the list built
     * in initNavigationDrawer.
     */
    public void setNavigationDrawerListener(ListView drawerList) {
    }

    private void initDrawerToggle() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_action_ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Aligns the drawer icon with whether the drawer is open. Calling it from onPostCreate
        // means any restored drawer state has already been applied.
        mDrawerToggle.syncState();
    }

    /**
     * Row order fixes the drawer positions used by navDrawerPos and
     * setNavigationDrawerItemSelected: Home 0, Favorites 1, Calendar 2, Showtimes 3. The
     * "Favorites" label matches the key in the classes map.
     */
    private List<NavDrawerListItem> createNavDrawerList() {
        List<NavDrawerListItem> list = new ArrayList<>();
        list.add(new NavDrawerTextEntry("Home").setImageRes(mRes.getDrawable(R.drawable.ic_home_grey600_24dp)));
        list.add(new NavDrawerTextEntry("Favorites").setImageRes(mRes.getDrawable(R.drawable.ic_grade_grey600_24dp)));
        list.add(new NavDrawerTextEntry("Calendar").setImageRes(mRes.getDrawable(R.drawable.ic_today_grey600_24dp)));
        list.add(new NavDrawerTextEntry("Showtimes").setImageRes(mRes.getDrawable(R.drawable.ic_query_builder_grey600_24dp)));

        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("BaseActivity", "onResume");
        // navDrawerPos already holds any restored value, because onRestoreInstanceState runs
        // before onResume.
        setNavigationDrawerItemSelected(navDrawerPos);
        // Needs mDrawerLayout and mNavDrawerFrame, which onPostCreate has set by this point.
        openIfFirstLaunch();
        registerReceiver(mInternetStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mInternetStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the current Nav Drawer position
        outState.putInt("navDrawerPos", navDrawerPos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //Retrieve the Nav Drawer position
        navDrawerPos = savedInstanceState.getInt("navDrawerPos");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startActivityDelayed(final Intent intent) {
        // Runs on the main thread 220 ms later, then replaces the default transition with a fade.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 220);
    }

    private void openIfFirstLaunch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so the drawer opens once. Storing false afterward keeps it
        // closed on later resumes, and apply writes without blocking the UI thread.
        boolean isFirstStart = sp.getBoolean("key", true);
        if (isFirstStart) {
            mDrawerLayout.openDrawer(mNavDrawerFrame);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("key", false);
            e.apply();
        }

    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mNavDrawerFrame);
    }

    public void setItemSelected(View selected) {
        TextView selectedView = (TextView) selected.findViewById(R.id.textViewDrawer);
        ImageView selectedImage = (ImageView) selected.findViewById(R.id.icon);

        // Rows that lack either view are left unstyled.
        if (selectedView != null && selectedImage != null) {
            selectedView.setTypeface(null, Typeface.BOLD);
            selectedView.setTextColor(getResources().getColor(R.color.color_primary));
            selectedImage.setColorFilter(getResources().getColor(R.color.color_primary_dark));
        }
    }

    public void setItemUnselected(View unselect) {
        TextView unselectView = (TextView) unselect.findViewById(R.id.textViewDrawer);
        ImageView unselectImage = (ImageView) unselect.findViewById(R.id.icon);

        if (unselectView != null && unselectImage != null) {
            unselectView.setTypeface(null, Typeface.NORMAL);
            unselectView.setTextColor(getResources().getColor(R.color.text_color));
            unselectImage.clearColorFilter();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and performs the normal back action only when the
        // drawer is closed.
        if (mDrawerLayout.isDrawerOpen(mNavDrawerFrame)) {
            mDrawerLayout.closeDrawer(mNavDrawerFrame);
        } else {
            super.onBackPressed();
        }

    }

    public void onEvent(LockDrawerEvent lockDrawerEvent) {
        // Bus registration in onCreate comes before initDrawerToggle in onPostCreate, so an event
        // in between finds mDrawerLayout null and is ignored. A true lockDrawer locks the drawer
        // closed; false unlocks it.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(lockDrawerEvent.lockDrawer ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Called for each connectivity broadcast while the activity is resumed. It re-checks through
     * Utils and shows a toast only when offline, showing nothing when a connection returns.
     */
    public class InternetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = Utils.isNetworkOnline(BaseActivity.this);
            if (!isConnected) {
                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }
}
