/*
 * Lists the channels of one code and category and lets the user add or remove each one by tapping
 * its row. The rows come either from a list passed in the arguments or from pages fetched in the
 * background through FeedManager. Both paths collect them into mChannels, which is handed to the
 * adapter built by FeedManager. A tap checks Settings for the channel, then stores or deletes it,
 * posts a message to the main handler from Settings.getMainHandler, and swaps the row icon. A
 * scroll listener fetches further pages using listOffset, listLimit and isLoading, which are
 * shared with FetchCategoryFeedsAsync.
 */
package com.sellenor.africanews.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sellenor.africanews.FeedUpdateService;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleFeedSelectionFragment extends Fragment {
	private final static String TAG = SimpleFeedSelectionFragment.class.getName(); 
	private Context mContext;
	private FeedManager mFeedManager;
	FeedBoardUtils mBoadUtils;
	private View mainView = null;
    private static final String ARG_CODE = "code";
    private static final String ARG_CATEGORY = "category";
    /**
     * Key for a serializable list of channel maps. When the list is present and non-empty, it
     * replaces the first network fetch.
     */
    private static final String ARG_LIST = "feedList";
	private String mCode;
	private String mCategory;
	ListView mGroupList;
	SimpleAdapter mAdpter;
	/**
	 * The rows backing the list view. Later pages are appended to this same list before the
	 * adapter is notified.
	 */
	ArrayList<HashMap<String, String>> mChannels;
	ArrayList<HashMap<String, String>> mFeedList; 
	/**
	 * listOffset is the start of the page requested next and listLimit its size. Both are read by
	 * FetchCategoryFeedsAsync while it runs in the background.
	 */
	int listOffset = 0;
    int listLimit = 20;
	/**
	 * True from the moment a page fetch starts until onPostExecute runs. It keeps the scroll
	 * listener from starting a second fetch meanwhile.
	 */
	private boolean isLoading = false;
	private static Settings mSettings = null;

	/**
	 * The list goes into the Bundle as a Serializable, so every map in it must be serializable
	 * along with the bundle.
	 */
	public static SimpleFeedSelectionFragment newInstance(String param1, String param2, ArrayList<HashMap<String, String>> param3) {
		SimpleFeedSelectionFragment fragment = new SimpleFeedSelectionFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, param1);
		args.putString(ARG_CATEGORY, param2); 
		args.putSerializable(ARG_LIST, param3);
		fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCode = getArguments().getString(ARG_CODE);
            mCategory = getArguments().getString(ARG_CATEGORY);   
            mFeedList = (ArrayList<HashMap<String, String>>) getArguments().getSerializable(ARG_LIST);
            
            // Created only when arguments exist. onCreateView calls clear on it, so the fragment
            // must be built with arguments, as newInstance does.
            mChannels = new ArrayList<HashMap<String, String>>();
        }
        listOffset = 0;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {     
		
		mContext = getActivity();
		mSettings = new Settings(mContext);
		mFeedManager = new FeedManager(mContext);
        mBoadUtils = new FeedBoardUtils(mContext);
		mainView = inflater.inflate(R.layout.fragment_simple_feed_selection, container, false);
		// Resets paging and empties the rows whenever the view is rebuilt, so a recreated view
		// starts from the first page without duplicated rows.
		listOffset = 0;
		mChannels.clear();
		if(mFeedList  != null && !mFeedList.isEmpty()) {
			mChannels.addAll(mFeedList);
			loadFeedGroupView(mChannels);			
		} else {
			showEmpty();
			// With no list passed in, the empty text is shown and page 0 is fetched. onPostExecute
			// replaces that text with the list or with a no-feed message.
			new FetchCategoryFeedsAsync().execute();
		}
		return mainView;
    }
	
	private void showEmpty() {
    	ProgressBar pl = (ProgressBar) mainView.findViewById(R.id.progressBar1);
    	pl.setVisibility(View.GONE);
    	TextView empty = (TextView) mainView.findViewById(R.id.empty);
    	empty.setText(R.string.no_feeds);
    	empty.setVisibility(View.VISIBLE);
    }

	 private void loadFeedGroupView(final ArrayList<HashMap<String, String>> localFeed) {
       
		 mGroupList = (ListView) mainView.findViewById(R.id.group_list);
		 // The adapter is built by FeedManager from the same list and code. It is kept so later
		 // pages and taps can refresh it.
		 mAdpter = mFeedManager.loadSimplGroupFeeds(mGroupList,localFeed, mCode);
         mGroupList.setOnScrollListener(listScrollListener);
         mAdpter.notifyDataSetChanged();
         mGroupList.setItemsCanFocus(true);
         mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> p, final View v, int item, long id) {               	 
            	 	int position = item;
	                 // The click position indexes localFeed directly, so the rows must stay in the
	                 // same order as that list.
	                 HashMap<String, String> entry = localFeed.get(position);
	                 
					 if(entry != null) {
						final String code = mCode;
						final String category = entry.get("category");
						final String name = entry.get("name");
						final String desc = entry.get("description");               				
						final String country = entry.get("country");
						final String url = entry.get("url");
						final String logo = entry.get("logo");
						final String website = entry.get("website");
						final String defaultValue = entry.get("default");
						final String pos_str = entry.get("position");
						final String metakey_str = entry.get("metakey");
						// A fixed value that is sent in the message and stored with any channel
						// pushed below.
						final String hash = "111111111111111";	
	               		
						 // Built for adding the channel. The delete path reuses this bundle and
						 // overwrites its message ID before sending.
						 final Bundle b = new Bundle();
	       				 b.putInt("MSG_ID", Messages.MSG_ADD_NEW_FEED);  
	       				 b.putString("code", code);        				
	       				 b.putString("feed_name", name);
	       				 // Calls toLowerCase on the category, so every entry must carry a
	       				 // category. The lowercase form is also used for the existence check and
	       				 // for storage.
	       				 b.putString("feed_category", category.toLowerCase());
	       				 b.putString("category", category.toLowerCase());
	       				 b.putString("feed_url", url);
	       				 b.putString("hash", hash); 
						
	                     // A missing or non-numeric position or metakey keeps the default of 9999
	                     // or 0, because Integer.parseInt throws NumberFormatException for null
	                     // and for bad text alike.
	                     int pos = 9999;//default position
	                     int metakey = 0;
	                     try {
	                    	 pos = Integer.parseInt(pos_str);
	                     } catch(NumberFormatException ex) { }
	                     
	                     try {
	                    	 metakey = Integer.parseInt(metakey_str);
	                     } catch(NumberFormatException ex) { }
	                     
	                     // The tap acts as a toggle. A stored channel opens a delete confirmation,
	                     // and an unknown one is added at once.
	                     boolean exist = mSettings.channelExist(code, category.toLowerCase(), name, url);
	               		if(exist) {
	               			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	               			alertDialogBuilder.setMessage(mContext.getString(R.string.delete_channel) + " " + name).setCancelable(true)
	               				.setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
	               			 @Override
	               			 public void onClick(DialogInterface dialog, int id) {	               				
	               				 	// Deletes the stored channel first, then tells the main
	               				 	// handler to drop it. The ID was just set to
	               				 	// MSG_REMOVE_FROM_LIST, so the message is sent to the handler
	               				 	// rather than queued in FeedUpdateService.
	               				 	mSettings.deleteExist(code, category.toLowerCase(), name, url);	               				 	               				 	               				 	
	               				 	Handler mHandler = Settings.getMainHandler();
	   			                 	Message msg = mHandler.obtainMessage();
	   			                 	b.putInt("MSG_ID", Messages.MSG_REMOVE_FROM_LIST);                         
	   			                	b.putString("feed_name", name);
	   			                	b.putString("feed_category", category.toLowerCase());
	   			                	b.putString("category", category.toLowerCase());
	   			                	b.putString("feed_url", url); 
	   			                 	msg.setData(b);
	   			                 	if(b.getInt("MSG_ID") == Messages.MSG_ADD_NEW_FEED) {
	   			                 		if(FeedUpdateService.getInstance() != null) {
	   			                 			FeedUpdateService.getInstance().queueFeed(b);
	   			                 		}
	   			                 	} else {
	   			                 		mHandler.sendMessage(msg);
	   			                 	}
	   			                 	dialog.cancel();
	   			                 	// The row icon goes back to the add icon so the row shows it
	   			                 	// can be added again.
	   			                 	ImageView tagIcon = (ImageView) v.findViewById(R.id.channelIcon);
	   				                if(tagIcon != null) tagIcon.setImageResource(R.drawable.ic_action_add_feed);
	   			                 	Toast.makeText(mContext, name + " " + mContext.getString(R.string.removed) , Toast.LENGTH_SHORT).show();
	   			                 	
	   			                 	((FeedManager.SimpleGroupAdapter)mAdpter).reloadUlrs();
	               			    }
	               			  })
	               			  .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	               			    @Override
	               			    public void onClick(DialogInterface dialog, int id) {
	               			         dialog.cancel();
	               			    }
	               			  });
	               			// show does not wait for the user, so the next line runs while the
	               			// dialog is still open.
	               			alertDialogBuilder.create().show();
	               			mAdpter.notifyDataSetChanged();
	               		} else {              		
	               			// Stores the channel and returns its id. Only a positive id for a
	               			// registered user triggers uploading the user's details and the full
	               			// channel list as JSON.
	               			long id_ = mSettings.pushChannel(code, category.toLowerCase(), name, desc, url, hash, pos, metakey, logo, website, true);
	                   		if (id_ > 0 && mSettings.isRegistered()) {
	                   			String email =  mSettings.getUserEmail();
	                   			String fname =  mSettings.getUserFirstname();
	                   			String lname =  mSettings.getUserLastname();
	                   			String sa_prov =  mSettings.getSocialAuthProvider();
	                   			String settings = mSettings.getChannelsListAsJson();
	                   			mFeedManager.pushUserDataAsync(email, fname, lname, sa_prov, settings);
	                   		}
	                   		mSettings.getCountryActiveCategories(mCode);
							
							// Sends the bundle with its MSG_ADD_NEW_FEED ID to the main handler.
							// The icon is then marked and the adapter reloaded so the row shows it
							// is added.
							Handler mHandler = Settings.getMainHandler();
			  				Message msg = mHandler.obtainMessage();        		         				               	         
			  	         	msg.setData(b);
			  	         	mHandler.sendMessage(msg);
			  	         	ImageView tagIcon = (ImageView) v.findViewById(R.id.channelIcon);
							if(tagIcon != null) tagIcon.setImageResource(R.drawable.ic_action_marked_red);
							
							Toast.makeText(mContext, name + " " + mContext.getString(R.string.added) , Toast.LENGTH_SHORT).show();
		                 	((FeedManager.SimpleGroupAdapter)mAdpter).reloadUlrs();
	                   	}
					 }
            	 
            		
            	
             }
         });	 
         // The loading view is hidden once the list and its listeners are in place.
         mBoadUtils.hideLoadingView(mainView);
     }
	 
	 /**
	  * Loads the next page when the last row is visible, the page at the current offset came back
	  * full, and no fetch is running. onScroll fires repeatedly, so isLoading stops duplicate fetches.
	  * For example, 20 rows scrolled to the end set the offset to 20.
	  */
	 AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		 
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			 final int lastItem = firstVisibleItem + visibleItemCount;
			  if(lastItem == totalItemCount && totalItemCount > 0) {
				  // A short last page ends paging. With offset 20, 35 rows fall below 20 + 20, so
				  // no further fetch starts.
				  if (totalItemCount >= listOffset + listLimit && !isLoading) {
					// end of the list reached: load the next page
		        	isLoading = true;
		        	// The offset advances before the task starts, because doInBackground reads
		        	// listOffset to choose the page.
		        	listOffset += listLimit;
		        	new FetchCategoryFeedsAsync().execute();
				  }
			  }
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	};
	 
	 
	 /**
	  * Fetches one page of channels for mCode and mCategory in the background. The rows are taken
	  * from the "channels" entry of the result and added to the list on the UI thread.
	  */
	 private class FetchCategoryFeedsAsync  extends AsyncTask<String, Integer, Integer> {
			HashMap<String, ArrayList<HashMap<String, String>>> feedList = null;
			ArrayList<HashMap<String, String>> catFeeds = null;
			@Override
			protected Integer doInBackground(String... arg0) {			
				feedList = mFeedManager.getGlobalChannels(mCode, mCategory, listOffset, listLimit);
				if(feedList != null && !feedList.isEmpty())
					catFeeds = feedList.get("channels");			
				return null;		 
			 }
			 	@Override
			    protected void onPostExecute(Integer result) {
			    	super.onPostExecute(result);
			    	// Cleared before the isAdded check, so paging can go on even if the view was
			    	// detached when the result came in.
			    	isLoading = false;
			    	if(isAdded()) {
				    	// Offset 0 is the first page, which builds the list view or shows the
				    	// no-feed message. A later page only appends rows and notifies the
				    	// existing adapter.
				    	if(listOffset == 0) {	    		
				    		mBoadUtils.hideLoadingView(mainView);
				    		if(catFeeds != null && !catFeeds.isEmpty()) {
				    			mChannels.addAll(catFeeds);
				    			loadFeedGroupView(mChannels);
				    		} else {
				    			mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
				    		}
				    		
				    	} else {
				    		// An empty later page adds nothing. The offset stays advanced, so the
				    		// short-page test in the scroll listener stops further fetches.
				    		if(catFeeds != null && !catFeeds.isEmpty()) {
				    			mChannels.addAll(catFeeds);
				    			mAdpter.notifyDataSetChanged();
				    		}
				    	}
			    	}
			    }
	    }
	 
}
