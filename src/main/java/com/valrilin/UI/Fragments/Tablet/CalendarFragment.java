/*
 * Presents upcoming episodes as a swipeable pager of week pages, each page a grid read from the
 * Upcoming content provider. The outer fragment shows either a sign-in layout or the pager,
 * depending on whether an access token exists. It switches the pager between a three-page weekly
 * mode and a two-page upcoming mode, and starts a fetch through TraktController whose result comes
 * back as an UpcomingShowsFinishedEvent. Each page holds its own [start, end) range in
 * milliseconds and reloads it through a CursorLoader whose id is its pager position. Once created,
 * the pages and the outer fragment communicate through EventBus, and all of them share a static
 * Calendar that is reset to the current time before each use.
 */
package com.valrilin.UI.Fragments.Tablet;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import com.valrilin.Adapter.CalendarAdapter;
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
import com.valrilin.UI.Activities.BaseActivity;
import com.valrilin.Utils.Utils;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends Fragment {

    private          ViewPager mViewPager;
    private View mEmptyLayout;
    private TraktController traktController;
    private UpcomingPagerAdapter mPagerAdapter;
    /**
     * Static, so every UpcomingListFragment page shares it with this fragment; each user first
     * sets it to the current time, so no earlier offset carries over into a new calculation.
     */
    private static Calendar calTemp = Calendar.getInstance();
    /**
     * Set when makeRequest starts a fetch and cleared when UpcomingShowsFinishedEvent arrives;
     * while it is true, further makeRequest calls do nothing.
     */
    private boolean mRequestMade;
    private PopupMenu mPopMenu;
    /**
     * getPageTitle indexes these arrays by position, so each array is always installed together
     * with the matching count: two for upcoming and three for weekly.
     */
    private String[] titlesUpcoming = {"This Week", "Next Week"};
    private String[] titlesWeekly   = {"Prev Week", "This Week", "Next Week"};
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Id of the mode to check in the filter popup; it starts at weekly because initViewPager opens
     * the pager in weekly mode.
     */
    private int menuSelecId = R.id.weekly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDestroy, so sign-in requests and fetch results are received for
        // the whole lifetime of the fragment, not only while its view exists.
        EventBus.getDefault().register(this);

        traktController = TraktController.getInstance();

        FlurryAgent.logEvent("Entrou Calendar");
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu holds the filter item, which onCreateOptionsMenu shows only once the user has
        // an access token.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_upcoming, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyLayout = view.findViewById(R.id.emptyLayout);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);

        // Without a token the pager gets no adapter and stays hidden; the sign-in button leads to
        // onActivityResult with code 1000, which builds the pager after a successful sign-in.
        if(App.getInstance().hasAccessToken()) {
            mEmptyLayout.setVisibility(View.GONE);
            initViewPager();
        } else {
            initEmptyLayout(mEmptyLayout);
            if (mViewPager != null) mViewPager.setVisibility(View.GONE);
        }
    }


    private void initViewPager() {
        // Weekly mode with previous, this and next week; the chained setters return the adapter,
        // so count and titles are set in one expression.
        mPagerAdapter = new UpcomingPagerAdapter(getChildFragmentManager())
                .setTitles(titlesWeekly)
                        .setCount(3);

        mViewPager.setAdapter(mPagerAdapter);
        // Position 1 is the current week, so the calendar opens on it.
        mViewPager.setCurrentItem(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // The selected index is broadcast to any subscriber.
                EventBus.getDefault().post(new CalendarInitSpinnerEvent(i));
                FlurryAgent.logEvent("Selecionou semana " + i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mViewPager.setVisibility(View.VISIBLE);
    }

    private void initEmptyLayout(View emptyLayout) {
        if (emptyLayout != null) {
            final Button okBtn = (Button) emptyLayout.findViewById(R.id.okBtn);
            if (okBtn != null) {
                okBtn.setText("Sign In ");
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request code 1000 marks sign-in from this empty layout; onActivityResult
                        // answers it by building the pager for the first time.
                        startActivityForResult(new Intent(getActivity(), OAuthAccessTokenActivity.class), 1000);
                    }
                });
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void makeRequest() {
        if (traktController != null && !mRequestMade) {
            mRequestMade = true;

            // Request starts at the beginning of the previous week
            calTemp.setTimeInMillis(System.currentTimeMillis());
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so going back day + 6 days passes
            // this week's Sunday and lands 7 days earlier. Wednesday (4) goes back 10 days. The
            // time isn't cleared, but only the yyyy-MM-dd date is formatted.
            int startDate = calTemp.get(Calendar.DAY_OF_WEEK);
            startDate += 6;
            calTemp.add(Calendar.DAY_OF_MONTH, -startDate);
            String date = simpleDateFormat.format(calTemp.getTime());

            // The fetch reports back through UpcomingShowsFinishedEvent, whose handler clears
            // mRequestMade.
            traktController.getUpcomingShows(date, 24);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_menu, menu);

        MenuItem sort = menu.findItem(R.id.filter);
        if (sort != null) {
            // After sign-in, invalidateOptionsMenu runs this again so the filter appears.
            sort.setVisible(App.getInstance().hasAccessToken());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case R.id.filter: {
                // The popup is anchored on the toolbar view that shows the filter item, which is
                // looked up through the activity.
                createPopupMenu(getActivity().findViewById(R.id.filter));
                } break;

            case R.id.weekly: {
                FlurryAgent.logEvent("Selecionou weekly");
            	// Fades the pager out over 250 ms and switches the mode only when the fade ends,
            	// so the page swap happens while the pager is invisible. The existing pages get
            	// their new ranges from the posted event, and the adapter gets its count, titles
            	// and start page.
            	mViewPager.animate()
	                .alpha(0.0f)
    	            .setDuration(250l)
        	        .setInterpolator(new DecelerateInterpolator())
            	    .setListener(new Animator.AnimatorListener() {
                	    @Override public void onAnimationStart(Animator animator) {}
                    	@Override public void onAnimationEnd(Animator animator) {
                            EventBus.getDefault().post(new CalendarUpdateIntervalEvent(CalendarUpdateIntervalEvent.SORT_OPT.WEEKLY));
                            mPagerAdapter.setCount(3).setTitles(titlesWeekly);
                            mPagerAdapter.notifyDataSetChanged();
                            mViewPager.setCurrentItem(1);
                            // A ViewPropertyAnimator keeps its listener for later animations, so
                            // it is cleared here; otherwise the end of the fade-in would run this
                            // switch again.
                            mViewPager.animate().setListener(null);
	                        animator.removeAllListeners();
    	                    mViewPager.animate()
        	                    .alpha(1.0f).setDuration(250l)
                	            .setInterpolator(new AccelerateInterpolator())
                    	        .start();
                    	}

                    	@Override public void onAnimationCancel(Animator animator) {}
                    	@Override public void onAnimationRepeat(Animator animator) {}
                	})
                    .start();
            	} break;

            // Upcoming mode has two pages, the rest of this week and next week, and opens on
            // position 0. The fade and switch steps match the weekly case.
            case R.id.upcoming: {
                FlurryAgent.logEvent("Selecionou upcoming");
	            mViewPager.animate()
	                .alpha(0.0f)
	                .setDuration(250l)
	                .setInterpolator(new DecelerateInterpolator())
	                .setListener(new Animator.AnimatorListener() {
	                    @Override public void onAnimationStart(Animator animator) {}
	                    @Override public void onAnimationEnd(Animator animator) {
	                        EventBus.getDefault().post(new CalendarUpdateIntervalEvent(CalendarUpdateIntervalEvent.SORT_OPT.UPCOMING));
	                        mPagerAdapter.setCount(2).setTitles(titlesUpcoming);
	                        mPagerAdapter.notifyDataSetChanged();
	                        mViewPager.setCurrentItem(0);
	                        mViewPager.animate().setListener(null);
	                        animator.removeAllListeners();
	                        mViewPager.animate()
	                                .alpha(1.0f).setDuration(250l)
	                                .setInterpolator(new AccelerateInterpolator())
	                                .start();
	                    }

	                    @Override public void onAnimationCancel(Animator animator) {}
	                    @Override public void onAnimationRepeat(Animator animator) {}
	                }).start();
            	} break;

            default:
                // Only unknown ids reach the default handling; the handled cases fall through to
                // return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Builds the filter popup with the stored mode checked. Each click stores the item's id as the
     * new mode and routes the item through onOptionsItemSelected, so an item with the weekly or
     * upcoming id runs the same fade-and-switch code as the menu cases.
     */
    public void createPopupMenu(View v){
        if (v != null) {
            mPopMenu = new PopupMenu(getActivity(), v);
            MenuInflater inflater = mPopMenu.getMenuInflater();
            inflater.inflate(R.menu.filter_calendar, mPopMenu.getMenu());

            Menu menu = mPopMenu.getMenu();
            if (menu != null) {
                menu.findItem(menuSelecId).setChecked(true);
            }
            mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    menuSelecId = item.getItemId();
                    // Flips the check mark on this popup only; the next popup is built from
                    // menuSelecId.
                    item.setChecked(!item.isChecked());
                    onOptionsItemSelected(item);
                    return true;
                }
            });
        }
        // When v is null, a popup built by an earlier call, if there is one, is shown again.
        if (mPopMenu != null)
            mPopMenu.show();
    }

    @Override
    public void onStart() {
        // Status bar colouring exists only from Lollipop on; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.red_900));

        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (tb != null) {
            // Assumes the host activity is a BaseActivity; the title and toolbar colour mark the
            // calendar section.
            ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

            if (ab != null) {
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle("Calendar");
            }
            tb.setBackgroundColor(getResources().getColor(R.color.color_upcoming));
        }
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Credentials are reloaded for every result, before the request code is checked, so the
        // service picks up whatever token the sign-in activity stored.
        App.getInstance().loadCredentials();
        App.getInstance().initTraktServiceWithAccessToken();

        // Code 1000 comes from the empty layout, so the pager is built now. Code 2000 comes from a
        // page's sign-in button through SignInTraktEvent; the pager already exists, so only the
        // fetch is retried.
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
     * Returns the Sunday at 00:00 that starts the week shown at pager position pos. Any position
     * other than 0, 1 or 2 gives 0.
     */
    public long getStartDate(int pos) {
        long date = 0l;
        calTemp.setTimeInMillis(System.currentTimeMillis());
        // Clearing the time makes every start fall on 00:00, which lines up with the airs_at
        // comparison in the loader selection.
        Utils.clearTime(calTemp);
        int today = calTemp.get(Calendar.DAY_OF_WEEK);

        // Wednesday (4): position 0 goes back 10 days to the previous week's Sunday, position 1
        // goes back 3 days to this Sunday, and position 2 goes forward 7 - 3 = 4 days to next
        // Sunday. On a Sunday (1), position 1 stays on today and position 2 moves 7 days ahead.
        switch (pos) {
            case 0: {
                today += 6;
                calTemp.add(Calendar.DAY_OF_MONTH, -today);
                date = calTemp.getTimeInMillis();
            } break;

            case 1: {
                today -= 1;
                calTemp.add(Calendar.DAY_OF_MONTH, -today);
                date = calTemp.getTimeInMillis();
            } break;

            case 2: {
               today = 7 - (today - 1);
               calTemp.add(Calendar.DAY_OF_MONTH, today);
               date = calTemp.getTimeInMillis();
            } break;
        }
        return date;
    }


    /**
     * Posted by a page on pull-to-refresh or when the current-week page loads empty; makeRequest
     * ignores it while a fetch is pending.
     */
    public void onEvent(CalendarInitRequestEvent event) {
        makeRequest();
    }

    /**
     * Runs on the main thread because it shows toasts. It clears the pending flag first so that a
     * failed fetch can be asked for again; codes other than these three give no toast.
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

    public void onEvent(SignInTraktEvent event) {
        Log.d("CalendarFragment", "Vai fazer sign in no trakt");
        // Code 2000 makes a successful sign-in retry the fetch instead of rebuilding the pager.
        startActivityForResult(new Intent(getActivity(), OAuthAccessTokenActivity.class), 2000);
    }

    private void notifyUser(StatusCode statusCode) {
        switch (statusCode) {
            case OK: {
                Toast.makeText(getActivity(), "Updated ;)", Toast.LENGTH_SHORT).show();
            } break;

            case ERROR: {
                Toast.makeText(getActivity(), "Something went wrong, please try again later. We apologize for the inconvenience", Toast.LENGTH_LONG).show();
            } break;

            case FORBIDDEN: {
                Toast.makeText(getActivity(), "It seems there's a problem with your authentication, please sign in again.", Toast.LENGTH_LONG).show();
            } break;
        }
    }

    /**
     * One pager page. It loads the rows whose airs_at lies in [startDate, endDate) and shows them
     * in a three-column grid grouped by day. The range first comes from the arguments and is later
     * replaced by CalendarUpdateIntervalEvent.
     */
    public static class UpcomingListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

        private CalendarAdapter mAdapter;
        /**
         * The last list built from a cursor, handed to the adapter by loadData.
         */
        private List<CalendarAdapter.CalendarGridItem> shows;
        private long startDate;
        private long endDate;
        /**
         * Makes the first onResume start the loader once; later reloads come from the interval
         * handler.
         */
        private boolean mLoaderStart;
        /**
         * Limits this page to a single fetch request on empty results for its whole lifetime.
         */
        private boolean mRequestAsked;
        /**
         * The first ten characters of this pattern are the yyyy-MM-dd day, the length the grouping
         * compares.
         */
        private String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        private RecyclerView mRecyclerView;
        private RecyclerView.LayoutManager mLayoutManager;
        private EventBus bus;
        private SwipeRefreshLayout mSwipeLayout;
        private View mTopContainer;
        /**
         * Also serves as this page's loader id and selects the branch in the interval handler.
         */
        public int myViewPagerPos;

        /**
         * Set when the time format changes; the redraw is deferred to onResume.
         */
        private boolean mDirty;
        public static UpcomingListFragment newInstance(Bundle args) {
            UpcomingListFragment frag = new UpcomingListFragment();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("PERF", "OnCreate");
            // newInstance always supplies a Bundle, so this branch runs for pages the adapter
            // creates; keys that are absent read as 0.
            if (getArguments() != null) {

                startDate = getArguments().getLong("START_DATE");
                endDate = getArguments().getLong("END_DATE");
                myViewPagerPos = getArguments().getInt("VIEW_PAGER_POS");
                bus = EventBus.getDefault();
                bus.register(this);
                mLoaderStart = true;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            FlurryAgent.onPageView();
            mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            if (mSwipeLayout != null) {
                mSwipeLayout.setColorSchemeColors(
                        getResources().getColor(R.color.color_accent),
                        getResources().getColor(R.color.color_primary),
                        getResources().getColor(R.color.color_primary_green),
                        getResources().getColor(R.color.color_primary_orange)
                );

                mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        FlurryAgent.logEvent("Faz refresh calendar");
                        // Asks the outer fragment for a fetch; the spinner stops when the fetch
                        // result event arrives.
                        bus.post(new CalendarInitRequestEvent());
                    }
                });
            }

            mRecyclerView = (RecyclerView) view.findViewById(R.id.spanGrid);

            initRecyclerView();


            mTopContainer = view.findViewById(R.id.topContainer);
            final Button signInBtn  = (Button) view.findViewById(R.id.signInBtn);
            if (signInBtn != null) {
                signInBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The outer fragment starts the sign-in activity with code 2000, so
                        // success retries the fetch.
                        bus.post(new SignInTraktEvent());
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Pages add no menu items; the outer fragment owns the menu.
            setHasOptionsMenu(false);
            return inflater.inflate(R.layout.calendar_fragment, container, false);
        }

        private void initRecyclerView() {
            // The adapter survives view recreation, so when the view is rebuilt only the
            // RecyclerView is bound to it again.
            if (mAdapter == null) {
                mAdapter = new CalendarAdapter(getActivity());
            }

            if (mRecyclerView != null) {
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
            }
        }

        private void showTopView() {
            if (mTopContainer != null)
                mTopContainer.setVisibility(View.VISIBLE);
        }

        private void hideTopView() {
            if (mTopContainer != null)
                mTopContainer.setVisibility(View.INVISIBLE);
        }

        private void stopRefresh() {

            if (mSwipeLayout != null) {
                if (mSwipeLayout.isRefreshing()){
                    mSwipeLayout.setRefreshing(false);
                }
            }
        }
        private void loadData() {
            if (mAdapter != null) {
                // Without an adapter the list stays only in shows.
                mAdapter.setShows(shows);
                mAdapter.notifyDataSetChanged();
            }
        }

        // Groups the shows by day, inserting a header before the first show of each day
        private List<CalendarAdapter.CalendarGridItem> getShowsFromCursor(Cursor c) {
            List<CalendarAdapter.CalendarGridItem> shows = new ArrayList<>();
            String airs_at = "";
            if (c != null) {
                // Rows come sorted by airs_at ascending, so shows of one day are adjacent and each
                // day gets a single header.
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    // airs_at holds the date string of the last header. When the helper doesn't
                    // match the row's date against it over 10 characters, a header for the row's
                    // date goes in first and becomes the new reference. For example, rows Mon
                    // 20:00, Mon 21:00 and Tue 20:00 give five items: header, show, show, header,
                    // show.
                    if (Utils.isPrefix(Utils.getDateFromCursor(c, datePattern), airs_at, 10)) {
                        shows.add(UpcomingShow.fromCursor(c));
                    } else {
                        shows.add(new CalendarHeader(Utils.getDateFromCursor(c, datePattern)));
                        shows.add(UpcomingShow.fromCursor(c));
                        airs_at = Utils.getDateFromCursor(c, datePattern);
                    }

                    c.moveToNext();
                }
            }
            return shows;
        }

        @Override
        public void onDestroy() {
            if (bus.isRegistered(this))
                bus.unregister(this);
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mLoaderStart) {
                mLoaderStart = false;
                // Uses the activity's LoaderManager with the pager position as id, so each page
                // has its own loader. restartLoader drops any earlier loader with that id, so the
                // current range is queried.
                getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
            }
            // Applies the redraw deferred by the time format handler.
            if (mDirty) {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                mDirty = false;
            }
        }

        public void onEventMainThread(UpcomingShowsFinishedEvent event) {
            stopRefresh();
            // The spinner stops for every result code. OK hides the sign-in banner, FORBIDDEN
            // shows it, and ERROR leaves it as it is; the isShown checks skip changes that would
            // do nothing.
            if (event.getCode() == StatusCode.OK && mTopContainer.isShown()) {
                hideTopView();
            } else if (event.getCode() == StatusCode.FORBIDDEN && !mTopContainer.isShown()) {
                showTopView();
            }
        }

        public void onEventMainThread(TimeFormatChangedEvent event) {
            // The adapter rereads the format at once, but the list is redrawn only on the next
            // onResume.
            if (mAdapter != null)
                mAdapter.readDateFormat(getActivity());
            mDirty = true;
        }


        /**
         * Recomputes this page's range for the new mode from midnight today, then restarts the
         * loader so onCreateLoader builds a new selection. A position with no branch, such as 2 in
         * upcoming mode, keeps its old range but is still reloaded.
         */
        public void onEvent(CalendarUpdateIntervalEvent event) {
            int today;

            calTemp.setTimeInMillis(System.currentTimeMillis());
            Utils.clearTime(calTemp);
            today = calTemp.get(Calendar.DAY_OF_WEEK);

            if (event.getSort() == CalendarUpdateIntervalEvent.SORT_OPT.UPCOMING) {
                switch (myViewPagerPos) {
                    case 0: {
                        // Runs from now to next Sunday at 00:00, where position 1 starts. For
                        // example, from Wednesday (4) the end moves 8 - 4 = 4 days ahead.
                        startDate = System.currentTimeMillis();
                        calTemp.add(Calendar.DAY_OF_MONTH, 8 - today);
                        endDate = calTemp.getTimeInMillis();
                    } break;

                    case 1: {
                        // From next Sunday 00:00 to the Sunday after. From Wednesday (4) that is 7
                        // - 3 = 4 days ahead, ending 11 days ahead.
                        int newDay = 7 - (today - 1);
                        calTemp.add(Calendar.DAY_OF_MONTH, newDay);
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = calTemp.getTimeInMillis();
                    } break;
                }

            } else if (event.getSort() == CalendarUpdateIntervalEvent.SORT_OPT.WEEKLY) {
                switch (myViewPagerPos) {
                    case 0: {
                        // Wednesday (4) goes back 10 days to the previous week's Sunday; the end
                        // is 7 days later, at this week's Sunday, where page 1 starts.
                        today += 6;
                        calTemp.add(Calendar.DAY_OF_MONTH, -today);
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = calTemp.getTimeInMillis();
                    } break;

                    case 1: {
                        // Goes back day - 1 days to this week's Sunday, so on a Sunday the range
                        // starts today.
                        today -= 1;
                        calTemp.add(Calendar.DAY_OF_MONTH, -today);
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = calTemp.getTimeInMillis();
                    } break;

                    case 2: {
                        // Goes forward 8 - day days to next Sunday; on a Sunday that is a full 7
                        // days.
                        today = 7 - (today - 1);
                        calTemp.add(Calendar.DAY_OF_MONTH, today);
                        startDate = calTemp.getTimeInMillis();
                        calTemp.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = calTemp.getTimeInMillis();
                    } break;
                }
            }

            getActivity().getSupportLoaderManager().restartLoader(myViewPagerPos, null, this);
        }


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // airs_at is compared as a number of milliseconds. The half-open range puts a show
            // that airs exactly at a boundary only on the later page. The ascending sort order is
            // what getShowsFromCursor's day grouping relies on.
            String selection = "airs_at >= " + startDate + " AND airs_at < " + endDate;
            return new CursorLoader(getActivity(), DataProviderContract.Upcoming.CONTENT_URI, null, selection, null, "airs_at ASC ");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor leaves the previous list on screen.
            if (data != null) {
                // Only the current-week page asks for a network fetch when its result is empty, and
                // only once, so neither empty neighbouring weeks nor the reload that its own fetch
                // causes ask again. makeRequest also drops calls while a request is pending.
                if (data.getCount() == 0) {
                    if (myViewPagerPos == 1 && !mRequestAsked) {
                        mRequestAsked = true;
                        bus.post(new CalendarInitRequestEvent());
                    }
                }
                // An empty result clears the page too.
                shows = getShowsFromCursor(data);
                loadData();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }


    /**
     * Creates one page per position with a weekly range starting at the Sunday from getStartDate;
     * the outer fragment changes count and titles through the chained setters when the mode
     * switches.
     */
    private class UpcomingPagerAdapter extends FragmentPagerAdapter {
        private String              mTitles[];
        private int                 mCount = 3;

        private UpcomingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            long startDate;

            // Every case stores a start from getStartDate, an end 7 days later and its position; a
            // position above 2 gets an empty Bundle.
            Bundle args = new Bundle();
            Log.d("PERF", "Get Item i: " + i);
            switch (i) {
                case 0: {
                    startDate = CalendarFragment.this.getStartDate(i);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 0);
                } break;

                case 1: {
                    startDate = CalendarFragment.this.getStartDate(i);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 1);
                } break;

                case 2: {
                    startDate = CalendarFragment.this.getStartDate(i);
                    args.putLong("START_DATE", startDate);
                    args.putLong("END_DATE", Utils.addDays(startDate, 7));
                    args.putInt("VIEW_PAGER_POS", 2);
                } break;
            }

            return UpcomingListFragment.newInstance(args);
        }

        /**
         * Both setters return the adapter for chaining; a change shows only after
         * notifyDataSetChanged.
         */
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
            // Reporting every page as changed makes notifyDataSetChanged refresh all pages, so a
            // mode switch updates the count and the titles.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Assumes mTitles has at least getCount entries, which holds because titles and count
            // are always set in pairs.
            return mTitles[position];
        }
    }
}
