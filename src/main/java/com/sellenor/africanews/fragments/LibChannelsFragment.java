/*
 * Shows a board of news channels for one country code and category, taken from the fragment
 * arguments or from saved state. onCreateView builds the channel list with a detached headline
 * header and a footer. It then either launches the category directly or first fetches the local
 * channels online through doDbUpdate and updateChannelsOnline. Every later step is a Message whose
 * Bundle carries a MSG_ID, handled by msgHandler on the main thread: CategoryLauncherAsync loads
 * the channel groups in the background, loadLocaleChannels puts them on the board, and
 * loadHeaderFeeds fills the headline cell. Single channel downloads run in SingleFeedReaderAsync,
 * guarded by the static ChannelInDownload list of names.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.FeedSelectionActivity;
import com.sellenor.africanews.LibFeedActivity;
import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.SettingsActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.FeedManager;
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
import com.sellenor.africanews.viewutils.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements FeedBoard so other components can get msgHandler through getHandler and post MSG_ID
 * bundles into this fragment.
 */
@SuppressWarnings("deprecation")
public class LibChannelsFragment extends Fragment implements FeedBoard {

	private static final String TAG = LibChannelsFragment.class.getName();
	private Context mContext;

	/*
	 * *********************** FRAGMENT SPECIFIC VARS
	 */
	public FeedManager fm;
	/**
	 * Defaults used when no arguments are passed; onCreate lowercases the argument values and
	 * stores code "a1" as "a00".
	 */
	private String mCategory = "news", mCode = "a00", mName = "";

	/**
	 * Stays -1 unless arguments or saved state carry layout_view; it is only forwarded to
	 * LibFeedActivity as LayoutView.
	 */
	private int mLayoutView = -1;
	FeedBoardUtils mBoadUtils;
	ArrayList<HashMap<String, Object>> mFeedList = null;
	LayoutInflater mInflater = null;
	ViewGroup mContainer = null;
	Settings mSettings = null;

	FeedReader mFeedReader;

	View loadingView = null;
	View emptyView = null;
	feedReaderAsync as_feed_reader = null;

	BaseAdapter lastAdapter = null;
	boolean headLineAdded = false;
	boolean isHidden = false;
	boolean isScrolling = false;
	CountryFeed selectedSectionMenuFeed = null;

	Typeface tf;
	Typeface tf_bold;

	String currentListCategory = null;

	boolean hideSeparator = false;

	private String mIntId;

	/**
	 * Channel groups on the board; recreated empty in each onCreateView, then filled by
	 * loadLocaleChannels, while a read request prepends its channel here first.
	 */
	ArrayList<HashMap<String, Object>> categoriesOnBoard = null;
	/**
	 * Static, so it is shared by every instance of this fragment: the names of channels whose
	 * SingleFeedReaderAsync is between onPreExecute and onPostExecute. The handler refuses a new
	 * download for a name in this list, so one channel is not fetched twice at once.
	 */
	static ArrayList<String> ChannelInDownload = new ArrayList<String>();
	/**
	 * Reread from mSettings.getChannels(mCode) on a background thread, by CategoryLauncherAsync
	 * and after a download adds articles.
	 */
	List<CountryFeed> channelsList = null;

	View headerView = null;
	View headerViewRoot = null;

	ImageLoader mImageLoader = null;

	ListView mListView;
	BaseAdapter mChannelsAdapter;
	int mLaunchCount = 0;

	// **************************DATA
	HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<String, ArrayList<HashMap<String, String>>>();

	// ************************** NEW LIST VIEW SETTINGS
	ArrayList<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<HashMap<String, Object>>();
	/**
	 * Section views keyed by channel name; looked up to show or hide a section's progress bar
	 * while its feed downloads.
	 */
	LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap<String, LinearLayout>();
	HashMap<String, RelativeLayout> boardListView = new HashMap<String, RelativeLayout>();

	// **********************VIEW
	private View rootView = null;
	ProgressBar loadingRadio;
	View.OnTouchListener otB, otL;
	HashMap<String, Object> mMedia;
	ArrayList<HashMap<String, String>> mArticlesList = null;
	feedReaderAsync fra = null;
	SimpleAdapter mListViewAdapter = null;
	public static ProgressDialog progressDialog;
	ImageView imBuffer = null;
	View markerView = null;
	/**
	 * Channel groups for mCode and mCategory; null until CategoryLauncherAsync loads them, and
	 * saved in onSaveInstanceState only when non-empty.
	 */
	ArrayList<HashMap<String, Object>> localeFeedGroups = null;

