/*
 * Shows one news channel as a paged list of stored articles, downloading the channel's feed when
 * storage has none or an update is requested. Lifecycle callbacks, menu items and the footer
 * button post integer ids to msgHandler, whose switch starts a load, a reload, a forced update or
 * the ad banner. Loads run in AsyncTasks: the background step reads or writes through Settings and
 * FeedReader, and the post-execute step on the UI thread builds the adapter through FeedManager.
 * mFeedslist is shared by these tasks and by the click and scroll listeners, and paging appends
 * 20-row pages to it while mOffset tracks how far paging has got.
 */
package com.sellenor.africanews.fragments;

import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements FeedBoard, but of its methods only getCategory, setCode and getHandler do anything
 * here; the rest are empty or return false or null.
 */
public class SingleChannelFragment extends Fragment implements FeedBoard  {

    private static final String TAG = SingleChannelFragment.class.getName();
    private String mCode;
    private String mName;
    private String mCategory;
    private String mUrl;
    private View mainView = null;
    private Settings mSettings;
    /**
     * Rows currently shown, each a map from field name to value. A load or reload replaces it,
     * loadMore extends it, and the item click listener indexes it by list position.
     */
    ArrayList<HashMap<String, String>> mFeedslist = null;
    private FeedManager.FeedSpecialAdapter mAdpter;
    FeedManager mFeedManager = null;
    private LayoutInflater mInflater;
    private long channelId;
    private ListView feedListView;
    AdView mAdView;
    /**
     * Number of rows fetched by paging beyond the first page; it grows by 20 per non-empty page
     * and is set back to 0 only by reloadChannel.
     */
    private int mOffset = 0;
    /**
     * Set while a loadMore task runs so the scroll listener does not start a second one; cleared
     * when that task finishes, whether or not it found rows.
     */
    private Boolean isLoadingMore = false;

    ProgressBar mChannelProgressbar;
    TextView mEmptyTxt;
    FeedReader mFeedReader;
    View loadingBox;
    FeedBoardUtils mBoadUtils;


