/*
 * Runs the phone navigation screen. On tablets it hands off to MultiPaneActivity and finishes. On
 * phones it locks portrait, binds the toolbar, spinner, sliding tabs and drop shadow, and shows
 * HomeFragment. A drawer click goes through DrawerItemClickListener to the six-argument
 * changeFragment. That method waits 250 ms, slides the tabs and recolours the toolbar through
 * animateToolbarColor, then calls the two-argument changeFragment to swap the fragment in the main
 * content container. mSlidingTabsHidden is read before each tab animation and written only when
 * one finishes.
 */
package com.valrilin.UI.Activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrilin.R;
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.UI.Fragments.HomeFragment;
import com.valrilin.UI.Fragments.ShowtimesFragment;
import com.valrilin.UI.Fragments.UpcomingFragment;
import com.valrilin.Widgets.SlidingTabLayout;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

public class MainActivity extends BaseActivity {

    private Toolbar mToolbar;
    private Spinner mSpinner;
    private SlidingTabLayout mSlidingTabs;
    private View mDropShadow;
    /**
     * Starts false, which matches the tabs sitting untranslated after onCreate. It flips only at
     * the end of a show or hide animation, so a click made during the 250 ms delay still sees the
     * old value.
     */
    private boolean mSlidingTabsHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before the phone/tablet branch, so it also runs on the tablet
        // path that finishes straight away.
        Crashlytics.start(this);

