/*
 * Shows a vertical list of articles for one country code and category in a RecyclerView, with
 * pull-to-refresh, search, a pulsing new-article badge and native ads mixed into the list.
 * launchCategory posts message 701 to msgHandler, which wakes CategoryLauncherThread. That thread
 * fills localeFeedGroups from Settings, or asks FeedUpdateService to download, then calls
 * loadLocaleChannels on the UI thread. loadLocaleChannels flattens the groups into one list in an
 * AsyncTask, adds a header, a footer and ads, and hands the result to the adapter. Download
 * results come back as messages to msgHandler, which is registered through Settings or reached via
 * EventBus, and they lead to ReloadArticlesAfterDownload. localeFeedGroups, mSearch and mAdapter
 * are written from both worker threads and the UI thread.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.FeedArticleAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedsFragment extends Fragment {

    private static final String TAG = "com.sellenor.afriquelive.fragments.FeedsFragment";
    RecyclerView mListLayout;
    RelativeLayout mLoadingBox;
    TextView textArticlesCountBadge;
    Animation mBadgeAnimation;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Default category, replaced by the fragment arguments. The value "home" (any case) and the
     * history string resource each choose a different loading path below.
     */
    private String mCategory = "news";
    /**
     * Country code that every Settings query and every service request is made for; it is
     * overwritten from the arguments and from saved state.
     */
    private String mCode = Config.LOCAL_CODE.toLowerCase();
    private String mName = null;
    /**
     * True when the category equals the history string. It selects the history layout, disables
     * pull-to-refresh and loads already-read articles instead of downloading.
     */
    private boolean isHistory = false;
    /**
     * Channel list last fetched by launchFeedLecture; each map carries "feed_id", "name" and
     * "category".
     */
    List<HashMap<String, Object>> mFeedList = null;
    LayoutInflater mInflater = null;
    ViewGroup mContainer = null;
    Settings mSettings = null;
    /**
     * Set to true by launchFeedLecture as soon as one channel is queued; it decides whether the
     * refresh spinner stays up or is hidden.
     */
    boolean uploading = false;
    AtomicBoolean refreshArticlesList = new AtomicBoolean(false);
    FeedArticleAdapter mAdapter;
    FeedReader mFeedReader;
    /**
     * Reset to 0 each time launchFeedLecture starts queuing channels.
     */
    AtomicInteger mReadFeedCount = new AtomicInteger(0);
    /**
     * Last JSON array of ids received with message 303. mFfeedIdsList accumulates the parsed
     * entries across messages.
     */
    String mBasefeedIdsJson = null;
    List mFfeedIdsList = null;
    MenuItem mSearchMenuItem;
    SearchView mSearchView;
    /**
     * Search text consumed by the next reload. It is set by a submitted query or a topic, cleared
     * when the search view collapses, and cleared again after a non-history reload has used it.
     */
    String mSearch = null;
    /**
     * Becomes true the first time the menu is made visible and is not set back to false in this
     * class. Reloads, topic searches and onResume refreshes only run once it is true.
     */
    boolean isVisible = false;
    CategoryLauncherThread mCategoryLauncherThread;
    /**
     * Loaded channel groups. Each map holds a "feeds" FeedList and optionally a "headlines"
     * FeedList. The list is saved in onSaveInstanceState so the launcher thread can skip
     * reloading.
     */
    List<HashMap<String, Object>> localeFeedGroups = null;
    private View rootView;
    private Context mContext;

    /**
     * Routes items picked in the section popup menu through the same switch as toolbar items.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            FeedsFragment.this.onOptionsItemSelected(item);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes. This is why onCreateView reuses
        // rootView, the adapter and the launcher thread when they already exist instead of
        // building new ones.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Log.d(TAG, "onCreate");

        // A non-empty "channel_category" overrides "feed_category". For example, feed_category
        // "news" with channel_category "sports" yields mCategory "sports", while an empty
        // channel_category keeps "news".
        if (getArguments() != null) {
            mCategory = getArguments().getString("feed_category");
            if (getArguments().containsKey("channel_category") && getArguments().getString("channel_category") != null && !getArguments().getString("channel_category").equals("")) {
                mCategory = getArguments().getString("channel_category");
            }

            if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history))) {
                isHistory = true;
            }
            mCode = getArguments().getString("feed_code");
            mName = getArguments().getString("feed_name");
        }


        // Restored groups make CategoryLauncherThread return early without querying Settings
        // again.
        if (savedInstanceState != null) {
            localeFeedGroups = (List<HashMap<String, Object>>) savedInstanceState.getSerializable("localeFeedGroups");
        }

        // Exceptions from registering, such as a repeated registration, are ignored so creation
        // continues.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
        }


        // Admob
        MobileAds.initialize(getContext(), getString(R.string.admob_app_id));

        // Settings is the data source for channel groups, feed lists and trend positions used
        // throughout.
        mSettings = Settings.getInstance(getActivity());

        mFeedReader = new FeedReader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: PRE ");
        mInflater = inflater;
        mContainer = container;
        mContext = getActivity();

        // Saved state takes priority over the arguments that were already applied in onCreate.
        if (savedInstanceState != null) {
            // RESTORE STATE
            mCategory = savedInstanceState.getString("feed_category");
            mCode = savedInstanceState.getString("feed_code");
        }

        // Checked again here because saved state may have replaced the category.
        if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history))) {
            isHistory = true;
        }

        // The view is inflated once per retained instance. The layout depends on isHistory, so
        // that flag must be final before this point.
        if (rootView == null) {
            if (!isHistory) {
                rootView = inflater.inflate(R.layout.feeds_fragment, container, false);
            } else {
                rootView = inflater.inflate(R.layout.history_channels_fragment, container, false);
            }
            initViews();

        }

        // The thread starts once and blocks until startUpdate queues a request, which the 701
        // message from launchCategory below does.
        if (mCategoryLauncherThread == null) {
            // Channels
            mCategoryLauncherThread = new CategoryLauncherThread();
            mCategoryLauncherThread.start();
        }

        setHasOptionsMenu(true);
        // The loading box stays visible until hideFeedLoadingProgressBar or loadOnAdapter hides
        // it. If no groups are ever loaded, it stays up.
        showLoadingBox();

        launchCategory();

        if (FragmentsController.getInstance() != null) {
            FragmentsController.getInstance().resetUnviewBadge();
        }

        Log.d(TAG, "onCreateView: POST ");

        return rootView;
    }


    @Override
    public void onDestroy() {
        // Unregistering before interrupting stops EventBus deliveries. The interrupt makes the
        // thread's wait throw, which ends its loop.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
        }
        if (mCategoryLauncherThread != null) {
            mCategoryLauncherThread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * Shows the spinner and hides the empty-state text. Both child lookups are null-checked
     * because the two layouts may not contain them.
     */
    protected void showLoadingBox() {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar) mLoadingBox.findViewById(R.id.progressBar1);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            TextView textEmpty = (TextView) mLoadingBox.findViewById(R.id.emptyText);
            if (textEmpty != null) {
                textEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the box together with its spinner and empty text. It is called from the UI thread
     * only.
     */
    protected void hideLoadingBox() {

        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar) mLoadingBox.findViewById(R.id.progressBar1);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            TextView textEmpty = (TextView) mLoadingBox.findViewById(R.id.emptyText);
            if (textEmpty != null) {
                textEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires rootView to be inflated. The guards on mLoadingBox and mListLayout keep a second
     * call from adding another decoration or listener.
     */
    protected void initViews() {

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        //HIGHLIGHT REFRESH COLORS
        // Configure the refreshing colors
        mSwipeRefreshLayout.setColorSchemeResources(R.color.priorityColor, R.color.priorityColorAlterate, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        if (mLoadingBox == null) {
            mLoadingBox = (RelativeLayout) rootView.findViewById(R.id.loadingBox);
        }

        if (mListLayout == null) {

            mListLayout = (RecyclerView) rootView.findViewById(R.id.List);
            mListLayout.addItemDecoration(new MarginDecoration(getActivity()));
            mListLayout.setHasFixedSize(false);
            mListLayout.setDrawingCacheEnabled(true);
            mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(RecyclerView.VERTICAL);
            mListLayout.setLayoutManager(llm);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // History has nothing to download, so the spinner is stopped at once.
                    if (isHistory) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    doUpdate(true);
                }
            });

            // An empty adapter is attached up front so the list has one before data arrives.
            // loadOnAdapter later feeds it or replaces it.
            if (mAdapter == null) {
                FeedList<Feed> headlinesList = new FeedList<Feed>();
                List<Object> articlesList = new LinkedList<Object>();

                mAdapter = new FeedArticleAdapter(getActivity(), articlesList, headlinesList, ArticleListener);
                mListLayout.setAdapter(mAdapter);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // For history nothing is inflated here, so the findItem lookups below return null unless
        // the menu already holds those items.
        if (!isHistory) inflater.inflate(R.menu.vert_channel_list_menu, menu);

        // The update item uses a custom action view holding a badge and a button. Tapping the view
        // goes through onOptionsItemSelected (action_update), and tapping the button calls
        // doUpdate directly; both lead to doUpdate(true).
        final MenuItem menuItem = menu.findItem(R.id.action_update);
        if (menuItem != null) {
            View actionView = menuItem.getActionView();
            textArticlesCountBadge = (TextView) actionView.findViewById(R.id.art_badge);
            FancyButton imageButton = (FancyButton) actionView.findViewById(R.id.art_button);

            // Shows the current pending count as soon as the badge view exists.
            updateArticleBadge();

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedsFragment.this.onOptionsItemSelected(menuItem);
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUpdate(true);
                }
            });

        }

        // Failures anywhere in wiring the search view are caught below so the rest of the menu
        // still works.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        try {
            if (mSearchMenuItem != null) {

                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                mSearchView = (SearchView) mSearchMenuItem.getActionView();
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Only search for queries of at least 3 characters
                        if (query != null && !query.equals("") && query.length() >= 3) {
                            // Message 503 reloads the list, and the reload passes mSearch to the
                            // Settings query. For example, "ab" is ignored while "abc" triggers a
                            // filtered reload.
                            mSearch = query;
                            sendMessage(503);
                            return false;
                        }
                        return false;
                    }
                });


                // Collapsible action view that always shows in the toolbar.
                mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

                // On newer platforms, collapsing the action view clears the query and reloads the
                // unfiltered list. Older ones use the close listener in the else branch for the
                // same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MenuItemCompat.setOnActionExpandListener(
                            mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {

                                @Override
                                public boolean onMenuItemActionCollapse(MenuItem item) {
                                    // Do something when collapsed
                                    mSearch = null;
                                    sendMessage(503);

                                    return true;
                                }

                                @Override
                                public boolean onMenuItemActionExpand(MenuItem item) {
                                    // Do something when expanded
                                    return true; // Return true to expand action view
                                }
                            });

                } else {
                    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            mSearch = null;
                            sendMessage(503);
                            return false;
                        }
                    });
                }
            }
        } catch (Exception ex) {
        } catch (NoSuchMethodError noSuchMethodError) {

        }

        // NoSuchMethodError is caught as well as Exception, so a missing compat method leaves
        // search unwired instead of crashing.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Posted to the UI thread because callers include worker threads. The shown count is capped at
     * 99, so 150 pending articles display "99". A count of 0 hides the badge and stops its
     * animation.
     */
    private void updateArticleBadge() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (textArticlesCountBadge != null) {
                    if (BaseActivity.getNewArticlesCount() == 0) {
                        if (textArticlesCountBadge.getVisibility() != View.GONE) {
                            textArticlesCountBadge.setVisibility(View.GONE);
                        }
                        stopAnimationBadge();
                    } else {
                        int count = Math.min(BaseActivity.getNewArticlesCount(), 99);
                        String strCount = String.valueOf(count);

                        textArticlesCountBadge.setText(strCount);
                        if (textArticlesCountBadge.getVisibility() != View.VISIBLE) {
                            textArticlesCountBadge.setVisibility(View.VISIBLE);
                        }
                        startAnimateBadge();
                    }
                }

                // The same capped count is passed to the hosting activity when it is a
                // FragmentsController, even if the badge view is missing.
                int count = Math.min(BaseActivity.getNewArticlesCount(), 99);

                if (getActivity() instanceof FragmentsController) {
                    ((FragmentsController) getActivity()).addAndUpdateUnviewBadge(count);
                }
            }
        });

    }

    /**
     * Loads the bounce animation lazily with mContext, which is set in onCreateView, so it must
     * not run before the view exists.
     */
    private void startAnimateBadge() {
        if (mBadgeAnimation == null) {
            mBadgeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
        }

        textArticlesCountBadge.startAnimation(mBadgeAnimation);
    }

    /**
     * Clears only when an animation was ever loaded; otherwise nothing is running on the badge.
     */
    private void stopAnimationBadge() {
        if (mBadgeAnimation != null) {
            textArticlesCountBadge.clearAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Shuffle reading is opened with the same category and code this list shows.
            case R.id.ic_action_shuffle_dark:
                // SHUFFLE READING
                Bundle bundle = new Bundle();
                String category = getFeedCategory();
                bundle.putString("feed_category", category);
                String code = getFeedCode();
                bundle.putString("feed_code", code);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ShuffleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                return true;
            case R.id.action_search:
                return true;
            // The popup is anchored to the toolbar view of the submenu item. The case breaks and
            // therefore returns false.
            case R.id.action_submenu:
                submenu(getActivity().findViewById(R.id.action_submenu));
                break;
            case R.id.action_reload:
                break;
            case R.id.action_update:
                doUpdate(true);
                return true;
            case R.id.action_share:
                ViewUtilities.shareGeneric(
                        getActivity(),
                        getString(R.string.market_link),
                        getString(R.string.share_app_store_text)
                                + " -"
                                + getString(R.string.app_name)
                                + "- "
                                + getString(R.string.for_android),
                        getString(R.string.share_app_text));
                return true;
            case R.id.action_settings:
                launchSettings();
                return true;
            case R.id.action_history:
                launchHistory();
                return true;
            // These casts require the hosting activity to be a BaseActivity. Only terms and
            // privacy guard against failure.
            case R.id.action_mst_recent:
                ((BaseActivity) getActivity()).openRightDrawer();
                return true;
            case R.id.action_terms:
                try {
                    ((BaseActivity) getActivity()).openTerms();
                } catch (Exception ex) {
                }
                return true;
            case R.id.action_privacy:
                try {
                    ((BaseActivity) getActivity()).openPrivacy();
                } catch (Exception ex) {
                }
                return true;
            case R.id.action_invitation:
                ((BaseActivity) getActivity()).sendInvitationActivity();
                break;
        }
        return false;
    }

    private void launchSettings() {
    }

    private void submenu(View view) {
        ViewUtilities.showSectionMenu(getActivity(), view, R.menu.vert_channels_submenu, subMenuItemListener);
    }

    /**
     * History always opens for Config.LOCAL_CODE, not for this fragment's code.
     */
    private void launchHistory() {
        Bundle bundle = new Bundle();

        String code = Config.LOCAL_CODE;
        bundle.putString("feed_code", code);
        bundle.putString("feed_category", getString(R.string.history));

        Intent intent = new Intent();
        intent.setClass(getActivity(), HistoryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    String getFeedCode() {
        return mCode;
    }

    String getFeedCategory() {
        return mCategory;
    }

    /**
     * Callers run on worker threads, so the change is posted to the UI thread. Nothing happens
     * once the fragment is detached.
     */
    private void showFeedLoadingProgressBar() {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        }
    }

    /**
     * Stops the swipe spinner and hides the loading box in one UI-thread step.
     */
    private void hideFeedLoadingProgressBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    hideLoadingBox();
                }
            });
        }
    }

    /**
     * Opening an article saves its tags, copies its fields into intent extras for FeedViewActivity
     * and marks it read before starting the activity.
     */
    FeedArticleAdapter.ArticleClickListener ArticleListener = new FeedArticleAdapter.ArticleClickListener() {
        @Override
        public void onClick(Feed feed) {
            BaseFragment.saveTags(mContext, feed);
            Map<String, String> feedInfo = MyFeedDao.getMapFromFeed(feed);
            String entreeContent = feedInfo.get("description");
            String link = feedInfo.get("link");
            String category = feedInfo.get("category");

            Intent intentToModule = new Intent(getActivity(), FeedViewActivity.class);

            intentToModule.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String dbId = feedInfo.get("id");
            intentToModule.putExtra("id", dbId);
            intentToModule.putExtra("title", feedInfo.get("title"));
            // An article's own non-empty category wins. Otherwise the fragment's category is sent,
            // so home items keep their real section.
            String theCategory = mCategory;
            if (category != null && !category.equals("")) {
                theCategory = category;
            }
            intentToModule.putExtra("category", theCategory);
            intentToModule.putExtra("maintitle", feedInfo.get("maintitle"));
            intentToModule.putExtra("code", mCode);
            intentToModule.putExtra("pubdate", feedInfo.get("pubdate"));
            intentToModule.putExtra("link", feedInfo.get("link"));
            intentToModule.putExtra("logo", feedInfo.get("logo"));
            intentToModule.putExtra("image", feedInfo.get("image"));

            intentToModule.putExtra("tags", feedInfo.get("tags"));
            intentToModule.putExtra("favicon", feedInfo.get("favicon"));

            intentToModule.putExtra("description", feedInfo.get("description"));
            intentToModule.putExtra("subtitle", feedInfo.get("subtitle"));
            intentToModule.putExtra("encoding", feedInfo.get("encoding"));
            intentToModule.putExtra("seek", feedInfo.get("seek"));
            intentToModule.putExtra("type", feedInfo.get("type"));
            intentToModule.putExtra("DieOnDestroy", true);

            // The media extra is added only when the feed map has that key.
            if (feedInfo.containsKey("media")) {
                String accurateAudioUrl = feedInfo.get("media");
                intentToModule.putExtra("media", accurateAudioUrl);
            }

            // Marked as read here, which is what lets the history view later list this article.
            MyFeedDao entreesDao = new MyFeedDao(getActivity());
            entreesDao.markAsRead(feed);

            entreeContent.length();
            startActivity(intentToModule);

        }
    };

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment. Every case below therefore may touch views.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            // The dispatch id is read from the "MSG_ID" bundle entry, not from Message.what. Every
            // sender must put it in the bundle.
            int msgId = msg.getData().getInt("MSG_ID");
            String category = msg.getData().getString("category");

            // A message whose category differs from mCategory, compared without case, is dropped.
            // For example, "Sports" passes for mCategory "sports" while "news" is dropped.
            // Messages without a category always pass.
            if (mCategory != null && category != null) {
                if (!category.toLowerCase().equals(mCategory.toLowerCase())) {
                    return;
                }
            }

            switch (msgId) {
                // Both ids hand the whole bundle to the update service queue when the service is
                // running.
                case 202:
                case 203:
                    if (FeedUpdateService.getInstance() != null) {
                        FeedUpdateService.getInstance().queueFeed(msg.getData());
                    }
                    break;
                // The article count is stored under a key equal to mCategory, so only the fragment
                // showing that category picks it up. Parsing errors are ignored.
                case 303:
                    try {
                        if (msg.getData().get(mCategory) != null) {
                            int articlesCount = msg.getData().getInt(mCategory);
                            mBasefeedIdsJson = msg.getData().getString("basefeeds_ids");
                            handleRemoteBasefeedId(mBasefeedIdsJson, articlesCount);
                        }
                    } catch (Exception e) {
                    }

                    break;
                case 508:
                    Log.d(TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
                    launchCategory();
                    break;
                // Topic searches apply only after the menu has been made visible.
                case 520:
                    if (isVisible) {
                        String topic = msg.getData().getString("topic");
                        handleSearchTopic(topic);
                    }
                    break;
                // Wakes the launcher thread with a single pending request.
                case 701:
                    Log.d(TAG, "msgHandler: MSG_LAUNCH_CATEGORY: Code: " + mCode + " category: " + mCategory);
                    mCategoryLauncherThread.startUpdate();
                    break;
                case 702:
                    // Nothing to do
                    break;
                case 518:
                    showFeedLoadingProgressBar();
                    break;

                case 509:
                    Log.d(TAG, "MSG_REFRESH_LIST_INITIAL");
                    launchCategory();
                    break;
                // The optional "count" bundle entry feeds the "new posts" notice shown for counts
                // above 5. Message 503 sent by sendMessage carries no count, so it reloads without
                // the notice.
                case 503:
                case 514:
                    int count = 0;
                    if (msg.getData().containsKey("count")) {
                        count = msg.getData().getInt("count");
                    }
                    Log.d(TAG, "MSG_REFRESH_LIST");
                    ReloadArticlesAfterDownload(count);
                    break;
                case 504:
                    ReloadArticlesAfterDownload(0);

                    break;
                // Only the history view reloads on this message.
                case 513:
                    if (isHistory) {
                        launchCategory();
                    }
                    break;
                case 515:
                case 516:
                    hideFeedLoadingProgressBar();
                    break;
                case 315:
                    doUpdate(true);
                    break;
                // Trends are handled only by the news fragment, which keeps other categories from
                // handling the same trend list. A missing or non-BaseActivity host is ignored.
                case 314:
                    try {
                        //Only enqueue for News category
                        if(mCategory != null && mCategory.toLowerCase().equals("news")) {
                            String strTrendsList = msg.getData().getString("trends");
                            String code = msg.getData().getString("code");
                            ((BaseActivity) getActivity()).handleTrends(strTrendsList, code);
                        }
                    } catch (Exception ex) {
                    }

                    break;
                case 802:
                    updateCommentCountView();
                    break;
                // Rebuilds the list from the current groups without querying Settings again.
                case 506:
                    Log.d(TAG, "* msgHandler: MSG_LOAD_LOCAL_GROUP");
                    loadLocaleChannels(false);
                    break;
            }

        }
    };

    /**
     * The message carries only an id and no category, so it always passes the category filter.
     */
    public void sendMessage(int msgId) {
        Message msg = msgHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("MSG_ID", msgId);
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }

    /**
     * Asynchronous: it only posts 701, and the launcher thread does the loading later.
     */
    public void launchCategory() {
        Log.d(TAG, "launchCategory Code: " + mCode + " category: " + mCategory);
        sendMessage(701);
    }

    /**
     * Worker thread holding a one-slot request queue. Each startUpdate clears the list before
     * adding, so several launches made while the thread is busy result in one more run, not one
     * per launch.
     */
    class CategoryLauncherThread extends Thread {
        List<String> mList;
        private LinkedList<String> requestsLinkedList = new LinkedList<String>();
        private boolean mPaused;
        private Object mPauseLock = new Object();

        public CategoryLauncherThread() {
            mList = Collections.synchronizedList(requestsLinkedList);
        }

        /**
         * Clearing before adding keeps at most one pending entry. notifyAll wakes run, which waits
         * on the same list.
         */
        public void startUpdate() {

            synchronized (mList) {
                mList.clear();
                mList.add(mCategory);
                mList.notifyAll();
            }

        }

        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // The wait loop re-checks the size after each wake-up. An interrupt makes wait
                    // throw InterruptedException, which ends the thread.
                    synchronized (mList) {
                        while (mList.size() == 0) {
                            mList.wait();
                        }
                    }

                    // The request is removed and the work runs outside the lock, so a new
                    // startUpdate can queue during the load.
                    if (mList.size() != 0) {
                        synchronized (mList) {
                            mList.remove(0);
                        }

                        doInBackround();

                        postProcessing();
                    }

                    // Also exits when the interrupt arrives while the thread is not waiting.
                    if (Thread.interrupted())
                        throw new InterruptedException();

                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Runs on the UI thread through mContext, which is assumed to be an Activity. It returns
         * early once the fragment is detached; otherwise it sends id 1001 to the handler currently
         * registered in Settings and builds the list.
         */
        private void postProcessing() {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bundle data = new Bundle();
                    data.putInt("MSG_ID", 1001);
                    if (getActivity() == null) {
                        return;
                    }
                    Settings.sendMessageToCurrenHandler(data);

                    Log.d(TAG, "* CategoryLauncherThread");
                    loadLocaleChannels(true);
                }
            });
        }

        private void doInBackround() {
            Log.d(TAG, "* CategoryLauncherThread: Start 1: Code: " + mCode + " category: " + mCategory);

            // History always re-reads read articles, because new ones may have been read since the
            // last load.
            if (isHistory) {
                Log.d(TAG, "* CategoryLauncherThread: Code: " + mCode + " category: " + mCategory + " isHistory");
                localeFeedGroups = mSettings.getFeedVerticalChannelsReadFromCategory(mCode);
                return;
            }
            // Groups already loaded
            if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
                return;
            }
            FeedList<Feed> articles = null;
            if (localeFeedGroups == null || localeFeedGroups.isEmpty() || (localeFeedGroups != null && localeFeedGroups.isEmpty())) {
                if (mCategory.equalsIgnoreCase("home")) {
                    Log.d(TAG, "* CategoryLauncherThread: Code: " + mCode + " category: " + mCategory + " Home");
                    localeFeedGroups = mSettings.getFeedAllHomeFeedGroupWithRelated(mCode, null);
                } else {
                    localeFeedGroups = mSettings.getFeedVerticalChannelsFromCategory(mCode, mCategory.toLowerCase(), null);
                    Log.d(TAG, "* CategoryLauncherThread: Code: " + mCode + " category: " + mCategory + " localeFeedGroups: " + localeFeedGroups.size());
                }
            }
            // Finds the first group whose feeds list is non-empty. If none is found, there is
            // nothing stored locally for this category.
            if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
                for (HashMap<String, Object> feedInfo : localeFeedGroups) {
                    articles = (FeedList<Feed>) feedInfo.get("feeds");
                    if (articles != null && !articles.isEmpty()) {
                        break;
                    }
                }
            }

            // Nothing stored locally yet: ask the service to download
            if ((articles == null || articles.isEmpty()) && FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().doUpdate(mCode, mCategory, false);
                if (FeedUpdateService.getInstance() != null) {
                    // Registering the handler lets the service's later messages, such as the
                    // refresh ids, reach this fragment.
                    Settings.setMainHandler(msgHandler);
                }
            }
        }

    }

    public Handler getHandler() {
        return msgHandler;
    }

    /**
     * Marks the fragment visible and clears the controller's unviewed badge when it becomes the
     * shown page.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            isVisible = true;

            if (FragmentsController.getInstance() != null) {
                FragmentsController.getInstance().resetUnviewBadge();
            }
        }
    }

    /**
     * Synchronized only while starting the work; the query runs on a new thread after the lock is
     * released. For example, a count of 6 shows "6 " plus the new_post text, while a count of 5 or
     * less shows nothing. Nothing runs before the fragment has been made visible.
     */
    private synchronized void ReloadArticlesAfterDownload(final int count) {
        Log.d(TAG, "* ReloadArticlesAfterDownload");

        if (isVisible && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    try {
                        if (count > 5) {
                            Utils.showCrouton(FeedsFragment.this.getActivity(), String.valueOf(count) + " " + getString(R.string.new_post), R.id.feedRoot);
                        }
                    } catch (Exception e) {
                    }
                }

            });

            new Thread() {
                public void run() {
                    doInBackground();
                    onPostExecute();
                }

                private void doInBackground() {
                    // Setting mAdapter to null makes loadOnAdapter build a new adapter. mSearch is
                    // consumed here, so a query filters one reload only.
                    if (isHistory) {
                        localeFeedGroups = mSettings.getFeedVerticalChannelsReadFromCategory(mCode);
                        mAdapter = null;
                    } else {
                        if (mCategory.equalsIgnoreCase("home")) {
                            localeFeedGroups = mSettings.getFeedAllHomeFeedGroupWithRelated(mCode, mSearch, null);
                            mAdapter = null;
                            mSearch = null;
                        } else {
                            localeFeedGroups = mSettings.getFeedVerticalChannelsFromCategory(mCode, mCategory.toLowerCase(), null, mSearch);
                            mAdapter = null;
                            mSearch = null;
                        }
                    }

                }

                // The list is built on the UI thread without the initial flag, so no 1001 message
                // is sent.
                private void onPostExecute() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.d(TAG, "*  ReloadArticlesAfterDownload: Load in list");
                                loadLocaleChannels(false);
                            }
                        });
                    }
                }

            }.start();

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The Settings instance is refreshed, and rows are redrawn so changes made in the article
     * screen, such as read state, show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible) {
            mSettings = Settings.getInstance(getActivity());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged hidden:" + hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Groups are saved only when non-empty. Code, category and name are saved too, and
        // onCreateView restores code and category from them.
        if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
            outState.putSerializable("localeFeedGroups", (Serializable) localeFeedGroups);
        }
        outState.putString("feed_code", mCode);
        outState.putString("feed_category", mCategory);
        outState.putString("feed_name", mName);
    }

    /**
     * Does nothing when there are no groups, which leaves the loading box visible. The initial
     * flag is not read.
     */
    private void loadLocaleChannels(final boolean initial) {
        if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
            Log.d(TAG, "localeFeedGroups size: " + localeFeedGroups.size());

            AsyncTask<Void, Void, Void> loaderTask = new AsyncTask<Void, Void, Void>() {
                FeedList<Feed> articleList = new FeedList<Feed>();
                boolean emptyfound = false;
                FeedList<Feed> headlinesList = null;

                @Override
                protected Void doInBackground(Void... params) {
                    Log.d(TAG, " ***************** loadLocaleChannels(" + localeFeedGroups.size() + ") ****************");

                    boolean added = false;
                    Feed headerItem = new Feed();
                    headerItem.setType("header");

                    Map<String, FeedList<Feed>> articlesByCategory = new LinkedHashMap<>();


                    // The "headlines" value left after the loop belongs to the last group, and
                    // that is what the adapter receives.
                    for (HashMap<String, Object> feedInfos : localeFeedGroups) {


                        headlinesList = (FeedList<Feed>) feedInfos.get("headlines");
                        FeedList<Feed> articles = (FeedList<Feed>) feedInfos.get("feeds");

                        // For groups of 5 or fewer articles, a header is added whenever the group
                        // has headlines. For larger groups, one is added only if none has been
                        // added yet. For example, a 3-article group and then a 10-article group,
                        // both with headlines, give one header.
                        if (articles.size() <= 5 && !isHistory) {
                            if (headlinesList != null && !headlinesList.isEmpty()) {
                                articleList.add(headerItem);
                                added = true;
                            }
                        }

                        if (articles.size() > 5) {
                            if (headlinesList != null && headlinesList.size() > 0 && !added && !isHistory) {
                                articleList.add(headerItem);
                                added = true;
                            }
                        }

                        // Home and history regroup articles by getArticles(). The LinkedHashMap
                        // keeps the order in which the groups first appear. Other categories
                        // append each group as it comes.
                        if (mCategory.equalsIgnoreCase("home") || isHistory) {

                            for (int i = 0; i < articles.size(); i++) {
                                Feed article = articles.get(i);
                                String group = article.getArticles();
                                if (articlesByCategory.containsKey(group)) {
                                    articlesByCategory.get(group).add(article);
                                } else {
                                    FeedList<Feed> list = new FeedList<Feed>();
                                    list.add(article);
                                    articlesByCategory.put(group, list);
                                }
                            }
                        } else {
                            articleList.addAll(articles);
                            if (articles.isEmpty()) {
                                emptyfound = true;
                            } else {
                                emptyfound = false;
                            }

                        }
                    }
                    // Each home group is cut to its first 15 articles, so 20 becomes 15; history
                    // keeps all of them.
                    if (mCategory.equalsIgnoreCase("home") || isHistory) {
                        for (String key : articlesByCategory.keySet()) {
                            FeedList<Feed> articlesOfList = articlesByCategory.get(key);
                            int size = Math.min(articlesOfList.size(), 15);
                            if (isHistory) {
                                size = articlesOfList.size();
                            }
                            for (int i = 0; i < size; i++) {
                                Feed article = articlesOfList.get(i);
                                if (i == 0) {
                                    Map<String, Object> hm = new HashMap<String, Object>();
                                    hm.put("separator", Utils.capitalizeFirst(key));
                                    articleList.add(article);
                                } else {
                                    articleList.add(article);
                                }
                            }
                        }
                    }

                    return null;
                }


                @Override
                protected void onPostExecute(Void result) {
                    // History gets a footer only when there are articles, home never gets one, and
                    // every other category always gets one, even when empty.
                    if (mCategory.equalsIgnoreCase("home") || isHistory) {
                        Log.d(TAG, "Load Home: articleList: " + articleList.size());
                        if (isHistory) {
                            if (!articleList.isEmpty()) {
                                Feed footerItem = new Feed();
                                footerItem.setType("footer");
                                articleList.add(footerItem);
                            }
                        }
                        loadNativeAds(articleList, headlinesList);
                    } else {
                        Log.d(TAG, "Load " + mCategory + ": articleList: " + articleList.size());
                        Feed footerItem = new Feed();
                        footerItem.setType("footer");
                        articleList.add(footerItem);
                        loadNativeAds(articleList, headlinesList);
                    }

                    super.onPostExecute(result);
                }
            };


            try {
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of waiting behind them on the serial executor.
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loaderTask.execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Called on the UI thread. If a reload cleared mAdapter, a new adapter is created and
     * attached; otherwise the existing one receives the new data.
     */
    private void loadOnAdapter(List<Object> finalList, FeedList<Feed> headlinesList) {
        hideFeedLoadingProgressBar();
        hideLoadingBox();

        FeedArticleAdapter adapter = mAdapter;
        if (adapter == null) {
            adapter = new FeedArticleAdapter(getActivity(), finalList, headlinesList, ArticleListener);
            mAdapter = adapter;
            mListLayout.setAdapter(adapter);
        } else {
            adapter.setData(finalList, headlinesList);
        }
        adapter.notifyDataSetChanged();
        hideLoadingBox();
    }


    protected void updateCommentCountView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a new thread. If articles are already pending, the counter and badge are reset and
     * the list is reloaded from local storage; otherwise the channel downloads are queued.
     */
    public void doUpdate(boolean forceSelfReload) {
        new Thread() {
            public void run() {
                if (BaseActivity.getNewArticlesCount() > 0) {
                    BaseActivity.setNewArticlesCount(0);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateArticleBadge();
                        }
                    });
                    ReloadArticlesAfterDownload(0);
                } else {
                    launchFeedLecture(forceSelfReload); //On charge en back
                }
            }
        }.start();
    }

    /**
     * EventBus delivers on the main thread. The payload bundle must hold "MSG_ID" for msgHandler
     * to act, because msg.what is not read there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages msg) {
        if (msg == null) {
            return;
        }

        handleMessage(msg.getId(), msg.getPayload());

    }

    protected void handleMessage(int id, Bundle bundle) {
        Message msg = msgHandler.obtainMessage();
        msg.what = id;
        msg.setData(bundle);
        msgHandler.sendMessage(msg);
    }

    /**
     * Runs on the caller's thread, which is the worker from doUpdate. It returns the number of
     * channels found; for example, 4 channels lead to 4 queued ids and a return of 4. A null list
     * returns 0 and leaves the spinner untouched.
     */
    public int launchFeedLecture(boolean reloadThreads) {
        Log.d(TAG, "launchFeedLecture code: " + mCode + " category: " + mCategory);

        if (mCategory.equalsIgnoreCase("home")) {
            mFeedList = mSettings.getVerticalHomeBoardFeed(mCode);
        } else {
            mFeedList = mSettings.getFeedChannels(mCode, mCategory.toLowerCase());
        }
        if (mFeedList == null) return 0;
        int feedsTotal = mFeedList.size();
        if (!mFeedList.isEmpty()) {

            refreshArticlesList.set(true);
            mReadFeedCount.set(0);
            uploading = false;
            List<String> feedIdList = new ArrayList<String>();

            for (HashMap<String, Object> feedInfos : mFeedList) {
                String feedId = (String) feedInfos.get("feed_id");
                String title = (String) feedInfos.get("name");
                // Every channel map needs a non-null "category", because it is lower-cased without
                // a check.
                String category = ((String) feedInfos.get("category")).toLowerCase();
                uploading = true;

                mSettings.pushFeedPosition(mCode, title, category);

                feedIdList.add(feedId);
            }
            // The handler is registered before queuing so the service's replies are routed to this
            // fragment.
            if (!feedIdList.isEmpty()) {
                Message msg = msgHandler.obtainMessage();
                Settings.setMainHandler(msgHandler);

                FeedUpdateService service = FeedUpdateService.getInstance();
                if (service != null) {
                    service.queueFeedIdList(feedIdList, mCode, mCategory);
                }
            }

            if (uploading) {
                showFeedLoadingProgressBar();
            }

        } else {
            hideFeedLoadingProgressBar();
        }

        if (!uploading) {
            hideFeedLoadingProgressBar();
        }
        return feedsTotal;
    }

    /**
     * The JSON array is parsed with Gson into a raw List and appended to the accumulated ids. A
     * parse error is printed, and the article count is still applied and the badge refreshed.
     */
    private void handleRemoteBasefeedId(String basefeedIdList, int articlesCount) {
        mBasefeedIdsJson = basefeedIdList;

        if (mBasefeedIdsJson != null && mBasefeedIdsJson != "") {
            Gson gson = new Gson();
            try {
                List ids = gson.fromJson(mBasefeedIdsJson, List.class);
                if (mFfeedIdsList == null) {
                    mFfeedIdsList = new ArrayList<String>();
                }
                mFfeedIdsList.addAll(ids);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseActivity.updateNewArticlesCount(articlesCount);
        updateArticleBadge();
    }

    /**
     * Trend rotation. The two static lists are shared by every instance: shown trends move to the
     * temporary list and return once the main list is empty.
     */
    final Handler mTrendHandler = new Handler();

    private static LinkedList<String> mTrendList = new LinkedList<String>();
    private static LinkedList<String> mTrendListTemp = new LinkedList<String>();
    Runnable trendsRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows one trend per run in the toolbar search view. For example, with [a, b, c] it
            // shows a and b 10000 ms apart, then shows c, refills the list with all three and
            // waits 40000 ms.
            if (mTrendList != null && !mTrendList.isEmpty()) {
                final String trend = mTrendList.pop();
                mTrendListTemp.add(trend);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) getActivity()).setToolbarSearchView(trend);
                        }
                    });
                }
            }
            if (mTrendList.isEmpty()) {
                mTrendList.addAll(mTrendListTemp);
                mTrendListTemp.clear();
                showNextTrend(40000);
            } else {
                showNextTrend(10000);
            }
        }

    };

    private void showNextTrend(int sleep) {
        mTrendHandler.postDelayed(trendsRunnable, sleep);
    }

    /**
     * Reuses the search reload path, so the topic filters one reload and is then cleared.
     */
    private void handleSearchTopic(String topic) {
        mSearch = topic;
        sendMessage(503);
    }

    /**
     * Ads come from CountryActivity's list. With no ads, the articles are shown unchanged.
     */
    private void insertAdsInMenuItems(FeedList<Feed> menuItems, FeedList<Feed> headlinesList) {
        List<Object> finalList = new LinkedList<Object>();
        finalList.addAll(menuItems);

        // Loop through the menu items and add an ad to the list at every interval
        if (CountryActivity.getNativeAds().size() <= 0) {
            loadOnAdapter(finalList, headlinesList);
            return;
        }

        // For example, 30 items and 3 ads give spacing 30/3+1 = 11 and try positions 6, 17 and 28.
        // Each is checked against the original item count, and insertions shift the later items.
        final int spacing = menuItems.size() / CountryActivity.getNativeAds().size() + 1;
        int position = 6;
        for (UnifiedNativeAd ad : CountryActivity.getNativeAds()) {
            if (position < menuItems.size()) {
                finalList.add(position, ad);
            }
            position = position + spacing;
        }
        loadOnAdapter(finalList, headlinesList);
    }

    /**
     * Entry point from the loader task; all the work is in insertAdsInMenuItems.
     */
    private void loadNativeAds(FeedList<Feed> menuItems, FeedList<Feed> headlinesList) {
        insertAdsInMenuItems(menuItems, headlinesList);
    }

}