    /**
     * Packs the channel fields into the arguments under the keys onCreate reads and
     * onSaveInstanceState writes, so the system can rebuild the fragment from its arguments.
     */
    public static SingleChannelFragment newInstance(String code, String category, String name, String url) {
        SingleChannelFragment fragment = new SingleChannelFragment();
        Bundle args = new Bundle();
        args.putString("feed_name", name);
        args.putString("channel_category", category);
        args.putString("feed_code", code);
        args.putString("feed_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the four-string variant, taking the values from a CountryFeed and also storing its
     * id under id.
     */
    public static SingleChannelFragment newInstance(CountryFeed chanel) {
        SingleChannelFragment fragment = new SingleChannelFragment();
        Bundle args = new Bundle();
        args.putString("feed_name", chanel.getName());
        args.putString("feed_code", chanel.getCode());
        args.putString("channel_category", chanel.getCategory());
        args.putString("feed_url", chanel.getUrl());
        args.putLong("id", chanel.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to be called, which adds the items handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Arguments are absent when the fragment is created without newInstance; the four fields
        // then stay null.
        if (getArguments() != null) {
            mCode = getArguments().getString("feed_code");
            mName = getArguments().getString("feed_name");
            mCategory = getArguments().getString("channel_category");
            mUrl = getArguments().getString("feed_url");
        }
        // The helpers are bound to the activity here, so they exist before onCreateView posts the
        // first message.
        mSettings = new Settings(getActivity());
        mFeedManager = new FeedManager(getActivity());
        mBoadUtils = new FeedBoardUtils(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        // Inflate the Fragment's UI and return it.
        mainView = inflater.inflate(R.layout.fragment_single_channel, container, false);
        loadingBox = mainView.findViewById(R.id.loadingBox);
        mEmptyTxt = (TextView) mainView.findViewById(R.id.empty_text);
        mChannelProgressbar = (ProgressBar) mainView.findViewById(R.id.channel_progressbar);
        // On recreation the category and name come from the bundle written by onSaveInstanceState,
        // while code and URL are read again from the arguments.
        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getString("channel_category");
            mName = savedInstanceState.getString("feed_name");
            mCode = getArguments().getString("feed_code");
            mUrl = getArguments().getString("feed_url");
        }

        mFeedReader = new FeedReader(getActivity());
        // Both ids are only queued on msgHandler, so the work they select runs after this method
        // has returned mainView; an id with no matching case is ignored by the handler's default
        // branch.
        sendInitSignal();
         sendPrivateMessage(1302);
        return mainView;
    }
    /**
     * Must run after onCreateView, since the ad view is looked up in mainView; the request is
     * built with one registered test device id.
     */
    public void loadAdsBanner(){
         mAdView = (AdView) mainView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
           .addTestDevice("2D08533C66BCFB84032D5431B167DB69")
        .build();
         mAdView.loadAd(adRequest);
    }

     /**
      * Fetches the next 20-row page after the rows already shown. With mOffset at 0 the first call
      * asks for offset 20 and on success sets mOffset to 20, so the next call asks for 40. An
      * empty or null page leaves mOffset unchanged, so the same offset is tried on the next scroll
      * to the end.
      */
     public void loadMore(){
      isLoadingMore = true;
      new AsyncTask<String, Integer, Integer>() {
            ArrayList<HashMap<String, String>> moreItems = null;
            @Override
            protected Integer doInBackground(String... params) {
                // Nothing is fetched until a load has set mFeedslist; moreItems then stays null
                // and the post-execute step only clears the flag.
                if (mFeedslist != null) {
                   moreItems= mSettings.getFeedGroup(mCode, mCategory, mName, mOffset+20);
                }
                return null;
            }
            protected void onPostExecute(Integer result) {
                if(moreItems != null && ! moreItems.isEmpty()){
                  mOffset+=20;
                  // Rows are appended to the same list object that was handed to the adapter,
                  // which is then only notified, not rebuilt.
                  mFeedslist.addAll(moreItems);
                  if(mAdpter != null){
                  mAdpter.notifyDataSetChanged();
                  }
                }
                isLoadingMore = false;
                super.onPostExecute(result);
            }
        }.execute();
     }

    /**
     * Restarts paging and shows the first page from storage without going to the network; it uses
     * feedListView, which loadFeedList assigns.
     */
    private void reloadChannel() {
        mOffset = 0;
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // This replaces mFeedslist with the first page, restarting paging from there, and
                // rebuilds the adapter, so a changed list layout setting takes effect.
                mFeedslist = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);
                return null;
            }
            protected void onPostExecute(Integer result) {
                mAdpter = mFeedManager.loadSingleChannelFeeds(feedListView, mFeedslist, null);
                if (mAdpter != null) {
                    mAdpter.notifyDataSetChanged();
                }
                // Invalidating makes the list redraw with the rebuilt adapter's rows.
                feedListView.invalidate();
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_channels, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Popup submenu items also arrive here through subMenuItemListener; the superclass result is
     * returned whichever branch ran.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            sendPrivateMessage(201);
        } else if (id == R.id.action_search) {
            launchFeedFinder();
        } else if (id == R.id.action_list_layout) {
            // The setting is written and the list reloaded only when the layout differs, so
            // choosing the current layout again does nothing.
            if (mSettings.getFeedListLayout() != R.layout.list_feed) {
                mSettings.setFeedListLayout(R.layout.list_feed);
                sendReloadSignal();
            }
        } else if (id == R.id.action_box_layout) {
            if (mSettings.getFeedListLayout() != R.layout.novo_feed) {
                mSettings.setFeedListLayout(R.layout.novo_feed);
                sendReloadSignal();
            }
        } else if (id == R.id.action_submenu) {
            // The popup is anchored on the action's view, looked up in the activity rather than in
            // mainView.
            submenu(getActivity().findViewById(R.id.action_submenu));
        } else if (id == R.id.action_share) {
        	// The share text is built from string resources: the store text, then " -", the app
        	// name, "- " and the platform text.
        	mBoadUtils.shareGeneric(getActivity(), Config.APP_LINK, 
        			getString(R.string.share_app_store_text)+
				" -"+ getString(R.string.app_name) +"- "+getString(R.string.for_android),
        			getString(R.string.share_app_text));
        }
        return super.onOptionsItemSelected(item);
    }

    //Force Display options submenu
    private void submenu(View v) {
        mBoadUtils.showSectionMenu(v, R.menu.single_channels_submenu, subMenuItemListener);
    }
/**
 * Forwards popup items to onOptionsItemSelected so they go through the same id checks, and reports
 * every click as consumed.
 */
PopupMenu.OnMenuItemClickListener subMenuItemListener =
        new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }

        };


    /**
     * Opens the feed selection screen for the local country code with an empty category, sliding
     * it in from the right.
     */
    private void launchFeedFinder(){
        Bundle args = new Bundle();
        args.putString("code", Config.LOCAL_CODE);
        args.putString("category","");
        Intent intent = new Intent();
        intent.setClass(getActivity(), FeedSelectionActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

    }

    private void sendInitSignal(){
        sendPrivateMessage(509);
    }

    private void sendReloadSignal(){
        sendPrivateMessage(510);
    }
    /**
     * Wraps the id in the message's data bundle under MSG_ID, the key handleMessage reads it back
     * from.
     */
    private void sendPrivateMessage(int msg_id){
      Message msg = msgHandler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("MSG_ID", msg_id);
      msg.setData(b);
      msgHandler.sendMessage(msg);
    }
    //Message Handler for internal communication
     final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message without MSG_ID reads as 0; ids matching none of the constants fall to the
            // default case and are ignored.
            int msg_id = msg.getData().getInt("MSG_ID");
            switch (msg_id) {
                case Messages.MSG_LOAD_CHANNEL:
                    loadFeedList(false);
                    break;
                case Messages.MSG_RELOAD_CHANNEL:
                    reloadChannel();
                    break;
                case Messages.MSG_UPDATE_SINGLE_FEED:
                    loadFeedList(true);
                    break;
		 case Messages.MSG_LOAD_LOAD_ADDS:
                    loadAdsBanner();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The show and hide helpers check for null because these views are set only once onCreateView
     * has run.
     */
    public void showLoadingChannel(){
        if(loadingBox != null){
            loadingBox.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingChannel(){
        if(loadingBox != null){
            loadingBox.setVisibility(View.GONE);
        }
    }

    public void showChannelProgressbar(){
        if(mChannelProgressbar != null){
            mChannelProgressbar.setVisibility(View.VISIBLE);
        }
    }
    public void hideChannelProgressbar(){
        if(mChannelProgressbar != null){
            mChannelProgressbar.setVisibility(View.GONE);
        }
    }
    public void showEmptyChannel(){
        if(mEmptyTxt != null){
            mEmptyTxt.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Unless forceUpdate is set, reads the current page from storage; if that is empty, or
     * forceUpdate is set, downloads the feed, stores the new entries and rereads the page before
     * the list is rebuilt on the UI thread.
     */
    public void loadFeedList(boolean forceUpdate) {
        feedListView = (ListView) mainView.findViewById(R.id.single_feeds_list);
        // This method runs on every load and forced update, so the footer is added only when none
        // is present, keeping footers from stacking.
        if(feedListView.getFooterViewsCount() == 0){
            //Add footer to manually update channel
            View footerView = mInflater.inflate(R.layout.footer_singlefeed, null, false);
            Button footerViewButton = (Button) footerView.findViewById(R.id.btnUpdate);
            footerViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPrivateMessage(201);
                }
            });
            feedListView.addFooterView(footerView);
        }

        // The full loading box is shown when nothing is on screen yet, otherwise the smaller
        // progress bar over the existing rows.
        if(mFeedslist != null && !mFeedslist.isEmpty()){
            showChannelProgressbar();
        }else{
            showLoadingChannel();
        }
        new AsyncTask<String, Integer, Integer>() {
            ArrayList<HashMap<String, String>> articles = null;
            boolean feed_added = false;
            MutableInt status;
            boolean ignoreDb = false;
            CountryFeed mChannel;

            @Override
            protected Integer doInBackground(String... params) {
                Integer rowId = null;
                if(! forceUpdate){
                    // Reads the page at the current mOffset, which is 0 until loadMore advances
                    // it.
                    mFeedslist = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);
                }
                if (mFeedslist == null || mFeedslist.isEmpty() || forceUpdate) {
                        mChannel = new CountryFeed(mCode, mCategory);
                        mChannel.setUrl(mUrl);
                        mChannel.setName(mName);
                        status = new MutableInt(0);
                        // status is passed in for the reader to fill; it is not read afterwards.
                        articles = (ArrayList) mFeedReader.read(mUrl, mName, null, "EAEAE071230", status);
                        if (articles != null && !articles.isEmpty()) {
                            if(ignoreDb == true){
                                feed_added = true;
                                rowId = 0;
                            }else{
                            FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);
                        //Check if database contain articles
                        if(db_articles != null && ! db_articles.isEmpty()){
                            // Reversed so that the last fetched entry is stored first.
                            Collections.reverse(articles);
                            for(final HashMap<String, String> entry : articles){
                                // Entries db_articles already contains are skipped; the rest are
                                // added to it and pushed to storage one at a time.
                                if( ! db_articles.contains(entry)){
                                 feed_added = db_articles.add(entry);
                                 feed_added = mSettings.pushSingleFeed(mCode, mCategory, mName, entry)!= 0L;
                                 feed_added = true;
                            }
                        }
                        }else{
                        // With nothing stored yet, the whole download is written in one call.
                        mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
                        feed_added = true;
                        }
                        if (feed_added) {
                            //New entries were stored, reload the feed from the database
                            mFeedslist = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);

                        }
                      //Remember when the channel was last updated
                       Date update = new Date();
                       // Reached only after a non-empty download, so a failed or empty fetch
                       // leaves the last update time unchanged.
                       mSettings.setChannelLastUpdate(mChannel, update);  
                 }
                }
                }
                return rowId;
            }

            // Runs on the UI thread after the background step, whichever path that step took.
            protected void onPostExecute(Integer result) {
                hideLoadingChannel();
                hideChannelProgressbar();
                if (mFeedslist != null && ! mFeedslist.isEmpty()) {
                    if (mEmptyTxt != null) {
                        mEmptyTxt.setVisibility(View.GONE);
                    }
                    // A new adapter is built on every load, replacing the one loadMore notifies.
                    mAdpter = mFeedManager.loadSingleChannelFeeds(feedListView, mFeedslist, null);
                    mAdpter.notifyDataSetChanged();
                 feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Positions at or past the row count belong to the footer: with 20 rows
                        // the footer sits at position 20 and is ignored here.
                        if (position >= mFeedslist.size()) {
                            return;
                        }
                        HashMap<String, String> entry = mFeedslist.get(position);
                        if (entry != null) {
                            Bundle b = new Bundle();
                            b.putString("category", mCategory);
                            b.putString("code", mCode);
                            b.putString("name", mName);
                             // The tapped row is passed as a Serializable map, with its position
                             // stored under both position and offset.
                             b.putSerializable("feed_entry", entry);
                             b.putInt("position", position);
                             b.putInt("offset", position);
                             Intent intent = new Intent();
                             intent.setClass(getActivity(), FeedActivity.class);
                             intent.putExtras(b);
                             startActivity(intent);
                             getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });
                // The scroll listener is created only once, however many times the list is
                // loaded, and attached to the current list view each time.
                if(mOnScrollLintener == null){
                mOnScrollLintener = new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) { 

                        // Example: with firstVisibleItem 5 and 6 visible items out of 11,
                        // lastInScreen is 11, equal to totalItemCount, so the next page is
                        // requested. totalItemCount counts the footer, so this fires once the
                        // footer comes into view.
                        final int lastInScreen = firstVisibleItem + visibleItemCount;
                      synchronized (isLoadingMore) {
                        // The isLoadingMore check stops the repeated scroll callbacks from
                        // starting another page while one is still running.
                        if (lastInScreen == totalItemCount && (!isLoadingMore)) {
                          loadMore();
                         }
                       }
                    }

                };
            }
                feedListView.setOnScrollListener(mOnScrollLintener);
            super.onPostExecute(result);
        }else{
         // Shown only when the list is still empty after the load; the loading views were already
         // hidden above.
         showEmptyChannel();
  }

}
    }.execute();
}
AbsListView.OnScrollListener mOnScrollLintener = null;
    /**
     * Each time the fragment is shown again, paging restarts and the first page is reread from
     * storage.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadChannel();
        }
    }

    /**
     * Writes the same keys newInstance puts in the arguments, so either bundle can restore the
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("feed_name", mName);
        outState.putString("channel_category", mCategory);
        outState.putString("feed_code", mCode);
        outState.putString("feed_url", mUrl);
    }

    /**
     * Reports no scrolling whatever the list's state.
     */
    @Override
    public boolean isChannelListScrolling() {
        return false;
    }

    @Override
    public String getCategory() {
        return mCategory;
    }

    @Override
    public void setCategory(String category) {

    }

    /**
     * Only the code can be set from outside; setCategory ignores its argument.
     */
    @Override
    public void setCode(String code) {
        mCode = code;

    }

    @Override
    public void updateLaunchCount() {

    }

    /**
     * Other code holding this handler can post the same message ids this fragment posts to itself.
     */
    @Override
    public Handler getHandler() {
        return msgHandler;
    }

    /**
     * Returns null without using its arguments; this fragment builds its list in loadFeedList
     * instead.
     */
    @Override
    public RelativeLayout addFeedListToBoard(ChannelHolder holder, ArrayList<HashMap<String, String>> feedList, String feedName, String channelLink, String category, boolean is_scrolling) {
        return null;
    }
}
