/*
 * Shows the playback screen for one radio station, which is passed in as a serialized map under
 * "media", with its logo, stream metadata, a VU-meter animation and, when chat is enabled, a live
 * comment list with posting. Most work is routed through msgHandler: onCreate posts 600, which
 * queues 7000 (ads, then 9000 for the word of the day), builds the controls, primes the player and
 * queues 601 to load comments. Player callbacks and other screens drive the same handler with
 * codes 100 to 210, 1000 and 8000 to update the play button, spinner, meter and list. Station
 * fields, the room name and a per-station comment cache are static, so they outlive a single
 * instance. Comments are fetched and posted on worker threads and applied on the UI thread.
 */
package com.sellenor.afriquelive;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.CommentsAdapter;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.uiutils.BlurTransform;
import com.sellenor.afriquelive.uiutils.CustomEditText;
import com.sellenor.afriquelive.uiutils.DrawableClickListener;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.ui.LightTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class PlayerActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the instance being
	 * destroyed; notifyRoom reaches the activity's handler through it.
	 */
	public static PlayerActivity instance;

	private static final String LOG_TAG = PlayerActivity.class.getCanonicalName();
	private static AdView adView = null;

	/**
	 * Station map read from saved state or the intent; the keys used here are name, br, hits,
	 * country, description, image and url. Because it is static, it keeps its value across
	 * recreation until a new map is loaded.
	 */
	private static HashMap<String, String> mRadio;
	/**
	 * Comment lists cached per station under mDBKey, so a recreated screen shows the last fetched
	 * list before the next fetch finishes. The instance that owns it clears and nulls it in
	 * onDestroy.
	 */
	private static Map<String, List<Map<String, String>>> mCommentsListDb;
	private static String  stationDescription;
	private static String currentStation;
	private static String currentBitrate;
	private static String currentHits;
	private static String currentCode;
	private static String currentStationUrl;

	/**
	 * Comment text taken from a dialog, kept between the validation step and the postComment call.
	 */
	private static String mComment;

	private RelativeLayout mChatBadgeLayout;
	private RelativeLayout mBadgeLayout;

	private MenuItem mCommentMenuIitem;
	private MenuItem mChatMenuIitem;
	private MenuItem mFavMenuIitem;

	Toolbar				toolbar;

	LinearLayoutManager	 mLayoutManager;
	RecyclerView.Adapter mCommentRAdapter;
	
	View buttonPlay;
	FloatingActionButton mAddMessageButton;
	FloatingActionButton mAddMessage2Button;
	ImageView imageViewVumeter;
	private View mPlayerLinearLayout;
	/**
	 * Used as the room name, the comment thread key and the toolbar title.
	 */
	private String	     mStationName;
	private Dialog		 mCommentDialog;
	Button buttonSend, buttonAddChat;
	FeedViewUtils viewUtils;
	ProgressBar  loadingFeed;
	ProgressBar  loadingRadio;
	/**
	 * Key into mCommentsListDb, built in onCreate from the station name and stream URL.
	 */
	String mDBKey;
	View mDialogRootView;
	private CustomEditText mMessageEdit=null;
	private EditText	   mMessageEditLarge=null;
	private static String currentStationLogo;
	Picasso				  mPicasso;
	/**
	 * Room name, equal to the station name; notifyRoom forwards an event only when its target
	 * equals this value.
	 */
	private static String Room;
	private static String mLogoUrl;
	/**
	 * Counts from the last comment fetch, kept as strings because the server may send them either
	 * as strings or as Doubles.
	 */
	private static String mUsers ="0";
	private static String mImpressions="0";

	private View		mAddAttachment=null;
	private View		mAddAttachmentVideo=null;
	private TextView	mUsersBadgeTV=null;
	private TextView	mMessagesBadgeTV=null;
	/**
	 * True between onPause and onResume; case 1000 clears the room's pending-message mark only
	 * while this is false.
	 */
	public boolean isPaused=false;

	public boolean isFirstCommentLoad = false;
	/**
	 * Set and cleared inside runnables posted to the meter view, so it reflects whether the
	 * animation was started on the UI thread; case 110 returns early while it is true.
	 */
	private boolean mVumeterRunning	  = false;

	CommentsAdapter					   mListViewAdapter			= null; 

	/**
	 * Incremented once each time a PostCommentAsync finishes.
	 */
	int 										loadCount		=0;
	boolean										loadRecycleList =true;

	RecyclerView	mCommentsListLayout;

	AnimationDrawable mVuMeterAnimation;

	/**
	 * Backing list for the comment adapter. Each fetch or post response replaces it with a new
	 * synchronized wrapper instead of editing it, except for the "loading" row that
	 * PostCommentAsync adds and then removes.
	 */
	List<Map<String, String>> mCommentsList     = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private float mRotation = 0.0F;

	@Override
	protected void onStart() {
		super.onStart();   
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads the map back under the same "media" key and prefers it over the intent
		// extras.
		savedInstanceState.putSerializable("media", mRadio);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Binds the banner only if the layout contains R.id.adView; when the show_ads resource is
	 * false, the view is hidden instead of being left empty.
	 */
	private void loadAds()
	{
		adView = (AdView)findViewById(R.id.adView);
		if (adView == null)
			return ;

		if (!getResources().getBoolean(R.bool.show_ads))
		{
			adView.setVisibility(View.GONE);
			return;
		}

		adView.setVisibility(View.VISIBLE);

		AdRequest adRequest =getAdRequest();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	/**
	 * Static, so the listener below reads whichever interstitial was created last.
	 */
	private static InterstitialAd interstitialAd;
	/**
	 * The interstitial is shown from onAdLoaded as soon as it loads, so no separate trigger is
	 * needed; load failures are ignored. Both the show_ads resource and the interstitial setting
	 * must allow it.
	 */
	public void loadAdsInt() 
	{
		if (!getResources().getBoolean(R.bool.show_ads))
			return;

		if (mSettings.shouldShowInterstitialAds())
		{
			String adId = getString(R.string.int_unit_id);

			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(adId);

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					} 
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
				}
			});

			// The request is built with a fixed set of registered test devices.
			AdRequest adIRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
					.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
					.addTestDevice("292D1A43DB6317064CF1B676F135657B")
					.addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
					.addTestDevice("E406694C7AEED495BDCFF094FF795213")
					.build();

			// Begin loading your interstitial.
			interstitialAd.loadAd(adIRequest);
		}
	}

	/**
	 * Triggered by message 90 from the play button. The play/stop decision runs on a new thread,
	 * which is why Stop posts its view updates. With no player bound, it binds the service instead
	 * of toggling.
	 */
	private synchronized void toggleStation()
	{
		if(getPlayer() != null)
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() {
					if(getPlayer().isPlaying())
						Stop();
					else 
						playRadio(mRadio);
				}
			}).start();
		}
		else
		{
			bindToPlaybackService();
		}
	}

	/**
	 * Run by message 600 after setContentView, so it looks up the views of whichever layout
	 * onCreate chose. Each lookup is null-checked, so a view missing from that layout is skipped.
	 */
	private void initControls() {
		viewUtils = new FeedViewUtils(this);

		resetAttachment(mDialogRootView);

		loadingFeed = (ProgressBar) findViewById(R.id.feed_progressbar);

		textViewBr    = (TextView)findViewById(R.id.radioBr);
		textViewWoD   = (TextView)findViewById(R.id.wordOftheDay);
		imageViewLogo = (ImageView)findViewById(R.id.radioLogo);

		buttonPlay    = findViewById(R.id.btPlay);
		if(buttonPlay != null)
		{
			// Play taps go through the handler as message 90 instead of calling toggleStation
			// directly; the debounced listener filters repeated taps.
			buttonPlay.setOnClickListener(new OnDebouncedClickListener() {
				@Override
				public void onDebouncedClick(View v) {
					sendPrivateMessage(90, null);
				}
			});
		}

		buttonAddChat = (Button) findViewById(R.id.addChat);

		if (buttonAddChat != null)
		{
			buttonAddChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCommentDialog();

				}});
		}

		loadingRadio   = (ProgressBar) findViewById(R.id.progressBarLoading);
		if(loadingRadio != null)
			loadingRadio.setVisibility(View.GONE);

		imageViewVumeter   = (ImageView) findViewById(R.id.vuMeter);

		// Title precedence, where the last write wins: the station description, then the player's
		// current station name, then the stream's metadata title when currentStationUrl equals the
		// player's station name.
		if (currentStation != null)
			if (textViewTitle != null)
			{
				if (stationDescription != null)
					textViewTitle.setText(stationDescription); 

				if (getPlayer().getCurrentStationName() != null)
					textViewTitle.setText(getPlayer().getCurrentStationName());

				if ((currentStationUrl != null) && 
						(getPlayer().getMetaStreamTitle()!= null) &&
						((currentStationUrl.equals(getPlayer().getCurrentStationName()))))

					textViewTitle.setText(getPlayer().getMetaStreamTitle());
			}

		if (currentBitrate != null)
			if (textViewBr != null)
			{
				textViewBr.setText("");
			}

		if (textViewWoD != null)
		{
			String wod = mSettings.getDefaultWordOfDay();
			textViewWoD.setText(Html.fromHtml("<b>"+ getString(R.string.wod_title) + "</b> "+ wod));
		}

		// The logo from the station map loads first; if the player reports a metadata URL ending
		// in .jpg or .png, that image replaces it.
		if (imageViewLogo != null)
		{
			if ((mLogoUrl != null) && (!mLogoUrl.equals("")))
				setPlayLogo(mLogoUrl.trim());

			String streamUrl = null;
			if(getPlayer() != null)
				streamUrl = getPlayer().getMetaStreamUrl(); 

			if ((streamUrl != null) && (!streamUrl.equals("")))
			{
				if (streamUrl.endsWith(".jpg") || streamUrl.endsWith(".png"))
					setPlayLogo(streamUrl);
			}

		}

		// Paralax image
		if (mLogoUrl != null)
		{
			mLogoUrl = mLogoUrl.trim();
			setPlayLogoCollapse(mLogoUrl);
		}

		imageLoader.DisplayImage(mSettings.getMyAvatarUrl(), this, mAvatar, R.mipmap.avatar);

		mMessageEdit = (CustomEditText) findViewById(R.id.editTextMessage);
		if (mMessageEdit != null)
		{
			// Tapping the right-hand drawable of the message field opens the attachment picker;
			// taps on the other positions are only logged.
			mMessageEdit.setDrawableClickListener(new DrawableClickListener() {

				@Override
				public void onClick(DrawablePosition target) {
					Log.d(LOG_TAG, "target "+target.toString());
					switch (target) {
					case RIGHT:
						attachFile();
						break;
					default:
						break;
					}
				}
			});
		}

		buttonSend = (Button) findViewById(R.id.buttonSend);

		if(buttonSend != null)
		{			
			// Sends only when there is trimmed text or an attached file path. Without a saved
			// nickname, the nickname dialog collects one first and then posts enteredText.
			buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mMessageEdit == null)
						return; 

					String enteredText = mMessageEdit.getText().toString().trim();

					if (enteredText.equals(""))
					{
						if ((mAttachedFilePath == null) || (mAttachedFilePath.equals("")))
							return;
					}

					String nickname = mSettings.getUserNickname();

					if(nickname == null || nickname.equals(""))
						showNicknameDialog(enteredText);
					else
					{
						postComment(enteredText,mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
					}
				}});
		}

		// Checks on a background thread whether playback is already running, and if so sends 100
		// so the stop icon and the meter are shown.
		new AsyncTask<String, String, String>() 
		{  
			@Override
			protected String doInBackground(String... params) 
			{
				if(getPlayer() != null && getPlayer().isPlaying())
				{
					sendPrivateMessage(100, null);
				}

				return null;
			}
		}.execute();

		// Add Message Dialog
		mAddMessageButton   = (FloatingActionButton) findViewById(R.id.addMessage);
		if (mAddMessageButton != null)
		{
			// Without a nickname, the profile editor opens instead of the message dialog. Both
			// add-message buttons behave the same; showEmptyList reveals the second one.
			mAddMessageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String nickname = mSettings.getUserNickname();
					if(nickname == null || nickname.equals(""))
						editProfile();
					else
						showMessageDialog(mStationName, null);
					return;
				}});
		}

		mAddMessage2Button   = (FloatingActionButton) findViewById(R.id.addMessage2);
		if (mAddMessage2Button != null)
		{
			mAddMessage2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String nickname = mSettings.getUserNickname();
					if(nickname == null || nickname.equals(""))
						editProfile();
					else
						showMessageDialog(mStationName, null);
					return;
				}});
		}
	}  

	@Override
	public void updatePlayButton(final int icon)
	{
		// Posted to the button's queue because callers such as Stop run on worker threads. The
		// cast requires btPlay to be a FancyButton.
		if(buttonPlay != null)
			buttonPlay.post(new Runnable()
			{
				@Override
				public void run() {
					((FancyButton) buttonPlay).setIconResource(icon);
				}
			}
					);
	}

	/**
	 * Relaunches with the same intent, so the "media" extra restores the station and onCreate
	 * picks the layout from the current chat setting.
	 */
	public void restartActivity()
	{
		Intent intent = getIntent();
		finish();
		startActivity(intent); 
	}

	/**
	 * The chat setting decides which layout onCreate inflates, so the toggle takes effect only
	 * through the restart.
	 */
	private void shareToggleChat()
	{
		boolean isEnabled = mSettings.isChatEnabled();
		mSettings.saveChatEnabled(!isEnabled);

		restartActivity();
	}

	public static PlayerActivity getInstance() {
		return instance;
	}

	public String getRoom() {
		return Room;
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Events for another room, or with a null target, are dropped. A matching event is wrapped as
	 * MSG_ID 1000 with the caller's bundle under PAYLOAD and queued on the current instance's
	 * handler, where handleCGM reloads the comments.
	 */
	@SuppressWarnings("deprecation")
	public void notifyRoom(String targetRoom, Bundle b) 
	{
		if(targetRoom != null && targetRoom.equals(getRoom()))
		{
			Handler mHandler2 = getInstance().getMessageHandler();
			Message msg = mHandler2.obtainMessage();

			Bundle bb = new Bundle();
			bb.putInt("MSG_ID", 1000);
			bb.putBundle("PAYLOAD", b);

			msg.setData(bb);
			mHandler2.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches this activity's handler from the player so that player events no longer reach
		// this instance.
		if (mPlayer != null)
			mPlayer.unsetHandler(this.getMsgHandler());

		// Shuts down the Picasso instance built in onCreate for this activity; ImageHandler's
		// shared loader is separate.
		if (mPicasso != null)
			mPicasso.shutdown();

		// The static comment cache is emptied and released here, unless a newer instance has
		// already taken over; the next onCreate builds a new one.
		if (instance == this) {
			if (mCommentsListDb!= null) {
				mCommentsListDb.clear();
				mCommentsListDb = null;
			}

			instance = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		// The chat layout is activity_player3; without chat, activity_player is used.
		if (mSettings.isChatEnabled())
			setContentView(R.layout.activity_player3);
		else
			setContentView(R.layout.activity_player);

		mPlayerLinearLayout = findViewById(R.id.appbar);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		TextView title =(TextView) toolbar.findViewById(R.id.toolbar_title);

		if (title == null)
			title = (TextView) findViewById(R.id.toolbar_title);

		imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);

		// Created only when absent, so entries from earlier instances survive recreation.
		if(mCommentsListDb == null)
			mCommentsListDb =new HashMap<String, List<Map<String, String>>>();

		instance = this;
		mContext = this;
		isPaused = false;

		// After recreation the saved map is used; otherwise the intent's "media" extra is. If
		// neither contains it, mRadio keeps its static value from an earlier instance.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("media"))
				mRadio = (HashMap<String, String>) savedInstanceState.getSerializable("media");
		}
		else
		{
			// get the media passed through intent
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();

			if (extras != null)
			{
				if (extras.containsKey("media"))
					mRadio = (HashMap<String, String>) extras.getSerializable("media");
			}
		}


		if (mSettings.isChatEnabled())
			initRecycleList();

		mPicasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader_2(new OkHttpClient())).build();

		if(mRadio != null){
			currentStation      = mRadio.get("name");
			mStationName	    = mRadio.get("name");
			currentBitrate      = mRadio.get("br");
			currentHits	        = mRadio.get("hits");
			currentCode	        = mRadio.get("country");
			mCode			    = mRadio.get("country");
			stationDescription  = mRadio.get("description");
			mLogoUrl            = mRadio.get("image");
			if ((mLogoUrl != null) && (!mLogoUrl.contains("http://")) && (!mLogoUrl.contains("https://")) )
				mLogoUrl = "http://radio-assets.example/img/radio_icon/"+mLogoUrl;

			currentStationLogo = mLogoUrl; 
			currentStationUrl   = mRadio.get("url");
		}
		else{
			finish();
		}

		// The key is the station name followed by the stream URL: name "Alpha" and url "s1" give
		// "Alphas1". If both are null, Java string concatenation yields "nullnull".
		mDBKey = currentStation+currentStationUrl;

		// The cached list is shown until loadCommentsNew replaces it and writes the new list back
		// under the same key.
		if(mCommentsListDb.containsKey(mDBKey)){
			mCommentsList = mCommentsListDb.get(mDBKey);
		}

		if (title != null)
			title.setText(Html.fromHtml(this.mStationName));

		Room = this.mStationName;

		mSettings.removeToRoomWithMessage(Room);

		sendAnalytics();

		// This only queues message 600, so initControls and initPlayer run after the rest of
		// onCreate, including bindToPlaybackService.
		sendInitPlaySignal();

		if(getPlayer() == null) {
			bindToPlaybackService();
		}

		startPlayNotificationService();
	}

	/**
	 * The screen name combines the country code and the station name, in the form
	 * Player/<country>/<station>.
	 */
	private void sendAnalytics()
	{
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(
				GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("Player/"+currentCode+"/"+mStationName);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ACTIVITY", "Player");
		params.put("CODE", currentCode);
		t.enableAutoActivityTracking(true);
		t.send(params);
	}

	/**
	 * Used only with the chat layout; loadCommentsNew or PostCommentAsync attaches the adapter
	 * later, once there is data.
	 */
	private void initRecycleList()
	{
		loadRecycleList = true;
		mCommentsListLayout = (RecyclerView) findViewById(R.id.CommentsList);

		mCommentsListLayout.addItemDecoration(new MarginDecoration(this));

		mCommentsListLayout.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mCommentsListLayout.setLayoutManager(mLayoutManager);
	}

	@Override
	protected void onResume() {
		isPaused = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.player_menu, menu);

		// The users badge text and icon get click listeners that do nothing.
		mCommentMenuIitem = menu.findItem(R.id.menu_users_list); 
		if(mCommentMenuIitem != null)
		{
			mBadgeLayout = (RelativeLayout) MenuItemCompat.getActionView(mCommentMenuIitem); 
			if(mBadgeLayout != null)
			{
				mUsersBadgeTV = (TextView)mBadgeLayout.findViewById(R.id.action_textview);
				mUsersBadgeTV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				ImageView iv = (ImageView)mBadgeLayout.findViewById(R.id.action_imageview);

				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}

		// Both the chat badge count and its icon send 602, which flips the chat setting and
		// restarts the screen.
		mChatMenuIitem = menu.findItem(R.id.action_toggle_comment); 

		if(mChatMenuIitem != null)
		{
			mChatBadgeLayout = (RelativeLayout) MenuItemCompat.getActionView(mChatMenuIitem); 
			if(mChatBadgeLayout != null)
			{
				mMessagesBadgeTV = (TextView)mChatBadgeLayout.findViewById(R.id.action_textview);
				mMessagesBadgeTV.setOnClickListener(new View.OnClickListener() {
					@Override
					public synchronized void onClick(View v) {
						sendPrivateMessage(602, null);
					}
				});
			}

			ImageView iv = (ImageView)mChatBadgeLayout.findViewById(R.id.action_imageview);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					sendPrivateMessage(602, null);
				}
			});
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reread from the stored favorites each time the menu is prepared, so the icon follows
		// changes made elsewhere.
		mFavMenuIitem = menu.findItem(R.id.action_add_favorite);
		if(mFavMenuIitem != null)
		{
			if(mSettings.inFavorites(mRadio))
				mFavMenuIitem.setIcon(R.drawable.del_favorite);
			else
				mFavMenuIitem.setIcon(R.drawable.add_favorite);
		}

		mChatMenuIitem = menu.findItem(R.id.action_toggle_comment); 

		if(mChatMenuIitem != null)
		{
			// While chat is on, the badge shows the ban icon; while it is off, it shows the plain
			// dialog icon.
			if(mSettings.isChatEnabled())
			{
				if(mChatBadgeLayout != null)
				{
					ImageView i=(ImageView) mChatBadgeLayout.findViewById(R.id.action_imageview);
					i.setImageResource(R.mipmap.ic_action_dialog_ban);
				}
			}
			else
			{
				if(mChatBadgeLayout != null)
				{
					ImageView i=(ImageView) mChatBadgeLayout.findViewById(R.id.action_imageview);
					i.setImageResource(R.mipmap.ic_action_dialog);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items from the player_submenu popup are dispatched through the toolbar's
	 * onOptionsItemSelected.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() { 
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
	};

	private void submenu(View v)
	{
		viewUtils.showSectionMenu(v, R.menu.player_submenu, subMenuItemListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// super runs first; the method returns false for every item, handled or not.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) 
		{ 
		case android.R.id.home: 
			onBackPressed();
			break;

		case R.id.action_submenu:
			submenu(findViewById(R.id.action_submenu));
			break;

		case R.id.action_add_favorite:
			toggleFavorites();
			break;

		case R.id.action_set_alarm:
			showAlarmDialog(mRadio,currentCode, currentStationLogo, false);
			break;

		case R.id.action_settings:
			showSettings();
			break;

		case R.id.action_profile:      
			editProfile();
			break;

		case R.id.action_share:      
			share(currentStationUrl);
			break;

		case R.id.action_add_comment:      
			showCommentDialog();
			break;

		case R.id.action_toggle_comment:      
			sendPrivateMessage(602, null);
			break;

		default:      
			break;}
		return false;
	}

	private void sendInitPlaySignal()
	{
		sendPrivateMessage(600, null);
	}

	/**
	 * Each internal command is a Bundle with MSG_ID and an optional PAYLOAD, queued on msgHandler.
	 * Callers on any thread therefore have their work run on the handler's thread, in queue order.
	 */
	@Override
	public void sendPrivateMessage(int messageId, String payload)
	{
		Bundle b = new Bundle();
		b.putInt("MSG_ID", messageId);
		if(payload != null)
			b.putString("PAYLOAD", payload);

		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	/**
	 * A non-empty cached word is shown without a network call. Otherwise the first entry of the
	 * word-of-day feed is fetched in the background. Its description is displayed only when chat
	 * is off, and it is stored as both the last and the default word, so the next call and
	 * initControls use it.
	 */
	@SuppressLint("NewApi")
	private void readWordOfTheDay(final boolean chat_enable)
	{
		String lastWod = mSettings.getLastWod();

		if ((lastWod == null) || (lastWod.equals("")))
		{
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() 
			{
				List<Map<String, String>> mWodList;

				@Override
				protected String doInBackground(String... params) 
				{
					FeedReader r = new FeedReader(mContext);
					mWodList = r.read(mSettings.getWordOfDayUrl(), null, null);
					return null;
				}

				@Override
				protected void onPostExecute(String myresult) 
				{
					if (mWodList != null && !mWodList.isEmpty()) 
					{
						Map<String, String> wod = mWodList.get(0);

						if (wod != null)
							if(wod.containsKey("description"))
							{
								String currentWod = wod.get("description");

								if (!chat_enable)
									if(textViewWoD != null)
									{
										textViewWoD.setText(Html.fromHtml("<b>"+ getString(R.string.wod_title) + "</b> "+ currentWod));
									}

								if (mSettings != null)
								{
									mSettings.setLastWod(currentWod);
									mSettings.setDefaultWordOfDay(currentWod);
								}
							}
					}				
					super.onPostExecute(myresult);
				}

			};

			if (Build.VERSION.SDK_INT >= 11)
			{
				// Si nous sommes au moins sur HONEYCOMB,
				// l'écouteur s'exécute sur un Thread Pool
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
			else
			{
				// Versions antérieures à HONEYCOMB : exécution séquentielle
				task.execute();
			}
		}
		else
		{
			// The cached text goes onto a newly built LightTextView, which is assigned to
			// textViewWoD.
			textViewWoD = new LightTextView(this);
			textViewWoD.setTextAppearance(this, R.style.WODTextView);

			textViewWoD.setVisibility(View.VISIBLE);

			textViewWoD.setText(Html.fromHtml("<b>"+ getString(R.string.wod_title) + "</b> "+ lastWod));
		}
	}

	/**
	 * Flips membership, then reads it again to choose the icon, so the icon matches what the
	 * settings store holds after the change.
	 */
	private void toggleFavorites()
	{
		if(mSettings.inFavorites(mRadio))
			mSettings.removeFromFavoriteNew(mRadio);
		else
			mSettings.addToFavoriteNew(mRadio);

		boolean inFavorites = mSettings.inFavorites(mRadio);

		if(mFavMenuIitem != null)
		{
			if(inFavorites)
				mFavMenuIitem.setIcon(R.drawable.del_favorite);
			else
				mFavMenuIitem.setIcon(R.drawable.add_favorite);
		}

		// Message 700 is placed at the front of FragmentsController's queue, ahead of its other
		// pending messages.
		if (FragmentsController.instance != null)
		{
			Handler mHandler = FragmentsController.instance.getMessageHandler();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 700);
			msg.setData(b);
			mHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	/**
	 * Runs off the UI thread. If the player is already playing, the statics adopt the player's
	 * title and URL, and 100 refreshes the controls. Otherwise the player is only given this
	 * station's title, logo and URL, and playback is not started. With name "Alpha" and
	 * description "News", the title is "Alpha - News".
	 */
	private void initPlayer() {
		Thread initThread = new Thread() {
			@Override
			public void run() 
			{   
				if(getPlayer() != null){  
					if(getPlayer().isPlaying())
					{
						currentStation = getPlayer().getCurrentTitle();
						currentStationUrl = getPlayer().getPlayedUrl();
						sendPrivateMessage(100, null);
					}
					else
					{
						String title = currentStation;
						if ((stationDescription!=null) && (stationDescription.length() > 0))
							title = currentStation +  " - " + stationDescription;
						getPlayer().setCurrentTitle(title);
						getPlayer().setCurrentStationLogo(currentStationLogo);
						getPlayer().setStationUrl(currentStationUrl);
					}
				}
			}
		};
		initThread.start();
	}

	/**
	 * May run on the worker thread started by toggleStation, so the spinner change is posted to
	 * its view.
	 */
	public void Stop()
	{
		updatePlayButton(R.mipmap.ic_action_playback_play_white);

		if (loadingRadio != null)
			loadingRadio.post(new Runnable()
			{
				@Override
				public void run() {
					loadingRadio.setVisibility(View.INVISIBLE);}
			});

		if(getPlayer() != null)
			getPlayer().sendStopSignal();
	}

	/**
	 * Copies the station fields into the statics before calling listen, so the title and logo
	 * given to the player match this map. When image is already a full URL, mLogoUrl keeps its
	 * current value.
	 */
	private void playRadio(HashMap<String, String> media) {
		if(media == null)
			return;

		currentStation      = media.get("name");
		currentBitrate      = media.get("br");
		stationDescription  = media.get("description");
		String image        = media.get("image");

		if ((image != null) && (!image.contains("http://")) && (!image.contains("https://")))
			mLogoUrl = "http://radio-assets.example/img/radio_icon/"+media.get("image");

		currentStationLogo  = mLogoUrl; 

		currentStationUrl   = media.get("url");

		listen(currentStationUrl);
	}

	/**
	 * Rejects null, empty and truncated "http" scheme strings. If the player is already playing
	 * aUrl, it returns; a different stream is stopped first. The hit counter for aUrl is
	 * incremented in a background task.
	 */
	protected void listen(String aUrl) {

		if (aUrl == null)
			return;

		if(aUrl.equals(""))
			return;

		if (aUrl.equals("http://"))
			return;

		if (aUrl.equals("http:/"))
			return;

		if (aUrl.equals("http:"))
			return;

		if (aUrl.equals("http"))
			return;

		if(getPlayer() == null)
			return;

		// Relies on getPlayedUrl being non-null while the player reports that it is playing.
		if(getPlayer().isPlaying()){
			if(getPlayer().getPlayedUrl().contentEquals(aUrl))
				return;
			else{
				getPlayer().sendStopSignal();
			}
		}

		// The title is "name - description" when a description exists: "Alpha" and "News" give
		// "Alpha - News"; otherwise it is just the name.
		String title = currentStation;

		if ((stationDescription!=null) && (stationDescription.length() > 0))
			title = currentStation +  " - " + stationDescription;

		if(getPlayer() != null){
			Log.d(LOG_TAG, "listen ");

			if(FragmentsController.instance != null) {
				FragmentsController.instance.setStationTitle(title);
			}

			getPlayer().setCurrentTitle(title);
			getPlayer().setCurrentStationName(currentStation);
			getPlayer().setCurrentStationLogo(currentStationLogo);

			getPlayer().sendPlaySignal(aUrl);

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {

					mSettings.incrementHits(aUrl);
					return null;
				}
			}.execute(null, null, null);

		}
	}

	/**
	 * Posted to the view, so player events on any thread can call it; null or empty text clears
	 * the line.
	 */
	private void updateMetaText(final String text) 
	{
		if (textViewBr != null)
			textViewBr.post(new Runnable()
			{
				@Override
				public void run() {
					textViewBr.setText(Html.fromHtml((text != null && !text.equals("")) ? ""+text : ""));
					Log.d(LOG_TAG, "StreamTitle: " + text);
				}
			});
	}
	/**
	 * Exposes msgHandler, which notifyRoom uses to queue events on the current instance.
	 */
	public Handler getMessageHandler() 
	{
		return msgHandler;
	}

	/**
	 * Unlike sendPrivateMessage, this also sets msg.what. msgHandler's switch routes on the MSG_ID
	 * inside b, though, so b must carry MSG_ID to be handled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void handleMessage(int event, Bundle b) 
	{
		Message msg = msgHandler.obtainMessage();
		msg.what = event;
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so it
	 * is bound to the main looper and every case runs on the UI thread.
	 */
	Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message) 
		{
			// A message without MSG_ID reads as 0 and falls through to default.
			int event = message.getData().getInt("MSG_ID");

			switch(event)
			{
			case 90:

				toggleStation();

				break;

			// 100 marks playback as running: the spinner is hidden, the stop icon is shown, the
			// meter starts, and the station name goes to the meta line.
			case 100:

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.GONE);

				updatePlayButton(R.mipmap.ic_action_playback_stop_white);
				startVUMeterAnimation();
				updateMetaText(currentStation);
				break;

			// 101 also hides the meter view itself. Cases 102 to 104, 112 and 200 reset the icon
			// and spinner and stop the meter; 111 does not stop the meter.
			case 101:

				updatePlayButton(R.mipmap.ic_action_playback_play_white);

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.GONE);

				if(imageViewVumeter!=null)
					imageViewVumeter.setVisibility(View.GONE);

				stopVUMeterAnimation();

				break;

			case 102:
			case 103:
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

			// 109 is the only case that makes the spinner visible; it also shows the stop icon.
			case 109:

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.VISIBLE);

				updatePlayButton(R.mipmap.ic_action_playback_stop_white);
				updateMetaText(currentStation);
				break;

			// 110 returns instead of breaking when the meter is already running. Both branches set
			// the stop icon, and only a player that is actually playing starts the meter.
			case 110:

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.GONE);

				if (mVumeterRunning)
					return;

				if(getPlayer() != null){
					if(getPlayer().isPlaying())
					{
						updatePlayButton(R.mipmap.ic_action_playback_stop_white);
						startVUMeterAnimation();
					}
					else
					{
						updatePlayButton(R.mipmap.ic_action_playback_stop_white);
					}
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

				stopVUMeterAnimation();

				break;

			// 200 shows the dead_url notice and then resets the controls like the other stop
			// cases.
			case 200:

				if(mContext != null)
					Utils.showInfo(mContext, R.string.dead_url);

				updatePlayButton(R.mipmap.ic_action_playback_play_white);

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.GONE);

				stopVUMeterAnimation();

				break;

			// 210 applies stream metadata: the title goes to the meta line and, when the metadata
			// URL ends in .jpg or .png, that image becomes the logo.
			case 210:

				if (loadingRadio != null)
					loadingRadio.setVisibility(View.GONE);

				if(getPlayer()!=null) {
					String streamTitle = getPlayer().getMetaStreamTitle();
					if(streamTitle != null)
					{
						updateMetaText(streamTitle);
					}

					String streamUrl = getPlayer().getMetaStreamUrl(); 
					if ((streamUrl != null) && (!streamUrl.equals("")) && (streamUrl.endsWith(".jpg") || streamUrl.endsWith(".png")))
						setPlayLogo(streamUrl);
				}

				break;

			// Start-up sequence. 7000 is queued before initControls, and 601 after it. 7000 then
			// queues 9000, so the handled order is ads, then comments, then the word of the day.
			case 600:

				sendPrivateMessage(7000, null);
				initControls();
				initPlayer();
				sendPrivateMessage(601, null);
				break;

			case 601:

				// Comments are requested whether or not chat is on; with chat off, the word of the
				// day is also read here.
				boolean init_chat_enable = mSettings.isChatEnabled();
				loadCommentsNew(!init_chat_enable);

				if (!init_chat_enable)
					readWordOfTheDay(init_chat_enable);

				break;

			case 602:

				shareToggleChat();

				break;

			// 1000 comes from notifyRoom, with the event bundle under PAYLOAD.
			case 1000:

				Bundle b =message.getData().getBundle("PAYLOAD");

				if (!isPaused)
					mSettings.removeToRoomWithMessage(Room);

				handleCGM(b);	

				break;

			case 7000:
				loadAds();
				loadAdsInt();
				sendPrivateMessage(9000, null);
				break;

			// 8000 plays the URL in PAYLOAD through listen; without PAYLOAD nothing happens.
			case 8000:

				if(message.getData().containsKey("PAYLOAD"))
				{
					String url = message.getData().getString("PAYLOAD");
					listen(url);
				}

				break;

			case 9000:

				boolean chat_enable = mSettings.isChatEnabled();
				readWordOfTheDay(chat_enable);

				break;

			default:

				break;

			}
		}
	};  

	/**
	 * Opens the user's own profile editor.
	 */
	View.OnClickListener mAvatarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			editProfile();
		}
	};

	/**
	 * Passed to the comment adapter for both of its click roles. A String tag opens the user's own
	 * profile, a UserComment tag opens that commenter's profile, and other tags are ignored.
	 */
	View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if ((v.getTag() instanceof String))
				loadMyUserProfile();

			if ((v.getTag() instanceof UserComment))
			{
				UserComment comment = (UserComment) v.getTag();
				loadUserProfile(comment);
			}
		}
	};

	/**
	 * The reflected logo loads into the collapsing header, and only after it succeeds is the
	 * blurred copy loaded as the app bar background. The callback uses mLogoUrl rather than url;
	 * in initControls both hold the same trimmed value.
	 */
	private void setPlayLogoCollapse(String url)
	{
		ImageView w = (ImageView) findViewById(R.id.imageLogoCol);	

		if (w != null) 
		{
			ReflectionTransform transform = new ReflectionTransform();
			ImageHandler.getSharedInstance(this).load(url).transform(transform).into(w, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					setPlayBlurLogoCollapse(mLogoUrl);
				}

				@Override
				public void onError() {
				}
			});
		}
	}

	/**
	 * The blurred bitmap becomes the background of mPlayerLinearLayout, the view found as
	 * R.id.appbar; a failed load is only logged.
	 */
	private void setPlayBlurLogoCollapse(String url)
	{
		ImageHandler.getSharedInstance(this).load(url).into(new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				Bitmap blurredBitmap = new BlurTransform(mContext, 60).transform(bitmap, false);
				BitmapDrawable background = new BitmapDrawable(blurredBitmap);
				mPlayerLinearLayout.setBackgroundDrawable(background);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				Log.d("TAG", "FAILED");
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				Log.d("TAG", "Prepare Load");
			}
		});
	}

	/**
	 * Any exception thrown while starting the load is caught and discarded, leaving the current
	 * logo in place.
	 */
	private void setPlayLogo(String url)
	{
		try{
			ImageHandler.getSharedInstance(this).load(url).into(imageViewLogo);
		}
		catch(Exception e)
		{}
	}

	/**
	 * The running flag is checked before posting and set inside the posted runnable, after the
	 * animation starts. The background resource must be an AnimationDrawable for the cast to work.
	 * Starting the meter also hides the loading spinner.
	 */
	@Override
	public void startVUMeterAnimation() 
	{
		if (imageViewVumeter != null)
			if (!mVumeterRunning)
			{
				imageViewVumeter.post(new Runnable()
				{
					@Override
					public void run() {
						imageViewVumeter.setVisibility(View.VISIBLE);
						imageViewVumeter.setBackgroundResource(R.drawable.playeractivity_vumeter);

						// Get the background, which has been compiled to an AnimationDrawable object.
						mVuMeterAnimation = (AnimationDrawable) imageViewVumeter.getBackground();

						mVuMeterAnimation.start();

						mVumeterRunning = true;

						if (loadingRadio != null)
							loadingRadio.setVisibility(View.GONE);		
					}

				});
			}
	}

	/**
	 * Always posts, even when the meter is not running, and also resets the play icon.
	 */
	@Override
	public void stopVUMeterAnimation() {
		if (imageViewVumeter == null)
			return;

		imageViewVumeter.post(new Runnable()
		{
			@Override
			public void run() {
				imageViewVumeter.setVisibility(View.GONE);

				mVumeterRunning = false;

				if (mVuMeterAnimation != null)
					mVuMeterAnimation.stop();

				updatePlayButton(R.mipmap.ic_action_playback_play_white);		
			}
		});
	}

	/**
	 * Only a bundle whose ROOM equals this station name triggers a reload; the current list is
	 * cleared first and then refilled by loadCommentsNew.
	 */
	public void handleCGM(Bundle aBundle)
	{
		if (aBundle == null)
			return;

		String currentRoom = aBundle.getString("ROOM");

		if(currentRoom == null)
			return;

		if((mStationName != null) && (currentRoom.equals(mStationName) ))
		{
			if(mCommentsList != null)
				mCommentsList.clear();
			loadCommentsNew(false);
		}
	}

	/**
	 * Like the other three list-state helpers, this returns early when the layout has no
	 * progressBar1. It toggles progressBar1, the empty text and loadingBox together.
	 */
	private void showLoadingList()
	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
		if (bar == null)
			return;

		bar.setVisibility(View.VISIBLE);

		TextView v = (TextView) findViewById(R.id.empty);

		v.setText(getString(R.string.loading_messages));
		v.setVisibility(View.VISIBLE);

		View layout  = findViewById(R.id.loadingBox);

		if(layout != null)
			layout.setVisibility(View.VISIBLE);
	}

	private void hideLoadingList()

	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);

		if (bar == null)
			return;

		bar.setVisibility(View.GONE);

		TextView v = (TextView) findViewById(R.id.empty);

		v.setVisibility(View.GONE);

		View layout  = findViewById(R.id.loadingBox);

		if(layout != null)
			layout.setVisibility(View.GONE);

	}

	/**
	 * Also reveals the second add-message button, so a user can post into an empty thread.
	 */
	private void showEmptyList()
	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
		if (bar == null)
			return;

		bar.setVisibility(View.GONE);

		TextView v = (TextView) findViewById(R.id.empty);

		v.setText(getString(R.string.no_comment));
		v.setVisibility(View.VISIBLE);

		View layout  = findViewById(R.id.loadingBox);

		if(layout != null)
			layout.setVisibility(View.VISIBLE);

		if(mAddMessage2Button != null)
			mAddMessage2Button.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the bar and loadingBox, and resets the empty text to no_comment.
	 */
	private void hideEmptyList()
	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);

		if (bar == null)
			return;

		bar.setVisibility(View.GONE);

		TextView v = (TextView) findViewById(R.id.empty);

		v.setText(getString(R.string.no_comment));

		View layout  = findViewById(R.id.loadingBox);

		if(layout != null)
			layout.setVisibility(View.GONE);

	}


	/**
	 * Returns null for a null or empty list, so callers keep mCommentRAdapter null until there is
	 * at least one row.
	 */
	private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> list)
	{
		if (list != null && !list.isEmpty())
		{
			return new CommentRecyclerAdapter(this, list, mOtherAvatarlistener, mOtherAvatarlistener);
		}

		return null;
	}

	/**
	 * Needs a non-empty country code and station name. A plain thread calls onPreExecute and
	 * onPostExecute on the UI thread through runOnUiThread, with the fetch running on the worker
	 * thread in between. These helpers only share AsyncTask's method names; run calls them
	 * directly.
	 */
	private void loadCommentsNew(final boolean aReadWOD) 
	{

		if (mCode == null || mCode.equals(""))
			return;

		if (mStationName == null || mStationName.equals(""))
			return;

		if (!mSettings.isChatEnabled())
			readWordOfTheDay(false);

		Thread initThread = new Thread() {

			public void showEmptyComment()
			{
				if (!mSettings.isChatEnabled())
					return;

				showEmptyList();
			}

			Map<?, ?> mResp;
			public void doInBackground() 
			{
				String email = mSettings.getUserEmail();
				// The result map may hold COMMENTS_COUNTER, ROOM_COUNTER, COMMENTS and NICKNAME.
				mResp = mFeedMan.pullComments(mCode, mStationName, email);
			}

			public void onPreExecute() 
			{
				showLoadingList();
			}

			public void onPostExecute()
			{
				if (PlayerActivity.this == null)
					return;

				hideLoadingList();

				if ((mResp != null) && (!mResp.isEmpty()))
				{
					// Counters may arrive as strings or as Doubles; a Double such as 12.0 is
					// stored as "12".
					if (mResp.containsKey("COMMENTS_COUNTER"))
					{
						try {
							mImpressions = (String) mResp.get("COMMENTS_COUNTER");
						} catch (ClassCastException cce) {
							mImpressions = ""+((Double) mResp.get("COMMENTS_COUNTER")).intValue();}
					}

					if (mResp.containsKey("ROOM_COUNTER"))
					{
						try {
							mUsers = (String) mResp.get("ROOM_COUNTER");
						} catch (ClassCastException cce) {
							mUsers = ""+((Double) mResp.get("ROOM_COUNTER")).intValue();
						}

						// Badges are capped: "150" shows "+99", "42" shows "42", and a non-numeric
						// value is shown as it is. Both badges are updated only when ROOM_COUNTER
						// is present.
						if (mUsersBadgeTV != null)
						{
							try
							{
								int icount = Integer.parseInt(mUsers );
								mUsersBadgeTV.setText(icount > 99?"+99":mUsers);
							}
							catch (NumberFormatException e)
							{
								mUsersBadgeTV.setText(mUsers);
							}
							mUsersBadgeTV.setVisibility(View.VISIBLE);
						}	

						if (mMessagesBadgeTV != null)
						{
							try
							{
								int icount = Integer.parseInt(mImpressions );
								mMessagesBadgeTV.setText(icount > 99?"+99":mImpressions);
							}
							catch (NumberFormatException e)
							{
								mMessagesBadgeTV.setText(mImpressions);
							}
							mMessagesBadgeTV.setVisibility(View.VISIBLE);
						}
					}

					if (mResp.containsKey("COMMENTS")) 
					{
						try
						{
							List<Map<String, String>>list;

							list = (List<Map<String, String>>)mResp.get("COMMENTS");

							// A missing or empty COMMENTS list becomes a list holding one map with
							// a single entry, so the list is non-empty and
							// loadCommentOnRecyclerList returns an adapter rather than null.
							if ((list == null) || (list.isEmpty()))
							{
								list = new ArrayList<Map<String, String>>();
								Map<String, String> map= new HashMap<String, String>();
								map.put("", "");

								list.add(map);
							}

							if (list != null && !list.isEmpty()) 
							{
								hideEmptyList();
								// The fresh list replaces mCommentsList and is stored in the
								// per-station cache under mDBKey.
								mCommentsList = Collections.synchronizedList(list);

								if(mCommentsListDb!= null)
									mCommentsListDb.put(mDBKey, mCommentsList);

								if (mCommentRAdapter == null)
								{
									mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);

									if (mCommentsListLayout != null)
										mCommentsListLayout.setAdapter(mCommentRAdapter);
								}
								else
									((CommentRecyclerAdapter)mCommentRAdapter).setData(mCommentsList);

								// Always true at this point, because onPostExecute runs through
								// runOnUiThread.
								if (Looper.myLooper() == Looper.getMainLooper()) {
									mCommentRAdapter.notifyDataSetChanged(); 

									if (mCommentsListLayout != null)
										mCommentsListLayout.scrollToPosition(0);
								}
							}
							else
							{
								showEmptyComment();
							}
						}
						catch (ClassCastException e)
						{
							showEmptyComment();
						}
					} 
					else 
					{
						showEmptyComment();
					}

					// A nickname from the server is adopted only when none is saved locally.
					if (mResp.containsKey("NICKNAME"))
						if ( ( mSettings.getUserNickname() == null ) || ( mSettings.getUserNickname().equals("") ))
						{
							String nickname = (String) mResp.get("NICKNAME");
							if (nickname != null && !nickname.equals(""))
								mSettings.setUserNickname(nickname);  
						}
				}
				else
				{
					// With no usable response, the existing list is kept; if there was none, the
					// same one-entry list is built so an adapter can still be created. This path
					// scrolls to position 1, not 0.
					if (mCommentsList == null || mCommentsList.isEmpty())
					{
						mCommentsList = new ArrayList<Map<String, String>>();
						Map<String, String> map= new HashMap<String, String>();
						map.put("", "");
						mCommentsList.add(map);
					}
					else
					{
						hideEmptyList();
					}

					if (mCommentRAdapter == null)
					{
						mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);

						if (mCommentsListLayout != null)
							mCommentsListLayout.setAdapter(mCommentRAdapter);
					}
					else
						((CommentRecyclerAdapter)mCommentRAdapter).setData(mCommentsList);

					if (Looper.myLooper() == Looper.getMainLooper()) {
						mCommentRAdapter.notifyDataSetChanged(); 
						if (mCommentsListLayout != null)
							mCommentsListLayout.scrollToPosition(1);
					}
				}
			}

			@Override
			public void run() 
			{
				// Set before the fetch starts and not reset here.
				isFirstCommentLoad = true;

				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						onPreExecute();
					}
				});

				doInBackground();

				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						onPostExecute();
					}
				});
			}
		};
		initThread.start();
	}

	/**
	 * Shown from the send button when no nickname is saved; message is the text already typed. The
	 * check reads as "message empty" or "nickname empty", because && binds tighter than ||. The
	 * nickname is saved before posting.
	 */
	private void showNicknameDialog(final String message)
	{
		mCommentDialog = new Dialog(this);
		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.setContentView(R.layout.nickname_dialog);
		mCommentDialog.setTitle(getString(R.string.enter_nickname));
		mCommentDialog.setCancelable(true);

		TextView title = (TextView)mCommentDialog.findViewById(R.id.dialog_title);

		title.setText(getString(R.string.edit_comment));		

		mNicknameEdit = (EditText)mCommentDialog.findViewById(R.id.editTextNickname);

		String nickname = mSettings.getUserNickname(); 
		if(nickname == null || nickname.equals(""))
			mNicknameEdit.setVisibility(View.VISIBLE);

		Button okButton = (Button) mCommentDialog.findViewById(R.id.buttonSend);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nickname = mSettings.getUserNickname();
				if(nickname == null || nickname.equals(""))
					nickname = mNicknameEdit.getText().toString();

				mComment = message;

				if(mComment != null && mComment.equals("") || nickname != null && nickname.equals(""))
				{
					Utils.showInfo(PlayerActivity.this, PlayerActivity.this.getString(R.string.missing_entry));
					return;
				}

				mSettings.setUserNickname(nickname);

				postComment(mComment,mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
				mCommentDialog.dismiss();

			}});

		Button cancelButton = (Button) mCommentDialog.findViewById(R.id.btCancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommentDialog.dismiss();

			}});

		mCommentDialog.show();
	}

	/**
	 * Same flow as showNicknameDialog, except that the text comes from the dialog's
	 * editTextComment field.
	 */
	private void showCommentDialog()
	{
		mCommentDialog = new Dialog(this);
		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.setContentView(R.layout.comment_dialog);
		mCommentDialog.setTitle(getString(R.string.edit_comment));
		mCommentDialog.setCancelable(true);

		TextView title = (TextView)mCommentDialog.findViewById(R.id.dialog_title);

		title.setText(getString(R.string.edit_comment));		

		mNicknameEdit = (EditText)mCommentDialog.findViewById(R.id.editTextNickname);

		String nickname = mSettings.getUserNickname(); 
		if(nickname == null || nickname.equals(""))
			mNicknameEdit.setVisibility(View.VISIBLE);

		Button okButton = (Button) mCommentDialog.findViewById(R.id.buttonSend);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nickname = mSettings.getUserNickname();
				if(nickname == null || nickname.equals(""))
					nickname = mNicknameEdit.getText().toString();

				mCommentEdit = (EditText)mCommentDialog.findViewById(R.id.editTextComment);
				mComment = mCommentEdit.getText().toString();

				if(mComment != null && mComment.equals("") || nickname != null && nickname.equals(""))
				{
					Utils.showInfo(PlayerActivity.this, PlayerActivity.this.getString(R.string.missing_entry));
					return;
				}

				mSettings.setUserNickname(nickname);

				postComment(mComment,mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
				mCommentDialog.dismiss();

			}});

		Button cancelButton = (Button) mCommentDialog.findViewById(R.id.btCancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommentDialog.dismiss();

			}});

		mCommentDialog.show();
	}

	/**
	 * The text is SQL-escaped through StringHelper before sending. The media map is filled only
	 * when filename, path and type are all non-empty, and videoThumb may be null. Posting also
	 * requires a saved email and nickname; without them it returns without any notice.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void postComment(final String commentPost, final String media, final String mediaFilename, 
			final String mediaFilePath, final String mediaFileType, final String videoThumb)
	{
		// nothing to send without text or an attachment
		if(commentPost == null || (commentPost.equals("") && (mediaFilename == null || mediaFilename.equals(""))))
			return;

		hideEmptyList();

		HashMap <String,String> mediaMap=new HashMap<String,String>();
		String commentFinal = commentPost;

		if(commentPost != null)
		{
			commentFinal = StringHelper.escapeSQL(commentFinal);
		}

		if (mediaFilename != null && !mediaFilename.equals("") &&  (mediaFilePath != null) && !mediaFilePath.equals("")  &&  (mediaFileType != null) && (!mediaFileType.equals(""))) 
		{
			mediaMap.put("media_filename", mediaFilename);
			mediaMap.put("media_filepath", mediaFilePath);	
			mediaMap.put("media_filetype", mediaFileType);	
			mediaMap.put("media_videothumb", videoThumb);	
		}

		String email    = mSettings.getUserEmail();
		String nickName = mSettings.getUserNickname();

		if (email == null || email.equals("") || (nickName == null || nickName.equals("")))  
			return;

		if (Build.VERSION.SDK_INT >= 11)
		{
			// Si nous sommes au moins sur HONEYCOMB,
			// l'écouteur s'exécute sur un Thread Pool
			new PostCommentAsync(email, nickName, mCode, this.mStationName, commentFinal, mediaMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
		else
		{
			// Versions antérieures à HONEYCOMB : exécution séquentielle
			new PostCommentAsync(email, nickName, mCode, this.mStationName, commentFinal, mediaMap).execute();
		}
	}

	/**
	 * Posts one comment. onPreExecute inserts a local row marked "loading" at the top,
	 * doInBackground sends the comment, and onPostExecute either replaces the list with the
	 * server's when RESP is "OK" or clears the nickname and shows MSG.
	 */
	private class PostCommentAsync extends AsyncTask<String, Integer, Integer>{

		String mPEmail;
		String mPName;
		String mPChannel;
		String mPComment;
		String mPArticle;
		Map <String,String> mPMedia;

		HashMap<String,Object> mResp;

		Map<String,String> mPendingRow;

		/**
		 * The parameter order is channel, then article, then comment; postComment passes the
		 * country code as channel and the station name as article.
		 */
		public PostCommentAsync(String email, String name, String channel, String article,String comment, Map <String,String> media)
		{
			this.mPEmail = email;
			this.mPName = name;
			this.mPChannel = channel;
			this.mPArticle = article;
			this.mPComment = comment;
			this.mPMedia = media;

		}

		@Override 
		protected void onPreExecute() 
		{
			Date date              = new Date();
			SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String created         = sdf.format(date);

			Map <String,String> commentMap=new HashMap<String,String>();

			commentMap.put("comment", mPComment);
			commentMap.put("name", mPName);
			commentMap.put("channel", "radio");
			commentMap.put("code", mPChannel);
			commentMap.put("article", mPArticle);
			commentMap.put("loading","loading");
			commentMap.put("created",created);
			commentMap.put("avatar", mSettings.getMyAvatarUrl());

			// With a nickname, the row goes in at index 0 and is kept in mPendingRow so it can be
			// removed later. Without one, a progress dialog is shown instead, which onPostExecute
			// hides.
			if (mSettings.getUserNickname() != null && !mSettings.getUserNickname().equals(""))
			{
				mCommentsList.add(0, commentMap);
				mPendingRow = commentMap;

				if (mCommentRAdapter == null)
				{
					mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
					if (mCommentsListLayout != null)
						mCommentsListLayout.setAdapter(mCommentRAdapter);
				}

				mCommentRAdapter.notifyDataSetChanged();
			}
			else
			{
				Utils.showProgessDialog(PlayerActivity.this, "", PlayerActivity.this.getString(R.string.please_wait), true);
			}

			super.onPreExecute();        
		}  

		@Override
		protected void onPostExecute(Integer result) 
		{
			Utils.hideProgessDialog();

			if (mMessageEdit != null)
				mMessageEdit.setText("");

			if ((mResp != null) && (!mResp.isEmpty()))
				if (mResp.containsKey("RESP"))
				{
					String resp = (String) mResp.get("RESP")	;
					if (resp != null && resp.equals("OK"))
					{
						if (mResp.containsKey("COMMENTS")) 
						{
							try
							{
								List<Map<String, String>> list = (List<Map<String, String>>)mResp.get("COMMENTS");
								if((list != null) && !list.isEmpty() )
								{
									// On success, the server's list replaces mCommentsList and the
									// cache entry; the cache map is recreated if onDestroy has
									// nulled it.
									mCommentsList = Collections.synchronizedList(list);

									if (mCommentsListDb == null)
										mCommentsListDb       = new HashMap<String, List<Map<String, String>>>();

									mCommentsListDb.put(mDBKey, mCommentsList);

									if (mCommentRAdapter == null)
									{
										mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
										if (mCommentsListLayout != null)
											mCommentsListLayout.setAdapter(mCommentRAdapter);
									}
									else
										((CommentRecyclerAdapter)mCommentRAdapter).setData(mCommentsList);

									mCommentRAdapter.notifyDataSetChanged(); 

									if (mCommentsListLayout != null)
										mCommentsListLayout.scrollToPosition(1);
								}
							}
							catch (ClassCastException e) {}
						}
					}
					else if (mResp.containsKey("MSG"))
					{
						// A rejected post that carries MSG clears the saved nickname, so the next
						// send asks for one again.
						try
						{
							mSettings.setUserNickname("");
							String msg = (String) mResp.get("MSG");
							if (msg != null)
								Utils.showInfo(PlayerActivity.this, msg);
						}
						catch (ClassCastException e) {}
					}
				}
			// Drops the local "loading" row if the server's list did not replace it.
			if (mPendingRow != null && mCommentsList.remove(mPendingRow) && mCommentRAdapter != null)
				mCommentRAdapter.notifyDataSetChanged();

			// The attachment is cleared after every post, whether or not it succeeded.
			resetAttachment(mDialogRootView);
			loadCount++;
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) 
		{
			// Runs on the executor thread and keeps the whole response in mResp for onPostExecute.
			mResp = mFeedMan.postComment(mPChannel, mPEmail, mPName, mPArticle, mPComment, mPMedia, null);

			return null;
		}
	}
}
