/*
 * Shows the news feeds of one source in a list, with the source picked from a spinner in the
 * activity toolbar. On resume, if no sources are held, a CursorLoader reads the active sources;
 * populateSourceList keeps or picks the current source, fills the spinner and restarts the feeds
 * loader, whose cursor is swapped into the list adapter. Tapping a row posts a LoadFeedEvent to
 * the detail pane on tablets or opens FeedDetailActivity on phones. Pull-to-refresh and the empty
 * screen's button start NewsUpdateService for the current source. EventBus tab events toggle
 * mLoaderRefresh, which decides whether source results rebuild the list, and scrolling slides the
 * tabs and toolbar away and back.
 */
package com.valrilin.UI.Fragments;

import android.animation.Animator;
import android.content.Intent;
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
import android.support.v7.app.ActionBarActivity;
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
 * Serves as loader callback for both the sources and the feeds queries, and as listener for the
 * mark-all confirmation dialog.
 */
public class ListFeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialog.onDialogListener {

    //region Attributes
    private static int LOADER_FEEDS = 2343;
    /**
     * Loader ids; onCreateLoader and onLoadFinished tell the two queries apart only by these
     * values, so they must differ.
     */
    private static int LOADER_SOURCES = 2344;
    /**
     * Set by each feeds load; hides the mark-all menu item and, on tablets, chooses the
     * HideFeedEvent in onEvent.
     */
    private boolean cursorEmpty;
    /**
     * From the "initSpinner" argument; only decides whether onViewCreated attaches the spinner
     * listener, since initSpinner attaches it anyway.
     */
    private boolean mInitSpinner;
    /**
     * From the "animations" preference (default true); decides whether the list adapter is wrapped
     * in the swing-in animation adapter.
     */
    private boolean mIsAnimations;
    /**
     * While false, sources results are ignored; it is true after construction and onCreate and
     * while tab 0 is active, false on other tabs.
     */
    private boolean mLoaderRefresh;
    /**
     * Tab position from the last InitSpinnerEvent; 0 is the news tab, the only one where tablets
     * auto-open a feed.
     */
    private int mCurrentTabActive;
    /**
     * Last clicked row; reset to 0 on each source change, used as scroll target, as the adapter's
     * selectedPos and as the row re-posted on tab return.
     */
    private int mListSelectedPos;
    /** The row the detail pane shows on tablets. */
    private int mLastActivePos = -1;
    /**
     * Index in mSourcesList of the current source; compared with the spinner's reported position
     * to tell a real source change from a repeat.
     */
    private int mSpinnerPos;

    /**
     * Rebuilt from every sources cursor and handed to the spinner adapter; while empty, onResume
     * and initSpinner reload the sources.
     */
    private List<SourceEntity> mSourcesList = new ArrayList<>();
    private ListView listView;
    private MultiSelectionAdapter mListAdapter;
    /**
     * Current source; its id goes into the feeds selection, service extras and mark-all task, so
     * it must be set before LOADER_FEEDS is created.
     */
    private SourceEntity mSourceEntity;
    private Spinner mSpinner;
    private SwipeRefreshLayout mEmptySwipeLayout;
    private SwipeRefreshLayout mSwipeLayout;
    private SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
    private View mEmptyLayout;
    private View mShadowView;

    /**
     * Index 0 holds the tabs view and index 1 the toolbar; autoHideHeaderBar relies on that order
     * and attaches the shadow listener to index 0 only.
     */
    private List<View> mHideViews = new ArrayList<>();
    //endregion

