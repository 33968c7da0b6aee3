/*
 * Shows one news article: onCreate reads its fields from saved state or the launching intent,
 * sends short non-video items to an in-app web screen, and otherwise renders the article as an
 * HTML page in a WebView with a header image, an optional YouTube player, comments and related
 * feeds. Most steps run as messages on msgHandler: code 2 calls directLoad, which posts 9 for the
 * header image and runs prepareFeed then loadFeed. loadFeed posts 11 a second later to add related
 * feeds, and that step posts 14. Comment taps post 13 to add or reload the comments fragment, and
 * notifyRoom posts 1000 when a comment arrives for the room named by the article title. The static
 * instance, the article fields and msgHandler are shared by these paths, and onPause and onDestroy
 * clear all pending messages.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sellenor.StarterActivity;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.RelatedFeedsFragment;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ocpsoft.pretty.time.PrettyTime;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

 /**
  * Article fields start as placeholder strings and are overwritten in onCreate from saved state or
  * extras; a key missing there leaves its field null, so later code checks for null case by case.
  */
 public class FeedViewActivity extends BaseActivity {

    private static final String TAG = FeedViewActivity.class.getName();
    /**
     * MIME type handed to loadDataWithBaseURL together with the assembled page.
     */
    final String mimeType = "text/html";
    /**
     * Set to the newest activity in onCreate, before any early return, and cleared in onDestroy;
     * getInstance hands it to other components.
     */
    static FeedViewActivity instance;
    /**
     * Filled by Settings.getInstance in onCreate; read for the stored comment count and the
     * interstitial ad schedule.
     */
    private static Settings mSettings;
    AdView adView;
    Toolbar toolbar;
    TextView tvMainTitle;
    View mainView;
    View mHeaderView;
    View mSpacer;
    ImageView btnPlay;
    TextView tvTitle;
    TextView tvPubdate;
    TextView tvSource;
    TextView mRelatedComments;
    MyFeedDao mFeedDao;
    FloatingActionButton mAddButton;
    ExecutorService mExecutor;
    FeedManager mFman;
    ImageView mImageViewHeader;
    ImageLoader imageLoader;
    YouTubePlayerView youTubePlayerView;
    PrettyTime ptime;
    boolean isYoutubeVideo = false;
    boolean isVisible = false;
    /**
     * Set in onCreate when the description carries the direct-content marker or is under 200
     * characters; selects the path that opens the web screen and makes onRestart leave the
     * activity.
     */
    boolean isShortArticle = false;
    /**
     * Embed URL built by prepareFeed from a video id; reset to null at the start of each
     * prepareFeed call.
     */
    String youtube_video_url = null;
    /**
     * Database id of the article; -1 means none was passed, and sendAnalytics then skips marking
     * it read.
     */
    private long mId = -1;
    private String mTitle = "title";
    private String mMaintitle = "maintitle";
    private String mPubdate = "pubdate";
    private String mLink = "link";
    private String mCountryName = "country_name";
    private String mImage = "";
    private String mCategory = "category";
    private String mDescription = "description";
    private String mEncoding = "utf-8";
    private String mMedia = "media";
    private String mType = "";
    /**
     * Passed unchanged to the image loader when the header image is fetched from the article.
     */
    private String mSeek = "0";
    private String mTags = null;
    private Activity mContext;
    /**
     * HTML audio or video block built by prepareFeed from mMedia and placed above the description
     * in loadFeed; the empty string means no block.
     */
    private String mMediaContent = "";
    /**
     * Decoded from the "bitmap" byte extra; when set, loadFeedImage shows it directly instead of
     * calling the image loader.
     */
    private Bitmap mImageBitmap = null;
    private int mPosition = 0;
    /**
     * When false, onBackPressed always starts the launcher activity before finishing; when true it
     * does so only if neither FragmentsController nor the launcher activity is alive.
     */
    private boolean mDieOnDestroy = false;
    /**
     * Articles opened from a notification are not marked read in the local database.
     */
    private boolean mFromNotification = false;
    /**
     * When true, a forced interstitial is posted ten seconds after the worker path renders; when
     * false, onCreate posts the schedule-gated interstitial after four seconds.
     */
    private boolean mShowIntAds = false;
    private boolean mIsVideo = false;
    private InterstitialAd interstitialAd;
    private String mName = null;
    private WebView mFeedWebView;
    private WebViewClient client;
    /**
     * Play button handler: hides the header image and the button, shows the player view and
     * initializes it; once the player reports ready it loads mMedia as the video id from second 0.
     */
    private View.OnClickListener mVideoOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A null or empty id leaves the click without effect.
            if(null != mMedia && !mMedia.equals("")) {
                mImageViewHeader.setVisibility(View.GONE);
                youTubePlayerView.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                youTubePlayerView.initialize(
                        new YouTubePlayerInitListener() {
                            @Override
                            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                                    @Override
                                    public void onReady() {
                                        initializedYouTubePlayer.loadVideo(mMedia, 0);

                                    }
                                });
                            }
                        }, true);
            }
        }
    };
    /**
     * Callback given to the image loader for the header image; on failure it hides the header
     * image and spacer and relayouts the header so no blank area remains. The work goes through
     * runOnUiThread because view changes must happen on the main thread, whatever thread the
     * loader reports from.
     */
    OnImageViewUpdatedListener onFeedImageUpdated = new OnImageViewUpdatedListener() {

        @Override
        public void onUpdate(final boolean success) {
            if (!success) {
                if (mHeaderView != null) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mImageViewHeader != null) {
                                mImageViewHeader.setVisibility(View.GONE);
                            }
                            if (mImageViewHeader != null) {
                                mSpacer.setVisibility(View.GONE);
                            }
                            mHeaderView.requestLayout();
                        }
                    });
                }
            }
        }
    };
    /**
     * Central dispatcher for the screen's steps. Built without a Looper argument during activity
     * construction, it runs each message on the main thread, so callers on other threads reach the
     * views through it. Each case maps a message code to one step; codes with no case fall to the
     * default branch.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Log.d(TAG, " ******** PREPARE_FEED ************");
                    // Full render path: header image, prepareFeed and loadFeed.
                    directLoad();
                    break;
                case 3:
                    loadFeed();
                    break;
                case 9:
                    Log.d(TAG, " ******** LOAD_IMAGE ************");
                    loadFeedImage();
                    break;
                case 1:
                    openInBrowser();
                    break;
                case 13:
                    loadCommentViews();
                    break;
                case 11:
                    // Uses the tags read in onCreate; empty tags still schedule the ad download.
                    loadRelatedFeeds(mTags);
                    break;
                case 10:
                    // Code 10 shows an interstitial only when the settings schedule says one is
                    // due; code 12 forces one and resets that schedule.
                    loadAdsInt(false);
                    break;
                case 12:
                    loadAdsInt(true);
                    break;
                case 14:
                    downloadAds();
                    break;
                case 1000:
                    // a new comment arrived; reload only if it belongs to this article
                    Bundle payload = msg.getData().getBundle("PAYLOAD");
                    if (payload != null) {
                        String room = payload.getString("ROOM");
                        // notifyRoom already filters by title, but handleMessage can post 1000
                        // with any payload, so the room is checked again here.
                        if (room != null && room.equals(mTitle)) {
                            reloadComments(room);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    protected FancyButton vCommentCount;
    protected TextView vCommentIcon;
    protected EditText vMessageEdit;
    protected FancyButton mSendMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden and a custom view enabled so the toolbar's own title
        // TextView can show the category instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        if (toolbar != null) {
            tvMainTitle = (TextView) toolbar.findViewById(R.id.title);
        }
        mContext = this;
        mHeaderView = findViewById(R.id.header);
        mainView = findViewById(R.id.MainLinearLayout);
        mSpacer = findViewById(R.id.spacer);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        vCommentCount = (FancyButton) findViewById(R.id.comment_count);
        vCommentIcon = (TextView) findViewById(R.id.chatMsgIcon);
        vMessageEdit = (EditText) findViewById(R.id.editTextMessage);
        mSendMsg = (FancyButton) findViewById(R.id.buttonSend);
        // Set before any early return, so getInstance refers to this activity even when it
        // finishes straight away.
        instance = this;
        mFeedDao = new MyFeedDao(this);
        // Restore path; it reads the same keys the launching intent uses, and id, bitmap and the
        // three flags only when present.
        if (savedInstanceState != null) {

            mTitle = savedInstanceState.getString("title");
            mCategory = savedInstanceState.getString("category");
            mMaintitle = savedInstanceState.getString("maintitle");
            mPubdate = savedInstanceState.getString("pubdate");
            mLink = savedInstanceState.getString("link");
            mCode = savedInstanceState.getString("code");
            mCountryName = savedInstanceState.getString("country_name");
            mDescription = savedInstanceState.getString("description");
            mEncoding = savedInstanceState.getString("encoding");
            mImage = savedInstanceState.getString("image");
            mMedia = savedInstanceState.getString("media");
            mType = savedInstanceState.getString("type");
            mName = savedInstanceState.getString("name");
            mPosition = savedInstanceState.getInt("position");
            mSeek = savedInstanceState.getString("seek");
            mTags = savedInstanceState.getString("tags");
            if (savedInstanceState.containsKey("id")) {
                // The id travels as a string; a non-numeric value makes parseLong throw
                // NumberFormatException and onCreate fails.
                mId = Long.parseLong(savedInstanceState.getString("id"));
            }
            if (mMedia != null) {
                // mMedia is later concatenated into URLs and compared to the empty string, so
                // surrounding whitespace is removed here.
                mMedia = mMedia.trim();
            }
            if (savedInstanceState.containsKey("bitmap")) {
                byte[] byteArray = getIntent().getByteArrayExtra("bitmap");
                mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
            if (savedInstanceState.containsKey("DieOnDestroy")) {
                mDieOnDestroy = savedInstanceState.getBoolean("DieOnDestroy");
            }

            if (savedInstanceState.containsKey("fromNotification")) {
                mFromNotification = savedInstanceState.getBoolean("fromNotification");
            }

            if (savedInstanceState.containsKey("withIntAds")) {
                mShowIntAds = savedInstanceState.getBoolean("withIntAds");
            }

        } else {

            Bundle extras = getIntent().getExtras();

            // No extras means nothing to show; onBackPressed finishes this activity and may start
            // the launcher.
            if (extras == null) {
                onBackPressed();
                return;
            } else {
                mTitle = extras.getString("title");
                mCategory = extras.getString("category");
                mMaintitle = extras.getString("maintitle");
                mPubdate = extras.getString("pubdate");
                mLink = extras.getString("link");
                mCode = extras.getString("code");
                mCountryName = extras.getString("country_name");
                mMedia = extras.getString("media");
                mImage = extras.getString("image");
                mName = extras.getString("name");
                mType = extras.getString("type");
                mSeek = extras.getString("seek");
                mTags = extras.getString("tags");
                if (extras.containsKey("id")) {
                    mId = Long.parseLong(extras.getString("id"));
                }
                if (extras.containsKey("bitmap")) {
                    byte[] byteArray = getIntent().getByteArrayExtra("bitmap");
                    // decodeByteArray returns null for bytes it cannot decode, which leaves
                    // mImageBitmap null so loadFeedImage falls back to the image loader.
                    mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                }
                if (extras.containsKey("DieOnDestroy")) {
                    mDieOnDestroy = extras.getBoolean("DieOnDestroy");
                }
                // getInt yields 0 when the key is absent.
                mPosition = extras.getInt("position");
                if (mMedia != null) {
                    mMedia = mMedia.trim();
                }
                mDescription = extras.getString("description");
                mEncoding = extras.getString("encoding");

                if (extras.containsKey("fromNotification")) {
                    mFromNotification = extras.getBoolean("fromNotification");
                }

                if (extras.containsKey("withIntAds")) {
                    mShowIntAds = extras.getBoolean("withIntAds");
                }
            }
        }
        // The country name falls back to a lookup from the country code.
        if (mCountryName == null && mCode != null) {
            mCountryName = Utils.getCountryNameFromCode(this, mCode);
        }

        if (mSpacer != null && mImage != null && !mImage.equals("NONE")) {
        }

        // Only the exact type "video" turns on the video path: thumbnail, play button and the
        // Picasso header load.
        if (mType != null && mType.equals("video")) {
            mIsVideo = true;
        }
        // Load video thumbnail from youtube
        if (mIsVideo && mImage != null && !mImage.endsWith("jpg") && mMedia != null && !mMedia.equals("")) {
            mImage = "https://i.ytimg.com/vi/" + mMedia + "/hqdefault.jpg";
        }
        // Non-video items with under 200 characters of description are shown by the web screen
        // instead and this activity finishes at once. The length is taken before the image
        // stripping below, and a null description skips this check.
        int descLength = mDescription != null ? mDescription.length() : 0;
        if (!mIsVideo && mDescription != null && (descLength) < 200) {
            openInBrowser();
            finish();
            return;
        }
        // The header image is shown separately, so its URL is removed from the body. If the body
        // then contains the text img at most once (split yields at most two pieces), the regex
        // drops image tags holding a quoted value; with two or more occurrences the body keeps its
        // tags.
        if (mImage != null && !mImage.equals("") && mDescription != null) {
            if (mDescription.contains(mImage)) {
                mDescription = mDescription.replace(mImage, "");
                if ( mDescription.split("img").length <= 2) {
                     mDescription = mDescription.replaceAll("<img[^>]+s*['\"]([^'\"]+)['\"][^>]*>", "");
                }

            }
        }
        if (mCategory != null && tvMainTitle != null) {
            // The toolbar shows the category with its first letter capitalized.
            tvMainTitle.setText(Utils.capitalizeFirst(mCategory));
        }
        // The title is required: it labels the page and keys the comment room and the comment
        // count.
        if (mTitle == null) {
            onBackPressed();
            return;
        }
        if (mMaintitle == null) {
            mMaintitle = "";
        }
        if (mDescription != null) {
            // The direct-content marker or a body under 200 characters marks the article short;
            // for non-video items this selects the web-screen path further down.
            if (mDescription.contains("<!--direct_content-->") || mDescription.length() < 200 ) {
                isShortArticle = true;
            }
            // Fixed sizes are applied to every width and height attribute. The page styles cap
            // images and iframes at the screen width.
            mDescription = mDescription.replaceAll("width=\"[0-9]*\"", "width=\"320\"");
            // For example width="640" height="480" becomes width="320" height="200"; empty quoted
            // values are replaced too, while values with other characters, such as 100%, are left
            // as they are.
            mDescription = mDescription.replaceAll("height=\"[0-9]*\"", "height=\"200\"");
        }
        mExecutor = Executors.newCachedThreadPool();
        if (mTitle != null) {
            // Cleans two entity leftovers in the title, for example A &; B becomes A & B and amp;;
            // is removed. The cleaned title is the value later used as the comment room and the
            // comment count key.
            mTitle = mTitle.replace("&;", "&").replace("amp;;", "");
        }

        // Only video items get the play button.
        if (mIsVideo && btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(mVideoOnclickListener);
        }
        imageLoader = new ImageLoader(this);
        imageLoader.setScaleImages(true);

        mSettings = Settings.getInstance(this);
        mFman = new FeedManager(this);
        ptime = new PrettyTime();
        Log.d(TAG, " ******** settings loaded ************");

        mImageViewHeader = (ImageView) findViewById(R.id.image_header);
        mAddButton = (FloatingActionButton) findViewById(R.id.addMessageButton);
        mRelatedComments = (TextView) findViewById(R.id.RelatedComments);

        // Without a forced interstitial, the schedule-gated one (code 10) is posted four seconds
        // after creation; onPause drops it if the user leaves first.
        if (!mShowIntAds) {
            msgHandler.sendEmptyMessageAtTime(10, SystemClock.uptimeMillis() + 4000);
        }

        tvTitle = (TextView) findViewById(R.id.feed_title);
        tvTitle.setText(mTitle);
        // Tapping the title opens the article link through openLink, which prefers a custom tab.
        tvTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLink(mLink);
            }
        });
        tvPubdate = (TextView) findViewById(R.id.feed_pubdate);
        Date date = null;
        // Parsed dates are shown relative to now by PrettyTime; an unparsable date keeps its raw
        // text and a missing one becomes empty. mPubdate then holds this display string, which
        // loadFeed parses again.
        if (mPubdate != null) {
            date = DateParser.parseDate(mPubdate);
        }

        String dateStr = mPubdate;
        if (date != null) {
            dateStr = ptime.format(date);
        }
        if (dateStr == null) {
            dateStr = "";
        }
        mPubdate = dateStr;
        tvPubdate.setText(dateStr);
        // Date and source labels stay hidden; loadFeed writes both into the page header instead.
        tvPubdate.setVisibility(View.GONE);
        tvSource = (TextView) findViewById(R.id.feed_source);
        tvSource.setText(mMaintitle);
        tvSource.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 15) {
            try {
                // Short non-video articles: the layout is hidden, the web screen is opened, and
                // the worker runs here because run is called directly, so it prepares and renders
                // on the main thread. Any exception is swallowed and control falls through to the
                // normal path.
                if (!mIsVideo && isShortArticle) {
                    if (mainView != null)
                        mainView.setVisibility(View.GONE);
                    openInBrowser();
                    FeedLoaderWorkerThread loaderWorkerThread = new FeedLoaderWorkerThread();

                    loaderWorkerThread.run();
                    return;
                }
            } catch (Exception e) {
            }
        }
        // Normal path: code 2 leads to directLoad once onCreate has returned.
        msgHandler.sendEmptyMessage(2);
        // Shows the stored comment count and wires the comment input.
        setCommentCount();
    }

    public static FeedViewActivity getInstance() {
        return instance;
    }

    /**
     * Shows the comments label, adds or reloads the comments fragment for the room named by
     * mTitle, then scrolls to its container.
     */
    private void loadCommentViews() {

        if (mRelatedComments != null) {
            mRelatedComments.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle extras = new Bundle();
        extras.putString("code", mCode);
        extras.putString("topic", mTitle);
        extras.putBoolean("showTitle", true);
        try {
            // The first call adds a CommentsFragment to the container; later calls reload it. If
            // state was already saved, commit throws IllegalStateException, the fragment is not
            // added, and the scroll below still runs.
            if (mCommentsFragment != null) {
                reloadComments(mTitle);
            } else {
                mCommentsFragment = CommentsFragment.newInstance(R.string.comments, R.mipmap.ic_action_dialog, extras);
                transaction.add(R.id.profil_container, mCommentsFragment);
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            // Cleared so the next call tries to add the fragment again.
            mCommentsFragment = null;
        }
        final FrameLayout kkl = (FrameLayout) findViewById(R.id.profil_container);
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.feedNestedScrollView);
        if (scrollView != null) {
            // Scrolls so the top edge of the comments container reaches the top of the scroll
            // view.
            scrollView.smoothScrollTo(0, kkl.getTop());
        }
    }

    private void loadRelatedFeeds(final String feedTags) {
        // Code 14 is posted first, one second out, so the ad download happens whether or not tags
        // exist.
        msgHandler.sendEmptyMessageDelayed(14, 1000);
        if (feedTags == null || feedTags.equals("")) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle extras = new Bundle();
        extras.putString("code", mCode);
        extras.putString("tags", mTags);
        extras.putString("category", mCategory);
        extras.putLong("id", mId);
        try {
            mRelatedFeedsFragment = RelatedFeedsFragment.newInstance(R.string.comments, R.mipmap.ic_action_dialog, extras);
            mRelatedFeedsFragment.setArguments(extras);
            transaction.add(R.id.related_container, mRelatedFeedsFragment);
            // Committing after state was saved throws IllegalStateException; it is caught and the
            // related section is left out.
            transaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void updateCommentCountView() {
        String commentCount = mSettings.getCommentCount(mTitle);
        if (commentCount == null || commentCount.equals("0")) {
            return;
        }
        vCommentCount.setText(commentCount);
        vCommentCount.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        msgHandler.sendEmptyMessage(13);
                    }
                });
        vCommentCount.setVisibility(View.VISIBLE);
        vCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgHandler.sendEmptyMessage(13);
            }
        });
    }

    /**
     * Wires the message box: focusing it shows the send button and hides the count and icon;
     * losing focus calls resetCommentViews, which leaves the send button hidden and the count and
     * icon visible.
     */
    private void setCommentCount() {
        updateCommentCountView();
        vMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    mSendMsg.setVisibility(View.VISIBLE);
                    mSendMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = vMessageEdit.getText().toString();
                            // sendArticleComment returning false keeps the typed text and skips
                            // the reload.
                            if (!sendArticleComment(mTitle, text))
                                return;

                            // On success, code 13 shows or reloads the comments, the keyboard
                            // closes, the box is cleared and the count views return.
                            msgHandler.sendEmptyMessage(13);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vMessageEdit.getWindowToken(), 0);
                            if (vMessageEdit != null)
                                vMessageEdit.setText("");
                            resetCommentViews();
                        }
                    });
                    vCommentCount.setVisibility(View.GONE);
                    vCommentIcon.setVisibility(View.GONE);
                } else {
                    mSendMsg.setVisibility(View.VISIBLE);
                    resetCommentViews();
                }
            }
        });
    }

    /**
     * Entry point for comment arrivals from other components; only the room equal to the current
     * title is forwarded. The payload is nested under PAYLOAD with what set to 1000, and posting
     * through the main-thread handler lets callers use this from any thread.
     */
    public void notifyRoom(String room, Bundle payload) {
        if (room == null || !room.equals(mTitle)) {
            return;
        }
        Handler msgHandler = getMsgHandler();
        Message msg = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        msg.what = 1000;
        b.putInt("MSG_ID", 1000);
        b.putBundle("PAYLOAD", payload);
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feed_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                share();
                return false;
            default:
                break;
        }

        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title gets a "> " prefix. The platform action bar title view is looked up by
        // resource name; when it is not found the lookup yields null and only the prefixed title
        // is set.
        super.setTitle("> " + title);
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = (TextView) getWindow().findViewById(titleId);
        // The font is loaded from assets on every call.
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");

        if (yourTextView != null) {
            yourTextView.setTypeface(titleFont);
            yourTextView.setTextSize(19);
            yourTextView.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    private void share() {
        Utils.share(mContext, mTitle, mLink);
    }

    /**
     * Video items load mImage with Picasso, scaled to a height of 900 with proportions kept and
     * never enlarged. Other items use the decoded bitmap when present, else the image loader,
     * which reports failure through onFeedImageUpdated; the view is hidden here only when both the
     * image URL and the link hash are null.
     */
    private void loadFeedImage() {

        if (mIsVideo) {
            Picasso.with(mContext).load(mImage).resize(0, 900).onlyScaleDown().into(mImageViewHeader);
        } else {
            String sha1 = Utils.getSHA1(mLink);
            if (mImage != null || sha1 != null) {
                if (mImageBitmap != null) {
                    mImageViewHeader.setImageBitmap(mImageBitmap);

                } else {
                    // The view is tagged with the link's SHA-1 before the asynchronous load
                    // starts.
                    mImageViewHeader.setTag(sha1);
                    imageLoader.DisplayImageFromActicle(mLink, mTitle, mImageViewHeader, mSeek, onFeedImageUpdated,null,false);
                }
            } else {
                mImageViewHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Banner ad: skipped when the show_ads flag is off or the layout has no ad view; otherwise a
     * request is built and the view shown while the ad loads.
     */
    private void loadAds() {
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return;
        }
        adView = (AdView) findViewById(R.id.adView);
        if (adView == null)
            return;

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device. e.g.
        // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C").addTestDevice
                        ("8F6882B83D1B642B4C9D2C45B72D3E75")
                .addTestDevice("292D1A43DB6317064CF1B676F135657B").addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F").build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
    }

    /**
     * Interstitial: with showAd false it runs only when the settings schedule says an ad is due;
     * with true it always runs and resets that schedule. A new ad object is created on each call
     * and shown as soon as it loads; load failures and request errors are ignored.
     */
    public void loadAdsInt(boolean showAd) {
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return;
        }

        if (!mSettings.shouldShowNewsInterstitialAds() && !showAd) {
            return;
        }
        if (showAd) {
            //reset
            mSettings.resetShowNewsInterstitialAds();
        }
        String interstitial_id = getString(R.string.int_unit_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitial_id);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
                // isLoaded is checked again before show.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d(TAG, "Interstitial ad was not ready to be shown.");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        try {
            // Check the logcat output for your hashed device ID to get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75").addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                    .addTestDevice("292D1A43DB6317064CF1B676F135657B").build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Code 9 is queued rather than called, so the header image loads after prepareFeed and
     * loadFeed finish and sees any mImage change prepareFeed made.
     */
    private void directLoad() {
        msgHandler.sendEmptyMessage(9);
        prepareFeed();
        loadFeed();
    }

    /**
     * Restores the idle comment bar: send button hidden, count and icon shown.
     */
    private void resetCommentViews() {
        mSendMsg.setVisibility(View.GONE);
        vCommentCount.setVisibility(View.VISIBLE);
        vCommentIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        // Drops every pending message, including delayed related feeds, ad downloads and
        // interstitials; onResume does not post them again, so they are skipped if the user leaves
        // before they fire.
        msgHandler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A short article has already handed off to the web screen; coming back to this activity
        // leaves it too.
        if (isShortArticle) {
            onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed so no step runs on a destroyed activity, and the static
        // instance is cleared.
        msgHandler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The superclass call runs first; the code below still executes after it.
        super.onBackPressed();
        try {
            // Pauses the web view through reflection; while mFeedWebView is still null the invoke
            // throws NullPointerException, which is caught like the reflection errors.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mFeedWebView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {

        } catch (NoSuchMethodException nsme) {

        } catch (InvocationTargetException cnfe) {

        } catch (IllegalAccessException ex) {

        } catch (NullPointerException ne) {

        }
        // The launcher is started when this activity was not told to die on destroy, or when
        // neither FragmentsController nor the launcher activity is alive. Code, country, category
        // and the onFeedNotification flag are put both directly on the intent and in a bundle
        // under the same keys.
        if (!mDieOnDestroy || (FragmentsController.getInstance() == null && StarterActivity.getLauncheActivity() == null)) {
            Bundle extras = new Bundle();
            Intent intent = new Intent();
            intent.setClass(this, StarterActivity.getLauncherClass());
            intent.putExtra("code", mCode);
            if (mCountryName != null) {
                intent.putExtra("country_name", mCountryName);
                extras.putString("country_name", mCountryName);
            }

            intent.putExtra("onFeedNotification", true);
            intent.putExtra("category", mCategory);
            extras.putString("code", mCode);
            extras.putBoolean("onFeedNotification", true);
            extras.putString("category", mCategory);

            intent.putExtras(extras);
            try {
                // A missing launcher activity is ignored; finish still runs.
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {

            }
        }
        finish();

    }

    /**
     * Opens an external link, preferring a custom tab; see openInBrowser(String).
     */
    public void openLink(String link) {
        openInBrowser(link);
    }

    /**
     * Builds the article page and loads it into the WebView: a header with source and date, the
     * optional media block, the sanitized description, an ad slot and a share row. Navigation
     * inside the page is routed back to this activity by the client built here.
     */
    @SuppressLint("NewApi")
    private void loadFeed() {
        int width  = getWindowManager().getDefaultDisplay().getWidth();
        Log.d(TAG, " ******** START loadFeed ************");
        Log.d(TAG, "loadFeed: "+ mTitle);

        if (mPubdate == null) {
            mPubdate = "";
        }
        // Reformats a parseable date as weekday, day.month.year and time in English; text that
        // does not parse is kept as it is.
        if (!mPubdate.equals("")) {
            Date date = DateParser.parseDate(mPubdate);
            SimpleDateFormat out = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            if (date != null) {
                mPubdate = out.format(date);
            }
        }
        // The XML declaration names the article's encoding; the page itself is handed to the
        // WebView as UTF-8.
        String dtdTemplate = "<?xml version=\"1.0\" encoding=\"" + mEncoding
                + "\" ?>";

        client = new WebViewClient() {

            // Every link tap is taken over (true is returned), so the WebView never navigates away
            // from the generated page. Fixed pseudo-addresses for comment, invite and share
            // trigger app actions, the article link itself posts 1 to open the web screen, and any
            // other address opens through openLink.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("http://comment/")) {
                    msgHandler.sendEmptyMessage(6);
                } else if (url.equals("http://invite/")) {
                    sendInvitationActivity();

                } else if (url.equals("http://share/")) {
                    share();
                } else if (!url.equals(mLink)) {
                    openLink(url);
                } else {
                    msgHandler.sendEmptyMessage(1);
                }
                return true;
            }

            // Same routing for the request-based overload, which newer platform versions call
            // instead of the string one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.equals("http://comment/")) {
                    msgHandler.sendEmptyMessage(6);
                } else if (url.equals("http://invite/")) {
                    sendInvitationActivity();

                } else if (url.equals("http://share/")) {
                    share();
                } else if (!url.equals(mLink)) {
                    openLink(url);
                } else {
                    msgHandler.sendEmptyMessage(1);
                }
                return true;
            }

            // Opens css/ plus the given name from the app assets; a missing asset yields null,
            // which lets the WebView load the request normally.
            private WebResourceResponse getCssWebResourceResponseFromAsset(String filename) {
                try {
                    return getUtf8EncodedCssWebResourceResponse(getResources().getAssets().open("css/" + filename));
                } catch (IOException e) {

                    return null;
                }
            }

            private WebResourceResponse getUtf8EncodedCssWebResourceResponse(InputStream data){
                return new WebResourceResponse("text/css", "UTF-8", data);
            }

            // Serve stylesheets from the app's assets
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any URL containing .css is looked up in assets after stripping the android_asset
                // prefix, so the page's site.css link maps to the asset css/site.css. A remote
                // stylesheet keeps its full URL after css/, so the asset lookup fails and the
                // WebView loads it itself.
                String url = request.getUrl().toString();
                if (url.contains(".css")) {
                    return getCssWebResourceResponseFromAsset(url.replace("file:///android_asset/",""));
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }
        };

        int size = (mMaintitle != null && mMaintitle.length() > 1) ? mMaintitle.length() : 1;
        int factor = Math.max(1, size/28);

        // Resource colors become CSS hex: an opaque color such as 0xFF3366CC gives ff3366cc, and
        // the nine-character #ff3366cc is cut to #3366cc by dropping the alpha pair. Colors with a
        // small alpha give shorter strings and are used as they are.
        String priorityColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.priorityColor));
        if (priorityColor.length() == 9) {
            priorityColor = "#" + priorityColor.substring(3);
        }
        String linkWebColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.text_color_3));
        if (linkWebColor.length() == 9) {
            linkWebColor = "#" + linkWebColor.substring(3);
        }
        // Title and date are HTML-encoded and the description passes through cleanDescription,
        // while mMediaContent is inserted unchanged. The ads div is filled by the appendText
        // script function, and the share row's invite and share links use the pseudo-addresses the
        // client intercepts.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1\" />" +
                "" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/bootstrap.css\">" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/bootstrap-extend.css\">" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/material-design.css\">" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/materialdesignicons.css\">" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/brand-icons.css\">" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/site.css\">" +
                "<style type=\"text/css\">" +
                "@font-face {font-family: \"myFont\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                "@font-face {font-family: \"myFontBold\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                "@font-face {font-family: \"Roboto\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                "@font-face {font-family: \"Material-Design-Iconic-Font\"; src:url('file:///android_asset/fonts/Material-Design-Iconic-Font.ttf')}" +
                "@font-face {font-family: \"Material-Design-Icons\"; src:url('file:///android_asset/fonts/materialdesignicons-webfont.ttf')}" +
                "@font-face {font-family: \"Brand Icons\"; src:url('file:///android_asset/fonts/brand-icons.ttf')}" +
                ".note {font-size: 9px;font-weight:normal;}" +
                "body{margin: 0; text-align:justify; font-family:myFont; font-size:" + 18 + "px; color: " + "#4b4b4b" + "; padding: 0;}" +
                "hr{height:1px; dashed:#000;border: 0;background: #63C;background-image: -webkit-linear-gradient(left, #f6f6f6, #707070, #f6f6f6);}" +
                "a:link {color: " + priorityColor + ";text-decoration: none;}a:visited {color: #f18184;text-decoration: none;}" +
                "a:active {color: #ababab;text-decoration: none;}a:hover {color: #ababab;text-decoration: none;}" +
                "iframe {display: block; max-width:100%; margin-top:10px; margin-bottom:10px; margin-left: auto; margin-right: auto;}" +
                "img {display: inline; max-width:100%; width:auto; height: auto; margin-top:10px; margin-bottom:10px;margin-left: auto; margin-right: auto;}" +
                "p {margin: 5px 0px 5px 0px;}" +
                ".title {display: block;clear: both;font-size: 16px;font-weight:bold;font-family: myFont;margin: 0;color: #333333;}" +
                ".sub-title{display: block;clear: both;font-size: 11px; font-family:myFont;margin-bottom: 11px;color: #4b4b4b;}" +
                ".sub-title-left{display: block;float:left;font-size: 13px; font-family:myFont;margin-bottom: 11px; margin-top: 10px; color: #4b4b4b; width: 70%; height:auto;}" +
                ".sub-title-right{display: block;float: right; text-align: right;font-size: 11px; font-family:myFont;margin-bottom: 11px; margin-top: 8px; color: #4b4b4b;width: 30%; height:auto;}" +
                ".img_main {display: block;margin-left: auto; margin-right: auto; max-width:100%; padding: 0 10px 10px 0;width: 98%;}" +
                ".img_fav {margin-left: 0;margin-right: 5px; max-width:100%; padding: 0; vertical-align:middle; }" +
                ".box{border-radius: 4px;-webkit-border-radius: 4px;display:box;width: 80px;font-size: 12px; font-weight: normal; color: "
                + linkWebColor + "; " +
                "padding:2px;font-family:myFont;text-align: center;  height: 40px; padding-top: 10px;padding-bottom: 10px;vertical-align: middle;border: 1px solid " + linkWebColor + ";padding-left: 4px;padding-right: 4px;}" +
                ".float_center {  float: right;  position: relative;  left: -55%;  text-align: left;}" +
                "ul {  list-style-type: none;  margin:0;  padding:10px 0;}" +
                "ul li {  float: left;  list-style-type: none;  margin: 0 6px;}" +
                ".float_center {  float: right;  position: relative;  left: -50%;   text-align: left;}" +
                ".float_center > .child {  position: relative;  left: 50%;}" +
                ".clear {  clear:both;}span {  display: inline-block;  vertical-align: middle;}" +
                ".content{clear: both;text-align: center; height: 40px; width: 300px;margin-left: auto;margin-right: auto;display: block;max-width:100%;}" +
                ".ads_content{clear: both;text-align: center;margin-left: auto;margin-right: auto;display: block;max-width:100%;}" +
                ".box a { color: " +
                linkWebColor + "; font-weight: normal; }.box a:link { color: " + linkWebColor + "; }.box a:visited { color: #5c5c5c; }" +
                ".box a:hover { color: #5c5c5c; }.box a:active { color: #5c5c5c; }a.box:link {color:#6f6f6f; font-family:myFontBold; font-weight: normal; }" +
                "a.box:visited {color:#6f6f6f;}a.box:hover {color:#6f6f6f;}" +
                "dl {font-size: 12px;margin-bottom:30px;}" +
                "dt {float: left;font-size: 12px;display: block;color: #595959; background:#f2f2f2;padding:6px;width: 99%;}" +
                "dd {float: left;margin-left:1px;margin-bottom:20px; padding:6px;display: block; background:#f5f5f5;width: 99%;}" +
                "</style>" +
                "<script type=\"text/javascript\" src=\"https://platform.twitter.com/widgets.js\"></script>" +
                "<script type=\"text/javascript\">" +
                "function appendText(extraStr) {document.getElementById(\"ads\").innerHTML = extraStr;}  </script>" +
                "</head><body> " +
                "<div class=\"panel panel-bordered\">\n" +
                "<div class=\"panel-heading\">\n" +
                "<h3 class=\"panel-title\">"+TextUtils.htmlEncode(mMaintitle)+"</h3>\n" +
                "</div><div class=\"sub-title-right\">" + TextUtils.htmlEncode(mPubdate) + "</div></div>\n</div>" +
                "<div style=\"display: block;padding:14px;max-width:100%;\"> "
                + (!mMediaContent.equals("") ? (mMediaContent) : "")
                + "<div style=\"clear: both;max-width:100%;margin-left: auto; margin-right: auto;\">" + cleanDescription(mDescription, mLink) + "</div>" +
                "<div id=\"ads\"  class=\"ads_content\"> </div><br><div  style=\"margin-left: auto;margin-right: auto; display: block; max-width:100%; width: 99%; clear:both;  margin-bottom:10px;\"><div class=\"float_center\"><ul class=\"child\"><li><a href=\"http://invite/\" target=\"_blank\" style=\"color:linkWebColor;\"> <button type=\"button\" class=\"btn btn-floating social-openid btn-sm waves-effect waves-float waves-light\"><i class=\"icon mdi-email-plus-outline\" aria-hidden=\"true\"></i></button></a> </li><li><a href=\"http://share/\" target=\"_blank\" style=\"color:linkWebColor;\"> <button type=\"button\" class=\"btn btn-floating btn-info btn-sm waves-effect waves-float waves-light\"><i class=\"icon mdi-share\" aria-hidden=\"true\"></i></button></a> </li><li><a href=\"https://twitter.com/share?url=" + TextUtils.htmlEncode(mLink) + "\" target=\"_blank\" style=\"color:linkWebColor;\"> <button type=\"button\" class=\"btn btn-floating btn-sm social-twitter waves-effect waves-float waves-light\"><i class=\"icon mdi-twitter\" aria-hidden=\"true\"></i></button>\n" +
                "</a> </li><li><a href=\"https://www.facebook.com/sharer/sharer.php?u=" + TextUtils.htmlEncode(mLink) + "\" target=\"_blank\" style=\"color:linkWebColor;\"> <button type=\"button\" class=\"btn btn-floating btn-sm social-facebook waves-effect waves-float waves-light\"><i class=\"icon mdi-facebook\" aria-hidden=\"true\"></i></button>\n" +
                "</a> </li><li><a href=\"whatsapp://send?text=\"+mLink+\"\"  target=\"_blank\" style=\"color:linkWebColor;\"> <button type=\"button\" class=\"btn btn-floating btn-sm social-whatsapp waves-effect waves-float waves-light\"><i class=\"icon mdi-whatsapp\" aria-hidden=\"true\"></i></button></a> </li><li><a href=\"" + TextUtils.htmlEncode(mLink) + "\" target=\"_blank\"> <button type=\"button\" class=\"btn btn-floating btn-sm social-dribbble waves-effect waves-float waves-light\"><i class=\"icon mdi-book-open-variant\" aria-hidden=\"true\"></i></button></a> </li></ul><div class=\"clear\"></div></div</div><br></div> </body></html>";

        mFeedWebView = (WebView) findViewById(R.id.feedWebView);

        mFeedWebView.setWebViewClient(client);

        mFeedWebView.setWebChromeClient(new WebChromeClient());
        mFeedWebView.getSettings().setAllowFileAccess(true);
        mFeedWebView.setVerticalScrollBarEnabled(true);
        mFeedWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mFeedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mFeedWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        WebSettings webSettings = mFeedWebView.getSettings();
        // JavaScript is needed for appendText and the embedded widget script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        mFeedWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mFeedWebView.setScrollbarFadingEnabled(true);
        if (Build.VERSION.SDK_INT < 8) {
            mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        mFeedWebView.setBackgroundColor(Color.parseColor("#ffffff"));
        mFeedWebView.setHorizontalScrollBarEnabled(false);

        // With a null base URL the page comes straight from the string as UTF-8 HTML.
        mFeedWebView.loadDataWithBaseURL(null, dtdTemplate + html, mimeType, "utf-8", null);

        // consume move events so the web view itself does not scroll
        mFeedWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only moves are consumed; down and up still reach the WebView, so taps on links
                // keep working.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        Log.d(TAG, " ******** END loadFeed ************");
        // Related feeds are added one second after the page is loaded, and that step schedules the
        // ad download a second later.
        msgHandler.sendEmptyMessageDelayed(11, 1000);
    }

    /**
     * Sanitizes feed HTML with Jsoup: the relaxed list plus iframes and class attributes, with
     * iframe sources limited to http and https. Everything else is removed, including scripts and
     * attributes such as onclick, controls and preload that prepareFeed writes into its iframes;
     * relative URLs are resolved against the article link, or an empty base when it is null.
     */
    private static String cleanDescription(String description, String baseUri) {
        Whitelist whitelist = Whitelist.relaxed()
                .addTags("iframe")
                .addAttributes(":all", "class")
                .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen", "style", "id", "type")
                .addProtocols("iframe", "src", "http", "https");
        return Jsoup.clean(description, baseUri != null ? baseUri : "", whitelist);
    }

    /**
     * Turns the description into what loadFeed renders. For non-video items in a category
     * containing video it replaces the body with an embedded player, and for a media URL with a
     * known extension it builds mMediaContent. It then tells the category's channel handler which
     * item was opened; directLoad and the worker both call it before loadFeed.
     */
    void prepareFeed() {
        Log.d(TAG, " ******** START prepareFeed ************");
        youtube_video_url = null;
        if (mDescription == null) mDescription = "...";
        if (mCategory != null && mDescription != null && !mIsVideo && (mCategory.toLowerCase().contains("video") )) {
            String media = "";
            // Strategy one: the body mentions youtube, so its anchors are scanned for watch links
            // with the exact http www prefix and the id is cut out; a link ending in v=XYZ&t=5
            // yields XYZ. The loop stops at the first such link containing &; otherwise each later
            // watch link replaces the id.
            if (mDescription.contains("youtube")) {
                isYoutubeVideo = true;
                Document doc = Jsoup.parse(mDescription);
                Elements links = doc.select("a[href]"); // a with href

                for (Element link : links) {
                    String lnk = link.attr("abs:href");
                    if (lnk.contains("http://www.youtube.com/watch?v")) {
                        media = lnk.replace("http://www.youtube.com/watch?v=", "");
                        if (media.indexOf("&") != -1) {
                            media = media.split("&")[0];
                            break;
                        }
                    }

                }
                // A found id replaces the body with an embed iframe and clears mImage.
                if (media != null && !media.equals("")) {
                    youtube_video_url = "http://www.youtube.com/embed/" + media;
                    mImage = "";
                    mDescription = "<iframe class=\"youtube-mPlayer\" style=\"border: 0; width: 100%; height: 385;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" " +
                            "frameborder=\"0\" allowfullscreen " +
                            "  controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\"></iframe>";
                }

            } else if (mLink.contains("youtube") && mLink.contains("youtube.com/watch?v")) {
                media = mLink.replace("https://www.", "")
                        .replace("http://www.", "")
                        .replace("youtube.com/watch?v=", "");
                int pos = -999;
                if (media != null && media.contains("&")) {
                    pos = media.indexOf("&");
                }
                if (media != null && !media.equals("") && pos != -1) {
                    if (pos != -999) {
                        media = media.split("&")[0];
                    }
                    youtube_video_url = "http://www.youtube.com/embed/" + media;
                    mImage = "";
                    mDescription = "<iframe class=\"youtube-mPlayer\" style=\"border: 0; width: 100%; height: 385;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" " +
                            "frameborder=\"0\" allowfullscreen " +
                            "  controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\"></iframe>";
                }
            } else {
                // Strategy three: the first anchor of the body becomes the src of a plain iframe.
                Document doc = Jsoup.parse(mDescription);
                Elements links = doc.select("a[href]"); // a with href
                for (Element link : links) {
                    media = link.attr("abs:href");
                    break;
                }

                mDescription = "<iframe style=\"border: 0; width: 100%; height: 300;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + media + "?fs=0\" " +
                        "frameborder=\"0\" allowfullscreen " +
                        "  controls=\"controls\" preload=\"none\" onclick=\"this.play()\"></iframe>";
            }
        }
        // Builds an HTML5 player for a direct media file whose extension is in
        // Config.MIME_MEDIA_TYPE. Video types get a poster and size; for clip.mp4 the poster is
        // clip.png, and clip.webm and clip.ogv follow the mp4 source as further sources. Other
        // types get an audio element, and an unknown extension leaves mMediaContent as it was.
        if (mMedia != null && !mMedia.equals("")) {
            // Check if audio or video
            String extension = Utils.getExtension(mMedia);
            if (extension != null && Config.MIME_MEDIA_TYPE.containsKey(extension)) {
                mMediaContent = "";
                String type = Config.MIME_MEDIA_TYPE.get(extension);
                String controls = "";
                String sources = "";
                String media = "audio";
                if (type.contains("video")) {
                    media = "video";

                    controls += " poster=\"" + mMedia.replace("." + extension, ".png\" ");
                    controls += " width=\"100%\" height=\"320\" ";

                    if (extension.equals("mp4")) {
                        sources = "<source src=\"" + TextUtils.htmlEncode(mMedia.replace("." + extension, ".webm")) + "\" type=\"video/webm; codecs=\"vp8, vorbis\"\" >";
                        sources += "<source src=\"" + TextUtils.htmlEncode(mMedia.replace("." + extension, ".ogv")) + "\" type=\"video/ogg; codecs=\"theora, vorbis\"\" >";
                    }

                }
                mMediaContent += "<center><" + media + " " + ("id=\"" + media + "\"") + "  "+ controls +" controls=\"controls\" preload=\"none\" >";
                String srcStr = "<source src=\"" + TextUtils.htmlEncode(mMedia) + "\" type=\"" + type + "\" >";
                mMediaContent += srcStr;
                mMediaContent += sources;
                mMediaContent += "</" + media + "></center><br>";
            }
        }
        // loadFeed and cleanDescription need a non-null body.
        if (mDescription == null) {
            mDescription = "";
        }
        // If the category has a registered channel handler, it is told which item was opened
        // (MSG_ID 901 with feed name, title and position as a string); sending at the front of its
        // queue puts this ahead of its pending messages.
        Handler channelHandler = Settings.getChannelHandler(mCategory);
        if (channelHandler != null) {
            Message msg = channelHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 901);
            b.putString("feed_name", mName);
            b.putString("title", mTitle);
            b.putString("feed_position", "" + mPosition);
            msg.setData(b);
            channelHandler.sendMessageAtFrontOfQueue(msg);
        }
        Log.d(TAG, " ******** END prepareFeed ************");
    }

    /**
     * Asks the comments fragment to reload the given room with message 703; before the fragment is
     * added this does nothing.
     */
    public void reloadComments(final String room) {

        Bundle extras = new Bundle();
        extras.putString("code", mCode);
        extras.putString("topic", room);
        if (mCommentsFragment != null) {
            mCommentsFragment.sendMessage(703, extras);
        }
    }

    private void openInBrowser() {
        Bundle extras = new Bundle();
        extras.putString("category", mCategory);
        extras.putString("url", mLink);
        extras.putString("title", mTitle);
        extras.putString("code", mCode);
        if (mLink != null && mLink.startsWith("//")) {
            mLink = mLink.replaceFirst("//", "http://");
        }
        Intent intent = new Intent();
        intent.setClass(this, FeedWebActivity.class);
        intent.putExtras(extras);

        startActivity(intent);
    }

    private void openInBrowser(String link) {
        if (link == null || link.equals(""))
            return;

        Bundle extras = new Bundle();
        extras.putString("url", link);
        if (link != null && link.startsWith("//")) {
            link = link.replaceFirst("//", "http://");
        }
        if (Build.VERSION.SDK_INT >= 15) {
            try {
                CustomTabs.openTab(mContext, link);
                return;
            } catch (Exception e) {
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, FeedWebActivity.class);
        intent.putExtras(extras);

        startActivity(intent);
    }

    @Override
    protected void handleMessage(int id, Bundle payload) {
        Handler msgHandler = getMsgHandler();
        Message msg = msgHandler.obtainMessage();
        msg.what = id;
        msg.setData(payload);
        msgHandler.sendMessage(msg);
    }

    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }

    /**
     * Prepares and renders the article for the short-article path. onCreate calls run directly, so
     * both halves run on the main thread in order, and runOnUiThread then runs its task at once
     * instead of queueing it.
     */
    public class FeedLoaderWorkerThread implements Runnable {

        @Override
        public void run() {
            doInBackgound();
            doPostProcessing();
        }


        private void doInBackgound() {
            Log.d(TAG, " ******** loadFeedAsync ************");
            // Order matters: the read event carries the description before prepareFeed may rewrite
            // it, and code 9 for the header image is queued after prepareFeed may have cleared
            // mImage.
            sendAnalytics();
            prepareFeed();
            msgHandler.sendEmptyMessage(9);
        }

        /**
         * Queues the read event with FeedUpdateService when it is running, and marks the stored
         * article read unless it was opened from a notification or has no id.
         */
        private void sendAnalytics() {
            Bundle payload = new Bundle();
            payload.putString("code", mCode);
            payload.putString("category", mCategory);
            payload.putString("link", mLink);
            payload.putString("title", mTitle);
            payload.putString("media", mMedia);
            if (mType != null && mType.equals("video")) {
                payload.putString("type", "video");
            }
            payload.putString("description", mDescription);
            payload.putString("pubdate", mPubdate);
            payload.putString("maintitle", mMaintitle);
            if (FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().queueReadFeed(payload);
            }
            if (mId != -1 && !mFromNotification)
                mFeedDao.markAsRead(mId);
        }

        private void doPostProcessing() {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   // Renders the page and the banner, then posts 8 after two seconds and, when
                   // forced ads were requested, the forced interstitial (12) after ten seconds.
                   loadFeed();
                   loadAds();
                   msgHandler.sendEmptyMessageAtTime(8, SystemClock.uptimeMillis() + 2000);
                   if (mShowIntAds) {
                       msgHandler.sendEmptyMessageAtTime(12, SystemClock.uptimeMillis() + 10000);
                   }
               }
           });

        }
    }
}
