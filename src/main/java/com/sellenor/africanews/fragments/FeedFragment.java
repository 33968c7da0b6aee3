/*
 * Renders one feed article inside a WebView and handles the reader's actions on it: sharing,
 * saving, commenting and opening links. The arguments carry a category and a string map of the
 * article, which onCreate copies into mutable fields. When the page is visible and its view
 * exists, msgHandler's PREPARE_FEED runs loadCombine. loadCombine calls prepareFeed once, which
 * rewrites mDescription, mImage and mMediaContent into HTML fragments, marks the article read, and
 * then calls loadFeed to build and load the page. Taps inside the page come back through
 * msgHandler, and comments reach the page through the JavaScript function appendText. Banner,
 * interstitial and a one-time overlay are started through delayed handler messages.
 */
package com.sellenor.africanews.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedUpdateService;
import com.sellenor.afriquelive.FeedWebActivity;
import com.sellenor.africanews.LoginActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.models.MyFeedDao;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Most work runs on the main thread through msgHandler. The string fields below are rewritten in
 * place, so their meaning changes after prepareFeed has run.
 */
public class FeedFragment extends Fragment {

	/**
	 * These Bundle keys are used both for the arguments written by newInstance and for the saved
	 * instance state.
	 */
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_FEED = "feed_entry";

	/** The Constant TAG. */
	private static final String TAG = FeedFragment.class.getName();

	/**
	 * These are the message codes for msgHandler, numbered from 1 in steps of one so each is
	 * distinct: CLICK_ON_URL=1, PREPARE_FEED=2, LOAD_FEED=3, LOAD_OVERLAY=4, CLOSE_OVERLAY=5,
	 * CLICK_ON_COMMENT=6, LOAD_ADDS=7.
	 */
	private final static int CLICK_ON_URL = 1;
	private final static int PREPARE_FEED = CLICK_ON_URL + 1;
	private final static int LOAD_FEED = PREPARE_FEED + 1;
	private final static int LOAD_OVERLAY = LOAD_FEED + 1;
	private final static int CLOSE_OVERLAY = LOAD_OVERLAY + 1;
	private final static int CLICK_ON_COMMENT = CLOSE_OVERLAY + 1;
	private final static int LOAD_ADDS = CLICK_ON_COMMENT + 1;

	/**
	 * Value 8. loadAdsBanner sends it one second after the banner request, so the interstitial is
	 * requested after the banner.
	 */
	private final static int LOAD_INT_ADDS = LOAD_ADDS + 1;

	/** The context. */
	private Context mContext;

	/** The my timer. */
	private Timer myTimer;

	/** The m id. */
	private long mId = -1;

	/** The m feed dao. */
	MyFeedDao mFeedDao;

	/**
	 * The overlay dialog is dismissed in onPause, onDetach, by the timer task and on
	 * CLOSE_OVERLAY. A new comment dialog is built on every showCommentDialog call.
	 */
	private Dialog mDialogOverlay, mCommentDialog;

	/**
	 * This view is scrolled to the bottom after the comments of this article have been pulled.
	 */
	private ScrollView mainScrollView;

	/** The m web view. */
	private WebView mFeedWebView;

	/**
	 * mClickedUrl starts as the article link and is overwritten by every URL tapped in the page
	 * before CLICK_ON_URL is sent. mTitleOrig keeps the title before its "&;" repair and serves as
	 * the image cache key.
	 */
	private String mClickedUrl, mTitleOrig = "";

	/**
	 * These initial values are overwritten in onCreate whenever arguments exist. A key missing
	 * from the map then leaves the field null. mFavIcon is never changed, so the sub-title starts
	 * with an empty string. mMediaContent is filled only by prepareFeed.
	 */
	private String mTitle = "title", mCode = "code", mName = "name",
			mMaintitle = "maintitle", mFavIcon = "", mImage = "",
			mPubdate = "pubdate", mLink = "link", mMedia = "media",
			mMediaContent = "", mCategory = "category",
			mDescription = "description", mEncoding = "utf-8",
			mPosition = "position";

	/**
	 * This is kept from onCreateOptionsMenu so the save handler can swap the save item's icon.
	 */
	private Menu mMenu;

	/**
	 * This is set by the mere presence of the "fromNotification" key, whatever its value.
	 * loadCombine then skips markFeedAsReaded and the MSG_SHOW_AS_READ message.
	 */
	private boolean mFromNotification = false;

	/**
	 * This is set when a "videos" article's description mentions youtube.
	 */
	boolean isYoutubeVideo = false;

	/**
	 * This becomes true on the first setMenuVisibility(true) call and stays true afterwards.
	 */
	boolean isVisible = false;

	/**
	 * This is the embed address built from the video id. prepareFeed resets it on its single run.
	 */
	String youtube_video_url = null;

	/**
	 * This formats comment dates relative to now in updateCommentList.
	 */
	private PrettyTime mPTime;