    public static ListFeedFragment newInstance(Bundle args) {
        // onCreate reads the "initSpinner" flag from these arguments.
        ListFeedFragment fragment = new ListFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ListFeedFragment() {
        // Starting with true lets the first sources load fill the list.
        mLoaderRefresh = true;
    }

    //region Activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is an ActionBarActivity; the title is hidden so the toolbar
        // shows the spinner instead.
        if (getActivity() != null && ((ActionBarActivity) getActivity()).getSupportActionBar() != null)
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        setLoaderRefresh(true);
        // Missing key means the spinner listener is not attached until initSpinner runs.
        mInitSpinner = getArguments().getBoolean("initSpinner", false);

        // These views belong to the activity layout; if one is missing findViewById gives null and
        // autoHideHeaderBar skips the animation.
        if (getActivity() != null) {
            mHideViews.add(getActivity().findViewById(R.id.sliding_tabs));
            mHideViews.add(getActivity().findViewById(R.id.toolbar));
            mShadowView = getActivity().findViewById(R.id.drop_shadow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_feed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before onInitFeedList, because mIsAnimations decides how the adapter is
        // wrapped.
        readPrefs();

        if (savedInstanceState != null) {
            // The restored source is kept by populateSourceList if it is still active.
            mSourceEntity = (SourceEntity) savedInstanceState.get("source");
        }
        // onActivityCreated runs after onViewCreated, so the activity's list view is found here.
        onInitFeedList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("ListFeedFragment", "OnViewCreated");

        // The spinner lives in the activity toolbar, not in this fragment's layout.
        mSpinner = (Spinner) getActivity().findViewById(R.id.spinner_toolbar);
        if (mSpinner != null && mInitSpinner)
            mSpinner.setOnItemSelectedListener(mSpinnerListener);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    initService();
                    Log.i("ListFeedFragment", "Inicia o servi\u00e7o");
                }
            });

