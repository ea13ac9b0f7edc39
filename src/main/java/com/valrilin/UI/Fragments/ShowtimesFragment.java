/*
 * Shows cinema showtimes as a grid of theater headers and movie entries, with a spinner that
 * narrows the grid to one theater. A search starts ShowtimesService with a query, which is either
 * typed text or a latitude and longitude from fused or network location, and fades the grid out
 * while it runs. Two cursor loaders read the content provider: id 234 gets distinct theater names
 * for the spinner, and any other id (233 here) gets showtime rows. The spinner listener sets
 * mSelection, mHadHeaders and mSelectedSpinnerPos before restarting a loader, and onCreateLoader
 * and onLoadFinished read them back. The last query is kept in shared preferences under
 * "last_query" so pull-to-refresh can repeat it.
 */
package com.valrilin.UI.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrilin.Adapter.Showtimes.ShowtimesAdapter;
import com.valrilin.Adapter.Showtimes.ShowtimesAdapterEntry;
import com.valrilin.Adapter.Showtimes.ShowtimesHeader;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.ShowtimeEntitiy;
import com.valrilin.Domain.BusEvents.ShowtimesFinishedEvent;
import com.valrilin.Domain.Service.ShowtimesService;
import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShowtimesFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Adapters and list holders
	private SpinnerCinemasAdapter mSpinnerCinemasAdapter;
	/**
	 * Backing list of the spinner adapter, which holds this same instance, so it is refilled in
	 * place and then followed by notifyDataSetChanged.
	 */
	private List<String> mListaCinemas = new ArrayList<String>();
	/**
	 * Mixed list of ShowtimesHeader and ShowtimeEntitiy items, rebuilt in place by
	 * buildShowtimesLists and handed to the showtimes adapter.
	 */
	private List<ShowtimesAdapterEntry> mShowtimes = new ArrayList<ShowtimesAdapterEntry>();
	private ShowtimesAdapter mShowtimesAdapter;

	// Locations
	private Location mLocation;
	private LocationManager mLocationManager;

	// Google API Client
	private GoogleApiClient mGoogleApiClient;

	// UI
	private boolean mRefreshSpinnerCinemas = true;
	/**
	 * Spinner position of the current theater filter; 0 is the "All Theathers" entry.
	 */
	private int mSelectedSpinnerPos;
	/**
	 * WHERE clause for the showtimes loader, or null for every theater. onCreateLoader reads it
	 * from this field, so it must be set before the loader restarts.
	 */
	private String mSelection;
	/**
	 * True when the grid should show a header row per theater, which is only the all-theaters
	 * case.
	 */
	private boolean mHadHeaders;

	private View mEmptyLayout;
	private SwipeRefreshLayout mSwipeLayout;
	private Spinner mSpinnerCinemas;
	private GridView mGridView;
	private Toolbar mToolbar;
	private SearchView mSearchViewAction;

	/**
	 * Copy of the query persisted under "last_query"; null until a first search has been made.
	 */
	private String mLastQuery;
	private SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;

	// Listeners

	private AdapterView.OnItemSelectedListener mSpinnerCinemasListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
			mSelectedSpinnerPos = position;
			// Position 0 is the label that buildTheatersList inserts in front of the theater
			// names, so it removes the filter instead of matching a theater.
			if (mSelectedSpinnerPos == 0) {
				mHadHeaders = true;
				mSelection = null;
				getActivity().getSupportLoaderManager().restartLoader(233, null, ShowtimesFragment.this);
			} else {
				// sqlEscapeString quotes the name and doubles any single quote in it, so a name
				// such as O'Neil cannot break the clause. LIKE with no wildcards matches that one
				// theater.
				mSelection = "theater LIKE " + DatabaseUtils.sqlEscapeString(mSpinnerCinemasAdapter.getItem(position));
				Bundle bundle = new Bundle();
				bundle.putString("selection", mSelection);
				// Headers are dropped while filtering, since every row then belongs to the same
				// theater.
				mHadHeaders = false;
				getActivity().getSupportLoaderManager().restartLoader(233, bundle, ShowtimesFragment.this);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// No provider is left to give a fix, so the search box is opened for the user to type
			// a location.
			Toast.makeText(getActivity(), "Location not available, please enter manually", Toast.LENGTH_SHORT).show();
			if (mSearchViewAction != null) mSearchViewAction.setIconified(false);
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			mLocation = location;
			// Updates are removed on the first fix, so every request made in getLastLocation
			// yields at most one search.
			mLocationManager.removeUpdates(this);

			if (mLocation != null) {
				// "%2C" is the URL-encoded comma, so the query goes to the service already
				// encoded, the same as typed queries. For example, 40.5 and -8.25 give
				// "40.5%2C-8.25".
				String query = String.valueOf(mLocation.getLatitude()) + "%2C" + String.valueOf(mLocation.getLongitude());
				reset();
				getShowtimes(query);
			} else {
				Toast.makeText(getActivity(), "Location not available, please enter manually", Toast.LENGTH_SHORT).show();
				if (mSearchViewAction != null) mSearchViewAction.setIconified(false);
			}

		}
	};

	//region Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log the event for analytics.
		FlurryAgent.logEvent("Entrou Showtimes");

		// Only LocationServices is added; onConnected or onConnectionFailed is called back once
		// the client connects or fails.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Registration here is paired with unregister in onDestroy, and it lets EventBus deliver
		// ShowtimesFinishedEvent to onEventMainThread.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_showtimes, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FlurryAgent.onPageView();

		mEmptyLayout = view.findViewById(R.id.emptyLayout);
		initEmptyLayout(mEmptyLayout);


		mGridView = (GridView) view.findViewById(R.id.gridShowtimes);
		// Each view lookup is null-checked so that the layout can omit it, but later code such as
		// getShowtimes and onLoadFinished uses these fields directly.
		if (mGridView != null) {
			mShowtimesAdapter = new ShowtimesAdapter(getActivity(), 0, mShowtimes);
			// Wraps the showtimes adapter so that grid items animate in from the bottom; the
			// animation adapter needs the grid itself as well.
			swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mShowtimesAdapter);
			swingBottomInAnimationAdapter.setAbsListView(mGridView);
			mGridView.setAdapter(swingBottomInAnimationAdapter);
			// The empty layout, with its welcome text and button, appears while the adapter has no
			// items.
			mGridView.setEmptyView(mEmptyLayout);
		}

		mSpinnerCinemas = (Spinner) view.findViewById(R.id.spinner_cinemas);
		if (mSpinnerCinemas != null) {
			mSpinnerCinemasAdapter =
					new SpinnerCinemasAdapter(getActivity(),
							android.R.layout.simple_spinner_dropdown_item,
							mListaCinemas);
			mSpinnerCinemas.setAdapter(mSpinnerCinemasAdapter);
			mSpinnerCinemas.setOnItemSelectedListener(mSpinnerCinemasListener);
		}

		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		if (mSwipeLayout != null) {
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The preference is read again, so a search made since onActivityCreated is
					// used.
					mLastQuery = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_query", null);
					// With no earlier search, refreshing falls back to finding the device
					// location.
					if (mLastQuery == null) {
						getLastLocation();
					} else {
						// Clearing mSelection makes the next showtimes load cover every theater;
						// mSelectedSpinnerPos is not reset here.
						mSelection = null;
						getShowtimes(mLastQuery);
					}
				}
			});
			mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.color_accent),
					getResources().getColor(R.color.color_primary),
					getResources().getColor(R.color.color_primary_green),
					getResources().getColor(R.color.color_primary_orange)
			);
		}

		// The menu holds the get_location item and a SearchView that onCreateOptionsMenu adds.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		// Persisted by getShowtimes, so the value survives the fragment being recreated.
		mLastQuery = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_query", null);
	}

	@Override
	public void onStart() {
		// Window.setStatusBarColor only exists from API 21, so older devices keep their default
		// status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue_800));
		}

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mToolbar != null) mToolbar.setTitle("Showtimes");
		// Reloads the theater names each time the fragment resumes. The showtimes loader is
		// restarted by the spinner listener, not here.
		getActivity().getSupportLoaderManager().restartLoader(234, null, this);
	}

	@Override
	public void onDestroy() {
		// Stops any pending one-shot network request, so the listener is not called after the
		// fragment is gone.
		mLocationManager.removeUpdates(mLocationListener);
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * The service has finished, also when it found no listing and nothing changed, so that
	 * onLoadFinished doesn't run: the indicator stops and the grid shows again.
	 */
	public void onEventMainThread(ShowtimesFinishedEvent event) {
		// onEventMainThread is the EventBus 2 naming convention for delivery on the UI thread,
		// which these view calls require.
		mSwipeLayout.setRefreshing(false);
		mGridView.animate().alpha(1).setDuration(500).start();
	}
	//endregion

	//region Loader Methods

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		// Loader 234 queries the "/distinct" path with only the theater column, one row per
		// theater name; the args bundle is not read for either loader.
		if (id == 234) {
			// Loads Cinemas into the spinner
			String projection[] = {"theater"};
			cursorLoader = new CursorLoader(getActivity(),
					Uri.parse(DataProviderContract.Showtimes.URI + "/distinct"),
					projection,
					null,
					null,
					"theater ASC");
		} else {
			//Loads Showtimes list
			String projection[] = {
					"theater",
					"theaterAddress",
					"duration",
					"sessions",
					"movie",
					"date"
			};
			// Rows come sorted by theater name, and buildShowtimesLists relies on this to keep
			// each theater's movies together under one header.
			cursorLoader = new CursorLoader(getActivity(),
					DataProviderContract.Showtimes.URI,
					projection,
					mSelection,
					null,
					"theater ASC");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Stops the pull-to-refresh indicator on every load, whichever loader finished.
		if (mSwipeLayout.isRefreshing()) {
			mSwipeLayout.setRefreshing(false);
		}

		// An empty cursor changes nothing, so the spinner and grid keep their previous contents;
		// this also means the build methods never see an empty cursor.
		if (data.getCount() > 0) {
			switch (loader.getId()) {
				case 234:
					buildTheatersList(data);
					mSpinnerCinemasAdapter.notifyDataSetChanged();
					// Puts back the chosen theater after the name list has been rebuilt.
					mSpinnerCinemas.setSelection(mSelectedSpinnerPos);
					break;
				default:
					// The header flag comes from the spinner listener that restarted this loader.
					buildShowtimesLists(data, mHadHeaders);
					mShowtimesAdapter.updateShowtimes(mShowtimes);
					// Fades back in the grid that getShowtimes faded out.
					mGridView.animate().alpha(1).setDuration(500).start();
					break;

			}
		}
		mRefreshSpinnerCinemas = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the grid from the animation adapter when the loader data is released.
		mGridView.setAdapter(null);
	}
	//endregion

	//region Dataset methods

	/**
	 * Extracts all the cinemas name to fill the Cinemas spinner
	 *
	 * @param cursor
	 */
	private void buildTheatersList(Cursor cursor) {
		// Callers pass only non-empty cursors, so moveToFirst lands on a row.
		cursor.moveToFirst();
		mListaCinemas.clear();
		// The fixed label at position 0 shifts every theater name one place down, which the
		// spinner listener accounts for by treating position 0 as no filter.
		mListaCinemas.add("All Theathers");
		while (!cursor.isAfterLast()) {
			mListaCinemas.add(cursor.getString(cursor.getColumnIndex("theater")));
			cursor.moveToNext();
		}
	}

	/**
	 * Creates a smaller list of headers and entries to be consumed by the ShowtimesAdapter
	 * @param cursor
	 * @param addHeaders when true it means the smaller list should contain headers.
	 * 					  this is used to deal with header visibility
	 */
	private void buildShowtimesLists(Cursor cursor, boolean addHeaders) {
		mShowtimes.clear();

		cursor.moveToFirst();

		// The first row's theater opens the first group. A header is added only for a non-empty
		// name and only in all-theaters mode.
		ShowtimesHeader header = new ShowtimesHeader(
				cursor.getString(cursor.getColumnIndex("theaterAddress")),
				cursor.getString(cursor.getColumnIndex("theater")));
		if (!StringUtils.isEmpty(header.getTheaterName()) && addHeaders) mShowtimes.add(header);

		while (!cursor.isAfterLast()) {
			// A new header starts whenever the theater name differs from the current group's.
			// Since rows are sorted by theater, rows A, A, B give [header A, entry, entry, header
			// B, entry].
			if (header.getTheaterName().compareTo(cursor.getString(cursor.getColumnIndex("theater"))) != 0) {
				header = new ShowtimesHeader(
						cursor.getString(cursor.getColumnIndex("theaterAddress")),
						cursor.getString(cursor.getColumnIndex("theater")));
				if (!StringUtils.isEmpty(header.getTheaterName()) && addHeaders) mShowtimes.add(header);
			}
			ShowtimeEntitiy entry = new ShowtimeEntitiy();
			entry.setTitle(cursor.getString(cursor.getColumnIndex("movie")));
			entry.setSessions(cursor.getString(cursor.getColumnIndex("sessions")));
			entry.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
			mShowtimes.add(entry);

			cursor.moveToNext();
		}
	}

	//endregion

	//region Menu Methods

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_showtimes_menu, menu);

		if (getActivity() != null) {

			// The SearchView is built in code and attached to a new menu item, not inflated from
			// the menu resource.
			mSearchViewAction = new SearchView(getActivity());
			mSearchViewAction.setQueryHint("Enter a location");
			customizeSearchbox();
			menu.add(R.string.action_search_showtimes)
					.setActionView(mSearchViewAction)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mSearchViewAction.setIconifiedByDefault(true);
			mSearchViewAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					// An empty submit does nothing, and it still counts as handled so the default
					// search action does not run.
					if (!StringUtils.isEmpty(query)) {
						// A new search clears the theater filter and spinner position that
						// belonged to the old results.
						reset();
						// Encoded here, so the service puts the query into the URL as it is.
						getShowtimes(Uri.encode(query));
						if (mToolbar != null) mToolbar.setTitle(query);

						// Hides the soft keyboard once the search has started.
						Utils.setImeVisibility(false, getActivity(), mSearchViewAction);
					}

					// Returning true marks the submit as handled here.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing alone never starts a search; only submit does.
					return false;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = false;
		switch (item.getItemId()) {
			case R.id.get_location:
				// The get_location action starts a location lookup, the same path as the empty
				// layout's button.
				getLastLocation();
				mReturn = true;
				break;

			default:
				mReturn = super.onOptionsItemSelected(item);
				break;
		}

		return mReturn;
	}
	//endregion


	/**
	 * Uses lots of reflection to swap out SearchView's search icon
	 */
	private void customizeSearchbox() {
		// SearchView's inner views are looked up by framework id name through getIdentifier. If an
		// id is not found, that step is skipped or fails quietly.
		int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView searchButton = (ImageView) mSearchViewAction.findViewById(searchImgId);
		if (searchButton != null) {
			Picasso.with(getActivity())
					.load(R.drawable.ic_search_white)
					.into(searchButton);
		}

		try {
			int autocompleteId = getResources().getIdentifier("android:id/search_src_text", null, null);
			View autocompleteView = mSearchViewAction.findViewById(autocompleteId);
			// SearchAutoComplete is a nested framework class, so its methods are reached through
			// reflection; any reflection failure is printed and the default hint stays.
			Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
			// The hint starts with three spaces so the span at indexes 1 to 2 can turn the second
			// space into the icon, with a space on each side of it.
			SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
			stopHint.append("Enter a location");

			Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_white);
			Method methodTextSize = clazz.getMethod("getTextSize");
			Float rawTextSize = (Float) methodTextSize.invoke(autocompleteView);
			// The icon is sized at 1.25 times the text size. For example, a 16 px text size gives
			// a 20 by 20 px icon.
			int textSize = (int) (rawTextSize * 1.25);
			searchIcon.setBounds(0, 0, textSize, textSize);

			stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Method methodHint = clazz.getMethod("setHint", CharSequence.class);
			methodHint.invoke(autocompleteView, stopHint);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		setSearchHintIcon(R.drawable.ic_search_white);
	}

	private void setSearchHintIcon(final int drawableId) {
		// Looks up the magnifier icon shown beside the query field, which is separate from the
		// collapsed search button swapped above.
		final ImageView iconView = (ImageView) findViewById(mSearchViewAction, "android:id/search_mag_icon");

		if (null == iconView) {
			return;
		}

		iconView.setImageResource(drawableId);
	}

	/**
	 * Finds a child by a resource name such as "android:id/search_mag_icon", resolved through the
	 * SearchView's own resources.
	 */
	private View findViewById(View searchView, String id) {

		return searchView.findViewById(
				searchView.getContext().getResources().getIdentifier(id, null, null));
	}

	/**
	 * Start the showtimes service with the given query.
	 *
	 * @param sanitizedQuery
	 */
	private void getShowtimes(String sanitizedQuery) {

		// Callers pass an already URL-encoded query. The action extra is passed to the service
		// together with the query.
		Intent intent = new Intent(getActivity(), ShowtimesService.class);
		intent.putExtra("query", sanitizedQuery);
		intent.putExtra("action", "com.valrilin.service.SHOWTIMES_FINISHED");
		getActivity().startService(intent);
		// The grid fades out while the service runs. onLoadFinished or the service's finished
		// event fades it back in.
		mGridView.animate().alpha(0).setDuration(500).start();
		mSwipeLayout.setRefreshing(true);

		// Saved after the service starts, so pull-to-refresh and a recreated fragment repeat this
		// exact query.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("last_query", sanitizedQuery).apply();

	}
	//region Google API Client Methods

	@Override
	public void onConnected(Bundle connectionHint) {
		// A connected client is the first point where a fused location can be read.
		getLastLocation();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Connection failures only show a message, and no search is started.
		Toast.makeText(getActivity(), getResources().getString(R.string.no_location_available), Toast.LENGTH_SHORT).show();
	}
	//endregion

	/**
	 * Uses the FusedLocationAPI or the Network in case it fails to retrieve the user's location
	 */
	private void getLastLocation() {
		// Returns the last known fused location, which can be null when the device has no recent
		// fix.
		mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (mLocation != null) {

			String query = String.valueOf(mLocation.getLatitude()) + "%2C" + String.valueOf(mLocation.getLongitude());
			reset();
			getShowtimes(query);
		} else {
			// The network provider is used only when the device has it and it is enabled;
			// otherwise nothing starts and no message is shown.
			if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
					mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Zero minimum time and distance ask for the first available fix; the listener
				// removes itself once it arrives.
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
				// LOCATION WILL BE UPDATED ON THE LISTENER'S CALLBACK
			}
		}
	}


	/**
	 * Spinner adapter that draws the collapsed spinner with row_spinner_cinemas, while dropdown
	 * rows use the resource given to the constructor.
	 */
	private class SpinnerCinemasAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater;

		private SpinnerCinemasAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call rather than reusing convertView; the lint
			// annotation suppresses the warning about this.
			View v = mInflater.inflate(R.layout.row_spinner_cinemas, parent, false);
			((TextView) v.findViewById(R.id.text)).setText(getItem(position));
			return v;
		}
	}

	private void initEmptyLayout(View emptyLayout) {
		if (emptyLayout == null) return;

		// mutate gives this view its own copy of the drawable state, so setting the color does not
		// recolor other users of the same resource.
		GradientDrawable background = (GradientDrawable) getResources().getDrawable(R.drawable.empty_layout_background);
		background = (GradientDrawable) background.mutate();
		background.setColor(getResources().getColor(R.color.blue_800));

		emptyLayout.setBackgroundDrawable(background);

		((TextView) emptyLayout.findViewById(R.id.title)).setText("Welcome to Showtimes !");
		((TextView) emptyLayout.findViewById(R.id.message)).setText(
				"Search for cinema showtimes near you.\n" +
						"Enter a specific location, or let the app find it by\n" +
						"clicking on the top right icon \n\n Try it ;) ");

		// The button shows "Searching..." once clicked, and the text is not changed back in this
		// code.
		final Button okBtn = (Button) emptyLayout.findViewById(R.id.okBtn);
		if (okBtn != null) {
			okBtn.setText("Get showtimes");
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okBtn.setText("Searching...");
					getLastLocation();
				}
			});
		}
	}

	/**
	 * Puts the filter and title back to their defaults before a new search, so the spinner
	 * position and WHERE clause from old results are not applied to new ones.
	 */
	private void reset() {
		mSelectedSpinnerPos = 0;
		mSelection = null;
		if (mToolbar != null) mToolbar.setTitle("Showtimes");
	}
}
