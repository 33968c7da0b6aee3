/*
 * Shows the feeds saved under one code, read from Settings, and opens FeedActivity on the tapped
 * entry with the whole list and the entry's position. The list is read when the view is created,
 * when the fragment is shown again after being hidden, and on MSG_REFRESH_SAVED_LIST sent to the
 * handler that getHandler returns. As a FeedBoard it also accepts the code and category from
 * outside, while its board methods for building channel rows return empty results.
 */
package com.sellenor.africanews.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A fragment containing a simple view.
 */
public class SaveFeedsFragment extends Fragment implements FeedBoard {
	
	private View mainView = null;
	private String mCode, mName,   mCategory;
	
	private static final String TAG = SaveFeedsFragment.class.getName();
    /**
     * The latest saved list. The click listener reads this field rather than a copy, so taps
     * follow whichever list was loaded last.
     */
    ArrayList<HashMap<String, String>> feed_list = null;
    private ListView feedListView;
    
    FeedManager mFeedManager = null;
    private SimpleAdapter sadpter;
    private Settings mSettings;
    
    /**
     * The argument keys "feed_code", "feed_name" and "feed_category" are the same keys used for
     * the saved instance state.
     */
    public static SaveFeedsFragment newInstance(String code, String category,  String name) {
        SaveFeedsFragment fragment = new SaveFeedsFragment();
        Bundle args = new Bundle();
        args.putString("feed_name", name);
        args.putString("feed_category", category);
        args.putString("feed_code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        if (getArguments() != null) {
        	mCode = getArguments().getString("feed_code");
        	mName = getArguments().getString("feed_name");
        	mCategory = getArguments().getString("feed_category");
        } 
        
        // Created in onCreate, so both exist before onCreateView calls loadSavedFeedList.
        mSettings = new Settings(getActivity());
        mFeedManager= new FeedManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.fragment_save_feeds, container, false);
        
        if (savedInstanceState != null) {
        	// After recreation, the category and name come from the saved state, but the code is
        	// read again from the arguments, so it returns to the argument value.
        	mCategory = savedInstanceState.getString("feed_category");
        	mName = savedInstanceState.getString("feed_name");
        	mCode = getArguments().getString("feed_code");
        }

        loadSavedFeedList();
        return mainView;
    }
    
    public void loadSavedFeedList(){
    	
    	// The two null arguments are passed as given. A null or empty result leaves empty_text
    	// showing.
    	feed_list = mSettings.getSavedFeed(mCode, null, null);
    	feedListView = (ListView) mainView.findViewById(R.id.saved_feeds_list);
    	
        TextView empty_txt = (TextView)mainView.findViewById(R.id.empty_text);
        // The list shows empty_text whenever it has no adapter or no rows.
        feedListView.setEmptyView(empty_txt);
         
        // The adapter is loaded only when the list is non-empty; otherwise it is cleared. The click
        // listener is always attached, so a list that fills later through onHiddenChanged is clickable.
        if( feed_list != null && !feed_list.isEmpty()){
	       sadpter= mFeedManager.loadSavedFeeds(feedListView, feed_list, null);
	       sadpter.notifyDataSetChanged();
        } else {
	       feedListView.setAdapter(null);
        }
	        
	       feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {
	        		// position maps into feed_list as it is now; the whole list and the position
	        		// are both passed, so FeedActivity receives the entry and its place in the
	        		// list.
	        		HashMap<String, String> entry = feed_list.get(position);
		        	 if( entry != null){
		        		 Bundle b = new Bundle();                         
		        		 b.putString("category", mCategory);
		        		 b.putString("name", mName);
		        		 b.putSerializable( "feed_entry", entry);
		        		 b.putSerializable( "feed_list", feed_list);
		        		 b.putInt("position", position);
		        		 Intent intent = new Intent();
						 intent.setClass(  getActivity(), FeedActivity.class);
						 intent.putExtras(b);
						 startActivity(intent);
						 getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		        	 }
	        	}
	        });
    }
    
	@Override
	public void onHiddenChanged(boolean hidden) { 
		super.onHiddenChanged(hidden);
		
		// When shown again, the list is reread and a new adapter is bound; if getSavedFeedsAdapter
		// returns null, the old adapter stays. This relies on onCreateView having set
		// feedListView.
		if( !hidden){
    	feed_list = mSettings.getSavedFeed(mCode, null, null);
    	sadpter = mFeedManager.getSavedFeedsAdapter(feed_list, null);
    	if( sadpter != null){
    		feedListView.setAdapter(sadpter);
    		sadpter.notifyDataSetChanged();
    		}
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("feed_name",  mName);
        outState.putString("feed_category",  mCategory);
        outState.putString("feed_code",  mCode);
    }

	@Override
	public void setCategory(String category) {
		mCategory = category;
		
	}

	@Override
	public void setCode(String code) {
		mCode = code;
	}

	@Override
	public Handler getHandler() {
		// Other code posts MSG_REFRESH_SAVED_LIST to this handler to rebuild the list.
		return msgHandler;
	}

	/**
	 * Only MSG_REFRESH_SAVED_LIST is handled; it reruns loadSavedFeedList, which rereads the list
	 * and binds it again.
	 */
	final Handler msgHandler = new Handler() {          
        @Override
        public void handleMessage(final Message msg) 
        {          
              int msg_id = msg.getData().getInt("MSG_ID" );
              switch( msg_id){
                case Messages.MSG_REFRESH_SAVED_LIST: // refresh saved feed list
	              	 loadSavedFeedList();
	              break;
              }
        }
  }; 

	@Override
	public void updateLaunchCount() {
	}

	/**
	 * Always reports that the list is not scrolling.
	 */
	@Override
	public boolean isChannelListScrolling() {
		return false;
	}

	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder holder, ArrayList<HashMap<String, String>> feedList, String feedName, String channelLink, String category, boolean is_scrolling){
		// Builds no board rows and always returns null.
		return null;
		
	}

	@Override
	public String getCategory() {
		return mCategory;
	}
	
}
