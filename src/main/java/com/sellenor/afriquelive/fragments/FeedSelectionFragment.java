/*
 * Lists the news feeds of the last selected code as a grid, grouped under the online categories.
 * loadFragment builds the list in an AsyncTask off the main thread. It fetches the feeds, sets
 * each one's disabled flag from the record MyCountryFeedDao holds, and emits a header entry per
 * category followed by the feeds of that category. The finished list then goes to a new
 * CountryFeedAdapter on the main thread.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.adapters.CountryFeedAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.FeedSelection;
import com.sellenor.afriquelive.models.MyCountryFeedDao;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FeedSelectionFragment extends BaseFragment {
	MyCountryFeedDao myCountryFeedDao;
	FeedManager mFeedManager;

	// Layout Manager
	private GridLayoutManager lLayout;

	CountryFeedAdapter mAdapter;
	
	List<FeedSelection> data = null;
	
	String mCode;
	String mCategory;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setRootLayout(R.layout.fragment_feed_selection);
		
		if (getArguments()!=null) {
			mCode = getArguments().getString("code");
			mCategory = getArguments().getString("category");
		}
		
		// The last selected code from Settings replaces any code passed in the arguments.
		mCode = Settings.getInstance(mContext).getLastSelectedCode();

		myCountryFeedDao = new MyCountryFeedDao(mContext);
		

		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void initViews() {
	    super.initViews();
	    
	    mFeedManager = new FeedManager(mActivity);
	    
		// Spans come from the adapter's view type: type 1 takes one of the four columns, so four
		// such items share a row, and type 2 fills a whole row.
		lLayout = new GridLayoutManager(mActivity, 4);
		lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				int type = mAdapter.getItemViewType(position);
		        switch(type) {
		            case 1:
		                return 1;
		            case 2:
		                return lLayout.getSpanCount();
	                default:
	                	return -1;
		        }
			}
		});
		mCategoryView.setHasFixedSize(true);
		mCategoryView.setLayoutManager(lLayout);
		mCategoryView.setNestedScrollingEnabled(false);
	}
	
	
	@Override
	protected void showLoadingBox() {
		// The loading box shows the progress bar and hides the empty-text label, which may be
		// showing from an earlier state.
		if (mLoadingBox!=null) {
			mLoadingBox.setVisibility(View.VISIBLE);
			ProgressBar pb = (ProgressBar) mLoadingBox.findViewById(R.id.progressBar1);
			if (pb!=null) pb.setVisibility(View.VISIBLE);
			TextView tv = (TextView) mLoadingBox.findViewById(R.id.emptyText);
			if (tv!=null) tv.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void hideLoadingBox() {
		if (mLoadingBox!=null) {
			mLoadingBox.setVisibility(View.GONE);
		}
	}
		

	@Override
	protected void loadFragment(Bundle bundle) {
		// With no selected code the loading box is never shown and the grid stays empty.
		if (mCode==null) return;
		
        new	AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingBox();
            }
    		
    		@Override
    	    protected Void doInBackground(Void... params) {
    			
    			data = new LinkedList<FeedSelection>();
    			
    			ArrayList<String> categories = Settings.getInstance(mContext).getOnlineCategories();
    			BaseFeed refData = mFeedManager.getAllBaseFeedChannelsByCode(mCode, 0, 60);
    			CountryFeed[] refFeeds = null;
    			
    			if (refData != null) {
    				refFeeds = refData.getRSS().getCountryFeed();
    			}

    			// A feed takes the disabled flag of its stored record; a feed with no stored
    			// record is disabled.
    			if (refFeeds != null && refFeeds.length > 0) {
    				for (int i = 0; i < refFeeds.length; i++) {
    					CountryFeed rFeed = myCountryFeedDao.find(refFeeds[i]);
    					if (rFeed != null) {
    						refFeeds[i].setDisabled(rFeed.isDisabled());
    					} else {
    						refFeeds[i].setDisabled(true);
    					}
    				}
    			}
    			
				
    			// For each category a header is added, then every feed whose category matches
    			// ignoring case, so "News" takes a feed with category "news". A feed whose
    			// category is null or not in the list appears nowhere.
    			for (String c : categories) {
    				Categorie cat = new Categorie(c);
        			FeedSelection category = new FeedSelection(FeedSelection.Type.CATEGORY, cat);
        			data.add(category);
        			
    				if (refFeeds!=null) {
    	    			for (CountryFeed feed : refFeeds) {
    	        			if (feed.getCategory()==null || !feed.getCategory().toLowerCase().equals(c.toLowerCase())) continue;
    						
    	        			FeedSelection countryFeed = new FeedSelection(FeedSelection.Type.COUNTRY_FEED, feed);
    	        			data.add(countryFeed);				
    	    			}
    				}
    			}

    			return null;
    		}
    		
    		@Override
    	    protected void onPostExecute(Void result) {
    	        super.onPostExecute(result);

    			hideLoadingBox();
    			// onPostExecute runs on the main thread, so loadData can touch the views.
    			loadData(data);
    		}
    	}.execute();
	}
	

	private void loadData(List<FeedSelection> data) {

		// The list is empty only when there are no online categories, since each category adds a
		// header; in that case the whole fragment view is hidden. Otherwise each load builds a new
		// adapter.
		if (data==null || data.isEmpty()) {
			mainView.setVisibility(View.GONE);
		} else {
			mAdapter = new CountryFeedAdapter(mContext, data);
			mCategoryView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}		
	}
}
