/*
 * Shows the comments area for one country code, held in mCode. onCreate resolves that code from
 * saved state, intent extras or the last selected code in Settings, and puts the bold country name
 * in the toolbar title. It then calls getTopics, which either builds the fragments at once or
 * first pulls the topic list from the server. The fragments are a TopicFragment in a container and
 * a one-page ViewPager holding a CommentsFragment. When the launch intent carries an action and a
 * type, such as a shared image or video, a topic-picker dialog opens; picking a tag opens the
 * message dialog with the file's path. Topic changes reach the CommentsFragment as message 702
 * (load) or 703 (reload), and notifyRoom posts message 1000 to msgHandler, which reloads the
 * current room.
 */
package com.sellenor.afriquelive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.TopicFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses mCode, mContext, mSettings, mFeedMan and mCommentsFragment without declaring them, so they
 * come from BaseActivity. onCreate must have run before the public methods, which read mCode and
 * the views that init looks up.
 */
public class CommentsActivity extends BaseActivity {
    private final static String TAG = CommentsActivity.class.getName();
    /**
     * Maps a page position to a tab label whose first character carries an ImageSpan;
     * setUpTabStrip reads the drawable from that span.
     */
    Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();
    List<BaseFragment> mFragments ;
	TopicAdapter mAdapter ;
    /**
     * Static, so a topic list fetched once is kept for later instances of this activity; getTopics
     * uses a non-empty list to skip the remote pull on a share launch.
     */
    static List<Map<String, ?>> mTopicList ;
	private ViewPager mViewPager;
    UserComment mUComment = null ;
    boolean mMyProfile =  false;
    RelativeLayout mLoadingBox;
    /**
     * Set only when the activity starts without saved state. Together with mSendIntent, non-null
     * values for both mark the launch as a share.
     */
    String mAction = null, mType = null ;
    FloatingActionButton mAddMessageButton ;
    View mSepLineTop ;
    /**
     * Set to "image" or "video" by handleSendImage or handleSendVideo, and passed to
     * showMessageDialog when a topic tag is clicked.
     */
    String mSendMimeType = null;
    Intent mSendIntent = null;
    /**
     * Either the saved state or the intent extras. onCreate fills in missing "topic" and "code"
     * values, and the bundle then becomes the fragment arguments.
     */
    Bundle mActivityBundle = null;
    /**
     * Both profile callbacks only hide the loading box; they return early on a null or empty
     * result.
     */
    OnRemoteOperationListenerImpl  mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onGetProfile(Map<?, ?> res) {
            hideLoadingBox();
            if( res == null || res.isEmpty() ) return ;
        }

