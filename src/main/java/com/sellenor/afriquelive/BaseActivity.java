package com.sellenor.afriquelive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.RelatedFeedsFragment;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.services.UpdateService;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.BlurTransformation;
import com.sellenor.afriquelive.uiutils.RoundedTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The base of the app's screens: the country they show, the playback service they share, the
 * player bar, ads, the user's sign-in and profile, trends, comments and the app's dialogs.
 * Subclasses hand their messages to the handler that getMsgHandler returns, and override the
 * hooks (setStationTitle, updatePlayButton, ...) of the views they have.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnProfileUpdateListener {

    protected static final int REQUEST_ACCOUNT = 22;
    protected static final int REQUEST_ATTACHMENT = 24;
    protected static final int REQUEST_AVATAR = 25;
    protected static final int REQUEST_SIGN_IN = 123;

    /**
     * The playback service, once a screen has bound to it. Shared by all screens.
     */
    public static PlaybackService mPlayer;

    private static final List<UnifiedNativeAd> sNativeAds = new ArrayList<>();
    private static int sNewArticlesCount = 0;

    protected Activity mContext;
    protected Settings mSettings;
    protected FeedManager mFeedMan;
    protected ImageLoader imageLoader;

    protected String mCode;
    protected String mCountryCode;
    protected String mRegCode;
    protected String mSearch;
    protected String currentStation;
    protected String currentStationUrl;

    protected FancyButton buttonPlay;
    protected TextView textViewTitle;
    protected TextView textViewBr;
    protected TextView textViewWoD;
    protected ImageView imageViewLogo;
    protected ImageView mAvatar;
    protected ImageView mAvatarImageView;
    protected ImageView mHeaderBG;
    protected TextView mProfileName;
    protected TextView mTrendCountry;
    protected EditText mCommentEdit;
    protected EditText mNicknameEdit;

    protected String mAttachedFileName;
    protected String mAttachedFilePath;
    protected String mAttachedFileType;

    protected CommentsFragment mCommentsFragment;
    protected RelatedFeedsFragment mRelatedFeedsFragment;

    private List<Trends> mTrendList = new ArrayList<>();
    private String mTrendCode;
    private String mAvatarUrl;
    private boolean mBound;
    private AnimationDrawable mVuMeter;

    private final ServiceConnection mPlaybackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlayer = ((PlaybackService.ListenBinder) service).getService();
            if (getMsgHandler() != null) mPlayer.setHandler(getMsgHandler());
            initPlayerControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPlayer = null;
        }
    };

    /**
     * The handler the screen's messages go to, or null for a screen without one.
     */
    protected abstract Handler getMsgHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mSettings = Settings.getInstance(this);
        mFeedMan = new FeedManager(this);
        imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);
        Config.APP_DIR = getFilesDir().toString();
        mCountryCode = mSettings.getLastSelectedCode();
        mCode = mCountryCode;
        if (mCode != null && !mCode.equals("")) Config.LOCAL_CODE = mCode;
    }

    /**
     * Binds the views that several screens share, when the layout has them.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        textViewTitle = findViewById(R.id.textViewTitle);
        mAvatar = findViewById(R.id.my_avatar);
    }

    /**
     * The player is shared by the screens (mPlayer is static): the screen that comes to the front
     * hears its events too, even when another screen bound it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayer != null && getMsgHandler() != null) mPlayer.setHandler(getMsgHandler());
        registerReceiver(mPushReceiver, new IntentFilter("com.sellenor.afriquelive.cgm.intent"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mPushReceiver);
        super.onPause();
    }

    /**
     * A push message (MyGcmListenerService) reaches the screen in front as message 1000 with the
     * message as its payload; a screen showing the message's ROOM reloads that chat.
     */
    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null || getMsgHandler() == null) return;
            Bundle message = new Bundle();
            message.putInt("MSG_ID", 1000);
            message.putBundle("PAYLOAD", intent.getExtras());
            handleMessage(1000, message);
        }
    };

    @Override
    protected void onDestroy() {
        if (mBound) {
            try {
                unbindService(mPlaybackConnection);
            } catch (IllegalArgumentException ignored) {
            }
            mBound = false;
        }
        if (mPlayer != null && getMsgHandler() != null) mPlayer.unsetHandler(getMsgHandler());
        super.onDestroy();
    }

    // ------------------------------------------------------------------ messages and events

    /**
     * Hands a message to the screen's handler. The default posts it there with the id under
     * MSG_ID, as the screens' handlers read it.
     */
    protected void handleMessage(int id, Bundle payload) {
        Handler handler = getMsgHandler();
        if (handler == null) return;
        Bundle data = payload == null ? new Bundle() : payload;
        data.putInt("MSG_ID", id);
        android.os.Message msg = handler.obtainMessage(id);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void sendPrivateMessage(int msgId, String payload) {
        Bundle data = new Bundle();
        if (payload != null) data.putString("PAYLOAD", payload);
        handleMessage(msgId, data);
    }

    /**
     * Posts an event to the fragments and services that listen on the app's event bus.
     */
    public void postEvent(int msgId) {
        FeedUpdateService.postEvent(msgId);
    }

    // ------------------------------------------------------------------ services

    protected void init() {
        mCountryCode = mSettings.getLastSelectedCode();
        mCode = mCountryCode;
    }

    public void bindToPlaybackService() {
        Intent intent = new Intent(this, PlaybackService.class);
        startService(intent);
        mBound = bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The playback service once this screen is bound to it (bindToPlaybackService), else null.
     */
    public PlaybackService getPlayer() {
        return mPlayer;
    }

    public boolean isPlaying() {
        return getPlayer() != null && getPlayer().isPlaying();
    }

    /**
     * Starts the sign-in service: a user it already knows becomes the app's user.
     */
    public void FirebaseInit() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getEmail() != null) {
            mSettings.setUserEmail(user.getEmail());
            if (user.getDisplayName() != null) mSettings.setUserNickname(user.getDisplayName());
        }
    }

    public void startFeedUpdateService() {
        Intent intent = new Intent(this, FeedUpdateService.class);
        intent.putExtra("code", mCountryCode);
        startService(intent);
        Utils.scheduleFeedUpdateJob(this);
        Utils.startFeedUpdateService(this, mSettings.getFeedUpdateRate());
    }

    public void startFeedTaggingService() {
        FeedUpdateService.startFeedTaggingService(this);
    }

    public void startPurgeService() {
        Utils.startPurgeService(this);
    }

    public void startUpdateService() {
        startService(new Intent(this, UpdateService.class));
    }

    public void startUploadService() {
        startService(new Intent(this, UploadService.class));
    }

    /**
     * The player's notification runs while a stream plays.
     */
    public void startPlayNotificationService() {
        if (!isPlaying()) return;
        Intent intent = new Intent(this, PlayerNotification.class);
        intent.setAction("com.sellenor.afriquelive.action.startforeground");
        startService(intent);
    }

    /**
     * A link the screen was opened with (a view intent) opens as a web page.
     */
    public void startDeepLinkManager() {
        Uri link = getIntent() == null ? null : getIntent().getData();
        if (link == null) return;
        Intent intent = new Intent(this, FeedWebActivity.class);
        intent.putExtra("link", link.toString());
        intent.putExtra("code", mCode);
        startActivity(intent);
    }

    /**
     * Ends the session: playback and its notification stop.
     */
    public void signOutIntent() {
        if (getPlayer() != null && getPlayer().isPlaying()) getPlayer().sendStopSignal();
        if (PlayerNotification.getInstance() != null) PlayerNotification.getInstance().stopMe();
    }

    public void endApplication() {
        signOutIntent();
        finish();
    }

    // ------------------------------------------------------------------ player bar

    protected void initPlayerControls() {
        if (getPlayer() == null) return;
        setStationTitle(getPlayer().getCurrentTitle());
        setStationLogo(getPlayer().getCurrentStationLogo());
        updatePlayButton(getPlayer().isPlaying() ? R.mipmap.ic_action_playback_stop_white
                : R.mipmap.ic_action_playback_play_white);
    }

    public void updatePlayButton(int res) {
        if (buttonPlay != null) buttonPlay.setIconResource(res);
    }

    public void setStationTitle(String title) {
        if (textViewTitle != null && title != null && !title.equals("")) textViewTitle.setText(title);
    }

    public void setStationLogo(String url) {
        if (imageViewLogo != null && url != null && !url.equals("")) {
            imageLoader.DisplayImage(url, this, imageViewLogo);
        }
    }

    public void showPlayBar() {
        View bar = findViewById(R.id.playBar);
        if (bar != null) bar.setVisibility(View.VISIBLE);
    }

    public void hidePlayBar() {
        View bar = findViewById(R.id.playBar);
        if (bar != null && !isPlaying()) bar.setVisibility(View.GONE);
    }

    public void startVUMeterAnimation() {
        ImageView meter = findViewById(R.id.progressBuffer);
        if (meter == null) return;
        meter.setVisibility(View.VISIBLE);
        meter.setBackgroundResource(R.drawable.vumeter);
        mVuMeter = (AnimationDrawable) meter.getBackground();
        mVuMeter.start();
    }

    public void stopVUMeterAnimation() {
        ImageView meter = findViewById(R.id.progressBuffer);
        if (meter != null) meter.setVisibility(View.GONE);
        if (mVuMeter != null) mVuMeter.stop();
    }

    protected void showLoadingBox() {
        View box = findViewById(R.id.loadingBox);
        if (box != null) box.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingBox() {
        View box = findViewById(R.id.loadingBox);
        if (box != null) box.setVisibility(View.GONE);
    }

    /**
     * Shows the screen's title in the toolbar's title view.
     */
    public void showTitle() {
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) title.setText(getTitle());
    }

    // ------------------------------------------------------------------ ads

    public AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads the full-screen ad, shown once it has loaded.
     */
    public void downloadAds() {
        if (!getResources().getBoolean(R.bool.show_ads)) return;
        final InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.int_unit_id));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (ad.isLoaded()) ad.show();
            }
        });
        ad.loadAd(getAdRequest());
    }

    /**
     * The native ads the news lists mix in. The ads SDK here has none to give, so the list stays
     * empty and the screen goes on at once.
     */
    public void loadNativeAds(boolean reload) {
        if (reload) sNativeAds.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                continueAfterGettingAds();
            }
        });
    }

    public static List<UnifiedNativeAd> getNativeAds() {
        return sNativeAds;
    }

    /**
     * Called once the native ads have loaded or failed.
     */
    protected void continueAfterGettingAds() {
    }

    // ------------------------------------------------------------------ new articles

    public static int getNewArticlesCount() {
        return sNewArticlesCount;
    }

    public static void setNewArticlesCount(int count) {
        sNewArticlesCount = count;
    }

    /**
     * Adds the new articles that an update of one category brought.
     */
    public static void updateNewArticlesCount(int count) {
        if (count > 0) sNewArticlesCount += count;
    }

    // ------------------------------------------------------------------ trends and search

    /**
     * Reads the server's trends ({"tag": {"count": "12", "trend": "+"}, ...} or {"tag": 12}) of a
     * country, keeps them, most counted first, and shows them.
     */
    public void handleTrends(String trendsJson, String code) {
        if (trendsJson == null || trendsJson.equals("")) return;
        List<Trends> trends = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(trendsJson);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String tag = keys.next();
                JSONObject entry = json.optJSONObject(tag);
                if (entry != null) {
                    trends.add(new Trends(tag, entry.optString("count"), entry.optString("trend", null)));
                } else {
                    trends.add(new Trends(tag, json.optString(tag), null));
                }
            }
        } catch (JSONException e) {
            return;
        }
        Collections.sort(trends, (a, b) -> Long.compare(b.getCountLongVal(), a.getCountLongVal()));
        mSettings.setLastTrendsJson(trendsJson);
        mSettings.setLastTrendsCodeJson(code);
        if (trends.isEmpty()) return;
        mTrendList = trends;
        mTrendCode = code;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrendView();
                openTrendView();
            }
        });
    }

    public List<Trends> getTrendList() {
        return mTrendList;
    }

    public String getTrendCode() {
        return mTrendCode;
    }

    /**
     * Offers the trends in the toolbar's search field, the first one as its hint.
     */
    public void setToolbarSearchViewList(List<Trends> trends) {
        if (trends != null && !trends.isEmpty()) setToolbarSearchView(trends.get(0).getTag());
    }

    /**
     * Shows a trend in the toolbar's search field; a tap searches for it.
     */
    public void setToolbarSearchView(final String trend) {
        TextView search = findViewById(R.id.toolbar_search);
        if (search == null || trend == null) return;
        search.setVisibility(View.VISIBLE);
        search.setHint(trend);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearch = trend;
                sendSearchEvent(trend);
            }
        });
    }

    /**
     * Asks the news list on screen to show the articles of a topic.
     */
    public void sendSearchEvent(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("topic", query);
        FeedUpdateService.postEvent(520, bundle);
    }

    /**
     * The screens with a trends view show and update it; others have none.
     */
    public void updateTrendView() {
    }

    public void openTrendView() {
    }

    public void closeTrendView() {
    }

    public void openRightDrawer() {
    }

    // ------------------------------------------------------------------ comments

    /**
     * Asks the server how many comments each article has; the lists show them on their next
     * update.
     */
    public void updateCommentCounter() {
        mFeedMan.pullGeneralCommentsCount(mCode, mSettings.getUserEmail());
    }

    /**
     * Screens that show an article's comment count refresh it here.
     */
    public void updateCommentCountView() {
    }

    /**
     * Posts a comment on an article. An empty comment is refused, and without a nickname the
     * profile editor opens first. Returns whether the comment was sent.
     */
    public boolean sendArticleComment(final String article, final String text) {
        if (text == null || text.trim().equals("")) {
            Utils.showInfo(this, R.string.no_comment);
            return false;
        }
        final String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals("")) {
            editProfile();
            return false;
        }
        final String email = mSettings.getUserEmail();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> resp = mFeedMan.postGeneralComment(mCode, email, nickname,
                        article, text.trim(), null, null);
                if (resp == null) {
                    Utils.showInfo(mContext, R.string.request_failed);
                    return;
                }
                updateCommentCounter();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCommentCountView();
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Opens the dialog that writes a message in a topic, with the attached file, if any.
     */
    public void openMessageDialog(String topic, String attachmentPath) {
        String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals("")) {
            editProfile();
            return;
        }
        showMessageDialog(topic, attachmentPath, attachmentPath == null ? null : "image");
    }

    public void showMessageDialog(String topic, String attachmentPath) {
        showMessageDialog(topic, attachmentPath, attachmentPath == null ? null : "image");
    }

    /**
     * A message for a topic: the text, and the file at attachmentPath of the given kind (image,
     * video, audio), which UploadService sends with it.
     */
    public void showMessageDialog(final String topic, final String attachmentPath, final String mimeType) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mCommentEdit = input;
        new AlertDialog.Builder(this)
                .setTitle(topic)
                .setView(input)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = attachmentPath == null ? null : new File(attachmentPath).getName();
                        String type = mimeType == null || mimeType.contains("/") ? mimeType : mimeType + "/*";
                        postComment(input.getText().toString(), topic, fileName, attachmentPath, type, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Posts a message in a topic (the country's general comments). A message with a file goes
     * through UploadService, which sends the file and tells the open screens; one without is
     * posted at once.
     */
    protected void postComment(final String comment, final String topic, String fileName, String filePath,
                               String fileType, String videoThumb) {
        boolean hasFile = fileName != null && filePath != null && fileType != null;
        if ((comment == null || comment.trim().equals("")) && !hasFile) {
            Utils.showInfo(this, R.string.no_comment);
            return;
        }
        final HashMap<String, String> media = new HashMap<>();
        if (hasFile) {
            media.put("media_filename", fileName);
            media.put("media_filepath", filePath);
            media.put("media_filetype", fileType);
            if (videoThumb != null) media.put("media_videothumb", videoThumb);
            if (UploadService.getUploadService() == null) startUploadService();
        }
        final String email = mSettings.getUserEmail();
        final String nickname = mSettings.getUserNickname();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> resp = mFeedMan.postGeneralComment(mCode, email, nickname, topic,
                        comment, media, null);
                if (resp == null) {
                    Utils.showInfo(mContext, R.string.request_failed);
                } else if (!hasFile && CommentsActivity.getInstance() != null) {
                    // The topic's screen shows the new message, as UploadService does for one
                    // with a file once it is sent.
                    Bundle data = new Bundle();
                    data.putString("ROOM", topic);
                    CommentsActivity.getInstance().notifyRoom(topic, data);
                }
            }
        }).start();
    }

    /**
     * Picks a picture or video from the device to send with the next message.
     */
    public void attachFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose)), REQUEST_ATTACHMENT);
    }

    /**
     * Drops the attached file; the dialog's preview, if any, goes too.
     */
    public void resetAttachment(View dialogRootView) {
        mAttachedFileName = null;
        mAttachedFilePath = null;
        mAttachedFileType = null;
        if (dialogRootView != null) {
            View preview = dialogRootView.findViewById(R.id.media);
            if (preview != null) preview.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------ user and profile

    /**
     * The user's own profile, or the sign-in when no account is known yet.
     */
    public void openSocialAuth() {
        String email = mSettings.getUserEmail();
        if (email != null && !email.equals("")) {
            loadMyUserProfile();
        } else {
            startActivity(new Intent(this, FirebaseUIActivity.class));
        }
    }

    /**
     * Sign-in: the user picks an account of the device, whose address is then the user's.
     */
    public void createSignInIntent() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    /**
     * Sends the user's profile to the server once it has changed (sign-in, new nickname or
     * avatar).
     */
    public void notifyProfileUpdate() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            mSettings.setUserEmail(user.getEmail());
            String nickname = mSettings.getUserNickname();
            if (user.getDisplayName() != null && (nickname == null || nickname.equals(""))) {
                mSettings.setUserNickname(user.getDisplayName());
            }
        }
        mFeedMan.postAvatar(mCode, mSettings.getUserEmail(), mSettings.getUserNickname(),
                mSettings.getHostAvatar(), mSettings.getUserDesc(), mSettings.getUserCity(),
                mSettings.getUserState(), mSettings.getUserCountry(), this);
    }

    /**
     * Asks the server for the user's token for a country; onGetToken follows.
     */
    public void getToken(final String code) {
        final String email = mSettings.getUserEmail();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mFeedMan.get_token(code == null ? mCode : code, email, BaseActivity.this);
            }
        }).start();
    }

    @Override
    public void onGetToken(boolean success) {
        refreshProfileName();
    }

    @Override
    public void onProfileUpdate(boolean success) {
        refreshProfileName();
    }

    private void refreshProfileName() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProfileName != null) mProfileName.setText(mSettings.getUserNickname());
            }
        });
    }

    /**
     * Called with the address of the account the user picked.
     */
    protected void onUserEmailAddressSelected(String email) {
        mSettings.setUserEmail(email);
        getToken(mCode);
    }

    /**
     * Edits the user's nickname, which the comments show.
     */
    public void editProfile() {
        final EditText input = new EditText(this);
        input.setHint(R.string.enter_nickname);
        input.setText(mSettings.getUserNickname());
        mNicknameEdit = input;
        new AlertDialog.Builder(this)
                .setTitle(R.string.nickname)
                .setView(input)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nickname = input.getText().toString().trim();
                        if (nickname.equals("")) {
                            Utils.showInfo(mContext, R.string.nickname_not_available);
                            return;
                        }
                        mSettings.setUserNickname(nickname);
                        notifyProfileUpdate();
                    }
                })
                .setNeutralButton(R.string.change_avatar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.change_avatar)), REQUEST_AVATAR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A new avatar: the picture is kept in the data directory under the user's avatar name, where
     * FeedAgent.postAvatar takes it from, and sent with the profile.
     */
    private void saveAvatar(Uri picture) {
        String name = mSettings.getMyAvatarName();
        if (name == null) return;
        File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? new File(Environment.getExternalStorageDirectory(), getString(R.string.data_dir)) : getCacheDir();
        dir.mkdirs();
        try (InputStream in = getContentResolver().openInputStream(picture);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            Utils.showInfo(this, R.string.request_failed);
            return;
        }
        mSettings.setHostAvatar(name);
        notifyProfileUpdate();
    }

    public void loadMyUserProfile() {
        UserComment user = new UserComment();
        user.setName(mSettings.getUserNickname());
        user.setFeeduser(mSettings.getUserEmail());
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("UserComment", user);
        profile.putExtra("code", mCode);
        profile.putExtra("myProfile", true);
        startActivity(profile);
    }

    public void loadUserProfile(UserComment user) {
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("UserComment", user);
        profile.putExtra("code", mCode);
        startActivity(profile);
    }

    /**
     * The user whose messages the screen shows: the user of the device here.
     */
    public String getFeeduser() {
        return mSettings.getUserKey();
    }

    public boolean isMyProfile() {
        return false;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String url) {
        mAvatarUrl = url;
    }

    /**
     * Shows an avatar, and the same picture blurred behind it.
     */
    public void loadImage(ImageView avatar, String url, int placeholder, ImageView background) {
        if (url == null || url.equals("")) {
            if (avatar != null) avatar.setImageResource(placeholder);
            return;
        }
        Picasso picasso = Picasso.with(this);
        if (avatar != null) {
            picasso.load(url).placeholder(placeholder).transform(new RoundedTransformation(90, 0)).into(avatar);
        }
        if (background != null) {
            picasso.load(url).transform(new BlurTransformation(this, 20, 2)).into(background);
        }
    }

    // ------------------------------------------------------------------ dialogs and pages

    public void share(String text) {
        Utils.share(this, getString(R.string.share_with), text);
    }

    /**
     * Invites friends: the app's store link, offered to the apps that share text.
     */
    public void sendInvitationActivity() {
        Utils.share(this, getString(R.string.invitations),
                getString(R.string.share_app_store_text) + " " + getString(R.string.market_link));
    }

    public void openTerms() {
        CustomTabs.openTab(this, getString(R.string.terms_url));
    }

    public void openPrivacy() {
        CustomTabs.openTab(this, getString(R.string.privacy_url));
    }

    /**
     * The privacy policy in short, with a link to the whole text.
     */
    public void openPrivacyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy)
                .setMessage(R.string.privacy_text)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.see_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPrivacy();
                    }
                })
                .show();
    }

    /**
     * The user's notification choices.
     */
    public void showSettings() {
        final String[] items = {getString(R.string.options_notifications), getString(R.string.options_chat),
                getString(R.string.options_beep), getString(R.string.options_vibrate)};
        final boolean[] checked = {mSettings.shouldShowUpdateNotification(), mSettings.isChatEnabled(),
                mSettings.isNewsNotificationBeep(), mSettings.isNewsNotificationVibrate()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.options)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSettings.setShowUpdateNotification(checked[0]);
                        mSettings.saveChatEnabled(checked[1]);
                        mSettings.saveNewsNotificationBeep(checked[2]);
                        mSettings.saveNewsNotificationVibrate(checked[3]);
                    }
                })
                .show();
    }

    /**
     * Offers the store page when the server has announced a newer version.
     */
    public void showUpdateAvailableDialog() {
        if (mSettings.getNewAppVersion() <= Utils.getAppVersion(this) || !mSettings.shouldShowUpdateDialog()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomTabs.openTab(mContext, getString(R.string.market_link));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Tells the user, once, of the reward that inviting friends brings.
     */
    public void showRewardInvitationBox() {
        if (!mSettings.isUserRewardEnabled() || !mSettings.shouldShowRewardDialog()) return;
        mSettings.setRewardDialogFlag(0);
        new AlertDialog.Builder(this)
                .setTitle(R.string.invitations)
                .setMessage(getString(R.string.reward_text, mSettings.getUserInvitations(),
                        mSettings.getUserRewardThreshold(), mSettings.getUserReward()))
                .setPositiveButton(R.string.invitations, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendInvitationActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows the message the server left for the user, once.
     */
    public void showUserNotificationBox() {
        if (!mSettings.hasUserNotification()) return;
        String title = mSettings.getLastUserNotificationTitle();
        String message = mSettings.getLastUserNotificationMsg();
        mSettings.resetLastUserNotification();
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Sets a radio alarm: each day chosen, at the time chosen, the station starts playing.
     */
    public void showAlarmDialog(final HashMap<String, String> station, final String code, final String logo,
                                boolean edit) {
        if (station == null) return;
        final View view = getLayoutInflater().inflate(R.layout.alarmview, null);
        final TimePicker picker = view.findViewById(R.id.Alarm_timePicker);
        picker.setHour(mSettings.getAlarmHour());
        picker.setMinute(mSettings.getAlarmMin());
        ((TextView) view.findViewById(R.id.stationName)).setText(station.get("name"));
        final int[] boxes = {R.id.checkBoxSu, R.id.checkBoxMo, R.id.checkBoxTu, R.id.checkBoxWe,
                R.id.checkBoxTh, R.id.checkBoxFr, R.id.checkBoxSa};
        new AlertDialog.Builder(this)
                .setTitle(edit ? R.string.edit_alrm_title : R.string.set_alrm_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSettings.saveAlarmStationName(station.get("name"));
                        mSettings.saveAlarmStationUrl(station.get("url"));
                        mSettings.saveAlarmStationBr(station.get("br"));
                        mSettings.saveAlarmStationLogoUrl(logo);
                        mSettings.saveAlarmStationCountry(code);
                        mSettings.saveAlarmHour(picker.getHour());
                        mSettings.saveAlarmMin(picker.getMinute());
                        mSettings.saveAlarmWifiOnly(((CheckBox) view.findViewById(R.id.wifi_only_checkBox)).isChecked());
                        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        int days = 0;
                        for (int i = 0; i < boxes.length; i++) {
                            int day = Calendar.SUNDAY + i;
                            Intent intent = new Intent(mContext, AlarmReceiver.class);
                            intent.putExtra("alarmDay", day);
                            PendingIntent pending = PendingIntent.getBroadcast(mContext, day, intent, 0);
                            alarms.cancel(pending);
                            if (!((CheckBox) view.findViewById(boxes[i])).isChecked()) continue;
                            days |= 1 << i;
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.DAY_OF_WEEK, day);
                            calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
                            calendar.set(Calendar.MINUTE, picker.getMinute());
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                            alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY * 7, pending);
                        }
                        mSettings.saveAlarmDays(days);
                        mSettings.saveAlarmEnabled(days != 0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_ACCOUNT) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) onUserEmailAddressSelected(email);
        } else if (requestCode == REQUEST_ATTACHMENT && data.getData() != null) {
            Uri uri = data.getData();
            mAttachedFilePath = Utils.getRealPathFromURI(this, uri);
            mAttachedFileType = getContentResolver().getType(uri);
            mAttachedFileName = mAttachedFilePath == null ? null : new File(mAttachedFilePath).getName();
        } else if (requestCode == REQUEST_AVATAR && data.getData() != null) {
            saveAvatar(data.getData());
        }
    }
}
