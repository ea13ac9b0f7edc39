/*
 * Shows a grid of trailers read from the trailers content table by a cursor loader, newest date
 * first, and opens a tapped trailer's YouTube page. A pull-to-refresh, or a load that finds the
 * table empty, starts TrailersService. The spinner stops when a TrailerServiceFinished event
 * arrives on the bus. The fragment is registered on the bus only between onStart and onStop, so it
 * hears finish events only while it is started.
 */
package com.valrilin.UI.Fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrilin.Adapter.TrailerGridAdapter;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.BusEvents.TrailerServiceFinished;
import com.valrilin.Domain.Service.TrailersService;
import com.valrilin.R;

import de.greenrobot.event.EventBus;

/**
 * Third Home tab: the newest trailers of the YouTube channels, newest first. Refreshing starts
 * TrailersService, as does the first show of an empty table.
 */
public class TrailerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id; it only needs to be unique within this fragment's LoaderManager.
     */
    private static final int LOADER_TRAILERS = 2345;

    private TrailerGridAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    public static TrailerFragment newInstance(Bundle args) {
        TrailerFragment fragment = new TrailerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trailers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor; the loader's result is swapped in when it arrives.
        mAdapter = new TrailerGridAdapter(getActivity(), null, false);
        GridView grid = (GridView) view.findViewById(R.id.gridTrailers);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A row without a video id is ignored when tapped.
                String videoId = mAdapter.getItemVideoId(position);
                if (videoId != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
                getResources().getColor(R.color.color_primary));
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // After a configuration change, initLoader reuses the existing loader and hands its last
        // cursor to onLoadFinished instead of querying again.
        getLoaderManager().initLoader(LOADER_TRAILERS, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second register, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void refresh() {
        // The spinner is set before the service starts, so onLoadFinished sees isRefreshing and
        // does not start a second run.
        mSwipeLayout.setRefreshing(true);
        getActivity().startService(new Intent(getActivity(), TrailersService.class));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection includes _id, which a cursor-backed adapter needs for item ids.
        return new CursorLoader(getActivity(), DataProviderContract.Trailers.CONTENT_URI,
                new String[]{"_id", "title", "thumbUrl", "videoId"}, null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // For example, on a first launch with 0 rows and no spinner, a fetch starts; while a
        // pull-to-refresh is running, an empty result starts nothing.
        if (cursor.getCount() == 0 && !mSwipeLayout.isRefreshing()) refresh();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets go of the old cursor so the adapter no longer reads it after the loader closes it.
        mAdapter.swapCursor(null);
    }

    public void onEventMainThread(TrailerServiceFinished event) {
        // Only stops the spinner; the grid changes through the loader, not here.
        mSwipeLayout.setRefreshing(false);
    }
}
