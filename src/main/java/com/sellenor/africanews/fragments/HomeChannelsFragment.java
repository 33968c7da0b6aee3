/*
 * Shows the home board: a vertical list of channel sections, each holding a horizontal list of
 * articles read from local storage and refreshed from the network. Loading starts when
 * onCreateView posts a launch message. A background task then reads the channel groups from
 * Settings, and loadLocaleChannels filters them by the active categories and installs a
 * ChannelListAdapter that receives this fragment as its FeedBoard. Almost all work is routed
 * through msgHandler: its messages start per-channel downloads (SingleFeedReaderAsync), paging
 * (AppendFeedListAsync) and view updates, and those tasks report back on the main thread.
 * Per-channel views are cached by channel name in boardListView and feedSectionViewList, and the
 * static ChannelInDownload list keeps the same channel from being fetched twice at once.
 */
package com.sellenor.africanews.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.SettingsActivity;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.ChannelListAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.sellenor.africanews.viewutils.HorizontalListView;
import com.sellenor.africanews.viewutils.OverScrollListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Passed as the FeedBoard to ChannelListAdapter. Through that interface it exposes
 * addFeedListToBoard, the message handler, the scroll flag and the launch counter.
 */
public class HomeChannelsFragment extends Fragment implements FeedBoard {

	private static final String TAG = HomeChannelsFragment.class.getName();
	
	FeedBoardUtils mBoadUtils;
	FeedReader mFeedReader;
	OverScrollListView mListView;
	BaseAdapter mChannelsAdapter;
	ProgressBar loadingRadio;
	
	private String mCategory = "Home";
	/**
	 * Channel code whose groups are shown. It stays at Config.LOCAL_CODE unless the arguments
	 * bundle supplies feed_code, and it is passed to every Settings query and to each
	 * SingleFeedReaderAsync.
	 */
	private String mCode   = Config.LOCAL_CODE;
	private String mName   = "";
	private View rootView;
	private Context mContext;
	
	ArrayList<HashMap<String, Object>> mFeedList = null;
	
	LayoutInflater mInflater = null;
	ViewGroup mContainer = null;
	Settings mSettings = null;
	View loadingView = null;
	View emptyView = null;
	feedReaderAsync as_feed_reader = null;
	BaseAdapter lastAdapter = null;
	
