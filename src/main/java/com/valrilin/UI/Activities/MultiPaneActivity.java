/*
 * Runs the two-pane tablet screen. The left container holds the fragment chosen in the drawer, and
 * the right container holds one FeedDetailFragment. onCreate takes the left class from the intent,
 * from saved state, or HomeFragment when there are no extras. onPostCreate shows that class, sets
 * the tabs shown or hidden and adds the detail pane. Home and Favorites swap the left pane through
 * the same delay-then-animate path as the phone screen. Calendar, Showtimes and Settings start
 * other activities instead.
 */
package com.valrilin.UI.Activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrilin.Domain.BusEvents.HideFeedEvent;
import com.valrilin.R;
import com.valrilin.UI.Activities.Tablet.SinglePaneActivityLand;
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.UI.Fragments.FeedDetailFragment;
import com.valrilin.UI.Fragments.HomeFragment;
import com.valrilin.UI.Fragments.ShowtimesFragment;
import com.valrilin.UI.Fragments.Tablet.CalendarFragment;
import com.valrilin.Widgets.SlidingTabLayout;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

public class MultiPaneActivity extends BaseActivity {

    /**
     * The class shown in the left pane. It is set in onCreate, replaced inside each delayed swap,
     * and saved under "class".
     */
    private Class<? extends Fragment> fragmentClass;

    private Toolbar mToolbar;
    private Spinner mSpinner;
    private SlidingTabLayout mSlidingTabs;
    private View mDropShadow;
    private boolean mSlidingTabsHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        try {
            setContentView(R.layout.activity_multi_pane);
        } catch (Resources.NotFoundException e) {
            finish();
        }

