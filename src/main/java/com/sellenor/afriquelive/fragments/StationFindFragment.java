/*
 * Searches radio stations by name and keeps their metadata fresh. A SearchView in the options menu
 * sends queries to MyStationDao, and each result replaces the adapter's list. Every list load
 * requests metadata for mCode through FeedManager. While the fragment is started, each metadata
 * reply re-arms a 30-second handler timer, which requests metadata again if the looper setting is
 * on and the menu is visible. onStart and onStop set mTimerActive and start or cancel the timer,
 * so a reply after onStop does not re-arm it.
 */
package com.sellenor.afriquelive.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StationFindFragment extends BaseFragment implements SearchView.OnQueryTextListener {

	private FeedManager mFeedManager;
	MyStationDao stationDao;
	List<Station> mStationsList;

	StationAdapter mStationAdapter;	

	/**
	 * Mirrors the last setMenuVisibility value; the timer requests metadata only while it is true.
	 */
	AtomicBoolean isFragmentVisible = new AtomicBoolean(false);	

	/**
	 * True between onStart and onStop; the metadata listener re-arms the timer only while it is
	 * set.
	 */
	private boolean mTimerActive = false;

	int mOffset = 0;
	
	Handler 	mMetaTimeoutHandler = new Handler();	

	/**
	 * When the setting is off or the fragment is hidden, no request is sent, so no reply re-arms
	 * the timer. The loop then waits for onStart or a new list load.
	 */
	private Runnable     mMetaTimeoutRunnable =
			new Runnable() {
		@Override
		public void run() {
			if(Settings.getInstance(getContext()).isMetaDataLooperEnabled() && isFragmentVisible.get()) {
				updateMeta();
			}
		}
	};

	FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {	
		@Override
		public void onMetaDataReceived(String url, Map<String, String> metaMap) {
			// While started, each reply re-arms the timer, so refreshes repeat about 30 s after
			// the previous reply.
			if(mTimerActive)
				restartMetadataTimer();	
			
			if(mStationAdapter != null)
				mStationAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A code from saved state takes precedence; the arguments are read only when there is no
		// saved state.
		if(savedInstanceState != null) {
			if(savedInstanceState.getString("code") != null) {
				mCode = savedInstanceState.getString("code");				
			}
		}
		else {
			Bundle args = getArguments();
	    	if(args != null) {
	    		if(args.getString("code") != null) {
	    			mCode = args.getString("code");
	    		}
	    	}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setRootLayout(R.layout.fragment_station_find);

		// A new FeedManager and DAO are created each time the view is created.
		mFeedManager = new FeedManager(getActivity());
		stationDao = new MyStationDao(getActivity());		
		
		setHasOptionsMenu(true);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mListLayout.addItemDecoration(new MarginDecoration(mActivity));
		mListLayout.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(mActivity);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListLayout.setLayoutManager(mLayoutManager);
	}
	
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		if (menuVisible) {
			isFragmentVisible.set(true);
		} else {						
			isFragmentVisible.set(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mTimerActive = true;
		restartMetadataTimer();
	}

	@Override
	public void onStop() {
		mTimerActive = false;
		stopMetadataTimer();		
		super.onStop();
	}

	private void restartMetadataTimer() {
		// Removing the pending callback first keeps at most one run of the runnable queued.
		stopMetadataTimer();
		mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30 * 1000 );
	}

	private void stopMetadataTimer(){
		mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
	}	
	
	@Override
	protected void loadFragment(Bundle bundle) {        
		// The list is made non-null so the adapter never receives null.
		if(mStationsList == null) {
			mStationsList = new LinkedList<Station>();
		}

		loadOnAdapter();
	}
	
	/**
	 * Returns true when at least one station matches; the query listeners pass this result back to
	 * the SearchView.
	 */
	protected synchronized boolean 
	findStation(String criteria) {
		// The list field is replaced even when nothing matches. The adapter is updated either way,
		// so an empty result clears the previous results.
		mStationsList = stationDao.findStation(criteria);

		if(mStationsList == null) {
			mStationsList = new LinkedList<Station>();
		}
		
		loadOnAdapter();
		
		return !mStationsList.isEmpty();
	}
	
	
	private void updateMeta() {
		if(mFeedManager != null) {
			mFeedManager.getMetaData(mCode, mMetaDataListener);
		}
	}
	
	private void loadOnAdapter() {
		// A detached fragment neither updates the list nor requests metadata.
		if(getActivity() == null)
			return;

		// The adapter is created once and reused through setList. Each load also sends a metadata
		// request, which restarts the timer cycle.
		if(mStationAdapter == null)
			mStationAdapter = new StationAdapter(getActivity(), mStationsList, null);
		else
			mStationAdapter.setList(mStationsList);

		mListLayout.setAdapter(mStationAdapter);
		mStationAdapter.notifyDataSetChanged();
		updateMeta();
	}	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.station_find_menu, menu);

		// Associate searchable configuration with the SearchView
		if(mActivity != null) {
			MenuItem actionSearch = menu.findItem(R.id.search);

			if(actionSearch != null) {
				SearchManager searchManager =
						(SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);

				SearchView searchView =
						(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

				searchView.setOnQueryTextListener(this);

				// Search configuration comes from the hosting activity's component.
				searchView.setSearchableInfo(
						searchManager.getSearchableInfo(mActivity.getComponentName()));

				searchView.setOnQueryTextListener(this);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {		
		// Returning true marks the query as handled, so SearchView skips its default submit
		// action. When nothing matches, false lets that action run.
		return findStation(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {	
		// Live search starts only above three characters: "radi" searches, while "rad" returns
		// false and keeps the previous results.
		if(newText.length() > 3)
			return findStation(newText);
		
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null || mActivity == null)
			return false;

		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void handleMessage(int msgId, Bundle data) {
		super.handleMessage( msgId, data);
	}

	@Override
	public int getTitle() {
		return R.string.title_media;
	}

	@Override
	public int getTitleIcon() {
		return R.mipmap.ic_action_search;
	}
}
