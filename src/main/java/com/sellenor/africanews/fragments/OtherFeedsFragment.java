/*
 * Lists the feed groups for one code and opens FeedCategoriesActivity for the group the user taps.
 * Loading waits for setMenuVisibility(true). Cached mFeedCategories are then drawn directly;
 * otherwise fetchGroupsFeedsAsync fetches the group names, builds title and badge rows off the
 * main thread and posts them to mHandler as MSG_LOAD_FEEDS_CATEGORIES. mFeedCategories is the
 * shared state: the handler writes it, it is saved with the instance state, and onCreate reads it
 * back.
 */
package com.sellenor.africanews.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sellenor.africanews.FeedCategoriesActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A fragment containing a simple view.
 */
public class OtherFeedsFragment extends Fragment {
	
	private View mainView = null;
	private Context mContext;
	private String mCode, mCategory;
    /**
     * Static, so every instance shares it; onCreateView replaces it, and the background task reads
     * it to look up badges.
     */
    private static Settings mSettings = null;
    private FeedManager mFeedManager;
    /**
     * Finished adapter rows, each with a "title" and a "logo", kept so that later showings and a
     * recreated fragment can skip the fetch.
     */
    ArrayList<HashMap<String, String>> mFeedCategories;
    FeedBoardUtils mBoadUtils;
    /**
     * newInstance sets no handler here, so this stays null unless setParentHandler is called.
     */
    Handler parentHandler;
    
    public static OtherFeedsFragment newInstance(String code, String cat) {
        OtherFeedsFragment fragment = new OtherFeedsFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putString("category", cat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so mFeedCategories can survive without going
        // through the saved-state Bundle.
        this.setRetainInstance(true);
        if (getArguments() != null) {
        	mCode = getArguments().getString("code");
        	mCategory = getArguments().getString("category");
        } 
        
        if (savedInstanceState != null) { // if onCreate has been executed before by android 
        	@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> ss = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("FeedCategories");
        	mFeedCategories = ss;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("FeedCategories",  mFeedCategories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mContext = getActivity();
        mSettings = new Settings(mContext);
        // No loading starts here; it begins in setMenuVisibility.
        mainView = inflater.inflate(R.layout.fragment_other_feeds, container, false);
        mFeedManager= new FeedManager(mContext);
        mBoadUtils = new FeedBoardUtils(mContext);        
        return mainView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Rows already held are drawn again each time the menu becomes visible. Only a null or
        // empty list starts a fetch, so an empty result fetches again on every showing.
        if (visible) {
        	if( mFeedCategories != null && !mFeedCategories.isEmpty())
        	{	mBoadUtils.hideLoadingView(mainView);
				loadGroupView(mFeedCategories);
        	}
   			else 
   			{  	
   				loadOnlineCategories();
   			}
       }
    }
    
    @Override
	public void onHiddenChanged(boolean hidden) { 
		// Only calls through, so hiding and showing do not reload the list.
		super.onHiddenChanged(hidden);
	}

    // fetches the feed groups in the background
    private void loadOnlineCategories(){
  		    new fetchGroupsFeedsAsync().execute();
   }
   
   public Handler getParentHandler() {
		return parentHandler;
   }

  public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
  }
	
  /**
   * Binds the rows, then opens FeedCategoriesActivity with the tapped row's title and the code. No
   * channel list is passed: "feed_local" is put as null.
   */
  private  void loadGroupView( final ArrayList<HashMap<String, String>>  groupWithImage){
  	
  	  ListView groupList = (ListView) mainView.findViewById(R.id.group_list);
      SimpleAdapter sadpter = mFeedManager.loadGroupChannels(groupList, groupWithImage);
      
          sadpter.notifyDataSetChanged();
          groupList.setItemsCanFocus(true);
          groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {
                	  // position indexes the same list that was given to the adapter.
                	  HashMap<String, String> entry = groupWithImage.get(position);
                      if( entry != null){
                    	  String title = entry.get("title");
                          Bundle b = new Bundle();
                          b.putString("category", title);
                          b.putString("code", mCode);
                          b.putSerializable("feed_local", null);
                          Intent intent = new Intent();
                  		  intent.setClass( getActivity(), FeedCategoriesActivity.class);
                  		  intent.putExtras(b);
                  		  startActivity(intent);
                  		  getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                      }
                  }
          });
  }
  
   /**
    * Dispatches on the "MSG_ID" int in the data Bundle; other ids are ignored.
    */
   final Handler mHandler = new Handler() {          
      @Override
      public void handleMessage(final Message msg) 
      {          
            int msg_id = msg.getData().getInt("MSG_ID" );
            Intent intent;
            switch( msg_id){
              case Messages.MSG_LOAD_FEEDS_CATEGORIES: // feed groups fetched
            	  // This is groupWithImage from the task; it is null when no groups were fetched,
            	  // which selects the empty message.
            	  mFeedCategories = (ArrayList<HashMap<String, String>>) msg.getData().getSerializable("feed_global");
	              if( mFeedCategories != null){
	              		mBoadUtils.hideLoadingView(mainView);
						loadGroupView(mFeedCategories);
	              }
	              else//empty global result
	              {
	            		mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
	              }
            	break;
              case Messages.MSG_LOAD_GROUP_FEEDS: // open category board
              	intent = new Intent();
              	intent.setClass( getActivity(), FeedCategoriesActivity.class);
              	intent.putExtras(msg.getData());
              	startActivity(intent);
              	getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
              	break;
            }
      }
  };
  
    /**
     * Fetches the group names and builds the rows off the main thread; groupWithImage stays null
     * when there are no groups.
     */
    private class fetchGroupsFeedsAsync extends AsyncTask<String, Integer, Integer> {
    	
	   ArrayList<String> feedGroups;
	   ArrayList<HashMap<String, String>>  groupWithImage = null;
		@Override
		  protected void onPreExecute() { 
		     super.onPreExecute(); 
		     mBoadUtils.showLoadingView(mainView);
		  }

		@Override
		protected Integer doInBackground(String... urls) 
		{
			 feedGroups = mFeedManager.getFeedGroups(mCode);
			 if( feedGroups != null && !feedGroups.isEmpty())
			 {
				groupWithImage = new ArrayList<HashMap<String, String>>();
				  for( int i = 0; i < feedGroups.size(); i ++){
				  		String ca = feedGroups.get(i);
				  		// The synonym is looked up by the lowercased name, and the badge by the
				  		// lowercased synonym.
				  		if( Config.CATEGORY_SYNONIMES.containsKey(ca.toLowerCase()))
				  			ca = Config.CATEGORY_SYNONIMES.get(ca.toLowerCase());
				  		
				  		String img = mSettings.getCategoryBadge(ca.toLowerCase());
				  		if( img == null) img= "";
				  			
				  		HashMap<String, String> entryTitle = new HashMap<String, String>();
				  		// The title is reset to the fetched name, so the synonym only chooses the
				  		// badge: a group "X" whose synonym is "Y" gets the badge for "y" but keeps
				  		// the title "X".
				  		ca = feedGroups.get(i);
			            entryTitle.put("title", ca);
			            entryTitle.put("logo", img);
			            groupWithImage.add(entryTitle);
				  	}
			 
			 }
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			// A detached fragment drops the result, because the handler needs an attached fragment
			// for getString and getActivity.
			if( isAdded()){
			    Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_LOAD_FEEDS_CATEGORIES);
			    b.putSerializable("feed_global", groupWithImage);
			    msg.setData(b);
			    mHandler.sendMessage(msg);
			    
			   }
		 }
	}
}
