/*
 * Shows a scrolling list of article cards for one category and country code, built from feed
 * groups that Settings stores. Most control runs through msgHandler: launchCategory and the search
 * callbacks post numeric message ids, and the handler's switch maps the Messages constants to
 * CategoryLauncherAsync, ReloadArticlesAfterDownload or FeedUpdateService. Both loaders fill
 * localeFeedGroups off the main thread and then call loadLocaleChannels on the UI thread, which
 * flattens or groups the articles, inserts ad placeholders and sets a fresh ArticleAdapter.
 * doUpdate queues feeds whose last update calls for it on FeedUpdateService. localeFeedGroups is
 * the shared state: background threads write it, the UI thread reads it, and it is kept through
 * retained instances and saved state.
 */
package com.sellenor.africanews.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.FeedUpdateService;
import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.SettingsActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.africanews.adapters.ArticleAdapter;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.africanews.utlis.FeedComparator;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Display a list of articles from a given category.
 *
 */
public class VertChannelsFragment extends Fragment implements FeedBoard {
	private static final String TAG = VertChannelsFragment.class.getName();

	// Data
	private Context mContext;
	public static ProgressDialog progressDialog;

	// Views
	RecyclerView mListLayout;
	SwipeRefreshLayout mSwipeRefreshLayout;

	// Feed stuffs
	ArticleAdapter mAdapter;
	FeedBoardUtils mBoadUtils;
	ProgressBar mLoadingProgressBar;

	private String mCategory = "news";
	/**
	 * Default country code, lowercased; onCreate overwrites it with the "feed_code" argument
	 * whenever arguments exist, even if that key is absent.
	 */
	private String mCode = Config.LOCAL_CODE.toLowerCase();
	private String mName = null;
	/**
	 * When true, data comes from the read-history query, articles are grouped by topic without
	 * sorting or the 15-per-topic cap, and no refresh is triggered for empty groups.
	 */
	private boolean isHistory = false;

	ArrayList<HashMap<String, Object>> mFeedList = null;
	LayoutInflater mInflater = null;
	ViewGroup mContainer = null;
	Settings mSettings = null;

	private View rootView;
	CountryFeed selectedSectionMenuFeed = null;

	String currentListCategory = null;
	List<String> ChannelInDownload = Collections
			.synchronizedList(new ArrayList<String>());

	boolean hideSeparator = false;
	boolean uploading = false;

	AtomicBoolean refreshArticlesList = new AtomicBoolean(false);
	AtomicBoolean SndrefreshArticlesList = new AtomicBoolean(false);

	ArrayList<HashMap<String, Object>> categoriesOnBoard = null;

	Typeface tf;
	Typeface tf_bold;

	View headerView = null;
	View headerViewRoot = null;

	FeedReader mFeedReader;
    ProgressBar loadingRadio;

	ImageLoader mImageLoader = null;

	int mLaunchCount = 0;
	String mSearch = null;

	AtomicInteger mReadFeedCount = new AtomicInteger(0);

	HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<String, ArrayList<HashMap<String, String>>>();

	ArrayList<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<HashMap<String, Object>>();
	LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap<String, LinearLayout>();
	HashMap<String, RelativeLayout> boardListView = new HashMap<>();

	boolean isVisible = false;
	ArrayList<HashMap<String, String>> mArticlesList = null;
	SimpleAdapter mListViewAdapter = null;

	ImageView imBuffer = null;
	View markerView = null;
	/**
	 * List of feed groups, each map holding a "feeds" list of article maps under that key; null or
	 * empty means nothing is loaded yet and makes CategoryLauncherAsync query Settings.
	 */
	ArrayList<HashMap<String, Object>> localeFeedGroups = null;

	/**
	 * Static, so the counter is shared by every instance of this fragment and keeps growing across
	 * reloads; it is appended to ad keys.
	 */
	static int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so fields such as localeFeedGroups
		// survive and CategoryLauncherAsync can reuse them instead of querying again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		Log.d(TAG, "onCreate");

