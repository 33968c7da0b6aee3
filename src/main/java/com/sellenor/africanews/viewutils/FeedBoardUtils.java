/*
 * Builds the data and views behind a news feed board. Feed records from Settings are flattened
 * into string- or object-keyed maps that adapters and section builders consume. Section headers,
 * progress bars, counters, favicons and empty or loading boxes are created or re-tagged with keys
 * derived from a label, so that later show and hide calls can find them again inside a root view.
 * Two touch listeners share the pressedView highlight and the static ViewPager reference to decide
 * whether a gesture belongs to a row, its parent list or the pager. Dialogs for login,
 * registration, adding content by discovering feed links in a page, and picking streams report
 * back through callbacks, Handlers and a Semaphore.
 */
package com.sellenor.africanews.viewutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.adapters.StreamExpandableAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.Cloudlogin;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.Utils;
import com.extend.wiget.ExtEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Holds one Settings, FeedManager and ImageLoader per context, plus headline and touch state that
 * lives as long as the instance; only mPager and lastHeadlineFeed are shared by every instance.
 */
public class FeedBoardUtils {
	private static final String TAG = FeedBoardUtils.class.getName();
	private Context mContext;
	private FeedManager mFeedManager;
	public ImageLoader imageLoader;
	private Settings mSettings;
	/**
	 * Static, so the pager set through setViewPager is used by the touch listeners of every
	 * instance; while it is null, those listeners only adjust the row's direct parent.
	 */
	static ViewPager mPager;
	/**
	 * Static link of the headline returned most recently by any instance; getHeadlineFeed skips
	 * this link so that two calls in a row do not return the same story.
	 */
	static String lastHeadlineFeed = "";
	HashMap<String, String> headlineFeed;
	/**
	 * Every headline that getHeadlineFeed returns is appended here and nothing in this class
	 * removes it, so isHeaderFeedlist can keep a story from becoming a headline twice for this
	 * instance's lifetime.
	 */
	ArrayList<HashMap<String, String>> headerFeedsList;
	/**
	 * The container currently painted with the pressed colour; both touch listeners repaint it
	 * grey and clear it, so at most one row shows as pressed at a time.
	 */
	private View pressedView = null;
	/**
	 * Distance in touch coordinates (pixels) that a move must exceed before the touch listeners
	 * treat it as a scroll; for example, with the default of 10, a 12 pixel horizontal drag counts
	 * as a scroll and a 9 pixel drag does not.
	 */
	private int mScrollOffset = 10;
	private ArrayList<String> mFavIconList = new ArrayList<String>();

	/**
	 * Settings and ImageLoader are fetched with getInstance, whereas the FeedManager and the
	 * headline list are created fresh for each instance.
	 */
	public FeedBoardUtils(Context ctxt) {
		mContext = ctxt;
		mSettings = Settings.getInstance(mContext);
		mFeedManager = new FeedManager(mContext);
		imageLoader = ImageLoader.getInstance(ctxt);
		headerFeedsList = new ArrayList<HashMap<String, String>>();
	}

	public int getScrollOffset() {
		return mScrollOffset;
	}

	public void setScrollOffset(int offset) {
		mScrollOffset = offset;
	}

	public void stopImageLoading() {
		if (imageLoader != null)
			imageLoader.stopLoaderThread();
	}

	public void resumeImageLoading() {
		if (imageLoader != null)
			imageLoader.resumeLoaderThread();
	}

	/**
	 * Call this before any touches reach the listeners, because they read mPager at each event and
	 * skip the pager while it is null.
	 */
	public static void setViewPager(ViewPager pager) {
		mPager = pager;
	}

