/*
 * A country's radio station list screen. It loads stations from a local station DAO or from stored
 * favourites, pages in more rows as the user scrolls, and opens the player activity when a row is
 * tapped. Launch arguments set the mode: a favourites flag, an alarm station to play at once, or a
 * chat launch whose station plays on the first list load. Lifecycle callbacks and EventBus events
 * post integer ids into one Handler, which dispatches to list loading, reloading, shuffling and
 * chat notifications. An alarm dialog saves the station and time to Settings and schedules one
 * weekly AlarmManager broadcast per ticked weekday, using a seven-bit day mask.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.GoogleAnalyticsApp;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * Most fields belong to one view, but the static ones are shared by every instance and read by
 * other classes, so a second RadioFragment overwrites the station and country that all of them
 * see.
 */
public class RadioFragment extends Fragment {

	// Initialize debugging
	private final static String LOG_TAG = RadioFragment.class.getName()
			.toString();
	/**
	 * Shared player reference copied from FragmentsController in initPlayer, where it is read for
	 * the playing title and URL.
	 */
	private static PlaybackService player;
	/**
	 * Static so other screens can read the station last opened through playRadio or restored from
	 * the player, an alarm or a chat launch.
	 */
	public static String currentStation;
    /**
     * Country whose stations are listed. It keys the update service's StationCache, the DAO
     * queries, the alarm extras and the analytics screen name, and every instance shares one
     * value.
     */
    public static String currentCountryCode;
	public static String currentBitrate;
	public static String stationDescription;
	public String currentStationLogo = null;
    private static String currentStationUrl;
	/**
	 * Alarm station URL, name and bitrate. They are filled from launch arguments in onCreate,
	 * reset and refilled by showAlarmDialog, and read when alarms are scheduled or cancelled.
	 */
	private static String alarmStationUrl;
	private static String alarmStationName;
	private static String alarmStationBr;
    /**
     * String flag from the launch bundle. Only the exact value "true" switches on chat mode.
     */
    private String mOnChatMessage;
    private HashMap<String, String> mChatMedia;


	public static ProgressDialog progressDialog;
	private FeedManager feedMan;
	FeedViewUtils viewUtils;
	Dialog alarmDialog;
	MyStationDao stationDao;
    MyChannelsDao channelDao;
	Context mContext;
	ProgressBar loadingRadio;
	ExecutorService mExecutor;
	private Settings mSettings;
	
	/**
	 * radioListOffset starts at 90 because one page is assumed to be loaded already. Each load
	 * from the DAO resets it to the real list size, and onScroll advances it by each page fetched.
	 */
	int itemsPerPage = 90;
	int radioListOffset = itemsPerPage;
	private View mainView = null;

	private BaseAdapter mAdpter;
	private ListView mediaList;
	private boolean hasAlarm = false;
	private boolean addFavorite = false;
    private boolean isChatMessage = false;
	/**
	 * Row chosen by a long press in onCreateContextMenu. The icon context menu listener acts on it
	 * afterwards.
	 */
	HashMap<String, String> SelectedMedia = null;
	IconContextMenu cm = null;
	IconContextMenu cm_rem = null;
	public FeedManager fm;
	private Dialog submitRadioDialog;
	
