/*
 * Shows a vertical list of news channel sections, each holding a horizontal strip of articles,
 * plus a headline cell above them, and keeps the strips filled from stored settings and from feed
 * downloads. Lifecycle callbacks and background tasks talk to each other by posting Bundles
 * through msgHandler, keyed by "MSG_ID". Loading runs launchCategory, then CategoryLauncherAsync,
 * then loadLocaleChannels, which installs the ChannelListAdapter over categoriesOnBoard;
 * launchFeedHeader follows. As the adapter binds rows, addFeedListToBoard builds or reuses one
 * container per channel name. Those containers live in boardListView and feedSectionViewList, and
 * SingleFeedReaderAsync or AppendFeedListAsync later refresh their adapters.
 */
package com.sellenor.africanews.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.LibFeedActivity;
import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.SettingsActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.ChannelListAdapter;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.sellenor.africanews.viewutils.HorizontalListView;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements FeedBoard, and it is this object that getChannelListAdapter hands to each
 * ChannelListAdapter, so the adapter's row binding comes back into addFeedListToBoard and
 * isChannelListScrolling here.
 */
public class LibVerticalChannelsFragment extends Fragment implements FeedBoard{
	/**
	 * Defaults used when no arguments are given; onCreate lower-cases both incoming values and
	 * maps a code of "a1" to "a00".
	 */
	private String mCategory = "news";
    private String mCode="a00";
    private String mName="";
    private String mIntId;
    private int mLayoutView=-1;
    private Context mContext;

	private View rootView;
    private String feed_key = mCode+"_"+mCategory;
    private static final String TAG = LibVerticalChannelsFragment.class.getName();
    HashMap<String, Object> mMedia;
    
	ListView mListView;
    BaseAdapter mChannelsAdapter;
    public FeedManager fm;
    ProgressBar loadingRadio;
    public static ProgressDialog progressDialog;
    
    Typeface tf,tf_bold;
    FeedBoardUtils mBoadUtils;
    View.OnTouchListener otL,otB;
	FeedReader mFeedReader;
    
    
    /**
     * Filled by launchFeedLecture from the home board of mCode; each entry needs "url", "name",
     * "category", "hash" and a Date under "lastUpdate".
     */
    ArrayList<HashMap<String, Object>> mFeedList=null;
	LayoutInflater mInflater=null;
	ViewGroup mContainer=null;
	Settings mSettings=null;
	/**
	 * Static, so it is shared by every instance of this fragment. It holds the channel names whose
	 * SingleFeedReaderAsync is running: the name is added in onPreExecute and removed in
	 * onPostExecute. The handler checks it so the same name is never downloaded twice at once.
	 */
	static ArrayList<String> ChannelInDownload = new ArrayList<String>();
	
	View loadingView=null, emptyView=null;
	
	feedReaderAsync as_feed_reader=null;
	BaseAdapter lastAdapter=null;
	boolean headLineAdded=false;
	boolean isHidden=false;
	boolean isScrolling=false;
	/**
	 * Set by sectionMenuListener just before the section popup opens and read by
	 * sectionMenuItemListener when an item is picked.
	 */
	CountryFeed selectedSectionMenuFeed=null;
	String currentListCategory=null;
	boolean hideSeparator=false;
	

	/**
	 * Backing list of the ChannelListAdapter. Each entry is a map with at least "name", "category"
	 * and a "feeds" list. Several methods refill it in place so the adapter keeps pointing at the
	 * same object.
	 */
	ArrayList<HashMap<String, Object>> categoriesOnBoard=null;
	/**
	 * Channel list for mCode, filled by CategoryLauncherAsync and SingleFeedReaderAsync;
	 * addFeedListToBoard hands it to shlouldUpdateChannelFromList to decide whether a new section
	 * needs an update.
	 */
	List<CountryFeed> channelsList=null;
	View headerView=null, headerViewRoot=null;

	ImageLoader mImageLoader=null;
	
	/**
	 * Bumped by every onHiddenChanged call. It stays at zero until the first call, which keeps
	 * that first call from reloading the header.
	 */
	int mLaunchCount=0;
	HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<String, ArrayList<HashMap<String, String>>>();
	ArrayList<HashMap<String, Object>> feedSectionViewOrder= new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps a channel name to the LinearLayout root of its row. Being a LinkedHashMap, iteration
	 * follows the order in which names were first put in.
	 */
	LinkedHashMap<String, LinearLayout> feedSectionViewList= new LinkedHashMap<String, LinearLayout>();
	/**
	 * Maps a channel name to its list container. Each container's tag is a ChannelListHolder,
	 * created by createListContainer; there is at most one container per name.
	 */
	HashMap<String, RelativeLayout> boardListView= new HashMap<String, RelativeLayout>();

	ArrayList<HashMap<String, String>> mArticlesList;
	feedReaderAsync fra=null;
	
	SimpleAdapter mListViewAdapter=null;

	ImageView imBuffer=null;
	View markerView;
	/**
	 * Channel groups for mCode and mCategory. It is saved in onSaveInstanceState when non-empty,
	 * and a non-empty value makes CategoryLauncherAsync skip reloading from settings.
	 */
	ArrayList<HashMap<String, Object>> localeFeedGroups=null;

	/**
	 * Sends the overflow submenu's items through onOptionsItemSelected, so both menus share one
	 * dispatch.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener=new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
		
	};
	
	/**
	 * Applies a section popup action to selectedSectionMenuFeed, the channel chosen last in
	 * sectionMenuListener.
	 */
	PopupMenu.OnMenuItemClickListener sectionMenuItemListener=new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			// A tap on a section whose channel lookup failed leaves this null; the item is then
			// consumed without effect.
			if (selectedSectionMenuFeed==null) return true;