	/**
	 * Lists every feed of a country, passing a null category and a limit of 0, as maps with the
	 * keys name, category, code, url, logo, hash and position. Position is stored as text, so each
	 * feed must carry a non-null position.
	 */
	public ArrayList<HashMap<String, String>> updateAllFeed(String code) {
		ArrayList<HashMap<String, String>> feed_cat = new ArrayList<HashMap<String, String>>();
		List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code,
				null, 0);
		for (CountryFeed acf : code_feeds) {
			HashMap<String, String> new_entry = new HashMap<String, String>();
			String name, url, category, f_code, logo, hash;
			Integer position;
			name = acf.getName();
			url = acf.getUrl();
			category = acf.getCategory();
			f_code = acf.getCode();
			logo = acf.getLogo();
			hash = acf.getHash();
			position = acf.getPosition();
			new_entry.put("name", name);
			new_entry.put("category", category);
			new_entry.put("code", f_code);
			new_entry.put("url", url);
			new_entry.put("logo", logo);
			new_entry.put("hash", hash);
			new_entry.put("position", position.toString());
			feed_cat.add(new_entry);
		}
		return feed_cat;
	}

	/**
	 * Walks the country's active categories in the order Settings returns them and requests at
	 * most getStreamPerFeed feeds from each. The result is one flat list with categories in
	 * sequence; for example, with two categories and a limit of 3, it holds up to six maps, the
	 * first three from the first category. lastUpdate stays a Date object, which is why the maps
	 * hold Object values.
	 */
	public ArrayList<HashMap<String, Object>> getHomeBoardFeed(String code) {
		int max_feed_per_cat = mSettings.getStreamPerFeed();
		new ArrayList<HashMap<String, String>>();
		new HashMap<String, String>();
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> active_categorry = mSettings
				.getCountryActiveCategories(code);
		int cat_size = active_categorry.size();
		for (int i = 0; i < cat_size; i++) {
			String cat = active_categorry.get(i);
			List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code,
					cat, max_feed_per_cat);
			for (CountryFeed acf : code_feeds) {
				HashMap<String, Object> new_entry = new HashMap<String, Object>();
				String name, url, category, f_code, logo, hash;
				Date last_update;
				Integer position;
				name = acf.getName();
				url = acf.getUrl();
				category = acf.getCategory();
				f_code = acf.getCode();
				logo = acf.getLogo();
				hash = acf.getHash();
				last_update = acf.lastUpdate;
				position = acf.getPosition();
				new_entry.put("name", name);
				new_entry.put("category", category);
				new_entry.put("code", f_code);
				new_entry.put("url", url);
				new_entry.put("logo", logo);
				new_entry.put("hash", hash);
				new_entry.put("position", position.toString());
				new_entry.put("lastUpdate", last_update);
				feed_cat.add(new_entry);
			}
		}
		return feed_cat;
	}

	/**
	 * Builds the same flat per-category list as getHomeBoardFeed, but passes 0 as the per-category
	 * limit, as updateAllFeed does, instead of the stream-per-feed setting.
	 */
	public ArrayList<HashMap<String, Object>> getVerticalHomeBoardFeed(
			String code) {
		new ArrayList<HashMap<String, String>>();
		new HashMap<String, String>();
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> active_categorry = mSettings
				.getCountryActiveCategories(code);
		int cat_size = active_categorry.size();
		for (int i = 0; i < cat_size; i++) {
			String cat = active_categorry.get(i);
			List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code,
					cat, 0);
			for (CountryFeed acf : code_feeds) {
				HashMap<String, Object> new_entry = new HashMap<String, Object>();
				String name, url, category, f_code, logo, hash;
				Date last_update;
				Integer position;
				name = acf.getName();
				url = acf.getUrl();
				category = acf.getCategory();
				f_code = acf.getCode();
				logo = acf.getLogo();
				hash = acf.getHash();
				last_update = acf.lastUpdate;
				position = acf.getPosition();
				new_entry.put("name", name);
				new_entry.put("category", category);
				new_entry.put("code", f_code);
				new_entry.put("url", url);
				new_entry.put("logo", logo);
				new_entry.put("hash", hash);
				new_entry.put("position", position.toString());
				new_entry.put("lastUpdate", last_update);
				feed_cat.add(new_entry);
			}
		}
		return feed_cat;
	}

	/**
	 * Returns one map per feed of the given country and category, with only the url, category,
	 * name, hash and lastUpdate keys; the position, code and logo keys are absent.
	 */
	public ArrayList<HashMap<String, Object>> getFeedChannels(String code,
			String cat) {
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code, cat,
				0);
		for (CountryFeed acf : code_feeds) {
			HashMap<String, Object> new_entry = new HashMap<String, Object>();
			new_entry.put("url", acf.getUrl());
			new_entry.put("category", acf.getCategory());
			new_entry.put("name", acf.getName());
			new_entry.put("hash", acf.getHash());
			new_entry.put("lastUpdate", acf.getLastUpdate());
			feed_cat.add(new_entry);
		}
		return feed_cat;
	}

	/**
	 * Returns null, not an empty list, when no feed matches the name, so callers must test for
	 * null; on a match, the list holds exactly one map.
	 */
	public ArrayList<HashMap<String, Object>> getFeedChannelsList(String code,
			String cat, String name) {
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		CountryFeed acf = mSettings.getCountryFeedSorted(code, cat, name);
		if (acf == null) {
			feed_cat = null;
		} else {
			HashMap<String, Object> new_entry = new HashMap<String, Object>();
			new_entry.put("url", acf.getUrl());
			new_entry.put("category", acf.getCategory());
			new_entry.put("name", acf.getName());
			new_entry.put("hash", acf.getHash());
			new_entry.put("lastUpdate", acf.getLastUpdate());
			feed_cat.add(new_entry);
		}
		return feed_cat;
	}

	/**
	 * Unlike the list variants, this map stores the feed address under the key feedUrl rather than
	 * url and has no lastUpdate, so code reading it must use that key.
	 */
	public HashMap<String, String> getFeedChannels(String code, String cat,
			String name) {
		CountryFeed acf = mSettings.getCountryFeedSorted(code, cat, name);
		HashMap<String, String> new_entry;
		if (acf == null) {
			new_entry = null;
		} else {
			new_entry = new HashMap<String, String>();
			new_entry.put("name", acf.getName());
			new_entry.put("category", acf.getCategory());
			new_entry.put("feedUrl", acf.getUrl());
			new_entry.put("hash", acf.getHash());
		}
		return new_entry;
	}

	/**
	 * Builds a 240 by 30 dp label anchored to the parent's left edge; dp values are converted to
	 * pixels with the display metrics, while setMaxWidth(230) is in raw pixels. The view id is the
	 * CRC of label plus "label", cast to int, so the same label always gives the same id.
	 */
	TextView getRelLabelTextView(String label) {
		int tv_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 240, mContext.getResources()
						.getDisplayMetrics()), tv_height = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext
						.getResources().getDisplayMetrics());
		TextView labelText = new TextView(mContext);
		LayoutParams layout = new LayoutParams(tv_width, tv_height);
		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		layout.setMargins(0, 0, 0, 0);
		labelText.setLayoutParams(layout);
		labelText.setText("  " + label);
		labelText.setId((int) Utils.getCRC(label + "label"));
		labelText.setMaxWidth(230);
		labelText.setSingleLine();
		labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		labelText.setTextColor(Color.parseColor("#FFFFFF"));
		labelText.setGravity(Gravity.CENTER_VERTICAL);
		labelText.setShadowLayer(1.7f, 0, 0, Color.BLACK);
		return labelText;
	}

	/**
	 * A 20 dp small spinner placed to the left of leftToview, whose id must already be set;
	 * leftToview must not be null. The tag, SHA1 of the label plus "_progressBar", is the key that
	 * showSectionProgressBar and hideSectionProgressBar look up.
	 */
	ProgressBar getFeedSectionProgressBar(String label, View leftToview) {
		int pb_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources()
						.getDisplayMetrics()), pb_height = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext
						.getResources().getDisplayMetrics());
		LayoutParams layout = new LayoutParams(pb_width, pb_height);
		layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layout.setMargins(2, 2, 2, 2);
		ProgressBar progressBar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleSmall);
		progressBar.setTag(Utils.getSHA1(label) + "_progressBar");
		progressBar.setLayoutParams(layout);
		return progressBar;
	}

	/**
	 * A 28 dp refresh button pinned to the parent's right edge; its tag is the raw label, so a
	 * shared click listener can tell which section was tapped.
	 */
	ImageButton getFeedSectionSearchButton(String label, View leftToview) {
		int pb_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 28, mContext.getResources()
						.getDisplayMetrics()), pb_height = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mContext
						.getResources().getDisplayMetrics());
		LayoutParams layout = new LayoutParams(pb_width, pb_height);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layout.setMargins(2, 2, 2, 2);
		ImageButton button = new ImageButton(mContext);
		button.setBackgroundResource(R.drawable.refresh);
		button.setTag(label);
		button.setLayoutParams(layout);
		return button;
	}

	/**
	 * Same spinner and tag as getFeedSectionProgressBar, except that leftToview may be null, in
	 * which case the bar is only centred vertically.
	 */
	ProgressBar getHomeFeedSectionProgressBar(String label, String category,
			View leftToview) {
		int pb_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources()
						.getDisplayMetrics()), pb_height = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext
						.getResources().getDisplayMetrics());
		LayoutParams layout = new LayoutParams(pb_width, pb_height);
		if (leftToview != null) {
			layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
		}
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layout.setMargins(2, 2, 2, 2);
		ProgressBar progressBar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleSmall);
		progressBar.setTag(Utils.getSHA1(label) + "_progressBar");
		progressBar.setLayoutParams(layout);
		return progressBar;
	}

	/**
	 * Linear scan that returns the first channel whose "name" equals feedName, or null when either
	 * argument is null or nothing matches. Each channel map must hold a non-null name, because
	 * equals is called on it.
	 */
	public HashMap<String, Object> findChannelOnboard(
			ArrayList<HashMap<String, Object>> boardChannels, String feedName) {
		if (feedName == null || boardChannels == null)
			return null;
		for (HashMap<String, Object> channel : boardChannels) {
			if (channel.get("name").equals(feedName))
				return channel;
		}
		return null;
	}

	/**
	 * Inserts a new channel at index 0 only when no channel with that name exists, and returns
	 * whether it inserted. The feed list is stored by reference, not copied. boardChannels must be
	 * non-null, since the add runs on it after the lookup.
	 */
	public boolean prependToChannelOnBoard(
			ArrayList<HashMap<String, Object>> boardChannels, String feedName,
			String category, List<HashMap<String, String>> feed) {
		boolean ret = false;
		if (findChannelOnboard(boardChannels, feedName) == null) {
			HashMap<String, Object> new_feed = new HashMap<String, Object>();
			new_feed.put("name", feedName);
			new_feed.put("category", category);
			new_feed.put("feeds", feed);
			boardChannels.add(0, new_feed);
			ret = true;
		}
		return ret;
	}

	/**
	 * Reports empty when the board is null or empty, when the channel is absent, or when its feeds
	 * are missing or have no entries.
	 */
	public boolean isCategoryOnBoardEmpty(
			ArrayList<HashMap<String, Object>> boardChannels, String feedName) {
		boolean ret = true;
		if (boardChannels == null || boardChannels.isEmpty())
			return true;
		HashMap<String, Object> channel = findChannelOnboard(boardChannels,
				feedName);
		if (channel != null) {
			List<HashMap<String, String>> feed_for_name = null;
			// Generic casts are erased, so each cast checks only the raw class: the first fails
			// for anything that is not a FeedArrayList, and the second retries as a plain
			// ArrayList. A value of any other type ends up null and the section counts as empty.
			try {
				feed_for_name = (FeedArrayList<HashMap<String, String>>) channel
						.get("feeds");
			} catch (ClassCastException cce) {
			}
			if (feed_for_name == null) {
				try {
					feed_for_name = (ArrayList<HashMap<String, String>>) channel
							.get("feeds");
				} catch (ClassCastException cce) {
				}
			}
			if (feed_for_name != null && feed_for_name.size() > 0)
				ret = false;
		}
		return ret;
	}

	public void markFeedAsRead(
			ArrayList<HashMap<String, Object>> boardChannels, String feedName,
			int position) {
		HashMap<String, Object> channel = findChannelOnboard(boardChannels,
				feedName);
		if (channel != null) {
			ArrayList<HashMap<String, String>> feed_for_name = null;
			try {
				feed_for_name = (FeedArrayList<HashMap<String, String>>) channel
						.get("feeds");
			} catch (ClassCastException cce) {
				feed_for_name = (ArrayList<HashMap<String, String>>) channel
						.get("feeds");
			}
			if (feed_for_name != null && feed_for_name.size() > position) {
				try {
					String readed = feed_for_name.get(position).get("readed");
				} catch (IndexOutOfBoundsException ioobe) {
				}
			}
		}
	}

	/**
	 * Locates the counter by the SHA1 of tag plus "_counter", the same key that the separator
	 * builders and getFeedSectionFeedCounter give their counter views; nothing happens if root or
	 * the view is missing.
	 */
	public void setFeedSectionFeedCounter(View root, String tag,
			String category, int count) {
		if (root != null) {
			String inner_tag = Utils.getSHA1(tag) + "_counter";
			TextView tv = (TextView) root.findViewWithTag(inner_tag);
			if (tv != null) {
				tv.setText(category + " | " + count);
				tv.setText(category);
			}
		}
	}

	/**
	 * Right-aligned counter view whose id is the CRC of label plus "count" and whose tag follows
	 * the SHA1 plus "_counter" scheme that setFeedSectionFeedCounter searches for.
	 */
	TextView getFeedSectionFeedCounter(String label, int count) {
		LayoutParams layout = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layout.setMargins(2, 2, 2, 2);
		TextView counter_tv = new TextView(mContext);
		counter_tv.setId((int) Utils.getCRC(label + "count"));
		counter_tv.setText(count + "");
		counter_tv.setText("");
		counter_tv.setTextColor(Color.parseColor("#9a9a9a"));
		counter_tv.setTag(Utils.getSHA1(label) + "_counter");
		counter_tv.setSingleLine();
		counter_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
		counter_tv.setShadowLayer(1.7f, 0, 0, Color.BLACK);
		counter_tv.setLayoutParams(layout);
		return counter_tv;
	}

	/**
	 * Counter variant that shows the category text and sits left of leftToview when one is given;
	 * its id and tag follow the same scheme as getFeedSectionFeedCounter.
	 */
	TextView getHomeFeedSectionWithCounter(String label, String category,
			int count, View leftToview) {
		LayoutParams layout = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		if (leftToview != null)
			layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
		layout.setMargins(4, 2, 2, 4);
		TextView counter_tv = new TextView(mContext);
		counter_tv.setId((int) Utils.getCRC(label + "count"));
		counter_tv.setText(category);
		counter_tv.setTextColor(Color.parseColor("#fdfdfd"));
		counter_tv.setTag(Utils.getSHA1(label) + "_counter");
		counter_tv.setSingleLine();
		counter_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
		counter_tv.setShadowLayer(1.7f, 0, 0, Color.BLACK);
		counter_tv.setLayoutParams(layout);
		return counter_tv;
	}

	/**
	 * The 32 by 32 size is given in raw pixels, not dp. The id comes from the label plus
	 * Config.FAVICON_NAME, while the tag comes from the bare label, which is the key that
	 * setFavIconOnView searches for.
	 */
	ImageView getHomeFeedSectionFaviconView(String label) {

		LayoutParams layout = new LayoutParams(32, 32);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		layout.setMargins(2, 2, 2, 2);
		String tag = label + Config.FAVICON_NAME;
		ImageView favicon_iv = new ImageView(mContext);
		favicon_iv.setScaleType(ScaleType.CENTER_CROP);
		favicon_iv.setId(Utils.getFaviconIdFromName(tag));
		favicon_iv.setTag(Utils.getFaviconTagFromName(label));
		favicon_iv.setLayoutParams(layout);
		return favicon_iv;
	}

	/**
	 * Finds the favicon view by the tag that getHomeFeedSectionFaviconView assigned and hands the
	 * loader the favicon address derived from url; nothing loads if no view in rootView carries
	 * that tag.
	 */
	public void setFavIconOnView(View rootView, String label, String url) {
		String tag = Utils.getFaviconTagFromName(label);
		ImageView favicon_iv = (ImageView) rootView.findViewWithTag(tag);
		if (favicon_iv != null) {
			imageLoader.DisplayFavicon(Utils.getFaviconUrl(url), favicon_iv,
					tag);
		}
	}

	/**
	 * Same load as setFavIconOnView, but on a view the caller already holds, such as a recycled
	 * list cell, which avoids a tag search.
	 */
	public void setFavIconOnCell(ImageView favicon_iv, String label, String url) {
		String tag = Utils.getFaviconTagFromName(label);
		if (favicon_iv != null) {
			imageLoader.DisplayFavicon(Utils.getFaviconUrl(url), favicon_iv,
					tag);
		}
	}

	/**
	 * Reuses a section_separator already inside root, such as a recycled row, and re-tags its
	 * children for the new label so that later lookups by label reach this row. The progress bar
	 * starts hidden and the counter starts blank. The separator itself gets the label plus
	 * "_section_separator" tag that the toggle, hide and show methods look for.
	 */
	View setMixedSeparatorLayout(View root, String label, int nbOfFeed,
			OnClickListener updateButtonListener,
			OnClickListener menuButtonListener) {
		View sep_layout;
		if (root == null)
			sep_layout = null;
		else {
			sep_layout = root.findViewById(R.id.section_separator);
			if (sep_layout != null) {

				TextView labelTV = (TextView) sep_layout
						.findViewById(R.id.cat_Title);
				if (labelTV != null) {
					labelTV.setText("  " + label);
					labelTV.setSingleLine();
					// Here the CRC is stored as the view's tag, whereas getRelLabelTextView uses
					// the same CRC as the view id.
					labelTV.setTag(Utils.getCRC(label + "label"));
				}
				ImageButton searchButton = (ImageButton) sep_layout
						.findViewById(R.id.reload_btn);
				if (searchButton != null) {
					searchButton.setTag(label);
					if (updateButtonListener != null)
						searchButton.setOnClickListener(updateButtonListener);
				}
				ImageButton menuButton = (ImageButton) sep_layout
						.findViewById(R.id.menu_btn);
				if (menuButton != null) {
					menuButton.setTag(label);
					if (menuButtonListener != null)
						menuButton.setOnClickListener(menuButtonListener);
				}
				TextView counter = (TextView) sep_layout
						.findViewById(R.id.cat_tv);
				if (counter != null) {
					counter.setTag(Utils.getSHA1(label) + "_counter");
					counter.setText("");
				}
				ProgressBar progressB = (ProgressBar) sep_layout
						.findViewById(R.id.progressBarCat);
				if (progressB != null) {
					progressB.setVisibility(View.GONE);
					progressB.setTag(Utils.getSHA1(label) + "_progressBar");
				}
				sep_layout.setTag(label + "_section_separator");
			}
		}
		return sep_layout;
	}

	/**
	 * Inflates a new feedcat_separator without a parent and sets up its children the same way
	 * setMixedSeparatorLayout does. Unlike that method, it does not tag the returned layout with
	 * the section-separator key, so toggleSectionSeparator cannot find it unless the caller tags
	 * it.
	 */
	RelativeLayout getMixedSeparatorLayout(String label, int nbOfFeed,
			OnClickListener updateButtonListener,
			OnClickListener menuButtonListener) {
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout sep_layout = (RelativeLayout) li.inflate(
				R.layout.feedcat_separator, null);
		if (sep_layout != null) {

			TextView labelTV = (TextView) sep_layout
					.findViewById(R.id.cat_Title);
			if (labelTV != null) {
				labelTV.setText("  " + label);
				labelTV.setSingleLine();
				labelTV.setTag(Utils.getCRC(label + "label"));
			}
			ImageButton searchButton = (ImageButton) sep_layout
					.findViewById(R.id.reload_btn);
			if (searchButton != null) {
				searchButton.setTag(label);
				if (updateButtonListener != null)
					searchButton.setOnClickListener(updateButtonListener);
			}
			ImageButton menuButton = (ImageButton) sep_layout
					.findViewById(R.id.menu_btn);
			if (menuButton != null) {
				menuButton.setTag(label);
				if (menuButtonListener != null)
					menuButton.setOnClickListener(menuButtonListener);
			}
			TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
			if (counter != null) {
				counter.setTag(Utils.getSHA1(label) + "_counter");
				counter.setText("");
			}
			ProgressBar progressB = (ProgressBar) sep_layout
					.findViewById(R.id.progressBarCat);
			if (progressB != null) {
				progressB.setVisibility(View.GONE);
				progressB.setTag(Utils.getSHA1(label) + "_progressBar");
			}
		}
		return sep_layout;
	}

	/**
	 * Only GONE becomes VISIBLE; VISIBLE and INVISIBLE both become GONE. Only the first view with
	 * the tag under root is affected.
	 */
	void toggleSectionSeparator(View root, String label) {
		if (root != null) {
			View sep_layout = root.findViewWithTag(label
					+ "_section_separator");
			if (sep_layout != null) {
				if (sep_layout.getVisibility() == View.GONE)
					sep_layout.setVisibility(View.VISIBLE);
				else
					sep_layout.setVisibility(View.GONE);
			}
		}

	}

	void hideSectionSeparator(View root, String label) {
		if (root != null) {
			View sep_layout = root.findViewWithTag(label
					+ "_section_separator");
			if (sep_layout != null) {
				sep_layout.setVisibility(View.GONE);
			}
		}

	}

	void showSectionSeparator(View root, String label) {
		if (root != null) {
			View sep_layout = root.findViewWithTag(label
					+ "_section_separator");
			if (sep_layout != null) {
				sep_layout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Reuses the recycled separator in root on a white background. The favicon loads only for a
	 * non-empty link and is tagged with the SHA1 of the favicon address, which is passed to the
	 * loader along with the view. The counter shows the string from CATEGORY_STRING_RESOURCES when
	 * the category is a key there, and the raw category otherwise.
	 */
	public View setHomeMixedSeparatorLayout(View root, String label,
			String link, String category, int nbOfFeed,
			OnClickListener upateButtonListener,
			OnClickListener menuButtonListener) {
		View sep_layout;
		if (root == null)
			sep_layout = null;
		else {
			String bg_color = "#ffffff";

			sep_layout = root.findViewById(R.id.section_separator);
			if (sep_layout != null) {
				sep_layout.setBackgroundColor(Color.parseColor(bg_color));
				ImageView faviconIV = (ImageView) sep_layout
						.findViewById(R.id.favIcon);
				if (faviconIV != null && link != null && !link.equals("")) {
					String website = Utils.getFaviconUrl(link);
					String tag = Utils.getSHA1(website);
					faviconIV.setTag(tag);
					imageLoader.DisplayFavicon(website, faviconIV, tag);
				}
				TextView labelTV = (TextView) sep_layout
						.findViewById(R.id.cat_Title);
				if (labelTV != null) {
					labelTV.setText("  " + label);
					labelTV.setSingleLine();
					labelTV.setTag(Utils.getCRC(label + "label"));
				}
				ImageButton searchButton = (ImageButton) sep_layout
						.findViewById(R.id.reload_btn);
				if (searchButton != null) {
					searchButton.setTag(label);
					if (upateButtonListener != null)
						searchButton.setOnClickListener(upateButtonListener);
				}
				ImageButton menuButton = (ImageButton) sep_layout
						.findViewById(R.id.menu_btn);
				if (menuButton != null) {
					menuButton.setTag(label);
					if (menuButtonListener != null)
						menuButton.setOnClickListener(menuButtonListener);
				}
				TextView counter = (TextView) sep_layout
						.findViewById(R.id.cat_tv);
				if (counter != null) {
					counter.setTag(Utils.getSHA1(label) + "_counter");
					if (Config.CATEGORY_STRING_RESOURCES.containsKey(category)) {
						counter.setText(Config.CATEGORY_STRING_RESOURCES
								.get(category));
					} else {
						counter.setText(category);
					}
				}
				ProgressBar progressB = (ProgressBar) sep_layout
						.findViewById(R.id.progressBarCat);
				if (progressB != null) {
					progressB.setVisibility(View.GONE);
					progressB.setTag(Utils.getSHA1(label) + "_progressBar");
				}
				sep_layout.setTag(label + "_section_separator");
			}
		}
		return sep_layout;
	}

	/**
	 * Same re-tagging as setHomeMixedSeparatorLayout, including the favicon, but it clears the
	 * counter text instead of showing the category.
	 */
	public View setChannelsSeparatorLayout(View root, String label,
			String link, String category, int nbOfFeed,
			OnClickListener upateButtonListener,
			OnClickListener menuButtonListener) {
		View sep_layout;
		if (root == null)
			sep_layout = null;
		else {
			String bg_color = "#ffffff";

			sep_layout = root.findViewById(R.id.section_separator);
			if (sep_layout != null) {
				sep_layout.setBackgroundColor(Color.parseColor(bg_color));
				ImageView faviconIV = (ImageView) sep_layout
						.findViewById(R.id.favIcon);
				if (faviconIV != null && link != null && !link.equals("")) {
					String website = Utils.getFaviconUrl(link);
					String tag = Utils.getSHA1(website);
					faviconIV.setTag(tag);
					imageLoader.DisplayFavicon(website, faviconIV, tag);
				}
				TextView labelTV = (TextView) sep_layout
						.findViewById(R.id.cat_Title);
				if (labelTV != null) {
					labelTV.setText("  " + label);
					labelTV.setSingleLine();
					labelTV.setTag(Utils.getCRC(label + "label"));
				}
				ImageButton searchButton = (ImageButton) sep_layout
						.findViewById(R.id.reload_btn);
				if (searchButton != null) {
					searchButton.setTag(label);
					if (upateButtonListener != null)
						searchButton.setOnClickListener(upateButtonListener);
				}
				ImageButton menuButton = (ImageButton) sep_layout
						.findViewById(R.id.menu_btn);
				if (menuButton != null) {
					menuButton.setTag(label);
					if (menuButtonListener != null)
						menuButton.setOnClickListener(menuButtonListener);
				}
				TextView counter = (TextView) sep_layout
						.findViewById(R.id.cat_tv);
				if (counter != null) {
					counter.setTag(Utils.getSHA1(label) + "_counter");
					counter.setText("");
				}
				ProgressBar progressB = (ProgressBar) sep_layout
						.findViewById(R.id.progressBarCat);
				if (progressB != null) {
					progressB.setVisibility(View.GONE);
					progressB.setTag(Utils.getSHA1(label) + "_progressBar");
				}
				sep_layout.setTag(label + "_section_separator");
			}
		}
		return sep_layout;
	}

	/**
	 * Each value from getCatColor must be a colour string that Color.parseColor accepts, because
	 * it is parsed with no fallback.
	 */
	RelativeLayout getHomeMixedSeparatorLayout(String label, String category,
			int nbOfFeed, OnClickListener upateButtonListener,
			OnClickListener menuButtonListener) {
		String bg_color = "#f1f1f1";

		// The default grey is used when category is null or has no stored colour; otherwise the
		// colour from settings replaces it.
		if (category != null && mSettings.getCatColor(category) != null)
			bg_color = mSettings.getCatColor(category);
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout sep_layout = (RelativeLayout) li.inflate(
				R.layout.home_separator, null);
		if (sep_layout != null) {
			sep_layout.setBackgroundColor(Color.parseColor(bg_color));
			TextView labelTV = (TextView) sep_layout
					.findViewById(R.id.cat_Title);
			if (labelTV != null) {
				labelTV.setText("  " + label);
				labelTV.setSingleLine();
				labelTV.setTag(Utils.getCRC(label + "label"));
			}
			ImageButton searchButton = (ImageButton) sep_layout
					.findViewById(R.id.reload_btn);
			if (searchButton != null) {
				searchButton.setTag(label);
				if (upateButtonListener != null)
					searchButton.setOnClickListener(upateButtonListener);
			}
			ImageButton menuButton = (ImageButton) sep_layout
					.findViewById(R.id.menu_btn);
			if (menuButton != null) {
				menuButton.setTag(label);
				if (menuButtonListener != null)
					menuButton.setOnClickListener(menuButtonListener);
			}
			TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
			if (counter != null) {
				counter.setTag(Utils.getSHA1(label) + "_counter");
				counter.setText(category);
			}
			ProgressBar progressB = (ProgressBar) sep_layout
					.findViewById(R.id.progressBarCat);
			if (progressB != null) {
				progressB.setVisibility(View.GONE);
				progressB.setTag(Utils.getSHA1(label) + "_progressBar");
			}
		}
		return sep_layout;
	}

	/**
	 * Hides the list, spinner and empty box first and then hides root itself; a null feedName
	 * returns before any change.
	 */
	void removeFeedListViewFromBoard(View root, String feedName) {
		if (feedName == null)
			return;
		View container_layout = root;
		if (container_layout != null) {
			hideFeedList(root, feedName);
			hideSectionProgressBar(root, feedName);
			hideFeedListEmptyView(root, feedName);
			root.setVisibility(View.GONE);
		}
	}

	/**
	 * The list is found by the raw name behind the "data_view_" prefix, unlike progress bars and
	 * counters, whose tags hash the name with SHA1.
	 */
	public void hideFeedList(View root, String feedName) {
		View container_layout = root;
		if (container_layout == null || feedName == null)
			return;
		HorizontalListView listview = (HorizontalListView) container_layout
				.findViewWithTag("data_view_" + feedName);
		if (listview != null) {
			listview.setVisibility(View.GONE);
		}

	}

	public void showFeedList(View root, String feedName) {
		View container_layout = root;
		if (container_layout == null || feedName == null)
			return;
		HorizontalListView listview = (HorizontalListView) container_layout
				.findViewWithTag("data_view_" + feedName);
		if (listview != null) {
			listview.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Uses the first view with id empyMessageBox under root. The text is replaced only for a
	 * non-empty msg, so a null or empty msg shows whatever text the box already holds.
	 */
	public void showFeedListEmptyView(View root, String msg) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.empyMessageBox);
		if (listview != null) {
			if (msg != null && !msg.equals("")) {
				TextView msgTv = (TextView) listview
						.findViewById(R.id.textMsg);
				if (msgTv != null) {
					msgTv.setText(msg);
				}
			}
			listview.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * feedName is checked only for null; the box is found by id, so the first empty box under root
	 * is hidden whatever the name.
	 */
	public void hideFeedListEmptyView(View root, String feedName) {
		View container_layout = root;
		if (container_layout == null || feedName == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.empyMessageBox);
		if (listview != null) {
			listview.setVisibility(View.GONE);
		}

	}

	/**
	 * Turns the loading box into a message box: its spinner is hidden, the message goes into its
	 * R.id.empty view, and the box is shown.
	 */
	public void showMessageOnEmptyView(View root, String msg) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.loadingBox);
		if (listview != null) {
			ProgressBar pb = (ProgressBar) listview
					.findViewById(R.id.progressBar1);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
			if (msg != null && !msg.equals("")) {
				TextView msgTv = (TextView) listview.findViewById(R.id.empty);
				if (msgTv != null) {
					msgTv.setText(msg);
				}
			}
			listview.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Has the same effect as showLoadingView: both make the first loadingBox under root visible.
	 */
	public void showFeedListLoadingView(View root) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.loadingBox);
		if (listview != null) {
			listview.setVisibility(View.VISIBLE);
		}

	}

	public void hideFeedListLoadingView(View root) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.loadingBox);
		if (listview != null) {
			listview.setVisibility(View.GONE);
		}

	}

	/* Start: showLoadingView & hideLoadingView */
	public void showLoadingView(View root) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.loadingBox);
		if (listview != null) {
			listview.setVisibility(View.VISIBLE);
		}

	}

	public void hideLoadingView(View root) {
		View container_layout = root;
		if (container_layout == null)
			return;
		RelativeLayout listview = (RelativeLayout) container_layout
				.findViewById(R.id.loadingBox);
		if (listview != null) {
			listview.setVisibility(View.GONE);
		}

	}

	/* End: showLoadingView & hideLoadingView */

	public void hideSectionProgressBar(View root, String feedName) {
		View container_layout = root;
		if (container_layout == null || feedName == null)
			return;
		String tag = Utils.getSHA1(feedName) + "_progressBar";
		ProgressBar pb = (ProgressBar) container_layout.findViewWithTag(tag);
		if (pb != null) {
			pb.setVisibility(View.GONE);
		}

	}

	public void showSectionProgressBar(View root, String feedName) {
		View container_layout = root;
		if (container_layout == null || feedName == null)
			return;
		String tag = Utils.getSHA1(feedName) + "_progressBar";
		ProgressBar pb = (ProgressBar) container_layout.findViewWithTag(tag);
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}

	}

	/* update the board with an empty listview for the current feedName */
	void showEmptyFeedListViewOnBoard(View root, String feedName, String msg) {
		if (feedName == null) // no feedName
			return;
		hideFeedList(root, feedName);
		hideFeedListLoadingView(root);
		showFeedListEmptyView(root, msg);
		hideSectionProgressBar(root, feedName);

	}

	public void hideEmptyFeedListViewOnBoard(View root, String feedName) {
		if (feedName != null) {
			hideFeedListEmptyView(root, feedName);
		}
	}

	/**
	 * Returns an unread entry of the group whose image is already cached, or null when there is
	 * none. The shuffle reorders the list that Settings returned. Entries already used as
	 * headlines, entries without a link and the link returned last time are skipped; the first
	 * remaining entry with a cached image is chosen, its cached image is written into the same map
	 * under "image", and it is recorded in headerFeedsList.
	 */
	public HashMap<String, String> getHeadlineFeed(String code, String cat,
			String name) {
		ArrayList<HashMap<String, String>> unread_feed = mSettings
				.getUnReadFeedGroup(code, cat, name);
		if (unread_feed == null || unread_feed.isEmpty())
			return null;
		Collections.shuffle(unread_feed);// get different headlines at each call
		for (HashMap<String, String> uf : unread_feed) {
			if (isHeaderFeedlist(uf))
				continue;
			String link = uf.get("link");
			if (link == null || link.equals(lastHeadlineFeed))
				continue;
			String url_hash = Utils.getSHA1(link);
			String img = imageLoader.getCacheImageFromHash(url_hash);
			if (img != null) {
				lastHeadlineFeed = link;
				uf.put("image", img);
				headlineFeed = uf;
				headerFeedsList.add(headlineFeed);// add for verification
				return uf;
			}
		}
		return null;
	}

	/**
	 * Compares the entry's raw title with the plain text that Jsoup extracts from each stored
	 * headline title, which drops tags and decodes entities; for example, a stored "<b>A &amp;
	 * B</b>" matches an entry titled "A & B". The check is a linear scan of every headline
	 * returned so far, and the entry must have a title.
	 */
	boolean isHeaderFeedlist(HashMap<String, String> entry) {
		if (entry == null)
			return false;
		if (headerFeedsList != null && !headerFeedsList.isEmpty()) {
			for (HashMap<String, String> iter_entry : headerFeedsList) {
				String title = iter_entry.get("title");
				title = Jsoup.parse(title).text();
				if (entry.get("title").equals(title))
					return true;
			}

		}
		return false;
	}

	/**
	 * Returns the inner headline_body, not the inflated root, so the result is null if the layout
	 * has no such view. The title is looked up on the root view.
	 */
	RelativeLayout getHeadlineView(String cat, String stream_name) {
		RelativeLayout headline_layout = null;
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.headline_cell, null);
		if (view != null) {
			headline_layout = (RelativeLayout) view
					.findViewById(R.id.headline_body);
			TextView title = (TextView) view.findViewById(R.id.headline_title);
			if (title != null) {
				title.setShadowLayer(1.7f, 0, 0, Color.BLACK);
				title.setText(stream_name);
			}
		}
		return headline_layout;
	}

	/**
	 * Tags the box with the SHA1 of the stream name plus "_emptyFeedListView" and starts it GONE.
	 * The show and hide helpers above find empty boxes by id, not by this tag.
	 */
	RelativeLayout getEmptyFeedListView(String stream_name) {
		RelativeLayout empty_feedlist_layout = null;
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.emptyfeedcell, null);
		if (view != null) {
			empty_feedlist_layout = (RelativeLayout) view
					.findViewById(R.id.empyMessageBox);
			if (empty_feedlist_layout != null) {
				empty_feedlist_layout.setTag(Utils.getSHA1(stream_name)
						+ "_emptyFeedListView");
				TextView title = (TextView) view.findViewById(R.id.textMsg);
				if (title != null) {
					title.setShadowLayer(1.7f, 0, 0, Color.BLACK);
					title.setText(stream_name);
				}
				empty_feedlist_layout.setVisibility(View.GONE);
			}
		}
		return empty_feedlist_layout;
	}

	/**
	 * The loading layout uses the same empyMessageBox id as the empty layout, so it is told apart
	 * only by its "_loadingFeedListView" tag. It starts GONE.
	 */
	RelativeLayout getLoadingFeedListView(String stream_name) {
		RelativeLayout loading_feedlist_layout = null;
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.loadingfeedcell, null);
		if (view != null) {
			loading_feedlist_layout = (RelativeLayout) view
					.findViewById(R.id.empyMessageBox);
			if (loading_feedlist_layout != null) {
				loading_feedlist_layout.setTag(Utils.getSHA1(stream_name)
						+ "_loadingFeedListView");
				loading_feedlist_layout.setVisibility(View.GONE);
			}
		}
		return loading_feedlist_layout;
	}

	/* Feed Board Listener */
	View.OnTouchListener otB;

	/* init OnTouchListener */
	public View.OnTouchListener initImageButtonOntouchListener() {

		mContext.getResources().getDrawable(R.drawable.background_with_shadow);
		mContext.getResources().getDrawable(R.drawable.background_with_selected);
		otB = new View.OnTouchListener() {
			float down_x = 0, down_y = 0;

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x_dir = event.getX();
				float y_dir = event.getY();
				boolean h_moving = false, v_moving = false;
				switch (action) {
				// On touch down, the row's parent and the pager are both asked not to intercept,
				// so the row owns the gesture until a move is classified. The view three parents
				// up is painted as pressed after any earlier pressed view is repainted grey; v
				// must have three ancestor levels.
				case MotionEvent.ACTION_DOWN:
					down_x = x_dir;
					down_y = y_dir;

					v.getParent().requestDisallowInterceptTouchEvent(true);
					if (mPager != null) {
						mPager.requestDisallowInterceptTouchEvent(true);
					}

					if (pressedView != null) {
						pressedView
								.setBackgroundColor(Color.parseColor("#b8b8b8"));
						pressedView = null;
					}
					View root = (View) v.getParent().getParent().getParent();
					View container = root;
					if (container != null) {
						pressedView = container;
						pressedView.setBackgroundColor(Color.parseColor("#1d8508"));
					}

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// Up and cancel release both intercept locks and clear the highlight, so a
					// finished gesture never leaves the parent or the pager blocked.
					down_x = 0;
					down_y = 0;

					v.getParent().requestDisallowInterceptTouchEvent(false);
					if (mPager != null) {
						mPager.requestDisallowInterceptTouchEvent(false);
					}
					if (pressedView != null) {
						pressedView
								.setBackgroundColor(Color.parseColor("#b8b8b8"));
						pressedView = null;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					event.getRawX();
					// h_moving and v_moving are locals, so each move is classified afresh from its
					// total offset since touch down, and a tie goes to vertical. Example with
					// offset 10: dx 4 and dy 15 is vertical, so the parent list may intercept and
					// scroll while the pager stays blocked; dx 15 and dy 4 is horizontal, so both
					// stay blocked. Returning false lets the framework pass the event to the
					// view's own onTouchEvent.
					int x_offset = (int) Math.abs(x_dir - down_x);
					int y_offset = (int) Math.abs(y_dir - down_y);

					if (!h_moving && y_offset >= x_offset) {
						v_moving = true;
					}
					if (!v_moving && x_offset > y_offset) {
						h_moving = true;
					}
					if (!h_moving && y_offset > mScrollOffset) {// is v_scrolling

						v.getParent().requestDisallowInterceptTouchEvent(false);
						if (mPager != null) {
							mPager.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
					if (!v_moving && x_offset > mScrollOffset) { // is h_scrolling
						v.getParent().requestDisallowInterceptTouchEvent(true);
						if (mPager != null) {
							mPager.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}

					break;
				}
				// Small moves and taps are fed to the view's own onTouchEvent and then consumed,
				// so clicks still fire while the listener keeps the gesture.
				v.onTouchEvent(event);
				return true;
			}
		};
		return otB;
	}

	/* Feed Board Listener */
	View.OnTouchListener otL;

	/**
	 * Used on the list itself. A horizontal drag beyond mScrollOffset stops the parent from
	 * intercepting until touch up releases it; this listener never touches the pager and only
	 * clears the shared pressedView highlight.
	 */
	public View.OnTouchListener initListviewOntouchListener() {

		otL = new View.OnTouchListener() {

			float down_x = 0;

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x_dir = event.getX();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					down_x = x_dir;
					if (pressedView != null) {
						pressedView
								.setBackgroundColor(Color.parseColor("#b8b8b8"));
						pressedView = null;
					}

					break;
				case MotionEvent.ACTION_UP:

					v.getParent().requestDisallowInterceptTouchEvent(false);
					down_x = 0;
					if (pressedView != null) {
						pressedView
								.setBackgroundColor(Color.parseColor("#b8b8b8"));
						pressedView = null;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(x_dir - down_x) > mScrollOffset) { // is
																	// h_scrolling
						v.getParent().requestDisallowInterceptTouchEvent(true);
					}

					break;
				}
				v.onTouchEvent(event);
				return true;
			}
		};
		return otL;
	}

	/**
	 * The adapter appends a footer row to fList itself when it has more than one entry, so the
	 * caller's list grows by one.
	 */
	public BaseAdapter getChannelsAdapter(
			ArrayList<HashMap<String, String>> fList) {
		return new ChannelsListAdapter(mContext, fList);
	}

	public BaseAdapter getChannelsAdapter(
			ArrayList<HashMap<String, String>> fList, String code,
			String category, String name) {
		return new ChannelsListAdapter(mContext, fList, code, category, name);
	}

	/**
	 * Gives a single-row adapter that shows the empty-feed cell with msg.
	 */
	public BaseAdapter getNoFeedFoundAdapter(String msg) {
		return new LoadingFeedListAdapter(mContext, true, msg);
	}

	/**
	 * Utils.share takes the link text before the link, the reverse of this method's parameter
	 * order.
	 */
	public void shareGeneric(Context ctx, String link, String link_text,
			String msg) {
		Utils.share(ctx, link_text, link, msg);
	}

	/**
	 * Icons in a PopupMenu are forced on by reflection: the private mPopup helper is read and
	 * setForceShowIcon(true) is invoked on it. Any failure is printed and the menu is still
	 * inflated and shown, only without icons.
	 */
	public void showSectionMenu(View v, int menuRes,
			PopupMenu.OnMenuItemClickListener listen) {
		PopupMenu popupMenu = new PopupMenu(mContext, v);

		// Show icons
		try {
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Menu menu = popupMenu.getMenu();
		popupMenu.getMenuInflater().inflate(menuRes, menu);
		popupMenu.setOnMenuItemClickListener(listen);
		popupMenu.show();
	}

	/**
	 * Returns the shown dialog, which the login button does not dismiss, so the caller is expected
	 * to close it after handler.login completes. If the layout fails to inflate, the returned
	 * dialog was never shown.
	 */
	public AlertDialog showLoginDialog(final Cloudlogin handler,
			OnClickListener register) {
		final LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final AlertDialog dialog = builder.create();
		final View mainView = vi.inflate(R.layout.login_dialog, null);
		if (mainView != null) {
			Button loginButton = (Button) mainView.findViewById(R.id.btnLogin);
			if (loginButton != null) {
				loginButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ExtEditText emailExtD = (ExtEditText) mainView
								.findViewById(R.id.emailEdT);
						ExtEditText passwordExtD = (ExtEditText) mainView
								.findViewById(R.id.passswordEdt);

						{
							ExtEditText[] allFields = { emailExtD,
									passwordExtD };

							boolean valid = true;
							for (ExtEditText field : allFields) {
								// isValid sits on the left of the &&, so it runs for every field
								// even after an earlier one fails, rather than stopping at the
								// first invalid field.
								valid = (field.isValid() && valid) ? true
										: false;
							}

							if (valid) {
								handler.login(emailExtD.getText().toString(),
										passwordExtD.getText().toString());
							}
						}
					}
				});
			}
			ExtEditText emailExtD = (ExtEditText) mainView
					.findViewById(R.id.emailEdT);
			if (emailExtD != null) {
				emailExtD.setText(mSettings.getUserEmail());
			}

			TextView regTv = (TextView) mainView
					.findViewById(R.id.link_to_register);
			if (regTv != null) {
				regTv.setOnClickListener(register);
			}

			dialog.setTitle(mContext.getString(R.string.sign_in_with_email));
			dialog.setView(mainView);
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Same flow as showLoginDialog over five fields; only when all are valid are the two passwords
	 * compared, and a mismatch puts the password_differ error on both fields instead of calling
	 * handler.register.
	 */
	public AlertDialog showRegistrationDialog(final Cloudlogin handler) {
		final LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final AlertDialog dialog = builder.create();
		final View mainView = vi.inflate(R.layout.register_dialog, null);
		if (mainView != null) {
			Button registerButton = (Button) mainView
					.findViewById(R.id.btnRegister);
			if (registerButton != null) {
				registerButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ExtEditText emailExtD = (ExtEditText) mainView
								.findViewById(R.id.reg_email);
						ExtEditText firstnameExtD = (ExtEditText) mainView
								.findViewById(R.id.reg_firstname);
						ExtEditText lastnameExtD = (ExtEditText) mainView
								.findViewById(R.id.reg_lastname);
						ExtEditText passwordConfExtD = (ExtEditText) mainView
								.findViewById(R.id.reg_password_confirm);
						ExtEditText passwordExtD = (ExtEditText) mainView
								.findViewById(R.id.reg_password);

						{
							ExtEditText[] allFields = { firstnameExtD,
									lastnameExtD, emailExtD, passwordExtD,
									passwordConfExtD };

							boolean valid = true;
							for (ExtEditText field : allFields) {
								valid = (field.isValid() && valid) ? true
										: false;
							}

							if (valid) {
								String password = passwordExtD.getText()
										.toString();
								String password_conf = passwordConfExtD
										.getText().toString();
								if (password.equals(password_conf)) {
									handler.register(emailExtD.getText()
											.toString(), firstnameExtD.getText()
											.toString(), lastnameExtD.getText()
											.toString(), passwordExtD.getText()
											.toString());
								} else {
									passwordExtD.setError(mContext
											.getString(R.string.password_differ));
									passwordConfExtD.setError(mContext
											.getString(R.string.password_differ));
								}
							}
						}
					}
				});
			}
			dialog.setTitle(mContext.getString(R.string.register_new_account));
			dialog.setView(mainView);
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Builds the add-content dialog. The Add button runs a NewFeedTask that fills the list with
	 * feeds found at the URL, and tapping a found feed saves it under the chosen category and
	 * notifies the board.
	 */
	public void showAddContentDialog(final String code, String cat) {
		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = vi.inflate(R.layout.add_content, null);
		if (mainView != null) {
			EditText url_edit = (EditText) mainView
					.findViewById(R.id.editTextUrl);
			url_edit.setText(mSettings.getLastFindUrl());
			final Spinner spinnerCategories = (Spinner) mainView
					.findViewById(R.id.spinnerCategories);
			// Spinner Drop down elements
			ArrayList<String> list = new ArrayList<String>();
			// Slot 0 of the spinner is a prompt, so spinner slot i is active category i - 1; for
			// example, with active categories a and b, slot 2 means b.
			list.add(mContext.getString(R.string.choose_a_category));
			list.addAll(mSettings.getCountryActiveCategories(code));
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCategories.setAdapter(dataAdapter);
			if (cat != null) {
				int spinnerPosition = dataAdapter.getPosition(cat);
				spinnerCategories.setSelection(spinnerPosition);
			}
			final ListView new_feeds = (ListView) mainView
					.findViewById(R.id.listViewNewFeeds);
			new_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					int cat = spinnerCategories.getFirstVisiblePosition();
					if (cat == 0) {
						Toast.makeText(
								mContext,
								mContext.getString(R.string.category_missing),
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						@SuppressWarnings({ "unchecked", "unused" })
						ArrayList<HashMap<String, String>> found_feed = (ArrayList<HashMap<String, String>>) new_feeds
								.getTag();

						// The found feeds arrive through the ListView tag that
						// NewFeedTask.onPostExecute sets, and list positions line up with that
						// list because the same list backs the adapter.
						if (found_feed != null) {
							String category = mSettings
									.getCountryActiveCategories(code).get(
											cat - 1);
							String url = found_feed.get(position).get("url");
							String title = found_feed.get(position)
									.get("title");
							String desc = found_feed.get(position).get("desc");
							String website = Utils.getWebsite(url);
							int max_item = 99999;
							String hash = "1234567";
							if (desc == null) {
								desc = "";
							}
							long stream_id = mSettings.pushChannel(code,
									category, title, desc, url, hash, website,
									max_item);
							// A positive id from pushChannel means the channel was stored. The
							// category's fragment handler is told to read the new feed, falling
							// back to the main handler; then the main handler is told to rebuild
							// the menu, and registered users' channel lists are pushed to the
							// server.
							if (stream_id > 0) {
								Toast.makeText(
										mContext,
										title
												+ " "
												+ mContext
														.getString(R.string.added),
										Toast.LENGTH_SHORT).show();
								// update FeedFragmentHandler
								Handler currentHandler = MainActivity.instance
										.getFragmentHandler(category);
								if (currentHandler == null) {
									currentHandler = Settings.getMainHandler();
								}
								if (currentHandler != null) {
									Message msg = currentHandler
											.obtainMessage();
									Bundle bundle = new Bundle();
									bundle.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
									bundle.putString("feed_name", title);
									bundle.putString("feed_url", url);
									bundle.putString("hash", hash);
									msg.setData(bundle);
									currentHandler.sendMessage(msg);
								}
								// Update MainActivity Feed Board
								currentHandler = Settings.getMainHandler();
								Message msg = currentHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putInt("MSG_ID", Messages.MSG_UPDATE_MENU);
								msg.setData(bundle);
								currentHandler.sendMessage(msg);

								String email, fname, lname, sa_prov, settings;

								if (mSettings.isRegistered()) {
									email = mSettings.getUserEmail();
									fname = mSettings.getUserFirstname();
									lname = mSettings.getUserLastname();
									sa_prov = mSettings
											.getSocialAuthProvider();
									settings = mSettings
											.getChannelsListAsJson();
									mFeedManager.pushUserDataAsync(email,
											fname, lname, sa_prov, settings);
								}
							}
						}
					}

				}
			});

			Button addButton = (Button) mainView
					.findViewById(R.id.buttonAddContent);
			if (addButton != null) {
				addButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ProgressBar progressBarNewFeed = (ProgressBar) mainView
								.findViewById(R.id.progressBarNewFeed);
						if (progressBarNewFeed != null) {
							progressBarNewFeed.setVisibility(View.VISIBLE);
						}
						EditText url_edit = (EditText) mainView
								.findViewById(R.id.editTextUrl);
						if (url_edit != null
								&& !url_edit.getText().toString().equals("")) {
							String tmp_url = url_edit.getText().toString();
							if (!tmp_url.contains("http://")
									&& !tmp_url.contains("https://")) {
								tmp_url = "http://" + tmp_url;
							}
							final String url = tmp_url;
							// The URL is saved before the search runs, so the next dialog opens
							// with it even if the search fails.
							mSettings.setLastFindUrl(url);
							NewFeedTask newFeedTask = new NewFeedTask(url,
									progressBarNewFeed, new_feeds);
							newFeedTask.execute();

						}
					}
				});
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.search_content));
			builder.setView(mainView);
			builder.show();
		}

	}
	
	/**
	 * Delegates with no media, so the dialog's buttons skip the mediaDB update.
	 */
	public void showStreamSelector(String code, Semaphore semaphore,
	        final Handler handler) {
	    showStreamSelectorExpandable(code, semaphore, null, handler);
	}

	/**
	 * Shows the country's feeds grouped by category in a non-cancelable dialog, which leaves the
	 * two buttons as the way to close it. The adapter gets the handler directly, and child clicks
	 * are consumed here with no other action.
	 */
	public void showStreamSelectorExpandable(final String code,
	        final Semaphore semaphore, final HashMap<String, Object> media,
			final Handler handler) {
		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = vi.inflate(R.layout.stream_selector, null);
		if (mainView != null) {
			ArrayList<String> categories = mSettings
					.getCountryCategories(code);
			ArrayList<Object> childItems = mSettings
					.getCountryFeedGroupByCategory(code);
			ExpandableListView expandableList = new ExpandableListView(mContext);
			expandableList.setDividerHeight(2);
			expandableList.setClickable(true);
			expandableList.setGroupIndicator(mContext.getResources()
					.getDrawable(R.drawable.settings_selector));
			StreamExpandableAdapter adapter = new StreamExpandableAdapter(
					mContext, categories, childItems);
			expandableList.setAdapter(adapter);
			adapter.setReqHandler(handler);
			expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					return true;
				}
			});
			expandableList.expandGroup(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.pick_feed));
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

				// Cancel and Save share this listener, so both store the media, clear the
				// first-run flag, release the semaphore for the waiting thread and post
				// MSG_RELOAD_MENU at the front of the handler's queue.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(media!=null){
	                    MainActivity.mediaDB.put(code, media);
	                }
	                mSettings.saveInitialFirstRun(false);
	                if(semaphore!=null){
	                    semaphore.release();
	                }
	                if(handler!=null){
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("MSG_ID", Messages.MSG_RELOAD_MENU);
						msg.setData(b);
						handler.sendMessageAtFrontOfQueue(msg);
					}

				}
			};

			builder.setNegativeButton(mContext.getString(R.string.cancel), buttonListener);
			builder.setPositiveButton(mContext.getString(R.string.save), buttonListener);
			builder.setCancelable(false);
			builder.setView(expandableList);
			builder.show();
		}

	}

    public StreamAdapter getStreamSelectorAdapter(Context ctx,int res_id,List<CountryFeed> list){
		return new StreamAdapter(ctx,res_id,list);
	}

	/**
	 * Standard URL resolution against the page address; for example, a base path ending in /a/b
	 * with href c gives /a/c on the same host. If resolution throws, the href is simply appended
	 * to the base text.
	 */
	private String resolveUrl(URL base, String href) {
		try {
			return new URL(base, href).toString();
		} catch (MalformedURLException e) {
			return base.toString() + href;
		}
	}

	/* Adapter for listiview */
	public class ChannelsListAdapter extends BaseAdapter {

		/**
		 * Reloaded from Settings at every getView.
		 */
		private HashMap<String, String> mCommentsList;
		private Context mContext = null;
		private ArrayList<HashMap<String, String>> mFeedList = null;
		private LayoutInflater inflater = null;
		private final String TAG = ChannelsListAdapter.class.getName();
		/**
		 * Incremented once per getView call and never reset.
		 */
		int counter = 0;
		/**
		 * Size including the footer row; getFeedist relies on it to decide whether the last entry
		 * is a footer.
		 */
		private int listSize;
		private ImageLoader mImageLoader;
		private PrettyTime ptime;
		String name, code, category;

		/**
		 * Appends a footer row to the caller's list when it holds more than one entry, so a single
		 * entry gets no footer. Each adapter builds its own ImageLoader rather than sharing the
		 * outer one.
		 */
		public ChannelsListAdapter(Context ctxt,
				ArrayList<HashMap<String, String>> fList) {
			mContext = ctxt;
			mFeedList = fList;
			if (fList.size() > 1)
				mFeedList.add(getFooter());
			listSize = mFeedList.size();
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageLoader = new ImageLoader(mContext);
			ptime = new PrettyTime();
		}

		/**
		 * Same footer rule as the other constructor, and it also switches image scaling off on the
		 * adapter's own loader.
		 */
		public ChannelsListAdapter(Context ctxt,
				ArrayList<HashMap<String, String>> fList, String code,
				String category, String name) {
			mContext = ctxt;
			mFeedList = fList;
			this.name = name;
			this.code = code;
			this.category = category;
			if (fList.size() > 1)
				mFeedList.add(getFooter());
			listSize = mFeedList.size();
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageLoader = new ImageLoader(mContext);
			mImageLoader.setScaleImages(false);
			ptime = new PrettyTime();
		}

		public void suspendImageLoader() {
			mImageLoader.stopLoaderThread();
		}

		public void releaseImageLoader() {
			mImageLoader.resumeLoaderThread();
		}

		/**
		 * Copies into a new list, so unlike the constructors it leaves the caller's list
		 * unchanged; null is ignored and the old data stays. As with any BaseAdapter, the list
		 * refreshes only after notifyDataSetChanged.
		 */
		public void setData(ArrayList<HashMap<String, String>> feedList) {
			if (feedList != null) {
				mFeedList = new ArrayList<HashMap<String, String>>();
				mFeedList.addAll(feedList);
				if (feedList.size() > 1) {
					mFeedList.add(getFooter());
				}
				listSize = mFeedList.size();
			}
		}

		/**
		 * The footer row has an empty title and image and no link.
		 */
		public HashMap<String, String> getFooter() {
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("title", "");
			entry.put("image", "");
			return entry;
		}

		public HashMap<String, String> getFeed(int position) {
			return mFeedList.get(position);
		}

		/**
		 * Below two rows, no footer was added, so the internal list itself is returned, not a
		 * copy. Otherwise a copy without the last row is returned; for example, listSize 4 gives
		 * the three real entries.
		 */
		public ArrayList<HashMap<String, String>> getFeedist() {
			ArrayList<HashMap<String, String>> orig_list;
			if (listSize < 2) {
				orig_list = mFeedList;
			} else {
				orig_list = new ArrayList<HashMap<String, String>>();
				orig_list.addAll(mFeedList);
				orig_list.remove(listSize - 1);
			}
			return orig_list;
		}

		/**
		 * Writes "readed" = "yes" into the entry map itself, which is shared with the caller's
		 * list, and getView reads that flag back; an index at or past the size is ignored.
		 */
		public void markAsRead(int position) {
			if (mFeedList.size() > position) {
				if (mFeedList.get(position) != null)
					mFeedList.get(position).put("readed", "yes");
			}
		}

		public int getCount() {
			return mFeedList.size();
		};

		/**
		 * Always null, so callers must use getFeed to reach an entry.
		 */
		public Object getItem(int position) {
			return null;
		};

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills a recycled or new feedcell row from the entry at position and leaves the image,
		 * title and favicon loading to the adapter's ImageLoader.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			String link, title, image, pubdate, desc, read, icon_url;
			icon_url = null;
			title = null;
			desc = null;
			HashMap<String, String> entry = mFeedList.get(position);
			link = entry.get("link");
			title = entry.get("title");
			desc = entry.get("description");
			// With no description, the title is used instead, so the row never passes a null
			// description when a title exists.
			if (desc == null)// try with title
				desc = title;

			mCommentsList = mSettings.getCommentList();
			boolean isReaded = false;

			ViewHolder holder;
			if (convertView == null) {
				vi = inflater
						.inflate(R.layout.feedcell, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.title);
				holder.title_long = (TextView) vi.findViewById(R.id.title_long);
				holder.comments = (TextView) vi.findViewById(R.id.comments);
				holder.date = (TextView) vi.findViewById(R.id.date);
				holder.setFeed_image((ImageButton) vi
						.findViewById(R.id.feed_image));
				holder.date_container = vi.findViewById(R.id.date_container);
				holder.setFavIcon((ImageView) vi.findViewById(R.id.favIcon));
				vi.setClickable(true);
				vi.setLongClickable(true);
				vi.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.feed_image = holder.getFeed_image();
			holder.favIcon = holder.getFavIcon();
			holder.image = holder.getImage();
			holder.tagIcon = holder.getTagIcon();
			// The row's image view is tagged with the SHA1 of the link, so a recycled view carries
			// the tag of the entry it now shows.
			holder.url_hash = Utils.getSHA1(link);
			holder.feed_image.setTag(holder.url_hash);
			holder.description = desc;
			holder.title_string = title;
			TextView date_tv = holder.date;
			ImageButton feed_image = holder.feed_image;
			// otB is read when the row is bound, so it must have been set by
			// initImageButtonOntouchListener beforehand.
			holder.feed_image.setOnTouchListener(otB);
			holder.title.setOnTouchListener(otB);
			holder.title_long.setOnTouchListener(otB);
			holder.title_long.setBackgroundColor(Color.parseColor("#f6f6f6"));
			holder.title_background = "#f6f6f6";
			// A row's white or grey shade depends on its position in the list.
			if (position % 2 == 0) {
				holder.title_long.setBackgroundColor(Color.parseColor("#ffffff"));
				if (holder.date_container != null) {
					holder.date_container.setBackgroundColor(Color
							.parseColor("#ffffff"));
				}
				holder.title_background = "#ffffff";
			}

			// The old bitmap is cleared first so a recycled row does not show the previous entry's
			// picture while the new one loads.
			feed_image.setImageBitmap(null);
			read = entry.get("readed");
			if (read != null && read.equals("yes")) {
				isReaded = true;
			}
			holder.IsReaded = isReaded;

			feed_image.setOnTouchListener(otB);
			pubdate = entry.get("pubdate");

			image = entry.get("image");
			if (image != null && !image.equals("")) {
				icon_url = image;
				// For links containing that site prefix, the entry's image address replaces the
				// link passed to the loader.
				if (link != null && link.contains("http://www.reddit.com")) {
					link = icon_url;
				}
			}

			// mContext is cast to Activity, so this adapter must be built with an Activity
			// context.
			mImageLoader.DisplayImageOnChannelBoard(icon_url, link,
					holder.title_string, (Activity) mContext, holder);
			counter++;
			return vi;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}
	}

	/* Adapter for listiview */
	public class LoadingFeedListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private String name;
		private boolean showNoFeedFound;
		private String mMessage;

		public LoadingFeedListAdapter(Context ctxt) {
			inflater = (LayoutInflater) ctxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			showNoFeedFound = false;
			mMessage = null;
		}

		public LoadingFeedListAdapter(Context ctxt, boolean noFeedFound) {
			inflater = (LayoutInflater) ctxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			showNoFeedFound = noFeedFound;
			mMessage = null;
		}

		public LoadingFeedListAdapter(Context ctxt, boolean noFeedFound,
				String msg) {
			inflater = (LayoutInflater) ctxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			showNoFeedFound = noFeedFound;
			mMessage = msg;
		}

		/**
		 * Always one row, either the loading cell or the empty cell.
		 */
		public int getCount() {
			return 1;
		};

		public Object getItem(int position) {
			return null;
		};

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored and a new cell is inflated on each call; the message replaces the
		 * cell text only when one was given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi;
			if (showNoFeedFound) {
				vi = inflater.inflate(R.layout.emptyfeedcell, null);
			} else
				vi = inflater.inflate(R.layout.loadingfeedcell, null);

			if (vi != null && mMessage != null) {
				TextView textMsg = (TextView) vi.findViewById(R.id.textMsg);
				if (textMsg != null) {
					textMsg.setText(mMessage);
				}
			}

			return vi;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Looks for feeds at a URL off the main thread. Results and error flags stay in fields, and
	 * onPostExecute reads them on the UI thread once the background work finishes.
	 */
	private class NewFeedTask extends AsyncTask<String, Integer, Integer> {
		ArrayList<HashMap<String, String>> found_feed = new ArrayList<HashMap<String, String>>();
		boolean malformedUrl = false;
		boolean connectionError = false;
		String mUrl = null;
		ProgressBar mProgressBar = null;
		ListView mFeedList = null;

		public NewFeedTask(String url, ProgressBar progressBar, ListView feedList) {
			mUrl = url;
			mProgressBar = progressBar;
			mFeedList = feedList;
		}

		/**
		 * Fills found_feed and sets the error flags; the returned Integer is always null and
		 * carries no meaning.
		 */
		protected Integer doInBackground(String... params) {
			String html_page = "";
			Document doc = null;

			URL url;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException malfu) {
				malformedUrl = true;
				return null;
			}
			HttpURLConnection con = null;
			BufferedReader dis = null;
			try {
				URLConnection urlc = url.openConnection();
				con = (HttpURLConnection) urlc;
				con.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
				// Only the connect timeout is set. A non-200 status is recorded but the body is
				// still read, so feed links can still be found on an error page.
				con.setConnectTimeout(8000);
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connectionError = true;
				}
				String content_type = urlc.getContentType();

				dis = new BufferedReader(new InputStreamReader(
						urlc.getInputStream()), 8192);
				// read only up to the end of the html head
				String myString;
				// Reading stops at the first line containing "</head>", because feed link elements
				// sit in the head. Lines are joined without separators, and a document with no
				// such line is read in full.
				while ((myString = dis.readLine()) != null) {
					html_page += myString;
					if (myString.contains("</head>"))
						break;
				}
				doc = Jsoup.parse(html_page);
				// When the server labels the response with a content type containing "rss" or
				// "feed", the URL itself is the feed, and the first title element found by the
				// HTML parser names it.
				if (content_type != null && (content_type.contains("rss")
						|| content_type.contains("feed"))) {

					String title;
					title = doc.title();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", title);
					entry.put("url", mUrl);
					found_feed.add(entry);
					return null;
				}

			} catch (IOException ioe) {
				connectionError = true;
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				if (con != null)
					con.disconnect();
			}

			if (doc == null)
				return null;
			// Feed types are tried in priority order: atom links are used only when no RSS link
			// was found, and RDF links only when neither was.
			Elements rss_links = doc.select("link[type=application/rss+xml]");
			for (int i = 0; i < rss_links.size(); i++) {
				String rss_url = rss_links.get(i).attr("href").toString();
				// A relative href is resolved against mUrl by URL resolution.
				// Example: a page at …/news with href "/rss" gives /rss on the same host.
				if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
					rss_url = resolveUrl(url, rss_url);
				}
				String rss_title = rss_links.get(i).attr("title").toString();
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("title", rss_title);
				entry.put("url", rss_url);
				found_feed.add(entry);
			}

			if (found_feed.isEmpty()) {
				rss_links = doc
						.select("link[type=application/atom+xml]");
				for (int i = 0; i < rss_links.size(); i++) {
					String rss_url = rss_links.get(i).attr("href")
							.toString();
					if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
						rss_url = resolveUrl(url, rss_url);
					}
					String rss_title = rss_links.get(i).attr("title")
							.toString();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", rss_title);
					entry.put("url", rss_url);
					found_feed.add(entry);
				}
			}
			if (found_feed.isEmpty()) {
				rss_links = doc
						.select("link[type=application/rdf+xml]");
				for (int i = 0; i < rss_links.size(); i++) {
					String rss_url = rss_links.get(i).attr("href")
							.toString();
					if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
						rss_url = resolveUrl(url, rss_url);
					}
					String rss_title = rss_links.get(i).attr("title")
							.toString();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", rss_title);
					entry.put("url", rss_url);
					found_feed.add(entry);
				}
			}

			return null;
		}

		/**
		 * Runs on the UI thread. With no feeds, the toast says feed not found; a connection error
		 * takes precedence over an invalid URL. Otherwise the list shows each title, and its tag
		 * holds found_feed for the item click handler.
		 */
		protected void onPostExecute(Integer result) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}

			if (found_feed.isEmpty()) {
				String msg = mContext.getString(R.string.feed_not_found);
				if (malformedUrl)
					msg = mContext.getString(R.string.invalid_url);
				if (connectionError)
					msg = mContext
							.getString(R.string.error_msg_concection_error);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			} else {
				SimpleAdapter adapter = new SimpleAdapter(mContext, found_feed,
						R.layout.new_stream, new String[] { "title" },
						new int[] { R.id.title });
				mFeedList.setTag(found_feed);
				mFeedList.setAdapter(adapter);

			}
		}
	}

	/**
	 * Binds CountryFeed entries to rows with a checkbox each, drawing entries named "section" as
	 * coloured category headers.
	 */
	public class StreamAdapter extends ArrayAdapter<CountryFeed> {

		private Context mContext = null;

		/**
		 * A copy taken at construction, which getView indexes; later changes to the list passed to
		 * the constructor are not seen.
		 */
		private ArrayList<CountryFeed> streamList = new ArrayList<CountryFeed>();
		Typeface tf, tf_bold;
		
		

		public StreamAdapter(Context context, int textViewResourceId,
				List<CountryFeed> StreamList) {
			super(context, textViewResourceId, StreamList);
			this.streamList.addAll(StreamList);
			mContext = context;
			// Both typefaces are loaded from the app's assets each time an adapter is created.
			tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Light.ttf");
			tf_bold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Regular.ttf");
		}

		private class ViewHolder {
			TextView code;
			CheckBox name;
			View list_mark;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.stream_info, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.name);
				holder.name = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				holder.list_mark = convertView.findViewById(R.id.list_mark);
				holder.name.setTag(Integer.valueOf(position));
				convertView.setTag(holder);
				// The click handler reads the CountryFeed from the checkbox tag and passes the
				// negation of its state after the click to toggleCountry.
				holder.name.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						CountryFeed ct = (CountryFeed) cb.getTag();
						mSettings.toggleCountry(ct, !cb.isChecked());
					}
				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Defaults are restored first because a recycled view may last have been drawn as a
			// section header with a hidden checkbox, larger bold text and colour.
			holder.name.setVisibility(View.VISIBLE);
			holder.code.setTextColor(Color.parseColor("#000000"));
			holder.list_mark.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.code.setTypeface(tf);
			holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			CountryFeed stream = streamList.get(position);
			// Section rows are recognised by the name "section". They lose click handling and show
			// the capitalised category on the category colour, white when none is stored.
			if (stream.getName().equals("section")) {
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				String cat = stream.getCategory();
				holder.code.setText(Utils.capitalizeFirst(cat));
				holder.name.setVisibility(View.GONE);
				String color = mSettings.getCatColor(cat);
				if (color == null)
					color = "#ffffff";
				holder.code.setTextColor(Color.parseColor("#f9f9f9"));
				holder.code.setShadowLayer(1.7f, 0, 0, Color.BLACK);
				holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				holder.code.setTypeface(tf_bold);
				holder.list_mark.setBackgroundColor(Color.parseColor(color));
				convertView.setBackgroundColor(Color.parseColor(color));
			} else {
				holder.code.setText("");
				holder.name.setText(stream.getName());
				holder.name.setChecked(!stream.isDisabled());
				// Set the stream in the checkbox tag to identify it
				holder.name.setTag(stream);
				String category = stream.getCategory();
				// Normal rows look up the colour with the lower-cased category, while section rows
				// use the category as given, so the stored keys must match both forms.
				String color = mSettings.getCatColor(category.toLowerCase());
				if (color != null) {
					holder.list_mark.setBackgroundColor(Color.parseColor(color));
				}

			}
			return convertView;

		}
	}
}
