/*
 * Shows a news board: a vertical ListView of channel sections, each holding a horizontal list of
 * articles, plus a headline header at the top. Loading starts in onCreateView, which queues
 * MSG_LAUNCH_CATEGORY at the front of msgHandler. CategoryLauncherAsync then reads channel groups
 * from Settings in the background, and loadLocaleChannels copies them into categoriesOnBoard and
 * sets a ChannelListAdapter that receives this fragment as its FeedBoard. addFeedListToBoard
 * builds one container per channel and records it in boardListView and feedSectionViewList.
 * Downloads run in SingleFeedReaderAsync, which merges new articles into Settings storage and
 * rebinds the section; most steps are routed through msgHandler messages keyed by "MSG_ID".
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
import android.util.Log;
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

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.SettingsActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.ChannelListAdapter;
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
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.ocpsoft.prettytime.PrettyTime;

public class ChannelsFragment extends Fragment implements FeedBoard {
    private static final String TAG = ChannelsFragment.class.getName();
    public static ProgressDialog progressDialog;
    /**
     * Names of channels whose download is in progress. The list is static, so every instance of
     * this fragment shares it. A name is added in onPreExecute and removed in onPostExecute.
     * The handler checks it to skip duplicate reads.
     */
    static ArrayList<String> ChannelInDownload = new ArrayList<>();
    ProgressBar loadingRadio;
    FeedBoardUtils mBoadUtils;
    BaseAdapter mChannelsAdapter;
    ListView mListView;
    /**
     * Touch listeners built by FeedBoardUtils in onCreateView; otL is attached to every horizontal
     * article list this fragment creates or rebinds.
     */
    View.OnTouchListener otL, otB;
    /**
     * Loaded from assets in onCreateView; the style of tf_bold is used for the title span in the
     * headline cell.
     */
    Typeface tf;
    Typeface tf_bold;
    /**
     * Recreated in onCreateView and again in launchSingleStreamLecture; each SingleFeedReaderAsync
     * builds its own reader instead.
     */
    FeedReader mFeedReader;
    private Context mContext;
    private View rootView;
    private String mCategory = "news"; // Category to display on child fragments
    /**
     * Default channel code; onCreate replaces it with the "feed_code" argument, and onCreateView
     * with the saved value when state is restored.
     */
    private String mCode = Config.LOCAL_CODE.toLowerCase();
    private String mName = "";
    /**
     * Home-board channel rows from getHomeBoardFeed, refilled on every launchFeedLecture call;
     * each row carries "url", "name", "category", "hash" and "lastUpdate".
     */
    ArrayList<HashMap<String, Object>> mFeedList = null;

    /**
     * Saved in onCreateView; createListContainer inflates through mInflater, so section containers
     * can only be built after the view has been created.
     */
    LayoutInflater mInflater = null;
    ViewGroup mContainer = null;

    /**
     * Recreated in onCreateView and in onResume, so it always wraps the currently attached
     * activity.
     */
    Settings mSettings = null;

    /**
     * loadingView is also the ListView's empty view, so it shows while the board adapter has no
     * rows; emptyView is shown only through showEmptyView.
     */
    View loadingView = null;
    View emptyView = null;

    feedReaderAsync as_feed_reader = null;

    /**
     * Adapter of the horizontal list the user last tapped, set by ListItemClickListener before
     * FeedActivity starts.
     */
    BaseAdapter lastAdapter = null;

    boolean headLineAdded = false;
    /**
     * Mirrors the last onHiddenChanged value; onResume skips the board reload while the fragment
     * is hidden.
     */
    boolean isHidden = false;
    /**
     * True while the vertical board is flinging or touch-scrolling and false once it is idle;
     * reported to the adapter through isChannelListScrolling.
     */
    boolean isScrolling = false;
    /*
        popop menu for section
     */
    CountryFeed selectedSectionMenuFeed = null;
    /**
     * Category passed to the most recent addFeedListToBoard call.
     */
    String currentListCategory = null;
    /**
     * Flipped by the separator menu action; addFeedListToBoard reads it each time it builds a
     * section header to set that header's visibility.
     */
    boolean hideSeparator = false;
    /**
     * Rows backing the board adapter, one map per channel with at least "name" and "feeds". A new
     * list is made in each onCreateView and later mutated in place, so an adapter holding this
     * reference sees the changes after a notify.
     */
    ArrayList<HashMap<String, Object>> categoriesOnBoard = null;
    /**
     * Channel records from Settings.getChannels, reloaded by CategoryLauncherAsync and after a
     * download adds articles; addFeedListToBoard asks Settings whether a channel in this list is
     * due for an update.
     */
    List<CountryFeed> channelsList = null;
    /**
     * headerView is the headline container detached from headerViewRoot and added as the ListView
     * header; loadHeaderFeeds hides both when no headline is found.
     */
    View headerView = null;
    View headerViewRoot = null;
    /**
     * Created in the background step of loadHeaderFeeds; loadFeedInHeaderCell uses it for the
     * favicon, so it must be set before that method gets a feed with a link.
     */
    ImageLoader mImageLoader = null;
    /**
     * Counts onHiddenChanged calls; the header is reloaded on a show only once the count is above
     * zero.
     */
    int mLaunchCount = 0;
    HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<>();
    ArrayList<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<HashMap<String, Object>>();
    /**
     * Channel name to section row layout (the ChannelHolder root), registered by
     * addFeedListToBoard. Progress, empty-view and counter updates look the row up here; a missing
     * name yields null. Insertion order is kept, and the map size gives the position of a new
     * section.
     */
    LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap<>();
    /**
     * Each value's tag is the ChannelListHolder made by createListContainer; entries are added by
     * addFeedListToBoard or updateNumberOfFeedSections and are not removed in this class.
     */
    HashMap<String, RelativeLayout> boardListView = new HashMap<>(); // map section to listview
    ArrayList<HashMap<String, String>> mArticlesList = null;

    feedReaderAsync fra = null;
    SimpleAdapter mListViewAdapter = null;
    ImageView imBuffer = null;
    View markerView = null;
    /**
     * Channel groups for the current code and category. They are saved in onSaveInstanceState and
     * restored in onCreate, and CategoryLauncherAsync skips the storage read while this list is
     * non-empty.
     */
    ArrayList<HashMap<String, Object>> localeFeedGroups = null;
    /**
     * Forwards submenu picks to onOptionsItemSelected, so submenu items share the action bar's
     * handling.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };

    /**
     * Acts on the channel chosen by sectionMenuListener and ignores clicks when none was resolved.
     * Mark read or unread writes to Settings and then reloads that section's articles from storage
     * through refreshSection; delete removes the channel from Settings and then drops its row from
     * categoriesOnBoard.
     */
    PopupMenu.OnMenuItemClickListener sectionMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (selectedSectionMenuFeed != null) {
                // handle click here
                int id = item.getItemId();
                if (id == R.id.sm_mark_as_read) {
                    mSettings.markAllAsRead(selectedSectionMenuFeed);
                    refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
                } else if (id == R.id.sm_mark_as_unread) {
                    mSettings.markAllAsUnRead(selectedSectionMenuFeed);
                    refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
                } else if (id == R.id.sm_share) {
                    // Shares the channel URL, with share text built from the channel name and
                    // string resources.
                    mBoadUtils.shareGeneric(getActivity(),
                            selectedSectionMenuFeed.getUrl(),
                            "\u00ef\u00bf\u00bd" + selectedSectionMenuFeed.getName() + "\u00ef\u00bf\u00bd " + getString(R.string.feed_link),
                            getString(R.string.share_using_text));
                } else if (id == R.id.sm_delete) {
                    mSettings.deleteCountry(selectedSectionMenuFeed);
                    removeFeedListViewFromBoard(selectedSectionMenuFeed.getName());
                }
            }
            return true;
        }
    };
    /**
     * Central dispatcher for board work. It is built with the no-argument Handler constructor, so
     * it runs on the looper of the thread that constructs the fragment, and background tasks post
     * here to touch views. Every field is read from the message bundle up front; keys a message
     * lacks come back as null strings or 0.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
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
                case Messages.MSG_LAUNCH_FEED_CATEGORY: // launch feed category
                    Log.d(TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
                    launchCategory();
                    break;
                case Messages.MSG_UPDATE_SINGLE_FEED: // update single feed
                    // An update only skips a channel already registered in ChannelInDownload;
                    // unlike the read and add cases, it does not add a placeholder row to the
                    // board.
                    if (!ChannelInDownload.contains(name)) {
                        // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                        // pool executor is used to let several channels download in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
                        }
                    } else {
                        Log.d(TAG, "msgHandler : MSG_UPDATE_SINGLE_FEED: Skip: " + name);
                    }
                    break;
                case Messages.MSG_READ_SINGLE_FEED: // read single feed
                    // A read needs a name, URL and category. The channel gets an empty placeholder
                    // row on the board first, so the section shows before its download finishes,
                    // and the board is then refreshed.
                    if (!ChannelInDownload.contains(name) && name != null && url != null && cat != null) {
                        Log.d(TAG, "msgHandler : MSG_READ_SINGLE_FEED " + name);
                        mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
                        }
                        Log.d(TAG, "msgHandler : categoriesOnBoard" + categoriesOnBoard.toString());
                        refreshBoard();
                    }
                    break;
                // An empty-section message is handled exactly like adding a new feed.
                case Messages.MSG_ADD_EMPTY_SECTION: // feed list empty
                case Messages.MSG_ADD_NEW_FEED: // add new feed
                    if (!ChannelInDownload.contains(name) && name != null && url != null && cat != null) {
                        Log.d(TAG, "msgHandler : MSG_ADD_NEW_FEED " + name);
                        mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
                        // The cast expects either null or the ChannelListAdapter made by
                        // getChannelListAdapter; when no adapter exists yet, one is built over
                        // categoriesOnBoard and attached here, so the following refreshBoard has
                        // an adapter to notify.
                        ChannelListAdapter adapter = (ChannelListAdapter) mChannelsAdapter;
                        if (adapter == null) {
                            mChannelsAdapter = getChannelListAdapter(mListView, categoriesOnBoard);
                            Log.d(TAG, " mChannelsAdapter " + mChannelsAdapter);
                            mListView.setAdapter(mChannelsAdapter);
                        } else {
                            adapter.setChannelsList(categoriesOnBoard);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
                        }
                        Log.d(TAG, "msgHandler : categoriesOnBoard" + categoriesOnBoard.toString());
                        refreshBoard();
                    }
                    break;
                // The initial refresh goes through the same queued category launch as
                // MSG_LAUNCH_FEED_CATEGORY.
                case Messages.MSG_REFRESH_LIST_INITIAL: // refresh list initial
                    Log.d(TAG, "MSG_REFRESH_LIST_INITIAL");
                    launchCategory();
                    break;
                case Messages.MSG_REFRESH_LIST: // refresh list
                    Log.d(TAG, "MSG_REFRESH_LIST");
                    refreshLocaleChannels();
                    break;
                case Messages.MSG_INVALIDATE_LIST: // refresh board
                    refreshBoard();
                    break;
                case Messages.MSG_GET_NEXT_HOME_CANDIDATE: // load home next candidate
                    getHomeNextCandidate(name, cat);
                    break;
                // A paging request needs a non-empty code and category and a name;
                // AppendFeedListAsync replaces feed_offset with the size of the section's current
                // list before querying.
                case Messages.MSG_LIST_AT_END: // append feed list
                    if (code != null && cat != null && name != null && !code.equals("") && !cat.equals("")) {
                        new AppendFeedListAsync(code, cat, name, offset).execute();
                    }
                    break;
                case Messages.MSG_REMOVE_FROM_LIST: // remove empty layout
                    if (name != null) {
                        removeFeedListViewFromBoard(name, true);
                    }
                    break;
                case Messages.MSG_SHOW_FEED_EMPTY: // show empty feed list
                    showEmptyView();
                    break;
                // Hides the spinner in the section header of the named channel, looked up in
                // feedSectionViewList.
                case Messages.MSG_HIDE_FEED_LOADER: // hide section loading
                    if (name != null) {
                        mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(name), name);
                    }
                    break;
                // The actual channel load: groups are read off the main thread, and the board is
                // built in the task's onPostExecute.
                case Messages.MSG_LAUNCH_CATEGORY: // launch category
                    Log.d(TAG, "msgHandler: MSG_LAUNCH_CATEGORY");
                    new CategoryLauncherAsync().execute();
                    break;
                case Messages.MSG_LOAD_LOCAL_GROUP: // load local group
                    Log.d(TAG, "msgHandler: MSG_LOAD_LOCAL_GROUP");
                    loadLocaleChannels();
                    break;
                case Messages.MSG_LAUNCH_HEADER_FEED: // load feed header
                    loadHeaderFeeds();
                    break;
                // feed_position arrives as a string and is parsed in updateReadFeedInSection, so
                // it must hold a decimal integer.
                case Messages.MSG_SHOW_AS_READ: // mark as read
                    updateReadFeedInSection(name, position);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Tracks the board's scroll state. When scrolling stops, the board adapter is notified if any
     * visible row's section has not failed, which re-binds the visible rows now that isScrolling
     * is false; addFeedListToBoard then replaces the placeholders it made during the scroll.
     */
    AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    isScrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    isScrolling = false;
                    int count = absListView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = absListView.getChildAt(i);
                        // Rows without a ChannelHolder tag, such as the header and footer, are
                        // skipped.
                        ChannelHolder holder = (ChannelHolder) v.getTag();
                        if (holder != null) {
                            RelativeLayout layout = holder.listviewContainer;
                            if (layout != null) {
                                ChannelListHolder lholder = getListContainerHolder(layout);
                                boolean updateFailed = lholder.updateFailed;
                                if (!updateFailed) {
                                    mChannelsAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    isScrolling = true;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * Expects the clicked button's tag to hold the channel name. The channel record is resolved
     * for the current code, and the section menu opens only when a record is found.
     */
    View.OnClickListener sectionMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String channelName = (String) v.getTag();
            if (channelName != null) {
                selectedSectionMenuFeed = mSettings.getChannelByName(mCode, channelName);
                if (selectedSectionMenuFeed != null) {
                    mBoadUtils.showSectionMenu(v, R.menu.section_menu, sectionMenuItemListener);
                }
            }
        }
    };
    /**
     * Posts MSG_UPDATE_SINGLE_FEED instead of starting a download directly, so a channel already
     * downloading is skipped by the handler.
     */
    View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String channelName = (String) v.getTag();
            if (channelName != null) {
                CountryFeed cfeed = mSettings.getChannelByName(mCode, channelName);
                if (cfeed != null) {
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
     * setRetainInstance keeps this instance, with rootView and the loaded groups, across
     * configuration changes. Arguments override the default code, category and name, and restored
     * localeFeedGroups let CategoryLauncherAsync skip the storage read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Log.d(TAG, "onCreate");
        // get params
        if (getArguments() != null) {
            // Bundle.getString returns null for a key the arguments lack, so absent keys overwrite
            // the defaults with null.
            mCategory = getArguments().getString("feed_category");
            mCode = getArguments().getString("feed_code");
            mName = getArguments().getString("feed_name");
        }
        if (savedInstanceState != null) {
            localeFeedGroups = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("localeFeedGroups");
        }
    }

    /**
     * Re-runs on every view creation of the retained fragment. The inflated root is reused when it
     * already exists, and the header and footer are added only if the list has no header yet, so
     * they are never added twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: PRE ");
        mInflater = inflater;
        mContainer = container;
        mContext = getActivity();

        // Saved state wins over the arguments for code and category.
        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getString("feed_category");
            mCode = savedInstanceState.getString("feed_code");
        }
        mSettings = new Settings(getActivity());
        mBoadUtils = new FeedBoardUtils(getActivity());
        mFeedReader = new FeedReader(getActivity());
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channelslist, container, false);
        }
        loadingView = rootView.findViewById(R.id.loadingBox);
        emptyView = rootView.findViewById(R.id.emptyBox);
        markerView = rootView.findViewById(R.id.page_marker);
        mListView = (ListView) rootView.findViewById(R.id.channels_list);
        if (mListView.getHeaderViewsCount() == 0) {
            headerViewRoot = inflater.inflate(R.layout.header_feedcell, null, false);
            View footerView = inflater.inflate(R.layout.footer_feedcell, null, false);
            headerView = headerViewRoot.findViewById(R.id.headline_container);
            ((ViewGroup) headerViewRoot).removeView(headerView);
            mListView.addHeaderView(headerView);
            mListView.addFooterView(footerView);
        }
        mListView.setEmptyView(loadingView);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Light.ttf");
        tf_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Regular.ttf");

        otL = mBoadUtils.initListviewOntouchListener();
        otB = mBoadUtils.initImageButtonOntouchListener();

        // A fresh list on each view creation; loadLocaleChannels fills it once the groups are
        // loaded.
        categoriesOnBoard = new ArrayList<HashMap<String, Object>>();
        setHasOptionsMenu(true);
        // launchCategory runs in either case; the ad request, the analytics event and the headline
        // flag reset happen only when no groups were restored.
        if (localeFeedGroups != null) {
            launchCategory();
        } else {
            launchCategory();

            // Look up the AdView as a resource and load a request.
            AdView adView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            sendTracker();
            headLineAdded = false;
            Log.d(TAG, "onCreateView: POST ");
        }


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.channel_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shuffle opens ShuffleActivity with this fragment's code and category. The submenu is
     * anchored to the action view found in the activity by item id. Changing the layout toggles
     * the stored setting and restarts through MainActivity.instance. Submenu picks also arrive
     * here through subMenuItemListener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.ic_action_shuffle_dark:
                Bundle bundle = new Bundle();
                bundle.putString("feed_category", getFeedCategory());
                bundle.putString("feed_code", getFeedCode());
                Intent it = new Intent();
                it.setClass(getActivity(), ShuffleActivity.class);
                it.putExtras(bundle);
                startActivity(it);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.action_reload:
                break;
            case R.id.action_search:
                launchFeedFinder();
                break;
            case R.id.action_submenu:
                submenu(getActivity().findViewById(R.id.action_submenu));
                break;
            case R.id.action_share:
                mBoadUtils.shareGeneric(getActivity(),
                        Config.APP_LINK,
                        getString(R.string.share_app_store_text) + " \u00ef\u00bf\u00bd" + getString(R.string.app_name) + "\u00ef\u00bf\u00bd " + getString(R.string.for_android),
                        getString(R.string.share_app_text));
                break;
            case R.id.action_settings:
                launchSettings();
                break;
            case R.id.action_toggle_separator:
                toggleSectionSeparators();
                break;
            case R.id.action_change_layout:
                mSettings.toogleAppLayout();
                MainActivity.instance.restartApplication();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one analytics event per call: category "Home", action set to the channel code, label
     * set to the fragment name.
     */
    private void sendTracker() {
        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Home")
                .setLabel(mName)
                .setAction(mCode)
                .build());
    }

    private void submenu(View v) {
        mBoadUtils.showSectionMenu(v, R.menu.channels_submenu, subMenuItemListener);
    }

    /**
     * Opens the feed selection screen for Config.LOCAL_CODE with an empty category, whatever code
     * this fragment shows.
     */
    private void launchFeedFinder() {
        Bundle bundle = new Bundle();
        bundle.putString("code", Config.LOCAL_CODE);
        bundle.putString("category", "");
        Intent intent = new Intent();
        intent.setClass(getActivity(), FeedSelectionActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Opens settings for Config.LOCAL_CODE under the "settings" category.
     */
    private void launchSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("feed_code", Config.LOCAL_CODE);
        bundle.putString("feed_category", "settings");
        Intent intent = new Intent();
        intent.setClass(getActivity(), SettingsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Null-checks the name and delegates to the one-argument overload.
     */
    void removeFeedListViewFromBoard(String channelName, boolean force) {
        if (channelName != null) {
            removeFeedListViewFromBoard(channelName);
        }
    }

    /**
     * The background step does nothing; the launch message is posted from onPostExecute on the
     * main thread, and only while the fragment is still attached.
     */
    public void sendInitSignal() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isAdded()) {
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
     * Reloads the headline cell. The left cell is hidden before the load. The image loader is
     * created and the headline fetched for the current code and category in the background. A
     * non-empty headline is then bound and shown at wrap-content width with zero weight; otherwise
     * the whole header is hidden.
     */
    private void loadHeaderFeeds() {
        new AsyncTask<Void, Void, Void>() {
            HashMap<String, String> headline_data_1 = null;

            @Override
            protected Void doInBackground(Void... params) {
                mImageLoader = new ImageLoader(mContext);
                headline_data_1 = mBoadUtils.getHeadlineFeed(mCode, mCategory, null);
                return null;
            }

            @Override
            protected void onPreExecute() {
                headerView.findViewById(R.id.headline_left).setVisibility(View.GONE);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void result) {
                View left_view_container = headerView.findViewById(R.id.container_left);
                View left_view = headerView.findViewById(R.id.headline_left);

                if (headline_data_1 != null && !headline_data_1.isEmpty()) {
                    Log.d(TAG, "headline_data_1: " + headline_data_1.toString());
                    loadFeedInHeaderCell(left_view, headline_data_1);
                    left_view.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 0;
                    left_view_container.setLayoutParams(params);
                } else {
                    headerViewRoot.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    left_view.setVisibility(View.GONE);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Binds one headline map to a header cell, reading the keys "image" (a file path), "name",
     * "link", "pubdate", "title" and "description". The method returns without changes for a null
     * root or an empty map. "title" must be present, since it is trimmed unconditionally.
     */
    public void loadFeedInHeaderCell(View root, final HashMap<String, String> feed) {
        if (root == null || feed.isEmpty()) {
            return;
        }
        ImageButton imageBt = (ImageButton) root.findViewById(R.id.headline_image);
        TextView headline_text = (TextView) root.findViewById(R.id.headline_title);
        TextView date_text = (TextView) root.findViewById(R.id.date);
        ImageView fav_icon = (ImageView) root.findViewById(R.id.favIcon);

        String hl_img = feed.get("image");
        final String name = feed.get("name");
        final String link = feed.get("link");
        // decodeFile yields null when the file cannot be decoded; that null later switches the
        // cell to its text-only layout.
        Bitmap bmp = BitmapFactory.decodeFile(hl_img);
        if (bmp != null) {
            imageBt.setImageBitmap(bmp);
            imageBt.setVisibility(View.VISIBLE);
        }
        // pretty time
        PrettyTime ptime = new PrettyTime();

        final String pubDate = feed.get("pubdate");
        if (pubDate != null && !pubDate.equals("")) {
            // If the date cannot be parsed, the raw pubdate text is shown; otherwise PrettyTime
            // turns it into a relative phrase.
            Date odate = DateParser.parseDate(pubDate);
            String newtime = pubDate;
            if (odate != null) {
                newtime = ptime.format(odate);
            }

            date_text.setText(newtime);
        }

        if (link != null && !link.equals("")) {

            final String t = feed.get("image");
            if (fav_icon != null) {
                // The favicon view is tagged with a hash of the link before the loader is asked to
                // display it, which lets the loader match the result to the view.
                String tag = Utils.getFaviconUrlHash(link);
                fav_icon.setTag(tag);
                mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link), fav_icon, tag);
            }
        }
        // Tapping the headline image opens FeedActivity at position 0 with this headline as the
        // entry and no feed list.
        imageBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("code", mCode);
                b.putString("category", mCategory);
                b.putString("name", name);
                b.putSerializable("feed_entry", feed);
                b.putInt("position", 0);
                Intent intent = new Intent();
                intent.setClass(getActivity(), FeedActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // With no image, the cell becomes a text-only card: the image button is hidden, a
        // separator is shown, and the title area gets dark text, small type and room for ten
        // lines.
        if (bmp == null) {
            // change  layout
            RelativeLayout content = (RelativeLayout) root.findViewById(R.id.context);
            RelativeLayout source_content = (RelativeLayout) root.findViewById(R.id.source_content);

            content.setBackgroundColor(Color.parseColor("#f4f4f4"));
            source_content.setBackgroundColor(Color.WHITE);

            content.setGravity(Gravity.TOP);
            View sep = root.findViewById(R.id.separator);
            sep.setVisibility(View.VISIBLE);
            imageBt.setVisibility(View.GONE);
            headline_text.setTextColor(Color.parseColor("#000000"));
            headline_text.setBackgroundColor(Color.WHITE);
            date_text.setTextColor(Color.parseColor("#6a6a6a"));
            headline_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            headline_text.setLines(10);
            headline_text.setMaxLines(10);
        }

        // Title and description are stripped of HTML with Jsoup and joined as a bold title, a
        // period, two line breaks and the description; a missing description becomes an empty
        // string.
        String title = Jsoup.parse(feed.get("title").trim()).text();
        String desc = feed.get("description");
        if (desc == null) {
            desc = "";
        }
        desc = Jsoup.parse(desc.trim()).text();

        String hl_text = new StringBuilder().append("<b>").append(title).append("</b>.<br><br>").append(desc).toString();
        headline_text.setText(Html.fromHtml(hl_text));
        // The spans cover offsets 0 to the title length, relying on the rendered text starting
        // with the title. For a title "Rain" and description "Heavy", the rendered text is "Rain."
        // plus two newlines and "Heavy", and the spans cover "Rain".
        SpannableString spannablecontent = new SpannableString(headline_text.getText());
        spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0, title.length(), 0);
        spannablecontent.setSpan(new RelativeSizeSpan(1.1f), 0, title.length(), 0);
        headline_text.setText(spannablecontent);
    }

    /**
     * Posted at the front of the queue, so the category load runs before any messages already
     * waiting.
     */
    public void launchCategory() {
        Message msg = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", Messages.MSG_LAUNCH_CATEGORY);
        msg.setData(b);
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Also posted at the front of the queue, ahead of waiting messages.
     */
    public void launchFeedHeader() {
        Message msg = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", Messages.MSG_LAUNCH_HEADER_FEED);
        msg.setData(b);
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Reloads the board only when visible and when Settings asks for it. The flag is cleared
     * first, so one request produces one reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden) {
            Log.d(TAG, "onResume: " + mCode);
            mSettings = new Settings(getActivity());
            if (mSettings.shouldReloadFeedBoard()) {
                mSettings.setReloadFeedBoard(false);
                clearFeedBord();
                loadFeedSectionOnRootLayout();
            }
        }
    }

    /*
     * Hide fragment
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged hidden:" + hidden);
        isHidden = hidden;
        if (mLaunchCount > 0 && !hidden) {
            loadHeaderFeeds();
        }
        updateLaunchCount();
    }

    /**
     * The groups are saved only when non-empty; onCreate reads them back, and onCreateView reads
     * back the code and category.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
            outState.putSerializable("localeFeedGroups", localeFeedGroups);
        }
        outState.putString("feed_code", mCode);
        outState.putString("feed_category", mCategory);
        outState.putString("feed_name", mName);
    }

    /**
     * Appends the loaded groups to categoriesOnBoard rather than replacing them, then attaches a
     * new ChannelListAdapter whenever the board has rows, which also installs the scroll listener.
     * Nothing happens if no groups are loaded.
     */
    private void loadLocaleChannels() {
        if (localeFeedGroups == null || localeFeedGroups.isEmpty()) {
            return;
        }
        Log.d(TAG, "loadLocaleChannels: addFeedListToBoard PRE");
        for (HashMap<String, Object> entry : localeFeedGroups) {
            categoriesOnBoard.add(entry);
        }
        if (!categoriesOnBoard.isEmpty()) {
            mChannelsAdapter = getChannelListAdapter(mListView, categoriesOnBoard);
            Log.d(TAG, " mChannelsAdapter " + mChannelsAdapter);
            mListView.setAdapter(mChannelsAdapter);
        }
    }

    /**
     * Reloads the groups, including empty ones, replaces the board rows in place and notifies the
     * board. Groups with articles push their lists into the adapters of sections that already have
     * a container; finally every section adapter is notified. If the reload yields nothing, the
     * board is left as it was.
     */
    private void refreshLocaleChannels() {
        localeFeedGroups = mSettings.getHomeFeedGroupWithEmpty(mCode);
        if (localeFeedGroups == null || localeFeedGroups.isEmpty()) {
            return;
        }
        categoriesOnBoard.clear();
        categoriesOnBoard.addAll(localeFeedGroups);
        if (mChannelsAdapter != null) {
            mChannelsAdapter.notifyDataSetChanged();
        }
        ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(mCode);
        Log.d(TAG, "loadLocaleFeedGroups: addFeedListToBoard PRE");
        for (String filter : active_categorry) {
            for (HashMap<String, Object> entry : localeFeedGroups) {
                String name = (String) entry.get("name");
                // Each group must carry a non-null "feeds" list, since it is checked with isEmpty.
                ArrayList<HashMap<String, String>> feeds = (ArrayList<HashMap<String, String>>) entry.get("feeds");

                if (!feeds.isEmpty() && boardListView.containsKey(name)) {
                    RelativeLayout listContainer = boardListView.get(name);
                    if (listContainer != null) {
                        HorizontalListView listview = getListContainerHolder(listContainer).listview;
                        ((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(feeds);
                        ((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
                        listview.invalidate();
                    }
                }
            }
        }
        updateChannelInSections();
    }

    /**
     * Notifies every registered section's adapter and redraws its list; containers or list views
     * that are null are skipped.
     */
    private void updateChannelInSections() {

        for (Map.Entry<String, RelativeLayout> entry : boardListView.entrySet()) {
            RelativeLayout listContainer = entry.getValue();
            if (listContainer != null) {
                Log.d(TAG, "********  update " + entry.getKey() + " **********");
                if (getListContainerHolder(listContainer).listview != null) {
                    ((BaseAdapter) getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
                    getListContainerHolder(listContainer).listview.invalidate();
                }
            }
        }
    }

    /**
     * Returns null for a channel with no container. Otherwise the adapter is cast to
     * ChannelsListAdapter, so it must be one.
     */
    FeedBoardUtils.ChannelsListAdapter getChannelAdapter(String channelName) {
        FeedBoardUtils.ChannelsListAdapter adapter = null;
        if (!boardListView.containsKey(channelName)) {
            return null;
        }
        RelativeLayout listContainer = boardListView.get(channelName);
        HorizontalListView listview = getListContainerHolder(listContainer).listview;
        adapter = (FeedBoardUtils.ChannelsListAdapter) listview.getAdapter();
        return adapter;
    }

    RelativeLayout ChannelContainer(String channelName) {

        if (!boardListView.containsKey(channelName)) {
            return null;
        }
        return boardListView.get(channelName);
    }

    /**
     * Null for a channel with no container; otherwise the horizontal list held in the container's
     * ChannelListHolder.
     */
    HorizontalListView getChannelListView(String channelName) {
        HorizontalListView listview;
        if (!boardListView.containsKey(channelName)) {
            return null;
        }

        RelativeLayout listContainer = boardListView.get(channelName);
        listview = getListContainerHolder(listContainer).listview;
        return listview;
    }

    /**
     * Stores the new articles in the board row whose "name" matches, or prepends a new row when
     * none matches. A null or empty list leaves the board unchanged. Each row must have a non-null
     * "name".
     */
    private void updateLocaleChannels(String channelName, String category, ArrayList<HashMap<String, String>> feeds) {
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        int index = -1;
        for (HashMap<String, Object> channel : categoriesOnBoard) {
            if (channel.get("name").equals(channelName)) {
                index = categoriesOnBoard.indexOf(channel);
                channel.put("feeds", feeds);
            }
        }
        if (index == -1) {
            mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, channelName, category, feeds);
        }
    }

    /**
     * Requires mChannelsAdapter to be set; the add-feed branch of the handler and the board
     * loaders create it before calling here.
     */
    private void refreshBoard() {
        mChannelsAdapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    /**
     * Runs launchFeedLecture in update mode off the main thread, then reloads the sections once
     * the task finishes, if the fragment is still attached.
     */
    public void doUpdate() {
        new feedReaderAsync(true).execute();
    }

    @Override
    public void setCategory(String category) {

    }

    @Override
    public void setCode(String code) {

    }

    @Override
    public Handler getHandler() {
        return msgHandler;
    }

    /**
     * Binds a downloaded list to a channel's section. A missing container is created with a
     * spinner showing, and for an empty list the method stops there after refreshing the board.
     * Otherwise a fresh adapter is attached, the loaders are hidden, the header counter is set to
     * the list size and the board is refreshed. Null lists, names or categories and an empty name
     * are ignored.
     */
    void updateNumberOfFeedSections(ArrayList<HashMap<String, String>> feedList, String channelName, String category, boolean empty) {
        if (feedList == null || channelName == null || category == null || channelName.equals("")) {
            return;
        }

        if (!boardListView.containsKey(channelName)) {
            RelativeLayout listContainer = createListContainer(channelName);
            getListContainerHolder(listContainer).listview.setVisibility(View.GONE);
            getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
            boardListView.put(channelName, listContainer);
            if (feedList.isEmpty()) {
                refreshBoard();
                return;
            }
        }
        RelativeLayout listContainer = boardListView.get(channelName);
        getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
        getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
        HorizontalListView listview = getListContainerHolder(listContainer).listview;
        BaseAdapter feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
        ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setName(channelName);
        ListItemClickListener onItemClickListener = new ListItemClickListener(mCode, category);
        listview.setAdapter(feedListAdapter);
        listview.setVisibility(View.VISIBLE);
        listview.setName(channelName);
        listview.setCode(mCode);
        listview.setCategory(category);
        listview.setOnTouchListener(otL);
        listview.setTag("data_view_" + channelName);
        listview.setOnItemClickListener(onItemClickListener);
        feedListAdapter.notifyDataSetChanged();
        // hide section loader
        mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(channelName), channelName);
        mBoadUtils.hideFeedListLoadingView(feedSectionViewList.get(channelName));
        // set counter
        LinearLayout container_layout = feedSectionViewList.get(channelName);
        if (container_layout != null) {
            mBoadUtils.setFeedSectionFeedCounter(container_layout, channelName, category, feedList.size());
        }
        refreshBoard();
    }

    /**
     * True only when the section's adapter exists and has no items. A container must be registered
     * for the name, since its holder is read without a null check.
     */
    boolean isFeedSectionEmpty(String channelName) {
        RelativeLayout listContainer = boardListView.get(channelName);
        HorizontalListView listview = getListContainerHolder(listContainer).listview;
        BaseAdapter feedListAdapter = (BaseAdapter) listview.getAdapter();
        if (feedListAdapter != null && ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).getCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks the article read in the board data first, so the mark holds even if the section has no
     * container. When the list view exists, its adapter is marked too; an adapter of another type
     * is left unchanged because the ClassCastException is caught.
     */
    private void updateReadFeedInSection(String channelName, String position) {
        int int_pos = Integer.parseInt(position);
        mBoadUtils.markFeedAsRead(categoriesOnBoard, channelName, int_pos);
        RelativeLayout listContainer = boardListView.get(channelName);
        if (listContainer == null || getListContainerHolder(listContainer).listview == null) {
            return;
        }
        try {
            ((FeedBoardUtils.ChannelsListAdapter) getListContainerHolder(listContainer).listview.getAdapter()).markAsRead(int_pos);
            ((BaseAdapter) getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
        } catch (ClassCastException ce) {

        }

        getListContainerHolder(listContainer).listview.invalidate();
    }


    /**
     * Replaces the section adapter's data with the given list rather than appending to it;
     * AppendFeedListAsync passes the old and new articles together. Invalid arguments or an
     * unknown channel are ignored.
     */
    void appendFeedListViewOnBoard(ArrayList<HashMap<String, String>> feedList, String channelName, String category, int position) {
        if (feedList == null || channelName == null || category == null || channelName.equals("")) {
            return;
        }
        FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(channelName);
        if (ad == null) {
            return;
        }
        ad.setData(feedList);
        ad.notifyDataSetChanged();
        if (getChannelListView(channelName) != null) {
            getChannelListView(channelName).invalidate();
        }

    }


    /**
     * Reloads all stored articles for the channel and shows its row. Only sections with a
     * container are touched, and such a channel must also have a row in feedSectionViewList.
     */
    public void refreshSection(String channelName, String category) {
        if (channelName == null || category == null) {
            return;
        }
        ArrayList<HashMap<String, String>> articles = mSettings.getAllFeedGroup(mCode, category, channelName);
        if (boardListView.containsKey(channelName)) {
            feedSectionViewList.get(channelName).setVisibility(View.VISIBLE);
            RelativeLayout listContainer = boardListView.get(channelName);
            HorizontalListView listview = getListContainerHolder(listContainer).listview;
            ((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(articles);
            ((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Linear search by "name" that returns the first matching row, or null for a null list, a null
     * name or no match.
     */
    public HashMap<String, Object> findChannelOnboard(ArrayList<HashMap<String, Object>> boardChannels, String channelName) {
        if (channelName == null || boardChannels == null) {
            return null;
        }
        for (HashMap<String, Object> entry : boardChannels) {
            if (entry.get("name").equals(channelName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Drops only the board row; the channel's container stays in boardListView and
     * feedSectionViewList.
     */
    void removeFeedListViewFromBoard(String channelName) {
        if (channelName == null) {
            return;
        }
        HashMap<String, Object> found = mBoadUtils.findChannelOnboard(categoriesOnBoard, channelName);
        if (found != null) {
            categoriesOnBoard.remove(found);
        }
        refreshBoard();
    }

    /**
     * Clears the empty view as well, so the loading and empty views are never shown together.
     */
    private void hideLoadingView() {
        hideEmptyView();
        loadingView.setVisibility(View.GONE);

    }

    private void showLoadingView() {
        hideEmptyView();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Hides the loading view first, which also clears any earlier empty state, then shows the
     * empty view.
     */
    private void showEmptyView() {
        hideLoadingView();
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads channels for the current code and category. categoriesOnBoard is refilled in place,
     * so an adapter holding the same list sees the change. The board adapter is created if it
     * does not exist yet.
     */
    private void loadFeedSectionOnRootLayout() {
        // The settings call must return a list; it is iterated without a null check.
        localeFeedGroups = mSettings.getChannelsFromCategory(mCode, mCategory);
        categoriesOnBoard.clear();
        Log.d(TAG, "loadLocaleChannels: addFeedListToBoard PRE");
        for (HashMap<String, Object> entry : localeFeedGroups) {
            categoriesOnBoard.add(entry);
        }
        ChannelListAdapter adapter = (ChannelListAdapter) mChannelsAdapter;
        if (adapter != null) {
            adapter.setChannelsList(categoriesOnBoard);
        } else {
            mChannelsAdapter = getChannelListAdapter(mListView, categoriesOnBoard);
            mListView.setAdapter(mChannelsAdapter);
        }

        // update view
        refreshBoard();
    }

    /**
     * After the flag flips, the notify re-binds the rows, and addFeedListToBoard applies the new
     * visibility to each section header.
     */
    private void toggleSectionSeparators() {
        hideSeparator = !hideSeparator;
        mChannelsAdapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    private void clearFeedBord() {
    }

    /**
     * Runs in the background through feedReaderAsync and only posts messages; the downloads start
     * on msgHandler's thread. Channels whose last update is not due are skipped. Each due channel
     * gets its position recorded and a read or update message. A null home list returns 0 and
     * posts nothing; an empty one posts MSG_SHOW_FEED_EMPTY at the front of the queue.
     */
    public int launchFeedLecture(boolean update) {
        Log.d(TAG, "launchFeedLecture ");

        mArticlesList = new ArrayList<>();

        mFeedList = mBoadUtils.getHomeBoardFeed(mCode);
        if (mFeedList == null) {
            return 0;
        }
        // The count is the full list size, including skipped channels. With 5 channels of which 2
        // are due, two messages are posted and 5 is returned.
        int cont = mFeedList.size();
        if (!mFeedList.isEmpty()) {
            String name;
            for (HashMap<String, Object> entry : mFeedList) {
                String url = (String) entry.get("url");
                name = (String) entry.get("name");
                // Categories are lowercased before use, and each row must have a non-null
                // category.
                String cat = ((String) entry.get("category")).toLowerCase();
                String hash = (String) entry.get("hash");

                Date date = (Date) entry.get("lastUpdate");
                if (!Utils.shouldUpdateChannel(date)) {
                    Log.d(TAG, "launchFeedLecture skip " + name + " Last update: " + (date != null ? date.toString() : date));
                    continue;
                }

                mSettings.pushFeedPosition(mCode, name, cat);
                Log.d(TAG, "launchFeedLecture read " + name);
                Message msg = msgHandler.obtainMessage();
                Bundle b = new Bundle();
                int msg_id = Messages.MSG_READ_SINGLE_FEED;
                if (update) {
                    msg_id = Messages.MSG_UPDATE_SINGLE_FEED;
                }
                b.putInt("MSG_ID", msg_id);
                b.putString("feed_name", name);
                b.putString("feed_url", url);
                b.putString("feed_category", cat);
                b.putString("hash", hash);
                msg.setData(b);
                // The bundle is already attached to the message, so this later put still takes
                // effect: a channel with no stored articles is sent as MSG_ADD_EMPTY_SECTION
                // whatever update asked for.
                if (mSettings.isFeedListEmpty(mCode, cat, name)) {
                    b.putInt("MSG_ID", Messages.MSG_ADD_EMPTY_SECTION);
                }
                msgHandler.sendMessage(msg);
            }
        } else {
            Message msg = msgHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
            msg.setData(b);
            msgHandler.sendMessageAtFrontOfQueue(msg);
        }
        return cont;
    }

    /**
     * Looks up one channel by category and name and posts MSG_READ_SINGLE_FEED for it, or
     * MSG_SHOW_FEED_EMPTY when the lookup returns an empty map. The lookup must not return null.
     * Always returns 0.
     */
    public int launchSingleStreamLecture(String category, String stream_name) {
        Log.d(TAG, "launchFeedLecture ");
        mFeedReader = new FeedReader(getActivity());
        mArticlesList = new ArrayList<>();
        String name;

        HashMap<String, String> entry = mBoadUtils.getFeedChannels(mCode, category, stream_name);
        if (!entry.isEmpty()) {
            String url = entry.get("feedUrl");
            name = entry.get("name");
            String cat = entry.get("category").toLowerCase();
            String hash = entry.get("hash");

            // The position is recorded under the fragment's category, while the message carries
            // the channel's own lowercased category.
            mSettings.pushFeedPosition(mCode, name, mCategory);
            Log.d(TAG, "launchFeedLecture read " + url);
            Message msg = msgHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
            b.putString("feed_name", name);
            b.putString("feed_url", url);
            b.putString("feed_category", cat);
            b.putString("hash", hash);
            msg.setData(b);

            msgHandler.sendMessage(msg);
        } else {
            Message msg = msgHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
            msg.setData(b);
            msgHandler.sendMessage(msg);
        }

        return 0;
    }

    String getFeedCode() {
        return mCode;
    }

    String getFeedCategory() {
        return mCategory;
    }

    /**
     * Shows a message in place of the section spinner and sets updateFailed, which the scroll
     * listener reads before notifying the board.
     */
    public void showEmptyChannelListOnBoard(String channelName, String msg) {
        RelativeLayout listContainer = boardListView.get(channelName);
        if (listContainer != null) {
            getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
            getListContainerHolder(listContainer).textMsg.setText(msg);
            getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
            getListContainerHolder(listContainer).updateFailed = true;
        }
    }

    /**
     * Same display as showEmptyChannelListOnBoard: the spinner is hidden, the message shown and
     * updateFailed set.
     */
    public void showChannelLoadingError(String channelName, String msg) {
        RelativeLayout listContainer = boardListView.get(channelName);
        if (listContainer != null) {
            getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
            getListContainerHolder(listContainer).textMsg.setText(msg);
            getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
            getListContainerHolder(listContainer).updateFailed = true;
        }

    }

    private void getHomeNextCandidate(String name, String category) {
    }

    /**
     * Inflates a section container with no parent and stores a new ChannelListHolder as its tag,
     * with updateFailed and isScrolling false; getListContainerHolder reads that tag back.
     */
    RelativeLayout createListContainer(String channelName) {
        RelativeLayout listContainer = (RelativeLayout) mInflater.inflate(R.layout.channel_view, null);
        ChannelListHolder listHolder = new ChannelListHolder();
        listHolder.name = channelName;
        listHolder.listview = (HorizontalListView) listContainer.findViewById(R.id.feed_listview);
        listHolder.progessBar = (ProgressBar) listContainer.findViewById(R.id.progressBar1);
        listHolder.textMsg = (TextView) listContainer.findViewById(R.id.textMsg);
        listHolder.updateFailed = false;
        listHolder.isScrolling = false;
        listContainer.setTag(listHolder);
        return listContainer;
    }

    /**
     * Returns null for a null container or for one whose tag is not a ChannelListHolder.
     */
    ChannelListHolder getListContainerHolder(RelativeLayout listContainer) {
        ChannelListHolder returnHolder = null;
        try {
            returnHolder = listContainer == null ? null : (ChannelListHolder) listContainer.getTag();
        } catch (ClassCastException c) {

        }
        return returnHolder;
    }

    /**
     * FeedBoard callback that binds a channel section into a board row. A known channel reuses its
     * container; if that container was built during a scroll and scrolling has stopped, its
     * placeholder adapter is replaced with the real list. A new channel gets a container that is
     * registered in both maps. The header separator is rebuilt on every call. Returns null when
     * the holder has no root layout.
     */
    @SuppressLint("NewApi")
    @Override
    public RelativeLayout addFeedListToBoard(final ChannelHolder holder,
                                             ArrayList<HashMap<String, String>> feedList,
                                             String channelName,
                                             String channelLink,
                                             String category,
                                             boolean is_scrolling) {
        // feedList must be non-null; its size is read here before any check.
        Log.d(TAG, "addFeedListToBoard: channelName: " + channelName + " feedList.size(" + feedList.size() + ")  is_scrolling:" + is_scrolling);
        currentListCategory = category;
        LinearLayout container_layout = holder.root;
        if (container_layout == null) {
            return null;
        }
        RelativeLayout listContainer = null;
        BaseAdapter feedListAdapter = null;
        HorizontalListView listview = null;
        ListItemClickListener onItemClickListener = null;
        View separatorView = null;
        onItemClickListener = new ListItemClickListener(mCode, category);

        if (boardListView.containsKey(channelName)) {
            listContainer = boardListView.get(channelName);
            listview = getListContainerHolder(listContainer).listview;
            // A placeholder container is rebuilt only once the board has stopped scrolling. An
            // empty list then triggers a single-stream read; a non-empty one hides the spinner and
            // reads again only if Settings reports the channel as due.
            if (getListContainerHolder(listContainer).isScrolling && !is_scrolling) {
                feedListAdapter = (BaseAdapter) listview.getAdapter();
                if (feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter) {
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).releaseImageLoader();
                }
                getListContainerHolder(listContainer).isScrolling = false;
                feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
                listview.setAdapter(feedListAdapter);
                feedListAdapter.notifyDataSetChanged();
                listview.invalidate();
                if (feedList.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new ReaderStreamAsync(category, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new ReaderStreamAsync(category, channelName).execute();
                } else {
                    getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
                    if (mSettings.shlouldUpdateChannel(mCode, category, channelName)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new ReaderStreamAsync(category, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new ReaderStreamAsync(category, channelName).execute();
                    }
                }
            }
            if (is_scrolling) {
                if (feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter) {
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).suspendImageLoader();
                }
            }
            separatorView = mBoadUtils.setChannelsSeparatorLayout(container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);
            if (hideSeparator) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }
            getListContainerHolder(listContainer).separatorView = separatorView;
            feedSectionViewList.put(channelName, container_layout);
        } else {
            // create adapter append and return container

            listContainer = createListContainer(channelName);
            listview = getListContainerHolder(listContainer).listview;
            listview.setAtHandler(msgHandler);
            // While scrolling, a new section gets an empty adapter, a spinner and suspended image
            // loading, and is flagged so the first call after scrolling stops rebuilds it.
            if (is_scrolling) {
                feedListAdapter = mBoadUtils.getChannelsAdapter(new ArrayList<HashMap<String, String>>(), mCode, category, channelName);
                getListContainerHolder(listContainer).isScrolling = true;
                getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
                if (feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter) {
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).suspendImageLoader();
                }
            } else {
                feedListAdapter = mBoadUtils.getChannelsAdapter(feedList, mCode, category, channelName);
                // A non-empty list is shown at once. An empty one keeps the spinner and starts a
                // single-stream read that posts MSG_READ_SINGLE_FEED.
                if (!feedList.isEmpty()) {
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setName(channelName);
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setCode(mCode);
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setCategory(category);
                    getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
                    getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                } else {
                    getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new ReaderStreamAsync(category, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ReaderStreamAsync(category, channelName).execute();
                    }
                }
                if (feedListAdapter instanceof FeedBoardUtils.ChannelsListAdapter) {
                    ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).releaseImageLoader();
                }

            }
            listview.setName(channelName);
            listview.setCode(mCode);
            listview.setCategory(category);
            listview.setAdapter(feedListAdapter);
            listview.setOnTouchListener(otL);
            listview.setTag("data_view_" + channelName);
            listview.setOnItemClickListener(onItemClickListener);
            feedListAdapter.notifyDataSetChanged();
            listview.invalidate();

            separatorView = mBoadUtils.setChannelsSeparatorLayout(container_layout, channelName, channelLink, category, feedList.size(), updateListener, sectionMenuListener);
            if (hideSeparator) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }
            container_layout.setTag(channelName + "_container_layout");
            getListContainerHolder(listContainer).separatorView = separatorView;
            HashMap<String, Object> orderEntry = new HashMap<>();
            orderEntry.put("name", channelName);
            orderEntry.put("pos", feedSectionViewList.size());
            // The row layout and container are registered only after they are fully bound, so
            // other lookups never see a half-built section.
            feedSectionViewList.put(channelName, container_layout);
            boardListView.put(channelName, listContainer);

            // When Settings reports the channel as due in channelsList, an update is posted; the
            // handler skips it if a download for the channel is already running.
            if (mSettings.shlouldUpdateChannelFromList(channelsList, channelName)) {
                CountryFeed cfeed = mSettings.getChannelByName(mCode, channelName);
                // update source
                if (cfeed != null) {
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
     * Installs the scroll listener on the list, when given, and builds a board adapter over the
     * given rows with this fragment as its FeedBoard callback.
     */
    public BaseAdapter getChannelListAdapter(ListView lv, ArrayList<HashMap<String, Object>> cList) {
        if (lv != null) {
            lv.setOnScrollListener(listScrollListener);
        }
        return new ChannelListAdapter(mContext, cList, this);
    }

    @Override
    public boolean isChannelListScrolling() {
        return isScrolling;
    }

    @Override
    public String getCategory() {
        return mCategory;
    }

    @Override
    public void updateLaunchCount() {
        mLaunchCount++;
    }

    /*
     * Code Launcher panel task
     */
    private class CategoryLauncherAsync extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... urls) {
            if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
                return 0;
            }
            try {
                // Called before the settings are read; an InterruptedException is ignored and
                // loading continues.
                MainActivity.instance.getMediaDB();
            } catch (InterruptedException e) {
            }
            // Since && binds tighter than ||, this reads as null or empty.
            if (localeFeedGroups == null || localeFeedGroups != null && localeFeedGroups.isEmpty()) {
                localeFeedGroups = mSettings.getChannelsFromCategory(mCode, mCategory);
                channelsList = mSettings.getChannels(mCode);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isAdded()) {
                Bundle b = new Bundle();
                b.putInt("MSG_ID", Messages.MSG_RELOAD_MENU);
                Settings.sendMessageToCurrenHandler(b);
                loadLocaleChannels();
                launchFeedHeader();
            }
        }
    }

    /**
     * Per-section state stored as the tag of each container. isScrolling marks a placeholder built
     * during a scroll, and updateFailed is set once an empty or error message replaces the list.
     */
    public static class ChannelListHolder {
        ProgressBar progessBar;
        boolean isScrolling;
        HorizontalListView listview;
        public String name;
        View separatorView;
        TextView textMsg;
        boolean updateFailed;

    }

    /**
     * Opens an article from a section list. The code and category are fixed when the listener is
     * made. A tap marks the article read, adds the list view's name, code and category to the
     * entry and starts FeedActivity with the entry, its position and the whole list. If the
     * adapter is not a ChannelsListAdapter, the tap is ignored.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        private String m_code;
        private String m_category;

        public ListItemClickListener(String code, String category) {
            m_code = code;
            m_category = category;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final HorizontalListView me = (HorizontalListView) parent;

            HashMap<String, String> feed = null;
            try {
                feed = ((FeedBoardUtils.ChannelsListAdapter) me.getAdapter()).getFeed(position);
            } catch (ClassCastException cl) {
                return;
            }
            final HashMap<String, String> entry = feed;

            FeedBoardUtils.ChannelsListAdapter adapter = ((FeedBoardUtils.ChannelsListAdapter) me.getAdapter());
            ArrayList<HashMap<String, String>> feedList = adapter.getFeedist();
            lastAdapter = (BaseAdapter) me.getAdapter();
            adapter.markAsRead(position);
            if (entry != null) {
                String name = me.getName();
                String code = me.getCode();
                String category = me.getCategory();
                entry.put("code", code);
                entry.put("name", name);
                entry.put("category", category);

                Bundle b = new Bundle();
                b.putString("code", m_code);
                b.putString("category", m_category);
                b.putInt("position", position);
                b.putSerializable("feed_entry", entry);
                b.putSerializable("feed_list", feedList);
                Intent it = new Intent();
                it.setClass(getActivity(), FeedActivity.class);
                it.putExtras(b);
                startActivity(it);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Runs launchFeedLecture off the main thread; mUpdate picks update messages over read
     * messages. The sections are reloaded afterwards only while attached.
     */
    private class feedReaderAsync extends AsyncTask<String, Integer, Integer> {
        boolean mUpdate;

        public feedReaderAsync(boolean update) {
            mUpdate = update;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            launchFeedLecture(mUpdate);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isAdded()) {
                loadFeedSectionOnRootLayout();
            }
        }
    }

    /**
     * Runs launchSingleStreamLecture for one channel off the main thread; that method only posts a
     * message to msgHandler.
     */
    private class ReaderStreamAsync extends AsyncTask<String, Integer, Integer> {
        String mName = null;
        String mCat = null;

        public ReaderStreamAsync(String category, String name) {
            mName = name;
            mCat = category;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            launchSingleStreamLecture(mCat, mName);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isAdded()) {
            }
        }
    }

    /**
     * Downloads one channel, merges new articles into Settings storage and then updates its
     * section on the main thread. The fields mCode, mCategory and mName shadow the fragment's, so
     * inside this class they are the task's values. status is filled by the reader and picks the
     * error text when nothing is shown.
     */
    private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer> {
        String mUrl = null;
        String mName = null;
        String mCode = null;
        String mHash = null;
        String mCategory = null;
        Handler mHandler = null;
        MutableInt status;
        boolean feed_added = false;
        boolean ignoreDb = false;
        ArrayList<HashMap<String, String>> articles = null;
        FeedReader feedReader;
        CountryFeed mChannel;

        public SingleFeedReaderAsync(String code, String cat, String url, String name, String hash, Handler handler) {
            mCode = code;
            mCategory = cat;
            mUrl = url;
            mName = name;
            mHash = hash;
            mHandler = handler;
            ignoreDb = false;
            status = new MutableInt(0);
            // The reader and the channel record are built when the task is constructed, from the
            // code, category, URL and name it was given; the record is used to stamp the last
            // update time.
            feedReader = new FeedReader(getActivity());

            mChannel = new CountryFeed(mCode, mCategory);
            mChannel.setUrl(mUrl);
            mChannel.setName(mName);
        }

        @Override
        protected void onPreExecute() {
            // The name is registered on the main thread before the task runs, so messages 200, 201
            // and 202 for this channel are skipped until onPostExecute removes it.
            ChannelInDownload.add(mName);
            // show progress at section header
            mBoadUtils.showSectionProgressBar(feedSectionViewList.get(mName), mName);
        }

        @Override
        protected Integer doInBackground(String... urls) {
            if (mUrl != null && !mUrl.equals("")) {
                Log.d(TAG, "=============== SingleFeedReaderAsync: Start name: reading " + mName + " ===============");
                // The read passes the stored hash along with the URL and name, and fills status.
                articles = (ArrayList) feedReader.read(mUrl, mName, null, mHash, status);
                if (articles != null && !articles.isEmpty()) {
                    Log.d(TAG, ">=============== SingleFeedReaderAsync: End name: reading " + mName + " ===============<");
                    if (ignoreDb) {
                        feed_added = true;
                        return 0;
                    }
                    // get saved
                    FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);
                    if (db_articles == null || db_articles.isEmpty()) {
                        mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
                        feed_added = true;
                    } else {
                        Collections.reverse(articles);
                        for (HashMap<String, String> entry : articles) {
                            if (!db_articles.contains(entry)) {
                                feed_added = db_articles.add(entry);
                                feed_added = mSettings.pushSingleFeed(mCode, mCategory, mName, entry) != 0L;
                                feed_added = true;
                            }
                        }
                    }

                    Log.d(TAG, "SingleFeedReaderAsync:  doInBackground: articles size: " + articles.size());
                    // When something was added, articles is replaced by the first page read back
                    // from storage at offset 0, so the section shows stored rows rather than the
                    // raw download. channelsList is reloaded as well.
                    if (feed_added) {
                        articles = mSettings.getFeedGroup(mCode, mCategory, mName, 0);
                        // get channel list
                        channelsList = mSettings.getChannels(mCode);
                    }
                    // The update time is stamped whenever the read returned articles, even if none
                    // of them were new.
                    Date update = new Date();
                    mSettings.setChannelLastUpdate(mChannel, update);
                }
                Log.d(TAG, ">=============== SingleFeedReaderAsync: End name: reading " + mName + " ===============<");

            }
            return 0;
        }

        /**
         * Posts a message with this task's channel name and category to the handler the task was
         * given.
         */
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
            // The name is released before the isAdded check, so a detached fragment does not keep
            // the channel blocked.
            ChannelInDownload.remove(mName);
            if (isAdded()) {
                notifyFeedEvent(300);
                // With && binding tighter than ||, this branch runs when the download returned
                // articles or when mBoadUtils reports the channel's board row as not empty. New
                // articles refresh the board row and rebind the section; otherwise only the empty
                // view and the spinner are hidden.
                if (articles != null && !articles.isEmpty() || !mBoadUtils.isCategoryOnBoardEmpty(categoriesOnBoard, mName)){
                    if(feed_added) {
                        updateLocaleChannels(mName, mCategory, articles);
                        mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName),mName);
                        updateNumberOfFeedSections(articles, mName, mCategory, false);
                    }else{
                        mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName),mName);
                        // The spinner is hidden only if the channel has a container.
                        ChannelListHolder listHolder = getListContainerHolder(boardListView.get(mName));
                        if (listHolder != null) {
                            listHolder.progessBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Log.d(TAG, "SingleFeedReaderAsync show empty" + " Name: " + mName + " error: " + status.value);
                    // The error shows only if the section has a container and its list is still
                    // empty, so a section that already shows articles keeps them.
                    if (boardListView.get(mName) != null && isFeedSectionEmpty(mName)) {
                        String error = getActivity().getString(R.string.no_feed_found);
                        // A status of 400 or more selects the connection-error text instead of the
                        // no-feed text.
                        if (status.value >= 400) {
                            error = getActivity().getString(R.string.error_msg_concection_error);
                        }
                        showChannelLoadingError(mName, error);
                    }
                }

            }
         }
    }

    /**
     * Loads the next page of stored articles for a section. The offset given at construction is
     * replaced by the size of the adapter's current list. For example, with 20 articles showing,
     * the query starts at 20; if it returns 10, the 30 combined articles replace the adapter's
     * data.
     */
    private class AppendFeedListAsync extends AsyncTask<String, Integer, Integer> {
        String mName = null;
        String mCode = null;
        String mCategory = null;
        int mOffset = 0;
        int mPosition = 0;
        ArrayList<HashMap<String, String>> articles = null;
        ArrayList<HashMap<String, String>> articlesInList = null;

        public AppendFeedListAsync(String code, String cat, String name, int position) {
            mCode = code;
            mCategory = cat;
            mName = name;
            mPosition = position;
            mOffset = position;
        }

        @Override
        protected void onPreExecute() {
            // show progress at section header
            mBoadUtils.showSectionProgressBar(ChannelContainer(mName), mName);
            FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(mName);
            if (ad != null) {
                // The copy lets the background step add to the list without touching the adapter's
                // own data.
                articlesInList = new ArrayList<>(ad.getFeedist());
                mOffset = articlesInList.size();
            }

        }

        @Override
        protected Integer doInBackground(String... urls) {
            // An offset of 0 loads nothing, so articles stays null and the section is left as it
            // is.
            if (mOffset != 0) {
                articles = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset, articlesInList);
                if (articles != null && articles.size() > 0) {
                    // New rows are appended to a copy of the adapter's list, and articles then
                    // points at that combined list. If the query returns nothing, articles is set
                    // to null and onPostExecute leaves the section untouched.
                    articlesInList.addAll(articles);
                    articles = articlesInList;
                } else {
                    articles = null;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isAdded()) {
                // The header spinner is hidden whether or not the page brought new rows.
                mBoadUtils.hideSectionProgressBar(ChannelContainer(mName), mName);
                if (articles != null && !articles.isEmpty()) {
                    appendFeedListViewOnBoard(articles, mName, mCategory, mPosition);
                }
            }
        }
    }

}
