/*
 * Hosts one main fragment in R.id.main_content, chosen by the "fragment" class extra of the
 * launching intent, and handles the navigation drawer for it. Positions 0 and 1 start
 * MultiPaneActivity and finish this activity. Positions 2 and 3 swap the fragment in place while
 * animating the toolbar to a new color and title. Position 4 opens SettingsActivity. The inherited
 * navDrawerPos tracks the highlighted drawer row; clicks on that row are ignored.
 */
package com.valrilin.UI.Activities;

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
import com.valrilin.UI.Fragments.FavoritesFragment;
import com.valrilin.UI.Fragments.HomeFragment;
import com.valrilin.UI.Fragments.ShowtimesFragment;
import com.valrilin.UI.Fragments.Tablet.CalendarFragment;

public class SinglePaneActivity extends BaseActivity {
    private View mDropShadow;
    private Class mSelectedClass;
    private Toolbar mToolbar;
    private Spinner mSpinner;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);

        // Without extras, navDrawerPos keeps whatever value it already had. startFragment,
        // however, still needs a "fragment" extra.
        if (getIntent() != null && getIntent().getExtras() != null)
            navDrawerPos = getIntent().getIntExtra("navDrawerPos", 0);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        mSpinner = (Spinner) findViewById(R.id.spinner_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mDropShadow = findViewById(R.id.drop_shadow);

        startFragment();
    }

    @Override
    public void setNavigationDrawerListener(ListView drawerList) {
        // Only the first listener is installed, so repeated calls do not replace it.
        if (drawerList.getOnItemClickListener() == null)
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            SinglePaneActivity.this.closeDrawer();

            // Tapping the row that is already active does nothing apart from closing the drawer.
            if (position != navDrawerPos) {

                Intent intent;
                switch (position) {

                    case 0:
                    case 1:
                        intent = new Intent(SinglePaneActivity.this, MultiPaneActivity.class);
                        if (position == 0) {
                            intent.putExtra("fragment", HomeFragment.class);
                            intent.putExtra("navDrawerPos", 0);
                        } else {
                            intent.putExtra("fragment", FavoritesFragment.class);
                            intent.putExtra("navDrawerPos", 1);
                        }
                        SinglePaneActivity.this.startActivityDelayed(intent, true);
                        break;

                    case 2:
                        changeFragment(CalendarFragment.class,
                                getResources().getColor(R.color.color_upcoming),
                                "Calendar");
                        break;

                    case 3:
                        changeFragment(ShowtimesFragment.class,
                                getResources().getColor(R.color.transparent),
                                "Showtimes");
                        break;

                    case 4:
                        // This screen stays on its fragment, so its highlight and navDrawerPos
                        // stay as they are.
                        intent = new Intent(SinglePaneActivity.this, SettingsActivity.class);
                        SinglePaneActivity.this.startActivityDelayed(intent, false);
                        return;
                }

                // Moves the highlight from the old row to the tapped one before recording the new
                // position.
                SinglePaneActivity.this.setItemSelected(view);
                SinglePaneActivity.this.setItemUnselected(parent.getChildAt(navDrawerPos));
                navDrawerPos = position;
            }
        }
    }

    /**
     * Starts the intent 220 ms later on the main looper with a fade transition. It finishes this
     * activity only when asked, which positions 0 and 1 do and Settings does not.
     */
    private void startActivityDelayed(final Intent i, final boolean finish) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SinglePaneActivity.this.startActivity(i);
                SinglePaneActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                if (finish)
                    SinglePaneActivity.this.finish();
            }
        }, 220);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("class", mSelectedClass);
        outState.putInt("navDrawerPos", navDrawerPos);
    }

    /**
     * Fragments are tagged with their class name. The current one is detached, not removed, so it
     * stays in the manager and a later call can attach that same instance again instead of
     * creating a new one.
     */
    private void changeFragment(Class<? extends Fragment> aClass, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(aClass.getName());

        Fragment activeFragment = fm.findFragmentById(R.id.main_content);

        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (activeFragment != null) {
            Log.i("SinglePaneActivity", "Faz detach do fragmento activo: " + activeFragment.getClass().getName());
            ft.detach(activeFragment);
        }

        if (fragment == null) {
            fragment = Fragment.instantiate(this, aClass.getName(), args);
            ft.add(R.id.main_content, fragment, aClass.getName());
        }
        else {
            ft.attach(fragment);
        }
        ft.commit();
    }

    /**
     * The toolbar background must be a ColorDrawable for the cast to succeed. After 200 ms, the
     * toolbar color animation and the fragment swap start together, and the fragment gets no
     * arguments.
     */
    private void changeFragment(final Class<? extends Fragment> aClass, final int color, final String title) {
        Drawable toolbarDrawable = mToolbar.getBackground();
        final int toolbarCurrentColor = ((ColorDrawable) toolbarDrawable).getColor();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToolbarColor(toolbarCurrentColor,
                        color,
                        title,
                        null);
                changeFragment(aClass, null);
            }
        }, 200);
    }

    private void animateToolbarColor(int toolbarCurrentColor, int toolbarColor, final String title, final Runnable endAction) {
        // ObjectAnimator calls setBackgroundColor on the toolbar each frame, and ArgbEvaluator
        // blends each color channel between the start and end colors over 250 ms.
        ObjectAnimator anim = ObjectAnimator.ofObject(mToolbar,
                "backgroundColor",
                new ArgbEvaluator(),
                toolbarCurrentColor,
                toolbarColor);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (endAction != null)
                    new Handler(Looper.getMainLooper()).post(endAction);

                // A null title hides the title entirely; otherwise the title is shown and set.
                getSupportActionBar().setDisplayShowTitleEnabled(title != null);

                if (title != null)
                    mToolbar.setTitle(title);

                // Drops this listener so the animator does not keep holding it once finished.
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

    private void startFragment() {
        FragmentManager fm = getSupportFragmentManager();

        // Requires the launching intent to carry extras with a "fragment" class; without them this
        // line fails.
        Class<? extends Fragment> aClass = (Class<? extends Fragment>) getIntent().getExtras().get("fragment");
        mSelectedClass = aClass;

        Fragment fragment = fm.findFragmentByTag(aClass.getName());

        // After the activity is recreated, the restored fragment is found by its tag and reused,
        // so a second copy is not added.
        if (fragment == null) {
            fragment = Fragment.instantiate(this, aClass.getName(), null);
            fm.beginTransaction().add(R.id.main_content, fragment, aClass.getName()).commit();
        }
    }
}
