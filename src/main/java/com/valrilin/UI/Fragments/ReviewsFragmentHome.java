/*
 * Shows the review items of one news source in a list, with the source picked from a spinner in
 * the host activity's toolbar. Two cursor loaders feed it: the SPINNER load fills mSourcesList,
 * picks the current source and restarts the REVIEWS load, whose cursor is swapped into the list
 * adapter. Tab changes arrive as InitSpinnerEvent over EventBus, and on tablets a chosen row goes
 * to a detail pane as LoadFeedEvent and is marked read. Pull-to-refresh and the empty screen's
 * button start NewsUpdateService for the current source, and NewsServiceFinished stops the refresh
 * indicators. Scrolling the list slides the activity's tabs and toolbar out of view and back.
 */
package com.valrilin.UI.Fragments;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrilin.Adapter.ListFeedAdapter;
import com.valrilin.Adapter.MultiSelectionAdapter;
import com.valrilin.Adapter.SpinnerReviewsAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.AsyncTasks.ActionsTask;
import com.valrilin.Domain.BusEvents.HideFeedEvent;
import com.valrilin.Domain.BusEvents.InitSpinnerEvent;
import com.valrilin.Domain.BusEvents.LoadFeedEvent;
import com.valrilin.Domain.BusEvents.NewsServiceFinished;
import com.valrilin.Domain.OnCinemaState;
import com.valrilin.Domain.Service.UpdateServices.AbstractUpdateService;
import com.valrilin.Domain.Service.UpdateServices.NewsUpdateService;
import com.valrilin.R;
import com.valrilin.UI.Activities.FeedDetailActivity;
import com.valrilin.UI.Dialogs.ConfirmDialog;
import com.valrilin.Utils.Utils;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callbacks for both of its loaders, told apart by id, and as the listener of the
 * mark-all-read confirm dialog.
 */
public class ReviewsFragmentHome extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialog.onDialogListener {


    /**
     * Loader ids given to the activity's LoaderManager rather than the fragment's, so these
     * loaders live at activity scope; onCreateLoader and onLoadFinished pick their branch by these
     * values, so the two must differ.
     */
    private static int SPINNER = 1143;
    private static int REVIEWS = 1142;
    /**
     * True until a reviews load brings rows. It decides whether the mark-all-read item shows and
     * whether a tablet gets the empty-reviews message.
     */
    private boolean cursorEmpty = true;
    /**
     * Read from preferences in onCreate; initFeedList uses it to choose between the plain and the
     * animating list adapter.
     */
    private boolean mIsAnimations;
    private boolean mImageLoad;

    /**
     * Index in mSourcesList of the current source, kept in step with mSourceEntity by
     * populateSourceList and the spinner listener; initSpinner selects it.
     */
    private int mSpinnerPosition;
    /**
     * Row last clicked, or 0 after a source change; onLoadFinished scrolls to it and the tablet
     * pane shows it on tab return.
     */
    private int mListSelectedPos;
    /** The row the detail pane shows on tablets. */
    private int mLastActivePos = -1;

    /**
     * Tab position from the last InitSpinnerEvent. The value 1 marks this fragment's tab as
     * active, and several branches test it before touching the shared spinner.
     */
    private int mCurrentTabActive;
    /**
     * When true, the next sources load rebinds the spinner even while this tab is not active. It
     * comes from the "initSpinner" argument, is set again by refreshes and tablet reads, and is
     * cleared by initSpinner.
     */
    private boolean mInitSpinner;
    /**
     * Gates both branches of onLoadFinished; while false, delivered cursors are ignored.
     */
    private boolean mLoaderRefresh = true ;

    private ListView listView;
    private View mEmptyLayout;
    private View mShadowView;

    private SourceEntity mSourceEntity;
    private SwipeRefreshLayout mSwipeLayout;
    private SwipeRefreshLayout mEmptySwipeLayout;
    private Spinner mSpinner;
    private MultiSelectionAdapter mListAdapter;
    /**
     * Activity views slid away on scroll, the sliding tabs at index 0 and the toolbar at index 1
     * as added in onCreate; autoHideHeaderBar depends on that order.
     */
    private List<View> mHideViews = new ArrayList<View>();
    /**
     * Active review sources in loader order. When it is empty, onResume and initSpinner start a
     * sources load.
     */
    private List<SourceEntity> mSourcesList = new ArrayList<SourceEntity>();