            // Four colours cycled by the progress circle; the empty screen's refresh uses the same
            // set.
            mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
                    getResources().getColor(R.color.color_primary),
                    getResources().getColor(R.color.color_primary_green),
                    getResources().getColor(R.color.color_primary_orange));

            int offset = (int) getResources().getDimension(R.dimen.swipeRefreshOffset);
            int offsetRest = (int) getResources().getDimension(R.dimen.swipeRefreshOffsetRest);
            // false means no scaling; the circle moves between these two pixel offsets.
            mSwipeLayout.setProgressViewOffset(false, offset, offsetRest);
        }

        // View.findViewById checks the view itself first, so initEmptyLayout's lookup of
        // R.id.swipeRefresh returns this same view if it is the SwipeRefreshLayout.
        mEmptyLayout = view.findViewById(R.id.swipeRefresh);
        initEmptyLayout(mEmptyLayout);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Events are delivered from onStart, and again from onResume, until onPause.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered guard keeps a second register call from running after onStart already
        // registered.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // An empty list means sources were never loaded or none were active; anything held is
        // reused on a plain resume.
        if (mSourcesList.isEmpty())
            getActivity().getSupportLoaderManager().restartLoader(LOADER_SOURCES, null, this);
    }

    @Override
    public void onStart() {
        Log.d("ListFeedFragment", "OnStart");
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as Serializable and read back in onActivityCreated so the same source stays
        // selected after recreation.
        outState.putSerializable("source", mSourceEntity);
    }
    //endregion

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        CursorLoader cursorLoader;

        if (loaderId == LOADER_SOURCES) {
            // createSourceEntity reads these columns by index, so their order must match;
            // feed_type at index 4 is not read.
            final String[] mProjection = {"source_id", "name", "type",
                    "url", "feed_type", "unreadNr", "newDataToDownload"};

            // Only sources with state 1 and feed_type 0 are listed.
            final String mSelection = "state = 1 AND feed_type = 0";

            cursorLoader = new CursorLoader(getActivity(),
                    DataProviderContract.Sources.CONTENT_URI_SOURCES,
                    mProjection,
                    mSelection,
                    null, null);
        } else {
            Uri uri = DataProviderContract.Feeds.CONTENT_URI_FEEDS;

            // Aliasing feed_id to _id gives the adapter the row id passed to the click listener
            // and returned by getItemId.
            final String[] projection = {"feed_id AS _id", "data",
                    "title", "description", "hasRead", "favorite",
                    "read_later", "tagged", "thumbUrl", "source_name",
                    "source_id", "content", "url", "is_review"};

            // The id is concatenated into the query text; for source id 5 this gives "source_id =
            // 5 AND is_review = 0", so review rows are left out.
            String selection = "source_id = " + mSourceEntity.getId() +
                    " AND is_review = 0";

            // Newest feeds first, so row 0 is the latest item.
            String orderBy = "data DESC";

            cursorLoader = new CursorLoader(getActivity(),
                    uri,
                    projection,
                    selection,
                    null,
                    orderBy);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // Source results are dropped while another tab is active, so the list is not rebuilt
        // behind it.
        if (cursorLoader.getId() == LOADER_SOURCES && mLoaderRefresh) {
            populateSourceList(cursor);
        } else if (cursorLoader.getId() == LOADER_FEEDS) {
            // The empty view is only attached here when empty; a ListView shows it only while the
            // adapter has no rows.
            cursorEmpty = cursor.getCount() == 0;
            if (cursorEmpty)
                listView.setEmptyView(mEmptyLayout);
            // Stops the empty screen's refresh and hides that screen once feeds arrived.
            if (mEmptySwipeLayout != null && mEmptySwipeLayout.isRefreshing()) {
                mEmptySwipeLayout.setRefreshing(false);
                if (!cursorEmpty)
                    mEmptySwipeLayout.setVisibility(View.GONE);
            }
            // Set before swapCursor so rows bound from the new cursor see the selection.
            mListAdapter.selectedPos = mListSelectedPos;
            mListAdapter.swapCursor(cursor);
            listView.smoothScrollToPosition(mListSelectedPos);

            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);

            // Makes onPrepareOptionsMenu run again with the new cursorEmpty value.
            getActivity().invalidateOptionsMenu();
            // On the news tab of a tablet, with rows and the top row selected, the detail pane is
            // filled from the cursor, row 0 checked and marked read if needed.
            if (mCurrentTabActive == 0 && Utils.isTablet(getActivity()) && !cursorEmpty && (mListSelectedPos == 0)) {
                EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(cursor)));
                listView.setItemChecked(mListSelectedPos, true);
                mLastActivePos = 0;

                if (!mListAdapter.isMarkedAsRead(0))
                    markAsRead(mListAdapter.getItemId(0), mListAdapter.getFeedSourceId(0));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The adapter must drop the cursor the loader is about to close.
        mListAdapter.swapCursor(null);
    }

    //region OptionsMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_list_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_mark_all_read:
                // Marking all is only done after confirmation, in onConfirm.
                ConfirmDialog cd = new ConfirmDialog();
                cd.setListener(this);
                cd.show(getActivity().getSupportFragmentManager(), "confirm dialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_mark_all_read);

        if (item != null)
            item.setVisible(!cursorEmpty);
    }

    @Override
    public void onConfirm() {
        // Runs ActionsTask with opcode 8 for the current source and no feed ids.
        ActionsTask.newInstance(ActionsTask.TaskType.FEEDS, getActivity())
                .setOpcode(8)
                .setSourceId(mSourceEntity.getId())
                .execute(new Long[][]{});
    }
    //endregion

    public void updateLoader(SourceEntity sourceEntity) {
        mSourceEntity = sourceEntity;
        // The adapter gets the source before the restart so rows bind with it; restartLoader
        // discards the old query, whose selection depended on the previous source.
        mListAdapter.setSourceEntity(mSourceEntity);
        getActivity().getSupportLoaderManager().restartLoader(LOADER_FEEDS, null, this);
    }

    private void initService() {
        Intent intent = new Intent(getActivity(), NewsUpdateService.class);
        // Single-source mode for mSourceEntity with content download on; the action string goes
        // with the intent to the service.
        intent.putExtra("mode", AbstractUpdateService.Mode.SINGLE);
        intent.putExtra("source", mSourceEntity);
        intent.putExtra("downloadContent", true);
        intent.putExtra("action", "com.onCinema.SingleNewsServiceFinished");
        intent.putExtra("type", AbstractUpdateService.Type.NEWS);
        getActivity().startService(intent);
    }

    private void readPrefs() {
        mIsAnimations = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("animations", true);
    }

    public void onInitFeedList() {
        // Starts with no cursor; onLoadFinished swaps the feeds cursor in.
        mListAdapter = new ListFeedAdapter(getActivity(), null, false);

        listView = (ListView) getActivity().findViewById(R.id.feedsListVew);
        // Single choice lets setItemChecked mark exactly one row as checked.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        if (!mIsAnimations) {
            listView.setAdapter(mListAdapter);
        } else {
            swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mListAdapter);
            // The animation adapter needs the list view set before being used as its adapter.
            swingBottomInAnimationAdapter.setAbsListView(listView);
            listView.setAdapter(swingBottomInAnimationAdapter);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFvi = 0;
            // lastFvi is the first visible index from the previous callback; bars hide only once
            // the list is at least two rows down.
            int item_treshold = 2;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A growing first index means scrolling down: lastFvi 3 and first 4 gives -1, and
                // 4 is at least 2, so bars hide; 4 then 3 gives 1 and shows them if hidden; equal
                // values do nothing.
                if ((lastFvi - firstVisibleItem) < 0 && firstVisibleItem >= item_treshold && !OnCinemaState.getInstance().mActionBarHidden)
                    autoHideHeaderBar(false);
                else if ((lastFvi - firstVisibleItem) > 0 && OnCinemaState.getInstance().mActionBarHidden)
                    autoHideHeaderBar(true);

                lastFvi = firstVisibleItem;
            }
        });

        // mSourceEntity may still be null here; updateLoader sets it again on each source change.
        mListAdapter.setSourceEntity(mSourceEntity);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Remembered so a later reload scrolls back here and a tab return re-posts this
                // row.
                mListSelectedPos = position;

                // On tablets a second tap on the row already shown does nothing.
                if (Utils.isTablet(getActivity()) && mLastActivePos != position) {
                    mLastActivePos = position;
                    view.setActivated(true);

                    EventBus.getDefault().post(new LoadFeedEvent(
                            Utils.getFeedFromCursor(mListAdapter.getCursor(), position)));

                    // The read flag is only sent when the row is not marked yet.
                    if (!mListAdapter.isMarkedAsRead(position))
                        markAsRead(id, mListAdapter.getFeedSourceId(position));

                } else if (!Utils.isTablet(getActivity())) {

                    Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
                    // The detail activity gets the source's selection and the tapped position to
                    // start from.
                    intent.putExtra("selectionClause", "source_id = " + mSourceEntity.getId());
                    intent.putExtra("position", position);
                    intent.putExtra("mode", FeedDetailActivity.Mode.FEEDS);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
    }

    //Métodos importantes para o quickreturn do options menu
    private void autoHideHeaderBar(boolean show) {

        // The shared flag is set before animating so further scroll callbacks do not trigger the
        // same move again.
        OnCinemaState.getInstance().mActionBarHidden = !show;

        if (mHideViews != null && mHideViews.size() >= 2 &&
                (mHideViews.get(0) != null && mHideViews.get(1) != null)) {

            if (show) {

                // Showing slides both views back to their laid-out place.
                mHideViews.get(0).animate().setListener(mAnimationListenerShow).
                        translationY(0).setDuration(350L).
                        setInterpolator(new DecelerateInterpolator());

                mHideViews.get(1).animate().
                        translationY(0).setDuration(350L).
                        setInterpolator(new DecelerateInterpolator());

            } else {

                // Translating up by getBottom moves the bottom edge to the parent's top: a toolbar
                // spanning 0 to 56 px moves by -56, tabs spanning 56 to 104 px by -104.
                mHideViews.get(0).animate().setListener(mAnimationListenerHide).
                        translationY(-mHideViews.get(0).getBottom()).
                        setDuration(350L).
                        setInterpolator(new DecelerateInterpolator());

                mHideViews.get(1).animate().
                        translationY(-mHideViews.get(1).getBottom()).
                        setDuration(350L).
                        setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    private void markAsRead(long id, long sourceId) {
        // Runs ActionsTask with opcode 1, notify off and one feed id wrapped as {{id}}, for the
        // given source.
        ActionsTask.newInstance(ActionsTask.TaskType.FEEDS, getActivity())
                .setOpcode(1)
                .setNotify(false)
                .setSourceId(sourceId)
                .execute(new Long[][]{{id}});
    }

    private void initEmptyLayout(View emptyLayout) {

        if (emptyLayout != null) {

            // mutate gives this drawable its own state, so the colour change does not reach other
            // users of the same resource.
            GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.empty_layout_background);
            ((GradientDrawable) backgroundDrawable.mutate()).setColor(getResources().getColor(R.color.indigo_800));
            emptyLayout.findViewById(R.id.emptyLayout).setBackgroundDrawable(backgroundDrawable);

            ((TextView) emptyLayout.findViewById(R.id.title)).setText("Welcome to Cinema News !");
            ((TextView) emptyLayout.findViewById(R.id.message)).setText(" Here you will find the latest news about cinema.\n Pull down to refresh or press the button below \n\n Hope you like it ;) ");

            // Its refresh gesture starts the same service as the list's pull-to-refresh.
            mEmptySwipeLayout = (SwipeRefreshLayout) emptyLayout.findViewById(R.id.swipeRefresh);
            if (mEmptySwipeLayout != null) {
                mEmptySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        initService();
                    }
                });

                mEmptySwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
                        getResources().getColor(R.color.color_primary),
                        getResources().getColor(R.color.color_primary_green),
                        getResources().getColor(R.color.color_primary_orange));
            }

            Button okBtn = (Button) emptyLayout.findViewById(R.id.okBtn);
            if (okBtn != null) {
                okBtn.setText("Get News");
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while the empty screen already shows a refresh, so the
                        // button starts the service once per refresh.
                        if (mEmptySwipeLayout != null && !mEmptySwipeLayout.isRefreshing()) {
                            mEmptySwipeLayout.setRefreshing(true);
                            initService();
                        }
                    }
                });
            }
        }
    }
    private void populateSourceList(Cursor cursor) {
        // On an empty cursor moveToFirst leaves it after the last row, so the loop adds nothing.
        if (!mSourcesList.isEmpty()) mSourcesList.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mSourcesList.add(createSourceEntity(cursor));
            cursor.moveToNext();
        }

        if (cursor.getCount() > 0) {
            // The source chosen before, or restored from saved state, is kept while it is still
            // active; otherwise the first source is used. The spinner selects the kept source.
            if (mSourceEntity == null) mSourceEntity = mSourcesList.get(0);
            mSpinnerPos = 0;
            // Finds the kept source by id; with ids [3, 7, 9] and saved id 7 the position is 1,
            // while an id no longer present leaves 0 and picks source 3.
            for (int i = 0; i < mSourcesList.size(); i++)
                if (mSourcesList.get(i).getId() == mSourceEntity.getId()) mSpinnerPos = i;
            // The list entry replaces the held entity so its unread count and other fields are the
            // latest.
            mSourceEntity = mSourcesList.get(mSpinnerPos);
            initSpinner();
            // Restarted rather than initialised, because the selection depends on the chosen
            // source.
            getActivity().getSupportLoaderManager().restartLoader(LOADER_FEEDS, null, this);
        } else if (mSpinner != null) {
            // When there are no sources, the spinner lists nothing and the list shows its empty
            // screen.
            mSpinner.setAdapter(new SpinnerReviewsAdapter(getActivity(), R.layout.row_spinner_reviews, mSourcesList));
            // Destroying the feeds loader stops the previous source's feeds from being delivered.
            getActivity().getSupportLoaderManager().destroyLoader(LOADER_FEEDS);
            listView.setEmptyView(mEmptyLayout);
        }
    }

    private SourceEntity createSourceEntity(Cursor cursor) {
        SourceEntity se = new SourceEntity();
        // Reads by column index following the sources projection.
        se.setId(cursor.getLong(0));
        se.setName(cursor.getString(1));
        se.setType(cursor.getString(2));
        se.setUrl(cursor.getString(3));
        se.setUnreadNr(cursor.getInt(5));
        se.setNewDataToDownload(cursor.getInt(6));
        return se;
    }

    private void initSpinner() {

        // Attached here every time, even when the "initSpinner" argument was false.
        mSpinner.setOnItemSelectedListener(mSpinnerListener);

        if (!mSourcesList.isEmpty()) {
            SpinnerReviewsAdapter spinnerReviewsAdapter = new SpinnerReviewsAdapter(getActivity(), R.layout.row_spinner_reviews, mSourcesList);
            mSpinner.setAdapter(spinnerReviewsAdapter);
            // The listener then sees the same index as mSpinnerPos and only loads if the list has
            // no cursor yet.
            mSpinner.setSelection(mSpinnerPos);
        } else {
            // Sources are reloaded; their results rebuild the spinner only while mLoaderRefresh is
            // true.
            if (getActivity() != null)
                getActivity().getSupportLoaderManager().restartLoader(LOADER_SOURCES, null, this);
        }
    }

    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            Log.i("ListFeedFragment", "mSpinner pos: " + mSpinnerPos + " Selecionou item: " + i);
            // Choosing the same position still loads when the list has no cursor yet, as on the
            // first load where the spinner reports position 0 and mSpinnerPos is also 0, or in a
            // new Home whose loader already holds the feeds. initLoader hands those on again and
            // doesn't restart a load already under way: a third restart before it delivers can
            // leave the loader manager waiting forever. Each load resets the list selection to the
            // top.
            if (mSpinnerPos != i || mListAdapter.getCursor() == null) {
                mListSelectedPos = 0;
                if (mSpinnerPos == i)
                    getActivity().getSupportLoaderManager().initLoader(LOADER_FEEDS, null, ListFeedFragment.this);
                else {
                    mSpinnerPos = i;
                    // The spinner adapter's item at i is the SourceEntity to load.
                    updateLoader(((SpinnerReviewsAdapter) adapterView.getAdapter()).getItem(i));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public void onEvent(InitSpinnerEvent initSpinnerEvent) {

        // Position of the tab now active.
        mCurrentTabActive = initSpinnerEvent.getPos();

        if (mCurrentTabActive == 0) { // Tab active is NEWS

            boolean isTablet = Utils.isTablet(getActivity());
            // Returning to news on a tablet re-posts the selected row to the detail pane, or a
            // hide event with message and image when the last load was empty.
            if (isTablet && (mListAdapter.getCursor() != null && !mListAdapter.getCursor().isClosed()) && (mListAdapter.getCursor().getCount() > 0)) {
                EventBus.getDefault().post(new LoadFeedEvent(
                        Utils.getFeedFromCursor(mListAdapter.getCursor(), mListSelectedPos)));
            } else if (isTablet && cursorEmpty) {
                EventBus.getDefault().post(new HideFeedEvent(true, R.string.messageNews, R.drawable.empty_feed));
            }

            // Source results are accepted again before initSpinner may trigger a sources reload.
            setLoaderRefresh(true);

            if (mSpinner != null) {
                mSpinner.setVisibility(View.VISIBLE);
                initSpinner();
            }

        } else {
            // Other tabs ignore sources results so this list keeps its state.
            setLoaderRefresh(false);
        }
    }

    public void onEventMainThread(NewsServiceFinished newsServiceFinished) {
        // Stops both refresh indicators, also when no new feed comes and onLoadFinished doesn't run.
        if (mSwipeLayout.isRefreshing()) mSwipeLayout.setRefreshing(false);
        if (mEmptySwipeLayout != null && mEmptySwipeLayout.isRefreshing()) mEmptySwipeLayout.setRefreshing(false);
    }

    private void setLoaderRefresh(boolean refresh) {
        mLoaderRefresh = refresh;
    }

    //region Animations

    private Animator.AnimatorListener mAnimationListenerShow = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // The shadow is hidden during the slide and shown again once the bars are back.
            if (mShadowView != null)
                mShadowView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (mShadowView != null)
                mShadowView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private Animator.AnimatorListener mAnimationListenerHide = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // The shadow is hidden as the bars slide away and stays hidden until the show
            // animation ends.
            if (mShadowView != null)
                mShadowView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
    //endregion
}
