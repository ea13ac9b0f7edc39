/*
 * Shows the user's upcoming show episodes as ViewPager pages. Each page is a list fragment that
 * reads one time range from a content provider through a CursorLoader and groups the rows by day
 * into an expandable list. Without an access token the outer fragment shows a sign-in layout
 * instead, and it builds the pager after a successful sign-in. Network fetches go through
 * TraktController when a CalendarInitRequestEvent is posted on the default EventBus; the result
 * comes back as UpcomingShowsFinishedEvent to the outer fragment (toasts) and to each page
 * (refresh spinner and sign-in banner). The filter menu switches between a three-page weekly mode
 * and a two-page upcoming mode, posting CalendarUpdateIntervalEvent so that pages recompute their
 * ranges, and all the date math shares one static Calendar that each user first resets to the
 * current time.
 */
package com.valrilin.UI.Fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.valrilin.Adapter.ExpandableListAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.App;
import com.valrilin.Domain.BusEvents.CalendarInitRequestEvent;
import com.valrilin.Domain.BusEvents.CalendarInitSpinnerEvent;
import com.valrilin.Domain.BusEvents.CalendarUpdateIntervalEvent;
import com.valrilin.Domain.BusEvents.SignInTraktEvent;
import com.valrilin.Domain.BusEvents.TimeFormatChangedEvent;
import com.valrilin.Domain.BusEvents.UpcomingShowsFinishedEvent;
import com.valrilin.Domain.OAauth.OAuthAccessTokenActivity;
import com.valrilin.Domain.StatusCode;
import com.valrilin.Domain.TraktController;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;
import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpcomingFragment extends Fragment {

    /**
     * Set in onCreate; makeRequest does nothing while it is null.
     */
    private TraktController traktController;
    private View mEmptyLayout;
    /**
     * Static, so it is shared with every UpcomingListFragment page; each method that uses it first
     * sets it to now, so no value carries over between calls.
     */
    private static Calendar calTemp = Calendar.getInstance();
    private UpcomingPagerAdapter mPagerAdapter;
    private ViewPager           mViewPager;
    private PopupMenu mPopMenu;
    /**
     * Indexed by pager position, so each array's length must match the count set with it: 2 for
     * upcoming, 3 for weekly.
     */
    private String[] titlesUpcoming = {"This Week", "Next Week"};
    private String[] titlesWeekly = {"Prev Week","This Week", "Next Week"};
    /**
     * Only the day part reaches TraktController, so the time of day left in calTemp by makeRequest
     * does not matter.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Set when a fetch starts and cleared by UpcomingShowsFinishedEvent, so refreshes and empty
     * pages that post requests in the meantime start no second fetch.
     */
    private boolean mRequestMade;
    /**
     * Id of the popup filter item shown as checked; it starts on weekly to match the three-page
     * pager that initViewPager builds.
     */
    private int menuSelecId = R.id.weekly;

    /**
     * Colors the status bar only from Lollipop on, the first release that has
     * Window.setStatusBarColor.
     */
    @Override
    public void onStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.red_900));
        }
        super.onStart();
    }

    /**
     * Stays registered on the bus for the fragment's whole life, until onDestroy, and logs an
     * analytics event through Flurry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        FlurryAgent.logEvent("Entrou Calendar");
        traktController = TraktController.getInstance();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * setHasOptionsMenu(true) makes onCreateOptionsMenu run, which adds the calendar menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_upcoming, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyLayout = view.findViewById(R.id.emptyLayout);
        mViewPager   = (ViewPager) view.findViewById(R.id.pager);
        FlurryAgent.onPageView();
        // The access token picks the first screen: the week pager, or the sign-in layout with the
        // pager hidden. After a successful sign-in, onActivityResult switches from the second to
        // the first.
        if (App.getInstance().hasAccessToken()) {
            mEmptyLayout.setVisibility(View.GONE);
            initViewPager();
        } else {
            initEmptyLayout(mEmptyLayout);
            if (mViewPager != null) {
                mViewPager.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts in weekly mode with three pages and selects page 1, the current week, so the previous
     * and next weeks are one swipe away on either side.
     */
    private void initViewPager() {
        mPagerAdapter = new UpcomingPagerAdapter(getChildFragmentManager()).setTitles(titlesWeekly).setCount(3);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tells subscribers which page is now shown; the position has the same meaning as
                // VIEW_PAGER_POS in the page arguments.
                EventBus.getDefault().post(new CalendarInitSpinnerEvent(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setVisibility(View.VISIBLE);
    }

    private void initEmptyLayout(View emptyLayout) {
        if (emptyLayout != null) {
            Button okBtn = (Button) emptyLayout.findViewById(R.id.okBtn);
            if (okBtn != null) {
                okBtn.setText("Sign In ");
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request code 1000 lets onActivityResult tell this sign-in apart from the
                        // one a page's sign-in button starts with 2000.
                        startActivityForResult(new Intent(getActivity(), OAuthAccessTokenActivity.class), 1000);
                    }
                });
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts at most one network fetch at a time; while mRequestMade is set, further calls return
     * at once.
     */
    private void makeRequest() {
        if (traktController != null && !mRequestMade) {
            mRequestMade = true;
            calTemp.setTimeInMillis(System.currentTimeMillis());
            int startDate = calTemp.get(Calendar.DAY_OF_WEEK);

            // Going back DAY_OF_WEEK + 6 days lands on the previous week's Sunday: on a Wednesday
            // (4) it goes back 10 days, and on a Sunday (1) it goes back 7.
            int startDay = startDate + 6;
            calTemp.add(Calendar.DATE, -startDay);
            // start one week ago to see also past air dates
            String date = simpleDateFormat.format(calTemp.getTime());

            // The formatted date and 24 are passed on unchanged; the outcome arrives later as
            // UpcomingShowsFinishedEvent.
            traktController.getUpcomingShows(date, 24);
        }
    }

    /**
     * Returns the start of a weekly page: 0 is last week's Sunday, 1 is this week's Sunday, 2 is
     * next week's Sunday, each at 00:00. Any other position returns 0.
     */
    public long getStartDate(int pos) {
        long startDate = 0L;
        calTemp.setTimeInMillis(System.currentTimeMillis());
        Utils.clearTime(calTemp);
        int startDay = calTemp.get(Calendar.DAY_OF_WEEK);
        // With Calendar's Sunday = 1 numbering, a Wednesday (4) goes back 10 days for case 0 and 3
        // days for case 1, and forward 7 - 3 = 4 days for case 2. On a Sunday (1) the cases move
        // -7, 0 and +7 days.
        switch (pos) {
            case 0:
                startDay += 6;
                calTemp.add(Calendar.DATE, -startDay);
                // start last Week
                startDate = calTemp.getTimeInMillis();
                break;
            case 1:
                startDay -= 1;
                calTemp.add(Calendar.DATE, -startDay);
                // start this week
                startDate = calTemp.getTimeInMillis();
                break;
            case 2:
                startDay = 7 - (startDay-1);
                calTemp.add(Calendar.DATE, (startDay));
                // start next week
                startDate = calTemp.getTimeInMillis();
                break;
            default:
                break;
        }
        return startDate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Credentials are reloaded and the Trakt service is set up again for every result,
        // whatever its request or result code, before the request code is checked.
        App.getInstance().loadCredentials();
        App.getInstance().initTraktServiceWithAccessToken();

        // Code 1000 comes from the empty layout, so a successful result swaps it for the pager.
        // Code 2000 comes from a page's sign-in button; the pager already exists there, so success
        // only starts a fetch.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                mEmptyLayout.setVisibility(View.GONE);
                initViewPager();
                // The filter shows now that there is an access token.
                getActivity().invalidateOptionsMenu();
            }
        } else if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK) {
                makeRequest();
            }
        }
    }

    /**
     * The filter item appears only with an access token; the other menu items come straight from
     * the layout.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_menu, menu);
        MenuItem sort = menu.findItem(R.id.filter);
        if (sort != null) sort.setVisible(App.getInstance().hasAccessToken());
    }

    /**
     * Filter opens the popup; upcoming and weekly switch the pager mode with a fade; all other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.filter:
                handled = true;
                // This finds the action view only while the filter item is shown in the action
                // bar; when it is null, createPopupMenu builds no new popup.
                createPopupMenu(getActivity().findViewById(R.id.filter));
                break;
            case R.id.upcoming:
                // Fades the pager out over 250 ms and rebuilds it only when the fade ends, so the
                // page set changes while nothing is visible.
                mViewPager.animate().alpha(0f).setDuration(250L).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Posted before the adapter changes. EventBus delivers onEvent on the
                        // posting thread, so existing pages recompute their ranges and restart
                        // their loaders here, before notifyDataSetChanged.
                        EventBus.getDefault().post(new CalendarUpdateIntervalEvent(CalendarUpdateIntervalEvent.SORT_OPT.UPCOMING));
                        // Two pages, from now to next Sunday and then the following week, with
                        // page 0 selected.
                        mPagerAdapter.setCount(2).setTitles(titlesUpcoming);
                        // Because getItemPosition returns POSITION_NONE, the pager drops every
                        // page and instantiates them again for the new count. FragmentPagerAdapter
                        // reuses a fragment it already made for a position (found by tag) and
                        // calls getItem only for positions that have none.
                        mPagerAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(0);
                        // animate() returns the same ViewPropertyAnimator, and its listener stays
                        // attached for later animations. Clearing it before the fade-in keeps the
                        // fade-in's end from running this switch again.
                        mViewPager.animate().setListener(null);
                        animator.removeAllListeners();
                        mViewPager.animate().alpha(1f).setDuration(250L).setInterpolator(new AccelerateInterpolator()).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
                handled = true;
                break;
            case R.id.weekly:
                mViewPager.animate().alpha(0f).setDuration(250L).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        EventBus.getDefault().post(new CalendarUpdateIntervalEvent(CalendarUpdateIntervalEvent.SORT_OPT.WEEKLY));
                        // Back to three weekly pages with the current week, page 1, selected.
                        mPagerAdapter.setCount(3).setTitles(titlesWeekly);
                        mPagerAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(1);
                        mViewPager.animate().setListener(null);
                        animator.removeAllListeners();
                        mViewPager.animate().alpha(1f).setDuration(250L).setInterpolator(new AccelerateInterpolator()).start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * With a null anchor no popup is built, and a popup built earlier, if there is one, is shown
     * again. menuSelecId marks the item that was chosen last time.
     */
    public void createPopupMenu(View v) {
        if(v != null) {
            mPopMenu = new PopupMenu(getActivity(), v);
            MenuInflater inflater = mPopMenu.getMenuInflater();
            inflater.inflate(R.menu.filter_calendar, mPopMenu.getMenu());
            Menu menu = mPopMenu.getMenu();
            if (menu != null) {
                menu.findItem(menuSelecId).setChecked(true);
            }
            mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Stores the choice for the next open and flips its check state. It then hands
                    // the item to onOptionsItemSelected, so the upcoming and weekly entries run
                    // the same animated switch as the action-bar items.
                    menuSelecId = menuItem.getItemId();
                    menuItem.setChecked(!menuItem.isChecked());
                    onOptionsItemSelected(menuItem);
                    return true;
                }
            });
        }

        if (mPopMenu != null) {
            mPopMenu.show();
        }
    }

    /**
     * Posted by a page's pull-to-refresh and by the current-week page when its range is empty; it
     * runs on the posting thread and passes through makeRequest's one-at-a-time guard.
     */
    public void onEvent(CalendarInitRequestEvent event) {
        makeRequest();
    }
    /**
     * Delivered on the main thread, since it shows toasts. Clearing mRequestMade first lets the
     * next request through whatever the outcome; codes other than ERROR, FORBIDDEN and OK clear
     * the flag and show nothing.
     */
    public void onEventMainThread(UpcomingShowsFinishedEvent event) {
        mRequestMade = false;
        if (event.getCode() == StatusCode.ERROR) {
            notifyUser(event.getCode());
        } else if (event.getCode() == StatusCode.FORBIDDEN) {
            notifyUser(event.getCode());
        } else if (event.getCode() == StatusCode.OK) {
            notifyUser(event.getCode());
        }
    }

    /**
     * Posted by a page's sign-in button; request code 2000 makes onActivityResult start a fetch on
     * success.
     */
    public void onEvent(SignInTraktEvent event) {
        startActivityForResult(new Intent(getActivity(), OAuthAccessTokenActivity.class), 2000);
    }

    /**
     * Errors get a long toast and success a short one; any other code shows nothing.
     */
    private void notifyUser(StatusCode statusCode) {
        switch (statusCode) {
            case ERROR:
                Toast.makeText(getActivity(), "Something went wrong, please try again later. We apologize for the inconvenience", Toast.LENGTH_LONG).show();
                break;
            case FORBIDDEN:
                Toast.makeText(getActivity(), "It seems there's a problem with your authentication, please sign in again.", Toast.LENGTH_LONG).show();
                break;
            case OK:
                Toast.makeText(getActivity(), "Updated ;)", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * One pager page, fixed by its arguments: a START_DATE to END_DATE range in milliseconds, end
     * excluded, plus its position, which also serves as its loader id. On first resume it loads
     * the matching rows after a short delay, groups them by day and shows every group expanded. A
     * CalendarUpdateIntervalEvent recomputes the range and reloads.
     */
    public static class UpcomingListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private SwipeRefreshLayout mSwipeLayout;
        private ExpandableListAdapter mExpandAdapter;
        /**
         * Maps each day key to that day's shows in cursor order; null until the first non-empty
         * load.
         */
        private Map<String, List<UpcomingShow>> shows;
        private ExpandableListView mExpandList;
        private View mEmptyView,mTopContainer;
        private EventBus bus;
        private long startDate;
        private long endDate;
        /**
         * Pattern handed to Utils.getDateFromCursor; its first 10 characters form the yyyy-MM-dd
         * part that rows are grouped by.
         */
        private String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        /**
         * Null until the first CalendarUpdateIntervalEvent; onLoadFinished treats null the same as
         * weekly.
         */
        private CalendarUpdateIntervalEvent.SORT_OPT mSortType;
        /**
         * Also used as the loader id. All pages share the activity's LoaderManager, and the
         * distinct positions 0 to 2 keep their loaders apart.
         */
        public int myViewPagerPos;
        /**
         * Set when the time format changes, so that the next onResume redraws the list.
         */
        private boolean mDirty;
        private boolean mLoaderStart;
        /**
         * Limits this page to one CalendarInitRequestEvent over its life.
         */
        private boolean mRequestAsked;

        /**
         * The arguments are expected to carry START_DATE, END_DATE and VIEW_PAGER_POS, as
         * UpcomingPagerAdapter.getItem writes them.
         */
        public static UpcomingListFragment newInstance(Bundle args) {
            UpcomingListFragment frag = new UpcomingListFragment();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page keeps a zero range, never registers with the bus and
            // never starts its loader.
            if (getArguments() != null) {
                startDate = getArguments().getLong("START_DATE");
                endDate   = getArguments().getLong("END_DATE");
                myViewPagerPos = getArguments().getInt("VIEW_PAGER_POS");

                bus = EventBus.getDefault();
                bus.register(this);

                // restart the loader on the first resume
                mLoaderStart = true;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            if (mSwipeLayout != null) {
                mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent), getResources().getColor(R.color.color_primary), getResources().getColor(R.color.color_primary_green), getResources().getColor(R.color.color_primary_orange));
                // A pull asks the outer fragment for a network fetch; the spinner stops on
                // UpcomingShowsFinishedEvent, not on the local reload.
                mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        FlurryAgent.logEvent("Faz refresh calendar");
                        bus.post(new CalendarInitRequestEvent());
                    }
                });
            }
            // The adapter is created once and kept, so the list keeps its data when the page's
            // view is rebuilt.
            if (mExpandAdapter == null) mExpandAdapter = new ExpandableListAdapter(getActivity());
            mExpandList = (ExpandableListView) view.findViewById(R.id.expandable_list);
            mExpandList.setAdapter(mExpandAdapter);
            mEmptyView = view.findViewById(R.id.emptyView);

            mTopContainer = view.findViewById(R.id.topContainer);
            Button signInBtn = (Button) view.findViewById(R.id.signInBtn);
            if (signInBtn != null) {
                signInBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bus.post(new SignInTraktEvent());
                    }
                });
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This page adds no menu items of its own, which leaves the outer fragment's menu as
            // it is.
            setHasOptionsMenu(false);
            return inflater.inflate(R.layout.fragment_upcoming_list, container, false);
        }

        private void showTopView() {
            if (mTopContainer != null) {
                mTopContainer.setVisibility(View.VISIBLE);
            }
        }

        private void hideTopView() {
            if (mTopContainer != null) {
                mTopContainer.setVisibility(View.INVISIBLE);
            }
        }

        private void stopRefresh() {
            if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(false);
            }
        }

        /**
         * Pushes the current map, which may be null or empty, into the adapter, then expands every
         * group again, because new groups start collapsed.
         */
        private void loadData() {
            if(mExpandAdapter != null) {
                mExpandAdapter.setShows(shows);
                mExpandAdapter.notifyDataSetChanged();
                expandList();
            }
        }

        private void expandList() {
            int count = mExpandAdapter.getGroupCount();
            // Counting from 1 to count expands groups 0 to count - 1; with no groups nothing is
            // expanded.
            for (int i = 1; i <= count; i++) {
                mExpandList.expandGroup(i - 1);
            }
        }

        /**
         * Rows dated day A, day A, day B give two entries: rows 1 and 2 fill A's list, row 3
         * stores A and starts B, and because row 3 is last, B is stored too. LinkedHashMap keeps
         * the days in cursor order.
         */
        private Map<String, List<UpcomingShow>> getShowsFromCursor(Cursor c) {
            Map<String,List<UpcomingShow>> shows = new LinkedHashMap<>();
            List<UpcomingShow> upcomingShows = new ArrayList<>();
            if (c != null) {
                c.moveToFirst();
                String airs_at = Utils.getDateFromCursor(c, datePattern);
                while (!c.isAfterLast()) {
                    // A row stays in the current group while its date matches the group key, the
                    // first row's full date string, under Utils.isPrefix over 10 characters. The
                    // cursor is sorted by airs_at, so each day's rows are adjacent.
                    if (Utils.isPrefix(Utils.getDateFromCursor(c, datePattern), airs_at, 10)) {
                        upcomingShows.add(UpcomingShow.fromCursor(c));
                    } else {
                        shows.put(airs_at, upcomingShows);
                        upcomingShows = new ArrayList<UpcomingShow>();
                        upcomingShows.add(UpcomingShow.fromCursor(c));
                        airs_at = Utils.getDateFromCursor(c, datePattern);
                    }
                    // A group is stored only when the next day starts, so the last row has to
                    // close the final group; a one-row cursor stores its only group here.
                    if (c.isLast()) {
                        shows.put(airs_at, upcomingShows);
                    }

                    c.moveToNext();
                }
            }
            return shows;
        }

        @Override
        public void onDestroy() {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();
            // mLoaderStart is set only in onCreate with arguments, so each page instance starts
            // its loader once, 300 ms after its first resume.
            if (mLoaderStart) {
                mLoaderStart = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A page destroyed meanwhile, as on a rotation, has no activity left.
                        if (getActivity() != null)
                            getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, UpcomingListFragment.this);
                    }
                }, 300l);
            }

            // Applies a time format change that arrived while the page was not resumed.
            if (mDirty) {
                if(mExpandAdapter != null) {
                    mExpandAdapter.notifyDataSetChanged();
                }
                mDirty = false;
            }
        }

        /**
         * Always stops the pull spinner. OK hides the sign-in banner and FORBIDDEN shows it; other
         * codes leave it as it is.
         */
        public void onEventMainThread(UpcomingShowsFinishedEvent event) {
            stopRefresh();
            if (event.getCode() == StatusCode.OK && mTopContainer.isShown()) {
                hideTopView();
            } else if (event.getCode() == StatusCode.FORBIDDEN && !mTopContainer.isShown()) {
                showTopView();
            }
        }

        /**
         * Rereads the date format now, but redraws only in onResume through mDirty.
         */
        public void onEventMainThread(TimeFormatChangedEvent event) {
            if (mExpandAdapter != null) {
                mExpandAdapter.readDateFormat(getActivity());
            }
            mDirty = true;
        }

        /**
         * Positions a mode doesn't cover, such as page 2 in upcoming mode, keep their old range
         * and do not reload. Each case restarts the loader, so the new range is read in
         * onCreateLoader.
         */
        public void onEvent(CalendarUpdateIntervalEvent event) {
            calTemp.setTimeInMillis(System.currentTimeMillis());
            Utils.clearTime(calTemp);
            int startDay = calTemp.get(Calendar.DAY_OF_WEEK);
            mSortType = event.getSort();
            if (mSortType == CalendarUpdateIntervalEvent.SORT_OPT.UPCOMING) {
                switch (myViewPagerPos) {
                    case 0:
                        startDate = System.currentTimeMillis();
                        // Runs from now until next Sunday at 00:00 (8 - dow days ahead; Wednesday
                        // gives 4), where page 1 starts.
                        calTemp.add(Calendar.DATE,(8-startDay));
                        endDate = calTemp.getTimeInMillis();
                        getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
                        break;
                    case 1:
                        // On a Wednesday (4) this moves 7 - 3 = 4 days ahead to next Sunday at
                        // 00:00, and the range ends 7 days after that.
                        startDay = 7 - (startDay-1);
                        calTemp.add(Calendar.DATE, (startDay));
                        // start next week
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DATE,7);
                        endDate = calTemp.getTimeInMillis();
                        getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
                        break;
                }
            } else if (mSortType == CalendarUpdateIntervalEvent.SORT_OPT.WEEKLY) {
                switch (myViewPagerPos) {
                    case 0:
                        // The weekly starts match getStartDate and each range ends 7 days later,
                        // the same ranges UpcomingPagerAdapter gives new pages.
                        startDay += 6;
                        calTemp.add(Calendar.DATE, -startDay);
                        // start last Week
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DATE, 7);
                        endDate = calTemp.getTimeInMillis();
                        getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
                        break;
                    case 1:
                        startDay -= 1;
                        calTemp.add(Calendar.DATE, -startDay);
                        // start this week
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DATE, 7);
                        endDate = calTemp.getTimeInMillis();
                        getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
                        break;
                    case 2:
                        startDay = 7 - (startDay-1);
                        calTemp.add(Calendar.DATE, (startDay));
                        // start next week
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DATE, 7);
                        endDate = calTemp.getTimeInMillis();
                        getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
                        break;
                }
            }
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }


        /**
         * The range is read from the fields each time the loader is created, so restartLoader
         * after they change queries the new range; the id and args are not used. Ascending airs_at
         * order is what getShowsFromCursor's day grouping relies on.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "airs_at >= " + startDate + " AND airs_at < " + endDate;

            return new CursorLoader(getActivity(), DataProviderContract.Upcoming.CONTENT_URI,
                    null, // Return all fields
                    selection,
                    null,
                    "airs_at ASC ");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // A null cursor leaves the view unchanged.
            if (cursor != null) {
                final int cursorCount = cursor.getCount();

                // An empty result shows the empty view and clears the list in every mode.
                if (cursorCount == 0) {
                    mExpandList.setVisibility(View.INVISIBLE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    if (shows != null) {
                        shows.clear();
                    }
                    loadData();
                    // Only the weekly view's current-week page asks for fresh data, and only once,
                    // so neither the empty pages nor the reload that its own fetch causes ask again.
                    if (mSortType != CalendarUpdateIntervalEvent.SORT_OPT.UPCOMING && myViewPagerPos == 1 && !mRequestAsked) {
                        mRequestAsked = true;
                        bus.post(new CalendarInitRequestEvent());
                    }
                } else {
                    mExpandList.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    // The map is rebuilt from scratch on each non-empty load.
                    shows = getShowsFromCursor(cursor);
                    loadData();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {

        }
    }

    /**
     * Inner rather than static, so that getItem can call getStartDate. The menu switch sets the
     * count and titles together, and mTitles must have at least getCount entries.
     */
    private class UpcomingPagerAdapter extends FragmentPagerAdapter {

        private String[] mTitles;
        private int mCount = 3;

        private UpcomingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets a 7-day range starting on a Sunday at 00:00, last week, this week or next
         * week by position, with the end taken from Utils.addDays. Any other position gets empty
         * arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            switch (position) {
                case 0:
                    long startDate = getStartDate(position);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 0);
                    break;
                case 1:
                    startDate = getStartDate(position);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 1);
                    break;
                case 2:
                    startDate = getStartDate(position);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 2);
                    break;
            }
            return UpcomingListFragment.newInstance(args);
        }

        public UpcomingPagerAdapter setCount(int count) {
            mCount = count;
            return this;
        }

        public UpcomingPagerAdapter setTitles(String[] titles) {
            mTitles = titles;
            return this;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every page count as changed on notifyDataSetChanged, so a count change
            // rebuilds the whole pager.
            return POSITION_NONE;
        }

        /**
         * The position indexes mTitles directly, so it must be below that array's length.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }

}
