/*
 * Hosts one full-width fragment in a landscape tablet activity and lets the navigation drawer
 * either swap that fragment in place or hand off to other activities. onCreate reads the drawer
 * position and the fragment class from the launching intent, then startFragment adds that fragment
 * unless the fragment manager already holds it. Drawer taps on Calendar or Showtimes go through
 * the three-argument changeFragment, which waits, fades the toolbar colour and sets its title,
 * then detaches the current fragment and attaches or adds the new one. Home and Favorites open
 * MultiPaneActivity after a short delay and finish this activity.
 */
package com.valrilin.UI.Activities.Tablet;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrilin.R;
import com.valrilin.UI.Activities.BaseActivity;
import com.valrilin.UI.Activities.MultiPaneActivity;
import com.valrilin.UI.Activities.SettingsActivity;
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.UI.Fragments.HomeFragment;
import com.valrilin.UI.Fragments.ShowtimesFragment;
import com.valrilin.UI.Fragments.Tablet.CalendarFragment;
import com.valrilin.Utils.Utils;

/**
 * The activity layout must contain toolbar, spinner_toolbar, drop_shadow and a main_content
 * container, because every fragment is placed in main_content.
 */
public class SinglePaneActivityLand extends BaseActivity {

    private Toolbar mToolbar;
    private Spinner mSpinner;
    /**
     * Holds the class read from the intent's "fragment" extra and is written to the saved state
     * under "class".
     */
    private Class mSelectedClass;
    private View mDropShadow;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("SinglePaneActivity", "Mudou de orientação: " + newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("SinglePaneActivity", "onCreate esta em :" + getResources().getConfiguration().orientation);
        Log.d("SinglePaneActivity", "IsTablet esta em :" + Utils.isTablet(this));

        setContentView(R.layout.activity_single_pane);

        // navDrawerPos is inherited from BaseActivity and falls back to 0 when the intent carries
        // no "navDrawerPos" extra.
        if (getIntent() != null && getIntent().getExtras() != null) {
            navDrawerPos = getIntent().getIntExtra("navDrawerPos", 0);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mSpinner = (Spinner) findViewById(R.id.spinner_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mDropShadow = findViewById(R.id.drop_shadow);

        startFragment();
    }

    /**
     * Attaches the drawer listener only when none is set, so repeated calls keep the first
     * listener instead of replacing it.
     */
    @Override
    public void setNavigationDrawerListener(ListView drawerList) {
        if (drawerList.getOnItemClickListener() == null) {
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
        }
    }

    /**
     * The 220 ms delay lets the drawer close before the next activity fades in; when finish is
     * true this activity finishes right after startActivity, so the back stack never holds both.
     */
    private void startActivityDelayed(final Intent intent, final boolean finish) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                if (finish) {
                    finish();
                }
            }
        }, 220);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Class is Serializable, so the fragment class can be stored in the bundle as it is.
        outState.putSerializable("class", mSelectedClass);
        outState.putInt("navDrawerPos", navDrawerPos);
    }

    /**
     * Tapping the row that is already selected does nothing. Positions 0 and 1 leave this
     * activity, 2 and 3 swap the fragment in place, and 4 opens settings.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            Log.i("SinglePaneActivity", "Carregou na posição: " + position + " com o ID " + id);
            closeDrawer();

            if (position != navDrawerPos) {

                Intent intent = new Intent(SinglePaneActivityLand.this, MultiPaneActivity.class);
                switch (position) {
                    case 0:

                        intent.putExtra("fragment", HomeFragment.class);
                        intent.putExtra("navDrawerPos", 0);

                        startActivityDelayed(intent, true);

                        break;
                    case 1:

                        intent.putExtra("fragment", FavoritesFragment.class);
                        intent.putExtra("navDrawerPos", 1);

                        startActivityDelayed(intent, true);

                        break;
                    case 2:
                        changeFragment(CalendarFragment.class, getResources().getColor(R.color.color_upcoming), "Calendar");
                        break;
                    case 3:
                        changeFragment(ShowtimesFragment.class, getResources().getColor(R.color.color_primary_blue), "Showtimes");
                        break;
                    case 4:
                        // Returns early, so the Settings row is never marked selected and
                        // navDrawerPos keeps its old value.
                        startActivityDelayed(new Intent(SinglePaneActivityLand.this, SettingsActivity.class));
                        return;
                    default:
                        break;

                }
                // Moves the highlight from the previous row to the tapped one. parent.getChildAt
                // takes a visible child index, so the old row is found only while it is on screen.
                setItemSelected(view);
                setItemUnselected(parent.getChildAt(navDrawerPos));
                navDrawerPos = position;
            }
        }
    }

    /**
     * Fragments are tagged with their class name. A fragment that was shown before is detached
     * rather than removed, so it stays in the manager and findFragmentByTag can reattach the same
     * instance later instead of building a new one.
     */
    private void changeFragment(Class<? extends Fragment> aClass, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(aClass.getName()); //Searches for an already active Fragment
        Fragment activeFragment = fm.findFragmentById(R.id.main_content);
        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        // Detaching first frees main_content; without it the attached or added fragment would sit
        // on top of the old one.
        if (activeFragment != null) {
            Log.i("SinglePaneActivity", "Faz detach do fragmento activo: " + activeFragment.getClass().getName());
            ft.detach(activeFragment);
        }

        if (fragment == null) {
            Log.i("SinglePaneActivity", "Não existe vai criar e adiciona: " + aClass.getName());
            fragment = Fragment.instantiate(this, aClass.getName(), args);
            ft.add(R.id.main_content, fragment, aClass.getName());
        } else {
            Log.i("SinglePaneActivity", "Existe um fragmento " + aClass.getName() + " criado, vai fazer attach");
            ft.attach(fragment);
        }

        ft.commit();
    }

    /**
     * The cast requires the toolbar background to be a ColorDrawable. Its current colour is read
     * now and used as the start of the fade, so the toolbar moves smoothly from the colour it
     * already shows.
     */
    private void changeFragment(final Class<? extends Fragment> aClass, final int color, final String title) {

        Drawable toolbarDrawable = mToolbar.getBackground();
        final int toolbarCurrentColor = ((ColorDrawable) toolbarDrawable).getColor();

        // The work runs 200 ms later on the thread that made this Handler. After that the toolbar
        // fades for 250 ms while the fragment swap is committed at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToolbarColor(toolbarCurrentColor, color, title, null);
                changeFragment(aClass, null);
            }
        }, 200);
    }

    private void animateToolbarColor(int toolbarCurrentColor, int toolbarColor, final String title, final Runnable endAction) {
        // ObjectAnimator calls Toolbar.setBackgroundColor on each frame, and ArgbEvaluator blends
        // each channel. For example, halfway from 0xFF000000 to 0xFFFFFFFF it gives about
        // 0xFF7F7F7F.
        ObjectAnimator anim = ObjectAnimator.ofObject(mToolbar, "backgroundColor", new ArgbEvaluator(), toolbarCurrentColor, toolbarColor);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                if (endAction != null) {

                    new Handler(Looper.getMainLooper()).post(endAction);
                }

                // A null title hides the action-bar title; otherwise the new title is shown only
                // after the fade has finished.
                getSupportActionBar().setDisplayShowTitleEnabled(title != null);
                if (title != null) {
                    mToolbar.setTitle(title);
                }
                // Removing the listeners keeps a later restart of this animator from running the
                // end action and title change a second time.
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

    /**
     * Requires the intent extras to hold a Fragment class under "fragment"; otherwise aClass is
     * null and getName throws. When the activity is recreated, the fragment manager has already
     * restored the tagged fragment, and the null check keeps a second copy from being added.
     */
    private void startFragment() {

        FragmentManager fm = getSupportFragmentManager();
        Class<? extends Fragment> aClass = (Class<? extends Fragment>) getIntent().getExtras().get("fragment");
        mSelectedClass = aClass;
        Fragment fragment = fm.findFragmentByTag(aClass.getName()); //Searches for an already active Fragment

        if (fragment == null) {
            fragment = Fragment.instantiate(this, aClass.getName(), null);
            fm.beginTransaction().add(R.id.main_content, fragment, aClass.getName()).commit();
        }

    }
}
