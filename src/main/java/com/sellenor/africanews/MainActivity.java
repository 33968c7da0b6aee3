/*
 * Main screen of the news reader: it builds a navigation drawer from the selected country's active
 * categories and swaps fragments in the content frame as drawer entries are picked. onCreate
 * resolves the country code, builds the menu lists with initCategories, starts the update, purge
 * and processing services, and ends with doUpdate. doUpdate either shows the last position at once
 * or first loads channels on the updateChannelsOnline task. msgHandler is the message hub:
 * FeedUpdateReceiver and components registered through Settings post MSG_ID messages, which it
 * forwards to a category fragment's handler or uses to rebuild the drawer. Static fields
 * (instance, mediaDB, semaphore, dataAvailable, currentCountryCode) are shared with other classes,
 * and getMediaDB blocks on the semaphore until one of the loading paths here releases it.
 */
package com.sellenor.africanews;

import com.sellenor.afriquelive.dialogs.AboutDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.adapters.ExpandableListAdapter;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.fragments.ChannelsFragment;
import com.sellenor.africanews.fragments.HomeChannelsFragment;
import com.sellenor.africanews.fragments.MyAppsFragment;
import com.sellenor.africanews.fragments.SaveFeedsFragment;
import com.sellenor.africanews.fragments.VertChannelsFragment;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.africanews.models.MyRelatedfeedDao;
import com.sellenor.africanews.services.FeedProcessingService;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public class MainActivity extends AppCompatActivity{
	/**
	 * Index of the Home entry in dynamic_menu, because initCategories always adds the
	 * change-country entry at 0 and Home at 1.
	 */
	static final int DEFAUL_POSITION = 1;
	private static final String LOG_TAG = MainActivity.class.getName();
	/**
	 * Channel data keyed by country code. It is static, so it is shared by every instance and by
	 * getLibMediaDB. updateChannelsOnline fills it, and doUpdate reads it before loading anything.
	 */
	public static HashMap<String, HashMap<String, Object>> mediaDB = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object. A newer
	 * instance created before the old one is destroyed therefore keeps its reference.
	 * FeedUpdateReceiver drops broadcasts while it is null.
	 */
	public static MainActivity instance=null;
	/**
	 * Becomes true once doUpdate or the loader has channel data, and lets getMediaDB return
	 * without waiting.
	 */
	private static boolean dataAvailable = false;
	/**
	 * Recreated in onCreate with zero permits, so an acquire in getMediaDB waits until doUpdate,
	 * updateChannelsOnline or onActivityResult calls release.
	 */
	private static  Semaphore semaphore = null;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isRunning = false;
	/**
	 * Copied from mCode in onCreate. It is the key into mediaDB and the code handed to fragments
	 * and dialogs.
	 */
	public static String currentCountryCode=null;
    // toggle
    private ActionBarDrawerToggle actionBarDrawerToggle;
    ExpandableListAdapter listAdapter;
    /**
     * Set to true when doUpdate opens the drawer on a first run.
     */
    private boolean fromFirstRun = false;
	 Fragment currentFragment=null;
	/**
	 * Index of the last selected entry: into dynamic_menu normally, and into single_channel_menu
	 * after a channel launch. It is saved in onSaveInstanceState and checked against
	 * dynamic_menu's size on restore.
	 */
	private int lastPosition=DEFAUL_POSITION;
	View loading=null;
	
	
	Settings mSettings=null;
	/**
	 * Starts from Config.LOCAL_CODE. onCreate may replace it with saved state, launch extras or
	 * the settings' last selected country.
	 */
	String mCode=Config.LOCAL_CODE;
	
	RelativeLayout errorBox=null;	
	Button retryButton=null;
	HashMap<String, Object> mMedia;
	ArrayList<HashMap<String, String>> mRadios;
	
	LayoutInflater mInflater;
	FeedManager mFeedManager;	
	
	View headerView=null;
    View headerViewRoot=null;
    
    private SearchView mSearchView;

    private ListView drawerListView;
    ExpandableListView drawerExListView;
    
    private DrawerLayout drawerLayout;
    
    FeedBoardUtils mBoadUtils;
    public FeedManager fm;
    
    /**
     * One map per drawer group, with keys icon, menu_item, name, title and type. The same index in
     * listDataHeader names the same entry, because initCategories appends to both in step.
     */
    private ArrayList<HashMap<String, Object>> dynamic_menu;
    /**
     * menu_item keys of the configuration entries (add_content, settings, rate_me, about), passed
     * to the drawer adapter builders.
     */
    private ArrayList <String> config_menu;
    /**
     * Entries added by launchChannel for channels opened from drawer children. selectItem indexes
     * this list instead of dynamic_menu when isChannel is true. initCategories never clears it.
     */
    private ArrayList <HashMap<String, Object>>single_channel_menu = new ArrayList<HashMap<String,Object>>();
    
    ArrayList <String>category_list;
    /**
     * Every fragment that selectItem creates, in creation order. updateChannelsFragment sends a
     * message to each of them.
     */
    private ArrayList <Fragment> mFragmentList = new ArrayList<Fragment>();
    
    private HashMap <String, Fragment> mFragmentMap = new HashMap <String, Fragment>();
    /**
     * Menu positions pushed each time selectItem creates a new fragment. MSG_RELOAD_LAST_FRAGMENT
     * pops from it to go back.
     */
    Stack <Integer> mPositionStack =new Stack<Integer>();
    /**
     * Maps each menu_item that got a fragment to the order in which that fragment was created.
     */
    LinkedHashMap <String, Integer> mFragmentPosition = new LinkedHashMap <String, Integer>();
    
    DrawerItemClickListener drawerClickListener= new DrawerItemClickListener();
    List<String> listDataHeader;
    /**
     * Maps a group header title to the channels of that category. Groups that are not categories
     * map to null.
     */
    HashMap<String, List<CountryFeed>> listDataChildCategory;
    /**
     * Channel from the last child click, read by selectItem's "channel" branch to fill the
     * fragment arguments.
     */
    CountryFeed mCurrentChannel;
    ImageLoader imageLoader;
	Dialog mSplashDialog;
	@Override
	protected void onStart() {
		super.onStart();
        // Analytics activity reporting is paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * overridden method
	 * save the state
	 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map is serialized into the bundle. onCreate restores only lastPosition from it.
        outState.putSerializable("mediaDB", mediaDB);       
        outState.putInt("lastPosition", lastPosition);        
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		isRunning =true;
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();		
		isRunning =false;
		
	}
	
	@Override
	protected void onDestroy() {		
		// Unregisters this activity from Settings before the instance reference is cleared.
		Settings.setMainActivity(null);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
	
	public static boolean isRunning(){
		return isRunning;
	}
	
	
	/**
	 * releaseSemaphore()
	 * release the semaphore
	 * 
	 */
	public void releaseSemaphore() {
		// The semaphore only exists after some onCreate has run, hence the null check.
		if (semaphore != null)
			semaphore.release();
	}
	/**
	 * startUpdateService()
	 * launch the alarm to update the feed
	 * 
	 */
	private void startUpdateService() {
		Intent i = new Intent(this, FeedUpdateService.class); 
		startService(i); 
		// The settings rate is scaled by 60 in long arithmetic before it is passed to
		// Utils.startUpdateTimer. For example, a rate of 15 gives 900.
		long time = 60L * mSettings.getFeedUpdateRate();
		 Utils.startUpdateTimer(this, time, false);
	}
	
	/**
	 * startPurgeService()
	 * restart the alarm to purge feeds
	 * 
	 */
	private void startPurgeService(){
		// Stops and then starts the purge service through Utils on every onCreate.
		Utils.stopPurgeService(this);
		Utils.startPurgeService(this);
	}
	
	/**
	 * Starts FeedProcessingService. If the related-feed table has no rows and the service instance
	 * already exists, doWork is also called directly on the calling thread.
	 */
	private void startFeedProcessinService(){
		Intent i = new Intent(this, FeedProcessingService.class);
		startService(i);

		MyRelatedfeedDao rf_dao = new MyRelatedfeedDao(this);
		
		// getInstance() is checked before use, because the service may not exist yet right after
		// startService.
		if (rf_dao.getTotalCount() == 0 && FeedProcessingService.getInstance() != null){
			FeedProcessingService.getInstance().doWork();
		}
		
	}	

	@Override
	public void onBackPressed() {
		// Back with the drawer open ends this activity and CountryActivity too, leaving the app.
		// Back with the drawer closed only opens it.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)){
			View dialog_title_view = mInflater.inflate(R.layout.dialog_custom_title, null);
			if (dialog_title_view != null){
				TextView titleTV = (TextView)dialog_title_view.findViewById(R.id.dialog_title);
				if (titleTV != null)
					titleTV.setText(R.string.exit_app);
			}
			
			finish();	           
			if (CountryActivity.instance != null)
				CountryActivity.instance.finish();
		}else 
			drawerLayout.openDrawer(Gravity.LEFT);
		 
	}
	
	@Override
	public void onNewIntent(Intent intent){
		
		// A new intent that carries extras goes through the same notification path as a launch
		// with a "feed" extra.
		Bundle extras = intent.getExtras();
		if (extras != null){
			loadFeedFromNotification(extras);
		}
	}
	/**
	 * overridden method
	 * construct the view
	 */
	@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		Bundle extras = getIntent().getExtras();
		// Set early so that FeedUpdateReceiver and Settings users can reach msgHandler while the
		// rest of onCreate runs.
		instance =this;

		mFeedManager = new FeedManager(this);
		mSettings = Settings.getInstance(this);	
		
		mBoadUtils = new FeedBoardUtils(this);	
        imageLoader = ImageLoader.getInstance(this);
		
		// Registers the handler and activity with Settings so other components can post messages
		// here.
		Settings.setMainHandler(msgHandler);
		Settings.setMainActivity(this);
		
		// Country code precedence: saved state first, then launch extras, otherwise the
		// Config.LOCAL_CODE default.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("country_code") != null)
				mCode = savedInstanceState.getString("country_code");
		} else if (extras != null && extras.getString("country_code") != null) { 
			mCode = extras.getString("country_code");
		}

        // A non-empty code is replaced by the settings' last selected country, which then becomes
        // Config.LOCAL_CODE. A null value from settings calls finish(). An empty code skips this
        // block and stays empty.
        if(mCode != null && !mCode.equals("")){
			mCode = mSettings.getLastSelectedCountry();
			if (mCode == null){
				finish();
			}			
			Config.LOCAL_CODE = mCode;
		}
		// The title is the country name, or the app name when the lookup gives null or an empty
		// string.
		String country = Utils.getCountryFromCode(this, mCode);
		if (country != null && !country.equals(""))
			setTitle(country);
		else 			
			setTitle(getString(R.string.app_name));
		// Must be set before initCategories, which iterates this list to build the category
		// groups.
		category_list =  mSettings.getCountryActiveCategories(mCode);		

        drawerListView = (ListView) findViewById(R.id.left_drawer);
        
        drawerExListView = (ExpandableListView) findViewById(R.id.left_drawerExp);

        DisplayMetrics metrics = new DisplayMetrics();
        
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Puts the group indicator near the right edge, from 50 dips to 10 dips short of the
        // screen width. On a 1080-pixel screen where those map to 150 and 30 pixels, the bounds
        // are 930 to 1050.
        drawerExListView.setIndicatorBounds(width - Utils.GetPixelFromDips(this, 50.0F), width - Utils.GetPixelFromDips(this, 10.0F));

		errorBox =(RelativeLayout) findViewById(R.id.loadingErrorBox);
		loading = findViewById(R.id.loadingBoxMain);
		
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent. The avatar inside it gets a rounded bitmap when the image
		// loader can produce one.
		headerViewRoot = mInflater.inflate(R.layout.category_bagde, null,false);
		headerView  = headerViewRoot.findViewById(R.id.avatar_container);
		
		ImageView avatar=(ImageView)headerViewRoot.findViewById(R.id.imageButtonAvatar);
		if (avatar != null)
		{
			Bitmap avatar_bmp =  imageLoader.getRoundedShapeFromResource(R.drawable.avatar, -1);
			if (avatar_bmp != null)
				avatar.setImageBitmap(avatar_bmp);
		}
		// Hidden at start. updateChannelsOnline shows it when loading fails, and its retry button
		// runs doUpdate again.
		if (errorBox != null)
			errorBox.setVisibility(View.GONE);
		
		retryButton = (Button)findViewById(R.id.retryUpdate);
		if (retryButton != null){
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doUpdate();
				}
			});
		}
		
		// Order matters: initCategories must fill dynamic_menu and listDataChildCategory before
		// updateDrawer builds the adapter. doUpdate, which uses drawerLayout and the semaphore,
		// comes last.
		initSocialAuth();		
		initCategories();
		startPurgeService();
		startUpdateService();
		startFeedProcessinService();

		// Runs before drawerLayout is looked up. It only touches drawerExListView, so that order
		// works.
		updateDrawer();
		
		// setup drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, 
				drawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerLayout.setFocusableInTouchMode(false);
       
		// setup drawer item listener
		drawerListView.setOnItemClickListener(drawerClickListener);
		fm = new FeedManager(this);
		//for waking up the thread
		semaphore = new Semaphore(0, true);
		currentCountryCode=mCode;
		if (savedInstanceState != null){
			lastPosition = savedInstanceState.getInt("lastPosition");
			// A restored position outside 0..size-1 of the freshly built menu falls back to the Home
			// entry.
			if ( lastPosition < 0 || lastPosition>=dynamic_menu.size())
				lastPosition = DEFAUL_POSITION;
		}
		
		// Only a launch whose extras contain "feed" opens FeedActivity directly.
		if (extras != null && extras.containsKey("feed")){
			loadFeedFromNotification(extras);
		}
		
		// Passes false here, while the rate_me drawer entry passes true.
		ViewUtilities.showRateDialog(this,false);
		doUpdate();
		// Sends an analytics event with category Main and the country code as its action.
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		tracker.send(new HitBuilders.EventBuilder().setCategory("Main").setLabel("").setAction(mCode).build());	
	}
				

	/**
	 * Rebuilds the expandable drawer adapter from the current menu lists.
	 */
	private void updateDrawer(){
		loadSubmenuesEx( drawerExListView, dynamic_menu, config_menu);

	}
	
	@SuppressLint("NewApi")
	public void loadFeedFromNotification(Bundle extras){
		if (extras != null){
			String code = extras.getString("code");
			String category = extras.getString("category");
			String name = extras.getString("name");
			int position = extras.getInt("position");
			@SuppressWarnings("unchecked")
			HashMap<String, String> feed = (HashMap<String, String>) extras.getSerializable("feed");
			if (code == null || category == null || name == null || feed == null){
				return;
			}
			
			Bundle b = new Bundle();
			b.putString("code", code);
			b.putString("category",category );
			b.putString("name",  name);
			b.putInt("position", position);
			b.putSerializable("feed_entry", feed);
			Intent i= new Intent();
			i.setClass(this, FeedActivity.class);
			i.putExtras(b);
			this.startActivity(i);	
			// Removes the keys from getIntent(), so later reads of that intent no longer find the
			// feed.
			clearIntentExtra();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);					
			updateChannelsFragment(null);
		}
		
	}


	public void clearIntentExtra(){
		getIntent().removeExtra("code");
		getIntent().removeExtra("category");
		getIntent().removeExtra("name");
		getIntent().removeExtra("position");
		getIntent().removeExtra("feed");
		getIntent().setData(null);
	}
	
	/**
	 * Re-reads the active categories and rebuilds every drawer list and adapter. Entries after the
	 * categories change index whenever the category count changes.
	 */
	public void reloadDrawerMenus(){
		
		category_list =  mSettings.getCountryActiveCategories(mCode);
		initCategories();
		loadSubmenuesEx( drawerExListView, dynamic_menu, config_menu);
	}
	
	public void showAddContent(){
		mBoadUtils.showAddContentDialog(currentCountryCode, null);
	}
	
	/**
	 * Builds a SimpleAdapter through FeedManager for a plain ListView, and does nothing when the
	 * list or the menus are null.
	 */
	private void loadSubmenues(ListView list, ArrayList<HashMap<String, Object>> menus, ArrayList <String> config){
		if (list != null && menus != null){		
			SimpleAdapter menu_adapter = mFeedManager.getDrawerMenuAdapter(menus, config);			
			list.setAdapter(menu_adapter);
		}		
	}
	
	/**
	 * Reads the drawer position from the clicked view's tag, which must be an Integer, and selects
	 * that entry.
	 */
	private View.OnClickListener categoryOnclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			selectItem(position);
		}
	};
	
	/**
	 * Creates a new ExpandableListAdapter over the menus and child channels, then wires the group
	 * and child click listeners. It does nothing when the list or the menus are null.
	 */
	private void loadSubmenuesEx(ExpandableListView list, ArrayList<HashMap<String, Object>> menus, ArrayList <String> config){
		if (list != null && menus != null){	
			
			listAdapter = new ExpandableListAdapter(this, menus, listDataChildCategory, categoryOnclickListener); 
			drawerExListView.setAdapter(listAdapter);
				    
			drawerExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				 
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Groups other than category entries (type "item") are selected right away.
					// Category groups only expand to show their channels.
					if (dynamic_menu.get(groupPosition).get("type") != "item" ){
						selectItem(groupPosition);
					}
					// Returning false lets ExpandableListView carry out its default expand or
					// collapse.
					return false;
				}
			});
			
			drawerExListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				
				@Override
				public void onGroupExpand(int groupPosition) {
				}
			});
			
			
			drawerExListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				
				@Override
				public void onGroupCollapse(int groupPosition) {
				}
			});
			
			drawerExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The header title at the group position is the key into
					// listDataChildCategory. Only category groups have child lists to click.
					String cat = listDataHeader.get(groupPosition);
					CountryFeed channel = listDataChildCategory.get(cat).get(childPosition);			
					if (channel != null)
						launchChannel(channel);
					return false;
				}
			});
		}
	}
	
		
	/**
	 * Turns a category key into its localized, capitalized title and finds that title in
	 * listDataHeader. That index is also the dynamic_menu position. Unknown or empty categories do
	 * nothing.
	 */
	public void launchCategoryFragment(String cat){
			if (cat != null && !cat.equals("")){
				
				String s = (Config.CATEGORY_STRING_RESOURCES.containsKey(cat) ? 
						getString(Config.CATEGORY_STRING_RESOURCES.get(cat)) : cat);				
				int position = listDataHeader.indexOf(Utils.capitalizeFirst(s));
				if (position != -1){			
					selectItem(position);				
				}
			}	
	}	

	/**
	 * Returns the index of the first single_channel_menu entry whose "name" and "menu_item" both
	 * equal name, or -1 when none matches. The menu_item argument takes no part in the match.
	 */
	public int inChannelsMenu(String menu_item, String name) {
		if (!single_channel_menu.isEmpty()) {
			int pos = 0;
			for (HashMap<String, Object> menu : single_channel_menu) {
				if (menu.get("name").equals(name)		
						&& menu.get("menu_item").equals(name))
					return pos;
				pos++;
			}
		} else
			return -1;		

		return -1;
	}

	/**
	 * On the first open of a channel it appends an entry and looks the channel up again to get its
	 * index. For example, with an empty list the new entry gets position 0 and selectItem(0, true)
	 * runs.
	 */
	private void launchChannel(CountryFeed channel){
		mCurrentChannel = channel;
		int position = inChannelsMenu("channel", channel.getName());
		if (position == -1){
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", R.drawable.about_gray);
			item.put("menu_item", channel.getName());
			item.put("name",channel.getName());
			item.put("title", channel.getName());
			item.put("type", "channel");		
			single_channel_menu.add(item);
			position = inChannelsMenu("channel", channel.getName());
		}
		if (position > -1)
			selectItem(position, true);
	}
	
	private void initSocialAuth() {
	}	
	
	
	/**
	 * Rebuilds the menu in a fixed order: change country 0, Home 1, Channels section 2, categories
	 * from 3, then Extra, History, Search, Settings, Rate and About. With two categories they sit
	 * at 3 and 4, Extra at 5 and About at 10.
	 */
	private void initCategories() {
		dynamic_menu = new ArrayList<HashMap<String, Object>>();
		config_menu = new ArrayList<String>();     
		listDataHeader = new ArrayList<String>();   		
		listDataChildCategory = new HashMap<String, List<CountryFeed>>();   
		
		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("icon", R.drawable.africa);
		item2.put("menu_item", "change_country");
		item2.put("name", getString(R.string.change_country));
		item2.put("title", getString(R.string.change_country));
		item2.put("type", "change_country");		
		dynamic_menu.add(item2);
		listDataHeader.add(getString(R.string.change_country));
		listDataChildCategory.put(getString(R.string.change_country), null);
		
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", R.drawable.home_gray);
		item.put("menu_item", "home");
		item.put("name", "Home");
		item.put("title", getString(R.string.home));
		item.put("type", "home_item");	
		dynamic_menu.add(item);
		listDataHeader.add(getString(R.string.home));
		listDataChildCategory.put("Home", null);
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.empty);
		item.put("menu_item", "extra");
		item.put("name", "Channels");
		item.put("title", getString(R.string.channels));
		item.put("type", "section");
		dynamic_menu.add(item);
		listDataHeader.add( getString(R.string.channels));
		listDataChildCategory.put("Channels", null);
				
        // Empty category names are skipped and get no drawer entry.
        for (String cat : category_list){
            if (cat.equals(""))
                continue;
            
            item = new HashMap<String, Object>();
            // The icon is null for a category missing from CATEGORY_ICON_RESOURCES.
            item.put("icon", Config.CATEGORY_ICON_RESOURCES.get(cat));
            item.put("menu_item", cat);
            String s = (Config.CATEGORY_STRING_RESOURCES.containsKey(cat) ? 
            		getString(Config.CATEGORY_STRING_RESOURCES.get(cat)) : cat);
            item.put("name", cat);
            item.put("title", Utils.capitalizeFirst(s));
            item.put("type", "item");
            
            	
    		dynamic_menu.add(item);
            listDataHeader.add(Utils.capitalizeFirst(s));
            
            
            // Children are keyed by the same capitalized title used as the header, which the
            // child-click lookup relies on.
            listDataChildCategory.put(Utils.capitalizeFirst(s),
            		mSettings.getChannelsFeedFromCategory(mCode, cat));
            
		}
        item = new HashMap<String, Object>();
		item.put("icon", R.drawable.empty);
		item.put("menu_item", "extra");
		item.put("name", "Extra");
		item.put("title", "Extra");
		item.put("type", "section");
		dynamic_menu.add(item);
		listDataHeader.add( "Extra");
		listDataChildCategory.put("Extra", null);
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.ic_action_clock);
		item.put("menu_item", getString(R.string.history));
		item.put("name", getString(R.string.history));
		item.put("title", getString(R.string.history));
		item.put("type", "history");		
		dynamic_menu.add(item);
		listDataHeader.add(getString(R.string.history));
		listDataChildCategory.put(getString(R.string.history), null);
		
		 item = new HashMap<String, Object>();
		item.put("icon", R.drawable.search_gray);
		item.put("menu_item", "add_content");
		item.put("name", getString(R.string.search_content));
		item.put("title", getString(R.string.search_content));
		item.put("type", "add_cont");		
		dynamic_menu.add(item);
		// config_menu receives the menu_item keys of the last four entries, in drawer order.
		config_menu.add("add_content");
		listDataHeader.add(getString(R.string.search_content));
		listDataChildCategory.put(getString(R.string.search_content), null);
		
		
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.settings_gray);
		item.put("menu_item", "settings");
		item.put("name", getString(R.string.settings));
		item.put("title", getString(R.string.settings));
		item.put("type", "settings");		
		dynamic_menu.add(item);
		config_menu.add("settings");
		listDataHeader.add(getString(R.string.settings));
		listDataChildCategory.put(getString(R.string.settings), null);
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.ic_action_important);
		item.put("menu_item", "rate");
		item.put("name", getString(R.string.rate_this_app));
		item.put("title", getString(R.string.rate_this_app));
		item.put("type", "rate_me");		
		dynamic_menu.add(item);
		config_menu.add("rate_me");
		listDataHeader.add(getString(R.string.rate_this_app));
		listDataChildCategory.put(getString(R.string.rate_this_app), null);
		
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.about_gray);
		item.put("menu_item", "about");
		item.put("name", getString(R.string.about));
		item.put("title", getString(R.string.about));
		item.put("type", "about");		
		dynamic_menu.add(item);
		config_menu.add("about");
		listDataHeader.add(getString(R.string.about));
		listDataChildCategory.put(getString(R.string.about), null);
	}

	
	private void hideLoadingView(){		
		if (loading != null)
			loading.setVisibility(View.GONE);
	}
	
	private void showLoadingView(){		
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}
	/**
	 * Category keys are swapped for their localized strings before display, and the subtitle is
	 * cleared. The platform action bar title view is looked up by the system id
	 * "action_bar_title". Because it may be absent, it is null-checked before the asset font and
	 * grey color are applied.
	 */
	@Override
	public void setTitle(CharSequence title) {
		CharSequence PreviousTitle = title;
		
		if (Config.CATEGORY_STRING_RESOURCES.containsKey(title))
			PreviousTitle = getString(Config.CATEGORY_STRING_RESOURCES.get(title));
		final ActionBar ab = getSupportActionBar();
		ab.setTitle(PreviousTitle);	
		ab.setSubtitle(null);

		int actionBarTitle = Resources.getSystem().
	            getIdentifier("action_bar_title", "id", "android");
	    TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
	    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
	    if( actionBarTitleView != null) {
	       actionBarTitleView.setTypeface(tf);
	       actionBarTitleView.setTextColor(Color.parseColor("#505050"));
	    }		
	}

    /**
     * When the subtitle is the localized History string, only that string is shown as the title.
     * Otherwise the title is shown with the localized, capitalized category as the subtitle.
     */
    @SuppressLint("NewApi")
    public void setTitle(CharSequence title, CharSequence subtitle) {
		if (Config.CATEGORY_STRING_RESOURCES.containsKey(title))
			title = getString(Config.CATEGORY_STRING_RESOURCES.get(title));
		if (getString(R.string.history).equals(subtitle))
			setTitle(subtitle);
		else{
			final ActionBar ab = getSupportActionBar();
			ab.setTitle(title);			
			String name =  (String)(Config.CATEGORY_STRING_RESOURCES.containsKey(subtitle) ? 
            		getString(Config.CATEGORY_STRING_RESOURCES.get(subtitle)) : subtitle);		
			
			ab.setSubtitle(Utils.capitalizeFirst(name));
						

		    int actionBarTitle = Resources.getSystem().
		            getIdentifier("action_bar_title", "id", "android");
		    TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
		    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
		    if( actionBarTitleView != null) {
		       actionBarTitleView.setTypeface(tf);
		       actionBarTitleView.setTextColor(Color.parseColor("#505050"));
		    }
		}
	}
    

    
    /**
     * Re-shows an existing fragment. The fragment must implement FeedBoard or the casts throw.
     * hideAllFragment commits its own hide transaction, and this show transaction is committed
     * afterwards. Unlike a new fragment, nothing is pushed on mPositionStack.
     */
    private void relaunchFragment(String title, String name, int position, Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		((FeedBoard)fragment).setCategory(name);
		((FeedBoard)fragment).setCode(currentCountryCode);
		currentFragment = fragment;
		hideAllFragment();
		ft.show(fragment);
		ft.commit();
		
		drawerExListView.setItemChecked(position, true);
		String country = Utils.getCountryFromCode(this, mCode);
        setTitle(country, name);
		drawerLayout.closeDrawer(drawerExListView);
    }
    
    private void selectItem(int position){
    	selectItem(position, false);
    }
	/**
	 * An existing fragment tagged with the entry's menu_item is reused. Otherwise the entry type
	 * decides whether to create a fragment or to open an activity or dialog and return. The
	 * early-return types leave lastPosition unchanged.
	 */
	private void selectItem(int position, boolean isChannel) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The position must be valid in the chosen list, or get throws IndexOutOfBoundsException.
		HashMap<String, Object> myItem = isChannel ? single_channel_menu.get(position) : dynamic_menu.get(position );
		
		String menu_item = (String) myItem.get("menu_item");
		String channel_category = menu_item;
		String channel_url = "";
		String name =(String) myItem.get("name");
		Fragment last_frag;
		// Fragments are tagged with menu_item, so each entry has at most one fragment, found again
		// here by tag.
		last_frag = getSupportFragmentManager().findFragmentByTag(menu_item);
		if (last_frag != null ){
			lastPosition = position;
			relaunchFragment( name,menu_item, position, last_frag);		
		}else{
			
			String menu_type =(String) myItem.get("type");
			
			// Home and category entries use VertChannelsFragment when the list layout setting is
			// on. Otherwise they use HomeChannelsFragment or ChannelsFragment.
			if (menu_type.equals("home_item")){
				 if (mSettings.isAppLayoutList())
					 currentFragment = new VertChannelsFragment();
				 else currentFragment = new HomeChannelsFragment();
			}
			else if (menu_type.equals("item")){
				 if (mSettings.isAppLayoutList())
					 currentFragment = new VertChannelsFragment();
				 else currentFragment = new ChannelsFragment();
			}
			else if (menu_type.equals("my_item")){
				
				currentFragment = SaveFeedsFragment.newInstance(currentCountryCode,menu_item, name);
			}else if (menu_type.equals("add_cont")){
				launchChannelsFinder(false);
				return;
			}
			else if (menu_type.equals("edit_cont")){
				mBoadUtils.showStreamSelector(mCode, null, msgHandler);
				return;
			}
			else if (menu_type.equals("settings")){
				launchSettings();
				return;
			}
			else if (menu_type.equals("other_apps")){
				currentFragment = MyAppsFragment.newInstance(name, menu_item);
			}else if (menu_type.equals("change_country")){
				// Clears the saved country so the next start asks again, then opens
				// CountryActivity and finishes this one.
				mSettings.saveLastSelectedCountry(null);
				Intent intent = new Intent(this, CountryActivity.class);
				this.startActivity(intent);		
				finish();
				return;
				
			}else if (menu_type.equals("login")){
				Bundle args = new Bundle();
				args.putString("code", mCode);			
				args.putString("category","");
				Intent intent= new Intent();
				intent.setClass(this, LoginActivity.class);
				this.startActivity(intent);
				return;				
			}
			else if (menu_type.equals("rate_me")){
				
				ViewUtilities.showRateDialog(this,true);
				return;
			}
			else if (menu_type.equals("about")){
				
				AboutDialog about = new AboutDialog(this);
				about.setTitle(getString(R.string.about_this_app));
		        about.show();

				return;
			}
			else if (menu_type.equals("channel")){
				if (mCurrentChannel != null){
					// For a channel, the tag and feed name become the channel name, and the
					// category and URL come from the channel.
					menu_item = mCurrentChannel.getName();
					channel_category = mCurrentChannel.getCategory();
                    channel_url = mCurrentChannel.getUrl();
                    name = mCurrentChannel.getName();
					currentFragment = new VertChannelsFragment();	
				}
			}
			else if (menu_type.equals("history")){
				currentFragment = new VertChannelsFragment();	
			}else return;
			
			
			// Records the order in which fragments were created. The menu position, not that
			// creation index, becomes lastPosition and is pushed on mPositionStack.
			int lstPos = mFragmentPosition.size();
			mFragmentPosition.put(menu_item, lstPos);
			// These argument keys are what the created fragments receive, and feed_number is the
			// drawer position.
			Bundle args = new Bundle();
			args.putInt("feed_number", position);
			args.putString("feed_code",mCode);
			args.putString("feed_category",menu_item);
			args.putString("channel_category",channel_category);			

            args.putString("feed_name", name);
			args.putString("feed_url", channel_url);
			currentFragment.setArguments(args);
			
			
			// Hides every known fragment first, so only the newly added one is visible.
			hideAllFragment();
			ft.add(R.id.content_frame, currentFragment,menu_item );
			
			ft.commit();
			
			mFragmentList.add(currentFragment);
			mFragmentMap.put(menu_item, currentFragment);

		
			drawerExListView.setItemChecked(position, true);
			String country = Utils.getCountryFromCode(this, mCode);
			
			// Home shows the country name alone. Other entries show the country with the entry as
			// subtitle.
			if ( name.compareToIgnoreCase(getString(R.string.home)) ==0){
				name=country;
				setTitle( name);
			}else
				setTitle( country, name);
		    
			
			drawerLayout.closeDrawer(drawerExListView);
			lastPosition = position;
			mPositionStack.push(lastPosition);
		}	
	}

	/**
	 * Opens SettingsActivity with the country code and the "settings" category.
	 */
	private void launchSettings() {
		Bundle args = new Bundle();
		args.putString("feed_code",mCode);			
		args.putString("feed_category","settings");
		Intent intent= new Intent();
		intent.setClass(this, SettingsActivity.class);
		intent.putExtras(args);
		this.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	
	/**
	 * With isInit true it waits for a result under MSG_INIT_CHANNELS_SELECTION, which
	 * onActivityResult handles. Otherwise it starts the finder with a slide animation.
	 */
	private void launchChannelsFinder(boolean isInit){
		Bundle args = new Bundle();
		args.putString("code", mCode);			
		args.putString("category","");
		args.putBoolean("is_init",isInit );
		Intent intent= new Intent();
		intent.setClass(this, FeedSelectionActivity.class);
		intent.putExtras(args);
		if (isInit){
			this.startActivityForResult(intent, Messages.MSG_INIT_CHANNELS_SELECTION);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
		}else{
			this.startActivity(intent);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);	
		}
		
	}
	
	
	/**
	 * Hides every fragment whose tag matches a menu_item in either menu list, in its own committed
	 * transaction.
	 */
	void hideAllFragment(){		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (HashMap<String, Object> map : dynamic_menu){			
			String menu_item = (String)map.get("menu_item");	
			Fragment last_frag = getSupportFragmentManager().findFragmentByTag(menu_item);
			if (last_frag != null)
				ft.hide(last_frag);
		}
		for (HashMap<String, Object> map : single_channel_menu){			
			String menu_item = (String)map.get("menu_item");	
			Fragment last_frag = getSupportFragmentManager().findFragmentByTag(menu_item);
			if (last_frag != null)
				ft.hide(last_frag);
		}
		ft.commit();
	}
	
	/**
	 * Looks up the fragment tagged with the category, falling back to "home". A found fragment
	 * that is not a FeedBoard gives null. No fragment at all gives msgHandler, which callers treat
	 * as nothing to forward.
	 */
	public Handler getFragmentHandler(String category){
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(category);
		if (fragment == null)
			fragment = getSupportFragmentManager().findFragmentByTag("home");		
		Handler currentHandler = null;
		if (fragment != null){
			try{
				currentHandler =  ((FeedBoard)fragment).getHandler();
			}catch(ClassCastException ex){
				currentHandler = null;
			}
		}
		else currentHandler = msgHandler;
		return currentHandler;
	}
	
	/**
	 * Returns at once when data was flagged or the map is non-empty. It also returns the possibly
	 * empty map after the initial first run when settings already hold a country feed. Otherwise
	 * it blocks until a release. Every release in this file runs in a UI callback, so a call on
	 * the main thread could wait forever.
	 */
	public HashMap<String, HashMap<String, Object>> getMediaDB() throws InterruptedException {
		 
		if (!dataAvailable && (mediaDB == null || mediaDB.size() <=0)){ 
			if (!mSettings.isInitialFirstRun() &&
					mSettings.getCountryFeed(currentCountryCode, null) != null)
				return mediaDB;
			// wait until the channels have been loaded
			semaphore.acquire();
			
		}
		
				
		return mediaDB;

	}
	
	/**
	 * Static and non-blocking: every branch returns the shared map, which may be empty.
	 */
	public static HashMap<String, HashMap<String, Object>> getLibMediaDB(
			Context ctx) {		
		if (mediaDB != null && mediaDB.size() > 0)
			return mediaDB;
		else if (!Settings.getInstance(ctx).isInitialFirstRun()
				&& Settings.getInstance(ctx).getCountryFeed(
						currentCountryCode, null) != null)
			return mediaDB;
		
		return mediaDB;
	}
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
    	super.onPostCreate(savedInstanceState);
    	// sync the toggle state after onRestoreInstanceState has occurred
    	actionBarDrawerToggle.syncState();    	
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	// Pass any configuration change to the drawer toggle
    	actionBarDrawerToggle.onConfigurationChanged(newConfig);    	
    }
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activity Drawer toggle
		if(actionBarDrawerToggle.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}
    
	/**
	 * A successful channel selection rebuilds the drawer, wakes a waiter in getMediaDB and shows
	 * lastPosition if no fragment is up yet. Any other result finishes the activity.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {	    
		    case Messages.MSG_INIT_CHANNELS_SELECTION:
		        if (resultCode == RESULT_OK){
		        	 reloadDrawerMenus();
		        	 releaseSemaphore();
		        	 if (currentFragment == null )
							selectItem(lastPosition);
		        }else finish();
		        break;
		 default:
		    break;
	    }
	}
	
	/**
	 * Nothing happens without a country code. Channels stored in settings are shown at once.
	 * Otherwise cached mediaDB data for the country is used. With neither, channels are loaded in
	 * the background.
	 */
	@SuppressLint("NewApi")
	private void doUpdate(){
		if (currentCountryCode != null){
			if (mSettings.getChannelsSize() > 0){
				selectItem(lastPosition);
				// On a first run the drawer is opened so the menu is seen.
				if (mSettings.isFirstRun())
				{
					drawerLayout.openDrawer(Gravity.LEFT);
					fromFirstRun = true;
				}
				dataAvailable =true;
				pullAllComments();
			}else{	
				mMedia = mediaDB.get(currentCountryCode);
				if (mMedia != null && !mMedia.isEmpty()){
					dataAvailable = true;
					// Wakes any thread blocked in getMediaDB now that this country's data is
					// cached.
					semaphore.release();				
					selectItem(lastPosition);
					pullAllComments();				
				}else{
					// From API 11 the task goes to the thread pool instead of the default serial
					// executor, so it runs in parallel with other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					      new updateChannelsOnline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  				else	
	  					new updateChannelsOnline().execute();			
	 			
				}
			}
		}
	}
	
	/**
	 * Finishes and relaunches the same intent, which runs onCreate again in a new instance.
	 */
	public void restartApplication() {
		finish();
		startActivity(getIntent());
	}
	
	@SuppressLint("NewApi")
	private void pullAllComments() {
		AsyncTask<String, Integer, Integer> commentPuller = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {				
				mFeedManager.pullAllComments();
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			commentPuller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			commentPuller.execute();
		
	}

	/**
	 * Posts MSG_OPEN_CATEGORY at the front of the queue so it runs before pending messages. The
	 * handler then calls launchCategoryFragment.
	 */
	public void openCategoryFragment(String cat)
	{
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID",Messages.MSG_OPEN_CATEGORY);
		b.putString("category", cat);		
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	public Handler getHandler(){
		return msgHandler;
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity. The
	 * message kind is the "MSG_ID" value in the data bundle, which reads 0 when it is absent.
	 */
	public final Handler msgHandler = new Handler() 
    {
        @Override
        public void handleMessage (Message msg) 
        {           
            Handler currentHandler;
            Bundle b;
            int msg_id = msg.getData().getInt("MSG_ID");
            String cat;
            Message fr_msg;
            
            switch (msg_id)
            {
            case Messages.MSG_READ_SINGLE_FEED:
            case Messages.MSG_ADD_NEW_FEED:
            case Messages.MSG_REFRESH_LIST:
            case Messages.MSG_REMOVE_FROM_LIST:
            case Messages.MSG_REFRESH_SAVED_LIST:
            case Messages.MSG_LAUNCH_CATEGORY:
            	// The target handler gets a new Message holding a copy of the data plus MSG_ID,
            	// since msg is still being dispatched here.
            	cat = msg.getData().getString("category");	
            	
            	// forward the message to the fragment showing this category
				currentHandler = getFragmentHandler(cat);
				if (currentHandler != null && currentHandler != msgHandler){				
	                fr_msg = currentHandler.obtainMessage();                    
	                b = new Bundle();
	                b.putAll(msg.getData()); 
	                b.putInt("MSG_ID", msg_id);
	                fr_msg.setData(b);
	                currentHandler.sendMessage(fr_msg);
				}				
				// The drawer is rebuilt after each of these messages, even when nothing was
				// forwarded.
				reloadDrawerMenus();
				
				break;
            case Messages.MSG_REFRESH_CHANNELS:
            case Messages.MSG_REFRESH_HISTORY:
            	// The whole bundle, including its MSG_ID, is relayed to every created fragment.
            	updateChannelsFragment(msg.getData());
            	break; 
            case Messages.MSG_OPEN_CATEGORY:
            	cat = msg.getData().getString("category");
            	launchCategoryFragment(cat);
            	break;
            case Messages.MSG_RELOAD_MENU:
            	reloadDrawerMenus();
            	// Selects the last position only when no fragment has been shown yet.
            	if (currentFragment == null)
            		selectItem(lastPosition);
            	break;
            case Messages.MSG_UPDATE_MENU:
            	reloadDrawerMenus();
            	break;
            case Messages.MSG_RELOAD_LAST_FRAGMENT:
            {
            	reloadDrawerMenus();
            	// go back to the previously shown position
            	int last = 0;
            	// Each pop is guarded, because pop on an empty Stack throws
            	// EmptyStackException. The first pop drops the current screen and the second gives
            	// the previous one. With only one entry, position 0 is selected, which is the
            	// change-country entry. For example, [3, 5] pops 5, then 3, and selectItem(3)
            	// pushes again.
            	if (!mPositionStack.empty())
            		mPositionStack.pop();
            	if (!mPositionStack.empty())
            		last = mPositionStack.pop();
            	selectItem(last);
            	break;
            }
            case Messages.MSG_INIT_WITH_LOGIN:
            {
            	// Opens LoginActivity with the country code and the login_with_sync flag set.
            	Bundle args = new Bundle();
            	args.putString("code", mCode);
            	args.putString("category", "");
            	args.putBoolean("login_with_sync", true);
            	Intent intent = new Intent();
            	intent.putExtras(args);
            	// Uses this activity as the context.
            	intent.setClass(MainActivity.this, LoginActivity.class);
            	startActivity(intent);
            	break;
            }
            default:
            	break;
            }
        }
    };
	
	/**
	 * Loads this country's channels off the UI thread. onPostExecute runs on the UI thread and
	 * either shows the error box or caches the data, wakes waiters and shows lastPosition.
	 */
	private class updateChannelsOnline extends AsyncTask<String, Integer, Integer> {
		HashMap<String, Object> media = null;

        @Override
        protected Integer doInBackground(String... urls) {
            // If fm is null, media stays null and the error box is shown.
            if (fm!= null)
            	media = fm.getLocalChannels(currentCountryCode, 0, 60);
                
            return 0;
        }

        
        @Override
        protected void onPreExecute() {
			showLoadingView();
        }

        @Override
        protected void onPostExecute(Integer result) {			
			hideLoadingView();
			mMedia = media;
			if (mMedia == null ){
				if (errorBox != null)
					errorBox.setVisibility(View.VISIBLE);
			}
			else{
				 // Cached under the current code, so later doUpdate calls take the mediaDB branch
				 // instead of loading again.
				 mediaDB.put(currentCountryCode, mMedia);
				 semaphore.release();					 
				 dataAvailable = true;
				 selectItem(lastPosition);
			}
        }
     }
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Maps a plain list click straight to the same position in dynamic_menu.
        		selectItem(position);
        }
    }
	
	
	/**
	 * Forwards update broadcasts to the running activity's handler. Broadcasts arriving while
	 * MainActivity.instance is not set are dropped.
	 */
	public static class FeedUpdateReceiver extends BroadcastReceiver {
		public FeedUpdateReceiver() {
        }
		
		@Override
        public void onReceive(Context context, Intent intent) { 
			// Copies category, name and MSG_ID (0 when missing) into a message that jumps the
			// queue.
			if (intent  != null && instance != null){
				String category = intent.getStringExtra("category");
				String name = intent.getStringExtra("name");
	            int msg_id = intent.getIntExtra("MSG_ID", 0);
        		Message  msg;
        		msg = instance.msgHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msg_id);
				b.putString("category", category);		
				b.putString("name", name);	
				msg.setData(b);
				instance.msgHandler.sendMessageAtFrontOfQueue(msg);
			}
		}
	}
	
	/**
	 * Every fragment in mFragmentList must implement FeedBoard. Each one that has a handler gets a
	 * copy of add_bundle, with MSG_REFRESH_LIST added when no MSG_ID is given. A null bundle sends
	 * only MSG_REFRESH_LIST.
	 */
	public void updateChannelsFragment(Bundle add_bundle){    	
        for(Fragment f : mFragmentList){	        	
            Handler currentHandler = ((FeedBoard)f).getHandler();
            if (currentHandler != null){           
                ((FeedBoard)f).getCategory();                                
                Message fr_msg;
                                
                fr_msg = currentHandler.obtainMessage();                    
                Bundle b = new Bundle();   
                if (add_bundle != null)
                	b.putAll(add_bundle);
                if (add_bundle == null || !add_bundle.containsKey("MSG_ID"))
                		b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);
                fr_msg.setData(b);
                currentHandler.sendMessage(fr_msg);
            }
        }      
	}
	
	/**
	 * Returns null when no fragment has been shown yet.
	 */
	public Handler getCurrentHandler(){
    	return currentFragment == null ? null : ((FeedBoard)currentFragment).getHandler();
    }
	
    /**
     * Returns the first dynamic_menu index whose type matches, so "home_item" gives 1. A null or
     * unmatched type also gives 0, which is the change-country entry.
     */
    public int getFragmentPositionByType( String type){
        int pos = 0;
        for (HashMap<String, Object> map : dynamic_menu){
            String type_name = (String)map.get("type");
            if (type_name != null && type != null && type_name.equals(type)){
                return pos;
            }            
            pos++;
        }
              
        return pos =0;
    }

}