        @Override
        public void onGetPublicProfile(Map<?, ?> res) {
            hideLoadingBox();
            if( res == null || res.isEmpty() ) return ;
        }
    };
    private InterstitialAd interstitialAd;
    Toolbar toolbar;
    /**
     * Receives the delayed 1501 message posted in onCreate and loads an interstitial with forDev
     * false, so the Settings gate still applies. onDestroy removes any pending 1501.
     */
    Handler msgAdsHandler = new Handler() {
        public void handleMessage(Message msg) {
            if( msg.what == 1501) {
                loadAdsInt(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        // Must run after setContentView, because init looks up views by id in the inflated layout.
        init();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Publishes this activity through the static instance for getInstance; onDestroy sets it
        // back to null.
        instance = this;
        mCode = Settings.getInstance(this).getLastSelectedCode() ;

        // On recreation the saved state replaces the extras, and mSendIntent, mAction and mType
        // stay null, so a recreated activity does not handle the share again.
        if(savedInstanceState != null) {
            mActivityBundle = savedInstanceState;
            if(mActivityBundle != null && mActivityBundle.containsKey("code")) {
                mCode = mActivityBundle.getString("code");
            }
        } else {
            // Holds the launch intent whatever its action. getTopics treats it as a share only
            // when mAction and mType are both non-null.
            mSendIntent = getIntent();
            if(mSendIntent != null) {
                mAction = getIntent().getAction();
                mType = getIntent().getType();
            }
            Intent fromIntent = getIntent();
            // When there are no extras, mActivityBundle stays null and the topic and code defaults
            // below are skipped.
            Bundle bundle = fromIntent.getExtras();
            if(bundle != null) {
                mActivityBundle = bundle;
                if(mActivityBundle != null && mActivityBundle.containsKey("code")) {
                    mCode = mActivityBundle.getString("code");
                }
            }
        }

        String codeLabel = Settings.getInstance(this).getCountryName(mCode) ;
        TextView titleView = ((TextView)toolbar.findViewById(R.id.toolbar_title));

        // The country name is wrapped in strong tags, put into the comments_area format string,
        // and rendered by Html.fromHtml so it shows in bold.
        String sLabel = "<strong>"+codeLabel+"</strong>" ;
        titleView.setText( Html.fromHtml(String.format(getString(R.string.comments_area), sLabel)));

        // Missing "topic" becomes the last topic stored for the code, and missing "code" becomes
        // the resolved code, so the fragments always receive both when a bundle exists.
        if( mActivityBundle != null) {
            if( !mActivityBundle.containsKey("topic") ) {
                mActivityBundle.putString("topic", getRoom() );
            }
            if( !mActivityBundle.containsKey("code") ) {
                mActivityBundle.putString("code", mCode );
            }
        }

        // Starts the upload service only when UploadService reports no running instance.
        if( UploadService.getUploadService() == null ) {
            startUploadService();
        }
        getTopics(mActivityBundle);

        // sendEmptyMessageAtTime counts on the uptime clock, so the ad check runs 4000 ms after
        // creation.
        msgAdsHandler.sendEmptyMessageAtTime(1501, SystemClock.uptimeMillis()+4000);
    }

//------------------------------------------------------------------------------
    void handleSendImage() {
        mSendMimeType = "image" ;
        if( mTopicList == null || mTopicList.isEmpty() ) {
            loadFragments(mActivityBundle);
        } else {
            showAllTopicsDialog(mTopicList);
        }
    }
//------------------------------------------------------------------------------
    void handleSendVideo() {
        mSendMimeType = "video" ;
        if( mTopicList == null || mTopicList.isEmpty() ) {
            loadFragments(mActivityBundle);
        } else {
            showAllTopicsDialog(mTopicList);
        }
    }
//------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Handler getMsgHandler() {
        // Returns msgHandler, which is the handler that handleMessage posts to.
        return msgHandler ;
    }

    @Override
    protected void init() {
        // Gets the pager, loading box and add button. The button opens the message dialog for the
        // last topic of the current code, passing null as the second argument.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mLoadingBox = (RelativeLayout) findViewById(R.id.loadingBox);
        mAddMessageButton = (FloatingActionButton) findViewById(R.id.addMessage);

        mAddMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String topic = Settings.getInstance(mContext).getLastTopic(mCode);
                openMessageDialog(topic, null);
            }
        });
    }
//---------------------------------------------------------------------------------------
    private Dialog mTopicsDialog ;
//******************************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending 1501 message stops an ad load after destroy, and clearing instance
        // makes getInstance return null.
        msgAdsHandler.removeMessages(1501);
        instance = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
//------------------------------------------------------------------------------

    public void loadAdsInt(boolean forDev) {
        // Returns at once when the show_ads resource is false. forDev skips the
        // shouldShowNewsInterstitialAds check and resets that setting; without forDev the check
        // must pass.
        boolean showAds = getResources().getBoolean(R.bool.show_ads);

        if(!showAds) return ;

        if(mSettings.shouldShowNewsInterstitialAds() || forDev) {
            if(forDev) {
                mSettings.resetShowNewsInterstitialAds();
            }
        } else {
            return;
        }

        String unitId  = getString(R.string.int_unit_id);

        // Each call creates a new interstitial. It is shown from onAdLoaded as soon as it is
        // ready, so the ad appears some time after loadAd returns.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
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

        // Any exception from building the request or loading the ad is swallowed, so ad errors
        // never reach the caller.
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                    .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
                    .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                    .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                    .build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
        }
    }
    //------------------------------------------------------------------------------
    public static CommentsActivity getInstance() {
        // Returns null before onCreate and after onDestroy.
        return instance ;
    }
