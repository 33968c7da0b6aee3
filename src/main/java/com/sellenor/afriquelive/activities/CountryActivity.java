/*
 * Acts as the app's launcher screen: it shows a splash, reads alarm, chat and feed-notification
 * extras into fields and static flags, and then either jumps straight to FragmentsController for
 * the remembered country or loads the country list so the user can pick one. loadApp is the shared
 * entry point, reached from the splash timer, the delayed-load path or continueAfterGettingAds,
 * and the isFragmentControllerLoaded flag makes later calls no-ops once a country screen has been
 * launched. msgHandler receives player events keyed by "MSG_ID" in the message data and updates
 * the play button, loading spinner and VU meter. Most events are then relayed to PlayerActivity
 * and FragmentsController when those instances exist. Message 801 starts Firebase token
 * registration, and the token is saved through the static Settings.
 */
package com.sellenor.afriquelive.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.PlaylistActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.CtrlProgressDialog;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.turbomanage.storm.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CountryActivity extends BaseActivity {

	/**
	 * Used only by the player-error branch of msgHandler for its warning log.
	 */
	private static final String LOG_TAG = CountryActivity.class.getName();
	
	/**
	 * Static so the Firebase completion listener in registerToGCMNew can reach it as
	 * CountryActivity.mSettings; it is reassigned on every onCreate.
	 */
	public static Settings mSettings;
    public static FeedManager fm;

    /**
     * Set in onCreate and cleared in onDestroy; msgHandler passes it to Utils.showInfo, so those
     * toasts get null once the activity is destroyed.
     */
    public static CountryActivity instance = null;
    public  static CtrlProgressDialog progressDialog;

    View buttonPlay;

    TextView textViewTitle;
    ProgressBar appLoading;
    private Context mContext;
    Intent	alarmIntent = null;
    boolean alarmIntenPending = false;
    /**
     * These flags are static, so they outlive this activity instance. onCreate resets
     * OnFeedNotification and OnAlarm, and onResume OnFeedNotification; OnChatMessage stays true
     * once set.
     */
    private static boolean OnAlarm = false;
    private static boolean OnFeedNotification = false;
    private static boolean OnChatMessage = false;
    /**
     * Filled from the "station*" intent extras in onCreate whether or not onAlarm is set;
     * loadCountryMedia uses them for alarm launches, and loadCountryListNew reuses them for
     * chat-message launches.
     */
    String	alarmStationUrl = null;
    String	alarmStationCountry = null;
    String	alarmStationName = null;
    String	alarmStationLogoUrl = null;
	String	alarmStationBr = null;
    /**
     * Assigned only in loadCountryListNew's onPostExecute; the click listener indexes it by list
     * position, so the list view must be built from it in the same order.
     */
    List<HashMap<String, String>> mCountries;
	/**
	 * Static, like the flags above, so a notification read in one onCreate is still visible to
	 * loadCountryMedia later in the same process.
	 */
	private static String mFeedNotificationCode = null;
	private static String mFeedNotificationCountryName = null;	
	private static String mFeedNotificationCategory = null;

    ImageView ivStationLogo = null;
    ImageView imBuffer = null;
    ImageLoader imageLoader = null;
    FeedViewUtils viewUtils;
    AnimationDrawable mVuMeterAnimation;

    private ListView countryList;
    private View mainView = null;
    private LinearLayout mSplasView;
	/**
	 * Read by loadNotificationFeed and loadCountryListNew, both of which do nothing with it while
	 * it is null, and cleared after the feed view is started.
	 */
	private Bundle mNotificationBunble;
    private TextView mVersion;
 
    AdView adView;
  
    /**
     * Keeps startVUMeterAnimation from restarting a running animation; message 110 also returns
     * early while it is true.
     */
    private boolean mVumeterRunning = false;
    ProgressBar loadingRadio;
    public boolean isPaused = false;

    /**
     * Sends popup submenu selections through the normal options-menu handling and always reports
     * them as consumed.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * Thin delegate so callers can get the database helper through this class without touching
     * AfriqueNewsDbFactory.
     */
    public static DatabaseHelper getDatabaseHelper(Context ctxt) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctxt);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Both splash helpers do nothing until onCreate has looked up the splash view, and they toggle
     * the app-loading spinner along with it.
     */
    private void showSplash() {

    	if (mSplasView == null)
    		return;
    	
    	if (appLoading != null)
    		appLoading.setVisibility(View.VISIBLE);
    	
    	mSplasView.setVisibility(View.VISIBLE);
    }
    
    private void hideSplash() {

    	if (mSplasView == null)
    		return;
    	
    	if (appLoading != null)    	
    		appLoading.setVisibility(View.GONE);
    	
    	mSplasView.setVisibility(View.GONE);
    }

    /**
     * Gives BaseActivity access to this activity's message handler.
     */
    @Override
    protected Handler getMsgHandler() {
    	return msgHandler;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Window setup runs before setContentView, as requestWindowFeature requires. Any exception
        // or error from these calls is swallowed so the layout still loads.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception | Error e) {}

        setContentView(R.layout.countriesmain);

    	mainView = findViewById(R.id.countriesLinearLayout);

    	mContext = this;
        instance = this;

    	mSettings = Settings.getInstance(this);

    	imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);
        fm = new FeedManager(this);
        viewUtils = new FeedViewUtils(this);

    	mSplasView = findViewById(R.id.splash_view);
    	mVersion = findViewById(R.id.version);
    	appLoading = findViewById(R.id.progressBar2);
		findViewById(R.id.countriesLinearLayout);
        OnFeedNotification = false;
        OnAlarm = false;
        isPaused = false;

		Bundle data = getIntent().getExtras();

		if (mVersion != null)
        	mVersion.setText("V. "+Utils.getReleaseVersion(mContext));

        // Each boolean extra is copied only when it is true, so a false or missing extra leaves
        // the static flag as it was; OnChatMessage is never reset here.
        if (data != null) {
        	if (data.getBoolean("onChatMessage")) 
        		OnChatMessage = data.getBoolean("onChatMessage");
        	
        	if (data.getBoolean("onFeedNotification")) 
        		OnFeedNotification = data.getBoolean("onFeedNotification");
        	
        	// Saving the notification's code as the last selection means loadLastSelectedCountry
        	// will route to that country unless the stored name is empty or the code is a1/a2. The
        	// extras are then removed from the activity's intent so they are not read again.
        	if (OnFeedNotification) {
        		
        		mFeedNotificationCode = data.getString("code");
        		
        		if (data.containsKey("country_name")) 
        			mFeedNotificationCountryName = data.getString("country_name");        		
        		
        		mFeedNotificationCategory = data.getString("category");
        		
        		if (mFeedNotificationCode != null && !mFeedNotificationCode.equals(""))
            		mSettings.saveLastSelectedCode(mFeedNotificationCode);
        		
        		clearIntentExtra();
        	}
        	
        	if (data.getBoolean("onAlarm") == true) {
        		OnAlarm = data.getBoolean("onAlarm");        		
        	}
        	
        	// These extras are copied independently of the onAlarm flag, so a chat-message launch
        	// can supply the station data that loadCountryListNew reads back.
        	if (data.containsKey("stationCountry")) 
        		alarmStationCountry = data.getString("stationCountry");
        	
        	if (data.containsKey("stationLogo")) 
        		alarmStationLogoUrl = data.getString("stationLogo");
        	
        	if (data.containsKey("stationName")) 
        		alarmStationName = data.getString("stationName");
        	
        	if (data.containsKey("stationUrl")) 
        		alarmStationUrl = data.getString("stationUrl");
        	
        	if (data.containsKey("stationBr")) 
        		alarmStationBr = data.getString("stationBr");
        }

		Config.FLAGS_RESOURCES.containsKey("a1");
        
		buttonPlay = findViewById(R.id.btPlay);

    	textViewTitle = findViewById(R.id.textViewTitle);
    	loadingRadio = mainView.findViewById(R.id.progressBarLoading);

        imBuffer = mainView.findViewById(R.id.progressBuffer);

		MobileAds.initialize(this, getString(R.string.admob_app_id));

		FirebaseInit();

		// Alarm, chat and notification launches skip the splash. A normal launch shows the splash
		// and lets forceStopSplash hide it after 5 seconds; continueAfterGettingAds may call
		// loadApp earlier.
		if (OnFeedNotification || OnAlarm || OnChatMessage){
			loadDelayed();
			loadNativeAds(false);
		}else{
			showSplash();
			forceStopSplash();
			loadNativeAds(false);
		}
    }

	/**
	 * The Handler is created on the UI thread, so the runnable runs there 5000 ms later; by then
	 * loadApp may already have launched a country, and in that case its guard makes the call a
	 * no-op.
	 */
	public void forceStopSplash() {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSplash();
				loadApp();
			}
		}, 5000);
	}

	/**
	 * A feed notification loads at once. Otherwise loadApp runs immediately and again after 3000
	 * ms; the second call returns at once if the first already reached loadCountryMedia.
	 */
	public void loadDelayed() {

		if (OnFeedNotification){
			loadApp();
			return;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadApp();
			}
		}, 3000);

		loadApp();
	}

	/**
	 * The order matters: countryList must be looked up before InitListener attaches to it. The 801
	 * message is only queued, so loadGCM runs after loadApp returns. loadLastSelectedCountry
	 * finally chooses between the list and a direct jump.
	 */
	public void loadApp() {

		if (isFragmentControllerLoaded) 
			return;

		if (appLoading != null)
			appLoading.setVisibility(View.GONE);

		countryList = findViewById(R.id.countries_list);
		countryList.setEmptyView(findViewById(R.id.loadingBox));

		progressDialog = new CtrlProgressDialog(this);

		InitListener();
		loadButtons();

		setTitle(R.string.title_country_selection);

		// 801 triggers the push registration (loadGCM)
		sendPrivateMessage(801);

		loadLastSelectedCountry();
	}

	/**
	 * Called by BaseActivity once ad loading finishes; it ends the splash the same way the
	 * 5-second timer does.
	 */
	@Override
	protected void continueAfterGettingAds() {
		hideSplash();
		loadApp();
	}
	
	/**
	 * Strips notification-related extras and the data URI from the launching intent; the values
	 * already copied into fields stay set.
	 */
	public void clearIntentExtra() {
		getIntent().removeExtra("code");
		getIntent().removeExtra("category");
		getIntent().removeExtra("name");
		getIntent().removeExtra("position");
		getIntent().removeExtra("feed");
		getIntent().setData(null);		
	}

	@Override
	protected void onDestroy() {

		// onDestroy clears the static instance after releasing the ad view; it runs before
		// super.onDestroy.
		isPaused = true;

        if (adView != null)
            adView.destroy();

        instance = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
    	isPaused = false;
		super.onRestart();
	}
	
    @Override
    public void onResume() {

    	// Clearing the flag here means a feed notification only affects the first pass through
    	// loading. The player check restores the title and stop icon when audio is still playing.
    	OnFeedNotification = false;

    	isPaused = false;

    	if (getPlayer() != null && getPlayer().isPlaying())
			setPlaying(getPlayer().getCurrentTitle());

    	if (adView != null)
    		adView.resume();

    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	isPaused = true;

    	if (adView != null)
    		adView.pause();

    	super.onPause();
    }
        
    @SuppressWarnings("deprecation")
	@Override
    public void setStationLogo(String stationLogoUrl) {
    	// Null or empty URLs leave the current logo unchanged; the view is looked up again on each
    	// call.
    	if (stationLogoUrl == null) 
    		return;
    	
    	if (stationLogoUrl.equals("")) 
    		return;

    	ivStationLogo = mainView.findViewById(R.id.radio_logo);
		if (ivStationLogo != null)
    		ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(stationLogoUrl));
    }

	@Override
    public void setStationTitle(String stationTitle) {

    	// The text is set as SPANNABLE first so that getText returns a Spannable for
    	// Utils.formatTitle. If formatting returns null, the plain title stays.
    	this.textViewTitle = findViewById(R.id.textViewTitle);
    	
    	if (this.textViewTitle == null) 
    		return;
		
    	this.textViewTitle.setText(stationTitle, TextView.BufferType.SPANNABLE);
    	Spannable modTitle = Utils.formatTitle(this.textViewTitle.getText());
		if (modTitle != null)
			this.textViewTitle.setText(modTitle);
    }

	@Override
    public void updatePlayButton(int resId) {
    	// btPlay must be a FancyButton in the layout, because of the cast.
    	if (buttonPlay != null)
    		((FancyButton)buttonPlay).setIconResource(resId);
    }
    
    /**
     * Null or empty titles are ignored, so a title-less player leaves the header and button
     * untouched.
     */
    public void setPlaying(String mediaTitle) {
    	
    	if (mediaTitle == null) 
    		return;
    	
    	if (mediaTitle.equals("")) 
    		return;
    	
    	setStationTitle(mediaTitle);
    	updatePlayButton(R.mipmap.ic_action_playback_stop_white);
    }

    /**
     * Sets the same stop icon as setPlaying; in this class only message 102 switches the button to
     * the play icon.
     */
    public void setStop() {
    	updatePlayButton(R.mipmap.ic_action_playback_stop_white);    
	}
    
    private void loadButtons() {		

    	// The button only acts when the player has a non-empty last URL. If idle, it re-attaches
    	// msgHandler so player events come back here, resends that URL and shows its title;
    	// otherwise it sends stop.
    	buttonPlay.setOnClickListener(new View.OnClickListener() {   
    		public void onClick(View v) {
    			if (getPlayer() != null && getPlayer().getPlayedUrl() != null && !getPlayer().getPlayedUrl().equals("")) {
    				if (!getPlayer().isPlaying()) {
    					String url = getPlayer().getPlayedUrl();
    					if (url != null) {
							getPlayer().setHandler(msgHandler);
							getPlayer().sendPlaySignal(url);
    						setPlaying(getPlayer().getCurrentTitle());
    					}
    				} else {
						getPlayer().sendStopSignal();
    					setStop();
    				}
    			}
    		}
    	});
    }
	 
    /**
     * Reached through message 511. All bundle extras are copied, then the "feed_entry" map is
     * flattened into separate string extras. If reading that entry throws, nothing is started.
     * code and category are read as shorts, so a missing key or a value of another type gives 0.
     * This activity then finishes.
     */
    private void loadNotificationFeed() {
		if (mNotificationBunble == null || mNotificationBunble.isEmpty())
			return;
    		
    	Intent i = new Intent(this, FeedViewActivity.class);

    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
    			| Intent.FLAG_ACTIVITY_SINGLE_TOP
    			| Intent.FLAG_ACTIVITY_NEW_TASK);
    		
        i.putExtras(mNotificationBunble);
        
        Map item = null;
		try {
			item = (Map) mNotificationBunble.get("feed_entry");
		} catch (Exception e) {
			return;
		}
		
    	i.putExtra("title", (String) item.get("title"));
    	i.putExtra("category", mNotificationBunble.getShort("category"));
    	i.putExtra("maintitle", (String) item.get("maintitle"));
    	i.putExtra("code", mNotificationBunble.getShort("code"));
    	i.putExtra("pubdate", (String) item.get("pubdate"));
    	i.putExtra("link", (String) item.get("link"));
    	i.putExtra("logo", (String) item.get("logo"));
    	i.putExtra("image", (String) item.get("image"));
    	i.putExtra("favicon", (String) item.get("favicon"));
    	i.putExtra("description", (String) item.get("description"));
    	i.putExtra("subtitle", (String) item.get("subtitle"));
    	i.putExtra("encoding", (String) item.get("encoding"));    	
    	i.putExtra("DieOnDestroy", true);          
    	
    	startActivity(i);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	mNotificationBunble = null;
    	OnFeedNotification = false;
    	finish();
    }

    private void InitListener() {
    	// The clicked position indexes mCountries. The item is marked as not a chat launch, and
    	// its code and country are saved only when the code is non-empty, before the country
    	// screen is launched.
    	countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	

    			HashMap<String, String> itemInfo = mCountries.get(position);
    			itemInfo.put("OnChatMessage", "false");
    			
    			final String code = itemInfo.get("code");
    			final String country = itemInfo.get("country");
    			itemInfo.put("code", code);        			

    			if (code != null && !code.equals("")) {
    				Settings.getInstance(mContext).saveLastSelectedCode(code);
        			Settings.getInstance(mContext).saveLastSelectedCountryName(country);
    			}

    			loadCountryMedia(itemInfo, null);
    		}
		});
    }

    /**
     * Reached through message 502; it opens the playlist over this activity without finishing it.
     */
    private void showPlaylistNew() {
    	Intent intent = new Intent(this, PlaylistActivity.class); 
    	startActivity(intent);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Set before the country screen starts and never cleared, so loadApp returns immediately for
     * the rest of this instance's life.
     */
    boolean isFragmentControllerLoaded = false;
    /**
     * Later putExtra calls replace earlier ones. For example, with OnAlarm and OnFeedNotification
     * both true, "code" is first itemInfo's code, then alarmStationCountry, and finally
     * mFeedNotificationCode. "onFeedNotification" likewise changes from itemInfo's string to
     * boolean true.
     */
    private void loadCountryMedia(final HashMap<String, String> itemInfo, Bundle feedNotification) {
    	
		Intent intent = new Intent(this, FragmentsController.class); 

		final String code = itemInfo.get("code");
		final String country = itemInfo.get("country");
		String OnChatMessage = itemInfo.get("OnChatMessage"); 

		if (itemInfo.containsKey("onFeedNotification"))
			intent.putExtra("onFeedNotification", itemInfo.get("onFeedNotification"));

		intent.putExtra("code", code);
		intent.putExtra("country_name", country);
		isFragmentControllerLoaded = true;

		// Persisting runs on a separate thread so it does not delay startActivity. It skips
		// everything when the code is null or empty, and it writes through both the fresh Settings
		// instance and the static one.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (code == null || code.equals(""))
					return;

				Settings.getInstance(mContext).saveLastSelectedCode(code);
				Settings.getInstance(mContext).saveLastSelectedCountryName(country);

				if (country != null && !country.equals(""))
					mSettings.saveLastSelectedCountryName(country);

				if (code != null && !code.equals(""))
					mSettings.saveLastSelectedCode(code);
			}
		}).start();	
			
		if (CountryActivity.OnAlarm) {                                
			intent.putExtra("code",  alarmStationCountry);                
			intent.putExtra("station_name", alarmStationName);
			intent.putExtra("station_url", alarmStationUrl);
			intent.putExtra("station_logo", alarmStationLogoUrl);
			intent.putExtra("station_br", alarmStationBr);
			intent.putExtra("onAlarm", true);
		}	 	
		
		if (OnFeedNotification) {
			intent.putExtra("onFeedNotification", true);
			intent.putExtra("FeedNotificationCode", mFeedNotificationCode);
			intent.putExtra("FeedNotificationCategory", mFeedNotificationCategory);
			if (mFeedNotificationCountryName != null && !mFeedNotificationCountryName.equals(""))
					intent.putExtra("country_name", mFeedNotificationCountryName);
			intent.putExtra("code", mFeedNotificationCode);
		}
			
		// The value is the string "true" or "false" from the item, or null when the item has no
		// such key. "station_name" is then always overwritten with the alarm station name.
		intent.putExtra("on_chat_message", OnChatMessage);
		intent.putExtra("station_name", CountryActivity.this.alarmStationName);	
		
		if (feedNotification != null) 
			intent.putExtra("FeedBundle", feedNotification);
		
		// The screen change has no animation, and finishing removes this activity, so Back does
		// not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
			
		finish();
    }
    
    /**
     * The privacy dialog is opened first if it has not been shown. The AsyncTask fetches countries
     * off the UI thread and retries once when the first result is null or empty. onPostExecute
     * then fills the list and may jump straight to a country for a chat message or a feed
     * notification.
     */
    private void loadCountryListNew() {
    	
		if (!mSettings.hasShownPrivatePolicy()) {
			openPrivacyDialog();
		}
    	
		AsyncTask<Void, Void, Void> loadCountriesNew = new AsyncTask<Void, Void, Void>() {

    		ArrayList<HashMap<String, String> > countries = null;
    		
    		@Override
    		protected Void doInBackground(Void... arg0) {
    			if (fm != null) {
    				
    				this.countries = fm.getCountries();
    				
    				if (this.countries == null || this.countries.isEmpty())
    					this.countries = fm.getCountries();
    			}

    			return null;
    		}

    		@Override
    		protected void onPostExecute(Void gnl) {

    			super.onPostExecute(gnl);

    			mCountries = Collections.synchronizedList(countries);
    			fm.loadCountries(countryList, mCountries);
    			
    			if (OnChatMessage) {
    				HashMap<String, String> item = new HashMap<String, String>();
    				item.put("code", CountryActivity.this.alarmStationCountry);
        			item.put("station_logo", CountryActivity.this.alarmStationLogoUrl); 
        			item.put("station_name", CountryActivity.this.alarmStationName); 
        			item.put("country", CountryActivity.this.alarmStationCountry);
        			item.put("OnChatMessage", "" + OnChatMessage);
        			
    				loadCountryMedia(item, null);
    			} 
    			else if (OnFeedNotification && mNotificationBunble != null) {
        			Bundle b = mNotificationBunble;
    				HashMap<String, String> item = new HashMap<String, String>();
    				item.put("code", b.getString("code"));
        			item.put("country", b.getString("country")); 
        			item.put("category", b.getString("category")); 
        			item.put("onFeedNotification", "" + OnFeedNotification);
        			item.put("OnChatMessage", "false");
        			
    				loadCountryMedia(item, mNotificationBunble);
    			}
    		}
    	};

		// On API 11 and later the task runs on the thread pool instead of the default executor, so
		// it runs alongside other AsyncTasks rather than queueing behind them.
		if (Build.VERSION.SDK_INT >= 11) 
			loadCountriesNew.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			loadCountriesNew.execute();
		
		
		new Thread() {
    		ArrayList<HashMap<String, String> > countries = null;
			
    		private void doInBackground() {
    			if (fm != null) {
    				this.countries = fm.getCountries();
    				
    				if (this.countries == null || this.countries.isEmpty())
    					this.countries = fm.getCountries();
    			}
    		}

    		private void onPostExecute() {    			
    			mCountries = Collections.synchronizedList(countries);
    			fm.loadCountries(countryList, mCountries);
    			
    			if (OnChatMessage) {
    				HashMap<String, String> item = new HashMap<String, String>();
    				item.put("code", CountryActivity.this.alarmStationCountry);
        			item.put("station_logo", CountryActivity.this.alarmStationLogoUrl); 
        			item.put("station_name", CountryActivity.this.alarmStationName); 
        			item.put("country", CountryActivity.this.alarmStationCountry);
        			item.put("OnChatMessage", "" + OnChatMessage);
        			
    				loadCountryMedia(item, null);
    			} 
    			else if (OnFeedNotification && mNotificationBunble != null) {
        			Bundle b = mNotificationBunble;
    				HashMap<String, String> item = new HashMap<String, String>();
    				item.put("code", b.getString("code"));
        			item.put("country", b.getString("country")); 
        			item.put("category", b.getString("category")); 
        			item.put("onFeedNotification", "" + OnFeedNotification);
        			item.put("OnChatMessage", "false");
        			
    				loadCountryMedia(item, mNotificationBunble);
    			}
    		}
    		
    		public void run() {
        		doInBackground();
        		
    			runOnUiThread(new Runnable() {        				
    				public void run() {
        				onPostExecute();
    				}
    			});        		
    		}
		};
    }

    /**
     * The message goes to the end of msgHandler's queue, so it is handled after the current UI
     * work returns, not inside this call.
     */
    private void sendPrivateMessage(int msg)
	{
    	Bundle messageBundle = new Bundle();
    	messageBundle.putInt("MSG_ID", msg);

    	Message message = msgHandler.obtainMessage();
    	message.setData(messageBundle);
    	msgHandler.sendMessage(message);
	}

	// Handling Messages
	final  Handler msgHandler = new Handler() {

		// Dispatch reads "MSG_ID" from the message data. A message without it reads as 0 and only
		// reaches the relay at the end.
		public void handleMessage(Message msg) {

			int msgId = msg.getData().getInt("MSG_ID");
			switch (msgId) {

				// The payload is rewrapped and sent only to FragmentsController; the return skips
				// the general relay below.
				case 1000:
					Bundle bu = msg.getData();
					Bundle bundle = new Bundle();
					bundle.putInt("MSG_ID", 1000);
					bundle.putBundle("PAYLOAD", (Bundle)bu.get("PAYLOAD"));

					forwardMessageToFragmentController(bundle);
					return;

				case 801:
					loadGCM();
				break;

				case 1600:
					endApplication();
				break;

                case 511:
                    loadNotificationFeed();
                    break;

				case 502:
					showPlaylistNew();
				break;

				// buffering started
				case 106:

					if (loadingRadio != null)
						loadingRadio.setVisibility(View.VISIBLE);

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					break;
					
				// buffering ended, refresh the stream metadata
				case 210:

					// With no player the branch returns, so this message is not relayed either.
					// The stream title is appended as "station | stream" only when it is
					// non-empty.
					if (getPlayer() == null) 
						return;
					
					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					String mStreamTitle = getPlayer().getMetaStreamTitle();
					if (mStreamTitle != null && !mStreamTitle.equals("")) {
						String titleStr = getPlayer().getCurrentTitle();            				
						setStationTitle(titleStr + " | " + mStreamTitle); 
					}            			

				    String stationLogoImage = getPlayer().getMetaStreamUrl();
	    			// Only stream URLs ending in .jpg or .png are treated as a logo image.
	    			if (stationLogoImage.endsWith(".jpg") || stationLogoImage.endsWith(".png")) 
	    				setStationLogo(stationLogoImage);
	    			
					break;
				
				// Shows the current title, spinner and station logo together, for example when a
				// new station is selected.
				case 109:
					if (getPlayer() != null)
						setPlaying(getPlayer().getCurrentTitle());

					if (loadingRadio != null)
						loadingRadio.setVisibility(View.VISIBLE);
					
					if (getPlayer() != null)
						setStationLogo(getPlayer().getCurrentStationLogo()); 

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					break;

				// playback started
				case 100:
					if (getPlayer() != null)
						setPlaying(getPlayer().getCurrentTitle());

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);

					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					startVUMeterAnimation();

					break;
					
				case 110:
					// Returns early while the VU meter is running, which also skips the relay.
					if (mVumeterRunning == true) 
						return;
					
					if (getPlayer() != null) {
						if (getPlayer().isPlaying()) {		
							updatePlayButton(R.mipmap.ic_action_playback_stop_white);
							startVUMeterAnimation();
						}
						else 						
							updatePlayButton(R.mipmap.ic_action_playback_stop_white);	
					}
        			
					break;
				
				case 103:
					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					stopVUMeterAnimation();
				break;
	            
	            // A dead stream URL hides the spinner, shows a message and stops the VU meter.
	            case 200:
					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					Utils.showInfo(CountryActivity.instance, getString(R.string.dead_url));
					stopVUMeterAnimation();
	            break;
	            
	            case 111:
					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					Utils.showInfo(CountryActivity.instance, getString(R.string.server_full));
				break;

				case 112:
					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					stopVUMeterAnimation();
				break;

				// This is the only branch that switches the button back to the play icon; it also
				// hides the spinner and the buffer image.
				case 102:
					Log.w(LOG_TAG, "handler: MSG_PLAYER_ERROR");

					updatePlayButton(R.mipmap.ic_action_playback_play_white);

					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					if (imBuffer != null)
						imBuffer.setVisibility(View.GONE);

					Utils.showInfo(CountryActivity.instance, CountryActivity.this.getString(R.string.play_error));
					stopVUMeterAnimation();
				break;

				// playback stopped
				case 101:					
					updatePlayButton(R.mipmap.ic_action_playback_stop_white);

					if (loadingRadio != null)
						loadingRadio.setVisibility(View.GONE);

					if (imBuffer != null)
						imBuffer.setVisibility(View.GONE);

					stopVUMeterAnimation();
				break;

				case 104:
					updatePlayButton(R.mipmap.ic_action_playback_stop_white);    	
					Utils.showInfo(CountryActivity.instance, getString(R.string.aborted));
					stopVUMeterAnimation();
				break;

				default:
				break;
            }

			// Every message that leaves the switch with break, rather than return, is resent to
			// both screens at the front of their queues. Only MSG_ID is copied, so any other data
			// in the original bundle is not forwarded.
			if (PlayerActivity.instance != null) {

				Handler handler  = PlayerActivity.instance.getMessageHandler();
				Message message = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msgId);
				message.setData(b);
				handler.sendMessageAtFrontOfQueue(message);
			}

			if (FragmentsController.instance != null) {
				Handler handler = FragmentsController.instance.getMessageHandler();
				Message message = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msgId);
				message.setData(b);
				handler.sendMessageAtFrontOfQueue(message);
			}
		}
	};

	/**
	 * The message's what is set, but msgHandler dispatches on "MSG_ID" inside b, so b must carry
	 * that key to reach a case.
	 */
	@Override
	protected void handleMessage(int cmdId, Bundle b) {
		final Message message  = msgHandler.obtainMessage();
    	message.what = cmdId;

    	message.setData(b);
    	msgHandler.sendMessage(message);
	}

	/**
	 * Without a live FragmentsController the bundle is dropped silently.
	 */
	private void forwardMessageToFragmentController(Bundle msg) {

		if (FragmentsController.instance != null) {

			Handler handler = FragmentsController.instance.getMessageHandler();

			Message message  = handler.obtainMessage();
			message.setData(msg);
			handler.sendMessageAtFrontOfQueue(message);
		}
	}

	/**
	 * An empty stored name or code shows the list. The codes a1 and a2, matched case-insensitively
	 * so "A1" also matches, show the list as well. Any other code opens that country directly.
	 */
	private void loadLastSelectedCountry () {

		String lastSelectedCountryName = mSettings.getLastSelectedCountryName();
		String lastSelectedCode = mSettings.getLastSelectedCode();

		if (lastSelectedCountryName.isEmpty() || lastSelectedCode.isEmpty())
			loadCountryListNew();
		else {

            lastSelectedCode = mSettings.getLastSelectedCode();

			if (lastSelectedCode.equalsIgnoreCase("a1")||(lastSelectedCode.equalsIgnoreCase("a2"))) {
				loadCountryListNew();
			}
			else {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("code", lastSelectedCode);
				item.put("country", mSettings.getLastSelectedCountryName());
				item.put("OnChatMessage", "false");
				
				loadCountryMedia(item, null);
		    }
		}
	}

	/**
	 * If audio is already playing, a 100 message is placed at the front of the queue so the
	 * playing state is restored before other pending messages; the logo is set directly.
	 */
	@Override
	protected void initPlayerControls() {

		if (getPlayer() != null && getPlayer().isPlaying()) {
			Bundle messageBundle = new Bundle();
			messageBundle.putInt("MSG_ID", 100);

			Message message = msgHandler.obtainMessage();
			message.setData(messageBundle);

			msgHandler.sendMessageAtFrontOfQueue(message);
			setStationLogo(getPlayer().getCurrentStationLogo());
		}
	}

	@Override
	public void startVUMeterAnimation() {

		// Needs the buffer view and a stopped animation. The vumeter drawable is installed as
		// background and cast to AnimationDrawable before it is started, and the spinner is hidden
		// because the meter replaces it.
		if (imBuffer == null || mVumeterRunning)
			return;

		imBuffer.setVisibility(View.VISIBLE);
		imBuffer.setBackgroundResource(R.drawable.vumeter);

		mVuMeterAnimation = (AnimationDrawable) imBuffer.getBackground();
		mVuMeterAnimation.start();

		mVumeterRunning = true;

		if (loadingRadio != null)
			loadingRadio.setVisibility(View.GONE);
	}

	@Override
	public void stopVUMeterAnimation() {

		// Safe to call repeatedly: it hides the meter and clears the running flag even when no
		// animation was ever created.
		if (imBuffer != null)
			imBuffer.setVisibility(View.GONE);

		mVumeterRunning = false;

		if (mVuMeterAnimation != null) {
			mVuMeterAnimation.stop();
		}
	}

    /**
     * Triggered by message 801 from loadApp; registration is started from a new thread.
     */
    private void loadGCM() {

    	mSettings.getRegID();
    	
    	new Thread() {
    		
    		public void run() {
    			registerToGCMNew();
    		}
    	}.start();
    }


    private void registerToGCMNew() {

		// The token request is asynchronous. A failed task or a null or empty token leaves the
		// stored registration id unchanged; otherwise the token is saved through the static
		// settings.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {

						if (!task.isSuccessful()) {
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();
						if (token == null || token.equals("")){
							return;
						}
                        CountryActivity.mSettings.setRegID(token);
					}
				});
	}

}