    /**
     * Set on the activity's spinner by onViewCreated when the arguments ask for it, and by each
     * initSpinner call.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // The first callback after setAdapter loads reviews while the list has no cursor, even
          // though position 0 equals the initial mSpinnerPosition. For the same source, initLoader
          // hands on the reviews that the loader already holds, as in a new Home, and doesn't
          // restart a load under way, since a third restart before a load delivers can leave the
          // loader manager waiting forever. Later reselection of the same source is ignored. A new
          // source resets the list selection to the top.
          if (mSpinnerPosition != position || mListAdapter.getCursor() == null) {
              mListSelectedPos = 0;
              if (mSpinnerPosition == position) {
                  getActivity().getSupportLoaderManager().initLoader(REVIEWS, null, ReviewsFragmentHome.this);
              } else {
                  mSpinnerPosition = position;
                  // The spinner adapter's item is the SourceEntity, and updateLoader makes it
                  // current before reloading.
                  updateLoader(((SpinnerReviewsAdapter) parent.getAdapter()).getItem(position));
              }
          }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reviews, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be read before onViewCreated, because initFeedList chooses the adapter
        // from mIsAnimations.
        readPreferences();
        setLoaderRefresh(true);
        // getArguments must not be null here, so the fragment needs a bundle, as newInstance
        // supplies.
        mInitSpinner = getArguments().getBoolean("initSpinner", false);
        // The tabs, toolbar and shadow come from the activity's layout; a view the layout lacks
        // comes back null, and autoHideHeaderBar then skips the animation.
        if (getActivity() != null) {
            mHideViews.add(getActivity().findViewById(R.id.sliding_tabs));
            mHideViews.add(getActivity().findViewById(R.id.toolbar));
            mShadowView = getActivity().findViewById(R.id.drop_shadow);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // This view is both the list's empty view and the source of mEmptySwipeLayout, so
        // initEmptyLayout must run before the list can show it.
        mEmptyLayout = view.findViewById(R.id.swipeRefresh);
        initEmptyLayout(mEmptyLayout);
        initFeedList(view);

        mSpinner = (Spinner) getActivity().findViewById(R.id.spinner_toolbar);
        // Without the argument the listener is not set here; initSpinner sets it later when this
        // tab becomes active or a sources load asks for a rebind.
        if (mSpinner != null && mInitSpinner) {
            mSpinner.setOnItemSelectedListener(mSpinnerListener);
        }

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Flags the spinner to be rebound at the next sources load, then asks the
                    // service for fresh reviews of the current source.
                    setInitSpinner(true);
                    initService();
                }
            });
            mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
                    getResources().getColor(R.color.color_primary), getResources().getColor(R.color.color_primary_green),
                    getResources().getColor(R.color.color_primary_orange));
            // The indicator starts at the offset and comes to rest at twice it, so an offset of 40
            // px ends 80 px down; scale true makes it grow as it appears.
            int swipeRefreshOffset = (int) getResources().getDimension(R.dimen.swipeRefreshOffset);
            mSwipeLayout.setProgressViewOffset(true, swipeRefreshOffset, swipeRefreshOffset * 2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_reviews, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        switch (id) {
            // The menu item only opens a confirmation; the work runs in onConfirm once the dialog
            // calls back.
            case R.id.action_mark_all_read:
                ConfirmDialog cd = new ConfirmDialog();
                cd.setListener(this);
                cd.show(getActivity().getSupportFragmentManager(), "confirm dialog");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_mark_all_read);
        if (item != null) {
            // Hidden after a reviews load with no rows; onLoadFinished invalidates the menu after
            // each load, so this runs again with the new state.
            item.setVisible(!cursorEmpty);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader mLoader;
        Uri uri;
        String[] projection;

        // Building the reviews query needs mSourceEntity, which populateSourceList or updateLoader
        // sets before any restart of this loader.
        if (id == REVIEWS) {
            uri = DataProviderContract.Feeds.CONTENT_URI_FEEDS;
            // Aliasing feed_id to _id gives the cursor the column the adapter takes item ids from,
            // so getItemId returns the feed id later passed to markAsRead.
            projection = new String[]{
                    "feed_id AS _id",
                    "data",
                    "title",
                    "description",
                    "hasRead",
                    "favorite",
                    "read_later",
                    "tagged",
                    "thumbUrl",
                    "source_name",
                    "content",
                    "url",
                    "source_id",
                    "is_review"
            };

            // The long id is written into the text, so source 7 gives "source_id = 7 AND is_review
            // = 1"; rows then come newest first by the data column.
            String selection = "source_id = " + mSourceEntity.getId() + " AND is_review = 1";

            String sortOrder = "data DESC";

            mLoader = new CursorLoader(getActivity(),
                    uri,
                    projection,
                    selection,
                    null,
                    sortOrder);

        } else  {
            uri = DataProviderContract.Sources.CONTENT_URI_SOURCES;
            // createSourceEntity reads these columns by index, so their order here must stay in
            // step with it.
            projection = new String[]{
                    "source_id",
                    "name",
                    "type",
                    "url",
                    "feed_type",
                    "unreadNr",
                    "newDataToDownload"
            };

            String selection = "feed_type = 1 and state = 1";

            // Names sort in reverse, so row 0, the default source, is the one last in alphabetical
            // order.
            String sortOrder = "name DESC";

            mLoader = new CursorLoader(getActivity(),
                    uri,
                    projection,
                    selection,
                    null,
                    sortOrder);
        }
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each loader id has its own branch, and a result of either id is dropped while
        // mLoaderRefresh is false.
        if (loader.getId() == REVIEWS && mLoaderRefresh) {
            cursorEmpty = data.getCount() == 0;
            // The empty view is attached only on an empty result; after that the ListView itself
            // shows or hides it by adapter count.
            if(cursorEmpty) {
                listView.setEmptyView(mEmptyLayout);
            }
            // Stops the empty screen's indicator that a button press or pull started, and hides
            // the empty screen at once when rows came in.
            if (mEmptySwipeLayout != null && mEmptySwipeLayout.isRefreshing()) {
               mEmptySwipeLayout.setRefreshing(false);
                if(!cursorEmpty) {
                    mEmptySwipeLayout.setVisibility(View.GONE);
                }
            }
            //para actualizar o menu action_mark_all_read
            getActivity().invalidateOptionsMenu();

            // swapCursor, unlike changeCursor, does not close the old cursor, which stays with the
            // loader that made it.
            mListAdapter.swapCursor(data);
            listView.smoothScrollToPosition(mListSelectedPos);
            if (mSwipeLayout.isRefreshing()) {
               mSwipeLayout.setRefreshing(false);
            }

            // On a tablet with this tab active, a load while mListSelectedPos is 0 fills the pane
            // and marks row 0 read; once the user picked another row, reloads leave the pane
            // alone.
            if (mCurrentTabActive == 1 && Utils.isTablet(getActivity()) && !cursorEmpty && mListSelectedPos == 0) {
                EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(data)));
                listView.setItemChecked(mListSelectedPos, true);
                // Recording row 0 means a later click on that row doesn't post the same feed
                // again.
                mLastActivePos = 0;
                if(!mListAdapter.isMarkedAsRead(0)){
                    markAsRead(mListAdapter.getItemId(0), mListAdapter.getFeedSourceId(0));
                }
            }

        } else if (loader.getId() == SPINNER && mLoaderRefresh) {
            populateSourceList(data);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.swapCursor(null);
    }

    /**
     * Rebuilds the source list from scratch. An empty cursor leaves the list empty and starts no
     * reviews load; on the reviews tab it also empties the spinner and the list. A source chosen
     * earlier is kept while it is still active; otherwise the first row becomes the current source.
     */
    private void populateSourceList(Cursor cursor)  {
        if (!mSourcesList.isEmpty()) {
            mSourcesList.clear();
        }
        // On an empty cursor moveToFirst leaves it after the last row, so the loop adds nothing.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            mSourcesList.add(createSourceEntity(cursor));
        }

