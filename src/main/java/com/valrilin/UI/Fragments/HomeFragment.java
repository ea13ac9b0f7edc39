/*
 * Shows the home screen as a three-page ViewPager: a news list, reviews and trailers. The toolbar
 * and sliding tab strip belong to the activity, and this fragment wires them to its pager.
 * onAttach stores the activity, which onCreateView then uses to find the toolbar. Choosing a page,
 * whether by swiping or re-fired on resume with the last page, does several things: it logs an
 * analytics event, clears the toolbar title except on trailers, posts an InitSpinnerEvent on the
 * default EventBus, and brings the toolbar and tabs back into view if shared state marks the
 * action bar hidden.
 */
package com.valrilin.UI.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.valrilin.Domain.BusEvents.InitSpinnerEvent;
import com.valrilin.Domain.OnCinemaState;
import com.valrilin.R;
import com.valrilin.UI.Activities.BaseActivity;
import com.valrilin.Widgets.SlidingTabLayout;
import com.valrilin.Widgets.SlidingTabStrip;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Set in onAttach, which must run before onCreateView because that method dereferences it.
     */
    private BaseActivity mParentActivity;
    private HomeViewPagerAdapter mPagerAdapter;
    /**
     * The last position passed to onPageSelected. It starts at 0, so the first resume re-selects
     * the news page.
     */
    private int mCurrentPageSelected;


    /**
     * Views that actionBarQuickRecall slides back in. Both are activity views, not children of
     * this fragment's layout.
     */
    private List<View> mHideViews = new ArrayList<>();

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    /**
     * Indexed by page position in getPageTitle, so its length must cover the adapter's count of 3.
     */
    private String[] slidingTabsTitle = {"News", "Reviews", "Trailers"};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Looked up in the activity's layout because the toolbar is not inside rootView.
        mToolbar = (Toolbar) mParentActivity.findViewById(R.id.toolbar);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Uses the child fragment manager so the page fragments are nested under this fragment.
        mPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // The tab layout is configured only once per fragment instance. Later view creations skip
        // this block and just re-bind the existing layout to the new pager below.
        if (mSlidingTabs == null) {
            mSlidingTabs = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
            mSlidingTabs.setOnTabScrolled(new SlidingTabLayout.onTabScrolled() {
                @Override
                public void onTabSelected(SlidingTabStrip tabStrip, int pos) {
                    // Recolors every tab on selection. For pos 1, children 0 and 2 get the tab
                    // text color and child 1 turns white. It assumes each strip child is a
                    // TextView.
                    TextView current = (TextView) tabStrip.getChildAt(pos);
                    for (int i = 0; i < tabStrip.getChildCount(); i++) {
                        if (i != pos && tabStrip.getChildAt(i) != null) {

                            if (tabStrip.getChildAt(i) != null) {
                                ((TextView) tabStrip.getChildAt(i)).setTextColor(getResources().getColor(R.color.tab_text_color));

                            }
                        }
                    }
                    if (current != null) {
                        current.setTextColor(getResources().getColor(R.color.white));

                    }
                }
            });
            mSlidingTabs.setDistributeEvenly(true);
            mSlidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.color_accent));
            mSlidingTabs.setOnPageChangeListener(onPageChangeListener);
        }
        if (mSlidingTabs != null) {
            mSlidingTabs.setViewPager(mViewPager);
        }



        // Keeps the list at two entries when onCreateView runs again. Without it, each view
        // recreation would append the same two views again.
        if (mHideViews.size() < 2) {
            mHideViews.add(mSlidingTabs);
            mHideViews.add(mToolbar);
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records an analytics page view each time the view is created.
        FlurryAgent.onPageView();

    }

    @Override
    public void onStart() {
        // Window.setStatusBarColor exists only from Lollipop onward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the selection logic for the remembered page after resuming, restoring the
        // toolbar title, the spinner event and a hidden action bar.
        onPageChangeListener.onPageSelected(mCurrentPageSelected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mParentActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    private class HomeViewPagerAdapter extends FragmentPagerAdapter {
        private HomeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // hashCode here is the adapter's own, which helps tell adapter instances apart in the
            // log.
            Log.i("HomeFragment","GetItem i: " + i + " hash: "+ hashCode());
            // Any position other than 0, 1 or 2 returns null. getCount keeps the pager within that
            // range.
            switch (i) {
                case 0: {
                    Bundle args = new Bundle();
                    // Only the news page receives initSpinner set to true. The other pages get
                    // empty bundles.
                    args.putBoolean("initSpinner",true);
                    fragment = ListFeedFragment.newInstance(args);
                    break;
                }
                case 1: {
                    Bundle args = new Bundle();
                    fragment = ReviewsFragmentHome.newInstance(args);
                    break;
                }
                case 2:{
                    Bundle args = new Bundle();
                    fragment = TrailerFragment.newInstance(args);
                    break;
                }

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return slidingTabsTitle[position];
        }
    }
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            FlurryAgent.logEvent("HomeFragment selected " + position);

            // The trailers page keeps its toolbar title, and every other page clears it.
            if (position != 2) {

                mToolbar.setTitle("");
            }
            // Subscribers get the selected index, for example 0 when the news page is shown.
            EventBus.getDefault().post(new InitSpinnerEvent(position));

            if (OnCinemaState.getInstance().mActionBarHidden)
                actionBarQuickRecall();

            mCurrentPageSelected = position;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Clears the shared hidden flag first, then animates each non-null view back to translationY 0
     * and full opacity over 350 ms with deceleration.
     */
    private void actionBarQuickRecall() {
        OnCinemaState.getInstance().mActionBarHidden = false;
        for (View view : mHideViews) {
            if (view != null) {
                view.animate().translationY(0).alpha(1).setDuration(350)
                        .setInterpolator(new DecelerateInterpolator());

            }
        }
    }

}