        // Get the Fragment class that will be displayed in the left pane
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The extras carry the drawer row (default 0) and the left-pane class under the same
            // keys the drawer clicks below send to SinglePaneActivityLand.
            navDrawerPos = getIntent().getIntExtra("navDrawerPos", 0);
            fragmentClass = (Class<? extends Fragment>) getIntent().getSerializableExtra("fragment");
        } else {
            fragmentClass = HomeFragment.class;
        }
        // A recreated activity shows the pane chosen last, which onSaveInstanceState kept.
        if (savedInstanceState != null) {
            fragmentClass = (Class<? extends Fragment>) savedInstanceState.getSerializable("class");
        }

        // Find the toolbar and set it as the action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mSpinner = (Spinner) findViewById(R.id.spinner_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Every later use of the drop shadow is guarded by a null check.
        mDropShadow = findViewById(R.id.drop_shadow);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // After recreation the manager already holds this class's tagged fragment, so
        // changeFragment re-attaches it instead of adding another.
        changeFragment(fragmentClass, null);

        // Tabs for any class but HomeFragment start shifted up by tab_height with the flag true,
        // so a later Home click animates them in. Every such class gets the Favorites title and
        // colour here.
        int translate = getResources().getDimensionPixelSize(R.dimen.tab_height);
        if (fragmentClass.equals(HomeFragment.class)) {
            mSlidingTabsHidden = false;
            mSlidingTabs.setTranslationY(0);
            mDropShadow.setTranslationY(0);
        } else {
            mSlidingTabsHidden = true;
            mSlidingTabs.setTranslationY(-translate);
            mDropShadow.setTranslationY(-translate);
            mToolbar.setTitle("Favorites");
            mToolbar.setBackgroundColor(getResources().getColor(R.color.color_favorites));
        }

        // Adds the right-pane fragment once, after the left pane has been scheduled.
        startFeedDetailFragment(fragmentClass);

    }



    @Override
    public void setNavigationDrawerListener(ListView drawerList) {
        // Set the list's click listener
        if (drawerList.getOnItemClickListener() == null)
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            closeDrawer();

            if (position != navDrawerPos) {
                switch (position) {
                    case 0: // Home
                        FlurryAgent.logEvent("Selecionou Home tablet");
                        changeFragment(HomeFragment.class, null, true, true, true,
                                getResources().getColor(R.color.color_primary_indigo));
                        break;

                    case 1: // Favorites
                        FlurryAgent.logEvent("Selecionou Favorites tablet");
                        // The event goes to the default bus at once, before the 250 ms delayed
                        // swap starts. It carries a message resource and an empty-state icon.
                        EventBus.getDefault().post(new HideFeedEvent(true, R.string.messageFavorite, R.drawable.favorite_empty_icon));
                        changeFragment(FavoritesFragment.class, "Favorites", false, false, true,
                                getResources().getColor(R.color.color_favorites));
                        break;

                    case 2: // Calendar
                        FlurryAgent.logEvent("Selecionou Calendar tablet");

                        // Launch single pane activity
                        Intent i = new Intent(MultiPaneActivity.this, SinglePaneActivityLand.class);
                        i.putExtra("fragment", CalendarFragment.class);
                        i.putExtra("navDrawerPos", position);
                        startActivityDelayed(i);
                        return;

                    case 3: // Showtimes
                        FlurryAgent.logEvent("Selecionou Showtimes tablet");

                        // Launch single pane activity
                        Intent i1 = new Intent(MultiPaneActivity.this, SinglePaneActivityLand.class);
                        i1.putExtra("fragment", ShowtimesFragment.class);
                        i1.putExtra("navDrawerPos", position);
                        startActivityDelayed(i1);
                        return;

                    case 4: // Settings
                        startActivityDelayed(new Intent(MultiPaneActivity.this, SettingsActivity.class));
                        // Settings also returns early and leaves the selection unchanged.
                        return;
                }

                // Reached only for Home and Favorites, the rows that change this activity's left
                // pane.
                setItemSelected(view);

                setItemUnselected(parent.getChildAt(navDrawerPos));
                navDrawerPos = position;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fragmentClass changes only when the delayed swap runs. If state is saved inside the 250
        // ms window, the previous class is kept.
        outState.putSerializable("class", fragmentClass);
        outState.putInt("navDrawerPos", navDrawerPos);
    }


    /**
     * Adds FeedDetailFragment to rightContainer under its class-name tag only when the manager has
     * none. That happens on first creation; after recreation the restored one is found and nothing
     * is added. It receives an empty Bundle as arguments.
     */
    private void startFeedDetailFragment(Class fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FeedDetailFragment.class.getName());

        if (fragment == null) {
            fm.beginTransaction()
                    .add(R.id.rightContainer, Fragment.instantiate(MultiPaneActivity.this, FeedDetailFragment.class.getName(), new Bundle()), FeedDetailFragment.class.getName())
                    .commit();
        }
    }


    /**
     * Swaps only leftContainer, using the same detach-and-reuse-by-tag scheme as the phone screen,
     * and leaves the right pane alone.
     */
    private void changeFragment(Class<? extends Fragment> fragmentClass, Bundle args) {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentClass.getName());
        Fragment activeFragment = fm.findFragmentById(R.id.leftContainer);

        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        if (activeFragment != null) {
            ft.detach(activeFragment);
        }

        if (fragment == null) {
            fragment = Fragment.instantiate(MultiPaneActivity.this, fragmentClass.getName(), args);
            ft.add(R.id.leftContainer, fragment, fragmentClass.getName());
        } else {
            ft.attach(fragment);
        }

        ft.commit();
    }


    /**
     * Follows the phone version, with two differences. Every drop shadow access is null-checked.
     * The left-pane class field is updated inside the delayed runnable. The start colour is read
     * before the delay and requires a ColorDrawable background.
     */
    private void changeFragment(final Class<? extends Fragment> fragmentClass, final String title,
                                final boolean spinnerVisible, final boolean tabsVisible, final boolean shadowVisible, final int toolbarColor) {


        Drawable toolbarDrawable = mToolbar.getBackground();
        final int toolbarCurrentColor = ((ColorDrawable) toolbarDrawable).getColor();

        // Wait the navigation drawer closes
        new Handler().postDelayed(new Runnable() {
            // animateTabs, below, is true only when tabsVisible equals mSlidingTabsHidden.
            // Example: opened on Favorites, onPostCreate sets the flag true, so choosing Home
            // (tabsVisible true) slides the tabs in.
            @Override
            public void run() {

                // Animate the tabs only when their visibility has to change
                boolean animateTabs = !(tabsVisible == false && mSlidingTabsHidden) && !(tabsVisible == true && !mSlidingTabsHidden);

                // If the tabs exist, show/hide them
                if (mSlidingTabs != null && animateTabs) {
                    // Open tabs
                    if (tabsVisible) {
                        animateToolbarColor(toolbarCurrentColor, toolbarColor, title, new Runnable() {
                            @Override
                            public void run() {

                                if (mDropShadow != null) {
                                    mDropShadow.animate().translationY(0).start();
                                }
                                mSlidingTabs.animate().translationY(0).start();
                                mSlidingTabsHidden = false;
                            }
                        });

                      // Hide tabs
                    } else {
                        if (mDropShadow != null) {
                            // The shadow moves by the tabs' height, not its own, so both views
                            // hide by the same distance.
                            mDropShadow.animate().translationY(-mSlidingTabs.getHeight()).setDuration(250).start();
                        }
                        mSlidingTabs.animate().translationY(-mSlidingTabs.getHeight()).setDuration(250).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(final Animator animator) {
                                animateToolbarColor(toolbarCurrentColor, toolbarColor, title, null);
                                mSlidingTabsHidden = true;
                                // Cleared so the later show animation on mSlidingTabs does not run
                                // this end handler again.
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
                    // There is no tab change, so only the colour and title are animated.
                    animateToolbarColor(toolbarCurrentColor, toolbarColor, title, null);
                }

                if (mDropShadow != null) {
                    mDropShadow.setVisibility(shadowVisible ? View.VISIBLE : View.INVISIBLE);
                }

                if (!spinnerVisible)
                    mSpinner.setVisibility(View.GONE);

                // Qualified because the parameter shadows the field. It is set here so the saved
                // class matches the swap that is committing.
                MultiPaneActivity.this.fragmentClass = fragmentClass;
                changeFragment(fragmentClass, null);
            }
        }, 250);

    }


    private void animateToolbarColor(final int toolbarCurrentColor, final int toolbarColor, final String title, final Runnable endAction) {
        // Recolours the toolbar each frame over 250 ms, starting from the colour read before the
        // delay.
        ObjectAnimator anim = ObjectAnimator.ofObject(mToolbar, "backgroundColor", new ArgbEvaluator(), toolbarCurrentColor, toolbarColor);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (endAction != null)
                    new Handler(Looper.getMainLooper()).post(endAction);

                // A null title, as Home passes, hides the title. A non-null one shows it and sets
                // the text.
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
