/*
 * Lists the feeds marked as favourite, newest first, loading them through a CursorLoader that is
 * restarted on each resume. On tablets, loaded or tapped rows are sent over EventBus as
 * LoadFeedEvent so a detail pane can show them, and an empty result sends HideFeedEvent. On phones
 * a tap opens FeedDetailActivity, and a long press starts a multi-select action mode that removes
 * the checked feeds through ActionsTask. The fireEvents flag is true only between onResume and
 * onPause, so bus events are sent only while the fragment is in the foreground.
 */
package com.valrilin.UI.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrilin.Adapter.ListFeedAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.AsyncTasks.ActionsTask;
import com.valrilin.Domain.BusEvents.HideFeedEvent;
import com.valrilin.Domain.BusEvents.LoadFeedEvent;
import com.valrilin.Domain.BusEvents.LockDrawerEvent;
import com.valrilin.R;
import com.valrilin.UI.Activities.FeedDetailActivity;
import com.valrilin.Utils.Utils;
import com.flurry.android.FlurryAgent;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import de.greenrobot.event.EventBus;

public class FavoritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Identifies the favourites query in the activity's loader manager; restartLoader with this id
     * replaces an earlier query that used the same id.
     */
    private final int LOADER_FAVORITES = 1113;

    private ListFeedAdapter mAdapter;

    private View mEmptyLayout;
    private ListView mList;
    /**
     * Written on every tap and not read anywhere in this class.
     */
    private int mListSelectedPos;
    private boolean fireEvents;
    /**
     * Read in onCreate from the "animations" preference (default true). It must be set before
     * onViewCreated, because onInitFeedList uses it to choose the adapter.
     */
    private boolean mIsAnimations;
    /** The row the detail pane shows on tablets. */
    private int mLastActivePos = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_favorite_list_feed, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onViewCreated, so the preference is loaded before
        // the list is built.
        getPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FlurryAgent.onPageView();
        mEmptyLayout = view.findViewById(R.id.emptyLayout);
        initEmptyLayout(mEmptyLayout);
        onInitFeedList(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // feed_id is aliased to _id because cursor-backed adapters look up the _id column to get
        // row ids, and getCheckedItemIds relies on those ids.
        String[] projection = new String[]{
                "feed_id AS _id",
                "data",
                "title",
                "description",
                "hasRead",
                "favorite",
                "read_later",
                "source_name",
                "tagged",
                "content",
                "url",
                "thumbUrl",
                "source_id",
                "is_review"
        };

        String selection = "favorite = 1";

        return new CursorLoader(getActivity(),
                DataProviderContract.Feeds.CONTENT_URI_FEEDS,
                projection,
                selection,
                null,
                "data DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            mAdapter.swapCursor(cursor);
            getActivity().invalidateOptionsMenu();
            // Only on a tablet in the foreground: a non-empty result opens row 0 in the detail
            // pane, checks it in the list and records it as active. An empty result tells the pane
            // to hide and show the favourites empty message.
            if (fireEvents && Utils.isTablet(getActivity()) && cursor.getCount() > 0) {
                EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(cursor)));
                mList.setItemChecked(0, true);
                mLastActivePos = 0;
            } else if (fireEvents && Utils.isTablet(getActivity()) && cursor.getCount() == 0) {
                EventBus.getDefault().post(new HideFeedEvent(true, R.string.messageFavorite, R.drawable.favorite_empty_icon));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        fireEvents = true;
        // Restarting rather than initialising runs the query again on every resume, so favourites
        // changed elsewhere appear when the user returns.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_FAVORITES, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        fireEvents = false;
    }

    @Override
    public void onStart() {

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.green_900));
        }
        super.onStart();
    }

    public void onInitFeedList(View v) {
        mAdapter = new ListFeedAdapter(getActivity(), null, true);
        mList = (ListView) v.findViewById(R.id.feedsListVew);
        mList.setEmptyView(mEmptyLayout);
        // Single choice is the default here. On phones it is replaced below by modal multi-choice,
        // so a long press starts the contextual action bar.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (!mIsAnimations) {
            mList.setAdapter(mAdapter);
        } else {

            // Wraps the real adapter so rows animate in as they scroll into view; swapCursor is
            // still called on mAdapter underneath.
            final SwingBottomInAnimationAdapter swingBottomInAnimationAdapter =
                    new SwingBottomInAnimationAdapter(mAdapter);
            swingBottomInAnimationAdapter.setAbsListView(mList);

            mList.setAdapter(swingBottomInAnimationAdapter);
        }

        if (!Utils.isTablet(getActivity())) {
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Counts checked rows for the action-mode title. It is reset in
                // onCreateActionMode, so each selection session starts at zero; for example,
                // checking three rows and unchecking one shows "2".
                private int checkedNr = 0;

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {

                    if (checked) {
                        checkedNr++;
                    } else {
                        checkedNr--;
                    }

                    mode.setTitle(checkedNr > 0 ? String.valueOf(checkedNr) : "");
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_remove_favorite:
                            deleteSelectedItems();
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    checkedNr = 0;
                    // Locks the navigation drawer while the action bar is shown, and
                    // onDestroyActionMode unlocks it on every exit, including after a delete.
                    EventBus.getDefault().post(new LockDrawerEvent(true));
                    mode.getMenuInflater().inflate(R.menu.cab_favorites, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    EventBus.getDefault().post(new LockDrawerEvent(false));
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false means the menu inflated in onCreateActionMode is never
                    // changed afterwards.
                    return false;
                }

                private void deleteSelectedItems() {
                    // Checked positions are turned into row ids, which here are feed_id values
                    // through the _id alias. The ids are passed to the feeds ActionsTask with
                    // opcode 4 and notify on.
                    long[] ids = mList.getCheckedItemIds();

                    ActionsTask.newInstance(ActionsTask.TaskType.FEEDS, getActivity())
                            .setNotify(true)
                            .setOpcode(4)
                            .execute(Utils.toLongArray(ids));

                }
            });
        } else {
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mListSelectedPos = position;
                // On a tablet, tapping the row already shown does nothing. mLastActivePos starts
                // at -1, so the first tap always loads a feed.
                if (Utils.isTablet(getActivity()) && mLastActivePos != position) {
                    EventBus.getDefault().post(new LoadFeedEvent(Utils.getFeedFromCursor(mAdapter.getCursor(), position)));
                    mLastActivePos = position;
                    view.setActivated(true);
                } else if (!Utils.isTablet(getActivity())) {
                    Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
                    intent.putExtra("position", position);
                    // Passes the same selection as this fragment's query, so the position can be
                    // resolved against the same favourites list.
                    intent.putExtra("selectionClause", "favorite = 1");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                }
            }
        });
    }

    private void initEmptyLayout(View emptyLayout) {
        if (emptyLayout != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.empty_layout_background);
            ((GradientDrawable) backgroundDrawable.mutate()).setColor(getResources().getColor(R.color.green_900));
            emptyLayout.setBackgroundDrawable(backgroundDrawable);

            ((TextView) emptyLayout.findViewById(R.id.title)).setText("Favorites !");
            ((TextView) emptyLayout.findViewById(R.id.message)).setText(" Here you will find your favorites news\n You didn't mark any news as favorite so far.");
            ((Button) emptyLayout.findViewById(R.id.okBtn)).setVisibility(View.INVISIBLE);
        }
    }

    private void getPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mIsAnimations = settings.getBoolean("animations", true);
    }
}