//------------------------------------------------------------------------------
    public String getRoom() {
        // The current room is the last topic stored for mCode. It can be null or empty, which
        // getTopics treats as a reason to pull topics.
        return Settings.getInstance(mContext).getLastTopic(mCode);
    }
//------------------------------------------------------------------------------
    public Handler getMessageHandler() { return msgHandler; }
//------------------------------------------------------------------------------
    public void notifyRoom(final String room, final Bundle payload) {
        // Drops notices for any room other than the current one. The payload is wrapped with
        // MSG_ID 1000 and posted to msgHandler, so the reload runs on the main thread even when
        // the caller is on another thread.
        if( room == null || !room.equals(getRoom()) ) return ;

        Handler mHandler = getMessageHandler();
        Message msg = mHandler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", 1000 );
        bundle.putBundle("PAYLOAD", payload);
        msg.setData(bundle);

        mHandler.sendMessage( msg );
    }
//------------------------------------------------------------------------------
    public void loadTopic(String topic) {
        // Stores the topic as the last one for the code before sending 702, so getRoom already
        // returns it. notifyDataSetChanged runs only on the main thread, because adapter changes
        // must happen there; from other threads it is skipped.
        Bundle args = new Bundle();
        args.putString("code", mCode);
        args.putString("topic", topic);
        Settings.getInstance(this).setLastTopic(mCode, topic);
        if( mCommentsFragment != null ) {
            mCommentsFragment.sendMessage(702, args);
            if( Looper.myLooper() == Looper.getMainLooper() ) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
//------------------------------------------------------------------------------
    public void reloadTopic(String topic) {
        // Like loadTopic, but it sends 703 and leaves the stored last topic unchanged.
        Bundle args = new Bundle();
        args.putString("code", mCode);
        args.putString("topic", topic);
        if( mCommentsFragment != null ) {
            mCommentsFragment.sendMessage(703, args);
            if( Looper.myLooper() == Looper.getMainLooper() ) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
//---------------------------------------------------------------------------
    @Override
    protected void showLoadingBox() {
        // Both the separator line and the loading box may be null, so each is checked before use.
        if( mSepLineTop != null ) {
            mSepLineTop.setBackgroundColor(Color.parseColor("#ff99ac18"));
        }
        if( mLoadingBox != null ) mLoadingBox.setVisibility(View.VISIBLE);
    }
//---------------------------------------------------------------------------
    @Override
    protected void hideLoadingBox() {
        if(  mLoadingBox != null ) mLoadingBox.setVisibility(View.GONE);
        if( mSepLineTop != null ) {
            mSepLineTop.setBackgroundColor(Color.parseColor("#161616"));
        }
    }
//---------------------------------------------------------------------------
    private void getTopics(final Bundle args) {
        // Cached topics plus a share launch: for ACTION_SEND, the media type picks the handler,
        // which shows the picker because the list is non-empty, and the fragments are built after
        // it.
        if( mTopicList != null && !mTopicList.isEmpty() && mSendIntent != null && mAction != null && mType != null ) {
            if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                if (mType.startsWith("video/")) {
                    handleSendVideo();
                } else if (mType.startsWith("image/")) {
                    handleSendImage();
                }
                loadFragments(args);
            }
            return ;
        }

        final String room = getRoom();
        // A share launch, or no stored room, needs the server's topic list first. Otherwise the
        // fragments are built at once from the current arguments.
        if( (mSendIntent != null && mAction != null && mType != null) || room == null || room.equals("") ) {
            OnRemoteOperationListenerImpl remoteListener = new OnRemoteOperationListenerImpl() {
                @Override
                public void onPullTopics(Map<?, ?> res) {
                    hideLoadingBox();
                    if (res == null || res.isEmpty()) return;

                    if (!res.containsKey("TOPICS")) return;

                    // Replaces the static topic list with the server's TOPICS entry.
                    mTopicList = (List<Map<String, ?>>) res.get("TOPICS");

                    // On a share launch the fragments are built before the picker opens, so the
                    // pager exists when a tag is clicked.
                    if( mSendIntent != null && mAction != null && mType != null ) {
                        loadFragments(args);
                        if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                            if (mType.startsWith("video/")) {
                                handleSendVideo();
                            } else if (mType.startsWith("image/")) {
                                handleSendImage();
                            }
                        }
                        return;
                    }

                    // Default to the first topic that has a name
                    String topicDefault = "";
                    // Stops at the first non-empty name. For example, names null, "" and "Sport"
                    // give "Sport". If no name is set, the method returns without building any
                    // fragments.
                    for (Map<?, ?> topic : mTopicList) {
                        topicDefault = (String) topic.get("name");
                        if (topicDefault == null || topicDefault.equals("")) continue;
                        break;
                    }
                    if (topicDefault == null || topicDefault.equals("")) return;
                    // Stored as the last topic so that getRoom, the page title and later loads all
                    // see it.
                    Settings.getInstance(mContext).setLastTopic(mCode, topicDefault);
                    loadFragments(args);
                }
            };
            showLoadingBox();
            String email = Settings.getInstance(this).getUserEmail();
            // Sends the code and the user's email; the result comes back through
            // remoteListener.onPullTopics.
            mFeedMan.pullTopics(mCode, email, remoteListener);
        } else {
            loadFragments(args);
        }
    }
//------------------------------------------------------------------------------
    protected void loadFragments(Bundle args) {
        // Adds a TopicFragment unless one is already in the container. A commit after the state is saved throws
        // IllegalStateException; it is swallowed and the pager is still set up.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        try {
            TopicFragment f0 = TopicFragment.newInstance(R.string.comments, R.mipmap.ic_action_home, args);
            if( getSupportFragmentManager().findFragmentById(R.id.profil_container) == null ) ft.add(R.id.profil_container, f0);
            ft.commit();
        } catch(IllegalStateException e) {
        }
        // Rebuilt on every call; mCommentsFragment is the pager's existing fragment when there is one.
        mFragments = new ArrayList<BaseFragment>();

        // FragmentPagerAdapter tags its page-0 fragment as "android:switcher:<pager id>:0". After
        // recreation the fragment the manager restored is reused, because a new instance would not
        // be attached.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        mCommentsFragment = (restored instanceof CommentsFragment) ? (CommentsFragment) restored : CommentsFragment.newInstance(R.string.comments, R.mipmap.ic_action_home, args);

        mFragments.add(mCommentsFragment);

        // A new adapter over a one-element list is built on every call.
        mAdapter = new TopicAdapter(getSupportFragmentManager(), mFragments);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Re-applies the tab icon dimming for the page just selected.
            @Override	public void onPageSelected(int position) {
                setUpTabStrip(position);

                int strId = mFragments.get(position).getTitle();
                String title = getString(strId);
            }

            @Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override public void onPageScrollStateChanged(int arg0) {   }
        });

        // Sets the initial icon state for page 0.
        setUpTabStrip(0);
    }