			int id=item.getItemId();
			if(id==R.id.sm_mark_as_read){
				// Stored read flags change first, then refreshSection reloads the stored articles
				// into the strip so it redraws with the new state.
				mSettings.markAllAsRead(selectedSectionMenuFeed);
				
				refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
			}else if(id==R.id.sm_mark_as_unread){
				mSettings.markAllAsUnRead(selectedSectionMenuFeed);
				refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());

			}else if(id==R.id.sm_share){
				// Shares the channel's feed URL, with a text built from the channel name and a
				// string resource, through the generic share helper.
				mBoadUtils.shareGeneric(getActivity(), selectedSectionMenuFeed.getUrl(), "\u00ef\u00bf\u00bd"+selectedSectionMenuFeed.getName()
						+"\u00ef\u00bf\u00bd"+" "+getString(R.string.feed_link), getString(R.string.share_using_text));
			}else if(id==R.id.sm_delete){
				// The channel is deleted from settings before it is dropped from
				// categoriesOnBoard, so a later reload from settings cannot bring the row back.
				mSettings.deleteCountry(selectedSectionMenuFeed);
				
				removeFeedListViewFromBoard(selectedSectionMenuFeed.getName());
			}
			
			return true;
		}
		
	};

	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that creates the
	 * fragment. Every sender puts the message kind under "MSG_ID" and fills only the keys that
	 * case needs; the other keys come back as null, or 0 for the ints.
	 */
	final Handler msgHandler = new Handler(){

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");
			String name = msg.getData().getString("feed_name");
			String url = msg.getData().getString("feed_url");
			String cat = msg.getData().getString("feed_category");
			String hash = msg.getData().getString("hash");
			int offset = msg.getData().getInt("feed_offset");
			String code = msg.getData().getString("code");
			String position = msg.getData().getString("feed_position");

			switch (msg_id) {
			case Messages.MSG_LAUNCH_FEED_CATEGORY:
				launchCategory();
				break;
			case Messages.MSG_READ_SINGLE_FEED:
				// Needs a non-null name, URL and category, and skips names already downloading.
				// The check on ChannelInDownload runs before the null checks, which is harmless
				// because ArrayList.contains accepts null.
				if(!ChannelInDownload.contains(name)&&(name!=null)&&(url!=null)&&(cat!=null)){
					// Puts an empty placeholder entry on the board, so the section row shows (with
					// its loader) before any article arrives.
					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
					// From Honeycomb on, the thread-pool executor lets several channel downloads
					// run side by side instead of queueing on the serial default executor.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Inside the anonymous Handler, this is msgHandler itself, so the task's
						// completion message comes back to this switch.
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
					refreshBoard();
				}
				break;
			case Messages.MSG_UPDATE_SINGLE_FEED:
				// Unlike a first read, an update does not check for nulls; a null or empty URL
				// just makes SingleFeedReaderAsync skip the network read.
				if(!ChannelInDownload.contains(name)){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
				}
				break;
			// Empty sections and new feeds fall through to the same handling: place the section,
			// make sure the adapter exists, then download.
			case Messages.MSG_ADD_EMPTY_SECTION: // feed list empty
			case Messages.MSG_ADD_NEW_FEED:
				if(!ChannelInDownload.contains(name)&&(name!=null)&&(url!=null)&&(cat!=null)){
					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
					// mChannelsAdapter is only ever assigned from getChannelListAdapter, so the
					// cast holds; null means the board list has not been built yet.
					ChannelListAdapter adapter= (ChannelListAdapter) mChannelsAdapter;
					if(adapter==null){
						mChannelsAdapter = getChannelListAdapter(mListView,categoriesOnBoard);
						mListView.setAdapter(mChannelsAdapter);
					}else{
						adapter.setChannelsList(categoriesOnBoard);
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
					refreshBoard();
				}
				break;
			case Messages.MSG_HIDE_FEED_LOADER:
				if(name!=null){
					mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(name),name);
				}
				break;
			case Messages.MSG_SHOW_FEED_EMPTY:
				showEmptyView();
				break;
			case Messages.MSG_REFRESH_LIST_INITIAL:
				launchCategory();
				break;
			case Messages.MSG_REFRESH_LIST:
				refreshLocaleChannels();
				break;
			case Messages.MSG_REMOVE_FROM_LIST:
				// The force flag has no effect on the result; both overloads end in the same
				// removal.
				if(name!=null){
					removeFeedListViewFromBoard(name, true);
				}
				break;
			case Messages.MSG_LIST_AT_END:
				// A strip that has scrolled to its end needs a non-empty code and category; the
				// offset it sends becomes AppendFeedListAsync's starting position.
				if((code!=null)&&(cat!=null)&&(name!=null)&&(!code.equals(""))&&(!cat.equals(""))){
					// Uses plain execute, so appends queue on the default serial executor, behind
					// one another.
					new AppendFeedListAsync(code, cat, name, offset).execute();
				}
				break;
			case Messages.MSG_GET_NEXT_HOME_CANDIDATE:
				getHomeNextCandidate(name, cat);
				break;
			case Messages.MSG_LOAD_LOCAL_GROUP:
				loadLocaleChannels();
				break;
			case Messages.MSG_INVALIDATE_LIST:
				refreshBoard();
				break;
			case Messages.MSG_LAUNCH_CATEGORY:
				new CategoryLauncherAsync().execute();
				break;
			case Messages.MSG_LAUNCH_HEADER_FEED:
				loadHeaderFeeds();
				break;
			case Messages.MSG_LAUNCH_DB_UPDATE:
				doDbUpdate();
				break;
			case Messages.MSG_SHOW_AS_READ:
				// The position arrives as a String and is parsed with Integer.parseInt inside
				// updateReadFeedInSection.
				updateReadFeedInSection(name, position);
				break;
			case Messages.MSG_SHOW_SECTION_MENU:
				if(name!=null){
					name.equals("");
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The empty background step is only a round trip through the AsyncTask machinery.
	 * onPostExecute then posts MSG_LAUNCH_FEED_CATEGORY on the main thread, which calls
	 * launchCategory, but only while the fragment is still added.
	 */
	public void sendInitSignal(){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(isAdded()){
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_LAUNCH_FEED_CATEGORY);
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Clears the headline before loading and then either fills it from getHeadlineFeed for mCode
	 * and mCategory or hides the whole header.
	 */
	private void loadHeaderFeeds(){
		// The task is built and started here.
		new AsyncTask<Void, Void, Void>(){
			HashMap<String, String> headline_data_1=null;

			@Override
			protected Void doInBackground(Void... params) {
				// Made before onPostExecute runs, because loadFeedInHeaderCell uses mImageLoader
				// for the favicon. Each call replaces the loader.
				mImageLoader= new ImageLoader(mContext);
				headline_data_1= mBoadUtils.getHeadlineFeed(mCode, mCategory, null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				headerView.findViewById(R.id.headline_left).setVisibility(View.GONE);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				View left_view_container= headerView.findViewById(R.id.container_left);
				View left_view= headerView.findViewById(R.id.headline_left);
				if((headline_data_1!=null)&&(!headline_data_1.isEmpty())){
					loadFeedInHeaderCell(left_view, headline_data_1);
					left_view.setVisibility(View.VISIBLE);
					// Weight 0 with WRAP_CONTENT width makes the left container size to its
					// content instead of sharing space by weight.
					LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.weight=0f;
					left_view_container.setLayoutParams(params);
				}else{
					// No headline data hides both the detached header view inside the ListView and
					// its original inflated root.
					headerViewRoot.setVisibility(View.GONE);
					headerView.setVisibility(View.GONE);
					left_view.setVisibility(View.GONE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Ignores force and only filters out a null name before calling the one-argument removal.
	 */
	void removeFeedListViewFromBoard(String channelName, boolean force){
		if(channelName==null){
			return;
		}

		removeFeedListViewFromBoard(channelName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as rootView, headerViewRoot and
		// localeFeedGroups across configuration changes. That is why onCreateView checks them for
		// null before inflating again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if(getArguments()!=null){
			// The arguments must carry "feed_category" and "feed_code"; toLowerCase would throw on
			// a missing value.
			mCategory=getArguments().getString("feed_category").toLowerCase();
			mCode=getArguments().getString("feed_code").toLowerCase();
	        if(mCode.equals("a1")){
	        	mCode="a00";
	        }
	        mName=getArguments().getString("feed_name");
	        if(getArguments().containsKey("int_id")){
	        	mIntId=getArguments().getString("int_id").toLowerCase();
	        }
	        if(getArguments().containsKey("layout_view")){
	        	mLayoutView=getArguments().getInt("layout_view");
	        }
		}
	
	
		if(savedInstanceState != null) {
			// A restored list makes onCreateView skip the first-run database check and go straight
			// to launchCategory.
			localeFeedGroups = (ArrayList<HashMap<String, Object>>)savedInstanceState.getSerializable("localeFeedGroups");
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mInflater=inflater;
		mContainer=container;
		mContext=getActivity();
		// Saved state takes precedence over the arguments for code and category.
		// onSaveInstanceState here writes neither "int_id" nor "layout_view", so those two
		// branches only see keys written elsewhere.
		if(savedInstanceState!=null){
			mCategory=savedInstanceState.getString("feed_category");
            mCode=savedInstanceState.getString("feed_code");
            if(savedInstanceState.containsKey("int_id")){
            	mIntId=savedInstanceState.getString("int_id").toLowerCase();
            }
            if(savedInstanceState.containsKey("layout_view")){
            	mLayoutView=savedInstanceState.getInt("layout_view");
            }
		}
		
		// The helpers are rebuilt on every view creation so they are tied to the current activity
		// and not a destroyed one.
		mSettings= new Settings(getActivity());
		mBoadUtils= new FeedBoardUtils(getActivity());
		mFeedReader= new FeedReader(getActivity());
		fm= new FeedManager(getActivity());

		// A retained instance keeps its previous rootView, so it is only inflated on the first
		// call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_channelslist, container, false);
		}
		loadingView=rootView.findViewById(R.id.loadingBox);
		emptyView=rootView.findViewById(R.id.emptyBox);
		markerView=rootView.findViewById(R.id.page_marker);

		mListView = (ListView) rootView.findViewById(R.id.channels_list);

		// Header and footer are added only once per instance, because headerViewRoot survives
		// retention; adding them on every view creation would stack up duplicate header rows.
		if(headerViewRoot==null){
			headerViewRoot=inflater.inflate(R.layout.header_feedcell,null, false);

			View  footerView=inflater.inflate(R.layout.footer_feedcell,null, false);
			headerView=headerViewRoot.findViewById(R.id.headline_container);
			((ViewGroup)headerViewRoot).removeView(headerView);
			mListView.addHeaderView(headerView);
			mListView.addFooterView(footerView);
		}
		// The ListView shows the loading box whenever it has no adapter or no rows.
		mListView.setEmptyView(loadingView);
		
		// Both faces come from the app's assets; only tf_bold's style flag is used later, in the
		// headline span.
		tf= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Light.ttf");
		tf_bold=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Regular.ttf");
				
		otL=mBoadUtils.initListviewOntouchListener();
		otB=mBoadUtils.initImageButtonOntouchListener();
		
		// A fresh board list for each view, which loadLocaleChannels then appends to.
		categoriesOnBoard= new ArrayList<HashMap<String, Object>>();
		setHasOptionsMenu(true);

		// On a first start with an empty media database for this context, channels come through
		// doDbUpdate; otherwise the board is built from what is already stored.
		if(localeFeedGroups==null){
			if(MainActivity.getLibMediaDB(mContext).isEmpty()) {
				doDbUpdate();
			}else{
				launchCategory();

			}
			AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			headLineAdded=false;
		}
		else{
			launchCategory();

		}
		return rootView;
	}
	


	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.channel_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        
        int id = item.getItemId();
	    
        if(id==R.id.action_reload){

		}else if(id==R.id.ic_action_shuffle_dark){
			Bundle b =new Bundle();
	    	b.putString("feed_category", getFeedCategory());
			b.putString("feed_code", getFeedCode());

			Intent intent = new Intent();
			intent.setClass(getActivity(), ShuffleActivity.class);
			
			intent.putExtras(b);
			startActivity(intent);
	    	getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        	
        }else if(id==R.id.action_search){
			launchFeedFinder();
	     } else if (id == R.id.action_submenu) {
	    	 // The submenu popup anchors to the toolbar view of the submenu action, looked up in
	    	 // the activity.
	    	 submenu(getActivity().findViewById(R.id.action_submenu));
	     }  else if(id == R.id.action_share){
	        mBoadUtils.shareGeneric(getActivity(), Config.APP_LINK, getString(R.string.share_app_store_text)+" \u00ef\u00bf\u00bd"+getString(R.string.app_name)
					+"\u00ef\u00bf\u00bd "+getString(R.string.for_android), getString(R.string.share_app_text));	
	    }else if(id ==R.id.action_settings){
			launchSettings();
		}else if(id ==R.id.action_toggle_separator){
			toggleSectionSeparators();
		}

	    // The result of the superclass call is returned in every case, so none of these items is
	    // reported as consumed here.
	    return super.onOptionsItemSelected(item);
	}
	private void submenu(View v) {
		mBoadUtils.showSectionMenu(v,R.menu.channels_submenu, subMenuItemListener);

		
	}
	/**
	 * Opens feed selection for the local code with an empty category.
	 */
	private void launchFeedFinder() {
		Bundle b =new Bundle();
		b.putString("code", Config.LOCAL_CODE);
		b.putString("category", "");

		Intent intent = new Intent();
		intent.setClass(getActivity(), FeedSelectionActivity.class);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}
	
	private void launchSettings(){
		Bundle b =new Bundle();
		b.putString("feed_code", Config.LOCAL_CODE);
		b.putString("feed_category", "settings");
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingsActivity.class);
		intent.putExtras(b);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
		
	/**
	 * Fills one headline cell from a feed map with the keys "image" (a file path), "name", "link",
	 * "pubdate", "title" and "description". "title" must be non-null, and mImageLoader must exist
	 * whenever "link" is set and the cell has a favicon view.
	 */
	public void loadFeedInHeaderCell(View root, final HashMap<String, String> feed) {
		if(root==null){
			return;
		}
		if (feed.isEmpty()) {
			return;
		}
		ImageButton imageBt = (ImageButton) root.findViewById(R.id.headline_image);

		TextView headline_text = (TextView) root.findViewById(R.id.headline_title);
		TextView date_text = (TextView) root.findViewById(R.id.date);
                
		ImageView fav_icon = (ImageView) root.findViewById(R.id.favIcon);

		String hl_img = feed.get("image");
		final String name = feed.get("name");
		String link =feed.get("link");
		// decodeFile returns null for a missing or undecodable path, and a null bitmap switches
		// the cell to the text-only styling below.
		Bitmap bmp = BitmapFactory.decodeFile(hl_img);
		if (bmp != null) {
			imageBt.setImageBitmap(bmp);
			imageBt.setVisibility(View.VISIBLE);

		}

		// PrettyTime turns the parsed date into relative text such as "3 hours ago". When
		// DateParser returns null, the raw pubdate string is shown as it is.
		PrettyTime ptime = new PrettyTime();
		String pubDate = feed.get("pubdate");
		if (pubDate != null && !pubDate.equals("")) {
			Date odate = DateParser.parseDate(pubDate);

				String newtime = pubDate;
				if (odate != null) {
					newtime = ptime.format(odate);
				}
			
			
			date_text.setText(newtime);
		}
		if (link != null && !link.equals("")) {

			String s= feed.get("image");
			if(fav_icon!=null){
				// The view's tag holds the same hash that is passed to DisplayFavicon for this
				// link, tying the image view to the request.
				String tag=Utils.getFaviconUrlHash(link);
				fav_icon.setTag(tag);
				mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link), fav_icon,tag);
			}
		}

			// A tap opens LibFeedActivity on this single entry at position 0, passing the
			// fragment's code, category, layout and id.
			imageBt.setOnClickListener(new View.OnClickListener() {

					
					@Override
					public void onClick(View v) {
						Bundle b =new Bundle();
						b.putString("code", mCode);
						b.putString("category", mCategory);
						b.putString("name", name);
						b.putSerializable("feed_entry", feed);
						b.putInt("position", 0);
						b.putInt("rootView", 0);
						b.putInt("LayoutView", mLayoutView);
				        b.putString("IntId", mIntId);

						Intent intent = new Intent();
						
						intent.setClass(getActivity(), LibFeedActivity.class);
						
						intent.putExtras(b);
						startActivity(intent);
					}
				});
			

		// Without an image, the cell becomes a text card: white text area, gray surround,
		// separator shown, and up to 10 lines of 11sp text.
		if(bmp==null){
			RelativeLayout content= (RelativeLayout) root.findViewById(R.id.context);
			RelativeLayout source_content= (RelativeLayout) root.findViewById(R.id.source_content);
			content.setBackgroundColor(Color.parseColor("#f4f4f4"));
			source_content.setBackgroundColor(Color.WHITE);
			content.setGravity(Gravity.TOP);
			View sep=root.findViewById(R.id.separator);
			sep.setVisibility(View.VISIBLE);
			imageBt.setVisibility(View.GONE);
			headline_text.setTextColor(Color.parseColor("#000000"));
			headline_text.setBackgroundColor(Color.WHITE);

			date_text.setTextColor(Color.parseColor("#6a6a6a"));
			headline_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
			headline_text.setLines(10);
			headline_text.setMaxLines(10);


		}
		
			
			// Jsoup strips any markup from the title and description so only their text goes into
			// the HTML built below.
			String title = Jsoup.parse(feed.get("title").trim()).text();

			String desc = feed.get("description");
			if (desc == null) {
				desc = "";
			}
			desc = Jsoup.parse(desc.trim()).text();

			// The title goes in bold, followed by a period and two line breaks, then the
			// description. The spans then cover the first title.length() characters; for the title
			// "Rain" that is characters 0 to 4 of "Rain.\n\n…".
			String hl_text = "<b>" + title + "</b>.<br><br>" + desc;
			headline_text.setText(Html.fromHtml(hl_text));
			SpannableString spannablecontent = new SpannableString(
					headline_text.getText()); 
			// Applies the style flag of the Regular asset face as a StyleSpan plus a 1.1x size,
			// not the typeface itself.
			spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0,
					title.length(), 0);
			spannablecontent.setSpan(new RelativeSizeSpan(1.1f), 0, title.length(),
					0);
			headline_text.setText(spannablecontent);
		
		

	}
	
	
	/**
	 * Placed at the front of the queue so the category launch runs before any message already
	 * pending.
	 */
	public void launchCategory(){
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID",Messages.MSG_LAUNCH_CATEGORY );
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);		
	}
	
	/**
	 * Also jumps the queue; the handler runs doDbUpdate for it.
	 */
	public void launchDBUpdate(){
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID",Messages.MSG_LAUNCH_DB_UPDATE );
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);		
	}
	
	/**
	 * Jumps the queue too; the handler answers with loadHeaderFeeds.
	 */
	public void launchFeedHeader(){
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID",Messages.MSG_LAUNCH_HEADER_FEED );
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void setCategory(String category) {

	}

	@Override
	public void setCode(String code) {
	}

	/**
	 * Only a visible fragment reloads. The flag is cleared before the reload so a second resume
	 * does not repeat it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!isHidden){
		mSettings= new Settings(getActivity());

		if(mSettings.shouldReloadFeedBoard()){
			mSettings.setReloadFeedBoard(false);
			clearFeedBord();
			loadFeedSectionOnRootLayout();

		}

		}
	
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		isHidden=hidden;
		// The first call sees a count of 0 and skips the header reload. For example, a fragment
		// hidden and shown again gets counts 0 then 1, so only the show reloads the headline.
		if((mLaunchCount>0)&&(!hidden)){
			loadHeaderFeeds();

		}
		updateLaunchCount();


	}

	/**
	 * localeFeedGroups is saved only when non-empty, so an empty board is rebuilt from scratch
	 * after a restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle  outState ){
         super.onSaveInstanceState(outState);
         if((localeFeedGroups!=null)&&(!localeFeedGroups.isEmpty())){
        	 outState.putSerializable("localeFeedGroups", localeFeedGroups);
         }
         outState.putString("feed_code",mCode);
         outState.putString("feed_category",mCategory);
         outState.putString("feed_name",mName);

	}
	
	/**
	 * Needs mChannelsAdapter, when set, to be a ChannelListAdapter and localeFeedGroups to be
	 * non-null. The board list is refilled in place, so the adapter keeps the same list object.
	 */
	private void loadFeedSectionOnRootLayout(){
    	// Replaces localeFeedGroups with the stored groups, then refills categoriesOnBoard in
    	// place so an existing ChannelListAdapter sees the new rows without being replaced.
    	localeFeedGroups= mSettings.getChannelsFromCategory(mCode, mCategory);
        	
    	categoriesOnBoard.clear();
    	for(HashMap<String, Object> feed:localeFeedGroups){
    		categoriesOnBoard.add(feed);
    	}
    	ChannelListAdapter adapter= ((ChannelListAdapter)mChannelsAdapter);
    	if(adapter==null){
    		mChannelsAdapter = getChannelListAdapter(mListView,categoriesOnBoard);
    		mListView.setAdapter(mChannelsAdapter);
    	}else{
    		adapter.setChannelsList(categoriesOnBoard);
    	}
    	refreshBoard();

	}
	
	/**
	 * Flips separator visibility for every section. The rows pick up the new value when the
	 * adapter rebinds them through addFeedListToBoard.
	 */
	private void toggleSectionSeparators(){
		hideSeparator=!hideSeparator;
    	mChannelsAdapter.notifyDataSetChanged();
    	mListView.invalidate();

    	
	}

	private void clearFeedBord(){
	}
	
	@Override
	public void updateLaunchCount(){
		mLaunchCount++;
	}
	
	/**
	 * Goes online only when no channels are stored for mCode and mCategory; otherwise it goes
	 * straight to the category launch.
	 */
	@SuppressLint("NewApi")
	private void doDbUpdate(){

		ArrayList<HashMap<String, Object>> localeFeed = mSettings.getChannelsFromCategory(mCode, mCategory);
		if((localeFeed==null)||(localeFeed.isEmpty())){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            // The online fetch shows the loading box and ends by calling launchCategory
		            // when it gets a result.
		            new updateChannelsOnline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
		        } else {
		            new updateChannelsOnline().execute();
		        }
			
		}else{
			launchCategory();
		}
		
	}
	
	/**
	 * Runs on a ReaderStreamAsync worker thread and does no view work itself. It only posts
	 * messages, so the board changes happen on the handler's thread. The entry needs "feedUrl",
	 * "name", "category" and "hash"; an empty entry posts MSG_SHOW_FEED_EMPTY instead. It returns
	 * 0 in every case.
	 */
	public int launchSingleStreamLecture(String category, String stream_name) {
		mFeedReader= new FeedReader(getActivity());

		mArticlesList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> entry = mBoadUtils.getFeedChannels(mCode,category, stream_name);
		if(!entry.isEmpty()){
			String url =entry.get("feedUrl");
			String name=entry.get("name");
			String cat=entry.get("category").toLowerCase();
			String hash=entry.get("hash");

			// The feed position is pushed under the fragment's mCategory, while the message
			// carries the entry's own lower-cased category.
			mSettings.pushFeedPosition(mCode, name,mCategory);

			Message msg = msgHandler.obtainMessage();
		    Bundle b = new Bundle();
		    b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
			b.putString("feed_name", name);
			b.putString("feed_url", url);
			b.putString("feed_category", cat);
			b.putString("hash", hash);

			msg.setData(b); 
			msgHandler.sendMessage(msg);
		    
		    
			
		}else{
			Message msg = msgHandler.obtainMessage();
		    Bundle b = new Bundle();
		    b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
		    msg.setData(b);
			msgHandler.sendMessage(msg);	
			
		}
		return 0;
	}
	
	
	/**
	 * Runs on the feedReaderAsync worker thread. For every home board feed that
	 * Utils.shouldUpdateChannel finds due, it posts a read message, or an update message when
	 * update is true. It returns how many feeds were listed, not how many were posted: five feeds
	 * with two due returns 5 and posts 2.
	 */
	public int launchFeedLecture(boolean update) {
		mArticlesList = new ArrayList<HashMap<String, String>>();
		
		mFeedList=mBoadUtils.getHomeBoardFeed(mCode);
		
		int count = 0;
		if(mFeedList==null){
			return count;
		}
		count=mFeedList.size();
		
		if (!mFeedList.isEmpty()) {
			for (HashMap<String, Object> entry : mFeedList) {
				String url = (String) entry.get("url");
				String name = (String) entry.get("name");
				// Each entry must have a non-null "category"; toLowerCase would throw on a missing
				// one.
				String cat = ((String) entry.get("category")).toLowerCase();
				String hash= (String) entry.get("hash");
		        Date lastUpdate= (Date) entry.get("lastUpdate");
		        

				if(Utils.shouldUpdateChannel(lastUpdate)){

					mSettings.pushFeedPosition(mCode, name,cat);
				
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();

					int msg_id=Messages.MSG_READ_SINGLE_FEED;
					if(update){
						msg_id=Messages.MSG_UPDATE_SINGLE_FEED;
					}
 		            b.putInt("MSG_ID", msg_id);
		        	
				    b.putString("feed_name", name);
					b.putString("feed_url", url);
					b.putString("feed_category", cat);
					b.putString("hash", hash);

					msg.setData(b);
				    // Message.setData keeps the Bundle reference, so this later putInt still turns
				    // the message into MSG_ADD_EMPTY_SECTION when nothing is stored for that
				    // channel yet.
				    if(mSettings.isFeedListEmpty(mCode, cat, name)){
					      b.putInt("MSG_ID", Messages.MSG_ADD_EMPTY_SECTION);
				    }
		        	
					msgHandler.sendMessage(msg);

				}				
			}
		}else{
					Message msg = msgHandler.obtainMessage();
				    Bundle b = new Bundle();
				    b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
					msg.setData(b);
					// An empty home board jumps the queue to show the empty view.
					msgHandler.sendMessageAtFrontOfQueue(msg);	
		}
	    return count;

	}

	
	@Override 
	public boolean isChannelListScrolling(){
		return isScrolling;
	}
	
	
	String getFeedCategory(){
		return mCategory;
	}
	
	String getFeedCode() {
		return mCode;
	}

	/**
	 * Hides the section's progress bar, shows the message and sets updateFailed. That flag stops
	 * the idle-scroll listener from refreshing this section. Names with no container are ignored.
	 */
	public void showEmptyChannelListOnBoard(String channelName, String msg){
		RelativeLayout listContainer= boardListView.get(channelName);
		if(listContainer!=null){
			getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
			getListContainerHolder(listContainer).textMsg.setText(msg);
			getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
			getListContainerHolder(listContainer).updateFailed=true;


		}
	}
	/**
	 * Same effect as showEmptyChannelListOnBoard; SingleFeedReaderAsync calls this one with either
	 * the no-feed or the connection error text.
	 */
	public void showChannelLoadingError(String channelName, String msg){
		RelativeLayout listContainer= boardListView.get(channelName);
		if(listContainer!=null){
			getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
			getListContainerHolder(listContainer).textMsg.setText(msg);
			getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
			getListContainerHolder(listContainer).updateFailed=true;

		}
	
	}
	
	private void getHomeNextCandidate(String name, String category){

	}

	@Override
	public Handler getHandler() {
		return msgHandler;
	}


	/**
	 * Tracks whether the vertical list is moving, which isChannelListScrolling exposes to the
	 * adapter. When scrolling stops, the adapter is notified once for each visible row whose
	 * section has not failed, so those rows are bound again in the idle state.
	 */
	AbsListView.OnScrollListener listScrollListener= new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				isScrolling=true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling=true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling=false;
				int count= view.getChildCount();
				for(int i=0; i<count; i++){
					View convertView=view.getChildAt(i);
					// Only rows built by ChannelListAdapter carry a ChannelHolder tag; views with
					// no tag are skipped.
					ChannelHolder holder =(ChannelHolder) convertView.getTag();
					if(holder!=null){
						final RelativeLayout listContainer= holder.listviewContainer;
						if(listContainer!=null){
							boolean updateFailed=getListContainerHolder(listContainer).updateFailed;
							if(!updateFailed){
								mChannelsAdapter.notifyDataSetChanged();

							}
						
						}
					}
				}
				break;
			}
				
		}
		
	};


	
	/**
	 * Inflates a section view and attaches a fresh ChannelListHolder as its tag. It does not
	 * register the container; callers put it into boardListView themselves.
	 */
	RelativeLayout createListContainer(String channelName){
		
		RelativeLayout listContainer=(RelativeLayout)mInflater.inflate(R.layout.channel_view,null);

		ChannelListHolder listHolder= new ChannelListHolder();
		listHolder.name=channelName;
		listHolder.listview=(HorizontalListView) listContainer.findViewById(R.id.feed_listview);
		listHolder.progessBar=(ProgressBar) listContainer.findViewById(R.id.progressBar1);
		listHolder.textMsg=(TextView) listContainer.findViewById(R.id.textMsg);
		listHolder.updateFailed=false;
		listHolder.isScrolling=false;
		listContainer.setTag(listHolder);
		
		return listContainer;
	}

	
	/**
	 * Returns null for a null container or for a tag of another type. Callers that read a field
	 * straight off the result need a container from boardListView.
	 */
	ChannelListHolder getListContainerHolder(RelativeLayout listContainer){
		ChannelListHolder holder=null;
		try{
		holder= (listContainer==null) ? null : (ChannelListHolder)listContainer.getTag();

		}catch(ClassCastException e){
			return null;
		}
		return holder;
		
	}
	
	
	/**
	 * The FeedBoard entry point for binding a section row. It returns null when the holder has no
	 * root layout. A name already in boardListView reuses its container; otherwise a container is
	 * created, filled and registered. Either way the row's separator is redrawn with the current
	 * article count and listeners.
	 */
	@Override
	@SuppressLint("NewApi")
	public RelativeLayout addFeedListToBoard(ChannelHolder holder,ArrayList<HashMap<String, String>> feedList,String channelName, String channelLink, String category, boolean is_scrolling){
		//This method adds a listview containing posts to the fragment.
		currentListCategory=category;
		RelativeLayout listContainer=null;
		LinearLayout container_layout = holder.root;
		
    	if(container_layout==null){
    		return null;
    	}
		// Built on every call but only attached to the list view in the new-container branch.
		ListItemClickListener onItemClickListener= new ListItemClickListener(mCode, category);
		HorizontalListView listview=null;
		BaseAdapter feedListAdapter=null;
		View separatorView;

		if(boardListView.containsKey(channelName)){

			listContainer=boardListView.get(channelName);
			listview = getListContainerHolder(listContainer).listview;
			feedListAdapter = (BaseAdapter) listview.getAdapter();
			
				// This branch completes the deferral from the scrolling branch below: a container
				// first built during a scroll only got an empty placeholder adapter. The first
				// call here with is_scrolling false rebuilds it from feedList. An empty feedList
				// triggers a download, and a non-empty one hides the loader and checks whether the
				// channel is due for an update.
				if(getListContainerHolder(listContainer).isScrolling && !is_scrolling){
					//in case we are transitioning from scrolling to idle
					if(feedListAdapter instanceof  FeedBoardUtils.ChannelsListAdapter){
						((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).releaseImageLoader();

					}
					getListContainerHolder(listContainer).isScrolling=false;
					feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
					listview.setAdapter(feedListAdapter);
					feedListAdapter.notifyDataSetChanged();
					listview.invalidate();
	    			if(feedList.isEmpty()){
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				            new ReaderStreamAsync(category,channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
				        } else {
				            new ReaderStreamAsync(category,channelName).execute();
				        }
	    			}else{
	    				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
	    				if(mSettings.shlouldUpdateChannel(mCode, category, channelName)){
			    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					            new ReaderStreamAsync(category,channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
					        } else {
					            new ReaderStreamAsync(category,channelName).execute();
					        }
	    				}
	    				
	    			}
	    		}
			
	    		// While the vertical list moves, image loading in this strip is suspended to keep
	    		// scrolling smooth.
	    		if(is_scrolling){
	    			if(feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter){
	    				((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).suspendImageLoader();
	    			}

	    		}
		
			
			separatorView = mBoadUtils.setChannelsSeparatorLayout(container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);

			if(hideSeparator){
				separatorView.setVisibility(View.GONE);
			}else{
				separatorView.setVisibility(View.VISIBLE);
			}
			getListContainerHolder(listContainer).separatorView=separatorView;
			// A recycled row may have a new root layout, so the name is mapped to the current one
			// again.
			feedSectionViewList.put(channelName, container_layout);
		}else{
			listContainer=createListContainer(channelName);
			listview = getListContainerHolder(listContainer).listview;
			listview.setAtHandler(msgHandler);
			// A container created during a scroll gets an empty adapter and a visible progress bar
			// and is marked isScrolling. A later call with is_scrolling false then rebuilds it
			// through the reuse branch above.
			if(is_scrolling){
				feedListAdapter= mBoadUtils.getChannelsAdapter(new ArrayList<HashMap<String,String>>(),mCode,category ,channelName);
				getListContainerHolder(listContainer).isScrolling=true;
				getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);

    			if(feedListAdapter instanceof  FeedBoardUtils.ChannelsListAdapter){
    				((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).suspendImageLoader();

    			}

			}else{
				feedListAdapter = mBoadUtils.getChannelsAdapter(feedList,mCode,category ,channelName);

				// The casts assume getChannelsAdapter returns a
				// FeedBoardUtils.ChannelsListAdapter.
				if(!feedList.isEmpty()){
		    			((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).setName(channelName);
		    			((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).setCode(mCode);
		    			((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).setCategory(category);

		    			getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
		    			getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
		    			listview.setVisibility(View.VISIBLE);
					} else {
						getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
		    			// An empty section fetches its stream in the background;
		    			// launchSingleStreamLecture then posts MSG_READ_SINGLE_FEED to download
		    			// the channel.
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				            new ReaderStreamAsync(category,channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
				        } else {
				            new ReaderStreamAsync(category,channelName).execute();
				        }
					}
	    			if(feedListAdapter instanceof  FeedBoardUtils.ChannelsListAdapter){
	    				((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).releaseImageLoader();
	    			}

			}
			
    			// The list view carries its channel's name, code and category so
    			// ListItemClickListener can read them back when an article is tapped.
    			listview.setName(channelName);
    			listview.setCode(mCode);
    			listview.setCategory(category);

			listview.setAdapter(feedListAdapter);
			listview.setOnTouchListener(otL);
			listview.setTag("data_view_"+channelName);
			listview.setOnItemClickListener(onItemClickListener);
			
			feedListAdapter.notifyDataSetChanged();
	        listview.invalidate();

			separatorView =mBoadUtils.setChannelsSeparatorLayout(container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);

			if(hideSeparator){
				separatorView.setVisibility(View.GONE);
			}else{
				separatorView.setVisibility(View.VISIBLE);
			}
			container_layout.setTag(channelName+"_container_layout");
			getListContainerHolder(listContainer).separatorView=separatorView;

    		HashMap<String, Object> orderEntry= new HashMap<String, Object>();
    		orderEntry.put("name", channelName);
    		orderEntry.put("pos", feedSectionViewList.size());
    		
    		// Once registered under its name, the container takes the reuse branch on every later
    		// bind.
    		feedSectionViewList.put(channelName, container_layout);
    		boardListView.put(channelName, listContainer);
			
			// A new section whose channel is due by channelsList gets an update message, built
			// from the stored CountryFeed, when that lookup succeeds.
			if(mSettings.shlouldUpdateChannelFromList(channelsList, channelName)){
				CountryFeed cfeed= mSettings.getChannelByName(mCode,channelName);
		    	if(cfeed!=null){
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
	 * Per-section state kept as the container's tag. updateFailed stops idle-scroll refreshes, and
	 * isScrolling marks a container still showing the placeholder adapter from a scrolling bind.
	 */
	public static class ChannelListHolder{
		HorizontalListView listview;
		View separatorView;
		ProgressBar progessBar;
		TextView textMsg;
		public String name;
		boolean updateFailed;
		boolean isScrolling;
	}

  /**
   * Returns null for names not on the board. Otherwise the strip's adapter is cast to
   * ChannelsListAdapter.
   */
  FeedBoardUtils.ChannelsListAdapter getChannelAdapter(String channelName){
    	
    	FeedBoardUtils.ChannelsListAdapter adapter=null;
		if(!boardListView.containsKey(channelName)){
			return null;
		}else{
			RelativeLayout listContainer= boardListView.get(channelName);
			HorizontalListView listview= getListContainerHolder(listContainer).listview;
	    	adapter = (FeedBoardUtils.ChannelsListAdapter) listview.getAdapter();

		}
    	

    	return adapter;
    }
  
	/**
	 * Also installs listScrollListener on the list view, so every board adapter comes with scroll
	 * tracking. The fragment itself goes to the adapter as its FeedBoard.
	 */
	public BaseAdapter getChannelListAdapter(ListView lv, ArrayList<HashMap<String, Object>> cList){

    	if(lv!=null){
    		lv.setOnScrollListener(listScrollListener);
    	}
    	
        	return new ChannelListAdapter(mContext,cList, this);
		
    	
	}

	/**
	 * Returns the registered container for the name, or null, for the section progress bar
	 * helpers.
	 */
	RelativeLayout ChannelContainer(String channelName) {
		if (boardListView.containsKey(channelName)) {
			return boardListView.get(channelName);
		}

		return null;
    }
  
  HorizontalListView getChannelListView(String channelName){
	    	  
      HorizontalListView listView=null;
		if(boardListView.containsKey(channelName)){
			RelativeLayout listContainer= boardListView.get(channelName);
			listView = getListContainerHolder(listContainer).listview;
		}
    	return listView;
    }

    
    /**
     * Replaces the strip's data with the full list it is given. AppendFeedListAsync has already
     * merged the new page into the existing articles, so nothing is concatenated here. Null or
     * empty names and null lists are ignored.
     */
    void appendFeedListViewOnBoard(ArrayList<HashMap<String, String>> feedList,String channelName, String category, int position){

    	if((feedList==null)||(channelName==null)||(category==null)||(channelName.equals(""))){
    		return;
    	}
    	
    	//only sections already on the board are updated
    	FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(channelName);
    	if(ad!=null){
			ad.setData(feedList);
			ad.notifyDataSetChanged();
			if(getChannelListView(channelName)!=null){
				getChannelListView(channelName).invalidate();
			}
    	}

    }

	   	
	   	/**
	   	 * The name must be in boardListView. The result is true only when the strip has an adapter
	   	 * reporting 0 items; a strip with no adapter counts as not empty.
	   	 */
	   	boolean isFeedSectionEmpty(String channelName){
	   		RelativeLayout listContainer= boardListView.get(channelName);
			HorizontalListView listview= getListContainerHolder(listContainer).listview;

	   		BaseAdapter feedListAdapter= (BaseAdapter) listview.getAdapter();
	   		if((feedListAdapter!=null)&&(((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).getCount()==0)){
	   			return true;
	   		}
	   		return false;
	   	}
	   	
	   
	   /**
	    * position must be a decimal string, which parseInt needs. The article is marked read both
	    * in the categoriesOnBoard data and in the strip's adapter. An adapter of another type is
	    * only invalidated.
	    */
	   private void updateReadFeedInSection(String channelName, String position){
		    int int_pos= Integer.parseInt(position);
			mBoadUtils.markFeedAsRead(categoriesOnBoard,channelName,int_pos);
			
			RelativeLayout listContainer=boardListView.get(channelName);

			
   			if((listContainer!=null)&&(getListContainerHolder(listContainer).listview)!=null){
   				try{
   				((FeedBoardUtils.ChannelsListAdapter)getListContainerHolder(listContainer).listview.getAdapter()).markAsRead(int_pos);
   				((BaseAdapter)getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
   				}catch(ClassCastException e){
   					
   				}
   				
	            getListContainerHolder(listContainer).listview.invalidate();
   			}

	   }
	   
	   /**
	    * Reloads every stored article for the channel into its strip and makes the row visible. A
	    * name in boardListView must also be in feedSectionViewList, or the visibility call fails.
	    */
	   public void refreshSection(String channelName, String category){
	    	if((channelName==null)||(category==null)){
	    		return;
	    	}
	    	ArrayList<HashMap<String, String>> articles=mSettings.getAllFeedGroup(mCode,category, channelName);
	    	if(boardListView.containsKey(channelName)){
	    		 feedSectionViewList.get(channelName).setVisibility(View.VISIBLE);
	    		 RelativeLayout listContainer= boardListView.get(channelName);
	    	    HorizontalListView listview= getListContainerHolder(listContainer).listview;

				((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(articles);
				((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
		       	
	    	}
	    }

	   /**
	    * Linear search by "name"; every entry must have a non-null name. It returns the first
	    * match or null.
	    */
	   public HashMap<String, Object> findChannelOnboard(ArrayList<HashMap<String, Object>> boardChannels, String channelName){
		   if((channelName==null)||(boardChannels==null)){
			   return null;
		   }
		   for(HashMap<String, Object> channel : boardChannels){
			   if(channel.get("name").equals(channelName)){
				   return channel;
			   }
		   }
		   return null;
	   }
	   
	   /**
	    * Drops the channel only from categoriesOnBoard. Its container stays in boardListView, so
	    * adding the same name again reuses it.
	    */
	   void removeFeedListViewFromBoard(String channelName){

		   if(channelName==null){
			   return;
	   		}

		   HashMap<String, Object> found=mBoadUtils.findChannelOnboard(categoriesOnBoard, channelName);
		   if(found!=null){
			   categoriesOnBoard.remove(found);

		   }

			refreshBoard();


	   }

		/**
		 * Requires mChannelsAdapter to be set; every caller runs after loadLocaleChannels or the
		 * handler has created it.
		 */
		private void refreshBoard(){
	    	mChannelsAdapter.notifyDataSetChanged();
	    	mListView.invalidate();
			
		}
	   /**
	    * true makes launchFeedLecture post update messages instead of first-read ones; the board
	    * then reloads from settings in onPostExecute.
	    */
	   public void doUpdate(){
		   new feedReaderAsync(true).execute();

	   }
	   
	    /**
	     * The loading and empty views are kept exclusive: showing either one hides the other
	     * first.
	     */
	    private void hideLoadingView(){
			hideEmptyView();
			loadingView.setVisibility(View.GONE);

		}
		
		private void showLoadingView(){
			hideEmptyView();
			loadingView.setVisibility(View.VISIBLE);
		
	
		}
		
		private void hideEmptyView(){
			emptyView.setVisibility(View.GONE);
		}
		
		private void showEmptyView(){
			hideLoadingView();
			emptyView.setVisibility(View.VISIBLE);
	
		}

	@Override
	public String getCategory(){
		return mCategory;
	}

	/**
	 * Runs launchFeedLecture off the main thread and then rebuilds the board from settings, if the
	 * fragment is still added.
	 */
	private class feedReaderAsync extends AsyncTask<String, Integer, Integer> {
		boolean mUpdate ;

		public feedReaderAsync(boolean update) {
			mUpdate=update;
		}
		public feedReaderAsync() {
			mUpdate=false;
		}

		@Override
		protected Integer doInBackground(String... urls) {
            launchFeedLecture(mUpdate); 
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
	   if(isAdded()){
			loadFeedSectionOnRootLayout();

	   	}
    	

		}

	}
	
	

	/**
	 * Loads groups and channelsList only when localeFeedGroups is null or empty. With restored
	 * groups, channelsList is not loaded here and stays as it was.
	 */
	private class CategoryLauncherAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... urls) {
			if((localeFeedGroups!=null)&&(!localeFeedGroups.isEmpty())){
			}else{
				if((localeFeedGroups==null)||
				((localeFeedGroups!=null)&&(localeFeedGroups.isEmpty()))){
						localeFeedGroups = mSettings.getChannelsFromCategory(mCode, mCategory);

						channelsList=mSettings.getChannels(mCode);
				}						
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(Integer result) {
	   if(isAdded()){	
				// Board rows go in first, then the headline request jumps the handler queue.
				loadLocaleChannels();

				launchFeedHeader();
	   	}
    	
		}

	}
	
	/**
	 * Fetches the local channels for mCode and shows the loading box while it runs. A non-empty
	 * result is stored in MainActivity.mediaDB under mCode. Any non-null result, even an empty
	 * one, then leads to launchCategory.
	 */
	private class updateChannelsOnline extends AsyncTask<String, Integer, Integer> {

		HashMap<String, Object> media= null;
		@Override
			
			protected Integer doInBackground(String... urls) {

				if(fm!=null){
					media = fm.getLocalChannels(mCode, 0, 60);
				}

				return 0;
			}

			@Override
			protected void onPreExecute() {
				showLoadingView();

			}

			@Override
			protected void onPostExecute(Integer result) {
				hideLoadingView();
				mMedia=media;

				if(mMedia !=  null) {	    
					if(!media.isEmpty()){
					    MainActivity.mediaDB.put(mCode,mMedia);

					}
					launchCategory();
				}

			}
	}
	
		/**
		 * Opens an article from a strip. The bundle's code and category come from the constructor,
		 * while the entry map gets the list view's own name, code and category before it is sent.
		 */
		private class ListItemClickListener implements AdapterView.OnItemClickListener {

			private String m_category;
			private String m_code;

			public ListItemClickListener(String code, String category) {
				m_code= code;
				m_category=category;
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				HorizontalListView me= (HorizontalListView) parent;
				HashMap<String, String> entry;
				try{
				 // Taps on a strip whose adapter is not a ChannelsListAdapter are ignored.
				 entry =((FeedBoardUtils.ChannelsListAdapter)me.getAdapter()).getFeed(position);

				}catch(ClassCastException e){
					return;
				}
				
				BaseAdapter adapter=(BaseAdapter) me.getAdapter();
				ArrayList<HashMap<String, String>> feedList=((FeedBoardUtils.ChannelsListAdapter)adapter).getFeedist();
				
				lastAdapter=(BaseAdapter) me.getAdapter();
				((FeedBoardUtils.ChannelsListAdapter)adapter).markAsRead(position);
				
				if (entry != null) {
					String name= me.getName();
					String code= me.getCode();
					String category= me.getCategory();

					
					// These writes change the adapter's own entry map, so later taps on the same
					// article see the added keys.
					entry.put("code", code);
					entry.put("name", name);
					entry.put("category", category);
					
					Bundle b =new Bundle();
					b.putString("code", m_code);
					b.putString("category",m_category);
					b.putInt("position", position);
					b.putSerializable("feed_entry", entry);
					b.putSerializable("feed_list",feedList);
					b.putInt("LayoutView", mLayoutView);
			        b.putString("IntId", mIntId);


					Intent intent = new Intent();
					
					intent.setClass(getActivity(), LibFeedActivity.class);
					
					intent.putExtras(b);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


				}

				
			}
			
		}
		
		/**
		 * Appends to categoriesOnBoard without clearing it, which relies on onCreateView having
		 * just made a fresh list. A non-empty result gets a new ChannelListAdapter.
		 */
		private void loadLocaleChannels(){
			if((localeFeedGroups!=null)&&(!localeFeedGroups.isEmpty())){
		    	for(HashMap<String, Object> feed:localeFeedGroups){
		    		categoriesOnBoard.add(feed);
		    	}
		    	if(!categoriesOnBoard.isEmpty()){
			    	mChannelsAdapter = getChannelListAdapter(mListView,categoriesOnBoard);
			    	mListView.setAdapter(mChannelsAdapter);
			    	
		    	}

			}
			
		}	
		
		/**
		 * Reloads the home groups, including empty ones. Only groups that have articles and an
		 * existing container get new data in place; containers are not created here.
		 */
		private void refreshLocaleChannels(){
			localeFeedGroups= mSettings.getHomeFeedGroupWithEmpty(mCode);
	    	if((localeFeedGroups!=null)&&(!localeFeedGroups.isEmpty())){
				categoriesOnBoard= new ArrayList<HashMap<String, Object>>();

				ArrayList<String> active_categorry= mSettings.getCountryActiveCategories(mCode);
				for(String oc : active_categorry){
					for(HashMap<String, Object> feed:localeFeedGroups){
				    	String name= (String) feed.get("name");
				    	String current_category= (String) feed.get("category");
				    	// Each group must carry a non-null "feeds" list; isEmpty would throw on a
				    	// missing one.
				    	ArrayList<HashMap<String, String>> feedList=(ArrayList<HashMap<String, String>>) feed.get("feeds");

				    	if(!feedList.isEmpty()&&(boardListView.containsKey(name))){
							RelativeLayout listContainer= boardListView.get(name);
							if(listContainer!=null){
							    HorizontalListView listview= getListContainerHolder(listContainer).listview;
						    		((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(feedList);
						    		((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
								    listview.invalidate();
							}

				    	}
				    	
			    	}
				}	
				updateChannelInSections();

			}
			
		}	
		
		/**
		 * Tells every registered strip to rebind and redraw; containers with no list view are
		 * skipped.
		 */
		private void updateChannelInSections(){
	    	for (Map.Entry<String, RelativeLayout> entry : boardListView.entrySet()) {
	    		RelativeLayout listContainer=entry.getValue();
	    		if((listContainer==null)||(getListContainerHolder(listContainer).listview==null)){
	    			continue;
	    		}
	    		((BaseAdapter)getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
	    		getListContainerHolder(listContainer).listview.invalidate();

		    }
		}
		
		

		/**
		 * Stores feeds on every board entry whose name matches. position ends as the index of the
		 * last match. When nothing matches, a new entry is prepended. Null or empty feeds leave
		 * the board alone.
		 */
		private void updateLocaleChannels(String channelName, String category, ArrayList<HashMap<String, String>> feeds){
			int position=-1;
			if((feeds==null)||(feeds.isEmpty())){
				return;
			}
			for(HashMap<String, Object> feed:categoriesOnBoard){
				
					String name= (String) feed.get("name");
					if((name!=null)&&(name.equals(channelName))){
						position=categoriesOnBoard.indexOf(feed);
						feed.put("feeds", feeds);
					}
				}	
		

			if(position==-1){
				mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, channelName, category, feeds);
			}

		}
		
		
		/**
		 * Installs a fresh adapter over the channel's container and shows its strip. An unknown
		 * name first gets a hidden container with a visible progress bar; if the list is also
		 * empty, only the board is refreshed. The counter and loaders are updated through
		 * feedSectionViewList.
		 */
		void updateNumberOfFeedSections(final ArrayList<HashMap<String, String>> feedList,String channelName, String category, boolean empty){
			if((feedList==null)||(channelName==null)||(category==null)||(channelName.equals(""))){
				return;
			}
			if(!boardListView.containsKey(channelName)){
				RelativeLayout listContainer=createListContainer(channelName);
				getListContainerHolder(listContainer).listview.setVisibility(View.GONE);
				getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
				boardListView.put(channelName, listContainer);
				if(feedList.isEmpty()){
					refreshBoard();
					return;
				}
				
			}

			RelativeLayout listContainer= boardListView.get(channelName);

				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
    			getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);

			HorizontalListView listview= getListContainerHolder(listContainer).listview;

		        // Uses the one-argument adapter factory, so only the name is set on the adapter;
		        // code and category go on the list view instead.
		        BaseAdapter feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
		        ((FeedBoardUtils.ChannelsListAdapter)feedListAdapter).setName(channelName);
				ListItemClickListener onItemClickListener= new ListItemClickListener(mCode, category);

				listview.setAdapter(feedListAdapter);
				listview.setVisibility(View.VISIBLE);
				listview.setName(channelName);
				listview.setCode(mCode);
				listview.setCategory(category);
				listview.setOnTouchListener(otL);
				listview.setTag("data_view_"+channelName);
				listview.setOnItemClickListener(onItemClickListener);
		        feedListAdapter.notifyDataSetChanged();

	        mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(channelName),channelName);
	        mBoadUtils.hideFeedListLoadingView(feedSectionViewList.get(channelName));
				
			LinearLayout container_layout = feedSectionViewList.get(channelName);
			if(container_layout!=null){
				mBoadUtils.setFeedSectionFeedCounter(container_layout,channelName, category, feedList.size());
			}
			refreshBoard();

		}
		
	/**
	 * Moves launchSingleStreamLecture off the main thread; the outcome arrives through the
	 * messages that method posts, not through this task's result.
	 */
	private class ReaderStreamAsync extends AsyncTask<String, Integer, Integer> {
			String mName=null;
			String mCat=null;

			public ReaderStreamAsync(String category,String name) {
				mName=name;
				mCat=category;
			}
			

			@Override
			protected Integer doInBackground(String... urls) {
				launchSingleStreamLecture(mCat,mName);
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
			   	if(!isAdded()){
			   		return;
			   	}
			}

	}
	
	/**
	 * Loads the next page of stored articles for a strip. onPreExecute swaps the position for the
	 * adapter's current size, so a strip holding 20 articles asks settings for entries after 20. A
	 * page of 10 then becomes a 30-item list for appendFeedListViewOnBoard.
	 */
	private class AppendFeedListAsync extends AsyncTask<String, Integer, Integer> {
			String mName=null;
			String mCode=null;
			String mCategory=null;
			int  mOffset=0;
			int  mPosition=0;
			ArrayList<HashMap<String, String>> articles=null;
			ArrayList<HashMap<String, String>> articlesInList=null;
			
	public AppendFeedListAsync(String code,String cat,String name, int position) {
				mCode=code;
				mCategory= cat;
				mName=name;
				mPosition=position;
				mOffset=position;
			}

			@Override
			protected void onPreExecute() {
				mBoadUtils.showSectionProgressBar(ChannelContainer(mName),mName);
				FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(mName);
				if(ad!=null){
					articlesInList=ad.getFeedist();
					mOffset= articlesInList.size();
				}
			}

			@Override
			protected Integer doInBackground(String... urls) {
                // An offset of 0 (an empty strip, or no adapter with position 0) loads nothing,
                // and articles stays null.
                if(mOffset!=0){
                	articles=mSettings.getFeedGroup(mCode,mCategory,mName,mOffset,articlesInList);
                	if((articles!=null)&&(articles.size()>0)){
                		articlesInList.addAll(articles);
                		articles=articlesInList;
                		
                	}else{
                		articles=null;
                	}
                	
                }

				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
			   	if(!isAdded()) return;
			   	mBoadUtils.hideSectionProgressBar(ChannelContainer(mName),mName);
			   	if((articles!=null)&&(!articles.isEmpty())){
			   		appendFeedListViewOnBoard(articles, mName, mCategory, mPosition);
			   	}
			}

	}
	
/**
 * Downloads one channel, merges new articles into its stored group, reloads the group's first page
 * and stamps the channel's update time. It then signals the handler and updates or marks the
 * section. A null or empty URL skips the network read but still takes the same onPostExecute path.
 */
private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer> {
			String mUrl,mName, mCode, mHash, mCategory;
			Handler mHandler;
			boolean feed_added=false;
			boolean ignoreDb=false;
			MutableInt status;
			ArrayList<HashMap<String, String>> articles=null;
			FeedReader feedReader;
			CountryFeed mChannel;
			
			public SingleFeedReaderAsync(String code, String cat,
					String url, String name,
					String hash, Handler handler) {
				mCode= code;
				mCategory=cat;
				mUrl = url;
				mName = name;
				mHash = hash;
				mHandler = handler;
				ignoreDb = false;
				status = new MutableInt(0);
				feedReader = new FeedReader(getActivity());
				mChannel = new CountryFeed(mCode, mCategory);
				mChannel.setUrl(mUrl);
				mChannel.setName(mName);
			}
			

			@Override
			protected void onPreExecute() {
				mBoadUtils.showSectionProgressBar(feedSectionViewList.get(mName),mName);
				// The name is added on the main thread before the background work starts, so the
				// handler's duplicate check sees it right away.
				ChannelInDownload.add(mName);

			}

			@Override
			protected Integer doInBackground(String... urls) {
				if((mUrl!=null)&&(!mUrl.equals(""))){
								
						// status receives a code that onPostExecute compares with 400 to pick the
						// error text.
						articles = (ArrayList) feedReader.read(mUrl, mName,null,mHash, status);
						
						if((articles!=null)&&(!articles.isEmpty())){
							if(ignoreDb){
								feed_added=true;
								return 0;
							}
							FeedArrayList<HashMap<String, String>> db_articles= mSettings.getAllFeedGroup(mCode,mCategory, mName);
							// Nothing stored yet means the whole fetched batch is stored in one
							// push.
							if((db_articles==null)||(db_articles.isEmpty())){
								mSettings.pushFeedGroup(mCode,mCategory, mName,articles );
								feed_added = true;
									
							}else{
								// The batch is walked from its last item to its first. Each entry
								// not already in the stored list (by map equality) is pushed
								// singly, and any such push leaves feed_added true.
								Collections.reverse(articles);

								for (HashMap<String, String> entry : articles) {
									if(!db_articles.contains(entry)){
										feed_added=db_articles.add(entry);	
										feed_added = mSettings.pushSingleFeed(mCode,mCategory, mName,entry)!=0;
										feed_added = true;

									}
								}	
								
							}
							if(feed_added){
								// After new entries, articles becomes the stored first page
								// (offset 0), not the raw download, so the strip shows what
								// settings holds.
								articles = mSettings.getFeedGroup(mCode,mCategory, mName,0);
								channelsList=mSettings.getChannels(mCode);

							}
							// The update time is stamped whenever the download returned articles,
							// even if none of them were new.
							Date update= new Date();
							mSettings.setChannelLastUpdate(mChannel, update);

						}
						
				}

				return 0;
			}
			private void notifyFeedEvent(int msg_id) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
			    b.putInt("MSG_ID", msg_id);
			    b.putString("feed_name", mName);
			    b.putString("feed_category", mCategory);

				msg.setData(b);
				mHandler.sendMessage(msg);					
		}

			@Override
			protected void onPostExecute(Integer result) {

				// Removed before the isAdded check, so a detached fragment never leaves the name
				// blocking later downloads.
				ChannelInDownload.remove(mName);

		   if(isAdded()){
				notifyFeedEvent(300);

				// The section is shown when there are articles or the board already holds some for
				// it. Only when both are empty does it fall to the error path.
				if(((articles!=null)&&(!articles.isEmpty()))||
						!mBoadUtils.isCategoryOnBoardEmpty(categoriesOnBoard, mName)){
					if(feed_added){
						updateLocaleChannels(mName, mCategory, articles);
						mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName),mName);

						updateNumberOfFeedSections(articles,mName,mCategory,false);
				}else{
					mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName),mName);
					// The name must be registered in boardListView, or the holder lookup returns
					// null.
					getListContainerHolder(boardListView.get(mName)).progessBar.setVisibility(View.GONE);

				}
					
				}else{

					if(isFeedSectionEmpty(mName)){
				        String error = getActivity().getString(R.string.no_feed_found);
				        // For example, a status of 404 shows the connection error, while a status
				        // left at 0 shows the no-feed message.
				        if(status.value >= 400){
				        	error =getActivity().getString(R.string.error_msg_concection_error);
				        }
				        showChannelLoadingError(mName, error);
					}

				}

			   }

			}
			
			
	}
 
 

/**
 * Expects the tapped view's tag to be the channel name. It looks the channel up in settings and
 * posts an update download for it.
 */
View.OnClickListener updateListener= new View.OnClickListener(){

	@Override
	public void onClick(View v) {
		String name=(String) v.getTag();
		if(name!=null){
			CountryFeed cfeed= mSettings.getChannelByName(mCode,name);
			if(cfeed!=null){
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
 * Expects the tapped view's tag to be the channel name. It remembers the looked-up channel for
 * sectionMenuItemListener and opens the section popup only when the lookup succeeds.
 */
View.OnClickListener sectionMenuListener= new View.OnClickListener(){

	@Override
	public void onClick(View v) {
		String name=(String) v.getTag();
		if(name!=null){
			selectedSectionMenuFeed= mSettings.getChannelByName(mCode, name);
			if(selectedSectionMenuFeed!=null){
				mBoadUtils.showSectionMenu(v,R.menu.section_menu, sectionMenuItemListener);

			}

		}

	}
	
};
 
}
