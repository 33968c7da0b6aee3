/*
 * Shows the local news channels for one code as a list of category groups, where tapping a group
 * opens FeedCategoriesActivity with that group's channels. onCreateView either draws a feed map
 * restored from saved state or posts MSG_INITIALIZE to mHandler. The handler then starts
 * fetchLocalFeedsAsync, whose result comes back as MSG_LOAD_LOCAL_FEED and is passed to
 * loadFeedGroupView. mLocalFeed is the shared state: the handler sets it, onSaveInstanceState
 * writes it and onCreate reads it back, so a recreated view can skip the fetch.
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
public class LocalFeedsFragment extends Fragment {
	
	/**
	 * Root of the inflated layout; the loading, empty and list views are all looked up under it,
	 * so it must be set before any handler message or task callback touches it.
	 */
	private View mainView = null;
	private Context mContext;
	private String mCode, mCategory;
    /**
     * Static, so every instance shares it, and each onCreateView replaces it with one built on the
     * current activity.
     */
    private static Settings mSettings = null;
    private FeedManager mFeedManager;
    /**
     * Map with keys "groups" (a list of category names) and "channels" (channel maps, each
     * carrying a "category" value); null until fetched or restored.
     */
    HashMap<String, Object> mLocalFeed;
    FeedBoardUtils mBoadUtils;
    /**
     * Only stored and returned here; this fragment posts its own messages to mHandler.
     */
    Handler parentHandler;
    
    /**
     * The handler is set on the instance, not put in the arguments, so a fragment the system
     * rebuilds from its arguments has none.
     */
    public static LocalFeedsFragment newInstance(String code, String cat, Handler handler) {
        LocalFeedsFragment fragment = new LocalFeedsFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putString("category", cat);
        fragment.setArguments(args);
        fragment.setParentHandler(handler);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance and its fields across configuration changes, in addition to the
        // Bundle copy written in onSaveInstanceState.
        this.setRetainInstance(true);
        if (getArguments() != null) {
        	mCode = getArguments().getString("code");
        	mCategory = getArguments().getString("category");
        } 
       
        if (savedInstanceState != null) { // if onCreate has been executed before by android 
        	// The map was written as a Serializable under this key, so reading it back needs an
        	// unchecked cast to HashMap.
        	@SuppressWarnings("unchecked")
			HashMap<String, Object> ss = (HashMap<String, Object>) savedInstanceState.getSerializable("LocalFeedGroups");
        	mLocalFeed = ss;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null map is stored as is; onCreate then leaves mLocalFeed null, and the next view
        // fetches again.
        outState.putSerializable("LocalFeedGroups",  mLocalFeed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mContext = getActivity();
        mSettings = new Settings(mContext);
        mFeedManager= new FeedManager(mContext); 
        mBoadUtils = new FeedBoardUtils(mContext);
        mainView = inflater.inflate(R.layout.fragment_local_feed, container, false);
        
        if( mLocalFeed != null && !mLocalFeed.isEmpty()) // restored feed groups
        {
        	// Restored data is drawn at once with no fetch; a null or empty restored map takes the
        	// else branch and fetches again.
        	mBoadUtils.hideLoadingView(mainView);
        	loadFeedGroupView(mLocalFeed);
        }
        else
        {
        	 // Posting the request instead of calling getLocalFeedOnline directly lets the fetch
        	 // start on a later turn of the looper, after onCreateView has returned mainView.
        	 Message msg = mHandler.obtainMessage();
             Bundle b = new Bundle();
             b.putInt("MSG_ID", Messages.MSG_INITIALIZE);
             msg.setData(b);
             mHandler.sendMessage(msg);
        }
        
        return mainView;
    }
    
    /**
     * Dispatches on the "MSG_ID" int in the message's data Bundle; ids that are not listed are
     * ignored.
     */
    final Handler mHandler = new Handler() {          
        @Override
        public void handleMessage(final Message msg) 
        {          
              int msg_id = msg.getData().getInt("MSG_ID" );
              Intent intent;
              switch( msg_id){
                case Messages.MSG_INITIALIZE: // fetch local feeds online
                	getLocalFeedOnline();
                	break;
                case Messages.MSG_LOAD_LOCAL_FEED: // local feeds fetched
                	// The cast mirrors the Serializable written in
                	// fetchLocalFeedsAsync.onPostExecute; a null map from the fetch arrives here
                	// as null.
                	mLocalFeed = (HashMap<String, Object>) msg.getData().getSerializable("feed_local");
                	// A non-null map without usable "groups" or "channels" hides the loading view.
                	// loadFeedGroupView then shows the empty message instead of a list.
                	if( mLocalFeed != null){
                		mBoadUtils.hideLoadingView(mainView);
                		loadFeedGroupView(mLocalFeed);
                	}
                	else
                	{
                		mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
                	} 
                		
                	break;
                case Messages.MSG_LOAD_GROUP_FEEDS: // open category board
                	// This case forwards the whole message Bundle, MSG_ID included, as the
                	// activity's extras.
                	intent = new Intent();
                	intent.setClass( getActivity(), FeedCategoriesActivity.class);
                	intent.putExtras(msg.getData());
                	startActivity(intent);
                	getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                	break;
              }
        }
  };
  
  public Handler getParentHandler() {
		return parentHandler;
  }

  public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
  }
    
  /**
   * Builds one list row per group name that has at least one channel, and keeps each group's
   * channels by title for the click handler. Each group name is first swapped through
   * Config.CATEGORY_SYNONIMES, using the exact name as key, and then matched to each channel's
   * "category" ignoring case. For example, groups ["Sport","Tech"] with channel categories "sport"
   * and "politics" give one row, titled "Sport", holding the first channel.
   */
  private  void loadFeedGroupView( HashMap<String, Object> localFeed){
  	
  	ArrayList<String> myGroups = null;
  	ArrayList<HashMap<String, String>> myFeeds = null;
  	ArrayList<HashMap<String, String>> groupWithImage = new ArrayList<HashMap<String, String>>();
  	final HashMap<String, ArrayList<HashMap<String, String>>> categoryGroups = new HashMap<String, ArrayList<HashMap<String,String>>>();
  	
  	if( localFeed.containsKey("groups"))
  		myGroups = (ArrayList<String>) localFeed.get("groups");
  	
  	if( myGroups == null || myGroups.isEmpty()){
  		mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
  		return;
  	}
  	
  	if( localFeed.containsKey("channels"))
  		myFeeds = (ArrayList<HashMap<String, String>>) localFeed.get("channels");
  	
  	if( myFeeds == null || myFeeds.isEmpty()){
  		mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
  		return;
  	}
  	
  	for( int i = 0; i < myGroups.size(); i ++){
  		String ca = myGroups.get(i);
  		if( Config.CATEGORY_SYNONIMES.containsKey(ca))
  			ca = Config.CATEGORY_SYNONIMES.get(ca);
  		
  		// The badge is looked up by the lowercased name; a missing badge becomes an empty logo
  		// string rather than null.
  		String img = mSettings.getCategoryBadge(ca.toLowerCase());
  		if( img == null) img= "";
  			
  		HashMap<String, String> entryTitle = new HashMap<String, String>();
          entryTitle.put("title", ca);
          entryTitle.put("logo", img);
          
          ArrayList<HashMap<String, String>> categoryItems = new ArrayList<HashMap<String,String>>();
          for( HashMap<String, String> entry:  myFeeds){
          	String cat = entry.get("category");
          	if( cat.equalsIgnoreCase(ca)){
          		categoryItems.add(entry);
          	}
          }
          
          // Groups with no matching channels get no row, so adapter positions and groupWithImage
          // indices stay aligned for the click listener.
          if( !categoryItems.isEmpty()){
          	groupWithImage.add(entryTitle);
          	categoryGroups.put(ca, categoryItems);
          }
          
  	}
  	
  	 
      ListView groupList = (ListView) mainView.findViewById(R.id.group_list);
      SimpleAdapter sadpter = mFeedManager.loadGroupChannels(groupList, groupWithImage);
      
      // With a null adapter, no click listener is attached.
      if( sadpter != null){
          sadpter.notifyDataSetChanged();
          groupList.setItemsCanFocus(true);
          groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {
                	  // position indexes groupWithImage directly, which matches the adapter rows
                	  // built from that same list.
                	  HashMap<String, String> entry = groupWithImage.get(position);
                      if( entry != null){
                    	  String title = entry.get("title");
                    	  ArrayList<HashMap<String, String>> catItems = categoryGroups.get(title);
                          Bundle b = new Bundle();
                          b.putString("category", title);
                          b.putString("code", mCode);
                          // Only the tapped group's channels are put in the extras, under
                          // "feedList".
                          b.putSerializable("feedList", catItems);
                          Intent intent = new Intent();
                  		  intent.setClass( getActivity(), FeedCategoriesActivity.class);
                  		  intent.putExtras(b);
                  		  startActivity(intent);
                  		  getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                      }
                  }
          });
      }
  }
	   	    
    /**
     * Runs the channel fetch off the main thread and hands the resulting map to mHandler.
     */
    private class fetchLocalFeedsAsync extends AsyncTask<String, Integer, Integer> {
    	
	   HashMap<String, Object>  localFeed;
		@Override
		  protected void onPreExecute() { 
		     super.onPreExecute(); 
		     mBoadUtils.showLoadingView(mainView);
		  }

		@Override
		protected Integer doInBackground(String... urls) 
		{

		    // The urls passed to execute are not used; the code comes from the fragment's mCode.
		    localFeed = mFeedManager.getLocalChannels( mCode, 0, 100);
		    return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			// If the fragment was detached while fetching, the result is dropped, because the
			// handler uses getString and getActivity, which need an attached fragment.
			if( isAdded()){
			    Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_LOAD_LOCAL_FEED);
			    b.putSerializable("feed_local", localFeed);
			    msg.setData(b);
			    mHandler.sendMessage(msg);
			    
			   }
		 }
	}
    
    private void getLocalFeedOnline(){
    	// Each call creates a new task instance, because an AsyncTask can run only once.
    	new fetchLocalFeedsAsync().execute();
    }
}