	/**
	 * Empty constructor required for fragment subclasses
	 */
	public LibChannelsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so localeFeedGroups and the
		// other fields survive and onCreateView runs again on the same object.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			// Arguments must carry feed_category and feed_code, since both values are lowercased
			// here without a null check.
			mCategory = getArguments().getString("feed_category").toLowerCase();// Cat
			mCode = getArguments().getString("feed_code").toLowerCase();// Country_code
			if (mCode.equals("a1"))
				mCode = "a00";
			mName = getArguments().getString("feed_name");// Category name
			if (getArguments().containsKey("int_id"))
				mIntId = getArguments().getString("int_id").toLowerCase();
			if (getArguments().containsKey("layout_view"))
				mLayoutView = getArguments().getInt("layout_view");
		}
		// Because only a non-empty list is saved, the restored value is either that list or null.
		if (savedInstanceState != null) {

			// Restore the saved locale feed groups.
			localeFeedGroups = (ArrayList<HashMap<String, Object>>) savedInstanceState
					.getSerializable("localeFeedGroups");

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		mContainer = container;
		mContext = getActivity();
		// Saved state overrides the arguments; feed_code and feed_category were saved from fields
		// already lowercased in onCreate, so they are not lowercased again.
		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("feed_category");
			mCode = savedInstanceState.getString("feed_code");
			if (savedInstanceState.containsKey("int_id"))
				mIntId = savedInstanceState.getString("int_id").toLowerCase();
			if (savedInstanceState.containsKey("layout_view"))
				mLayoutView = savedInstanceState.getInt("layout_view");
		}
		// These helpers are rebuilt on every view creation because each one takes the current
		// activity.
		mSettings = new Settings(getActivity());
		mBoadUtils = new FeedBoardUtils(getActivity());

		mFeedReader = new FeedReader(getActivity());
		// * ************INIT DB *************
		fm = new FeedManager(getActivity());

		// The view is inflated once; the retained fragment reuses it when its view is recreated.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_channelslist,
					container, false);

		}

		loadingView = rootView.findViewById(R.id.loadingBox);
		emptyView = rootView.findViewById(R.id.emptyBox);
		markerView = rootView.findViewById(R.id.page_marker);

		// ************************SOFT SETTINGS *******************
		mListView = (ListView) rootView.findViewById(R.id.channels_list);
		// The retained root view and its list are reused, with the header and footer they have.
		if (mListView.getHeaderViewsCount() == 0) {
			headerViewRoot = inflater.inflate(R.layout.header_feedcell, null,
					false);

			View footerView = inflater.inflate(R.layout.footer_feedcell, null,
					false);

			// The headline container is removed from its inflated parent before becoming the list
			// header, because a view can only have one parent; headerViewRoot keeps that parent so
			// loadHeaderFeeds can hide it when there is no headline.
			headerView = headerViewRoot.findViewById(R.id.headline_container);
			((ViewGroup) headerViewRoot).removeView(headerView);
			mListView.addHeaderView(headerView);
			mListView.addFooterView(footerView);
		}
		// The loading box serves as the list's empty view, so it shows whenever the list has no
		// items.
		mListView.setEmptyView(loadingView);

		tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Light.ttf");
		// tf_bold is used in loadFeedInHeaderCell only for its style flags.
		tf_bold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Regular.ttf");
		otL = mBoadUtils.initListviewOntouchListener();

		otB = mBoadUtils.initImageButtonOntouchListener();
		// Reset on every view creation so loadLocaleChannels, which only appends, does not add the
		// same groups twice.
		categoriesOnBoard = new ArrayList<HashMap<String, Object>>();
		/*
		 * **********************listview settings **************************
		 */
		setHasOptionsMenu(true);
		// With groups already held by the retained instance, CategoryLauncherAsync keeps them and
		// does not reload. Otherwise an empty media DB in MainActivity leads to doDbUpdate first;
		// the ad request and the headLineAdded reset only happen on this branch.
		if (localeFeedGroups != null) {
			launchCategory();
		} else {

			if (MainActivity.getLibMediaDB(mContext).isEmpty()) {
				doDbUpdate();
			} else {
				launchCategory();
			}
			AdView adView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			headLineAdded = false;
		}

		return rootView;

	}



	/**
	 * Called because setHasOptionsMenu(true) was set in onCreate and again in onCreateView.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.channel_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_reload) {

		} else if (id == R.id.ic_action_shuffle_dark) {
			// The shuffle screen receives this fragment's current code and category.
			Bundle b_params = new Bundle();
			b_params.putString("feed_category", getFeedCategory());
			b_params.putString("feed_code", getFeedCode());
			Intent intent = new Intent();
			intent.setClass(getActivity(), ShuffleActivity.class);
			intent.putExtras(b_params);
			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else if (id == R.id.action_search) {
			launchFeedFinder();
		} else if (id == R.id.action_submenu) {
			// The popup is anchored to the action bar view of the submenu item; its clicks come
			// back into this method through subMenuItemListener.
			View menuView = getActivity().findViewById(R.id.action_submenu);
			submenu(menuView);

		} else if (id == R.id.action_share) {
			// Shares Config.APP_LINK with a message assembled from string resources.
			mBoadUtils.shareGeneric(
					getActivity(),
					Config.APP_LINK,
					getString(R.string.share_app_store_text) + " \u00ef\u00bf\u00bd"
							+ getString(R.string.app_name) + "\u00ef\u00bf\u00bd "
							+ getString(R.string.for_android),
					getString(R.string.share_app_text));

		} else if (id == R.id.action_settings) {
			launchSettings();
		}
		return super.onOptionsItemSelected(item);
	}

	private void submenu(View v) {
		mBoadUtils.showSectionMenu(v, R.menu.channels_submenu,
				subMenuItemListener);

	}

	private void launchFeedFinder() {
		Bundle args = new Bundle();
		// The feed finder opens on the app-wide Config.LOCAL_CODE with an empty category, not on
		// this fragment's own code.
		args.putString("code", Config.LOCAL_CODE);
		args.putString("category", "");
		Intent intent = new Intent();
		intent.setClass(getActivity(), FeedSelectionActivity.class);
		intent.putExtras(args);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.pull_in_right,
				R.anim.push_out_left);
	}

	private void launchSettings() {
		Bundle args = new Bundle();
		// Settings also get Config.LOCAL_CODE, with the fixed category "settings".
		args.putString("feed_code", Config.LOCAL_CODE);
		args.putString("feed_category", "settings");
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingsActivity.class);
		intent.putExtras(args);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	// *********************LISTENERS***************************************

	/*
	 * *******SUB MENU ITEM LISTENER
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {

			// Submenu items go through the same id checks as the action bar items.
			onOptionsItemSelected(item);
			return true;
		}
	};

	/*
	 * *************** EVENT LISTENER
	 */

	final Handler msgHandler = new Handler() {

		// Each message's data Bundle carries MSG_ID plus optional feed fields; a missing string
		// key reads as null and a missing int as 0. Built with the no-argument constructor, the
		// handler runs on the looper that was current when the fragment was constructed.
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");
			String name = msg.getData().getString("feed_name");
			String url = msg.getData().getString("feed_url");
			String cat = msg.getData().getString("feed_category");
			String hash = msg.getData().getString("hash");
			int feed_offset = msg.getData().getInt("feed_offset");
			String code = msg.getData().getString("code");
			String code_category = msg.getData().getString("feed_position");

			switch (msg_id) {
			case Messages.MSG_SHOW_SECTION_MENU:

				if (name != null) {
					if (!name.equals("")) {

					}
				}
				break;
			case Messages.MSG_LAUNCH_FEED_CATEGORY: // Launch category
				launchCategory();
				break;
			case Messages.MSG_REFRESH_LIST_INITIAL:// Launch category
				launchCategory();
				break;
			case Messages.MSG_READ_SINGLE_FEED: // Reload feed list
				// A read starts only when no download for this name is running and name, url and
				// category are all present; the channel is first prepended to the board with an
				// empty article list.
				if (!ChannelInDownload.contains(name) && name != null
						&& url != null && cat != null) {

					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name,
							cat, new ArrayList<HashMap<String, String>>());
					// From API 11 the task goes to the thread pool, so several channels can
					// download in parallel instead of waiting on the default serial executor.
					if (Build.VERSION.SDK_INT >= 11) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).execute(new String[0]);
					}

				}
				break;
			case Messages.MSG_SHOW_FEED_EMPTY:// show empty box
				showEmptyView();
				break;
			case Messages.MSG_UPDATE_SINGLE_FEED: // update feed list
				// Update requests skip the null checks; SingleFeedReaderAsync itself returns early
				// when the url is null or empty.
				if (!ChannelInDownload.contains(name)) {
					if (Build.VERSION.SDK_INT >= 11) {

						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).execute(new String[0]);
					}

				}

				break;
			// Both ids share one branch; unlike a read request, the channel is not prepended to
			// the board first.
			case Messages.MSG_ADD_EMPTY_SECTION: // feed list empty
			case Messages.MSG_ADD_NEW_FEED: // load feed list

				if (!ChannelInDownload.contains(name) && name != null
						&& url != null && cat != null) {
					if (Build.VERSION.SDK_INT >= 11) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash,
								msgHandler).execute(new String[0]);
					}

				}

				break;
			case Messages.MSG_HIDE_FEED_LOADER: // Stream refresh ended

				// For a name with no section view, get returns null and that null is what
				// hideSectionProgressBar receives.
				if (name != null) {
					mBoadUtils.hideSectionProgressBar(
							feedSectionViewList.get(name), name);
				}
				break;
			case Messages.MSG_LAUNCH_CATEGORY: // Get available country categories
				// The group loading runs off the main thread in CategoryLauncherAsync.
				new CategoryLauncherAsync().execute();
				break;
			case Messages.MSG_LAUNCH_HEADER_FEED:
				loadHeaderFeeds();
				break;
			case Messages.MSG_LAUNCH_DB_UPDATE:
				doDbUpdate();
				break;
			case Messages.MSG_GET_NEXT_HOME_CANDIDATE:
				// Get next call
				getHomeNextCandidate(name, cat);
				break;
			case Messages.MSG_LOAD_LOCAL_GROUP:
				// load locale channels
				loadLocaleChannels();
				break;
			}
		}
	};

	/**
	 * Set once when the instance is constructed, before onCreate reads the arguments, so it is
	 * built from the defaults and holds "a00_news".
	 */
	private String feed_key = mCode + "_" + mCategory;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the next onCreateView inflates a new layout instead of reusing the old view
		// tree of this retained fragment.
		rootView = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Only a visible fragment checks the reload flag; it is reset before clearFeedBord so the
		// next resume does not repeat the reload.
		if (!isHidden) {
			mSettings = new Settings(getActivity());
			if (mSettings.shouldReloadFeedBoard()) {
				mSettings.setReloadFeedBoard(false);
				clearFeedBord();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		this.isHidden = hidden;
		// The header is reloaded only when the fragment becomes visible and mLaunchCount is above
		// zero.
		if ((mLaunchCount > 0) && (!hidden)) {
			loadHeaderFeeds();
		}
		updateLaunchCount();
	}

	/*
	 * Initial Launch of the loader async
	 */

	public void sendInitSignal() {

		// The background step does no work; the task only delays posting MSG_LAUNCH_FEED_CATEGORY
		// to onPostExecute on the main thread, and only while the fragment is added.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(final Void unused) {
				if (isAdded()) {// Fragment is attached to an activity
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_LAUNCH_FEED_CATEGORY);
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}
		}.execute(null, null, null);

	}

	private void loadHeaderFeeds() {
		new AsyncTask<Void, Void, Void>() {
			HashMap<String, String> headline_data_1 = null;

			@Override
			protected Void doInBackground(Void... params) {
				// The image loader is created here, and loadFeedInHeaderCell uses it for the
				// favicon, so it must exist before the headline cell is filled.
				mImageLoader = new ImageLoader(mContext);
				headline_data_1 = mBoadUtils.getHeadlineFeed(mCode, mCategory,
						null);

				return null;
			}

			@Override
			protected void onPreExecute() {
				// The left headline cell stays hidden while loading and becomes visible again only
				// when a headline is found.
				headerView.findViewById(R.id.headline_left).setVisibility(
						View.GONE);

				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(final Void unused) {
				View left_view_container = headerView
						.findViewById(R.id.container_left);
				View left_view = headerView.findViewById(R.id.headline_left);
				// With no headline, the header and its detached parent are hidden; with one, the
				// cell is filled and its container is set to wrap its content with weight 0.
				if ((headline_data_1 == null) || headline_data_1.isEmpty()) {
					headerViewRoot.setVisibility(View.GONE);
					headerView.setVisibility(View.GONE);
					left_view.setVisibility(View.GONE);

				} else {
					loadFeedInHeaderCell(left_view, headline_data_1);
					left_view.setVisibility(View.VISIBLE);
					android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					params.weight = 0;
					left_view_container.setLayoutParams(params);
				}

				super.onPostExecute(unused);
			}
		}.execute();

	}

	public void loadFeedInHeaderCell(View root, HashMap<String, String> feed) {
		// A null root or an empty map leaves the cell as it is. Keys read from feed: image (a file
		// path), name, link, pubdate, title and description.
		if (root == null) {
			return;
		}

		if (feed.isEmpty()) {
			return;
		}
		ImageButton imageBt = (ImageButton) root
				.findViewById(R.id.headline_image);
		TextView headline_text = (TextView) root
				.findViewById(R.id.headline_title);
		TextView date_text = (TextView) root.findViewById(R.id.date);
		String name, link;
		ImageView fav_icon = (ImageView) root.findViewById(R.id.favIcon);
		String hl_img = feed.get("image");
		name = feed.get("name");
		link = feed.get("link");
		// decodeFile gives null when the path is missing or cannot be decoded, and that null
		// selects the text-only layout further down.
		Bitmap bmp = BitmapFactory.decodeFile(hl_img);
		if (bmp != null) {
			imageBt.setImageBitmap(bmp);
			imageBt.setVisibility(View.VISIBLE);
		}
		PrettyTime ptime = new PrettyTime();
		String pubDate = feed.get("pubdate");
		// When DateParser can parse pubdate, PrettyTime shows it as relative time; otherwise the
		// raw string is shown.
		if ((pubDate != null) && (!pubDate.equals(""))) {

			Date odate = DateParser.parseDate(pubDate);
			String newtime = pubDate;
			if (odate != null)
				newtime = ptime.format(odate);
			date_text.setText(newtime);

		}

		if ((link != null) && (!link.equals(""))) {// display favicon or
													// publisher icon

			String s = feed.get("image");

			if (fav_icon != null) {
				// The favicon view is tagged with the same hash that is passed to DisplayFavicon.
				String tag = Utils.getFaviconUrlHash(link);
				fav_icon.setTag(tag);
				mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link),
						fav_icon, tag);

			}
		}
		// *****************SETTINGS**********************
		imageBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("code", mCode);
				b.putString("category", mCategory);
				b.putString("name", name);
				b.putSerializable("feed_entry", feed);
				b.putInt("position", 0);
				b.putInt("rootView", 0);
				b.putInt("LayoutView", mLayoutView);
				b.putString("IntId", mIntId);
				Intent intent = new Intent();
				intent.setClass(getActivity(), LibFeedActivity.class);
				intent.putExtras(b);
				startActivity(intent);

			}
		});

		// Without a bitmap the image button is hidden and the cell switches to a light background
		// with black 11sp text fixed at 10 lines.
		if (bmp == null) {
			RelativeLayout content = (RelativeLayout) root
					.findViewById(R.id.context);
			RelativeLayout source_content = (RelativeLayout) root
					.findViewById(R.id.source_content);
			content.setBackgroundColor(Color.parseColor("#f4f4f4"));
			source_content.setBackgroundColor(Color.WHITE);
			content.setGravity(Gravity.TOP);
			View sep = root.findViewById(R.id.separator);
			sep.setVisibility(View.VISIBLE);
			imageBt.setVisibility(View.GONE);
			headline_text.setTextColor(Color.parseColor("#000000"));
			headline_text.setBackgroundColor(Color.WHITE);
			date_text.setTextColor(Color.parseColor("#6a6a6a"));
			headline_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			headline_text.setLines(10);
			headline_text.setMaxLines(10);

		}
		// **************SET TITLE AND DESCRIPTION********************//
		// bold the article title with description delimited with "."
		String title = feed.get("title");
		// feed must hold a title, because it is trimmed without a null check; a missing
		// description becomes empty. Jsoup reduces both to plain text.
		title = Jsoup.parse(title.trim()).text();
		String desc = feed.get("description");
		if (desc == null) {
			desc = "";
		}
		desc = Jsoup.parse(desc.trim()).text();
		// Example: title "Rain" and description "Floods" give "<b>Rain</b>.<br><br>Floods",
		// rendered as "Rain." followed by a blank line and "Floods".
		String hl_text = "<b>" + title + "</b>" + "." + "<br><br>" + desc;
		headline_text.setText(Html.fromHtml(hl_text));

		// The spans cover the first title.length() characters of the rendered text, which is the
		// title because it comes first; for "Rain" that is 0 to 4, made 1.1 times larger.
		// StyleSpan receives tf_bold's style flags, not the typeface itself.
		SpannableString spannablecontent = new SpannableString(
				headline_text.getText());
		spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0,
				title.length(), 0);
		spannablecontent.setSpan(new RelativeSizeSpan(1.1f), 0, title.length(),
				0);

		headline_text.setText(spannablecontent);

	}

	/*
	 * Launch category switcher
	 */
	public void launchCategory() {
		// Posted at the front of the queue so the category load runs ahead of messages already
		// waiting; launchDBUpdate and launchFeedHeader do the same with their own ids.
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_CATEGORY);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	public void launchDBUpdate() {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_DB_UPDATE);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	/*
	 * Launch header feed
	 */
	public void launchFeedHeader() {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_HEADER_FEED);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * Sync snapshot async launcher
	 */
	private class CategoryLauncherAsync extends
			AsyncTask<String, Integer, Integer> {
		/**
		 * Groups and channels are read only when localeFeedGroups is null or empty, so a retained
		 * or restored list is kept as it is.
		 */
		protected Integer doInBackground(String... urls) {
			if ((localeFeedGroups == null) || localeFeedGroups.isEmpty()) {
				if ((localeFeedGroups == null)
						|| ((localeFeedGroups != null) && localeFeedGroups
								.isEmpty())) {
					localeFeedGroups = mSettings.getChannelsFromCategory(mCode,
							mCategory);
					channelsList = mSettings.getChannels(mCode);
				}

			}
			return 0;

		}

		protected void onPreExecute() {

		}

		/**
		 * Only while attached: the groups are appended to the board, then the header load is
		 * posted at the front of the queue.
		 */
		protected void onPostExecute(Integer result) {
			if (isAdded()) {// Fragment is attached to an activity

				loadLocaleChannels();

				launchFeedHeader();
			}
		}

	}

	/*
	 * Load switched categories
	 */
	private void loadLocaleChannels() {
		// Appends without clearing, so it relies on onCreateView having reset categoriesOnBoard.
		if ((localeFeedGroups != null) && (!localeFeedGroups.isEmpty())) {// Locale
			for (HashMap<String, Object> entry : localeFeedGroups) {
				categoriesOnBoard.add(entry);
			}
		}
	}

	/*
	 * Sync loaded feeds from the back end
	 */
	@SuppressLint("NewApi")
	private void doDbUpdate() {
		// When the settings already hold groups for this code and category, the online fetch is
		// skipped and the category is launched directly.
		ArrayList<HashMap<String, Object>> localeFeed = mSettings
				.getChannelsFromCategory(mCode, mCategory);
		if ((localeFeed != null) && (!localeFeed.isEmpty())) {
			launchCategory();
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				new updateChannelsOnline().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				new updateChannelsOnline().execute(new String[0]);
			}

		}

	}

	/**
	 * Fetches local channels for mCode with arguments 0 and 60 while the loading box is shown, and
	 * stores a non-empty result in MainActivity.mediaDB under mCode.
	 */
	private class updateChannelsOnline extends
			AsyncTask<String, Integer, Integer> {
		HashMap<String, Object> media = null;

		protected Integer doInBackground(String... urls) {
			if (fm != null) {
				media = fm.getLocalChannels(mCode, 0, 60);
			}

			return 0;

		}

		protected void onPreExecute() {
			showLoadingView();

		}

		protected void onPostExecute(Integer result) {

			hideLoadingView();
			mMedia = media;
			// A null result ends the flow, since launchCategory is not called; an empty result
			// still launches the category but is not stored.
			if (mMedia != null) {
				if (!media.isEmpty()) {
					MainActivity.mediaDB.put(mCode, mMedia);
				}

				launchCategory();
			}

		}

	}

	/**
	 * showLoadingView and showEmptyView each hide the other box first, so through these helpers at
	 * most one of the two is visible.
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

	private void showEmptyView() {
		hideLoadingView();
		emptyView.setVisibility(View.VISIBLE);

	}

	private void clearFeedBord() {

	}

	/**
	 * Runs launchFeedLecture off the main thread; the flag chooses between read and update
	 * messages for each channel.
	 */
	private class feedReaderAsync extends AsyncTask<String, Integer, Integer> {
		boolean mUpdate;

		public feedReaderAsync(boolean update) {
			mUpdate = update;
		}

		public feedReaderAsync() {
			mUpdate = false;
		}

		protected Integer doInBackground(String... urls) {
			launchFeedLecture(mUpdate);
			return 0;

		}

		protected void onPostExecute(Integer result) {
			if (isAdded()) {// Fragment is attached to an activity

			}
		}

	}

	/**
	 * For each home board channel that Utils.shouldUpdateChannel says is due, this records its
	 * position and posts one message with its name, url, category and hash. It returns the number
	 * of channels, or 0 when the list is null. Each entry needs a non-null category, since it is
	 * lowercased.
	 */
	public int launchFeedLecture(boolean update) {
		int countChannels = 0;

		mArticlesList = new ArrayList<HashMap<String, String>>();
		mFeedList = mBoadUtils.getHomeBoardFeed(mCode);
		if (mFeedList != null) {
			countChannels = mFeedList.size();

			if (!mFeedList.isEmpty()) {

				for (HashMap<String, Object> entry : mFeedList) {

					String url = (String) entry.get("url");
					String name = (String) entry.get("name");
					String cat = ((String) entry.get("category"))
							.toLowerCase();
					String hash = (String) entry.get("hash");
					Date lastUpdate = (Date) entry.get("lastUpdate");
					if (Utils.shouldUpdateChannel(lastUpdate)) {
						mSettings.pushFeedPosition(mCode, name, cat);
						Message msg = msgHandler.obtainMessage();
						Bundle b = new Bundle();
						int msg_id = Messages.MSG_READ_SINGLE_FEED;
						// Update mode sends MSG_UPDATE_SINGLE_FEED, which the handler starts
						// without prepending the channel to the board.
						if (update) {
							msg_id = Messages.MSG_UPDATE_SINGLE_FEED;
						}
						b.putInt("MSG_ID", msg_id);
						b.putString("feed_name", name);
						b.putString("feed_url", url);
						b.putString("feed_category", cat);
						b.putString("hash", hash);
						msg.setData(b);

						if (mSettings.isFeedListEmpty(mCode, cat, name)) {

							// This overwrites MSG_ID in the bundle already attached to msg, so a
							// channel with no stored articles takes the add-empty-section branch
							// instead.
							b.putInt("MSG_ID", Messages.MSG_ADD_EMPTY_SECTION);
						}

						msgHandler.sendMessage(msg);

					}

				}

			} else {
				Message msg = msgHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
				msg.setData(b);
				// An empty home board jumps the queue to show the empty box.
				msgHandler.sendMessageAtFrontOfQueue(msg);
			}
		}

		return countChannels;
	}

	/*
	 * *******************INTERFACE MATHODS***********************
	 */
	@Override
	public void setCode(String country_code) {

	}

	@Override
	public void setCategory(String category) {

	}

	@Override
	public void updateLaunchCount() {

	}

	@Override
	public Handler getHandler() {
		// Exposes msgHandler so other components can post MSG_ID bundles into this fragment.
		return msgHandler;
	}

	/**
	 * Category launcher with no position offset
	 */
	private class ReaderStreamAsync extends AsyncTask<String, Integer, Integer> {
		String mName = null;
		String mCat = null;

		public ReaderStreamAsync(String category, String name) {

			mName = name;
			mCat = category;

		}

		protected Integer doInBackground(String... urls) {

			launchSingleStreamLecture(mCat, mName);
			return 0;

		}

		protected void onPostExecute(Integer result) {
			if (isAdded()) {// Fragment is attached to an activity

			}
		}

	}

	/*
	 * Launch feed scroller in refresh mode on a given channel
	 * @param category the feed category
	 * @param stream_name the channel category
	 */

	public int launchSingleStreamLecture(String category, String stream_name) {
		// Unlike launchFeedLecture, this ignores the last update time. It posts
		// MSG_READ_SINGLE_FEED for the channel found, or MSG_SHOW_FEED_EMPTY when getFeedChannels
		// returns an empty map, and the returned count stays 0.
		int countChannels = 0;
		mFeedReader = new FeedReader(getActivity());
		mArticlesList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> entry = mBoadUtils.getFeedChannels(mCode,
				category, stream_name);
		if (!entry.isEmpty()) {
			String url = entry.get("feedUrl");
			String name = entry.get("name");
			String cat = entry.get("category").toLowerCase();
			String hash = entry.get("hash");
			mSettings.pushFeedPosition(mCode, name, mCategory);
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

		return countChannels;
	}

	/**
	 * *******************SINGLE FEED DOWNLOADER*****************
	 */

	private class SingleFeedReaderAsync extends
			AsyncTask<String, Integer, Integer> {
		/**
		 * These fields shadow the fragment's mName, mCode and mCategory, so inside this task they
		 * mean the values passed to the constructor.
		 */
		String mUrl = null, mName = null, mCode = null, mHash = null,
				mCategory = null;
		Handler mHandler = null;
		boolean feed_added = false, ignoreDb = false;
		ArrayList<HashMap<String, String>> articles = null;
		MutableInt status;
		FeedReader feedReader;
		CountryFeed mChannel;

		public SingleFeedReaderAsync(String code, String cat, String url,
				String name, String hash, Handler handler) {
			mCode = code;
			mCategory = cat;
			mUrl = url;
			mName = name;
			mHash = hash;
			mHandler = handler;
			ignoreDb = false;
			status = new MutableInt(0);
			feedReader = new FeedReader(getActivity());
			// mChannel identifies this channel when its last update time is stored after a
			// successful read.
			mChannel = new CountryFeed(mCode, mCategory);
			mChannel.setUrl(mUrl);
			mChannel.setName(mName);

		}

		protected void onPreExecute() {
			// The name is marked on the main thread before the download starts, so the handler
			// refuses another request for it until onPostExecute removes it.
			ChannelInDownload.add(mName);
			mBoadUtils.showSectionProgressBar(
					feedSectionViewList.get(mName),
					mName);

		}

		protected Integer doInBackground(String... urls) {
			if ((mUrl == null) || (mUrl.equals(""))) {
				return 0;
			}
			// The name is added in onPreExecute and removed in onPostExecute, both on the main
			// thread.
			articles = (ArrayList) feedReader.read(mUrl, mName, null, mHash, status);
			// When the read gives null or no articles, nothing is stored and the channel's last
			// update time is not changed.
			if ((articles != null) && (!articles.isEmpty())) {
				if (ignoreDb) {// If no dB check needed
					feed_added = true;
				} else {
					FeedArrayList<HashMap<String, String>> db_articles = mSettings
							.getAllFeedGroup(mCode, mCategory, mName);
					if ((db_articles != null) && (!db_articles.isEmpty())) {
						// The fetched list is reversed, then each entry for which the stored
						// list's contains is false is appended and pushed. Example: stored [A, B]
						// and fetched [C, B] become [B, C] after reversal, so only C is added.
						Collections.reverse(articles);
						for (HashMap<String, String> entry : articles) {
							if (!db_articles.contains(entry)) {
								feed_added = db_articles.add(entry);
								feed_added = mSettings.pushSingleFeed(mCode,
										mCategory, mName, entry) != 0;
								// Once any new entry is seen, feed_added ends true whatever add
								// and pushSingleFeed returned.
								feed_added = true;

							}

						}

					} else {// No feed db existing new feed inserted to dB
						// With no stored list, the whole fetched list is stored as the group.
						mSettings.pushFeedGroup(mCode, mCategory, mName,
								articles);
						feed_added = true;
					}

					// ************record feeds that can be stored in
					// db*************************//

					if (feed_added) {
						articles = mSettings.getFeedGroup(mCode, mCategory,
								mName, 0);
						channelsList = mSettings.getChannels(mCode);
					}
					Date update = new Date();
					mSettings.setChannelLastUpdate(mChannel, update);

				}
			}

			return 0;

		}

		/**
		 * Posts to the handler given to the constructor with the name and category but no url; the
		 * handler acts only when the id matches one of its cases.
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

		protected void onPostExecute(Integer result) {
			// The name is removed before the isAdded check, so a detached fragment does not leave
			// the channel blocked from later downloads.
			ChannelInDownload.remove(mName);

			if (isAdded()) {// Fragment is attached to an activity
				notifyFeedEvent(300);

			}
		}

	}

	/**
	 * Package-private accessors used to fill the shuffle intent.
	 */
	String getFeedCode() {
		return mCode;
	}

	String getFeedCategory() {
		return mCategory;
	}

	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder holder,
			ArrayList<HashMap<String, String>> fast_records, String feedName,
			String link, String category, boolean isScrolling) {
		return null;
	}

	@Override
	public String getCategory() {
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty group list is not saved, so after a restore localeFeedGroups is null and
		// CategoryLauncherAsync loads the groups again.
		if ((localeFeedGroups != null) && (!localeFeedGroups.isEmpty())) {
			outState.putSerializable("localeFeedGroups", localeFeedGroups);
		}
		outState.putString("feed_code", mCode);// Country_code
		outState.putString("feed_category", mCategory);// Cat
		outState.putString("feed_name", mName);// Category name
	}

	private void getHomeNextCandidate(String stream_name, String category) {

	}

	@Override
	public boolean isChannelListScrolling() {
		return false;
	}

}