//------------------------------------------------------------------------------
    int mIntSelPos = 0 ;
    /**
     * For each entry, takes the ImageSpan on the first character and sets its drawable to alpha
     * 255 if it is the selected page, otherwise 64. With keys 0 and 1 and position 0, icon 0 is
     * opaque and icon 1 is at about a quarter opacity. Each label needs a span at index 0, or the
     * [0] access throws.
     */
    public void setUpTabStrip(int position) {
        Set<Integer> tasKeys = mTabsIcon.keySet();
        for( int i : tasKeys ) {
            SpannableStringBuilder dIcon = mTabsIcon.get(i);
            ImageSpan icon = dIcon.getSpans(0, 1, ImageSpan.class)[0];
            Drawable myDrawable = icon.getDrawable();

            if( i == position ) {
                mIntSelPos = i ;
                myDrawable.setAlpha(255);
            } else {
                myDrawable.setAlpha(64);
            }
        }
    }

//-------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_profile only when mMyProfile is true. Returning true lets the menu show
        // either way.
        if( mMyProfile ) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_profile, menu);
        }
        return true;
    }
//------------------------------------------------------------------------------
    @Override
    public void setTitle(CharSequence title) {
        // Ignores every title, so the HTML title in toolbar_title stays the only one; the default
        // title is also hidden in onCreate.
        return ;
    }