        if (cursor.getCount() > 0) {
            // Null only before any source was chosen, so the first load starts on row 0.
            if (mSourceEntity == null) {
                mSourceEntity = mSourcesList.get(0);
            }
            // The chosen source stays selected while it is still active; otherwise the first one.
            mSpinnerPosition = 0;
            // Matching is by id because each load builds new entities; if source 5 now sits at row
            // 2, position 2 is kept, and if it is gone the position stays 0.
            for (int i = 0; i < mSourcesList.size(); i++) {
                if (mSourcesList.get(i).getId() == mSourceEntity.getId()) mSpinnerPosition = i;
            }
            // Swapping in the new entity brings its fresh unread count and other fields.
            mSourceEntity = mSourcesList.get(mSpinnerPosition);
            // restartLoader rather than initLoader, so the reviews are queried again for this
            // source instead of reusing a held cursor.
            getActivity().getSupportLoaderManager().restartLoader(REVIEWS, null, this);
            // The spinner shows this list while the reviews tab is on show, so it is rebound then.
            if (mInitSpinner || mCurrentTabActive == 1) {
                initSpinner();
            }
        } else if (mCurrentTabActive == 1) {
            // With no source on the reviews tab, the spinner lists nothing and the list shows its
            // empty screen.
            mSpinner.setAdapter(new SpinnerReviewsAdapter(getActivity(), R.layout.row_spinner_reviews, mSourcesList));
            getActivity().getSupportLoaderManager().destroyLoader(REVIEWS);
            listView.setEmptyView(mEmptyLayout);
        }
    }

    /**
     * With sources, binds them to the spinner and selects mSpinnerPosition; without any, it only
     * starts a sources load, and populateSourceList comes back here while this tab is active. The
     * listener is set each time, so it is in place for the selection callback that follows
     * setAdapter.
     */
    private void initSpinner() {
        mSpinner.setOnItemSelectedListener(mSpinnerListener);
        // Cleared here, so another rebind needs tab activation or a new request from a refresh or
        // a tablet read.
        setInitSpinner(false);
        if (!mSourcesList.isEmpty()) {
            SpinnerReviewsAdapter spinnerReviewsAdapter = new SpinnerReviewsAdapter(getActivity(), R.layout
                    .row_spinner_reviews, mSourcesList);
            mSpinner.setAdapter(spinnerReviewsAdapter);
            mSpinner.setSelection(mSpinnerPosition);

        } else if (getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(SPINNER, null, this);
        }
    }

    /**
     * Reads by index from the SPINNER projection: 0 source_id, 1 name, 2 type, 3 url, 5 unreadNr
     * and 6 newDataToDownload; index 4, feed_type, is not copied.
     */
    private SourceEntity createSourceEntity(Cursor cursor) {
        SourceEntity se = new SourceEntity();
        se.setId(cursor.getLong(0));      //id
        se.setName(cursor.getString(1));    //name
        se.setType(cursor.getString(2));    //type
        se.setUrl(cursor.getString(3));       //url
        se.setUnreadNr(cursor.getInt(5));
        se.setNewDataToDownload(cursor.getInt(6));
        return se;
    }


    /**
     * Makes the source current for both the query and the adapter, then restarts REVIEWS so
     * onCreateLoader builds its selection from the new id.
     */
    public void updateLoader(SourceEntity sourceEntity) {
        mSourceEntity = sourceEntity;
        mListAdapter.setSourceEntity(mSourceEntity);
        getActivity().getSupportLoaderManager().restartLoader(REVIEWS, null, ReviewsFragmentHome.this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between resume and pause; the isRegistered checks keep EventBus
        // from seeing a second register or an unknown unregister.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // An empty list means no sources load has brought rows yet, so sources are queried again
        // on each resume until one does.
        if (mSourcesList.isEmpty()) {
            getActivity().getSupportLoaderManager().restartLoader(SPINNER, null, this);
        }

    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfirm() {
        // Runs once the user confirms, handing the current source's id to an ActionsTask under
        // opcode 8.
        ActionsTask.newInstance(ActionsTask.TaskType.FEEDS, getActivity())
                .setOpcode(8)
                .setSourceId(mSourceEntity.getId())
                .execute();
    }

    private void initEmptyLayout(View emptyLayout) {
        if (emptyLayout != null) {
            // mutate gives this drawable its own state, so the color change doesn't reach other
            // users of the same resource.
            GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.empty_layout_background);
            ((GradientDrawable) backgroundDrawable.mutate()).setColor(getResources().getColor(R.color.indigo_800));
            emptyLayout.findViewById(R.id.emptyLayout).setBackgroundDrawable(backgroundDrawable);
            ((TextView) emptyLayout.findViewById(R.id.title)).setText("Latest Reviews!");
            ((TextView) emptyLayout.findViewById(R.id.message)).setText(" Here you will find the latest reviews\n" +
                    " Pull down to refresh or press the button below \n" + "\n" + " Hope you like it ;) ");

            // Both lookups use the same id, and View.findViewById matches the view itself first,
            // so this is mEmptyLayout when that view is a SwipeRefreshLayout.
            mEmptySwipeLayout = (SwipeRefreshLayout) emptyLayout.findViewById(R.id.swipeRefresh);
            if (mEmptySwipeLayout != null) {
                mEmptySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        initService();
                    }
                });
                mEmptySwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
                        getResources().getColor(R.color.color_primary), getResources().getColor(R.color.color_primary_green),
                        getResources().getColor(R.color.color_primary_orange));
            }
            Button okBtn = (Button) emptyLayout.findViewById(R.id.okBtn);
            if (okBtn != null) {
                okBtn.setText("Get Reviews");
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap starts a refresh only while none is showing, so repeated taps
                        // don't start the service again until a load or NewsServiceFinished stops
                        // the indicator.
                        if (mEmptySwipeLayout != null && !mEmptySwipeLayout.isRefreshing()) {
                            mEmptySwipeLayout.setRefreshing(true);
                            initService();
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks NewsUpdateService for a single-source review download of mSourceEntity with content;
     * the finish arrives as NewsServiceFinished, which stops the indicators.
     */
    private void initService() {
        Intent intent = new Intent(getActivity(), NewsUpdateService.class);
        intent.putExtra("source", mSourceEntity);
        intent.putExtra("mode", AbstractUpdateService.Mode.SINGLE);
        intent.putExtra("downloadContent", true);
        intent.putExtra("action", "com.onCinema.SingleNewsServiceFinished");
        intent.putExtra("type", AbstractUpdateService.Type.REVIEW);
        getActivity().startService(intent);
    }

    public void initFeedList(View v) {
        // Starts without a cursor; onLoadFinished supplies one, and the spinner listener takes a
        // null cursor to mean no reviews have loaded yet.
        mListAdapter = new ListFeedAdapter(getActivity(), null, false);
        listView = (ListView) v.findViewById(R.id.feedsListReview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With animations on, the list holds the animating wrapper, while cursor work still goes
        // through mListAdapter itself.
        if (!mIsAnimations) {
            listView.setAdapter(mListAdapter);
        } else {
            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mListAdapter);
            swingBottomInAnimationAdapter.setAbsListView(listView);
            listView.setAdapter(swingBottomInAnimationAdapter);
        }
        // hides the header bar when scrolling down and shows it again when scrolling up
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible row from the previous callback; comparing it with the new one gives
            // the scroll direction.
            int lastFvi = 0;
            int item_treshold = 2;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling down hides the bar only once the first visible row reaches
                // item_treshold, so row 1 to 2 hides it but 0 to 1 doesn't; any upward move shows
                // it. The shared flag keeps repeated callbacks from restarting the animation.
                if (lastFvi - firstVisibleItem < 0 && firstVisibleItem >= item_treshold && OnCinemaState.getInstance().mActionBarHidden == false) {
                    autoHideHeaderBar(false);
                } else if (lastFvi - firstVisibleItem > 0 && OnCinemaState.getInstance().mActionBarHidden) {
                    autoHideHeaderBar(true);
                }
                lastFvi = firstVisibleItem;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Kept on phones too, so the next reviews load scrolls back to the clicked row.
                mListSelectedPos = position;
                // On a tablet, clicking the row already in the pane does nothing; on a phone the
                // detail screen opens at that position.
                if (Utils.isTablet(getActivity()) && mLastActivePos != position) {
                    mLastActivePos = position;
                    view.setActivated(true);
                    EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(mListAdapter.getCursor(), position)));
                    if (!mListAdapter.isMarkedAsRead(position)) {
                        // Flags the spinner to be rebound at the next sources load, then records
                        // the read.
                        setInitSpinner(true);
                        markAsRead(id, mListAdapter.getFeedSourceId(position));
                    }
                 } else if (!Utils.isTablet(getActivity())){
                    Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
                    // Same clause as the REVIEWS query, so position counts into the same set of
                    // rows there.
                    intent.putExtra("selectionClause", "source_id = " + mSourceEntity.getId() + " AND is_review = 1");
                    intent.putExtra("position", position);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
    }

    /**
     * Records one feed as read through an ActionsTask under opcode 1, with the feed id as the only
     * execute argument and notify off.
     */
    private void markAsRead(long feedId, long sourceId) {
        ActionsTask.newInstance(ActionsTask.TaskType.FEEDS, getActivity())
                .setOpcode(1)
                .setNotify(false)
                .setSourceId(sourceId)
                .execute(new Long[]{feedId});
    }

    /**
     * Both preferences default to true when never set.
     */
    private void readPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mImageLoad = sharedPreferences.getBoolean("imageLoad", true);
        mIsAnimations = sharedPreferences.getBoolean("animations", true);
    }

    /**
     * Runs on the posting thread, unlike onEventMainThread below, and stores the tab position
     * before acting on it.
     */
    public void onEvent(InitSpinnerEvent event) {
        Log.d("ReviewsFragmentHome", "Recebeu onEvent initSpinnerEvent pos: " + event.getPos());
        mCurrentTabActive = event.getPos();
        if (mCurrentTabActive == 1) {
            Log.d("ReviewsFragmentHome", "Sou a tab activa vou iniciar o spinner reviews");
            final boolean hasSlidingTabs = Utils.isTablet(getActivity());
            // On a tablet, a held cursor with rows refills the pane at the selected row; an empty
            // result posts the empty-reviews message instead. The isClosed check skips a cursor
            // that has already been closed.
            if (hasSlidingTabs && mListAdapter.getCursor() != null && !mListAdapter.getCursor().isClosed() && mListAdapter.getCursor().getCount() > 0) {
                EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(mListAdapter.getCursor(), mListSelectedPos)));
                listView.setItemChecked(mListSelectedPos, true);
            } else if (hasSlidingTabs && cursorEmpty) {
                    EventBus.getDefault().post(new HideFeedEvent(true, R.string.messageReviews, R.drawable.empty_feed));
            }
            if (mSpinner !=  null) {
                Log.d("ReviewsFragmentHome", "Spinner not null");
                mSpinner.setVisibility(View.VISIBLE);
                // Set before initSpinner so the sources load it may start is not dropped by
                // onLoadFinished.
                setLoaderRefresh(true);
                initSpinner();
            }
        }
    }

    /**
     * Delivered on the main thread, so the refresh indicators can be stopped directly.
     */
    public void onEventMainThread(NewsServiceFinished event) {
        if (mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
        if (mEmptySwipeLayout != null && mEmptySwipeLayout.isRefreshing()) {
            mEmptySwipeLayout.setRefreshing(false);
        }
    }

    private void setLoaderRefresh(boolean refresh) {
        mLoaderRefresh = refresh;
    }

    private void setInitSpinner(boolean b) {
        mInitSpinner = b;
    }

    private void autoHideHeaderBar(boolean show) {
        // The flag is set before the view check, so the scroll listener's direction tests follow
        // the new state even when the views are missing.
        OnCinemaState.getInstance().mActionBarHidden = !show;

        if (mHideViews == null || mHideViews.size() < 2 || mHideViews.get(0) == null || mHideViews.get(1) == null) {
            return;
        }
        if (show) {
            // Only the first view carries a listener, which handles the drop shadow for both; a
            // ViewPropertyAnimator keeps its listener for later animations, so each call sets the
            // one it needs.
            mHideViews.get(0).animate().setListener(mAnimationListenerShow).translationY(0).setDuration(350).setInterpolator(new DecelerateInterpolator());
            mHideViews.get(1).animate().translationY(0).setDuration(350).setInterpolator(new DecelerateInterpolator());
        } else {
            // Moving a view up by its bottom edge takes it fully out of sight, so a toolbar with
            // bottom 56 px moves by -56.
            mHideViews.get(0).animate().setListener(mAnimationListenerHide).translationY(-mHideViews.get(0).getBottom()).setDuration(350).setInterpolator(new DecelerateInterpolator());
            mHideViews.get(1).animate().translationY(-mHideViews.get(1).getBottom()).setDuration(350).setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Hides the shadow as soon as hiding starts; it stays hidden until a show animation ends.
     */
    private Animator.AnimatorListener mAnimationListenerHide = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (mShadowView != null) {
                mShadowView.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public void onAnimationEnd(Animator animation) {
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            Log.i("ReviewsFragmentHome", "Cancel animation");
        }
        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Hides the shadow while the bar slides back and shows it again only when the slide ends.
     */
    private Animator.AnimatorListener mAnimationListenerShow = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (mShadowView != null) {
                mShadowView.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            if (mShadowView != null) {
                mShadowView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            Log.i("ReviewsFragmentHome", "Cancel animation");
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * The bundle becomes the arguments onCreate reads; a missing "initSpinner" flag counts as
     * false.
     */
    public static ReviewsFragmentHome newInstance(Bundle arguments) {
        ReviewsFragmentHome fragment = new ReviewsFragmentHome();
        fragment.setArguments(arguments);
        return fragment;
    }




}