	boolean isHidden = false;
	/**
	 * True while the outer channel list is being dragged or flung. listScrollListener sets it, and
	 * isChannelListScrolling exposes it.
	 */
	boolean isScrolling = false;
	/**
	 * Channel picked by sectionMenuListener. sectionMenuItemListener acts on it, so the popup
	 * handler depends on the click that opened the popup having stored it first.
	 */
	CountryFeed selectedSectionMenuFeed = null;
	String currentListCategory = null;
	/**
	 * Rows behind mChannelsAdapter, one map per channel with name, category and feeds keys.
	 * loadLocaleChannels rebuilds it, and the prepend, update and remove paths edit it in place.
	 */
	ArrayList<HashMap<String, Object>> categoriesOnBoard = null;
	List<CountryFeed> channelsList = null;
	boolean hideSeparator = false;
	HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<String, ArrayList<HashMap<String, String>>>();
	View.OnTouchListener otL;
	View.OnTouchListener otB;
	ArrayList<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<HashMap<String, Object>>();
	/**
	 * Section layout for each channel name, filled by addFeedListToBoard. A LinkedHashMap keeps
	 * insertion order, which loadFeedSectionOnRootLayout follows when it re-adds the sections.
	 */
	LinkedHashMap<String, LinearLayout> feedSectionViewList  = new LinkedHashMap<String, LinearLayout>();
	/**
	 * Horizontal list container for each channel name. Each container's tag is its
	 * ChannelListHolder, which getListContainerHolder reads back.
	 */
	HashMap<String, RelativeLayout> boardListView  = new HashMap<String, RelativeLayout>();
	ArrayList<HashMap<String, String>> mArticlesList = null;
	public static ProgressDialog progressDialog;
	/**
	 * Names of channels with a SingleFeedReaderAsync in flight. The list is static, so every
	 * instance of this fragment shares it, and the handler checks it before starting any download.
	 */
	static ArrayList<String> ChannelInDownload = new ArrayList<String>();
	feedReaderAsync fra = null;
	/**
	 * Launch counter bumped by updateLaunchCount. It is static, so it counts across all instances.
	 */
	static int mLaunchCount = 0;
	SimpleAdapter mListViewAdapter = null;
	ImageView imBuffer = null;
	View markerView = null;
	/**
	 * All home channel groups for mCode as loaded from Settings, including empty ones. The list
	 * survives through the retained instance and the saved state, so CategoryLauncherAsync can
	 * skip reloading it.
	 */
	ArrayList<HashMap<String, Object>> localeFeedGroups = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps rootView and the cached section maps across configuration
		// changes. This is why onCreateView reuses rootView when it already exists.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			mCategory = getArguments().getString("feed_category");
			mCode = getArguments().getString("feed_code");
			mName  =  getArguments().getString("feed_name");
		}
		// Only the group list is restored from saved state. Code, category and name come from the
		// arguments.
		if( savedInstanceState != null )
		{
			localeFeedGroups = (ArrayList<HashMap<String, Object>>) savedInstanceState
					.getSerializable("localeFeedGroups");
		}

	}

	private String feed_key = mCode + "_" + mCategory;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		mContainer = container;
		mContext = getActivity();
		// Settings, the board helpers and the feed reader are rebuilt on every call, even when the
		// view itself is reused.
		mSettings = new Settings(this.getActivity());
		mBoadUtils = new FeedBoardUtils(this.getActivity());
		mFeedReader = new FeedReader(this.getActivity());
		// The layout is inflated only once. Later calls reuse the retained view, so the
		// per-channel caches still point at views that are in use.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.fragment_home_channelslist,
					container, false);
		
		loadingView = rootView.findViewById(R.id.loadingBox);
		emptyView = rootView.findViewById(R.id.emptyBox);
		markerView = rootView.findViewById(R.id.page_marker);
		
		mListView = (OverScrollListView) rootView.findViewById(R.id.channels_list);
		// Checking the footer count keeps a second footer off when the retained list view is
		// returned again.
		if (mListView.getFooterViewsCount() == 0) {
			View footerView = inflater.inflate(R.layout.footer_feedcell, null,false);
			mListView.addFooterView(footerView);
		}
		// The loading box serves as the list's empty view until an adapter with rows is set.
		mListView.setEmptyView(loadingView);
		
		otL = mBoadUtils.initListviewOntouchListener();
		otB = mBoadUtils.initImageButtonOntouchListener();
		
		setHasOptionsMenu(true);
		
		
		// Both branches start the category load. Only a fresh start without restored groups also
		// loads the banner ad and sends the analytics event, so a restore with groups does not
		// repeat them.
		if( localeFeedGroups != null )
		{
			launchCategory();
			
		}
		else
		{
			launchCategory();
			AdView adView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			sendTracker();
		}
		
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.channels_home, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Handles both action bar items and popup submenu items, because subMenuItemListener forwards
	 * here. The layout item toggles the stored layout and restarts the app through
	 * MainActivity.instance.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_search) {
			launchFeedFinder();
		} else if (id == R.id.action_share) {

			mBoadUtils.shareGeneric(getActivity(), Config.APP_LINK,
					getString(R.string.share_app_store_text) + " \u00ef\u00bf\u00bd"+ getString(R.string.app_name) +"\u00ef\u00bf\u00bd " + getString(R.string.for_android),
					getString(R.string.share_app_text));
		} else if (id == R.id.action_submenu) {
			// The popup is anchored to the activity's view for the submenu action.
			submenu(getActivity().findViewById(R.id.action_submenu));
		} else if (id == R.id.action_settings) {
			launchSettings();
		}else if (id == R.id.action_toggle_separator) {
			toggleSectionSeparators();
		}else if (id == R.id.action_change_layout) {
			mSettings.toogleAppLayout();
			MainActivity.instance.restartApplication();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a tracker from the global tracker XML and sends one event, with category Home, the
	 * feed name as label and the code as action.
	 */
	private void sendTracker(){
		Tracker mTracker = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Home")	
			.setLabel(mName)
			.setAction(mCode)
			.build());
	}
	
	private void submenu(View v ) {

		mBoadUtils.showSectionMenu(v, R.menu.homefeed_submenu, subMenuItemListener);
	}

	private void search(){
		mBoadUtils.showAddContentDialog(mCode, null);
	}
	
	/**
	 * Opens the feed selection screen for the local code with an empty category, sliding in from
	 * the right.
	 */
	private void launchFeedFinder() {
		
		Bundle b = new Bundle();
		b.putString("code", Config.LOCAL_CODE);
		b.putString("category", "");

		Intent intent = new Intent();
		intent.setClass(getActivity(), FeedSelectionActivity.class);
		intent.putExtras(b);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.pull_in_right,
				R.anim.push_out_left);
	}

	/**
	 * Opens settings for the local code with the category settings, using a fade transition.
	 */
	private void launchSettings() {
		Bundle b = new Bundle();
		b.putString("feed_code", Config.LOCAL_CODE);
		b.putString("feed_category", "settings");

		Intent intent = new Intent();
		intent.setClass(this.getActivity(), SettingsActivity.class);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	
	private void refreshBoard() {
		mChannelsAdapter.notifyDataSetChanged();
		mListView.invalidate();
	}
	
	void removeFeedListViewFromBoard(String channelName, boolean force) {
		if (channelName != null) {
			removeFeedListViewFromBoard(channelName);
		}
	}
	
	/**
	 * Runs an empty AsyncTask so that the launch message is posted from onPostExecute on the main
	 * thread after the task round trip. The isAdded check drops the message if the fragment was
	 * detached in the meantime, and the handler answers MSG_LAUNCH_FEED_CATEGORY by calling
	 * launchCategory.
	 */
	public void sendInitSignal()
	{
		new AsyncTask<Void, Void, Void>() {
		    @Override
		    protected Void doInBackground(Void... arg0) {
		        return null;
		    }
		    @Override
		    protected void onPostExecute(Void result) {
				if( isAdded() )
				{
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_LAUNCH_FEED_CATEGORY );
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
		    }
		}.execute(null, null, null);
	}
	
	/**
	 * Posts MSG_LAUNCH_CATEGORY at the front of the queue, so the group load starts before any
	 * feed messages already waiting. The handler responds by running CategoryLauncherAsync.
	 */
	public void launchCategory() {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_CATEGORY);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * Hide the loading view on the feed list
	 */
	private void hideLoadingView() {
		hideEmptyView();
		loadingView.setVisibility(View.GONE);
		
	}

	/**
	 * Show the loading view on the feed list
	 */
	private void showLoadingView() {
		hideEmptyView();
		loadingView.setVisibility(View.VISIBLE);
		
		
	}
	
	private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
		
	}

	/**
	 * Show the empty view on the feed list
	 */
	private void showEmptyView() {
		
		// hideLoadingView also hides the empty box before it is made visible here, so the loading
		// and empty boxes never show together.
		hideLoadingView();
		emptyView.setVisibility(View.VISIBLE);
	}
	
	

	/**
	 * Main-thread dispatcher for every board event. Each message carries MSG_ID plus optional
	 * feed_name, feed_url, feed_category, hash, feed_offset, code and feed_position; missing
	 * strings read as null and a missing offset reads as 0. Background tasks post here so that
	 * view changes happen on the UI thread. The handler is also given to the horizontal lists
	 * through setAtHandler and to FeedBoard users through getHandler.
	 */
	@SuppressLint("NewApi")
	final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");

			String name = msg.getData().getString("feed_name");
			String url  = msg.getData().getString("feed_url");
			String cat  = msg.getData().getString("feed_category");
			String hash  = msg.getData().getString("hash");
			int offset  = msg.getData().getInt("feed_offset");
			String code  = msg.getData().getString("code");
			String position = msg.getData().getString("feed_position");
			
			switch (msg_id) {
			case Messages.MSG_LAUNCH_FEED_CATEGORY:{
				launchCategory();
				break;
			}
			case Messages.MSG_LAUNCH_CATEGORY:{
				new CategoryLauncherAsync().execute();
				break;
			}
			case Messages.MSG_SHOW_FEED_EMPTY:{
				showEmptyView();
				break;
			}
			case Messages.MSG_REFRESH_LIST_INITIAL:{
				
        		launchCategory();
				
				break;
			}
			
			case Messages.MSG_REFRESH_LIST:{


				refreshLocaleChannels();

				break;
			}
			// A channel that is already downloading is skipped. Otherwise the channel is prepended
			// to the board with an empty feed list so its row exists, then fetched. On API 11 and
			// up the fetch runs on the thread pool, because plain execute runs tasks one at a time
			// there.
			case Messages.MSG_ADD_EMPTY_SECTION: // feed list empty
			case Messages.MSG_READ_SINGLE_FEED:{
				if( ChannelInDownload.contains(name) == true )
				{
					break;
				}
				
				if ((name != null) && (url != null) && (cat != null)) {
					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>() );
					if (Build.VERSION.SDK_INT >= 11)
						new SingleFeedReaderAsync(mCode, cat, url, name,hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else 
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();

					refreshBoard();
				}
				break;
			}
			// Same as a single read, except the null checks come first and the adapter's channel
			// list is reset to categoriesOnBoard so the new row appears before the fetch finishes.
			case Messages.MSG_ADD_NEW_FEED:{

				if((name != null) && (url != null) && (cat != null))				
				{
					if( ChannelInDownload.contains(name) == true )
					{
						break;
					}

					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>() );

					ChannelListAdapter adapter = ((ChannelListAdapter)mChannelsAdapter);
					adapter.setChannelsList(categoriesOnBoard);

					if (Build.VERSION.SDK_INT >= 11)
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else 
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();


					refreshBoard();
				}
				
				break;
			}
			// Refresh of a channel already on the board. No row is prepended; only the in-flight
			// check applies.
			case Messages.MSG_UPDATE_SINGLE_FEED: // update
			{
				if( ChannelInDownload.contains(name) == true )
				{
					break;
				}

				if (Build.VERSION.SDK_INT >= 11)
					new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else 
					new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
				
				break;
			}
			// Paging request; it needs a non-empty code and category. feed_offset is passed as the
			// starting position, but AppendFeedListAsync replaces it with the adapter's current
			// size whenever an adapter exists.
			case Messages.MSG_LIST_AT_END:{
				if ((name != null) && (code!= null) && (cat!= null)) {
					if( !code.equals("") && !cat.equals("")){
						new AppendFeedListAsync(code, cat, name, offset).execute();
					}
				}
				break;
			}
			case Messages.MSG_GET_NEXT_HOME_CANDIDATE:{
				getHomeNextCandidate(name, cat);
				break;
			}
			case Messages.MSG_LOAD_LOCAL_GROUP:{
				loadLocaleChannels();
				break;
			}
			case Messages.MSG_REMOVE_FROM_LIST:{
				if (name != null) {
					removeFeedListViewFromBoard(name, true);
				}
				break;
			}
			// Hides the spinner in the section layout of the named channel.
			case Messages.MSG_HIDE_FEED_LOADER:
			{
				if(name != null)
					mBoadUtils.hideSectionProgressBar( feedSectionViewList.get(name), name );
			
				break;
			}
			// feed_position arrives as a string and is parsed in updateReadFeedInSection.
			case Messages.MSG_SHOW_AS_READ:
			{
				updateReadFeedInSection(name, position);
				break;
			}
			case Messages.MSG_INVALIDATE_LIST:
			{
				refreshBoard();
				break;
			}
			case Messages.MSG_SHOW_SECTION_MENU:
			{
				
				break;
			}
			default:
				break;
			}

		}
	};
	
	/**
	 * When scrolling becomes idle, this clears isScrolling and asks the board adapter to rebind
	 * once for each visible row whose channel container did not fail its last update. Containers
	 * built while scrolling hold an empty placeholder adapter, and addFeedListToBoard swaps in the
	 * real list when it is next called with is_scrolling false. Touch scroll and fling both set
	 * the flag.
	 */
	AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		    switch (scrollState) {
		        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
		          	isScrolling = false;
		          	int count = view.getChildCount();
		          	for(int i=0; i < count; i++){
		          		View v= view.getChildAt(i);
		          		ChannelHolder cHolder = (ChannelHolder) v.getTag();
		          		if(cHolder != null)
		          		{
		          			RelativeLayout listContainer = cHolder.listviewContainer;
		          			if(listContainer != null)
		          			{
		          				boolean updateFailed = getListContainerHolder(listContainer).updateFailed;
		          				if(updateFailed == false)
		          					mChannelsAdapter.notifyDataSetChanged();
		          			}
		          		}
		          	}
		          	
		        }
		            break;
		        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
		          	isScrolling = true;
		        }
		            break;
		        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:{
		          	isScrolling = true;
		        }
		        	
		            break;
		    }
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
		              int visibleItemCount, int totalItemCount) {
		 }
	};
	
	/**
	 * Popup items reuse the action bar handling. Returning true marks the click as consumed.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener(){
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}};
		
		
		/**
		 * Acts on selectedSectionMenuFeed; when none is stored, every item is ignored. Marking as
		 * read or unread updates Settings and then reloads the section from storage through
		 * refreshSection. Delete removes the entry from Settings and drops its row from the board.
		 */
		PopupMenu.OnMenuItemClickListener sectionMenuItemListener = new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id;
				if(selectedSectionMenuFeed != null){
					id = item.getItemId();
					if( id ==  R.id.sm_mark_as_read )
					{
						mSettings.markAllAsRead(selectedSectionMenuFeed);
						refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
					}else if( id ==  R.id.sm_mark_as_unread )
					{	
						mSettings.markAllAsUnRead(selectedSectionMenuFeed);
						refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
					}
					else if( id == R.id.sm_share){
						
						mBoadUtils.shareGeneric(
								getActivity(),
								selectedSectionMenuFeed.getUrl(), 
								"\u00ef\u00bf\u00bd" + selectedSectionMenuFeed.getName() + "\u00ef\u00bf\u00bd " + getString(R.string.feed_link),
								getString(R.string.share_using_text));
					}else if( id == R.id.sm_delete ){
						mSettings.deleteCountry( selectedSectionMenuFeed );
						removeFeedListViewFromBoard( selectedSectionMenuFeed.getName() );
					}
				}
				return true;
			}
		};
		
		/**
		 * The clicked view's tag is the channel name. The channel is looked up for mCode and
		 * stored before the popup opens, because the item listener reads it later.
		 */
		View.OnClickListener sectionMenuListener =  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = (String) v.getTag();
				if(name != null){
					selectedSectionMenuFeed = mSettings.getChannelByName(mCode, name);
					if( selectedSectionMenuFeed!= null)
						mBoadUtils.showSectionMenu(v,R.menu.section_menu, sectionMenuItemListener);
				}
			}
		};
		
		
		/**
		 * Reload button of a section. It looks up the channel by the name in its tag and posts
		 * MSG_UPDATE_SINGLE_FEED with that channel's name, URL, category and hash; unknown names
		 * do nothing.
		 */
		View.OnClickListener updateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = (String) v.getTag();
				if (name != null) {

					CountryFeed cfeed = mSettings.getChannelByName(mCode,
							name);

					if (cfeed != null) {
						Message msg = msgHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("MSG_ID", Messages.MSG_UPDATE_SINGLE_FEED);
						b.putString("feed_name", cfeed.getName());
						b.putString("feed_url", cfeed.getUrl());
						b.putString("feed_category", cfeed.getCategory());
						b.putString("hash", cfeed.getHash());
						msg.setData(b);
						msgHandler.sendMessage(msg);
					}
				}
				
			}
		};
		
		
	/**
	 * Loads the channel groups off the main thread, then builds the board. It returns at once if
	 * groups are already in memory, whether retained or restored. Otherwise it first calls
	 * MainActivity.instance.getMediaDB(), which can throw InterruptedException, and on
	 * interruption it goes on with the stored data. onPostExecute builds the board only while the
	 * fragment is still added.
	 */
	private class CategoryLauncherAsync extends AsyncTask<String, Integer, Integer>{
		
		
		@Override
		protected Integer doInBackground(String... urls) {
			if( localeFeedGroups != null && ! localeFeedGroups.isEmpty() )
			{
				return 0;
			}

			try{
				MainActivity.instance.getMediaDB();
			}
			catch(InterruptedException e)
			{
				// interrupted while waiting for the media database, go on with what is stored
			}
			
			if( localeFeedGroups == null || (localeFeedGroups != null && localeFeedGroups.isEmpty()  ) )
			{
				localeFeedGroups = mSettings.getHomeFeedGroupWithEmpty(mCode);
				channelsList = mSettings.getChannels(mCode);
				
			}
			
			return 0;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Integer result) {
			if( isAdded() ){
				loadLocaleChannels();
			}
		}
	}
		
		
		
		/**
		 * Runs launchSingleStreamLecture in the background for a section whose list is empty. That
		 * method only posts a read message, so the download itself happens in
		 * SingleFeedReaderAsync.
		 */
		private class ReaderStreamAsync extends AsyncTask<String, Integer, Integer>{
			String mName = null;
			String mCat = null;
			
			public ReaderStreamAsync(String category, String name)
			{
				mName = name;
				mCat = category;
			}
			
			
			@Override
			protected Integer doInBackground(String... urls) {
				launchSingleStreamLecture( mCat, mName );
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if( isAdded() )
				{
				}
			}
		}
		/**
		 * Background wrapper for launchFeedLecture, started by doUpdate. Passing update as true
		 * makes it post MSG_UPDATE_SINGLE_FEED instead of MSG_READ_SINGLE_FEED.
		 */
		private class feedReaderAsync extends AsyncTask<String, Integer, Integer>{
			boolean mUpdate;
			
			public feedReaderAsync(boolean update)
			{
				mUpdate = update;
			}
			
			public feedReaderAsync()
			{
				mUpdate = false;
			}
			
			@Override
			protected Integer doInBackground(String... urls) {
				launchFeedLecture( mUpdate );
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if( isAdded() )
				{
				}
			}
		}
		
		
		/**
		 * Downloads one channel, merges new articles into Settings and updates the channel's
		 * section. status receives the reader's result code, which onPostExecute uses to choose
		 * the error text.
		 */
		private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer>{
			String mUrl = null;
			String mName = null;
			String mCode = null;
			String mHash = null;
			String mCategory = null;
			Handler mHandler = null;
			
			boolean feed_added = false;
			
			ArrayList<HashMap<String, String>> articles = null;
			MutableInt status;
			
			FeedReader feedReader;
			
			CountryFeed mChannel; 
			
			public SingleFeedReaderAsync(String code, String cat, String url, String name, String hash, Handler handler )
			{
				mCode = code;
				mCategory = cat;
				mUrl = url;
				mName = name;
				mHash = hash;
				mHandler = handler;
				status = new MutableInt(0);
				feedReader = new FeedReader(getActivity());
				mChannel = new CountryFeed(mCode, mCategory);
				mChannel.setUrl(mUrl);
				mChannel.setName(mName);
			}


			@Override
			protected void onPreExecute() {
				// Shows the section spinner and marks the channel as in flight before the
				// background work starts. A null or empty URL is not marked, and doInBackground
				// then does nothing.
				mBoadUtils.showSectionProgressBar( feedSectionViewList.get(mName), mName );
				if( mUrl != null && ! mUrl.equals("") )
					ChannelInDownload.add(mName);
			}


			@Override
			protected Integer doInBackground(String... urls) {

				if( mUrl != null && ! mUrl.equals("") )
				{
					// The reader fills status; articles can come back null or empty.
					articles = (ArrayList) feedReader.read(mUrl, mName, null, mHash, status );
					if(articles != null){
						if(! articles.isEmpty() )
						{
							FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);
							// The first download for a channel stores the whole batch. Later
							// downloads insert only entries that are not already in the stored
							// list.
							if( db_articles == null || db_articles.isEmpty() )
							{
								mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
								feed_added = true;
							}
							else
							{
								// The fetched list is reversed before the inserts, so entries are
								// pushed in the opposite order to how the reader returned them.
								// For example, fetching [c, b, a] when a is already stored pushes
								// b, then c.
								Collections.reverse(articles);
								for(HashMap<String, String> entry : articles) {
									if(db_articles.contains(entry) == false){
										feed_added = db_articles.add( entry );
										
										long srid = mSettings.pushSingleFeed( mCode,  mCategory, mName, entry );
										if(srid != 0)
											feed_added = true;
										else
											feed_added = true;
									}
								}
							}
							// After any insert, the section is reloaded from storage starting at
							// offset 0 and the channel list is refreshed. From then on, articles
							// holds the stored page rather than the raw download.
							if(feed_added == true)
							{
								articles = mSettings.getFeedGroup(mCode, mCategory, mName,0);
								channelsList = mSettings.getChannels(mCode);
							}
							// The last-update time is recorded whenever the download returned at
							// least one article, even if nothing new was stored.
							Date update = new Date();
							mSettings.setChannelLastUpdate(mChannel, update);
						}
					}
				}
				return 0;
			}
			
			private void notifyFeedEvent( int msg_id)
			{
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msg_id );
				b.putString("feed_name", mName );
				b.putString("feed_category", mCategory );
				msg.setData(b);
				mHandler.sendMessage(msg);

			}
			
			
			/**
			 * The in-flight mark is removed first, even when the fragment is detached, so later
			 * requests for this channel are not blocked. The section is filled when the download
			 * produced articles or the board already holds feeds for the channel. Otherwise, if
			 * the section's list is empty, an error is shown: the connection-error text for a
			 * status of 400 or more, and the no-feed text for anything else.
			 */
			@Override
			protected void onPostExecute(Integer result) {
				ChannelInDownload.remove(mName);
				if( isAdded() )
				{
					notifyFeedEvent(300);
					
					if( articles != null && ! articles.isEmpty() ||
							! mBoadUtils.isCategoryOnBoardEmpty(categoriesOnBoard, mName))
					{
						// When new articles arrived, they are stored on the board row, the empty
						// placeholder is hidden and the section adapter is rebuilt. With nothing
						// new, only the placeholder and the spinner are hidden.
						if(feed_added)
						{
							updateLocaleChannels(mName, mCategory, articles);
							mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName), mName);
							updateNumberOfFeedSections(articles, mName, mCategory, false );
						}
						else
						{
							mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName), mName);
							ChannelListHolder holder = getListContainerHolder(ChannelContainer(mName));
							if(holder != null)
								holder.progessBar.setVisibility(View.GONE);
						}
					}
					else
					{
						if(isFeedSectionEmpty(mName)){
							String error = getActivity().getString( R.string.no_feed_found );
							if(status.value >= 400)
								error = getActivity().getString( R.string.error_msg_concection_error );
							
							showChannelLoadingError(mName, error);
						}
					}
				}
			}
		}
		
		/**
		 * Loads the next page of stored articles for a section. For example, an adapter holding 20
		 * articles gives an offset of 20; the stored page starting at index 20 is appended to that
		 * list, and the combined list is set back on the adapter. An offset of 0 loads nothing.
		 */
		private class AppendFeedListAsync extends AsyncTask<String, Integer, Integer>{
			String mName = null;
			String mCode = null;
			String mCategory = null;
			int mOffset = 0;
			int mPosition = 0;
			ArrayList<HashMap<String, String>> articles = null;
			ArrayList<HashMap<String, String>> articlesInList = null;
			
			public AppendFeedListAsync(String code, String cat, String name, int position)
			{
				mCode = code;
				mCategory = cat;
				mName = name;
				mPosition = position;
				mOffset = position;
			}

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the main thread, so the adapter's current list and its size
				// are read here, before the background query.
				mBoadUtils.showSectionProgressBar( ChannelContainer(mName), mName );	
				FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(mName);
				if( ad != null )
				{
					articlesInList = ad.getFeedist();
					mOffset = articlesInList.size();
				}
			}


			@Override
			protected Integer doInBackground(String... urls) {
				if(mOffset != 0 )
				{
					// The existing list is passed to the query too. An empty or null result leaves
					// articles null, so nothing is appended.
					articles = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset, articlesInList );
					if( articles != null && articles.size() > 0 ){
						// The new page is added to the list read from the adapter in onPreExecute,
						// and articles then refers to that combined list.
						articlesInList.addAll(articles);
						articles = articlesInList;
					}
					else
						articles = null;
				}
				return null;
			}


			@Override
			protected void onPostExecute(Integer result) {
				if( isAdded() )
				{
					mBoadUtils.hideSectionProgressBar( ChannelContainer(mName), mName );
					if(  articles != null && ! articles.isEmpty() )
					{
						appendFeedListViewOnBoard(articles, mName,mCategory, mPosition );
					}
				}
			}
		}

		/**
		 * Walks the home board channels for mCode and posts a read message for each channel that
		 * Utils.shouldUpdateChannel reports as due, based on its lastUpdate date. Each due
		 * channel's position is stored through pushFeedPosition first, and when update is set the
		 * message is MSG_UPDATE_SINGLE_FEED. An empty board posts MSG_SHOW_FEED_EMPTY at the front
		 * of the queue, and a null board posts nothing. The method returns the number of board
		 * channels, or 0 for null, and it runs from feedReaderAsync, so it only posts messages.
		 */
		public int launchFeedLecture( boolean update ) {

			mArticlesList = new ArrayList<HashMap<String,String>>();
			mFeedList = mBoadUtils.getHomeBoardFeed(mCode);

			
			if(mFeedList == null)
			{
				return 0;
			}

			int total_feed = mFeedList.size();
			
			if( ! mFeedList.isEmpty() )
			{

				Iterator<HashMap<String, Object>> it = mFeedList.iterator();
				while(it.hasNext())
				{
					HashMap<String, Object> entry =  it.next();
					String url = (String) entry.get("url");
					String name = (String) entry.get("name");
					String cat = (String) entry.get("category");
					cat = cat.toLowerCase();
					String hash = (String) entry.get("hash");
					Date lastUpdate = (Date) entry.get("lastUpdate");
					boolean should_update = Utils.shouldUpdateChannel(lastUpdate);




					if(should_update)
					{

						mSettings.pushFeedPosition( mCode, name, cat);
						Message msg = msgHandler.obtainMessage();
						Bundle b = new Bundle();

						int msg_id = Messages.MSG_READ_SINGLE_FEED;

						if(update)
						{
							msg_id = Messages.MSG_UPDATE_SINGLE_FEED ;
						}

						b.putInt("MSG_ID", msg_id );
						b.putString("feed_name", name);
						b.putString("feed_url", url );
						b.putString("feed_category", cat );
						b.putString("hash",hash);
						msg.setData(b);


						// b is already attached to msg. For a channel with no stored articles, its
						// MSG_ID is replaced with the empty-section case, which shares the handler
						// branch of a single read and so prepends the row before fetching.
						if( mSettings.isFeedListEmpty( mCode, cat, name ) == true )
						{	
							b.putInt("MSG_ID", Messages.MSG_ADD_EMPTY_SECTION );
						}

						msgHandler.sendMessage(msg);
					}
				}	
			}
			else{
				Message msg = msgHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY );
				msg.setData(b);
				msgHandler.sendMessageAtFrontOfQueue(msg);
				
			}
			return total_feed;
		}
		
		
		/**
		 * Looks up one channel by category and name and posts MSG_READ_SINGLE_FEED for it. An
		 * empty entry posts MSG_SHOW_FEED_EMPTY and a null entry posts nothing. It always returns
		 * 0 and replaces mFeedReader and mArticlesList along the way.
		 */
		public int launchSingleStreamLecture( String category, String stream_name ) {

			mFeedReader = new FeedReader(getActivity());
			mArticlesList = new ArrayList<HashMap<String,String>>();
			HashMap<String, String>	entry = mBoadUtils.getFeedChannels(mCode, category, stream_name);
			
			if( entry != null )
			{
				if( ! entry.isEmpty() )
				{
					String url = entry.get("feedUrl");
					String name = entry.get("name");
					String cat = entry.get("category");
					cat = cat.toLowerCase();
					String hash = entry.get("hash");
					
					mSettings.pushFeedPosition( mCode, name, cat);
					
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED );
					b.putString("feed_name", name);
					b.putString("feed_url", url );
					b.putString("feed_category", cat );
					b.putString("hash",hash);
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}


				else{

					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY );
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}
			return 0;
		}
		
		String getFeedCode()
		{
			return mCode;
		}
		
		String getFeedCategory()
		{
			return mCategory;
		}
		
		
		/**
		 * Replaces a section's spinner with a message and sets updateFailed, which makes the
		 * idle-scroll handler skip rebinding for that section. Channels without a container are
		 * ignored.
		 */
		public void showEmptyChannelListOnBoard(String channelName, String msg)
		{
			RelativeLayout listContainer =  boardListView.get(channelName);
			if(listContainer != null)
			{
				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
				getListContainerHolder(listContainer).textMsg.setText(msg);
				getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
				getListContainerHolder(listContainer).updateFailed = true;
			}
		}
		
		/**
		 * Takes the same steps as showEmptyChannelListOnBoard. SingleFeedReaderAsync calls it when
		 * a download leaves the section empty.
		 */
		public void showChannelLoadingError(String channelName, String msg) {

			RelativeLayout listContainer = boardListView.get(channelName);
			if(listContainer != null)
			{
				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
				getListContainerHolder(listContainer).textMsg.setText(msg);
				getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
				getListContainerHolder(listContainer).updateFailed = true;
			}
			
		}
		
		private void getHomeNextCandidate(String name, String category) {
		}
		
		@Override
		public void onAttach(Activity activity) {
			
			super.onAttach(activity);
		}
		
		/**
		 * Skipped while the fragment is hidden. A fresh Settings is built, and when it asks for a
		 * reload the flag is cleared before the rebuild, so the next resume does not rebuild
		 * again. The rebuild re-adds the cached section layouts.
		 */
		@Override
		public void onResume() {
			super.onResume();
			
			if(!isHidden){
				mSettings = new Settings(getActivity());
				if( mSettings.shouldReloadFeedBoard() )
				{
					mSettings.setReloadFeedBoard(false);
					clearFeedBord();
					loadFeedSectionOnRootLayout();
				}
			}
		}
		
		@Override
		public void onHiddenChanged(boolean hidden) {
			
			super.onHiddenChanged(hidden);
			isHidden = hidden;
		}

		/**
		 * Only a non-empty group list is saved, so a restore with nothing stored takes the
		 * fresh-start path in onCreateView.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if( localeFeedGroups != null && ! localeFeedGroups.isEmpty() )
				outState.putSerializable("localeFeedGroups", localeFeedGroups);
			
			outState.putString("feed_code", mCode);
			outState.putString("feed_category", mCategory);
			outState.putString("feed_name", mName);
		}

		/**
		 * Builds categoriesOnBoard from localeFeedGroups in the order of the active categories.
		 * For active categories [news, sport], every news group comes before any sport group, each
		 * keeps its order within localeFeedGroups, and groups in inactive categories are dropped.
		 * Category comparison ignores case. With no groups, or none matching, the list adapter is
		 * left unchanged.
		 */
		private void loadLocaleChannels()
		{
			if( localeFeedGroups == null || ( localeFeedGroups != null && localeFeedGroups.isEmpty()  ) )
			{
				return;
			}
				
			
			categoriesOnBoard = new ArrayList<HashMap<String, Object>>();
			ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(mCode);
			for (String item : active_categorry) {
				Iterator<HashMap<String, Object>>  it = localeFeedGroups.iterator();
				while(it.hasNext()){
					HashMap<String, Object> entry = it.next();
					String s = (String) entry.get("name");
					String category = (String) entry.get("category");
					if(category.equalsIgnoreCase(item)){
						categoriesOnBoard.add(entry);
					}
				}
			}
			if( ! categoriesOnBoard.isEmpty() )
			{
				mChannelsAdapter = getChannelListAdapter(mListView, categoriesOnBoard);
				mListView.setAdapter(mChannelsAdapter);
			}
		}

		/**
		 * Reloads the groups from Settings and pushes each non-empty feed list into the section
		 * already on the board for that channel. Channels without a container are skipped, and so
		 * are empty lists, so no section is emptied here. It finishes by notifying every section
		 * adapter.
		 */
		@SuppressWarnings("unchecked")
		private void refreshLocaleChannels()
		{
			
			localeFeedGroups = mSettings.getHomeFeedGroupWithEmpty(mCode);
			if( localeFeedGroups == null || ( localeFeedGroups != null && localeFeedGroups.isEmpty()  ) )
				return;

			categoriesOnBoard = new ArrayList<HashMap<String, Object>>();

			ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(mCode);
			for (String item : active_categorry) {
				Iterator<HashMap<String, Object>>  it = localeFeedGroups.iterator();
				while(it.hasNext()){
					HashMap<String, Object> entry = it.next();
					String s = (String) entry.get("name");
					String category = (String) entry.get("category");
					ArrayList<HashMap<String, String>> feeds = (ArrayList<HashMap<String, String>>) entry.get("feeds");
					if( ! feeds.isEmpty() && boardListView.containsKey(s) )
					{
						RelativeLayout listContainer = boardListView.get(s);
						if(listContainer != null)
						{
							HorizontalListView listview = getListContainerHolder(listContainer).listview;
							((FeedBoardUtils.ChannelsListAdapter)listview.getAdapter()).setData(feeds);
							((FeedBoardUtils.ChannelsListAdapter)listview.getAdapter()).notifyDataSetChanged();
							listview.invalidate();
						}
					}
				}
			}
			updateChannelInSections();
		}

		/**
		 * Returns null for a channel with no container; otherwise returns the adapter of that
		 * container's horizontal list.
		 */
		FeedBoardUtils.ChannelsListAdapter  getChannelAdapter( String channelName )
		{
			FeedBoardUtils.ChannelsListAdapter  ad = null;
			
			if( ! boardListView.containsKey(channelName) )
				return null;
			
			RelativeLayout listContainer = boardListView.get(channelName);
			
			HorizontalListView listview = getListContainerHolder(listContainer).listview;
			
			ad = (FeedBoardUtils.ChannelsListAdapter) listview.getAdapter();
  
			return  ad;
		}
		
		/**
		 * Name lookups for a section's container and for its list view; both return null when the
		 * name has no container.
		 */
		RelativeLayout ChannelContainer( String channelName )
		{
			if( ! boardListView.containsKey(channelName) )
				return null;

			return boardListView.get(channelName);
		}
		
		HorizontalListView getChannelListView( String channelName )
		{
			HorizontalListView listview = null;
			
			if( ! boardListView.containsKey(channelName) )
				return null;
			
			RelativeLayout listContainer = boardListView.get(channelName);
			
			listview = getListContainerHolder(listContainer).listview;
			
			return  listview;
		}
		
		
		/**
		 * Stores the new feed list on every board row with this name; index only records whether
		 * any match was found. With no match, the channel is prepended. Null or empty lists change
		 * nothing.
		 */
		private void updateLocaleChannels(String channelName, String category, ArrayList<HashMap<String, String>> feeds) {

			if (feeds == null || (feeds != null && feeds.isEmpty()))
				return;

			int index = -1;

			Iterator<HashMap<String, Object>> it = categoriesOnBoard.iterator();
			while (it.hasNext()) {
				HashMap<String, Object> channel = it.next();
				if (((String) channel.get("name")).equals(channelName)) {
					index = categoriesOnBoard.indexOf(channel);
					channel.put("feeds", feeds);
				}
			}
			if (index == -1) {
				mBoadUtils.prependToChannelOnBoard(categoriesOnBoard,
						channelName, category, feeds);
			}
		}
		
		public void doUpdate() {
			new feedReaderAsync(true).execute();
		}
		

		/**
		 * Creates and registers a container if the channel has none, with its list hidden and its
		 * spinner shown; for an empty list it stops there after a board refresh. Otherwise it
		 * builds a fresh adapter named after the channel and shows the list. It then hides both
		 * section spinners and sets the section counter to the list size.
		 */
		void updateNumberOfFeedSections(ArrayList<HashMap<String, String>> feedList,
				String channelName, String category, boolean is_scrolling) {

			if (feedList != null && channelName != null && category != null
					&& !channelName.equals("")) {

				if (boardListView.containsKey(channelName) != true) {
						RelativeLayout listContainer = createListContainer(channelName);
						
						
					
						getListContainerHolder(listContainer).listview.setVisibility(View.GONE);
						getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);	
						
						boardListView.put(channelName, listContainer);
						
						if(feedList.isEmpty())
						{
							refreshBoard();
							return;
						}

				}
				RelativeLayout listContainer = boardListView.get(channelName);
				
				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
				
				getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
				
				HorizontalListView listview = getListContainerHolder(listContainer).listview;
				
				BaseAdapter feedListAdapter;
				// LOAD THE FEED BUFFER TO THE FEED LISTING
				feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
				((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).setName(channelName );

				ListItemClickListener onItemClickListener = new ListItemClickListener(
						mCode, category);

				listview.setAdapter(feedListAdapter);
				listview.setVisibility(View.VISIBLE);
				listview.setName(channelName);
				listview.setCode(mCode);
				listview.setCategory(category);
				listview.setOnTouchListener(otL);
				listview.setTag("data_view_" + channelName);
				listview.setOnItemClickListener(onItemClickListener);
				
				
				feedListAdapter.notifyDataSetChanged();



				mBoadUtils.hideSectionProgressBar( feedSectionViewList.get(channelName), channelName );
				
				mBoadUtils.hideFeedListLoadingView(feedSectionViewList.get(channelName));


				LinearLayout container_layout = feedSectionViewList.get(channelName);

				if( container_layout != null )
				{
					mBoadUtils.setFeedSectionFeedCounter( container_layout,  channelName, category, feedList.size());
				}
			}
		}
		
		/**
		 * True only when a container exists and its adapter reports zero items. Unknown channels
		 * and lists without an adapter give false, which suppresses the error message in
		 * SingleFeedReaderAsync.
		 */
		boolean isFeedSectionEmpty( String channelName )
		{
			boolean ret = false;
			
			RelativeLayout listContainer = boardListView.get(channelName);
			if(getListContainerHolder(listContainer) != null)
			{
				BaseAdapter feedListAdapter = (BaseAdapter) getListContainerHolder(listContainer).listview.getAdapter();
				
				if( feedListAdapter != null && ((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).getCount() == 0 )
				{
					ret = true;
				}
			}
			return ret;
		}
		

		/**
		 * A non-numeric position is ignored. The read mark is applied both to the board row data
		 * and to the section adapter. If the section adapter is of another type, the adapter step
		 * is skipped but the list is still invalidated.
		 */
		private void updateReadFeedInSection(String channelName, String position )
		{
			int int_pos = 0;
			try{
				int_pos = Integer.parseInt(position);
			}catch(NumberFormatException e){
				return;
			}
			
			mBoadUtils.markFeedAsRead( categoriesOnBoard, channelName, int_pos);
			
			RelativeLayout listContainer = boardListView.get(channelName);
			
			if( listContainer != null && getListContainerHolder(listContainer).listview != null )
			{	
				try{
					((FeedBoardUtils.ChannelsListAdapter)getListContainerHolder(listContainer).listview.getAdapter()).markAsRead(int_pos);
					((BaseAdapter)getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
				}catch(ClassCastException ex){
					
				}
				
				
				getListContainerHolder(listContainer).listview.invalidate();
			}
		}
		
		/**
		 * Notifies and redraws every registered section list, whether or not its data changed.
		 */
		private void updateChannelInSections()
		{
			Iterator<Map.Entry<String, RelativeLayout>> it = boardListView.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, RelativeLayout> pair = it.next();
				RelativeLayout listContainer = pair.getValue();
				
				if(listContainer != null && getListContainerHolder(listContainer).listview != null)
				{
					((BaseAdapter)getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
					getListContainerHolder(listContainer).listview.invalidate();
				}
			}
		}
		
		
		/**
		 * Replaces the section adapter's data with the full combined list from AppendFeedListAsync
		 * and redraws it. Channels without an adapter are ignored.
		 */
		void appendFeedListViewOnBoard(ArrayList<HashMap<String, String>> feedList, 
				 String channelName, String category, int position ) {

			
			if( feedList != null  && channelName != null && category != null && ! channelName.equals("") ) 
			{
				FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(channelName);
				if( ad != null )
				{
					ad.setData(feedList);
					ad.notifyDataSetChanged();
					if( getChannelListView(channelName) != null )
					{
						getChannelListView(channelName).invalidate();
					}
				}
			}
		}
		
		
		
		/**
		 * Reloads all stored articles for the channel, makes its section layout visible and hands
		 * the list to the adapter. Channels without a container are skipped.
		 */
		public void refreshSection(String channelName, String category)
		{
			if( (channelName!= null) && (category != null) ) 
			{	
				ArrayList<HashMap<String, String>> articles = mSettings.getAllFeedGroup(mCode, category, channelName);
				if( boardListView.containsKey(channelName) )
				{
					feedSectionViewList.get(channelName).setVisibility(View.VISIBLE);
					RelativeLayout listContainer = boardListView.get(channelName);
					HorizontalListView listview = getListContainerHolder(listContainer).listview;
					((FeedBoardUtils.ChannelsListAdapter)listview.getAdapter()).setData(articles);
					((FeedBoardUtils.ChannelsListAdapter)listview.getAdapter()).notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Drops the row from categoriesOnBoard and refreshes the board. The container caches keep
		 * their entries, so a channel that is added again reuses its old container.
		 */
		void removeFeedListViewFromBoard(String channelName) {

			if (channelName != null) {
				HashMap<String, Object> found = mBoadUtils.findChannelOnboard(categoriesOnBoard, channelName);
				if (found != null) {
					categoriesOnBoard.remove(found);
				}
				refreshBoard();
			}
		}
		

		/**
		 * Re-attaches each cached section layout to section_frame in insertion order. A view
		 * already carrying the same tag is removed first, because adding a view that still has a
		 * parent throws IllegalStateException. Ends by hiding the loading box.
		 */
		private void loadFeedSectionOnRootLayout( ){
			
				LinearLayout root_layout = (LinearLayout) rootView.findViewById(R.id.section_frame);
				LinearLayout container_layout;
				LinearLayout.LayoutParams container_layout_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				String name ;
				View v;
				Iterator<String> it = feedSectionViewList.keySet().iterator();
				while(it.hasNext())
				{
					
					name = it.next();
					container_layout = feedSectionViewList.get(name);
					v = root_layout.findViewWithTag( name + "_container_layout" );
					if( v != null )
						root_layout.removeView(v);
					
					container_layout.setTag( name + "_container_layout");
					
					
					root_layout.addView(container_layout, container_layout_params);
					
				}
				hideLoadingView();
		}
		
		/**
		 * Flips separator visibility for all sections. addFeedListToBoard reads the flag when a
		 * section is bound, so the board adapter is notified to rebind its rows.
		 */
		private void toggleSectionSeparators()
		{
			hideSeparator = !hideSeparator;
			mChannelsAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}
		
		private void clearFeedBord(){

		}
		
		
		/**
		 * Inflates channel_view with no parent and sets a ChannelListHolder as its tag, with both
		 * flags false. All later access to the list, spinner and message goes through that holder.
		 */
		RelativeLayout createListContainer(String channelName)
		{
			RelativeLayout listContainer = (RelativeLayout) mInflater.inflate(R.layout.channel_view, null);
			ChannelListHolder listHolder = new  ChannelListHolder();
			listHolder.name = channelName;
			listHolder.listview =(HorizontalListView ) listContainer.findViewById(R.id.feed_listview);
			listHolder.progessBar =(ProgressBar ) listContainer.findViewById(R.id.progressBar1);
			listHolder.textMsg =(TextView ) listContainer.findViewById(R.id.textMsg);
			listHolder.updateFailed = false;
			listHolder.isScrolling = false;
			listContainer.setTag(listHolder);
			return listContainer;
		}
		
		/**
		 * Returns null for a null container or a tag of another type. Callers that chain on the
		 * result expect a container made by createListContainer.
		 */
		ChannelListHolder getListContainerHolder(RelativeLayout listContainer)
		{
			ChannelListHolder holder = null;
			
			try{
				holder = listContainer == null  ? null : (ChannelListHolder) listContainer.getTag();
			}catch(ClassCastException ex){
				
			}
			
			return holder;
		}
		
		/**
		 * Binds a channel's section into the row layout held by holder. A new channel gets a
		 * container: while the outer list scrolls it gets an empty placeholder adapter and its
		 * holder's isScrolling is set; otherwise it gets the real list, or a spinner and a
		 * background fetch when the list is empty. A known channel that was built during scrolling
		 * is rebuilt with the real list on the first call made without scrolling. Returns the
		 * container, or null when holder.root is null.
		 */
		@SuppressLint("NewApi")
		@Override
		public RelativeLayout addFeedListToBoard(
				ChannelHolder holder,
				ArrayList<HashMap<String, String>> feedList,
				 String channelName,String channelLink,
				 String category, boolean is_scrolling
				) { 
			currentListCategory = category;

			RelativeLayout listContainer;
			
			LinearLayout container_layout = holder.root;

			if (container_layout == null) {
				return null;
			}

			HorizontalListView listview;
			BaseAdapter feedListAdapter = null;
			
			
			ListItemClickListener onItemClickListener = new ListItemClickListener( mCode, category);

			if( boardListView.containsKey(channelName) )
			{
				
				listContainer = boardListView.get(channelName);
				listview = getListContainerHolder(listContainer).listview;
				
				
				// The rebuild happens only on the change from scrolling to idle. Calls made while
				// still scrolling, or for sections already built with data, only refresh the
				// separator.
				if(getListContainerHolder(listContainer).isScrolling == true && is_scrolling == false){
					
					if(listview != null && listview.getAdapter() instanceof FeedBoardUtils.ChannelsListAdapter)
					{
						( (FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).releaseImageLoader();
					}
					getListContainerHolder(listContainer).isScrolling = false;

					feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);


					if (listview != null) {

						listview.setAdapter(feedListAdapter);
							
						feedListAdapter.notifyDataSetChanged();

						listview.invalidate();
					}
					// An empty list here starts ReaderStreamAsync, which posts the read message
					// for this channel.
					if (feedList.isEmpty()) {
						if ( Build.VERSION.SDK_INT >= 11) {
							new ReaderStreamAsync( category, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new ReaderStreamAsync(category, channelName).execute();
						}
					}else
					{
						getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);	
					}
				}


				if( is_scrolling == true &&  feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter ){
					( (FeedBoardUtils.ChannelsListAdapter) feedListAdapter).suspendImageLoader();
				}

				View separatorView = mBoadUtils.setHomeMixedSeparatorLayout(
						container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);


				if (hideSeparator) {
					separatorView.setVisibility(View.GONE);
				} else {
					separatorView.setVisibility(View.VISIBLE);
				}
				
				getListContainerHolder(listContainer).separatorView = separatorView;
				
				feedSectionViewList.put(channelName, container_layout);

			}else{
				
				listContainer = createListContainer(channelName);

				listview = getListContainerHolder(listContainer).listview;

				// Handing msgHandler to the list view lets it post events back to this fragment.
				if( listview != null )
					listview.setAtHandler(msgHandler);

				// The placeholder adapter has no articles, so rows stay light while scrolling
				// until the idle handler requests a rebind.
				if( is_scrolling ){ // suspend all pending image loading task
					feedListAdapter = mBoadUtils.getChannelsAdapter(
							new ArrayList<HashMap<String, String>>(), mCode, category, channelName);
					
					
					getListContainerHolder(listContainer).isScrolling = true;
					getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
					if( feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter ){
						( (FeedBoardUtils.ChannelsListAdapter ) feedListAdapter).suspendImageLoader();
					}
				}
				else{
					feedListAdapter = mBoadUtils.getChannelsAdapter(feedList, mCode, category, channelName);
					
					if( ! feedList.isEmpty() ){
						getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
						getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
						if(listview != null)
							listview.setVisibility(View.VISIBLE);
					}
					else{
						
						getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);

						if ( Build.VERSION.SDK_INT >= 11) {
							new ReaderStreamAsync( category, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new ReaderStreamAsync(category, channelName).execute();
						}
					}
					
					// Image loading is released for sections built outside scrolling.
					if( feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter ){
						( (FeedBoardUtils.ChannelsListAdapter) feedListAdapter	).releaseImageLoader();
					}
				}
				
				if(listview != null)
				{	
					listview.setName(channelName);
					listview.setCode(mCode);
					listview.setCategory(category);
					listview.setAdapter(feedListAdapter);
					listview.setOnTouchListener(otL);
					listview.setTag( "data_view_" + channelName );
					listview.setOnItemClickListener(onItemClickListener);
					feedListAdapter.notifyDataSetChanged();
					
					listview.invalidate();
				}

				
				if( listContainer == null )
					listContainer = createListContainer(channelName);
				
				// The separator header shows the name, link, category and article count, and wires
				// its buttons to updateListener and sectionMenuListener.
				View separatorView = mBoadUtils.setHomeMixedSeparatorLayout(
						container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);


				if (hideSeparator) {
					separatorView.setVisibility(View.GONE);
				} else {
					separatorView.setVisibility(View.VISIBLE);
				}
				
				
				container_layout.setTag(channelName + "_container_layout");
				getListContainerHolder(listContainer).separatorView = separatorView;
				
				// The layout's position is the number of sections registered before it, so the
				// first channel gets 0.
				HashMap<String, Object> orderEntry = new HashMap<String, Object>();
				orderEntry.put("name", channelName);
				orderEntry.put("pos", feedSectionViewList.size() );
				feedSectionViewList.put(channelName, container_layout);
				boardListView.put( channelName, listContainer );
				
				// A channel that Settings reports as due in channelsList gets an update request
				// queued as soon as its section is first created.
				if( mSettings.shlouldUpdateChannelFromList(channelsList, channelName) == true )
				{
					
					CountryFeed cfeed = mSettings.getChannelByName(mCode, channelName);
					
					if( cfeed != null )
					{
						Message msg = msgHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("MSG_ID", Messages.MSG_UPDATE_SINGLE_FEED);
						b.putString("feed_name", cfeed.getName());
						b.putString("feed_url", cfeed.getUrl());
						b.putString("feed_category", cfeed.getCategory());
						b.putString("hash", cfeed.getHash());
						msg.setData(b);
						msgHandler.sendMessage(msg);
					}
				}
			}
			return listContainer;
		}
		
		
		/**
		 * Opens an article. The tapped entry is marked read, stamped with the list view's code,
		 * name and category, and passed to FeedActivity together with the section's whole list and
		 * the position; the listener's own code and category are sent as extras. A list view
		 * holding another adapter type is ignored.
		 */
		private class ListItemClickListener implements
		AdapterView.OnItemClickListener {
			private String m_code;
			private String m_category;

			public ListItemClickListener(String code, String category) {
				m_code = code;
				m_category = category;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				HorizontalListView me = (HorizontalListView)parent ;
				HashMap<String, String> feed;
				try{
					feed = ((FeedBoardUtils.ChannelsListAdapter) me
						.getAdapter()).getFeed(position);
				}catch(ClassCastException e){
					return;
				}

				HashMap<String, String> entry = feed;


				FeedBoardUtils.ChannelsListAdapter adapter = (FeedBoardUtils.ChannelsListAdapter) me.getAdapter();
				ArrayList<HashMap<String, String>> feedList = adapter.getFeedist();
				lastAdapter = (BaseAdapter) me.getAdapter();
				
				adapter.markAsRead(position);
				
				if (entry != null) {

						String name = me.getName();
						String code = me.getCode();
						String category = me.getCategory();
						
						// These puts change the entry map itself, so the entry held in feedList
						// carries the same keys when it is sent.
						entry.put("code", code);
						entry.put("name", name);
						entry.put("category", category);

						Bundle b = new Bundle();
						b.putString("code", m_code);
						b.putString("category", m_category);
						b.putInt("position", position);
						b.putSerializable("feed_entry", entry);
						b.putSerializable("feed_list", feedList);

						Intent intent = new Intent();
						intent.setClass(getActivity(),
								FeedActivity.class);
						intent.putExtras(b);

						startActivity(intent);
						getActivity().overridePendingTransition(
								android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		}
		
		/**
		 * Per-section state stored as the container's tag. isScrolling means the section was built
		 * with a placeholder during scrolling; updateFailed means it is showing an error, so idle
		 * scrolling does not rebind it.
		 */
		public static class ChannelListHolder{
			HorizontalListView listview;
			ProgressBar progessBar;
			TextView textMsg;
			public String name;
			boolean isScrolling;
			boolean updateFailed;
			View separatorView;
		}
		
		
		/**
		 * Builds the adapter of the channel list and hooks the scroll listener on the list view.
		 */
	    public BaseAdapter getChannelListAdapter( ListView lv, ArrayList<HashMap<String, Object>> cList)
	    {
	    	if( lv != null )
	    		lv.setOnScrollListener(listScrollListener);
	    	
	        // mContext is assigned in onCreateView, so the adapter built here gets a usable
	        // context only after that call.
	        return new ChannelListAdapter(mContext, cList, this);
	    }

		@Override
		public void setCategory(String category) {
			
			
		}

		@Override
		public void setCode(String code) {
			
		}

		/**
		 * Gives FeedBoard users the same handler that all board messages go through.
		 */
		@Override
		public Handler getHandler() {
			
			return msgHandler;
		}

		/**
		 * Reports the outer list's drag or fling state as tracked by listScrollListener.
		 */
		@Override
		public boolean isChannelListScrolling() {
			
			return isScrolling;
		}

		/**
		 * Returns the category from the arguments, or Home when none was given.
		 */
		@Override
		public String getCategory() {
			
			return mCategory;
		}

		@Override
		public void updateLaunchCount() {
			mLaunchCount +=1;
			
		}
}