//------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home acts like back, and action_profile starts openSocialAuth. Both still go on to the
        // superclass.
        switch( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_profile:
                openSocialAuth();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
//------------------------------------------------------------------------------
    class TopicAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> mFragments ;

        public TopicAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Settings.getInstance(mContext).getLastTopic(mCode);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
//-----------------------------------------------------------------------------------
    private void showAllTopicsDialog(List<Map<String, ?>> data) {
        mTopicsDialog = new Dialog(this) ;

        LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogView = inflater.inflate( R.layout.topics_dialog, null);

        final Rect rect = new Rect();
        Window window = CommentsActivity.this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        // The minimum width is 80% of the visible window frame; for example, 1080 px gives 864.
        dialogView.setMinimumWidth( (int)(rect.width() * 0.8f) );

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Afriquelive );
        builder.setView(dialogView);

        int L = data.size();
        String tags[] = new String[L];
        TagGroup tagGroup = (TagGroup) dialogView.findViewById(R.id.tag_group);

        int k = 0 ;
        // Tags follow the list order and use each map's "name". A missing name leaves a null entry
        // in the array.
        for(Map<?, ?> o: data) {
            tags[k] = (String) o.get("name");
            k++;
        }

        tagGroup.setTags( tags );
        tagGroup.setOnTagClickListener( mTagClickListener );

        mTopicsDialog = builder.create();
        mTopicsDialog.setCancelable(true);

        mTopicsDialog.show();
    }

    //------------------------------------------------------------------------------
    // Opens the message dialog for the shared media in the chosen topic.
    private TagGroup.OnTagClickListener mTagClickListener =
            new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    // Stores the tag first, so getRoom equals it and later notifyRoom calls for
                    // this room are accepted.
                    Settings.getInstance(mContext).setLastTopic(mCode, tag);
                    // Reads the shared Uri from EXTRA_STREAM and turns it into a file path. In
                    // this class the picker opens only on share paths, so mSendIntent is set here.
                    Uri stream = mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String path = Utils.getRealPathFromURI(mContext, stream);
                    showMessageDialog(tag, path, mSendMimeType);
                    if( mActivityBundle != null ) {
                        mActivityBundle.putString("topic", tag);
                    }
                    // Uses reload (703), because the tag is already stored as the last topic.
                    reloadTopic( tag );
                    if( mTopicsDialog != null ) mTopicsDialog.dismiss();
                }
            };
    //------------------------------------------------------------------------------
    @Override
    protected void handleMessage(int id, final Bundle msgData) {
        // Posts the id as what and msgData as the data to the handler from getMsgHandler, so the
        // handling happens later on that handler's thread, not inline.
        final Handler mHandler = getMsgHandler();
        Message msg = mHandler.obtainMessage();
        msg.what = id ;
        msg.setData(msgData);
        mHandler.sendMessage(msg);
    }
//--------------------------------------------------------------------------------------------
    public static CommentsActivity instance ;
//---------------------------------------------------------------------------------------
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Dispatches on "MSG_ID" in the data, not on msg.what. Only 1000 is handled: it
            // reloads the room when the payload's ROOM still equals the current room, since the
            // topic may have changed after the message was posted.
            int what = msg.getData().getInt("MSG_ID");

            if( what == 1000 ) {
                Bundle payload = msg.getData().getBundle("PAYLOAD");
                if( payload == null ) return ;

                String room = payload.getString("ROOM");
                if( room == null || !room.equals(getRoom()) ) return ;
                reloadTopic(room);
            }
        }
    };
//---------------------------------------------------------------------------------------------

}