        // Smartphone layout
        if(!getResources().getBoolean(R.bool.is_tablet)) {
            // Set orientation portrait for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Set the content view
            setContentView(R.layout.activity_home);

            // Set Navigation Drawer item pos
            navDrawerPos = 0;

            // Find the toolbar and set it as the action bar
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            mSpinner    = (Spinner)  findViewById(R.id.spinner_toolbar);
            // The title is shown at start. Later, animateToolbarColor shows or hides it depending
            // on whether the chosen row passes a title.
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mDropShadow = findViewById(R.id.drop_shadow);

            // HomeFragment is added directly, without the delayed animation path. The tabs are
            // left in place, which fits mSlidingTabsHidden starting false.
            changeFragment(HomeFragment.class, null);

            // Tablet layout
        } else {
            // Launch tablet version
            startActivity(new Intent(this, MultiPaneActivity.class));
            // Finishing removes this activity from the task, so Back from the tablet screen does
            // not land on it.
            finish();
        }
    }


    @Override
    public void setNavigationDrawerListener(ListView drawerList) {
        // The listener is installed only when none is set, so repeated calls keep one listener on
        // the list.
        if (drawerList.getOnItemClickListener() == null)
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }


    // This listener is triggered when an user clicks a item on the Navigation Drawer (Smartphones)
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer is closed on every click, including a click on the row already shown. The
            // delayed swap below gives it time to close.
            closeDrawer();

            // Clicking the row already shown only closes the drawer.
            if (position != navDrawerPos) {
                switch (position) {
                    case 0: // Home
                        FlurryAgent.logEvent("Home");
                        // Home shows the spinner, tabs and shadow and passes a null title, so the
                        // toolbar title is hidden once the colour animation ends.
                        changeFragment(HomeFragment.class, null, true, true, true,
                                getResources().getColor(R.color.color_primary_indigo));
                        break;

                    case 1: // Favorites
                        FlurryAgent.logEvent("Favorites");
                        changeFragment(FavoritesFragment.class, "Favorites", false, false, true,
                                getResources().getColor(R.color.color_favorites));
                        break;

                    case 2: // Calendar
                        FlurryAgent.logEvent("Calendar");
                        changeFragment(UpcomingFragment.class, "Calendar", false, false, true,
                                getResources().getColor(R.color.color_upcoming));
                        break;

                    case 3: // Showtimes
                        FlurryAgent.logEvent("Showtimes");
                        // Showtimes hides the spinner, the tabs and the drop shadow. It is the
                        // only row here whose shadow is made invisible.
                        changeFragment(ShowtimesFragment.class, "Showtimes", false, false, false,
                                getResources().getColor(R.color.color_primary_blue));
                        break;

                    case 4: // Settings
                        // Settings opens a separate activity. Position 4 is skipped by the check
                        // below, so the drawer selection stays on the fragment still shown.
                        startActivityDelayed(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                }


                if(position != 4) {
                    setItemSelected(view);
                    // The old row is looked up by navDrawerPos among the list's children.
                    // navDrawerPos is updated only afterwards so the right row is unselected.
                    setItemUnselected(parent.getChildAt(navDrawerPos));

                    navDrawerPos = position;
                }

            }

        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // The menu's Settings item starts the activity at once, unlike the drawer row, which uses
        // startActivityDelayed. Every other item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Swaps the fragment in R.id.main_content in one transaction. The current fragment is
     * detached, which keeps its instance in the manager. The target is found by its class-name tag
     * and re-attached, or created with args and added under that tag. Example: Home, then
     * Favorites, then Home detaches Favorites and re-attaches the first HomeFragment rather than
     * making a second one. args matter only on first creation.
     */
    private void changeFragment(Class<? extends Fragment> fragmentClass, Bundle args) {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentClass.getName());
        Fragment activeFragment = fm.findFragmentById(R.id.main_content);

        FragmentTransaction ft = fm.beginTransaction();
        // Custom animations apply only to operations added after this call, so it must come before
        // the detach, add and attach.
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        if (activeFragment != null) {
            ft.detach(activeFragment);
        }
        if (fragment == null) {
            fragment = Fragment.instantiate(MainActivity.this, fragmentClass.getName(), args);
            ft.add(R.id.main_content, fragment, fragmentClass.getName());
        } else {
            ft.attach(fragment);
        }

        ft.commit();
    }


    /**
     * The toolbar's colour is read now, before the delay, and becomes the start colour of the
     * animation. The cast requires the toolbar background to be a ColorDrawable, otherwise it
     * throws ClassCastException.
     */
    private void changeFragment(final Class<? extends Fragment> fragmentClass, final String title,
                                final boolean spinnerVisible, final boolean tabsVisible, final boolean shadowVisible, final int toolbarColor) {

        Drawable toolbarDrawable = mToolbar.getBackground();
        final int toolbarCurrentColor = ((ColorDrawable) toolbarDrawable).getColor();

        // Wait the navigation drawer closes
        new Handler().postDelayed(new Runnable() {
            // animateTabs, below, is true exactly when tabsVisible equals mSlidingTabsHidden,
            // meaning the tabs must change state. Example: on Favorites (hidden true), choosing
            // Home (tabsVisible true) animates them in. Choosing Calendar (false) skips to a plain
            // colour change.
            @Override
            public void run() {

                // Animate the tabs only when their visibility has to change
                boolean animateTabs = !(tabsVisible == false && mSlidingTabsHidden) && !(tabsVisible == true && !mSlidingTabsHidden);

                // If the tabs exist, show/hide them
                if (mSlidingTabs != null && mDropShadow != null && animateTabs) {
                    // Open tabs
                    if (tabsVisible) {
                        // When showing, the toolbar recolours first. The tabs and shadow slide
                        // back to 0 in the end action, and only then is the flag cleared.
                        animateToolbarColor(toolbarCurrentColor, toolbarColor, title, new Runnable() {
                            @Override
                            public void run() {
                                mDropShadow.animate().translationY(0).start();
                                mSlidingTabs.animate().translationY(0).start();
                                mSlidingTabsHidden = false;
                            }
                        });

                        // Hide tabs
                    } else {
                        // When hiding, the order is reversed. Both views slide up by the tabs'
                        // height over 250 ms, and the colour change starts from the tabs' end
                        // listener. The shadow uses the tabs' height so both move the same
                        // distance.
                        mDropShadow.animate().translationY(-mSlidingTabs.getHeight()).setDuration(250).start();
                        mSlidingTabs.animate().translationY(-mSlidingTabs.getHeight()).setDuration(250).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(final Animator animator) {
                                animateToolbarColor(toolbarCurrentColor, toolbarColor, title, null);
                                mSlidingTabsHidden = true;
                                // The listener must be cleared because a view's property animator
                                // keeps it for later animations. Without this, the next slide back
                                // down would run this handler again and set mSlidingTabsHidden
                                // true.
                                mSlidingTabs.animate().setListener(null);
                                animator.removeAllListeners();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }).start();
                    }
                } else {
                    // There is no tab change, so only the colour and title are updated.
                    animateToolbarColor(toolbarCurrentColor, toolbarColor, title, null);
                }

                // Shadow visibility is set at once, while the tab and colour animations are still
                // running.
                mDropShadow.setVisibility(shadowVisible ? View.VISIBLE : View.INVISIBLE);

                // GONE also frees the spinner's space in the toolbar layout.
                if (!spinnerVisible)
                    mSpinner.setVisibility(View.GONE);

                // The fragment swap starts alongside the animations, not after them, so the new
                // content fades in while the toolbar recolours.
                changeFragment(fragmentClass, null);
            }
        }, 250);
    }


    /**
     * ObjectAnimator calls setBackgroundColor on the toolbar for each frame, with ArgbEvaluator
     * blending the two colours over 250 ms. Each call builds a new animator.
     */
    private void animateToolbarColor(final int toolbarCurrentColor, final int toolbarColor, final String title, final Runnable endAction) {
        ObjectAnimator anim = ObjectAnimator.ofObject(mToolbar, "backgroundColor", new ArgbEvaluator(), toolbarCurrentColor, toolbarColor);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // endAction is posted to the main looper rather than run inline, so it runs after
                // this listener returns.
                if (endAction != null)
                    new Handler(Looper.getMainLooper()).post(endAction);

                // A null title hides the toolbar title. A non-null title shows it and replaces the
                // text.
                getSupportActionBar().setDisplayShowTitleEnabled((title != null));
                if (title != null)
                    mToolbar.setTitle(title);
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.setDuration(250);
        anim.start();
    }

}