		// Get category name from arguments
		if (getArguments() != null) {
			mCategory = getArguments().getString("feed_category");
			// A non-empty "channel_category" argument takes precedence over "feed_category".
			if (getArguments().containsKey("channel_category")
					&& getArguments().getString("channel_category") != null
					&& !getArguments().getString("channel_category").equals("")) {
				mCategory = getArguments().getString("channel_category");
			}
			// History mode is detected by comparing with the localized history string, so it
			// follows the current locale.
			if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history))) {
				isHistory = true;
			}
			// Get country/language code from arguments
			mCode = getArguments().getString("feed_code");
			mName = getArguments().getString("feed_name");
		}
		// Restores groups serialized by onSaveInstanceState; they are only present if they were
		// non-empty when saved.
		if (savedInstanceState != null) {
			localeFeedGroups = (ArrayList<HashMap<String, Object>>) savedInstanceState
					.getSerializable("localeFeedGroups");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView: PRE ");
		mInflater = inflater;
		mContainer = container;
		mContext = getActivity();

		// Get category name and country/language code from saved instance
		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("feed_category");
			mCode = savedInstanceState.getString("feed_code");
		}

		if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history))) {
			isHistory = true;
		}

		mSettings = new Settings(getActivity());
		mBoadUtils = new FeedBoardUtils(getActivity());
		mFeedReader = new FeedReader(getActivity());

		rootView = inflater.inflate(R.layout.vert_channels_fragment, container, false);

		initViews();

		setHasOptionsMenu(true);

		// If fragment is serialized...
		if (localeFeedGroups != null) {
			launchCategory();
		} else {
			// Load feed
			launchCategory();
			AdView adView = (AdView) rootView.findViewById(R.id.adView);
			// addTestDevice makes the ad library serve test ads to the device with that id.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C").build();
			adView.loadAd(adRequest);
			sendTracker();
			Log.d(TAG, "onCreateView: POST ");
		}

		return rootView;
	}

	/**
	 * Sends one analytics event per fresh view, with the category as event category, the feed name
	 * as label and the code as action.
	 */
	private void sendTracker() {
		// Get tracker.
		Tracker t = GoogleAnalytics.getInstance(getActivity())
				.newTracker(R.xml.global_tracker);
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(mCategory)
				.setLabel(mName).setAction(mCode).build());

	}

	protected void initViews() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.priorityColor,
			R.color.priorityColorAlterate,
			android.R.color.holo_orange_light,
			android.R.color.holo_red_light);
		mLoadingProgressBar = (ProgressBar)rootView.findViewById(R.id.feedLoadingProgressBar);
		mListLayout = (RecyclerView) rootView.findViewById(R.id.List);

		mListLayout.addItemDecoration(new MarginDecoration(getActivity()));
		mListLayout.setHasFixedSize(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListLayout.setLayoutManager(layoutManager);

		// Any scroll clears the swipe indicator, including one switched on by
		// showFeedLoadingProgressBar while feeds are still being read.
		mListLayout.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int topRowVerticalPosition =
					(recyclerView == null || recyclerView.getChildCount() == 0) ?
						0 : recyclerView.getChildAt(0).getTop();
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});


		// A pull-to-refresh gesture only clears the indicator in both modes; reloading happens
		// through the menu or handler messages instead.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(isHistory) {
					mSwipeRefreshLayout.setRefreshing(false);
				} else {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (!isHistory) {
			inflater.inflate(R.menu.vert_channel_list_menu, menu);
		}

		// Now for the Search icon
		MenuItem menuItem = menu.findItem(R.id.action_search);
		if (menuItem != null) {
			try {
				SearchManager searchManager =
					(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
				SearchView searchView = (SearchView) menuItem.getActionView();
				searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					public boolean onQueryTextSubmit(String query) {
						// Queries shorter than three characters are ignored; returning false lets
						// the SearchView keep its default handling.
						if (query != null && !query.equals("") && query.length() >= 3) {
							// mSearch is read by ReloadArticlesAfterDownload as a filter for the
							// next Settings query.
							mSearch = query;
							sendMessage(501);
						}
						return false;
					}

					public boolean onQueryTextChange(String newText) {
						return false;
					}
				});
				// Show expanded action view as long as SearchView is being used
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
					MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					MenuItemCompat.setOnActionExpandListener(menuItem,
						new MenuItemCompat.OnActionExpandListener() {
							public boolean onMenuItemActionExpand(MenuItem menuItem) {
								return true;
							}

							public boolean onMenuItemActionCollapse(MenuItem menuItem) {
								// Closing the search clears the filter before posting message 501
								// again, so the next query runs without it.
								mSearch = null;
								sendMessage(501);
								return true;
							}
						});
				} else { // Pre-ICS
					searchView.setOnCloseListener(new SearchView.OnCloseListener() {
						public boolean onClose() {
							mSearch = null;
							sendMessage(501);
							return false;
						}
					});
				}
			} catch (NoSuchMethodError ex) {
				// Ignore
			} catch (Exception ex) {
				// Ignore
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_update: {
				doUpdate();
				break;
			}
			case R.id.action_submenu: {
				// The popup is anchored to the action bar view of the submenu item; its clicks
				// come back into this method through subMenuItemListener.
				View menuItem = getActivity().findViewById(R.id.action_submenu);
				submenu(menuItem);
				break;
			}
			case R.id.action_change_layout: {
				// The layout choice is persisted first, then the whole app restarts through the
				// static MainActivity instance so the new layout takes effect.
				mSettings.toogleAppLayout();
				MainActivity.instance.restartApplication();
				break;
			}

			case R.id.action_search:
				break;
			case R.id.action_reload:
				break;
			case R.id.action_settings:
				launchSettings();
				break;
			case R.id.action_share:
				mBoadUtils.shareGeneric(getActivity(), Config.APP_LINK,
					getString(R.string.share_app_store_text) + " -" + getString(R.string.app_name)
						+ "- " + getString(R.string.for_android), getString(R.string.share_app_text));
				break;

			case R.id.ic_action_shuffle_dark:
				// The shuffle screen receives the same category and code that this list shows.
				Bundle args = new Bundle();
				args.putString("feed_category", getFeedCategory());
				args.putString("feed_code", getFeedCode());

				Intent intent = new Intent();
				intent.setClass(getActivity(), ShuffleActivity.class);
				intent.putExtras(args);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Popup items are routed to onOptionsItemSelected and always reported as handled.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
	};

	private void submenu(View v) {
		mBoadUtils.showSectionMenu(v, R.menu.vert_channels_submenu, subMenuItemListener);
	}


	/**
	 * Opens the feed selection screen for the local code with no category preset.
	 */
	private void launchFeedFinder() {
		Bundle args = new Bundle();
		args.putString("code", Config.LOCAL_CODE);
		args.putString("category", "");

		Intent intent = new Intent();
		intent.setClass(getActivity(), FeedSelectionActivity.class);
		intent.putExtras(args);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}

	private void launchSettings() {
		Bundle args = new Bundle();
		args.putString("feed_code", Config.LOCAL_CODE);
		args.putString("feed_category", "settings");

		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingsActivity.class);
		intent.putExtras(args);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	/**
	 * This method can be used to get the feed code, in a Fragment
	 */
	String getFeedCode() {
		return mCode;
	}

	/**
	 * This method can be used to get the feed category, in a Fragment
	 */
	String getFeedCategory() {
		return mCategory;
	}

	/**
	 * Posts to the UI thread so it can be called from launchFeedLecture, which runs on an
	 * AsyncTask thread; a detached fragment skips it.
	 */
	private void showFeedLoadingProgressBar() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only switches the indicator on if it is not already refreshing.
					if (!mSwipeRefreshLayout.isRefreshing())
						mSwipeRefreshLayout.setRefreshing(true);

				}
			});
		}
	}

	private void hideFeedLoadingProgressBar() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);

				}
			});
		}
	}

	/**
	 * Only MSG_ID is set; sendMessageAtFrontOfQueue makes the message run before any already
	 * pending ones.
	 */
	public void sendMessage(int message) {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", message);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * Created during field initialization with the no-argument constructor, so it is bound to the
	 * Looper of the thread that constructs the fragment; each case is chosen by the MSG_ID value
	 * in the message bundle.
	 */
	final Handler msgHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			final int msg_id = msg.getData().getInt("MSG_ID");
			final String name = msg.getData().getString("feed_name");
			final String url = msg.getData().getString("feed_url");
			final String cat = msg.getData().getString("feed_category");
			final String hash = msg.getData().getString("hash");
			final int offset = msg.getData().getInt("feed_offset");
			final String code = msg.getData().getString("code");
			final String newsprovider = msg.getData().getString("feed_position");
			switch (msg_id) {

				case Messages.MSG_REFRESH_LIST_INITIAL:
					Log.d(TAG, "MSG_REFRESH_LIST_INITIAL");
					launchCategory();
					break;

				case Messages.MSG_LAUNCH_FEED_CATEGORY:
					Log.d(TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
					launchCategory();
					break;
				case Messages.MSG_LOAD_LOCAL_GROUP:
					Log.d(TAG, "msgHandler: MSG_LOAD_LOCAL_GROUP");
					loadLocaleChannels(false);
					break;

				// Both ids lead to the same background re-query of Settings.
				case Messages.MSG_REFRESH_LIST:
				case Messages.MSG_RELOAD_ARTICLES:
					Log.d(TAG, "MSG_REFRESH_LIST");
					ReloadArticlesAfterDownload();

					break;

				case Messages.MSG_LAUNCH_CATEGORY:
					Log.d(TAG, "msgHandler: MSG_LAUNCH_CATEGORY");
					// On Honeycomb and later, execute uses a serial executor; the thread pool lets
					// this task run alongside a feedReaderAsync started by doUpdate.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new CategoryLauncherAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new CategoryLauncherAsync().execute();
					break;

				case Messages.MSG_REMOVE_FROM_LIST:
					ReloadArticlesAfterDownload();
					break;

				// The whole bundle is forwarded as-is; the request is dropped when
				// FeedUpdateService has no running instance.
				case Messages.MSG_READ_SINGLE_FEED:
					if (FeedUpdateService.getInstance() != null)
						FeedUpdateService.getInstance().queueFeed(msg.getData());
					break;

				case Messages.MSG_ADD_NEW_FEED:
					if (FeedUpdateService.getInstance() != null)
						FeedUpdateService.getInstance().queueFeed(msg.getData());
					break;

				// Non-history fragments ignore this message.
				case Messages.MSG_REFRESH_HISTORY:
					if (isHistory)
						launchCategory();
					break;
				case Messages.MSG_HIDE_PROGRESS:
					hideFeedLoadingProgressBar();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Posts message id 700 to the front of the handler queue, so the handler runs the load on its
	 * own thread instead of inside the caller.
	 */
	public void launchCategory() {
		sendMessage(700);
	}

	/**
	 * Re-read feeds from Database
	 */
	public void reloadArticles() {
		ReloadArticlesAfterDownload();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible)
			isVisible = true;
	}

	/**
	 * Reloads the feed groups from the settings in a background thread, then shows them.
	 */
	private synchronized void ReloadArticlesAfterDownload() {
		Log.d(TAG, "ReloadArticlesAfterDownload");
		Thread thread = new Thread() {
			public void run() {

				ArrayList<HashMap<String, String>> countries = null;
				doInBackground();
				onPostExecute();

			}

			private void doInBackground() {
				if (isHistory) {
					localeFeedGroups = mSettings
							.getVerticalChannelsReadFromCategory(mCode);
				} else if (mCategory.equalsIgnoreCase("home")) {
					localeFeedGroups = mSettings.getAllHomeFeedGroupWithRelated(mCode, mSearch);
					mSearch = null;
				} else {
					String feed_name = null;
					// When the category and name differ, the name narrows the query to that feed;
					// when they match, null is passed so the whole category is returned.
					if (!mCategory.equals(mName)) {
						feed_name = mName;
					}
					localeFeedGroups = mSettings
							.getVerticalChannelsFromCategory(mCode, mCategory, feed_name, mSearch);

				}

			}

			private void onPostExecute() {
				// If the fragment is detached when the query finishes, the new groups stay in
				// localeFeedGroups but the list is not rebuilt.
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG, "ReloadArticlesAfterDownload: Load in list");
							loadLocaleChannels(false);
						}
					});
				}
			}
		};
		thread.start();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: " + mCode);
		// Settings is rebuilt against the current activity, since the retained instance may have
		// outlived the one it was first made with.
		mSettings = new Settings(getActivity());
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mListLayout != null)
			mListLayout.invalidate();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d(TAG, "onHiddenChanged hidden:" + hidden);
		updateLaunchCount();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the data to display

		if (localeFeedGroups != null && !localeFeedGroups.isEmpty())
			outState.putSerializable("localeFeedGroups", localeFeedGroups);

		outState.putString("feed_code", mCode);
		outState.putString("feed_category", mCategory);
		outState.putString("feed_name", mName);
	}

	/**
	 * Builds the adapter's row list from localeFeedGroups; doUpdateIfEmpty is true only when
	 * called from CategoryLauncherAsync, so only that path can start a feed refresh.
	 */
	private void loadLocaleChannels(boolean doUpdateIfEmpty) {
		boolean emptyfound = false;
		// With nothing loaded it returns early and leaves the current adapter in place.
		if (localeFeedGroups == null || localeFeedGroups.isEmpty())
			return;
		Log.d(TAG, " ***************** loadLocaleChannels ****************");
		ArrayList<HashMap<String, String>> articleList = new ArrayList<HashMap<String, String>>();
		Map<String, ArrayList<HashMap<String, String>>> articlesByCategory =
				new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		for (HashMap<String, Object> map : localeFeedGroups) {
			ArrayList<HashMap<String, String>> feeds = (ArrayList<HashMap<String, String>>)
					map.get("feeds");
			// Add to big list of article list...
			if (!mCategory.equalsIgnoreCase("home") && !isHistory) {
				articleList.addAll(feeds);
				if (feeds.isEmpty())
					emptyfound = true;
			} else { // If home category, sort by topics...
				// Home and history group articles by their "category" value; the LinkedHashMap
				// keeps topics in the order they first appear.
				for (int i = 0; i < feeds.size(); i++) {
					HashMap<String, String> article = feeds.get(i);
					String cat = article.get("category");
					if (articlesByCategory.containsKey(cat)) {
						articlesByCategory.get(cat).add(article);
					} else {
						ArrayList<HashMap<String, String>> list =
								new ArrayList<HashMap<String, String>>();
						list.add(article);
						articlesByCategory.put(cat, list);
					}
				}
			}
		}
		if (articlesByCategory != null && !articlesByCategory.isEmpty()) {
			for (String cat : articlesByCategory.keySet()) {
				ArrayList<HashMap<String, String>> list = articlesByCategory.get(cat);
				if (!isHistory) {
					Collections.sort(list, new FeedComparator());
				}
				// Each topic shows at most 15 articles, except in history. Example: 20 sport
				// articles and 3 politics articles give a "Sport" separator with the first 15
				// sorted sport entries, then a "Politics" separator with 3.
				int limit = Math.min(list.size(), 15);
				if (isHistory) {
					limit = list.size();
				}
				for (int i = 0; i < limit; i++) {
					HashMap<String, String> article = list.get(i);

					// A separator row, holding only the capitalized topic under "separator", is
					// inserted before each topic's first article.
					if (i == 0) {
						HashMap<String, String> sepEntry = new HashMap<String, String>();
						sepEntry.put("separator", Utils.capitalizeFirst(cat));
						articleList.add(sepEntry);
					}
					articleList.add(article);
				}
			}

		}
		if (!mCategory.equalsIgnoreCase("home") && !isHistory) {
			Log.d(TAG, "Load "+mCategory+": articleList: " + articleList.size());
			// Ordinary categories are sorted as one list after merging, so the source groups no
			// longer matter.
			Collections.sort(articleList, new FeedComparator());
			loadAdViews(articleList);
			mAdapter = new ArticleAdapter(getActivity(), articleList, ArticleListener);
		} else {
			Log.d(TAG, "Load Home: articleList: " + articleList.size());
			loadAdViews(articleList);
			mAdapter = new ArticleAdapter(getActivity(), articleList, ArticleListener,
				R.layout.home_feed_card);
		}

		// A new adapter is set on every load rather than updating the old one.
		mListLayout.setAdapter(mAdapter);
		if(!isHistory && emptyfound && doUpdateIfEmpty) {
			doUpdate();
		}
	}

	/**
	 * Removes previous ad entries and inserts a new one every 25 articles.
	 */
	private synchronized void loadAdViews(List<HashMap<String, String>> itemsList) {
		List<HashMap<String, String>> items = Collections.synchronizedList(itemsList);
		Iterator<HashMap<String, String>> iter = items.listIterator();
		while (iter.hasNext()) {
			if (iter.next().containsKey("AdsViewType")) {
				iter.remove();
			}
		}
		// items.size() is re-read after each insert and positions count earlier ads. Example: 80
		// rows give 80/25 = 3, so ads go in at 25 (81 rows) and 50 (82 rows); then 3 < 82/25
		// fails. Lists under 50 rows get no ad.
		for (int i = 1; i < items.size() / 25; i++) {
			// The random UUID plus the static counter gives each ad row a distinct key.
			String uui = UUID.randomUUID().toString() + "-" + index;
			HashMap<String, String> adsMap = new HashMap<String, String>();
			adsMap.put("AdsViewType", uui);
			adsMap.put("AdsIndex", String.valueOf(i));
			items.add(i * 25, adsMap);
			index++;
		}
	}

	/**
	 * Loads feed groups in the background if none are cached, starts a feed refresh when every
	 * group is empty, then rebuilds the list on the UI thread.
	 */
	private class CategoryLauncherAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(final String... ArticleCategory) {
			// History is always re-read, so newly read articles appear each time the task runs.
			if (isHistory) {
				localeFeedGroups = mSettings.getVerticalChannelsReadFromCategory(mCode);
				return 0;
			} else if (localeFeedGroups == null || localeFeedGroups.isEmpty()) {
				if (localeFeedGroups == null || localeFeedGroups.isEmpty()) {
					if (mCategory.equalsIgnoreCase("home")) {
						localeFeedGroups = mSettings.getAllHomeFeedGroupWithRelated(mCode);
					} else {

						String feed_name = null;
						if (!mCategory.equals(mName)) {
							feed_name = mName;
						}
						localeFeedGroups = mSettings
								.getVerticalChannelsFromCategory(mCode, mCategory, feed_name);
					}

				}
				// Find the first group holding articles
				ArrayList<HashMap<String, String>> feeds = null;
				// Stops at the first group with articles; feeds stays null or empty only when
				// every group is empty, which triggers a feed update.
				if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
					for (HashMap<String, Object> map : localeFeedGroups) {
						feeds = (ArrayList<HashMap<String, String>>) map.get("feeds");
						if (feeds == null || feeds.isEmpty())
							continue;
						break;
					}
				}
				if (feeds == null || feeds.isEmpty()) {
					doUpdate();
				}

			}

			return 0;
		}

		@Override
		protected void onPostExecute(final Integer valid) {
			// Skipped once the fragment is no longer attached. Otherwise it asks whichever handler
			// Settings treats as current to reload its menu, then builds the list, allowing a
			// refresh for empty groups.
			if (isAdded()) {
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_RELOAD_MENU);
				Settings.sendMessageToCurrenHandler(b);
				loadLocaleChannels(true);

			}

		}
	}

	/**
	 * Runs launchFeedLecture off the main thread; the flag given to the constructor is passed
	 * through to it.
	 */
	private class feedReaderAsync extends AsyncTask<String, Integer, Integer> {
		boolean mUpdate;

		public feedReaderAsync(boolean update) {
			mUpdate = update;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(final String... urls) {
			launchFeedLecture(mUpdate);
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer valid) {
			if (!isAdded()) {
			}
		}
	}

	/**
	 * Uses execute, which on Honeycomb and later runs on the shared serial executor.
	 */
	public void doUpdate() {
		new feedReaderAsync(true).execute();
	}

	/**
	 * launch feed lecture
	 *
	 * @param update - if true make an update feed list
	 * @return the number of feeds found
	 */
	public int launchFeedLecture(boolean update) {
		Log.d(TAG, "launchFeedLecture ");
		int feedCount = 0;
		mArticlesList = new ArrayList<HashMap<String, String>>();
		if (mCategory.equalsIgnoreCase("home")) {
			mFeedList = mBoadUtils.getVerticalHomeBoardFeed(mCode);
		} else {
			if(mName != null) {
				mFeedList =
						mBoadUtils.getFeedChannelsList(mCode, mCategory, mName);
			} else {
				mFeedList =
					mBoadUtils.getFeedChannels(mCode, mCategory);
			}
		}

		// A null list returns before the indicator logic, so the refresh indicator is left
		// untouched.
		if (mFeedList == null) {
			return 0;
		}
		feedCount = mFeedList.size();

		if (mFeedList != null && !mFeedList.isEmpty()) {
			// Resets the shared flags and read counter before queuing, and shows the refresh
			// indicator.
			refreshArticlesList.set(true);
			mReadFeedCount.set(0);
			uploading = false;
			showFeedLoadingProgressBar();
			for (HashMap<String, Object> entry : mFeedList) {
				final String url = (String) entry.get("url");
				final String name = (String) entry.get("name");
				// Categories are lowercased before they are stored as feed positions and put in
				// the queued bundle.
				final String cat = ((String) entry.get("category")).toLowerCase();
				final String hash = (String) entry.get("hash");
				Date lastUpdate = (Date) entry.get("lastUpdate");
				// Only feeds whose last update time passes Utils.shouldUpdateChannel are queued;
				// the others are skipped.
				if (Utils.shouldUpdateChannel(lastUpdate)) {
					uploading = true;
					// The feed position is recorded in Settings before the feed is queued.
					mSettings.pushFeedPosition(mCode, name, cat);
					Log.d(TAG, "launchFeedLecture read " + name);
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
					b.putString("feed_name", name);
					b.putString("feed_url", url);
					b.putString("feed_category", cat);
					b.putString("hash", hash);
					// Without a running FeedUpdateService nothing is queued, though uploading is
					// already true and the indicator stays on.
					if (FeedUpdateService.getInstance() != null) {
						FeedUpdateService.getInstance().queueFeed(b);
					}
				}
			}
		} else {
			hideFeedLoadingProgressBar();
		}

		// When something was queued, the indicator stays on until a MSG_HIDE_PROGRESS message or a
		// scroll clears it.
		if (!uploading)
			hideFeedLoadingProgressBar();
		return feedCount;
	}

	/**
	 * Always reports that the list is not scrolling.
	 */
	@Override
	public  boolean isChannelListScrolling() {
		return false;
	}

	@Override
	public void setCategory(String category) {

	}

	@Override
	public void setCode(String code) {

	}

	@Override
	public String getCategory() {
		return null;
	}

	@Override
	public RelativeLayout addFeedListToBoard(	ChannelHolder holder, ArrayList<HashMap<String, String>>
												feedList, String feedName, String link,
												String category, boolean is_scrolling) {
		return null;
	}

	/**
	 * Lets other components post Messages ids into this fragment's handler.
	 */
	@Override
	public Handler getHandler() {
		return msgHandler;
	}

	@Override
	public void updateLaunchCount() {
	}

	/**
	 * Opens FeedActivity for a tapped article, passing the code, the article's category and the
	 * entry itself.
	 */
	ArticleAdapter.ArticleClickListener ArticleListener = new ArticleAdapter.ArticleClickListener() {
		@Override
		public void onClick(Map<String, String> entry) {
			if (entry != null) {
				String name = entry.get("maintitle");
				String code = mCode;
				String category = entry.get("category");
				// The code, title and category are written into the entry map itself, so the
				// adapter's row data changes too.
				entry.put("code", code);
				entry.put("name", name);
				entry.put("category", category);
				Bundle b = new Bundle();
				b.putString("code", code);
				b.putString("category", category);
				// Gson's LinkedTreeMap is not a HashMap, so each map type gets its own cast to go
				// into the Bundle as a Serializable.
				if (entry != null && entry instanceof HashMap) {
					b.putSerializable("feed_entry", (HashMap) entry);
				}
				if (entry != null && entry instanceof LinkedTreeMap) {
					b.putSerializable("feed_entry", (LinkedTreeMap) entry);
				}
				b.putSerializable("feed_list", null);

				Intent intent = new Intent();
				intent.setClass(getActivity(), FeedActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	};


}