	/**
	 * First visible row, saved in onPause and restored in onResume.
	 */
	int mListIndex = 0;
	int mListTop = 0;
    /**
     * Starts as a synchronized linked list, but loads from the DAO or the cache replace it with
     * whatever list they return. Row positions in the ListView index into this list.
     */
    List<HashMap<String, String>> mRadios = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());

	/**
	 * 0 until the first sort. Any later value makes sortMediaList only reverse the list.
	 */
	private int SortOrder = 0;	
	/**
	 * Holds the most recently created instance, set in onCreate.
	 */
	public static RadioFragment instance;


	/**
	 * Handles picks from both icon context menus. Every case acts on SelectedMedia, so it depends
	 * on onCreateContextMenu having run first.
	 */
	IconContextMenu.IconContextItemSelectedListener cxtMenuListener = new IconContextMenu.IconContextItemSelectedListener() {

		public void onIconContextItemSelected(MenuItem item,
				Object info) {
			switch (item.getItemId()) {
			case R.id.PLAY:
				playRadio(SelectedMedia);
				break;
				// SET THE RADIO AS ALARM
			case R.id.SET_ALARM:
				showAlarmDialog(SelectedMedia,false);
				break;
			case R.id.ADD_TO_FAVORITE:
				String name = SelectedMedia.get("name");
				if(name!=null){
					// Favourite changes are written to the DAO by station name. reloadRadio then
					// re-reads the list, so the row's favourite flag and the next menu shown match
					// what is stored.
					long ret =stationDao.markAsFavorite(name, true);
					Log.d(LOG_TAG,"ADD_TO_FAVORITE: ret:"+ret);
					reloadRadio();
				}
				
				break;

			case R.id.REM_TO_FAVORITE:
				name = SelectedMedia.get("name");
				if(name!=null){
					long ret =stationDao.markAsFavorite(name, false);
					Log.d(LOG_TAG,"REM_TO_FAVORITE: ret:"+ret);
					reloadRadio();
				}
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained instance: the object survives configuration changes and onCreate runs only
		// once. Fields such as hasAlarm and mRadios carry over when the view is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		instance = this;
		alarmStationUrl=null;
		alarmStationName=null;
		
		// Saved state takes priority over the launch arguments.
		if (savedInstanceState != null) {
		
			String code= savedInstanceState.getString("code");
			if(code!=null)
				currentCountryCode=code;
			
			alarmStationName = savedInstanceState.getString("station_name");
			alarmStationUrl = savedInstanceState.getString("station_url");
			String br = savedInstanceState.getString("station_br");
			if(br!=null)
				alarmStationBr = br;

            // Each key is checked before it is read, so a missing flag keeps the field's current
            // value instead of a default.
            if(savedInstanceState.containsKey("is_favorite")) {
                addFavorite = savedInstanceState.getBoolean("is_favorite");
            }

            if(savedInstanceState.containsKey("chat_message")) {
                mOnChatMessage = savedInstanceState.getString("chat_message");
            }
            if(savedInstanceState.containsKey("chat_media")) {
                Parcelable p = savedInstanceState.getParcelable("chat_media");
                mChatMedia = (HashMap<String, String>)p;
            }

		} else {
			// This branch needs arguments as set by newInstance; a null bundle would fail on the
			// first read.
			Bundle savedIntentInstanceState = getArguments();
			
			String code= savedIntentInstanceState.getString("code");
			if(code!=null)
				currentCountryCode=code;

			alarmStationName =   savedIntentInstanceState.getString("station_name");
			alarmStationUrl = savedIntentInstanceState.getString("station_url");
			String br = savedIntentInstanceState.getString("station_br");
			if(br!=null)
				alarmStationBr = br;
            if(savedIntentInstanceState.containsKey("is_favorite")) {
                addFavorite = savedIntentInstanceState.getBoolean("is_favorite");
            }
            if(savedIntentInstanceState.containsKey("chat_message")) {
                mOnChatMessage = savedIntentInstanceState.getString("chat_message");
            }

            if(savedIntentInstanceState.containsKey("chat_media")) {
                mChatMedia = (HashMap<String, String>) savedIntentInstanceState.getSerializable("chat_media");
            }
		}

        // Chat mode makes the alarm fields the station to play and skips the alarm check below, so
        // a chat launch does not set hasAlarm.
        if((mOnChatMessage != null) && mOnChatMessage.equals("true")) {
            currentStationUrl = alarmStationUrl;
            currentStation = alarmStationName;
            currentBitrate = alarmStationBr;
            isChatMessage = true;
        }

		if (!isChatMessage)  {
			//check if an alarm exist already
			if((alarmStationUrl != null) && (alarmStationName != null)) {
				if((!alarmStationUrl.equals(""))&&(!alarmStationName.equals(""))){
					hasAlarm = true;
					currentStationUrl=alarmStationUrl;
					currentStation=alarmStationName;
					currentBitrate = alarmStationBr;
				}
			}
		}

		Log.d(LOG_TAG,"onCreate("+currentCountryCode+") : "+this);
		mSettings = Settings.getInstance(getActivity());
	
		// This manager, fm, builds the list adapter and shows chat notifications. onCreateView
		// makes a separate one, feedMan, which is used for station submission.
		fm = new FeedManager(getActivity());


	}
	
	/**
	 * Builds the fragment with its launch arguments. Name, URL and bitrate describe an alarm
	 * station to play at once, and isFavorite switches to the favourites list with no options
	 * menu.
	 */
	public static RadioFragment newInstance(String code,String name, String streamUrl,String streamBr,boolean isFavorite) {
	      RadioFragment f = new RadioFragment();

	      Bundle args = new Bundle();
	      args.putString("code", code);
	      args.putString("station_name", name);
	      args.putString("station_url", streamUrl);
	      args.putString("station_br", streamBr);
	      args.putBoolean("is_favorite", isFavorite);
	      f.setArguments(args);
	      return f;
	}	

	/**
	 * Only the country code and the favourites flag are saved. After recreation the alarm and chat
	 * fields come back null, so a stored alarm is not played a second time.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("code", currentCountryCode);
		outState.putBoolean("is_favorite", addFavorite);

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each view creation rebuilds the list, dialogs and DAOs, while retained fields keep their
		// values.
		mainView =  inflater.inflate(R.layout.radiomain_fragment,
				container, false);

		mediaList = (ListView) mainView.findViewById(R.id.radios_list);
		

		// The loading box stays visible until the adapter has rows.
		mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));
		mediaList.setOnScrollListener(mRadionOnScrollListener);
		View toolbarView = mainView.findViewById(R.id.mainLinearLayout);
		loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
		mContext = getActivity();
		feedMan = new FeedManager(mContext);
		viewUtils = new FeedViewUtils(mContext);
		stationDao = new MyStationDao(mContext);
        channelDao = new MyChannelsDao(mContext);
		Log.w(LOG_TAG, "Create...");
		
		// INCLUDING THE PLAYER
		initPlayer(mainView);
		
		// INITIALIZING Listener
		InitListener();
		
		mExecutor = Executors.newCachedThreadPool();

        //Start to play Alarm message
		if(hasAlarm) {
            	HashMap<String,String> alarmMedia = new HashMap<String,String>();
	   		 	alarmMedia.put("name", alarmStationName);
	   		 	alarmMedia.put("url", alarmStationUrl);
	   		 	alarmMedia.put("br", alarmStationBr);
           		playRadio(alarmMedia);
           		hasAlarm = false;
       	}
        //Start to play chat message
        if((mOnChatMessage != null) && mOnChatMessage.equals("true")) {
            isChatMessage = true;
        }
		sendPrivateInit(307, null);

		// Reports a screen view, named after the country, to the analytics app tracker.
		Tracker t = ((GoogleAnalyticsApp) mContext.getApplicationContext()).getTracker(
				GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			t.setScreenName("Radio/"+currentCountryCode);
			t.setPage(currentCountryCode);

			// Send the Screen Views using the Measurement Protocol
			t.send(new HitBuilders.AppViewBuilder().build());
		return mainView;
	}
	
	/**
	 * Runs for id 306, which onResume posts. Favourites mode lists the stored favourites;
	 * otherwise the country list comes from the cache, the DAO or the update service.
	 */
	private void loadStationList() {
		if(addFavorite)
			loadAsFavorite();
		else
			doNewUpate(false);

	}
	
	/**
	 * Used when no rows are found. It hides the spinner and sets the empty text for the current
	 * mode, and returns early once the fragment is detached.
	 */
	private void showEmptyList()
    {
        if(getActivity() == null)
            return;

    	 ProgressBar mProgressBar = (ProgressBar) mainView.findViewById(R.id.progressBar1);
	     mProgressBar.setVisibility(View.GONE);
    	TextView emptyTextView = (TextView) mainView.findViewById(R.id.empty);
		if(emptyTextView != null) {
			if(addFavorite) {
				emptyTextView.setText(getActivity().getString(R.string.no_favorites));
			} else{
				emptyTextView.setText(getActivity().getString(R.string.no_radio_entry));
			}
		}

		try {
			mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));
		} catch (Exception e) {
		}
		
	}

	private void initPlayer(View view) {

		// Picks up the shared player so the current station title and URL reflect what is already
		// playing.
		player = FragmentsController.mPlayer;
		if(player!=null){
            currentStation = player.getCurrentTitle();
            currentStationUrl = player.getPlayedUrl();
        }

		/*
		 * Define alarm dialog layout
		 */
		alarmDialog = new Dialog(getActivity(),R.style.MyAboutDialog);
		// If inflation fails, the method returns before the dialog's title and cancel flag are
		// set.
		try {
			alarmDialog.setContentView(R.layout.alarmview);
		} catch (InflateException e) {
			// Layout resource could not be inflated, skip the dialog setup
			return;
		}
		alarmDialog.setTitle(getString(com.firebase.ui.auth.R.string.app_name));
		alarmDialog.setCancelable(true);

	}

	/**
	 * Display step shared by every load path. The manager binds the list to an adapter, then both
	 * context menus are rebuilt for the current activity.
	 */
	private void loadRadios(List<HashMap<String, String>> mRadios) {
		if(fm==null)
			fm = new FeedManager(getActivity());

		mAdpter = fm.loadRadios(mediaList,mRadios,null);
		// Notifying the adapter and registering the context menu work on views, so they run only
		// on the main looper. A call from another thread binds the list but skips both steps.
		if(mAdpter!=null && Looper.myLooper() == Looper.getMainLooper()){
			mAdpter.notifyDataSetChanged();		
			registerForContextMenu(mediaList);
		}
		if (getActivity() != null) {
			cm = new IconContextMenu(getActivity(), R.menu.media_ctx_menu);
			cm_rem = new IconContextMenu(getActivity(), R.menu.media_ctx_rem_menu);
			cm.setOnIconContextItemSelectedListener(cxtMenuListener);
			cm_rem.setOnIconContextItemSelectedListener(cxtMenuListener);
		}		
		
		// Chat media plays once, on the first list load after a chat launch.
		if(isChatMessage && mChatMedia != null && !mChatMedia.isEmpty()) {
            isChatMessage = false;
            mOnChatMessage = null;
            playRadio(mChatMedia);
        }

	}

	@Override
	public void onPause() {
		// Saved here and restored in onResume, so returning to the screen keeps the scroll
		// position.
		mListIndex = mediaList.getFirstVisiblePosition();

		super.onPause();
	}

	
	@Override
	public void onResume() {		
		super.onResume();
		// The load is posted at the front of the handler queue, so the list reloads on each resume
		// ahead of other pending messages.
		sendPrivateInit(306, null);
		mediaList.setSelectionFromTop(mListIndex, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }	
	

	/**
	 * Favourites mode reads the whole list at once, with no paging offset. A null or empty result
	 * shows the empty view.
	 */
	private void loadAsFavorite() {
		this.mRadios = stationDao.getFavorites();
		if ((mRadios!=null) && (!mRadios.isEmpty())) {
			loadRadios(mRadios);
		} else {
			showEmptyList();
		}
		
	}
	
	/**
	 * Appends a page fetched while scrolling. The method is synchronized, so overlapping calls do
	 * not interleave the cache swap and the append.
	 */
	synchronized private void addRadios(List<HashMap<String, String>> nitems) {
		if ((nitems==null) || (nitems.isEmpty()))
			return;

			// If the cache already holds a list for the country, that list becomes mRadios before
			// the append; otherwise the current list is put into the cache. Either way the cache
			// and the fragment share one list object, so the append shows in both.
			if(FeedUpdateService.getInstance().StationCache.containsKey(RadioFragment.currentCountryCode)){
				mRadios = FeedUpdateService.getInstance().StationCache.get(RadioFragment.currentCountryCode);			
			}else{
				FeedUpdateService.getInstance().StationCache.put(RadioFragment.currentCountryCode, this.mRadios);	
			}
			mRadios.addAll(nitems);
			// Tells the manager the backing list has changed, so the rows redraw.
			fm.refreshRadioList();
	
	}


	@SuppressLint("NewApi")
	private void doNewUpate(boolean reload) {	
		Log.d(LOG_TAG, "doNewUpate: Update station list");
		if(RadioFragment.currentCountryCode == null) {
			return;
		}

		FeedUpdateService.getInstance().StationCache.clear();

		if(FeedUpdateService.getInstance().StationCache.containsKey(RadioFragment.currentCountryCode)){
			mRadios = FeedUpdateService.getInstance().StationCache.get(RadioFragment.currentCountryCode);			
		}

		if(mRadios==null || mRadios.isEmpty()){
		    // DAO fallback. A non-null result resets the paging offset to its size and is cached
		    // under the country; a null result becomes an empty list.
		    mRadios =stationDao.getByCountry(RadioFragment.currentCountryCode);		
			
			if(mRadios==null){
				mRadios = new  LinkedList<HashMap<String, String>>();
			}else{
				radioListOffset = mRadios.size();
				if(FeedUpdateService.getInstance()!=null){
					FeedUpdateService.getInstance().StationCache.put(RadioFragment.currentCountryCode, this.mRadios);	
				}
			}

		}
		
		// For example, a country with no stored rows gives an empty list here, so the code is
		// queued for the update service and the list stays on its loading view.
		if(reload || mRadios.isEmpty()){
			mSettings = Settings.getInstance(getActivity());
			mSettings.resetCountryMediaTimestamp(currentCountryCode);

            if(FeedUpdateService.getInstance()!=null){
				FeedUpdateService.getInstance().queueStationCode(RadioFragment.currentCountryCode);
            }
		}else {
			loadRadios(mRadios);
		}
	}
	
	
	/**
	 * Records the chosen station in the shared fields, then opens PlayerActivity with the whole
	 * station map as its "media" extra. A null map does nothing.
	 */
	private void playRadio(HashMap<String, String> radioObject) {
		if(radioObject==null)
			return;  
		
		currentStation = radioObject.get("name");
		currentBitrate = radioObject.get("br");
		stationDescription = radioObject.get("description");

		String tLogo = "http://radio-icons.example/img/radio_icon/"+ radioObject.get("image");

		String sLogo = radioObject.get("image");
		// Image values without an http or https scheme get the icon base path prefixed. Full URLs
		// are kept as they are, and a null image leaves the logo null.
		if((sLogo != null) && !sLogo.contains("http://") && !sLogo.contains("https://")) {
			currentStationLogo = "http://radio-icons.example/img/radio_icon/" + sLogo;
		} else {
			currentStationLogo = sLogo;
		}

		currentStationUrl = radioObject.get("url");

	    final Intent intent = new Intent(getActivity(), PlayerActivity.class);
		intent.putExtra("media", radioObject);
		startActivity(intent);  
	}


	
	/**
	 * The first call sorts by name, ignoring case, then reverses, giving Z to A; later calls only
	 * reverse, which toggles the order. For example, b, A, c becomes c, b, A and then A, b, c.
	 * Every row needs a "name" value or the comparison fails.
	 */
	public void sortMediaList() {
		if(mRadios == null) return;

		if (SortOrder == 0) {
			Collections.sort(mRadios, new Comparator<HashMap<String, String>>() {

				public int compare(HashMap<String, String> a,
						HashMap<String, String> b) {
						
					return a.get("name").compareToIgnoreCase(b.get("name"));

				}

			});
		}
		Collections.reverse(mRadios);
		
		loadRadios(mRadios);
		SortOrder++;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared first, so favourites mode shows no items at all.
		menu.clear();
		if(addFavorite) 
		return;
		
		inflater.inflate(R.menu.media_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Exception exception = null;

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.action_sort_list:
			sortMediaList();
			return true;
		case R.id.action_shuffle:
			sendPrivateInit(604, null);
			return true;
		case R.id.action_submit_radio:
			submit_radio();
			return true;
		case R.id.action_share_app:
			viewUtils.shareApp(getActivity());
			return true;
		// The item opens the popup and reports false. The popup's own items come back through
		// subMenuItemListener into this same method.
		case R.id.action_submenu:
			submenu(getActivity().findViewById(R.id.action_submenu));
			return false;
		// A forced refresh resets the country's timestamp and queues the country again, even when
		// stations are cached.
		case R.id.REFRESH_STATIONS:
			doNewUpate(true);
			return true;
		case R.id.EDIT_ALARM:
			editAlarm();
			return true;
        case R.id.action_terms:
            // These three items need the host to be a BaseActivity. A failed cast or call is
            // caught, and the method then returns false.
            try {
                ((BaseActivity)getActivity()).openTerms();
            } catch (Exception e) {
                exception = e;
            }
            break;
        case R.id.action_privacy:
            try {
                ((BaseActivity)getActivity()).openPrivacy();
            } catch (Exception e) {
                exception = e;
            }
            break;
        case R.id.action_invitation:
            try {
            ((BaseActivity)getActivity()).sendInvitationActivity();
            } catch (Exception e) {
                exception = e;
            }
            break;
		}
		return  false;
	}




	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int vid = v.getId();
		
		// Only the station list gets a menu. The position maps straight into mRadios, so the
		// adapter must show rows in the same order.
		if (vid == mediaList.getId()) {
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo adInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			SelectedMedia = mRadios.get(adInfo.position);
			SelectedMedia.get("_id");
			// Favourites mode, and rows whose "favorite" is "true", get the removal menu; all
			// other rows get the add menu. Both menus exist only after loadRadios, which is also
			// where the list is registered for context menus.
			if(addFavorite){
				cm_rem.show();
			}else{
				String isFavorite = SelectedMedia.get("favorite");
				if(isFavorite!=null && isFavorite.equals("true")){
					cm_rem.show();
				}else{
					cm.show();
				}
			}

		}

	}
	

	/**
	 * Opens the dialog on the saved alarm. It needs the saved country, URL and name to be
	 * non-null; a disabled alarm, whose name is saved as an empty string, gives the "No Alarm
	 * available" notice.
	 */
	@SuppressWarnings("deprecation")
	private void editAlarm() {

		if(mSettings != null)
		{
			if((mSettings.getAlarmStationCountry() != null) && (mSettings.getAlarmStationUrl() != null) && (mSettings.getAlarmStationName() != null)) {
				if(!mSettings.getAlarmStationName().equals("")) {
					final HashMap<String,String> setAlarm = new HashMap<String,String>();
							setAlarm.put("country", mSettings.getAlarmStationCountry());
							setAlarm.put("url", mSettings.getAlarmStationUrl());
							setAlarm.put("name", mSettings.getAlarmStationName());
							showAlarmDialog(setAlarm, true);
				} else {
					Utils.showInfo(getActivity(), "No Alarm available");
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void submenu(View menuView) {
		viewUtils.showSectionMenu(menuView, R.menu.media_submenu, subMenuItemListener);
	}

    /**
     * Routes popup submenu picks through onOptionsItemSelected and reports them as handled.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
			return true;
        }
    };

	/**
	 * Fills the shared alarm dialog from Settings and the given station, then wires its buttons
	 * and shows it. Edit mode takes the station from Settings. Otherwise, a station without a name
	 * or URL stops here before the buttons are wired, and the dialog is not shown.
	 */
	private void showAlarmDialog(HashMap<String, String> advert, boolean isEdit) {

		// Cleared first so an incomplete fill leaves no earlier station for the save button to
		// schedule.
		alarmStationUrl=null;
		alarmStationName=null;
		alarmStationBr = null;

		//Initialize alarm params
		int alarmDays = mSettings.getAlarmDays();
		int hours     = mSettings.getAlarmHour();
		int minutes   = mSettings.getAlarmMin();

		TextView lbl = (TextView) alarmDialog.findViewById(R.id.alarmLabel);
		if (lbl != null) {
			if(isEdit) {
				lbl.setText(R.string.edit_alrm_title);
			} else {
				lbl.setText(R.string.set_alrm_title);
			}
		}

		CheckBox alarm_checkbox = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
		alarm_checkbox.setChecked(mSettings.isAlarmEnabled());

		CheckBox wifi_only_checkbox = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
		wifi_only_checkbox.setChecked(mSettings.isAlarmWifiOnly());

		CheckBox checkBoxMo = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
		// The day mask has seven bits, from Monday at 0x40 down to Sunday at 0x1. For example,
		// 0x41 ticks only Monday and Sunday.
		checkBoxMo.setChecked((alarmDays & 0x40) == 0x40);

		CheckBox checkBoxTu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
		checkBoxTu.setChecked((alarmDays & 0x20) == 0x20);

		CheckBox checkBoxWe = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
		checkBoxWe.setChecked((alarmDays & 0x10) == 0x10);

		CheckBox checkBoxTh = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
		checkBoxTh.setChecked((alarmDays & 0x8) == 0x8);

		CheckBox checkBoxFr = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
		checkBoxFr.setChecked((alarmDays & 0x4) == 0x4);

		CheckBox checkBoxSa = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
		checkBoxSa.setChecked((alarmDays & 0x2) == 0x2);

		CheckBox checkBoxSu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);
		checkBoxSu.setChecked((alarmDays & 0x1) == 0x1);

		TimePicker sTimePicker = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
		// 24-hour view, filled with the saved hour and minute.
		sTimePicker.setIs24HourView(true);
		sTimePicker.setCurrentHour(hours);
		sTimePicker.setCurrentMinute(minutes);

		TextView tvTitle = (TextView) alarmDialog.findViewById(R.id.stationName);
		if (tvTitle != null) {
			if(advert != null) {
				tvTitle.setText(advert.get("name"));
			} else {
                tvTitle.setText(mSettings.getAlarmStationName());
            }

			if(isEdit) {
				tvTitle.setText(mSettings.getAlarmStationName());
				alarmStationUrl = mSettings.getAlarmStationUrl();
				alarmStationName=mSettings.getAlarmStationName();
				alarmStationBr = mSettings.getAlarmStationBr();
			} else {
				String name =advert.get("name");
				String url  = advert.get("url");
				if((name!=null)&&(url!=null) ){
					tvTitle.setText(name);
					alarmStationUrl=url;
					alarmStationName=name;
					alarmStationBr = advert.get("br");
				} else {
					return;
				}
			}
		}


		Button btnCancel = (Button) alarmDialog.findViewById(R.id.cancelButton);
		Button btnOK = (Button) alarmDialog.findViewById(R.id.saveButton);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				alarmDialog.dismiss();
			}
		});

		// Save reads the boxes and the picker again when clicked, so the values the user changed
		// are the ones stored.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alarmDialog.dismiss();
				PendingIntent pending;
				Intent intent;
				// Starts from the saved mask, and each day branch below sets or clears its bit.
				// For example, a saved 0x7C with Friday unticked gives 0x7C & ~0x4 = 0x78.
				int alar_days = mSettings.getAlarmDays();

				CheckBox alarm_checkbox = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
				boolean enabled = alarm_checkbox.isChecked();

				CheckBox wifi_only_checkbox = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
				boolean wifiOnly = wifi_only_checkbox.isChecked();

				CheckBox checkBoxMo = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
				CheckBox checkBoxTu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
				CheckBox checkBoxWe = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
				CheckBox checkBoxTh = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
				CheckBox checkBoxFr = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
				CheckBox checkBoxSa = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
				CheckBox checkBoxSu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);

				TimePicker sTimePicker = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
				int hour = sTimePicker.getCurrentHour();
				int minutes = sTimePicker.getCurrentMinute();

				// Scheduling needs the alarm enabled and a non-empty station name and URL.
				// Otherwise only the unchanged mask is saved below, and a disabled alarm is then
				// wiped.
				if (alarmStationName!=null&&alarmStationUrl!=null && enabled){
					if((!alarmStationName.equals(""))&&(!alarmStationUrl.equals(""))){
					
						//clear alarm
						deleteAllPendingAlarm();

						//Update Alarm Label
						mSettings.saveAlarmStationName(alarmStationName);
						mSettings.saveAlarmStationUrl(alarmStationUrl);
						mSettings.saveAlarmStationBr(alarmStationBr);
						mSettings.saveAlarmStationCountry(currentCountryCode);
						mSettings.saveAlarmStationLogoUrl(currentStationLogo);
						mSettings.saveAlarmWifiOnly(wifiOnly);
						mSettings.saveAlarmHour(hour);
						mSettings.saveAlarmMin(minutes);
						mSettings.saveAlarmEnabled(true);

						if(checkBoxMo.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							// Setting DAY_OF_WEEK moves the date within the current calendar week,
							// so the trigger time can already be in the past; nextWeeklyTime then
							// moves it one week on. From that trigger time, setRepeating fires
							// every seven days.
							calendar.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							// The request code is the day's Calendar constant, for example MONDAY.
							// This keeps one pending intent per weekday apart, and
							// deleteAllPendingAlarm cancels by the same codes.
							intent.putExtra("alarmDay", Calendar.MONDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.MONDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							// The interval INTERVAL_DAY * 7 is 604,800,000 ms, one week.
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x40;
						} else {
							alar_days &= ~0x40;
						}

						if(checkBoxTu.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.TUESDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.TUESDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.TUESDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x20;
						} else {
							alar_days &= ~0x20;
						}

						if(checkBoxWe.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.WEDNESDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.WEDNESDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.WEDNESDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x10;
						} else {
							alar_days &= ~0x10;
						}

						if(checkBoxTh.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.THURSDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.THURSDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x8;
						} else {
							alar_days &= ~0x8;
						}

						if(checkBoxFr.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.FRIDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.FRIDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.FRIDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x4;
						} else {
							alar_days &= ~0x4;
						}

						if(checkBoxSa.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", mSettings.getAlarmStationName());
							intent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", mSettings.getAlarmStationBr());
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.SATURDAY);
								pending = PendingIntent.getBroadcast(getActivity(),
										Calendar.SATURDAY, intent, 0);
							AlarmManager alarm = (AlarmManager) getActivity().
									getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar),
									AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x2;
						} else {
							alar_days &= ~0x2;
						}

						if(checkBoxSu.isChecked()) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minutes);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
							intent = new Intent(getActivity(), AlarmReceiver.class);
							intent.putExtra("stationName", alarmStationName);
							intent.putExtra("stationUrl", alarmStationUrl);
							intent.putExtra("stationCountry", currentCountryCode);
							intent.putExtra("stationBr", alarmStationBr);
							intent.putExtra("stationLogo", currentStationLogo);

							intent.putExtra("alarmDay", Calendar.SUNDAY);
								pending = PendingIntent.getBroadcast(getActivity(), Calendar.SUNDAY, intent, 0);
							AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
							alarm.setRepeating(AlarmManager.RTC_WAKEUP, nextWeeklyTime(calendar), AlarmManager.INTERVAL_DAY * 7, pending);

							alar_days |= 0x1;
						} else {
							alar_days &= ~0x1;
						}

						Utils.showInfo(getActivity(), "Alarm saved");
					}
					
					}
				// Runs on every save, whether or not any alarm was scheduled.
				mSettings.saveAlarmDays(alar_days);

				if(!enabled) {
					deleteAllPendingAlarm();

					//Update Alarm Label
					mSettings.saveAlarmEnabled(false);
					mSettings.saveAlarmStationName("");
					mSettings.saveAlarmStationUrl("");
					mSettings.saveAlarmStationBr("");
					mSettings.saveAlarmStationCountry("");
					mSettings.saveAlarmStationLogoUrl("");
					// After a disable the mask becomes 0xFC, so the dialog next opens with Monday
					// to Friday ticked and Saturday and Sunday unticked.
					mSettings.saveAlarmDays(0xFC);
				}
			}
		});

		alarmDialog.show();
		mediaList.invalidate();
	}

	/**
	 * Cancels the seven weekday broadcasts by request codes 1 to 7, which are Calendar's SUNDAY to
	 * SATURDAY values used when scheduling. PendingIntent matching ignores extras, so the station
	 * values here need not equal the scheduled ones. Each cancel has its own try, so one failure
	 * does not skip the rest.
	 */
	private void deleteAllPendingAlarm()
	{
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("stationName", alarmStationName);
		intent.putExtra("stationUrl", alarmStationUrl);
		intent.putExtra("stationCountry", currentCountryCode);
		intent.putExtra("stationLogo", currentStationLogo);
		intent.putExtra("stationBr", alarmStationBr);

		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 2);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 2,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 2 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 3);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 3,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 3 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 4);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 4,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 4 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 5);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 5,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 5 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 6);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 6,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 6 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms  = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 7);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 7,
					intent, 0));
		}catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 7 was not canceled. " + e.toString());
		}
		try {
			AlarmManager deleteAlarms = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			intent.putExtra("alarmDay", 1);
			deleteAlarms.cancel(PendingIntent.getBroadcast(getActivity(), 1,
					intent, 0));
		} catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager for 1 was not canceled. " + e.toString());
		}
	}

	/**
	 * Moves a trigger time that is at or before now one week ahead. For example, on a Wednesday,
	 * this week's Monday 07:00 has passed, so the first alarm is next Monday at 07:00.
	 */
	private long nextWeeklyTime(Calendar calendar) {
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}
		return calendar.getTimeInMillis();
	}

	private void InitListener() {

		// A tap indexes straight into mRadios. A failed lookup or activity start is logged, not
		// thrown.
		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				try {
					
						HashMap<String, String> radioObject = mRadios.get(position);
						playRadio(radioObject);

				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not play station: " + e.toString());
				}
			}
		});
	}

	/**
	 * Runs the submission on a new AsyncTask, passing arguments in the order doInBackground reads
	 * them.
	 */
	protected void submitStation(String name, String country, String desc, String genre, String url) {
		new stationSubmiter().execute(name,country,desc,genre,url);
	}

	/**
	 * Builds a fresh dialog on each call. Submit validates the fields, then sends the station with
	 * the current country.
	 */
	private void submit_radio() {
		submitRadioDialog = new Dialog(getActivity());
		submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		submitRadioDialog.setContentView(R.layout.submitradiodialog);
		submitRadioDialog.setTitle(getString(R.string.submit_station)); 
		submitRadioDialog.setCancelable(true); 
		
		TextView tvTitle = (TextView) submitRadioDialog.findViewById(R.id.dialog_title);
		tvTitle.setText(getString(R.string.submit_station));

		Button btnSubmit = (Button) submitRadioDialog.findViewById(R.id.btSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				boolean iserr = false;
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder("Input is incorrect");
				// The span covers 18 characters, the full length of "Input is incorrect".
				ssbuilder.setSpan(fgcspan, 0, 18, 0);
				EditText mEditText1 = (EditText) submitRadioDialog.findViewById(R.id.editStationName);
				String name = mEditText1.getText().toString();
				// Name and description must be non-empty; genre may be blank.
				if (name.equals("")) {
					iserr = true;
					mEditText1.setError(ssbuilder);
				}
				EditText mEditText2 = (EditText) submitRadioDialog.findViewById(R.id.editStationDesc);
				String desc = mEditText2.getText().toString();
				if (desc.equals("")) {
					iserr = true;
					mEditText2.setError(ssbuilder);
				}
				EditText mEditText3 = (EditText) submitRadioDialog.findViewById(R.id.editStationGenre);
				String gen = mEditText3.getText().toString();

				EditText mEditText5 = (EditText) submitRadioDialog.findViewById(R.id.editStationUrl);
				String url = mEditText5.getText().toString();
				if (url.equals("") 
						|| url.equals("http://") 
						|| url.equals("http:/") 
						|| url.equals("http:") 
						|| url.equals("http:") 
						|| url.equals("http"))
				{
					iserr = true;
					mEditText5.setError(ssbuilder);
				}

				if (iserr == false) {
					submitRadioDialog.dismiss();
					submitStation(name, currentCountryCode, desc, gen, url);
					Utils.showInfo(getActivity(),"Station submited. Thanks...");
				}
			}
		});
		
		Button btnCancel = (Button) submitRadioDialog.findViewById(R.id.btCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				submitRadioDialog.dismiss();
			}
		});

		// now that the dialog is set up, it's time to show it
		submitRadioDialog.show();

	}
	
	/**
	 * Re-reads the list for the current mode. It runs after a favourite change or on id 700, and
	 * favourites mode re-reads the favourites.
	 */
	private void reloadRadio()
	{
		if(addFavorite)
			loadAsFavorite();
		else{
			// This reloads the country list from the DAO and restarts paging after its last row.
			mRadios =stationDao.getByCountry(currentCountryCode);
			if(mRadios!=null)
				radioListOffset = mRadios.size();
			loadRadios(mRadios);
		}
	}

	/**
	 * Opens ShuffleActivity for the current country. The shuffle menu item reaches it through id
	 * 604.
	 */
	public void shuffleStation(){
        	Bundle bundle = new Bundle();
        	bundle.putString("code", currentCountryCode);
        	Intent intent = new Intent();
        	intent.setClass(getActivity(), ShuffleActivity.class);
        	intent.putExtras(bundle);

        	startActivity(intent);

	}	
	
	
    /**
     * Handler target for id 603. It creates the DAO if the view has not yet done so, re-reads the
     * country list, and caches it only when non-empty, resetting the paging offset.
     */
    public void reloadStations()
    {
    	if(stationDao==null)
    		stationDao = new MyStationDao(mContext);
    	mRadios =stationDao.getByCountry(currentCountryCode);
    	if(mRadios!=null && !mRadios.isEmpty()){
			FeedUpdateService.getInstance().StationCache.put(RadioFragment.currentCountryCode, this.mRadios);	
			radioListOffset = mRadios.size();
		}
		
		
    	loadRadios(mRadios);
    }

    @SuppressLint("NewApi")
	private void silentUpdate() {
       	// Queues the country with the update service without changing the list.
       	FeedUpdateService.getInstance().queueStationCode(RadioFragment.currentCountryCode);
	}

    AbsListView.OnScrollListener mRadionOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		}

		// Load the next page of stations once the end of the list is visible
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
            List<HashMap<String, String>> nRadios = null;
			
			if((mRadios!=null)&&(stationDao!=null)){
				//Check the radio list for None empty list
				if(mRadios.size()>0){

				// Fetches only when the last row is visible. For example, first visible row 80
				// with 10 visible and 90 total gives 90, so the page from offset 90 is read; 40
				// rows returned move the offset to 130.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					
					int offset = radioListOffset;
                    nRadios = stationDao.getByCountry(currentCountryCode,offset);

					// An empty page adds nothing and leaves the offset unchanged, so later scroll
					// events at the end query the same offset again.
					if (nRadios!=null) {
					    addRadios(nRadios);
                        radioListOffset+=nRadios.size();
					}

				}
			
			}
			
		}
			
		}
	};

     /**
      * Posts an id at the front of the handler queue, ahead of pending messages. The id travels in
      * the data bundle under MSG_ID, which the handler reads instead of what.
      */
     public void sendPrivateInit(int msg,Bundle payload) {
        Message msgObj;
        Bundle data = new Bundle();
        data.putInt("MSG_ID",msg);
        if (payload != null) data.putBundle("PAYLOAD", payload);
        msgObj = msgHandler.obtainMessage();
        msgObj.setData(data);
        msgHandler.sendMessageAtFrontOfQueue(msgObj);
    }

    /*
     * BEGIN: Handle messages from other threads and send messages to other threads.
     */

    protected void handleMessage(int what, Bundle b) {
        // Same bundle layout as sendPrivateInit, but the message joins the back of the queue.
        // EventBus events use this path.
        Message msg = msgHandler.obtainMessage();
        msg.what = what;
        Bundle data = new Bundle();
        data.putInt("MSG_ID", what);
        if (b != null) data.putBundle("PAYLOAD", b);
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }

    public Handler getMessageHandler() {
        return msgHandler;
    }

    /**
     * Single dispatcher for lifecycle posts and bus events. The no-argument Handler runs on the
     * looper of the thread that creates the fragment, and ids without a case are ignored.
     */
    Handler msgHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            Bundle b = null;
            int msgId = -1;

            // If reading the data throws, msgId stays -1 and matches no case.
            try {
                b = msg.getData().getBundle("PAYLOAD");
                msgId = msg.getData().getInt("MSG_ID");
            } catch (Exception e) {
                Log.d(LOG_TAG, "error: "+e + "data"+msg.getData().toString());
            }

            // dispatch message
            switch (msgId) {

                case 306:
                    loadStationList();
                    break;

                case 308:
                    showEmptyList();
                    break;

                case 604:
                    shuffleStation();
                    break;
                case 603:
                    // A payload naming another country drops the reload; no payload, or a payload
                    // without CODE, reloads anyway.
                    if(b != null) {
                        String code = b.getString("CODE");
                        if((code != null) && (!code.equals(RadioFragment.currentCountryCode))) {
                            return;
                        }
                    }
                    reloadStations();
                    break;

                case 700:
                    reloadRadio();
                    break;

                case 302:
                    silentUpdate();
                    break;

                case 1000:
                    handleCGM(b);
                    break;
            }
        }

    };
    /*
     * END: Handle messages from other threads and send messages to other threads.
     */


    /*
	 * EventBus events subscribers
	 */
    @Override
    public void onStart() {
        try {
            // Registration follows onStart and onStop, so events reach the fragment only while it
            // is started. Errors, such as registering twice, are swallowed.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Delivered on the main thread, then queued through the handler like internal messages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event == null) return;

        handleMessage(event.getId(), event.getPayload());
    }


    /**
     * Shows a chat notification for the payload's ROOM label. A null payload, label or manager
     * does nothing.
     */
    public void handleCGM(Bundle b) {

        if (b == null)
            return;

        Log.d(LOG_TAG,"this: "+this);
        String label = b.getString("ROOM");

        if(label != null && fm != null) {
            fm.showChatNotification(label);
        }
    }

	/**
	 * Runs the network submit off the main thread. The progress dialog is shown before the task
	 * and dismissed once it finishes.
	 */
	private class stationSubmiter extends AsyncTask<String, Integer, Integer>
	{
        /**
         * Server reply kept for onPostExecute; it stays null if submitRadio returns null.
         */
        String resp = null;

		@Override
		protected Integer doInBackground(String... params) {
			// Indexes 0 to 4 are name, country, description, genre and URL, as passed by
			// submitStation.
			resp=feedMan.submitRadio(params[0], params[1], params[2], params[3], params[4]);
			return 0;
		}
		
        protected void onPreExecute() {
        	// The dialog is kept in a static field so onPostExecute can dismiss it.
        	progressDialog = ProgressDialog.show (getActivity(), "", "Sending request. Please wait...", true);
        }			

        protected void onPostExecute(final Integer result) {
			progressDialog.dismiss();
            if(resp != null) {
                // Only a reply of exactly "0" counts as success; any other reply, or null, reports
                // failure.
                if (resp.equals("0")) {
                    // show toast text
                    Utils.showInfo(getActivity(), "Request sucessful!");
                } else {
                    // show toast text
                    Utils.showInfo(getActivity(), "Request failed!");
                }
            } else {
                Utils.showInfo(getActivity(), "Request failed!");
            }

        }

	}
}
