/*
 * Runs the app's main screen. It hosts a left action drawer, a right trends drawer, a bottom
 * navigation bar, a fragment container for the news, station, favorites and users screens, and a
 * player bar with a play button, title, logo and VU meter. onCreate reads the country and station
 * fields from saved state or intent extras, starts the services and builds the drawers and bottom
 * bar. A background thread then posts message ids to msgHandler, which carries out the later
 * startup steps on the main thread: database update, fragment creation, ads and the comment
 * counter. msgHandler also turns playback events into player-bar state. msgFeedHandler, registered
 * with Settings, routes feed messages to per-category FeedsFragment handlers kept in channelsMap,
 * and creates a fragment when a category has none. The lists mFragmentList and mFeedFragments are
 * created in createFragments and must exist before addFeedFragment runs.
 */
package com.sellenor.afriquelive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenor.AppUtils;
import com.sellenor.StarterActivity;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.adapters.DrawerTrendsAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.fragments.FeedsFragment;
import com.sellenor.afriquelive.fragments.NewsTabFragment;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.fragments.StationFavoritesFragment;
import com.sellenor.afriquelive.fragments.StationFindFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.UsersFragment;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.BottomNavigationViewHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.sephiroth.android.library.bottomnavigation.BadgeProvider;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FragmentsController extends BaseActivity {

    /**
     * Holds the fully qualified class name. It serves as the log tag, and initTracker cuts it down
     * to the simple name.
     */
    private static final String LOG_TAG = FragmentsController.class.getName();
    private View mainView = null;
    AdView adView;
    ImageView imBuffer = null;
    ImageView ivStationLogo = null;
    TextView textViewTitle;
    ProgressBar loadingRadio;
    /**
     * Static, so it is shared across activity instances. onDestroy sets it to null, which the ad
     * listener checks before showing.
     */
    static InterstitialAd interstitialAd;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     */
    public static FragmentsController instance;
    Toolbar toolbar;
    /**
     * Set to false in onCreate and onResume, and to true in onPause and onDestroy.
     */
    public boolean isPaused = false;
    View buttonPlay;
    BottomNavigationView mBottomNavigationView;
    BottomNavigation mBottomNavigation;
    StationFindFragment mStationFindFragment;
    NewsTabFragment mHomeFragment;
    UsersFragment mUsersFragment;
    Fragment mRadioFavoriteFragment;
    MyStationDao stationDao;
    ArrayList<String> category_list;
    TagGroup mTopicTagGroup;
    AnimationDrawable mVuMeterAnimation;
    Settings mSettings;
    ExecutorService mExecutor;
    /**
     * Maps each lower-cased category name to its FeedsFragment. addFeedFragment fills it, and a
     * second add for the same category replaces the earlier fragment.
     */
    private Map<String, FeedsFragment> channelsMap = new HashMap<>();

    private Context mContext;
    /**
     * Stays null until createFragments runs, and message 305 uses null or empty to tell that
     * startup has not built the pages yet. addFeedFragment puts only the first feed map into it,
     * the one added while mFeedFragments is still empty.
     */
    private List<HashMap<String, Object>> mFragmentList;
    /**
     * Static ordered list of feed page maps that the news pager shows. Inserts honour a position
     * only when it is below the current size.
     */
    public static List<HashMap<String, Object>> mFeedFragments;
    private DrawerLayout mDrawerLayout;
    private DrawerLayout mDrawerLayoutRight;
    private DrawerAdapter mDrawerAdapter;
    private DrawerTrendsAdapter mDrawerAdapterRight;
    private ListView mDrawerList;
    private ListView mDrawerListRight;
    private View mHeaderView;
    private View mHeaderViewRight;
    /**
     * Turns false when adding the drawer header throws, so that drawer click positions are not
     * shifted by one header row.
     */
    private boolean mDrawerHeaderAdded = true;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mCountryName;
    private boolean mSingleCountry;
    private String mStationName;
    private String mStationUrl;
    private String mStationBr;
    private String mStationLogoUrl;
    private String mFeedNotifCode;
    private String mFeedNotifCategory;
    private String mOnChatMessage;
    private String mOnFeedNotification;
    private Bundle mNotificationBunble;
    private boolean mVumeterRunning = false;
    /**
     * Read from saved state or extras. handleAlarmStation consumes it once and then resets it.
     */
    private boolean onAlarm = false;
    /**
     * Becomes true when the intent's onFeedNotification extra reads as boolean true.
     * handleGotoNews consumes it once after the fragments are built.
     */
    public boolean mGotoNews = false;
    /**
     * createFeedFragments writes it with the 1-based index of the notified category, and every
     * addFeedFragment call writes 0 to it.
     */
    int default_position = 0;
    /**
     * Shared click listener for the player title and logo. It looks up the station by the URL now
     * being played within the current country code and opens it in PlayerActivity. Nothing happens
     * when no player is bound or no station matches.
     */
    View.OnClickListener mOnPlayTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getPlayer() == null) {
                return;
            }
            String playedUrl = getPlayer().getPlayedUrl();
            String mCode = FragmentsController.this.mCode;
            Station stationByURL = stationDao.getStationByURL(mCode, playedUrl);
            if (stationByURL != null) {
                FragmentsController.this.openStation(stationByURL);
            }
        }
    };
    /**
     * Holds the last banner request. The interstitial builds its own request separately.
     */
    AdRequest adRequest = null;

    /**
     * Loads the banner inside mainView. The banner is hidden when the show_ads resource is false,
     * and an exception thrown by loadAd is ignored so the screen still comes up.
     */
    private void loadAds() {
        // Create an ad.
        adView = (AdView) mainView.findViewById(R.id.adView);
        if (adView == null) return;
        if (!getResources().getBoolean(R.bool.show_ads)) {
            adView.setVisibility(View.GONE);
            return;
        } else {
            adView.setVisibility(View.VISIBLE);
        }
        adRequest = getAdRequest();

        try {
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Loads an interstitial only when both the show_ads resource and the settings flag allow it.
     * The listener shows the ad as soon as it has loaded, so each call leads to at most one
     * full-screen ad.
     */
    public void loadAdsInt() {
        if (!getResources().getBoolean(R.bool.show_ads)) return;
        if (!mSettings.shouldShowInterstitialAds()) return;
        // Create the interstitial.
        String unitId = getString(R.string.int_unit_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad may finish loading after onDestroy has cleared the static field, so the
                // field is checked for null before show().
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

        });

        AdRequest adRequest = getAdRequest();
        try {
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Refreshes the player bar from the bound player first, then offers any pending update, reward
     * or notification dialogs. super.onResume runs last.
     */
    @Override
    protected void onResume() {
        updatePlayerActionBar();
        this.isPaused = false;
        if (adView != null) adView.resume();
        showUpdateAvailableDialog();
        showRewardInvitationBox();
        showUserNotificationBox();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        this.isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tears down the ad, the image cache and the executor. The player notification is stopped
        // only when nothing is playing, so it outlives the activity while audio continues.
        super.onDestroy();

        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception e) {
            }
        }
        DeepImageLoader.clearBitmapsCache();
        System.gc();

        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        interstitialAd = null;
        this.isPaused = true;
        instance = null;
        // isPlaying comes from the base class and is checked before the notification singleton is
        // touched.
        if (!isPlaying() && PlayerNotification.getInstance() != null) {
            PlayerNotification.getInstance().stopMe();
        }

    }

    /**
     * Setup order matters: views and the toolbar first, then the services, then the country and
     * station fields, then the drawers and bottom bar, and finally the background thread that
     * posts the startup messages.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_titles_new);
        init();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The home button shows the drawer icon, but onOptionsItemSelected opens and closes
            // the drawer itself instead of relying on the toggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            if (this instanceof FragmentsController) {
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_drawer);
            }
        }

        instance = this;
        mContext = this;

        // Root for the player bar. loadAds, updatePlayButton, setStationTitle and setStationLogo
        // all look up their views beneath it.
        mainView = this.findViewById(R.id.MainLinearLayout);
        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerListRight = (ListView) findViewById(R.id.navListRight);
        // Both drawer fields point to the same DrawerLayout. The right "drawer" is its END-gravity
        // panel, navListRight.
        mDrawerLayoutRight = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
        stationDao = new MyStationDao(this);
        mSettings = Settings.getInstance(this);
        mStationName = null;
        mStationUrl = null;
        this.isPaused = false;
        // Services are started before the extras are read. This binds the playback service and
        // shows the loading box that createFragments hides later.
        initServices();

        // Saved state takes priority over intent extras. Each field is copied only when its key
        // holds a value, so the null defaults otherwise remain.
        if (savedInstanceState != null) {
            // The "code" key sets both the country code and mRegCode. getRegToken sends mRegCode,
            // so with no "code" key the token is requested with whatever mRegCode already holds.
            if (savedInstanceState.getString("code") != null) {
                mCountryCode = savedInstanceState.getString("code");
                mRegCode = mCountryCode;
            }
            if (mCountryCode == null) {
                mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();
            }
            if (savedInstanceState.getString("country_name") != null) {
                mCountryName = savedInstanceState.getString("country_name");
            }
            if (savedInstanceState.getString("single_country") != null) {
                mSingleCountry = savedInstanceState.getBoolean("single_country");
            }
            if (savedInstanceState.getString("station_name") != null) {
                mStationName = savedInstanceState.getString("station_name");
            }
            if (savedInstanceState.getString("station_url") != null) {
                mStationUrl = savedInstanceState.getString("station_url");
            }
            if (savedInstanceState.getString("station_br") != null) {
                mStationBr = savedInstanceState.getString("station_br");
            }
            if (savedInstanceState.getString("station_logo") != null) {
                mStationLogoUrl = savedInstanceState.getString("station_logo");
            }
            if (savedInstanceState.getString("on_chat_message") != null) {
                mOnChatMessage = savedInstanceState.getString("on_chat_message");
            }
            if (savedInstanceState.getString("onFeedNotification") != null) {
                mOnFeedNotification = savedInstanceState.getString("onFeedNotification");
            }
            if (savedInstanceState.getString("FeedNotificationCode") != null) {
                mFeedNotifCode = savedInstanceState.getString("FeedNotificationCode");
            }
            if (savedInstanceState.getString("FeedNotificationCategory") != null) {
                mFeedNotifCategory = savedInstanceState.getString("FeedNotificationCategory");
            }
            if (savedInstanceState.containsKey("FeedBundle")) {
                mNotificationBunble = savedInstanceState.getBundle("FeedBundle");
            }
            if (savedInstanceState.containsKey("onAlarm")) {
                onAlarm = savedInstanceState.getBoolean("onAlarm");
            }
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getString("code") != null) {
                    mCountryCode = bundle.getString("code");
                    mRegCode = mCountryCode;
                }
                if (mCountryCode == null) {
                    mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();
                }
                if (bundle.getString("country_name") != null) {
                    mCountryName = bundle.getString("country_name");
                }
                if (bundle.getString("station_name") != null) {
                    mStationName = bundle.getString("station_name");
                }
                if (bundle.getString("station_url") != null) {
                    mStationUrl = bundle.getString("station_url");
                }
                if (bundle.getString("station_br") != null) {
                    mStationBr = bundle.getString("station_br");
                }

                if (bundle.containsKey("station_logo")) {
                    mStationLogoUrl = bundle.getString("station_logo");
                }

                if (bundle.containsKey("single_country")) {
                    mSingleCountry = bundle.getBoolean("single_country");
                }

                if (bundle.getString("on_chat_message") != null) {
                    mOnChatMessage = bundle.getString("on_chat_message");
                }

                // The same onFeedNotification extra is read twice: as text into
                // mOnFeedNotification, and as a boolean into mGotoNews just below.
                if (bundle.containsKey("onFeedNotification")) {
                    try {
                        mOnFeedNotification = bundle.getString("onFeedNotification");
                    } catch (ClassCastException e) {
                        mOnFeedNotification = "" + bundle.getBoolean("onFeedNotification");
                    }
                }

                try {
                    if (bundle.containsKey("onFeedNotification")) {
                        mGotoNews = bundle.getBoolean("onFeedNotification");
                    }
                } catch (Exception e) {
                }

                if (bundle.getString("FeedNotificationCode") != null) {
                    mFeedNotifCode = bundle.getString("FeedNotificationCode");
                }
                if (bundle.getString("FeedNotificationCategory") != null) {
                    mFeedNotifCategory = bundle.getString("FeedNotificationCategory");
                }
                if (bundle.containsKey("FeedBundle")) {
                    mNotificationBunble = bundle.getBundle("FeedBundle");
                }
                if (bundle.containsKey("onAlarm")) {
                    onAlarm = bundle.getBoolean("onAlarm");
                }
            }
        }
        // Last fallback for the country: the code stored in Settings when neither saved state nor
        // extras supplied one.
        if (mCountryCode == null) {
            mCountryCode = mSettings.getLastSelectedCode();
        }
        // mCode is the field that the station lookup, drawer items, comments and feed update
        // checks use, so it must mirror the resolved country code.
        mCode = mCountryCode;

        if (mCountryName == null) {
            mCountryName = mSettings.getLastSelectedCountryName();
        }
        // When a country name is known, the "#" in the country radios title is replaced by that
        // name for channel AL1. The main button text, if set, is put afterwards and therefore
        // overrides it.
        if (mCountryName != null && !mCountryName.equals("")) {
            Config.putAltChannelName("AL1", getString(R.string.title_cat_country_radios).replace("#", mCountryName));
        }

        if (AppUtils.getMainButton(this) != null && !AppUtils.getMainButton(this).equals("")) {
            Config.putAltChannelName("AL1", AppUtils.getMainButton(this));
        }

        Toolbar toolbar = this.toolbar;

        // The notification's handler is passed to the player after msgHandler whenever a
        // PlayerNotification already exists.
        if (getPlayer() != null) {
            getPlayer().setHandler(msgHandler);
            if (PlayerNotification.getInstance() != null) {
                getPlayer().setHandler(PlayerNotification.getInstance().getHandler());
            }
        }

        initTracker();
        initDrawer();
        initButtomNav();
        // The player bar starts hidden. Message 110 calls showPlayBar once the player reports in.
        hidePlayBar();

        // Lets Settings deliver feed messages to this activity through msgFeedHandler.
        Settings.setMainHandler(msgFeedHandler);

        // The category lookup runs off the main thread, and the resulting steps are queued on
        // msgHandler. With no active categories only 310 is sent, which queues a country update,
        // and fragment creation waits for a later 305 or 311. Otherwise 304 leads to 305 and the
        // fragments, 307 loads ads, and 313 refreshes the comment counter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Config.APP_DIR = new File(getApplicationContext().getFilesDir() + "/").toString();
                ArrayList<String> countryActiveCategories = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);
                if (countryActiveCategories == null || countryActiveCategories.isEmpty()) {
                    sendPrivateMessage(310);
                } else {
                    sendPrivateMessage(304);
                    sendPrivateMessage(307);
                    sendPrivateMessage(313);
                }
            }
        }).start();
    }

    /**
     * Reports a screen view named "Controller/" followed by the country code, plus the activity's
     * simple name and the code, from a separate thread.
     */
    private void initTracker() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Tracker tracker = ((GoogleAnalyticsApp) getApplication()).getTracker(
                        GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                tracker.setScreenName("Controller" + "/" + mCountryCode);

                HashMap<String, String> params = new HashMap<String, String>();
                // Sends the simple class name, e.g. "com.sellenor.afriquelive.FragmentsController"
                // becomes "FragmentsController".
                params.put("ACTIVITY", LOG_TAG.substring(LOG_TAG.lastIndexOf('.') + 1));
                params.put("CODE", mCountryCode);

                tracker.send(params);

            }
        }).start();
    }

    /**
     * Posts to the button's own queue so it can be called from any thread. It handles both
     * layouts, where btPlay is a FancyButton or an ImageView.
     */
    @Override
    public void updatePlayButton(final int res) {

        buttonPlay = mainView.findViewById(R.id.btPlay);
        if (buttonPlay != null) {
            buttonPlay.post(new Runnable() {
                public void run() {
                    if (buttonPlay instanceof FancyButton)
                        ((FancyButton) buttonPlay).setIconResource(res);
                    if (buttonPlay instanceof ImageView)
                        ((ImageView) buttonPlay).setImageResource(res);
                }
            });
        }
    }

    /**
     * The loading box shown here stays up until createFragments hides it.
     */
    public void initServices() {
        showLoadingBox();
        bindToPlaybackService();

        startPurgeService();
        startFeedUpdateService();
        startFeedTaggingService();
        startPlayNotificationService();
        startUploadService();
        startDeepLinkManager();
        startUploadService();
        startUpdateService();
    }

    /**
     * Queues a feed update for the current country when no news channels are stored yet. When
     * channels exist, it queues one only after the first run and when Settings says an update is
     * due. Nothing is queued if FeedUpdateService has no live instance.
     */
    private void checkMediaUpdate() {
        ArrayList<HashMap<String, Object>> channelsList =
                mSettings.getFeedChannels(mCode, "news");
        if (channelsList == null || channelsList.isEmpty()) {
            if (FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().queueStationCode(mCode);
            }
        } else {
            if (mSettings.getCurrentRun() > 1L && mSettings.shouldUpdate() && FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().queueStationCode(mCode);
            }
        }
    }

    /**
     * Opens the comments screen for the current country and its last topic, with a fade
     * transition.
     */
    private void loadCommentsActivity() {
        Intent itemsIntent = new Intent(this, CommentsActivity.class);
        Bundle b = new Bundle();
        b.putString("code", mCode);
        b.putString("topic", mSettings.getLastTopic(mCode));
        itemsIntent.putExtras(b);
        startActivity(itemsIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Opens history using the local feed code, and uses the history label as the feed category.
     */
    private void launchHistory() {
        Bundle bundle = new Bundle();
        bundle.putString("feed_code", Config.LOCAL_CODE);
        bundle.putString("feed_category", getString(R.string.history));

        Intent intent = new Intent();
        intent.setClass(this, HistoryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadAboutBox() {
        AboutDialog about = new AboutDialog(this);
        about.setTitle(getString(R.string.about_this_app));
        about.show();
    }


    private void share() {
        Utils.share(mContext, getString(R.string.share_with), getString(R.string.market_link));
    }

    /**
     * Exits at once when a player is bound but idle. When the player is playing, or is not bound,
     * it asks for confirmation first.
     */
    private void ConfirmAlert() {
        if (getPlayer() != null && !getPlayer().isPlaying()) {
            endApplication();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.close_app);
        builder.setMessage(R.string.exit_app)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                endApplication();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void endApplication() {
        signOutIntent();
        finish();
    }


    /**
     * Inflates both drawer headers without a parent so the ListViews can adopt them. It fills the
     * left header with the nickname tag and avatar, locks the trends drawer, loads the drawer
     * items and starts the trends load.
     */
    private void initDrawer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater.inflate(R.layout.drawer_header, null, false);
        mHeaderViewRight = inflater.inflate(R.layout.trends_drawer_header, null, false);

        mAvatarImageView = (ImageView) mHeaderView.findViewById(R.id.avatar);
        mTopicTagGroup = (TagGroup) mHeaderView.findViewById(R.id.header_tag_group);
        mHeaderBG = (ImageView) mHeaderView.findViewById(R.id.headerBG);
        mProfileName = (TextView) mHeaderView.findViewById(R.id.nickname);
        mTrendCountry = (TextView) mHeaderViewRight.findViewById(R.id.trendsCountry);

        // Both branches end with the nickname tag and the avatar set on the left header.
        if (isAccountPermissionGranted()) {
            populateDrawerHeader(mHeaderView);
        } else {
            populateDrawerHeaderNickname();
            initAvatarImage(mHeaderView);
        }

        // The header is added only when the list has none. If addHeaderView throws
        // IllegalStateException, mDrawerHeaderAdded records that no header row exists.
        try {
            if (mDrawerList.getHeaderViewsCount() == 0)
                mDrawerList.addHeaderView(mHeaderView);
        } catch (IllegalStateException e) {
            mDrawerHeaderAdded = false;
        }

        try {
            mDrawerListRight.addHeaderView(mHeaderViewRight);
        } catch (Exception e) {
        }

        // The trends drawer stays locked closed until loadNewsFragment unlocks it.
        lockTrendsDrawer();
        addDrawerItems();
        updateTrendView();

        setupDrawer();
    }

    private void lockTrendsDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                findViewById(R.id.navListRight));
    }

    private void unlockTrendsDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                findViewById(R.id.navListRight));
    }

    /**
     * Ignores counts of zero or less. Otherwise it stores the count and refreshes the badge
     * through message 312 on the main thread.
     */
    public void addAndUpdateUnviewBadge(int unviewCount) {
        if (unviewCount <= 0) return;
        Settings.getInstance(mContext).updateUnviewCount(unviewCount);
        updateUnviewBadge();
    }

    public void updateUnviewBadge() {
        sendPrivateMessage(312);
    }

    /**
     * Badges work only with the BottomNavigation variant. The count is capped at 99, so 150 unread
     * articles shows 99 on the launcher icon, and a count of 0 removes the tab dot. Any exception
     * clears the launcher badge.
     */
    private void updateNewsBadge() {
        if (mBottomNavigationView != null && (mContext == null || Settings.getInstance(mContext) == null))
            return;
        if (mBottomNavigation == null || !(mBottomNavigation instanceof BottomNavigation)) return;
        BadgeProvider badges = mBottomNavigation.getBadgeProvider();
        try {
            if (mContext == null || badges == null || Settings.getInstance(mContext) == null)
                return;
            int newsCount = getNewArticlesCount();
            newsCount = Math.min(newsCount, 99);
            if (newsCount > 0) {
                badges.show(R.id.action_update);
                if (mContext != null) {
                    try {
                        ShortcutBadger.applyCount(mContext, newsCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                badges.remove(R.id.action_update);
            }
        } catch (Exception e) {
            try {
                ShortcutBadger.removeCount(mContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Above API 16 it uses BottomNavigation with index 1 preselected. Otherwise it uses
     * BottomNavigationView, whose listener returns false and handles no selections. Either way the
     * news badge is refreshed afterwards.
     */
    private void initButtomNav() {
        if (Build.VERSION.SDK_INT > 16) {
            mBottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
            if (mBottomNavigation != null) {
                mBottomNavigation.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
                    @Override
                    public void onMenuItemSelect(@IdRes int id, int position, boolean reselection) {
                        // resetButtomNav sets this flag just before it selects a tab in code, so
                        // the resulting callback is swallowed once. Without it,
                        // handleButtomItemSelected would call resetButtomNav again.
                        if (reentrantrantButNav) {
                            reentrantrantButNav = false;
                            return;
                        }
                        handleButtomItemSelected(id);
                    }

                    @Override
                    public void onMenuItemReselect(@IdRes int id, int position, boolean reselection) {
                        if (reentrantrantButNav) {
                            reentrantrantButNav = false;
                            return;
                        }
                        handleButtomItemSelected(id);
                    }
                });
                mBottomNavigation.setDefaultSelectedIndex(1);
            }
        } else {
            mBottomNavigationView = (BottomNavigationView) findViewById(R.id.BottomNavigation);
            if (mBottomNavigationView != null) {
                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                mBottomNavigationView.setOnNavigationItemSelectedListener(
                        new BottomNavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                                return false;
                            }
                        });
                mBottomNavigationView.setSelectedItemId(R.id.action_update);
            }
        }
        updateNewsBadge();
    }

    /**
     * True only between a reset made in code and the next selection callback.
     */
    boolean reentrantrantButNav = false;

    /**
     * Returns the highlight to index 1 after action tabs (update, add, profile) that do not switch
     * the screen.
     */
    private void resetButtomNav() {
        if (Build.VERSION.SDK_INT > 16) {
            mBottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
            if (mBottomNavigation != null) {
                mBottomNavigation.setDefaultSelectedIndex(1);
                reentrantrantButNav = true;
                mBottomNavigation.setSelectedIndex(1, true);
            }
        } else {
            mBottomNavigationView = (BottomNavigationView) findViewById(R.id.BottomNavigation);
            if (mBottomNavigationView != null) {
                mBottomNavigationView.setSelectedItemId(R.id.action_update);
            }
        }
    }

    /**
     * Tapping the avatar opens social sign-in. The placeholder is set first and loadImage may
     * replace it with the stored avatar URL, also using the header background view. A
     * NoClassDefFoundError from the loader is swallowed.
     */
    private void initAvatarImage(View headerView) {
        if (mAvatarImageView == null) return;
        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialAuth();
            }
        });
        if (mAvatarImageView != null) {
            mAvatarImageView.setImageResource(R.mipmap.avatar);
            String url = mSettings.getMyAvatarUrl();

            try {
                loadImage(mAvatarImageView, url, R.mipmap.avatar, mHeaderBG);
            } catch (NoClassDefFoundError e) {

            }
        }
    }

    /**
     * Refreshes the drawer header on the UI thread, because it touches views.
     */
    @Override
    public void onGetToken(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAccountPermissionGranted()) {
                    populateDrawerHeader(mHeaderView);
                } else {
                    populateDrawerHeaderNickname();
                    initAvatarImage(mHeaderView);
                }
            }
        });
    }

    /**
     * Same header refresh as onGetToken, run after a profile change.
     */
    @Override
    public void onProfileUpdate(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAccountPermissionGranted()) {
                    populateDrawerHeader(mHeaderView);
                } else {
                    populateDrawerHeaderNickname();
                    initAvatarImage(mHeaderView);
                }
            }
        });
    }

    @Override
    protected void onUserEmailAddressSelected(String mDesiredEmail) {
        mSettings.setUserEmail(mDesiredEmail);
        getRegToken();
    }


    /**
     * Below API 26 it takes the account list from Settings: one account is used directly, several
     * open a single-choice dialog, and none changes nothing. From API 26 it opens the system
     * account picker instead.
     */
    private void setUserEmail() {
        if (Build.VERSION.SDK_INT < 26) {
            List<String> accounts = mSettings.getUsetAccounts(mContext);
            if (accounts.size() == 1) {
                mSettings.setUserEmail(accounts.get(0));
            } else if (accounts.size() > 1) {
                new MaterialDialog.Builder(this)
                        .title(R.string.choose_email)
                        .items(accounts)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                mSettings.setUserEmail(accounts.get(which));
                                return true;
                            }
                        }).positiveText(R.string.choose).show();
            }
        } else {
            pickUserAccount();
        }
    }

    /**
     * Opens the Google account chooser for the two listed account types, using request code 22.
     */
    public void pickUserAccount() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        ArrayList<String> possibleEmails = new ArrayList<String>();
        String email;
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
                possibleEmails.add(email);
            }
        }

        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"},
                false, null, null, null, null);
        startActivityForResult(intent, 22);
    }

    /**
     * Request codes for the runtime permission prompts, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCOUNTS = 133;
    private static final int REQUEST_READ_STORAGE = 134;
    private static final int REQUEST_WRITE_STORAGE = 135;

    /**
     * The account answer is stored in Settings. When granted, it also picks the email and requests
     * a token. The storage check follows either way, write then read, so only one system prompt is
     * open at a time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_ACCOUNTS:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mSettings.setAccountAccess(true);
                        setUserEmail();
                        getRegToken();
                    } else {
                        mSettings.setAccountAccess(false);
                    }
                }
                checkAndRequestStoragePermission();
                break;
            case REQUEST_WRITE_STORAGE:
                isReadStoragePermissionGranted();
                break;
        }
    }

    private void checkAndRequestStoragePermission() {
        isWriteStoragePermissionGranted();
    }

    /**
     * Below API 23 storage permission is granted at install. Otherwise it returns false while the
     * request prompt is shown.
     */
    public boolean isReadStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(LOG_TAG, "Read Permission is granted");
                return true;
            } else {
                Log.v(LOG_TAG, "Read Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(LOG_TAG, "Read Permission is granted");
            return true;
        }
    }

    /**
     * When write permission is granted it goes on to check read. When it is missing it requests
     * write, and the result handler then checks read.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(LOG_TAG, "Write Permission is granted");
                isReadStoragePermissionGranted();
                return true;
            } else {
                Log.v(LOG_TAG, "Write Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(LOG_TAG, "Write Permission is granted");
            return true;
        }
    }

    /**
     * Below API 23 this always returns true, because permissions are granted at install.
     */
    private boolean isAccountPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while the nickname is null. An empty nickname shows the default label. The
     * single tag's click listener does nothing.
     */
    private void populateDrawerHeaderNickname() {
        if (mSettings.getUserNickname() != null) {
            String email = mSettings.getUserEmail();
            String nickName;
            if (!mSettings.getUserNickname().equals("")) {
                nickName = mSettings.getUserNickname();
            } else {
                nickName = getString(R.string.nickname);
            }
            String[] tags = {nickName};
            mTopicTagGroup.setTags(tags);
            mTopicTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {

                }
            });
        }
    }

    private void populateDrawerHeader(View v) {
        populateDrawerHeaderNickname();
        initAvatarImage(v);
    }

    /**
     * Loads trends and the country list in the background, creating FeedManager on first use. On
     * the UI thread it then sets the country label and the trends adapter.
     */
    @Override
    public void updateTrendView() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            List<Trends> trends;
            List<HashMap<String, String>> mCountries = null;

            @Override
            protected Void doInBackground(Void... voids) {
                trends = getTrendList();
                if (mFeedMan == null) {
                    mFeedMan = new FeedManager(FragmentsController.getInstance());
                }
                mCountries = mFeedMan.getCountries();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (FragmentsController.this == null) return;

                // Uses the trend code, falling back to the current country. "a00" shows the
                // international label. Any other code is matched case-insensitively against the
                // country list, so "XY" finds {"code":"xy","country":"Name"} and shows "Name", and
                // an unmatched code is shown as it is.
                String cntryCode = getTrendCode();
                if (cntryCode == null || cntryCode.equals("")) {
                    cntryCode = mCode;
                }
                if (mTrendCountry != null && cntryCode != null && !cntryCode.equals("")) {
                    String countryName = cntryCode;
                    if (cntryCode.toLowerCase().equals("a00")) {
                        countryName = getString(R.string.international);
                    } else if (mCountries != null) {
                        for (HashMap<String, String> country : mCountries) {
                            if (country == null) continue;
                            String code = country.get("code");
                            if (code != null && code.toLowerCase().equals(cntryCode.toLowerCase())) {
                                countryName = country.get("country");
                                break;
                            }
                        }
                    }
                    mTrendCountry.setText(countryName);
                }

                // When the background load found no trends, the last stored trends JSON is handed
                // to handleTrends. The local list stays empty, so the adapter below is not
                // replaced in that case.
                if (trends == null || trends.isEmpty()) {
                    String trendsJson = mSettings.getLastTrendsJson();
                    String trendsCodeJson = mSettings.getLastTrendsCodeJson();
                    if (trendsJson == null || trendsJson.equals("")) return;
                    handleTrends(trendsJson, trendsCodeJson);
                }

                try {
                    if (trends == null || trends.isEmpty()) {
                        return;
                    }
                    mDrawerAdapterRight = new DrawerTrendsAdapter(getInstance(), trends);
                    mDrawerListRight.setAdapter(mDrawerAdapterRight);
                    mDrawerListRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View view, int position, long id) {

                            // The row id is used as the index into trends. The tapped tag becomes
                            // the search term and is sent as a search event before the drawer
                            // closes.
                            Trends item = trends.get((int) id);
                            mSearch = item.getTag();
                            sendSearchEvent(mSearch);
                            closeRightDrawer();
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        };
        // On API 11 and above the task runs on the thread pool rather than the serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * chanCountryRes is the mipmap named after the lower-cased country code, for example code "XY"
     * gives mipmap/xy, and it is 0 when no such image exists. A row showing that icon acts as the
     * change-country item.
     */
    private void addDrawerItems() {
        int chanCountryRes = mContext.getResources().getIdentifier(mContext.getPackageName() + ":mipmap/" + mCode.toLowerCase(), null, null);
        List<Integer> drawerItemsList = AppUtils.getDrawerItems(this, mCode);
        mDrawerAdapter = new DrawerAdapter(this, AppUtils.getDrawerItem(this), mCountryCode, drawerItemsList);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                int findPosition = position;

                // Rows are told apart by the icon resource stored in their ViewHolder, not by
                // position, so reordering drawer items keeps their actions.
                DrawerAdapter.ViewHolder tag = (DrawerAdapter.ViewHolder) view.getTag();
                if (tag == null) return;
                if (tag.res == chanCountryRes) {
                    changeCountry();
                    return;
                }
                findPosition = mDrawerHeaderAdded ? findPosition - 1 : findPosition;

                switch (tag.res) {
                    case R.mipmap.ic_action_comment_red:
                        loadCommentsActivity();
                        break;
                    case R.mipmap.ic_action_settings_dark:
                        showSettings();
                        break;
                    case R.mipmap.ic_action_star_10_pressed:
                        loadFavoritesFragments();
                        break;
                    case R.mipmap.ic_action_info:
                        loadAboutBox();
                        break;
                    case R.mipmap.ic_action_share_dark:
                        share();
                        break;
                    case R.mipmap.ic_document:
                        openTerms();
                        break;
                    case R.mipmap.ic_lock:
                        openPrivacyDialog();
                        break;
                    case R.mipmap.ic_history:
                        launchHistory();
                        break;
                    case R.mipmap.ic_envelope:
                        // The invitation row acts only when the show_invitation resource is true.
                        if (getResources().getBoolean(R.bool.show_invitation)) {
                            sendInvitationActivity();
                        }
                        break;
                    case R.mipmap.ic_action_exit:
                        ConfirmAlert();
                        break;
                }
                closeDrawer();
            }
        });
    }

    /**
     * When no StarterActivity launcher is registered, it clears the last update, the selected
     * country and the stored country feeds, then opens the country picker with fromRestart. In
     * every case this activity finishes.
     */
    private void changeCountry() {
        if (StarterActivity.getLauncheActivity() == null) {
            Intent itemsIntent = new Intent();
            itemsIntent.setClass(this, CountryActivity.class);
            itemsIntent.putExtra("fromRestart", true);
            mSettings.resetLastUpdate();
            mSettings.resetSelectedCountry();
            MyCountryFeedDao dao = new MyCountryFeedDao(this);
            try {
                dao.deleteAll();
            } catch (Exception e) {
            }
            try {
                startActivity(itemsIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * The toggle's own indicator is disabled and its icon is set to ic_drawer. Drawer open and
     * close calls invalidate the options menu.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Calls onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                // Calls onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }
        };


        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setHomeAsUpIndicator(R.mipmap.ic_drawer);
    }

    @Override
    public void openRightDrawer() {
        if (mDrawerLayoutRight != null) {
            mDrawerLayoutRight.openDrawer(Gravity.END);
        }
    }

    private void closeRightDrawer() {
        if (mDrawerLayoutRight != null) {
            mDrawerLayoutRight.closeDrawer(Gravity.END);
        }
    }

    /**
     * Both drawer fields share one layout, so this closes the left and right panels together.
     */
    private void closeDrawer() {
        mDrawerLayoutRight.closeDrawers();
    }

    /**
     * While unread articles exist, back is consumed once. The home screen is requested through
     * loadHomeFragmentIfNotNull and the count is reset to 0, so the next press goes through the
     * normal back handling.
     */
    @Override
    public void onBackPressed() {

        int count = 0;

        if (count <= 0) {
            count = getNewArticlesCount();
            count = Math.min(count, 99);
            if (count > 0) {
                loadHomeFragmentIfNotNull();
                setNewArticlesCount(0);
                return;
            }
            super.onBackPressed();
            closeTrendView();
        }
    }

    /**
     * Syncs the drawer icon after restore. mDrawerToggle must already have been created by
     * initDrawer during onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Adds one feed page per active category, in stored order. The category equal to
     * mFeedNotifCategory, compared against its lower-cased form, gets the notification bundle. For
     * example, with [Sports, Politics] and "politics", the second page receives it.
     */
    private void createFeedFragments() {
        category_list = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);
        if (category_list == null) return;
        int i = 1;
        for (String par : category_list) {
            Bundle args = null;
            if ((mFeedNotifCategory != null) && mFeedNotifCategory.equals(par.toLowerCase())) {
                default_position = i;
                args = mNotificationBunble;
            }
            addFeedFragment(par, args, null);
            i++;
        }
    }

    private void updateNewsFragment() {
        if (mHomeFragment != null) {
            mHomeFragment.updatePager();
        }
    }

    /**
     * Builds a map describing a feed page together with a new FeedsFragment and its arguments, and
     * registers the fragment in channelsMap under the lower-cased category. The map is inserted at
     * position when that is below the list size and appended otherwise: with 3 pages, position 1
     * inserts at index 1 and position 5 appends. The news pager is refreshed afterwards. Both
     * lists must already exist.
     */
    public HashMap<String, Object> addFeedFragment(String cat, Bundle extras, Integer position) {
        HashMap<String, Object> temp = new HashMap<>();
        HashMap<String, Object> fragmentContentMap = new HashMap<>();
        fragmentContentMap.put("Title", getString(R.string.newspapers));
        fragmentContentMap.put("code", mCountryCode);
        fragmentContentMap.put("country_name", mCountryName);
        fragmentContentMap.put("category", Utils.capitalizeFirstLetter(cat));
        fragmentContentMap.put("feed_category", cat.toLowerCase());
        fragmentContentMap.put("station_name", "");
        fragmentContentMap.put("station_url", "");
        fragmentContentMap.put("station_br", "");
        fragmentContentMap.put("type", "feed");
        if (extras != null) {
            fragmentContentMap.put("FeedBundle", extras);
        }
        Bundle args = new Bundle();
        args.putInt("feed_number", 1);
        args.putString("feed_code", mCountryCode);
        args.putString("feed_category", cat.toLowerCase());
        args.putString("feed_name", getString(R.string.newspapers));
        args.putInt("layout_view", R.layout.fragment_feed_lib);
        args.putString("int_id", getString(R.string.int_unit_id));

        args.putBundle("FeedBundle", extras);
        fragmentContentMap.put("FeedArgs", args);
        fragmentContentMap.put("Fragment", Fragment.instantiate(this, FeedsFragment.class.getName(), args));
        channelsMap.put(cat.toLowerCase(), (FeedsFragment) fragmentContentMap.get("Fragment"));

        // Both branches place the page the same way, so the news_first resource does not change
        // the order here.
        if (getResources().getBoolean(R.bool.news_first)) {
            default_position = 0;
            if (mFeedFragments.isEmpty()) {
                mFragmentList.add(fragmentContentMap);
            }
            if (position != null && position < mFeedFragments.size()) {
                mFeedFragments.add(position, fragmentContentMap);
            } else {
                mFeedFragments.add(fragmentContentMap);
            }
        } else {
            default_position = 0;
            if (mFeedFragments.isEmpty()) {
                mFragmentList.add(fragmentContentMap);
            }
            if (position != null && position < mFeedFragments.size()) {
                mFeedFragments.add(position, fragmentContentMap);
            } else {
                mFeedFragments.add(fragmentContentMap);
            }
        }
        updateNewsFragment();
        return fragmentContentMap;
    }


    /**
     * Pops back to the first entry inclusively, which empties the back stack.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    /**
     * Collects each bottom-bar fragment the first time it is created.
     */
    List<Fragment> mButtomFragments = new ArrayList<>();

    /**
     * Creates the find-station fragment once and reuses it afterwards. Exceptions from the
     * transaction are ignored.
     */
    private void loadFindStation() {
        setTitle(R.string.title_find_station);
        showTitle();
        lockTrendsDrawer();
        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try {
            if (mStationFindFragment == null) {
                mStationFindFragment = new StationFindFragment();
                mButtomFragments.add(mStationFindFragment);
            }
            pushFragment(mStationFindFragment, "FindFragment");
        } catch (Exception e) {
        }
    }

    Fragment mCurrentMainFragment = null;

    private void loadUsersFragments() {
        setTitle(R.string.botton_menu_users);
        showTitle();
        lockTrendsDrawer();
        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try {
            if (mUsersFragment == null) {
                mUsersFragment = new UsersFragment();
                mButtomFragments.add(mUsersFragment);
            }
            pushFragment(mUsersFragment, "loadUsersFragments");
        } catch (Exception e) {
        }


    }

    private int mLastMenuButtomClicked = -1;

    /**
     * The favorites fragment is created once with the "FAV" code and the Radio category, then
     * reused.
     */
    private void loadFavoritesFragments() {
        setTitle(R.string.botton_menu_favorite);
        showTitle();
        lockTrendsDrawer();
        try {
            if (mRadioFavoriteFragment == null) {
                Bundle args = new Bundle();
                args.putString("Title", getString(R.string.favorite));
                args.putString("code", "FAV");
                args.putString("catCode", "FAV");
                args.putString("category", "Radio");
                mRadioFavoriteFragment = StationFavoritesFragment.newInstance("Radio", args);
                mButtomFragments.add(mRadioFavoriteFragment);
            }
            pushFragment(mRadioFavoriteFragment, "StationFavorites");
        } catch (Exception e) {
        }


    }

    /**
     * Empties the back stack and then pushes home again, which leaves a single entry.
     */
    private void reloadHomeFragment() {
        setTitle(R.string.botton_menu_home);
        showTitle();
        lockTrendsDrawer();
        toolbar.setNavigationIcon(R.mipmap.ic_drawer);
        try {
            clearBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mHomeFragment != null) {
                pushFragment(mHomeFragment, "HomeFragment");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts event 503 only when the home fragment does not exist yet, and does nothing otherwise.
     */
    private void loadHomeFragmentIfNotNull() {
        if (mHomeFragment == null) {
            postEvent(503);
        }
    }

    /**
     * On the first call it creates NewsTabFragment and adds it to home_container without a back
     * stack entry. Later calls return when it is already added, and otherwise replace the
     * container and add a back stack entry.
     */
    private void loadHomeFragment() {
        setTitle(R.string.botton_menu_home);
        lockTrendsDrawer();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        toolbar.setNavigationIcon(R.mipmap.ic_drawer);
        try {
            if (mHomeFragment == null) {
                Bundle args = new Bundle();
                args.putString("code", mCountryCode);
                mHomeFragment = (NewsTabFragment)
                        Fragment.instantiate(this, NewsTabFragment.class.getName(), null);
                try {
                    ft.add(R.id.home_container, mHomeFragment, "HomeFragment").commit();
                } catch (Exception e) {
                }
                mButtomFragments.add(mHomeFragment);
            } else {
                if (mHomeFragment.isAdded()) return;
                try {
                    ft.replace(R.id.home_container, mHomeFragment, "HomeFragment");
                    ft.addToBackStack(null);
                } catch (Exception e) {
                }
                ft.commit();
            }
            mCurrentMainFragment = mHomeFragment;
        } catch (Exception e) {
        }

    }

    /**
     * Shows the news tab and unlocks the trends drawer. It reuses mHomeFragment, creating it if
     * needed, and uses its current category as the back stack tag.
     */
    private void loadNewsFragment() {
        setTitle(R.string.botton_menu_news);
        showTitle();
        unlockTrendsDrawer();
        moveRightDrawer();
        try {
            if (mHomeFragment == null) {
                mHomeFragment = (NewsTabFragment)
                        Fragment.instantiate(this, NewsTabFragment.class.getName(), null);
            }
            String tag = mHomeFragment.getCategory();
            pushFragment(mHomeFragment, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveRightDrawer() {
    }

    /**
     * Requests a token and replaces both lists with new synchronized ones, which drops any earlier
     * pages. It builds the feed pages, hides the loading box, shows home and starts a pending
     * alarm station. Message 519 is posted last, so the switch to news happens after home is in
     * place.
     */
    private void createFragments() {


        getRegToken();
        mFragmentList = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
        mFeedFragments = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

        createFeedFragments();

        hideLoadingBox();
        loadHomeFragment();
        handleAlarmStation();

        sendPrivateMessage(519);
    }

    /**
     * One-shot: it clears mGotoNews before switching to the news tab, so the switch happens once.
     */
    private void handleGotoNews() {
        if (!mGotoNews) return;
        mGotoNews = false;
        loadNewsFragment();
        if (mBottomNavigationView != null)
            mBottomNavigationView.getMenu().findItem(R.id.action_buttom_second).setChecked(true);
    }

    /**
     * One-shot. It plays the station from the intent only when a player is bound and not already
     * playing, setting the logo and name before the play signal so the player bar shows them.
     */
    private void handleAlarmStation() {
        if (!onAlarm) return;
        onAlarm = false;
        if (getPlayer() == null) return;
        if (getPlayer().isPlaying()) return;
        setStationLogo(mStationLogoUrl);
        getPlayer().setCurrentStationName(mStationName);
        getPlayer().setCurrentStationLogo(mStationLogoUrl);
        getPlayer().sendPlaySignal(mStationUrl);
    }


    /**
     * Opens the notified article in FeedViewActivity. The feed_entry value must be a Map,
     * otherwise the method returns. DieOnDestroy is passed to the new activity.
     */
    private void loadNotificationFeed() {

        if (mNotificationBunble == null || mNotificationBunble.isEmpty()) return;
        Intent feedIntent = new Intent(this, FeedViewActivity.class);
        feedIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        feedIntent.putExtras(mNotificationBunble);
        Map<String, String> feedContent;
        try {
            feedContent = (Map<String, String>) mNotificationBunble.get("feed_entry");
        } catch (Exception e) {
            return;
        }
        feedIntent.putExtra("title", feedContent.get("title"));
        feedIntent.putExtra("category", mNotificationBunble.getString("category"));
        feedIntent.putExtra("maintitle", feedContent.get("maintitle"));
        feedIntent.putExtra("code", mNotificationBunble.getString("code"));
        feedIntent.putExtra("pubdate", feedContent.get("pubdate"));
        feedIntent.putExtra("link", feedContent.get("link"));
        feedIntent.putExtra("logo", feedContent.get("logo"));
        feedIntent.putExtra("image", feedContent.get("image"));
        feedIntent.putExtra("type", feedContent.get("type"));
        feedIntent.putExtra("favicon", feedContent.get("favicon"));
        feedIntent.putExtra("description", feedContent.get("description"));
        feedIntent.putExtra("subtitle", feedContent.get("subtitle"));
        feedIntent.putExtra("encoding", feedContent.get("encoding"));
        feedIntent.putExtra("DieOnDestroy", true);
        startActivity(feedIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    public static FragmentsController getInstance() {
        return instance;
    }

    /**
     * Inflates no menu. Item ids are still handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Home toggles the left drawer and returns true. The bottom-bar ids switch screens just as in
     * handleButtomItemSelected. Anything left unhandled is passed to the drawer toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout != null) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }

                return true;

            case R.id.action_buttom_home:
                reloadHomeFragment();
                break;

            case R.id.action_buttom_find_station:
                loadFindStation();
                break;

            case R.id.action_buttom_favorite:
                loadFavoritesFragments();
                break;

            case R.id.action_buttom_second:
                loadNewsFragment();
                break;

            case R.id.action_buttom_users:
                loadUsersFragments();
                break;

            case R.id.action_invitation:
                sendInvitationActivity();
                return true;

            case R.id.action_privacy:
                openPrivacy();
                break;

            case R.id.action_share:
                return true;

            case R.id.action_terms:
                openTerms();
                break;
        }

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Update, add and profile are actions rather than screens, so they return the highlight to
     * index 1. The other ids switch screens. It returns false in every case.
     */
    public boolean handleButtomItemSelected(int id) {
        switch (id) {
            case R.id.action_update:
                postEvent(315);
                resetButtomNav();
                break;
            case R.id.action_buttom_add:
                loadFeedSelection();
                resetButtomNav();
                break;
            case R.id.action_buttom_profile:
                resetButtomNav();
                openSocialAuth();
                break;
            case R.id.action_buttom_home:
                reloadHomeFragment();
                break;

            case R.id.action_buttom_find_station:
                loadFindStation();
                break;

            case R.id.action_buttom_favorite:
                loadFavoritesFragments();
                break;

            case R.id.action_buttom_second:
                loadNewsFragment();
                break;

            case R.id.action_buttom_users:
                loadUsersFragments();
                break;
        }
        return false;
    }


    /**
     * Opens feed selection with single-top, new-task and clear-top flags.
     */
    private void loadFeedSelection() {
        Intent itemsIntent = new Intent(this, FeedSelectionActivity.class);
        itemsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itemsIntent);
    }

    /**
     * Replaces the content of home_container and records a back stack entry under tag; a null tag
     * uses the fragment's string form as the fragment tag. executePendingTransactions runs the
     * change at once, so the fragment is attached on return. It returns the commit id, or -1 when
     * fragment is null.
     */
    protected int pushFragment(Fragment fragment, String tag) {
        if (fragment == null)
            return -1;

        int result = -1;
        FragmentManager fm = getSupportFragmentManager();

        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (ft != null) {
                if (tag != null) {
                    ft.replace(R.id.home_container, fragment, tag);
                } else {
                    ft.replace(R.id.home_container, fragment, "" + fragment);
                }

                ft.addToBackStack(tag);
                result = ft.commit();

                fm.executePendingTransactions();

                int backStackCount = fm.getBackStackEntryCount();
            }

            this.mCurrentMainFragment = fragment;
        }
        return result;
    }

    /**
     * Requests the token for mRegCode, which only the "code" key in saved state or extras sets.
     */
    private void getRegToken() {
        getToken(mRegCode);
    }

    /**
     * Queues the current country for update in FeedUpdateService when its instance exists.
     */
    private void doDbUpdateBeforeLoad() {
        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().queueStationCode(mCountryCode);
        }
    }

    /**
     * Routes through message 305, so fragment creation happens on the main thread.
     */
    private void doDbUpdate() {
        sendPrivateMessage(305);
    }

    /**
     * Copies the player's current title and logo into the bar. Empty values are ignored by the
     * setters.
     */
    private void updatePlayerActionBar() {
        if (getPlayer() != null) {
            setStationTitle(getPlayer().getCurrentTitle());
            setStationLogo(getPlayer().getCurrentStationLogo());
        }
    }

    /**
     * Does nothing when there are no trends. Otherwise it hands them to the toolbar search and
     * refreshes the trends drawer on the UI thread.
     */
    @Override
    public void openTrendView() {
        if (getTrendList().isEmpty()) {
            return;
        }
        setToolbarSearchViewList(getTrendList());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrendView();
            }
        });
    }

    /**
     * The debounced listener posts message 90, so rapid taps do not toggle playback twice. When
     * already playing, message 100 goes to the front of the queue so the title with stream
     * metadata appears at once.
     */
    @Override
    protected void initPlayerControls() {
        buttonPlay = mainView.findViewById(R.id.btPlay);

        buttonPlay.setOnClickListener(new OnDebouncedClickListener() {
            @Override
            public void onDebouncedClick(View buttonView) {
                // toggle play/stop
                sendPrivateMessage(90);
            }
        });

        if (getPlayer() == null) {
            return;
        }
        if (getPlayer().isPlaying()) {
            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
        }

        setStationTitle(getPlayer().getCurrentTitle());
        setStationLogo(getPlayer().getCurrentStationLogo());
        if (getPlayer().isPlaying()) {
            Bundle params = new Bundle();
            // refresh the media title
            params.putInt("MSG_ID", 100);
            Message msg = msgHandler.obtainMessage();
            msg.setData(params);
            msgHandler.sendMessageAtFrontOfQueue(msg);

        }
    }

    /**
     * Toggles between Stop and Play. With no player bound it binds the service instead.
     */
    private synchronized void toggleStation() {
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                Stop();
            } else {
                Play();
            }
        } else {
            bindToPlaybackService();
        }
    }


    public String getPlayingUrl() {
        if (getPlayer() == null) return null;
        return getPlayer().getPlayedUrl();
    }

    /**
     * A logo name without an http or https scheme is prefixed with a fixed base URL. The logo goes
     * to PlaybackService before PlayerActivity opens with the station's map.
     */
    private void openStation(Station station) {
        if (station == null) {
            return;
        }
        HashMap<String, String> media = station.toMap();
        String logo_url = station.getImage();

        if (logo_url != null && !logo_url.contains("http://") && !logo_url.contains("https://")) {
            logo_url = "http://radio-logos.example/img/radio_icon/" + logo_url;
        }
        if (PlaybackService.getInstance() != null)
            PlaybackService.getInstance().setCurrentStationLogo(logo_url);
        Intent intent = new Intent(mContext, PlayerActivity.class);
        intent.putExtra("media", media);
        mContext.startActivity(intent);


    }

    /**
     * Replays the last played URL. It does nothing while buffering, and stops then restarts when
     * already playing. It expects a bound player and returns the current title.
     */
    public String Play() {

        currentStationUrl = getPlayer().getPlayedUrl();
        currentStation = getPlayer().getCurrentTitle();
        if (currentStationUrl != null) {

            if (currentStation != null && !currentStation.equals("")) {
                setStationTitle(currentStation);
            }
            if (getPlayer().isBuffering()) {
                return currentStation;
            }
            if (getPlayer().isPlaying()) {
                getPlayer().sendStopSignal();
            }
            getPlayer().sendPlaySignal(currentStationUrl);
        }
        return currentStation;
    }

    /**
     * Resets the button and spinner before sending stop, so the UI changes even when no player is
     * bound.
     */
    public void Stop() {
        updatePlayButton(R.mipmap.ic_action_playback_play_white);
        if (loadingRadio != null)
            loadingRadio.post(new Runnable() {
                @Override
                public void run() {
                    loadingRadio.setVisibility(View.INVISIBLE);
                }
            });
        if (getPlayer() != null)
            getPlayer().sendStopSignal();
    }

    /**
     * Ignores null or empty titles. The text is posted to the view, reformatted by
     * Utils.formatTitle when that returns a span, and also passed to the notification.
     */
    @Override
    public void setStationTitle(final String title) {
        if (title == null) return;
        if (title.equals("")) return;
        this.textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
        if (this.textViewTitle != null) {
            textViewTitle.post(new Runnable() {
                @Override
                public void run() {
                    textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable sp = Utils.formatTitle(textViewTitle.getText());
                    if (sp != null)
                        textViewTitle.setText(sp);
                }
            });
            textViewTitle.setOnClickListener(mOnPlayTitleClick);
        }

        if (PlayerNotification.getInstance() != null) {
            PlayerNotification.getInstance().setStationName(title);
        }
    }


    /**
     * Ignores null or empty URLs. A drawable already available from the loader is shown directly.
     * Otherwise the view is tagged with the URL and the loader displays the image later.
     */
    @Override
    public void setStationLogo(final String url) {
        if (url == null) return;
        if (url.equals("")) return;
        if (PlayerNotification.getInstance() != null)
            PlayerNotification.getInstance().setStationLogo(url);
        this.ivStationLogo = (ImageView) mainView.findViewById(R.id.radio_logo);
        if (ivStationLogo != null) {
            ivStationLogo.post(new Runnable() {
                @Override
                public void run() {
                    Drawable drw = imageLoader.getDrawableFromUrl(url);
                    if (drw != null) {
                        ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(url));
                    } else {
                        ivStationLogo.setTag(url);
                        imageLoader.DisplayImage(url, FragmentsController.this, ivStationLogo);
                    }
                }
            });
            ivStationLogo.setOnClickListener(mOnPlayTitleClick);
        }
    }


    /**
     * Each feed fragment's handler gets its own message holding a copy of params with MSG_ID
     * overwritten. Fragments without a handler are skipped, and params must not be null.
     */
    public void sendBroadcastFragmentsMessage(int msg_id, Bundle params) {
        if (channelsMap == null) return;
        for (String cat : channelsMap.keySet()) {
            Handler currentHand = channelsMap.get(cat.toLowerCase()).getHandler();
            if (currentHand != null) {
                Message msg = currentHand.obtainMessage();
                Bundle args = new Bundle();
                args.putAll(params);
                args.putInt("MSG_ID", msg_id);
                msg.setData(args);
                currentHand.sendMessage(msg);
            }
        }
    }

    /**
     * The lower-cased key wins, so "Sports" finds the "sports" fragment. It returns null when
     * neither form is registered.
     */
    public Handler getFragmentHandler(String category) {
        if (channelsMap.containsKey(category) || channelsMap.containsKey(category.toLowerCase())) {
            if (channelsMap.containsKey(category.toLowerCase())) {
                return channelsMap.get(category.toLowerCase()).getHandler();
            } else {
                return channelsMap.get(category).getHandler();
            }
        }
        return null;
    }


    /**
     * Routes feed messages by MSG_ID. Messages 306 and 308 go to the radio and station fragments,
     * and 515, 516 and 518 go to every feed fragment. Message 503 requests home and then continues
     * to category routing, as do 202, 203, 504, 505 and 701. Any other id is dropped.
     */
    public final Handler msgFeedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle params = msg.getData().getBundle("PAYLOAD");

            switch (msg_id) {
                case 306:
                case 308:
                    forwardMessageToFragment(msg_id, params);
                    return;
                case 515:
                case 516:
                case 518:
                    sendBroadcastFragmentsMessage(msg_id, msg.getData());
                    return;
                case 503:
                    loadHomeFragmentIfNotNull();
                    break;
                case 202:
                case 203:
                case 504:
                case 505:
                case 701:
                    break;
                default:
                    return;
            }

            // hand the message to the category's feed fragment, or create that fragment
            String category = msg.getData().getString("category");
            Handler currentHand = getFragmentHandler(category);
            if (currentHand != null && currentHand != msgHandler) {
                Message msg1 = currentHand.obtainMessage();
                Bundle args = new Bundle();
                args.putAll(msg.getData());
                args.putInt("MSG_ID", msg_id);
                msg1.setData(args);
                currentHand.sendMessage(msg1);
            } else {
                if (mFragmentList != null) {
                    int position = 0;
                    try {
                        ArrayList<String> categories = Settings.getInstance(mContext)
                                .getCountryActiveCategories(mCountryCode);
                        position = categories.indexOf(category);
                        addFeedFragment(category, null, position >= 0 ? new Integer(position) : null);
                        updateNewsFragment();
                    } catch (NullPointerException e) {
                        addFeedFragment(category, null, null);
                        updateNewsFragment();
                    }
                }
            }
        }
    };

    /**
     * Posts a message carrying only MSG_ID and no payload. It is handled after the current
     * main-thread work finishes.
     */
    private void sendPrivateMessage(int msg_id) {

        Bundle params = new Bundle();
        params.putInt("MSG_ID", msg_id);
        Message msg = msgHandler.obtainMessage();
        msg.setData(params);
        msgHandler.sendMessage(msg);

    }

    @Override
    public Handler getMsgHandler() {
        return msgHandler;
    }

    public Handler getMessageHandler() {
        return msgHandler;
    }

    /**
     * Sets what, but msgHandler reads its MSG_ID from the data, so params must carry the id for
     * routing.
     */
    @Override
    protected void handleMessage(int what, Bundle params) {
        Message msg = msgHandler.obtainMessage();
        msg.what = what;
        msg.setData(params);
        msgHandler.sendMessage(msg);
    }

    /**
     * Wraps params under PAYLOAD, which msgHandler passes to fragments as params.
     */
    public void sendMessage(int msg_id, Bundle params) {
        Message msg = msgHandler.obtainMessage();
        Bundle args = new Bundle();
        args.putInt("MSG_ID", msg_id);
        if (params != null) {
            args.putBundle("PAYLOAD", params);
        }
        msg.setData(args);
        msgHandler.sendMessage(msg);
    }

    /**
     * Main-thread dispatcher for the startup steps, playback states and dialog requests, keyed by
     * the MSG_ID stored in the message data.
     */
    Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle params = msg.getData().getBundle("PAYLOAD");

            switch (msg_id) {
                case 304:
                    doDbUpdate();
                    break;
                // Queues the notified article first. The pages are built, and a media update
                // checked, only if no fragment list exists yet, so repeated 305 messages do not
                // rebuild them.
                case 305:
                    sendPrivateMessage(511);
                    if (mFragmentList == null || mFragmentList.isEmpty()) {
                        createFragments();
                        checkMediaUpdate();
                    }
                    break;
                case 90:
                    toggleStation();
                    return;
                // The title joins station and stream metadata: "Radio X" and "Song" become "Radio
                // X - Song". The spinner is hidden, the button switches to stop and the VU meter
                // starts.
                case 100:
                    if (getPlayer() != null) {
                        String title = getPlayer().getMetaStreamTitle();
                        String currentTitle = getPlayer().getCurrentTitle();
                        if (title != null) {
                            setStationTitle(currentTitle + " - " + title);
                        } else {
                            setStationTitle(currentTitle);
                        }
                    }
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    startVUMeterAnimation();
                    break;
                case 101:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (imBuffer != null)
                        imBuffer.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 102:
                case 103:
                case 200:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (imBuffer != null)
                        imBuffer.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 104:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 106:
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    break;
                case 109:
                    // Shows the spinner and the stop button while the stream connects. It returns
                    // early when no player is bound.
                    if (getPlayer() == null) return;

                    setStationTitle(getPlayer().getCurrentTitle());
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.VISIBLE);
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    setStationLogo(getPlayer().getCurrentStationLogo());
                    break;
                // Shows the player bar. While the VU meter is running nothing else changes.
                // Otherwise the button and meter follow whether the player is playing.
                case 110:
                    showPlayBar();
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (mVumeterRunning) break;
                    if (getPlayer() != null && getPlayer().isPlaying()) {
                        updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                        startVUMeterAnimation();
                    } else {
                        updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    }
                    break;
                case 111:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    break;
                case 112:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (imBuffer != null)
                        imBuffer.setVisibility(View.GONE);
                    // Adds a connection-failed notice to the reset UI.
                    Utils.showInfo(FragmentsController.this, getString(R.string.connection_failed));
                    break;
                // Updates the title from stream metadata. The metadata URL becomes the logo only
                // when it ends in .jpg or .png.
                case 210:
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (getPlayer() == null) break;
                    String metaTitle = getPlayer().getMetaStreamTitle();
                    String stationTitle = getPlayer().getCurrentTitle();
                    setStationTitle(stationTitle + " - " + metaTitle);
                    String metaUrl = getPlayer().getMetaStreamUrl();
                    if (metaUrl.endsWith(".jpg") || metaUrl.endsWith(".png")) {
                        setStationLogo(metaUrl);
                    }
                    break;
                case 307:
                    loadAds();
                    loadAdsInt();
                    break;
                case 310:
                    doDbUpdateBeforeLoad();
                    break;
                case 311:
                    sendPrivateMessage(305);
                    break;
                case 312:
                    updateNewsBadge();
                    break;
                case 313:
                    updateCommentCounter();
                    break;
                case 503:
                    loadHomeFragmentIfNotNull();
                    break;
                case 511:
                    loadNotificationFeed();
                    break;
                case 519:
                    handleGotoNews();
                    break;
                case 902:
                    populateDrawerHeader(mHeaderView);
                    break;
                case 1000:
                    Bundle payload = msg.getData();
                    forwardGCM(payload);
                    break;
                case 1002:
                    showUserNotificationBox();
                    return;
                case 1003:
                    showRewardInvitationBox();
                    break;
                case 1004:
                    showUpdateAvailableDialog();
                    break;
                case 1600:
                    finish();
                    break;
                // Unknown ids go to the radio and station fragments, along with the payload.
                default:
                    forwardMessageToFragment(msg_id, params);
                    break;
            }

            PlayerActivity activity = PlayerActivity.instance;
        }
    };

    /**
     * Two passes over mFragmentList: RadioFragment entries receive the message first, then
     * StationFragment entries.
     */
    private void forwardMessageToFragment(int msg_id, Bundle params) {

        List<HashMap<String, Object>> currentList = mFragmentList;
        if (currentList != null) {
            for (HashMap<String, Object> hash : currentList) {
                Fragment currentFragment = (Fragment) hash.get("Fragment");
                if ((currentFragment instanceof RadioFragment) && (currentFragment != null)) {
                    ((RadioFragment) currentFragment).sendPrivateInit(msg_id, params);
                }
            }
        }
        currentList = mFragmentList;
        if (currentList != null) {
            for (HashMap<String, Object> hash : currentList) {
                Fragment currentFragment = (Fragment) hash.get("Fragment");
                if ((currentFragment instanceof StationFragment) && (currentFragment != null)) {
                    ((StationFragment) currentFragment).sendPrivateInit(msg_id, params);
                }
            }
        }
    }

    /**
     * Sets the vumeter drawable as the image background and starts it, hiding the spinner. The
     * running flag is set inside the posted task. The play notification service is started too.
     */
    @Override
    public void startVUMeterAnimation() {
        if (imBuffer != null && !mVumeterRunning) {
            imBuffer.post(new Runnable() {
                @Override
                public void run() {
                    imBuffer.setVisibility(View.VISIBLE);
                    imBuffer.setBackgroundResource(R.drawable.vumeter);
                    mVuMeterAnimation = (AnimationDrawable) imBuffer.getBackground();
                    mVuMeterAnimation.start();
                    mVumeterRunning = true;
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                }
            });
            startPlayNotificationService();
        }
    }

    /**
     * Hides the meter and stops its animation on the view's thread, clearing the running flag so
     * the next start can run.
     */
    @Override
    public void stopVUMeterAnimation() {
        if (imBuffer == null) return;
        imBuffer.post(new Runnable() {
            @Override
            public void run() {
                imBuffer.setVisibility(View.GONE);
                mVumeterRunning = false;
                if (mVuMeterAnimation != null) {
                    mVuMeterAnimation.stop();
                }
            }
        });
    }

    private void forwardGCM(Bundle payload) {
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public void resetUnviewBadge() {

    }

    @Override
    public void closeTrendView() {
    }


}