	/**
	 * this function returns a fragment object
	 * 
	 * @param cat
	 *            the feed category
	 * @param feed
	 *            the feed entry
	 * @return
	 */
	public static FeedFragment newInstance(String cat,
			HashMap<String, String> feed) {
		// This builds the fragment through arguments, so the system can re-create it with the same
		// category and entry.
		FeedFragment fragment = new FeedFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CATEGORY, cat);
		// HashMap is Serializable, so the whole entry fits into the Bundle. onCreate reads it back
		// with a cast.
		args.putSerializable(ARG_FEED, feed);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * If the activity instance exists, this copies its shared loader and settings. onCreate
	 * replaces both with the getInstance results anyway.
	 */
	public FeedFragment() {
		if (FeedActivity.instance != null) {
			imageLoader = FeedActivity.instance.imageLoader;
			mSettings = FeedActivity.instance.mSettings;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the raw entry map comes back from saved state. The fields derived from it were
		// already set by onCreate from the arguments.
		if (savedInstanceState != null) {
			mFeedEntry = (HashMap<String, String>) savedInstanceState
					.getSerializable(ARG_FEED);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The category and the current entry map are stored under the same keys the arguments use.
		outState.putString(ARG_CATEGORY, mCategory);
		outState.putSerializable(ARG_FEED, mFeedEntry);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When arguments exist they must carry the entry map, because mFeedEntry.get is called
		// without a null check.
		if (getArguments() != null) {
			mCategory = getArguments().getString(ARG_CATEGORY);
			mFeedEntry = (HashMap<String, String>) getArguments()
					.getSerializable(ARG_FEED);
			mCode = mFeedEntry.get("code");
			mName = mFeedEntry.get("name");
			mTitleOrig = mFeedEntry.get("title");
			mTitle = mFeedEntry.get("title");
			mMaintitle = mFeedEntry.get("maintitle");
			mImage = mFeedEntry.get("image");
			mMedia = mFeedEntry.get("media");
			if (mFeedEntry.containsKey("id")) {
				// A non-numeric id throws NumberFormatException here.
				mId = Long.parseLong(mFeedEntry.get("id"));
			}
			// Whitespace is trimmed so the extension and domain checks in prepareFeed see the bare
			// media address.
			if (mMedia != null) {
				mMedia = mMedia.trim();
			}
			mPubdate = mFeedEntry.get("pubdate");
			mLink = mFeedEntry.get("link");
			mDescription = mFeedEntry.get("description");
			mEncoding = mFeedEntry.get("encoding");
			mPosition = mFeedEntry.get("position");
			if (mFeedEntry.containsKey("fromNotification")) {
				mFromNotification = true;
			}
			if (mTitle != null) {
				// "&;" is repaired first and any "amp;;" is then removed. For example, "Tom &;
				// Jerry" becomes "Tom & Jerry", and "&amp;;" becomes "&".
				mTitle = mTitle.replace("&;", "&").replace("amp;;", "");
			}
			if (mDescription != null) {
				// The same repair as the title, for example "&amp;;" becomes "&".
				mDescription = mDescription.replace("&;", "&").replace("amp;;",
						"");
				// The relaxed whitelist keeps common text, list, link and image markup and strips
				// scripts and other tags. Without a base URI, relative link and image addresses
				// are dropped.
				mDescription = Jsoup.clean(mDescription, Whitelist.relaxed());
			}

		}

		mContext = getActivity();
		// The singletons replace whatever the constructor copied, now that an activity is
		// attached.
		imageLoader = ImageLoader.getInstance(getActivity());
		mSettings = Settings.getInstance(getActivity());
		// Until the reader taps a link, CLICK_ON_URL would open the article link itself.
		mClickedUrl = mLink;

		// The comment tasks use this manager for their network calls.
		mFman = new FeedManager(mContext);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);

		// This covers the page becoming visible before onCreate. The two messages are handled
		// later on the handler's looper, not inline. LOAD_ADDS is sent only here, so the banner is
		// requested only on this path.
		if (isVisible) {
			msgHandler.sendEmptyMessage(PREPARE_FEED);
			msgHandler.sendEmptyMessage(LOAD_ADDS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isVisible) {
			// Articles with a database id are marked read each time the visible page resumes. The
			// main handler is then asked, ahead of other queued messages, to refresh its history.
			if (mId != -1) {
				mFeedDao.markAsRead(mId);
				Handler currentHandler = Settings.getMainHandler();
				if (currentHandler != null) {
					Message msg = currentHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_REFRESH_HISTORY);
					msg.setData(b);
					currentHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
		}

	}

	private View mainView;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mainView = inflater
				.inflate(R.layout.fragment_feed, container, false);

		// Show the up button in the action bar
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// An activity without a support action bar gets no up arrow, and no exception is thrown.
		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mainScrollView = (ScrollView) mainView
				.findViewById(R.id.mainScrollView);

		// The view is inflated without a parent and is never attached in this class.
		dialog_title_view = inflater.inflate(R.layout.dialog_custom_title,
				null);

		// From here on, setMenuVisibility(true) may queue PREPARE_FEED, because the views that
		// loadFeed looks up now exist.
		isCreated = true;

		mFeedDao = new MyFeedDao(getActivity());
		mPTime = new PrettyTime();

		return mainView;
	}

	AdView mAdView;

	/**
	 * This loads the banner declared in the fragment layout and, one second later, starts the
	 * interstitial through LOAD_INT_ADDS.
	 */
	public void loadAdsBanner() {
		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) mainView.findViewById(R.id.adView);
		// The listed hashed device ids receive test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("2D08533C66BCFB84032D5431B167DB69")
				.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
				.addTestDevice("56A835214D632DE746EF2D6C8A7C3AA4")
				.build();
		mAdView.loadAd(adRequest);

		msgHandler.sendEmptyMessageDelayed(LOAD_INT_ADDS, 1000);
	}

	private InterstitialAd interstitialAd;

	/**
	 * This does nothing unless settings allow interstitials. Otherwise the ad is shown as soon as
	 * it finishes loading.
	 */
	public void loadAdsInt() {
		if (mSettings.shouldShowInterstitialAds()) {
			// Create an ad.
			String ID = "ca-app-pub-0000000000000000/0000000000";
			interstitialAd = new InterstitialAd(getActivity());
			interstitialAd.setAdUnitId(ID);

			// Set the AdListener.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					String errorReason = String.format(
							"onAdFailedToLoad (%s)", getErrorReason(errorCode));
				}
			});

			AdRequest adRequest_int = new AdRequest.Builder()
					.addTestDevice("2D08533C66BCFB84032D5431B167DB69")
					.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
					.addTestDevice("56A835214D632DE746EF2D6C8A7C3AA4")
					.build();
			interstitialAd.loadAd(adRequest_int);
		}
	}

	/**
	 * This maps the four AdRequest error codes to short text. Any other code yields an empty
	 * string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/**
	 * This runs on every PREPARE_FEED. prepareFeed rewrites the content only on the first call,
	 * but the read marking, the queueReadFeed call and the full page reload happen every time.
	 */
	public void loadCombine() {
		prepareFeed();

		if (!mFromNotification) {
			// The main list is told, at the front of its queue, which feed name, title and list
			// position are now read.
			mSettings.markFeedAsReaded(mCode, mCategory, mName, mTitle, true);
			Handler currentHandler = Settings.getMainHandler();
			if (currentHandler != null) {
				Message msg = currentHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_SHOW_AS_READ);
				b.putString("feed_name", mName);
				b.putString("title", mTitle);
				b.putString("feed_position", mPosition);
				msg.setData(b);
				currentHandler.sendMessageAtFrontOfQueue(msg);
			}

		}
		// This Bundle carries what the update service needs to record the read, and is sent only
		// if the service instance is running.
		Bundle b = new Bundle();
		b.putString("code", mCode);
		b.putString("category", mCategory);
		b.putString("link", mLink);
		b.putString("title", mTitle);

		if (FeedUpdateService.getInstance() != null) {
			FeedUpdateService.getInstance().queueReadFeed(b);
		}

		loadFeed(); /* display feed view on webview */
	}

	@Override
	public void onPause() {
		super.onPause();
		// The overlay is closed so the dialog does not outlive the paused page.
		if (mDialogOverlay != null && mDialogOverlay.isShowing()) {
			mDialogOverlay.dismiss();
		}

		Class<?> c;
		// WebView.onPause is reached by reflection. Every failure is swallowed, including the
		// NullPointerException when loadFeed has not yet set mFeedWebView.
		try {
			c = Class.forName("android.webkit.WebView");
			Method m = c.getMethod("onPause", (Class[]) null);
			m.invoke(mFeedWebView, (Object[]) null);
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (NullPointerException e) {
		}

		// Cancelling stops the overlay's periodic dismissal. A cancelled Timer cannot be reused,
		// so showOverLay creates a new one.
		if (myTimer != null) {
			myTimer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {

		// The dialog is dismissed before detaching, while its window can still be closed.
		if (mDialogOverlay != null && mDialogOverlay.isShowing()) {
			mDialogOverlay.dismiss();
		}
		super.onDetach();
	}

	/**
	 * This is keyed by the SHA-1 of an article title. onCreateOptionsMenu checks it to tint the
	 * comment icon.
	 */
	HashMap<String, String> mCommentsList;

	/**
	 * prepareFeed replaces mDescription and mImage with generated HTML. A second pass would wrap
	 * that HTML again, so this flag limits it to one run.
	 */
	private boolean mFeedPrepared = false;

	/**
	 * Prepare feed.
	 */
	void prepareFeed() {
		// The comment list is refreshed on every call, even when the content is already prepared.
		mCommentsList = mSettings.getCommentList();
		if (mFeedPrepared) {
			return;
		}
		mFeedPrepared = true;
		youtube_video_url = null;
		// After this line mDescription is never null, so the null test below depends only on
		// mCategory.
		mDescription = (mDescription == null) ? "..." : mDescription;

		// The SHA-1 of the link is the cache key for the article image. It stays null when the
		// link is empty.
		String url_hash = null;
		if (mLink != null && !mLink.equals("")) {
			url_hash = Utils.getSHA1(mLink);
		}
		/* Feed contains embedded video */
		if (mCategory != null && mDescription != null) {
			String videoId = "";

			// The "videos" category, compared ignoring case, turns the description into an
			// embedded player. Other categories get image handling instead.
			if (mCategory.equalsIgnoreCase("videos")) {
				// try to get the youtube video clip
				if ((mDescription.contains("youtube"))) {

					isYoutubeVideo = true;
					// The description is parsed without a base URI, so abs:href yields only links
					// that are already absolute.
					Document doc = Jsoup.parse(mDescription);
					Elements links = doc.select("a[href]");
					// The loop stops only at a matching link that has a query. For example, with
					// links ".../watch?v=abc" then ".../watch?v=xyz&t=1", the first sets "abc",
					// the loop continues, the second sets "xyz" and breaks. Without any "&" the
					// last match wins. With no match, videoId stays empty.
					for (Element link : links) {
						String href = link.attr("abs:href");
						if (!href
								.contains("http://www.youtube.com/watch?v")) {
							continue;
						}
						videoId = href.replace(
								"http://www.youtube.com/watch?v=", "");
						int query = videoId.indexOf("&");
						if (query != -1) {
							videoId = videoId.split("&")[0];
							break;
						}
					}

					youtube_video_url = "http://www.youtube.com/embed/"
							+ videoId;
					// The separate image is cleared so the player is the only media on the page,
					// and the description becomes just the iframe.
					mImage = "";
					mDescription = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 385;"
							+ "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\""
							+ escapeHtml(youtube_video_url)
							+ "?rel=0&fs=0\" frameborder=\"0\" allowfullscreen   controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\">"
							+ "\n" + "</iframe>" + "\n";

				} else {
					/* check if link contains video */
					if ((mLink.contains("youtube") && mLink
							.contains("http://www.youtube.com/watch?v"))) {
						// This is the same id extraction, applied to the article link. For
						// example, ".../watch?v=abc&list=q" gives "abc".
						videoId = mLink.replace(
								"http://www.youtube.com/watch?v=", "");
						int query = videoId.indexOf("&");
						if (query != -1) {
							videoId = videoId.split("&")[0];
						}
						youtube_video_url = "http://www.youtube.com/embed/"
								+ videoId;
						mImage = "";
						mDescription = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 385;"
								+ "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\""
								+ escapeHtml(youtube_video_url)
								+ "?rel=0&fs=0\" frameborder=\"0\" allowfullscreen   controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\">"
								+ "\n" + "</iframe>" + "\n";
					} else {
						// For other videos, mImage is reduced to plain text, and the first
						// absolute link in the description, or an empty address if there is none,
						// becomes the iframe source with "?fs=0" appended.
						mImage = cleanText(mImage);
						Document doc = Jsoup.parse(mDescription);
						Elements links = doc.select("a[href]");
						String video_link = "";
						for (Element link : links) {
							video_link = link.attr("abs:href");
							break;
						}
						mDescription = "<iframe style=\"border: 0; width: 100%; height: 300;"
								+ "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\""
								+ escapeHtml(video_link)
								+ "?fs=0\" frameborder=\"0\" "
								+ "allowfullscreen "
								+ " controls=\"controls\" preload=\"none\" onclick=\"this.play()\">"
								+ "\n" + "</iframe>" + "\n";

					}
				}

			} else {
				String favicon_url = Utils.getFaviconUrl(mLink);
				String image_file = imageLoader
						.getCacheImageFromHash(Utils.getSHA1(favicon_url));

				// For example, `<img src="a.jpg">` sets the flag. `<img src="thumb_a.jpg">` does
				// not, because any occurrence of "thumb" in the description rules it out.
				boolean imageInDesc = false;
				if ((mDescription != null) && mDescription.contains("<img ")
						&& !mDescription.contains("thumb")
						&& mDescription.contains("src=")) {
					/* we should use the image from the desription */
					imageInDesc = true;
				}

				/* remove all tables in description */
				mDescription = mDescription.replaceAll("[<](/)?table[^>]*[>]",
						"");
				// Each pattern removes opening and closing tags but keeps their text. The patterns
				// match any tag name starting with those letters, so, for example, `<thead>` is
				// removed by the th pattern.
				mDescription = mDescription.replaceAll("[<](/)?tbody[^>]*[>]",
						"");
				mDescription = mDescription.replaceAll("[<](/)?tr[^>]*[>]", "");
				mDescription = mDescription.replaceAll("[<](/)?th[^>]*[>]", "");
				mDescription = mDescription.replaceAll("[<](/)?td[^>]*[>]", "");
				mDescription = mDescription
						.replaceAll("[<](/)?div[^>]*[>]", "");
				mDescription = mDescription.replaceAll("[<](/)?font[^>]*[>]",
						"");

				/* check is we have network and imageincluded in the description */
				if (imageInDesc && Utils.isConnected(mContext)) {
					// Online with an image inside the description, the inline images stay and the
					// separate image is dropped. Otherwise every img tag is removed and one main
					// image is chosen below.
					mImage = "";
				} else {

				/* remove all images */
				mDescription = mDescription.replaceAll("[<](/)?img[^>]*[>]", "");

				/* get the article image from the cache if any */
				String image_locale = imageLoader
						.getArticleImageUrlFromCache(mTitleOrig);

				/* if the image is not in the cache */
				if (image_locale == null) {
					/* check if there is image for this articles */
					image_locale = imageLoader.getCacheImageFromHash(url_hash);
					if (image_locale != null) {
						image_locale = "file://" + image_locale;
					}
				}

				/* prepare the article image, if there is any */
				String image_page = mImage;
				// A cached image takes precedence. Otherwise image_page keeps the feed's own image
				// value.
				if (image_locale != null) {
					image_page = image_locale;
				} else {
					if ((mImage != null) && ((mImage.contains("png")) || (mImage.contains("jpeg"))
							|| (mImage.contains("jpg")))) {
						image_page = mImage;
					}
				}

				/* prepare the article image, if there is any */
				if (image_page != null && !image_page.equals("")) {
					// The chosen address is escaped into an img tag styled by the img_main rule.
					// When it is null or empty, mImage keeps its raw value.
					mImage = "<img src=\"" + escapeHtml(image_page)
							+ "\" class=\"img_main\">";
				}
				}
			}

		}

		/* prepare the media content */
		if (mMedia != null && !mMedia.equals("")) {
			// Only extensions listed in Config.MIME_MEDIA_TYPE produce an HTML5 player. Other
			// media addresses are only checked for dailymotion.
			String extension = Utils.getExtension(mMedia);
			if (extension != null
					&& Config.MIME_MEDIA_TYPE.containsKey(extension)) {
				mMediaContent = "";
				String genre = "audio";
				String size = "";
				String poster = "";
				String src_alt = "";
				String type = Config.MIME_MEDIA_TYPE.get(extension);
				String media = escapeHtml(mMedia);

				/* check the media content return type as display accordingly */
				if (type.contains("video")) {
					// Videos get a full-width player 320 pixels high. Audio keeps genre "audio"
					// with no size attributes.
					genre = "video";
					size = " width=\"100%\" height=\"320\" ";
					poster = " poster=\""
							+ media.replace("." + extension, ".png") + "\" ";

					// Add alternatif video format for support on android
					// devices
					if (extension.equals("mp4")) {
						// Alternate sources come from replacing the extension. For example,
						// ".../clip.mp4" also offers ".../clip.webm" and ".../clip.ogv".
						src_alt += "<source src=\""
								+ media.replace("." + extension, ".webm")
								+ "\" type=\"video/webm; codecs=\"vp8, vorbis\"\" >";
						src_alt += "<source src=\""
								+ media.replace("." + extension, ".ogv")
								+ "\" type=\"video/ogg; codecs=\"theora, vorbis\"\" >";
					}
					poster = "";
				}
				// If the map gave "audio/mpeg" for "mp3", the result is a centered audio element
				// with preload none and one source tag of that type. loadFeed then prefers it to
				// mImage.
				mMediaContent += "<center><" + genre + " id=\"" + genre + "\" "
						+ poster + " " + size
						+ " controls=\"controls\" preload=\"none\" >";

				mMediaContent += "<source src=\"" + media + "\" type=\""
						+ escapeHtml(type) + "\" >";
				mMediaContent += src_alt;
				mMediaContent += "</" + genre + ">" + "</center><br>";

			} else {
				/* check if the media contains dailymotion.com */
				if (mMedia.contains("dailymotion.com")) {
					// Whatever Utils.getFileFromImgUrl returns for the media address is used as
					// the video id. An empty or null id leaves the description unchanged.
					String video_id = Utils.getFileFromImgUrl(mMedia);
					if (video_id != null && !video_id.equals("")) {
						mDescription = getHTMLDailyMotion(video_id);
					}
				}

			}
		}

		// This keeps loadFeed from concatenating the text "null" into the page.
		if (mDescription == null) {
			mDescription = "";
		}

	}

	/**
	 * get the dailymotion HTML
	 */
	private String getHTMLDailyMotion(String videoId) {
		// The id is escaped before being inserted into the embed address, so it cannot close the
		// src attribute.
		String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 300;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" "
				+ "src=\"http://www.dailymotion.com/embed/video/"
				+ escapeHtml(videoId)
				+ "?fs=0\" frameborder=\"0\" allowfullscreen autobuffer "
				+ "controls onclick=\"this.play()\">\n</iframe>\n";

		return html;
	}

	/**
	 * encode a value for use as HTML text or attribute value
	 */
	private static String escapeHtml(String value) {
		// String.valueOf turns a null into the text "null" instead of throwing. htmlEncode then
		// escapes <, >, &, ' and ", so a"b<c becomes a&quot;b&lt;c.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * reduce a value to plain HTML text, keeping its character entities
	 */
	private static String cleanText(String value) {
		// For example, "<b>Hi</b> &amp; bye" becomes "Hi &amp; bye", and a null value becomes an
		// empty string.
		return (value == null) ? "" : Jsoup.clean(value, Whitelist.none());
	}

	/**
	 * This is set once the view exists. setMenuVisibility checks it before queueing PREPARE_FEED.
	 */
	private boolean isCreated = false;

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// isVisible is never reset to false. Every time the page becomes visible after its view
		// exists, the feed is reloaded and marked as read again.
		if (menuVisible) { /*
							 * check if the when the activity was active and this
							 * app is active
							 */

			isVisible = true;

			// Before the view exists, the isVisible check in onCreate starts the load instead.
			if (isCreated) {
				msgHandler.sendEmptyMessage(PREPARE_FEED);
			}
		}
	}

	FeedManager mFman;
	final String mimeType = "text/html";

	// options menu configuration
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The comment icon turns green only if prepareFeed has already loaded the list and it
		// holds this title's hash. Otherwise the layout's default icon stays.
		inflater.inflate(R.menu.feed_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		mMenu = menu;

		String title_hash = Utils.getSHA1(mTitle);
		if (title_hash != null && !title_hash.equals("")) {
			if (mCommentsList != null && mCommentsList.containsKey(title_hash)) {
				mMenu.findItem(R.id.action_comment).setIcon(
						R.drawable.ic_comment_green);
			}

		}
	}

	// share action menu responder
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up acts like Back. The method still returns false for this item.
		if (id == android.R.id.home) { // ActionBar back button
			getActivity().onBackPressed();

		}

		else if (id == R.id.action_share) {
			share();
			return true;
		}

		else if (id == R.id.action_comment) {
			showCommentDialog();
			return true;
		}

		else if (id == R.id.action_save) {
			// Saving toggles: the current state is read, the opposite is written, and a nonzero
			// result counts as success.
			boolean isTagged = mSettings.isFeedSaved(mCode, mName, mTitle);
			long success = mSettings.markFeedAsSaved(mCode, mName, mTitle,
					!isTagged);
			if (success != 0) {
				Handler currentHandler = Settings.getMainHandler();
				// The list is asked, at the front of its queue, to refresh this feed's name and
				// category.
				if (currentHandler != null) /* inform the activity for update */{
					Message msg = currentHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);
					b.putString("name", mName);
					b.putString("category", mCategory);
					msg.setData(b);
					currentHandler.sendMessageAtFrontOfQueue(msg);
				}

				// The state is read back, not assumed, so the icon and toast reflect what settings
				// now holds.
				isTagged = mSettings.isFeedSaved(mCode, mName, mTitle);
				MenuItem tagMenuItem = mMenu.findItem(R.id.action_save);

				String msg;

				if (isTagged) {
					msg = getActivity().getString(R.string.feed_saved);
					tagMenuItem.setIcon(R.drawable.ic_action_tagged_n);
				} else {
					msg = getActivity().getString(R.string.feed_unsaved);
					tagMenuItem.setIcon(R.drawable.ic_action_tags_dark);
				}

				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

			}

		}

		// Save, Up and unknown items return false. Share and comment return true above.
		return false;
	}

	/* share a feed with external */
	private void share() {
		Utils.share(mContext, mTitle, mLink);
	}

	private WebViewClient client;

	/**
	 * Sets the value feed.
	 */
	@SuppressLint("NewApi")
	private void loadFeed() {
		// A parseable date is reformatted with the pattern "EEE dd.MM.yyyy HH:mm:ss" in English.
		// An unparseable one is shown as received, and a null one as empty.
		mPubdate = (mPubdate != null) ? mPubdate : "";
		if (!mPubdate.equals("")) {
			Date odate = DateParser.parseDate(mPubdate);

			SimpleDateFormat sdfDateTime = new SimpleDateFormat(
					"EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			if (odate != null) {
				mPubdate = sdfDateTime.format(odate);
			}

		}

		// The XML header carries mEncoding as text, while the page data itself is passed to the
		// WebView as utf-8.
		String xml_head = "<?xml version=\"1.0\" encoding=\"" + mEncoding
				+ "\" ?>";

		// The escaped link is used both for the title anchor and for the open-page button.
		String link = escapeHtml(mLink);

		// add web view client behaviour configuration
		client = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is handled here, and returning true keeps the WebView on this
				// page. The comments button's href arrives in its normalized form with a trailing
				// slash. Any other URL is stored and opened in FeedWebActivity through the
				// handler.
				if (url.equals("http://comment/")) {
					msgHandler.sendEmptyMessage(CLICK_ON_COMMENT);
				} else {
					mClickedUrl = url;
					msgHandler.sendEmptyMessage(CLICK_ON_URL);
				}
				return true;
			}

		};

		// The first anchor is the comments button caught by the client above. The second opens the
		// article page.
		String web_button = "<br><div class=\"content\">"
				+ "<a class=\"box\" href=\"http://comment\" >"
				+ getActivity().getString(R.string.comments)
				+ "</a>&nbsp;&nbsp;&nbsp;"
				+ "<a class=\"box\" href=\""
				+ link
				+ "\" target=\"_blank\">"
				+ getActivity().getString(R.string.open_page) + "</a></div>";

		// The body shows the title as plain text and the sub-title, then mMediaContent if any,
		// else mImage, then the description as prepared and the buttons. It ends with the empty
		// comments div that appendText fills.
		String body = "<html><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1\" /><style type=\"text/css\">"
				+ "@font-face {"
				+ "font-family: \"myFont\";"
				+ " src:url('file:///android_asset/fonts/Light.ttf')"
				+ "}"
				+ "@font-face {"
				+ "font-family: \"myFontBold\";"
				+ " src:url('file:///android_asset/fonts/Regular.ttf')"
				+ "}"
				+ ".note {"
				+ "font-size: 9px;"
				+ "font-weight:normal;"
				+ "}"
				+ "body"
				+ "{"
				+ "margin: 4px;"
				+ " text-align:justify; font-family:myFont; font-size:15px; color: #4b4b4b; padding: 13px; }"
				+ "hr{" + "height:1px;"
				+ " dashed:#000;"
				+ "border: 0;" + "background: #63C;"
				+ "background-image: -webkit-linear-gradient(left, #f6f6f6, #707070, #f6f6f6);"
				+ "}"
				+ "a:link {"
				+ "color: #f66835;"
				+ "text-decoration: none;"
				+ "}"
				+ "a:visited {"
				+ "color: #ababab;"
				+ "text-decoration: none;"
				+ "}"
				+ "a:active {"
				+ "color: #ababab;"
				+ "text-decoration: none;"
				+ "}"
				+ "a:hover {"
				+ "color: #ababab;"
				+ "text-decoration: none;"
				+ "}"
				+ "p {"
				+ "margin: 5px 0px 5px 0px;"
				+ "}"
				+ ".title {"
				+ "display: block;"
				+ "font-size: 18px;"
				+ "font-weight:bold;"
				+ "font-family:myFontBold;"
				+ "margin: 0;" + "color: #4b4b4b;" + "}"
				+ ".sub-title{" + "display: block;" + "font-size: 11px; "
				+ "font-family:myFont;" + "margin-bottom: 11px;"
				+ "color: #7b7b7b;" + "}"
				+

				/* image drop shadow */
				".img_main {" + "display: block;" + "margin-left: auto;"
				+ "margin-right: auto; " + "padding: 0 10px 10px 0;"
				+ "width: 98%;" + "-webkit-filter: drop-shadow(2px 2px 2px #666);"
				+ "filter: drop-shadow(2px 2px 2px #666);" + "}"
				+ ".img_fav {" + "margin-left: 0;" + "margin-right: 5px; "
				+ "padding: 0; " + "vertical-align:middle; " + "}" + ".desc {"
				+ "margin-bottom: 10px;" + "}" + ".desc img {"
				+ "display: block;" + "margin-left: auto;"
				+ "margin-right: auto; " + "padding: 0 10px 10px 0;"
				+ "width: 98%;" + "}" + ".comments {" + "display: block;"
				+ "width: 98%;" + "}" + ".comments_box {" + "padding: 5px;"
				+ "background:#fafafa;" + "width: 99%; "
				+ "position: relative; " + "display: block;" + "}" +

				".box{"
				+ "border-radius: 4px;"
				+ "-webkit-border-radius: 4px;"
				+ "display:box; "
				+ "white-space:nowrap;"
				+ "font-size: 14px; "
				+ "font-weight: normal; "
				+ "color: #ababab; "
				+ "padding:4px;"
				+ "font-family:myFont;" + "width: 200px; "
				+ "background-color: #f4f4f4;" + "text-align: center; "
				+ " height: 20px; " + "padding-top: 15px;"
				+ "padding-bottom: 15px;" +

				"border: 1px solid #f4f4f4;" + "padding-left: 20px;"
				+ "padding-right: 20px;" + "margin-left: auto;"
				+ "margin-right: auto;" + "}" + ".content" + "{"
				+ "text-align: center; " + "height: 40px; "
				+ "width: 300px;"
				+ "margin-left: auto;" + "margin-right: auto;"
				+ "display: block; " + "margin-bottom: 40px;" + "display: block;"
				+ "}" + "a.box:link{" + "color: #ababab;"
				+ "text-decoration: none; " + "}" + "dl {"
				+ "font-size: 11px;" + "margin-bottom:30px;" + "}"

				+ "dt {" + "float: left;"
				+ "font-size: 12px;" + "display: block;" + "color: #595959; "
				+ "background:#f2f2f2;" + "padding:6px;" + "width: 95%;" + "}"

				+ "dd {" + "float: left;" + "margin-left:1px;"
				+ "margin-bottom:20px; " + "padding:6px;" + "display: block; "
				+ "background:#f5f5f5;" + "width: 95%;" + "}" +

				"</style>"
				+ "<script type=\"text/javascript\">"

				+ "function appendText(extraStr) {"
				+ "document.getElementById(\"comments\").innerHTML = extraStr;"
				+ "}  </script>" + "</head>" + "<body> "

				+ "<a href=\""
				+ link
				+ "\" target=\"_blank\">"
				+ "<br><div class=\"title\">"
				+ cleanText(mTitle)
				+ "</div></a>"
				+ "<hr>"
				+ "<div class=\"sub-title\">"
				+ mFavIcon
				+ cleanText(mMaintitle)
				+ " | "
				+ escapeHtml(mPubdate)
				+ "</div>"
				+ ((mMediaContent.equals("")) ? mImage : mMediaContent)
				+ "<br><div class=\"desc\">"
				+ mDescription
				+ "<br><br>"
				+ "</div>"
				+ web_button
				+ "<div class=\"comments\" id=\"comments\"> "
				+ "</div>"

				+ "<br>" + "</body>" + "</html>";

		// The WebView is reconfigured and reloaded on every loadFeed call.
		mFeedWebView = (WebView) mainView.findViewById(R.id.feedWebView);
		mFeedWebView.setWebViewClient(client);
		mFeedWebView.setVerticalScrollBarEnabled(true);
		mFeedWebView.setWebChromeClient(new WebChromeClient());
		mFeedWebView.getSettings().setAllowFileAccess(true);
		mFeedWebView.setVerticalScrollBarEnabled(true);

		mFeedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mFeedWebView.getSettings().setLoadsImagesAutomatically(true);

		WebSettings s = mFeedWebView.getSettings();
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setUseWideViewPort(true);
		s.setRenderPriority(WebSettings.RenderPriority.NORMAL);
		s.setLoadWithOverviewMode(true);
		s.setSavePassword(true);
		s.setSaveFormData(true);
		// JavaScript must be on for the "javascript:appendText(...)" call in updateCommentList to
		// run.
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mFeedWebView.setBackgroundColor(Color.parseColor("#ffffff"));
		mFeedWebView.setHorizontalScrollBarEnabled(false);

		// A null base URL is passed, and the XML header is placed ahead of the HTML string.
		mFeedWebView.loadDataWithBaseURL(null, xml_head + body, "text/html",
				"utf-8", null);

		// Returning true for ACTION_MOVE keeps drags from the WebView's own handling. Taps still
		// pass through, so links keep working.
		mFeedWebView.setOnTouchListener(new OnTouchListener() {
			// Setting on Touch Listener for handling the touch inside
			// ScrollView
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// if the event's a MOVE
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		// add comment button
		mAddCommentButton = (Button) mainView.findViewById(R.id.buttonAddComment);
		// The layout may lack the button. The comment dialog is then reached only from the menu or
		// the page button.
		if (mAddCommentButton != null) {
			mAddCommentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCommentDialog();
				}
			});
		}
	}

	private void showCommentDialog() {
		mCommentDialog = new Dialog(mContext);
		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.setContentView(R.layout.comment_dialog);

		// The window has no title feature, so the title is shown through the layout's own
		// dialog_title view.
		mCommentDialog.setTitle(getString(R.string.edit_comment));
		mCommentDialog.setCancelable(true);

		TextView dialog_title = (TextView) mCommentDialog
				.findViewById(R.id.dialog_title);
		dialog_title.setText(getString(R.string.edit_comment));

		// add submit listener
		Button submitButton = (Button) mCommentDialog
				.findViewById(R.id.buttonSend);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The edit field is stored only when Send is pressed. PostCommentAsync and
				// onActivityResult read it later.
				mCommentEdit = (EditText) mCommentDialog
						.findViewById(R.id.editTextComment);
				String comment = mCommentEdit.getText().toString();
				// The text from getText().toString() is not null, so this posts only non-empty
				// comments. An empty send leaves the dialog open.
				if ((comment == null) || (!comment.equals(""))) {
					postComment(comment);
					mCommentDialog.dismiss();
				}

			}
		});

		// add cancel listener
		Button cancelButton = (Button) mCommentDialog
				.findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommentDialog.dismiss();
			}
		});

		mCommentDialog.show();
	}

	private Button mAddCommentButton = null;
	private EditText mCommentEdit = null;

	private void postComment(String comment) {
		// PULL THE COMMENT
		if ((comment == null) || (!comment.equals(""))) {
			// The comment is passed through StringHelper.escapeSQL before it goes to FeedManager.
			comment = StringHelper.escapeSQL(comment);
			String user_email = mSettings.getUserEmail();
			String firstname = mSettings.getUserFirstname();
			String lastname = mSettings.getUserLastname();
			// With no stored email, LoginActivity opens for a result. onActivityResult posts the
			// text still held in mCommentEdit.
			if ((user_email == null) || (user_email.equals(""))) {
				Bundle args = new Bundle();
				args.putString("code", Config.LOCAL_CODE);
				args.putString("category", "");
				args.putBoolean("login_for_comment", true);
				Intent intent = new Intent();
				intent.putExtras(args);
				intent.setClass(mContext, LoginActivity.class);
				this.startActivityForResult(intent, Messages.MSG_RESULT_LOGIN_FOR_COMMENT);

			} else {
				// A missing first or last name appears as the text "null" in the posted name.
				String name = firstname + " " + lastname;
				PostCommentAsync postComment = new PostCommentAsync(user_email,
						name, mCategory, mTitle, comment);
				postComment.execute();
			}

		}
	}

	/**
	 * Async task posting a comment to the remote server
	 * 
	 */
	private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {
		String mPEmail;
		String mPName;
		String mPChannel;
		String mPArticle;
		String mPComment;
		/**
		 * This is written in doInBackground and read in onPostExecute, which runs on the main
		 * thread after it.
		 */
		HashMap<String, Object> mResp;

		public PostCommentAsync(String email, String name, String channel,
				String article, String comment) {
			mPEmail = email;
			mPName = name;
			mPChannel = channel;
			mPArticle = article;
			mPComment = comment;
		}

		@Override
		protected void onPreExecute() {
			Utils.showProgessDialog(mContext, "",
					mContext.getString(R.string.please_wait));
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			Utils.hideProgessDialog();
			// The field is cleared whatever the server answered.
			mCommentEdit.setText("");

			if ((mResp != null) && (!mResp.isEmpty())) {
				if (mResp.containsKey("RESP")) {
					String code = (String) mResp.get("RESP");
					if (!code.equals("OK")) {

					}

					if (mResp.containsKey("COMMENTS")) {
						try {
							// The cast checks only for ArrayList. A different type falls to the
							// empty catch, and the page then keeps its old comments.
							ArrayList<LinkedTreeMap<String, String>> comments = (ArrayList<LinkedTreeMap<String, String>>) mResp
									.get("COMMENTS");
							if (comments != null) {
								updateCommentList(comments);
							}

						} catch (ClassCastException e) {

						}

					}
				}
			}
			// All comments are pulled after every post, successful or not.
			pullAllComments();

			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			mResp = mFman.postComment(mPEmail, mPName, mPChannel, mPArticle,
					mPComment);
			return null;
		}

	}

	/**
	 * Pull All comments from the remote server
	 */
	@SuppressLint("NewApi")
	private void pullAllComments() {
		// This refreshes every comment on the manager's side and then asks the main list, at the
		// front of its queue, to refresh this feed.
		AsyncTask<String, Integer, Integer> commentPuller = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... arg0) {
				mFman.pullAllComments();
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Handler currentHandler = Settings.getMainHandler();
				if (currentHandler != null) {
					Message msg = currentHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);
					b.putString("name", mName);
					b.putString("category", mCategory);
					msg.setData(b);
					currentHandler.sendMessageAtFrontOfQueue(msg);
				}
				super.onPostExecute(result);
			}
		};
		// On Honeycomb and later, the thread pool lets this task run without waiting behind other
		// AsyncTasks on the serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			commentPuller.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[0]);
		} else {
			commentPuller.execute(new String[0]);
		}

	}

	/**
	 * Async task pulling the comments of an article
	 * 
	 */
	private class PullCommentsAsync extends
			AsyncTask<String, Integer, Integer> {
		LinkedTreeMap<?, ?> mResp;
		String mChannel;
		String mArticle;

		public PullCommentsAsync(String channel, String article) {
			mChannel = channel;
			mArticle = article;
		}

		@Override
		protected void onPreExecute() {
			Utils.showProgessDialog(mContext, "",
					mContext.getString(R.string.please_wait));
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			Utils.hideProgessDialog();

			if ((mResp != null) && (!mResp.isEmpty())) {

				if (mResp.containsKey("COMMENTS")) {
					ArrayList<LinkedTreeMap<String, String>> comments = null;
					try {
						comments = (ArrayList<LinkedTreeMap<String, String>>) mResp
								.get("COMMENTS");
					} catch (ClassCastException e) {

					}
					// A failed cast leaves comments null, and the page then shows the no-comment
					// row.
					updateCommentList(comments);
				}
			}
			// The scroll view is moved to its end so the newly shown comment area is in sight.
			mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			mResp = mFman.pullComments(mChannel, mArticle);
			return null;
		}

	}

	/**
	 * This builds a definition list, with a dt for name and relative time and a dd for the text of
	 * each comment, and hands it to the page's appendText.
	 */
	private void updateCommentList(ArrayList<LinkedTreeMap<String, String>> commentsList) {
		String comments = "";
		if (commentsList != null) {

			for (LinkedTreeMap<String, String> entry : commentsList) {
				String name = entry.get("name");
				String comm = entry.get("comment");
				String created = entry.get("created");

				// user supplied text is shown as plain text
				if (name != null) {
					// Names and comments are HTML-encoded, so markup in them shows as text. A null
					// name appears as "null".
					name = TextUtils.htmlEncode(name);
				}
				if (comm != null) {
					comm = TextUtils.htmlEncode(comm);
				}

				if ((created != null) && (!created.equals(""))) {
					Date odate = DateParser.parseDate(created);
					// A non-empty creation date is parsed and shown relative to now by PrettyTime.
					created = mPTime.format(odate);
				}
				created = (created == null) ? "" : created;

				comments += "<dt><b>" + name + "</b>" + " &bull; "
						+ "<span style='font-size: 10px !important;'> "
						+created+"</span></dt>";

				comments += "<dd>" + comm + " </dd>";

			}

		}

		// A null or empty list gives one centered "no comment" row.
		if (commentsList == null || commentsList.isEmpty()) {
			comments = comments + "<dt style='text-align:center;'> <b> "
					+ " &bull; " + mContext.getString(R.string.no_comment)
					+ "</b></dt>";
		}

		comments = "<dl>" + comments + "</dl>";

		// The trailing breaks leave space under the list. appendText replaces the div's innerHTML,
		// so each call shows only the latest list. Backslashes are doubled before quotes are
		// escaped, so the added backslashes are not doubled again.
		comments = comments + "<br><br>";

		// escape the markup for use inside a javascript string literal
		comments = comments.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");

		// JAVASCRIPT PART
		mFeedWebView.loadUrl("javascript:appendText(\"" + comments + "\")");
	}

	private void showComment() {
		// The comment area is made visible first. The comments of this category and title then
		// arrive asynchronously.
		View content = mainView.findViewById(R.id.CommentContent);
		content.setVisibility(View.VISIBLE);
		new PullCommentsAsync(mCategory, mTitle).execute(new String[0]);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * Messages sent from the WebViewClient, from lifecycle methods and with delays are all handled
	 * there.
	 */
	final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLICK_ON_URL:

				// The tapped URL opens in FeedWebActivity, together with this article's category
				// and title.
				Bundle b = new Bundle();
				b.putString("category", mCategory);
				b.putString("url", mClickedUrl);
				b.putString("title", mTitle);

				Intent intent = new Intent();
				intent.setClass(getActivity(), FeedWebActivity.class);
				intent.putExtras(b);
				startActivity(intent);

				break;

			case CLICK_ON_COMMENT:
				showComment();
				break;

			case PREPARE_FEED:
				loadCombine();
				// Each prepare schedules LOAD_OVERLAY one second later. The overlay appears only
				// while settings still allow it.
				msgHandler.sendEmptyMessageDelayed(LOAD_OVERLAY, 1000);
				break;
			case LOAD_FEED:

				loadFeed(); /* display feed view on webview */

				break;

			case LOAD_ADDS:

				loadAdsBanner();

				break;

			case LOAD_INT_ADDS:

				loadAdsInt();

				break;

			case LOAD_OVERLAY:

				if (mSettings.shouldShowWebPagerOverlay()) {
					showOverLay();
				}

				break;

			case CLOSE_OVERLAY:

				// This does nothing when no overlay has been created.
				if (mDialogOverlay != null) {
					mDialogOverlay.dismiss();

				}

				break;

			}
		}

	};

	/**
	 * This decodes the image at url and saves it under hash on a background thread, through the
	 * image loader.
	 */
	private class saveFeedImageAsync extends AsyncTask<String, Integer, Integer> {
		String url;
		String hash;

		public saveFeedImageAsync(String url, String hash) {
			this.url = url;
			this.hash = hash;
		}

		@Override
		protected Integer doInBackground(String... params) {
			imageLoader.decodeAndSaveBitmapFromSource(url, hash);
			return null;
		}

	}

	/** IMAGELOADER *. */
	ImageLoader imageLoader;

	/**
	 * Static, so all FeedFragment instances share one Settings reference, reassigned by each
	 * constructor and onCreate.
	 */
	private static Settings mSettings = null;
	private View dialog_title_view;

	/** FEEDS *. */
	private HashMap<String, String> mFeedEntry;

	private void showOverLay() {

		// Nothing is shown once the fragment is no longer added to an activity.
		if (isAdded()) {

			MyContinueTimerTask contBtnTimer = new MyContinueTimerTask();
			// Schedule the automatic dismissal of the overlay

			myTimer = new Timer();
			// The task first runs after 1000 ms and then every 1000*60*3 = 180000 ms on the
			// Timer's own thread, until onPause cancels it.
			myTimer.schedule(contBtnTimer, 1000, 1000 * 60 * 3);

			mDialogOverlay = new Dialog(getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar);
			mDialogOverlay.setContentView(R.layout.web_overlay_view);

			RelativeLayout layout = (RelativeLayout) mDialogOverlay
					.findViewById(R.id.overlayLayout);
			// A tap anywhere on the overlay closes it and turns the overlay setting off, so later
			// PREPARE_FEED messages skip it.
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mDialogOverlay.dismiss();
					mSettings.setShowWebPagerOverlay(false);
				}
			});

			if (getActivity() != null) {
				// The fade animation style is set on the window attributes before show.
				mDialogOverlay.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_fade;

				mDialogOverlay.show();
			}
		}

	}

	/**
	 * Each run closes the overlay and turns the setting off, the same as a tap on the overlay.
	 */
	class MyContinueTimerTask extends TimerTask {

		@Override
		public void run() {
			mDialogOverlay.dismiss();
			mSettings.setShowWebPagerOverlay(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 4000 triggers a post, whatever the request code. The comment is posted
		// only if an email is now stored.
		if (resultCode == 4000) {
			String comment = mCommentEdit.getText().toString();
			if ((comment == null) || (!comment.equals(""))) {
				String user_email = mSettings.getUserEmail();
				String firstname = mSettings.getUserFirstname();
				String lastname = mSettings.getUserLastname();
				if ((user_email != null) && (!user_email.equals(""))) {
					String name = firstname + " " + lastname;

					PostCommentAsync postComment = new PostCommentAsync(
							user_email, name, mCategory, mTitle, comment);
					postComment.execute();
				}

			}
		}
	}

}
