/*
 * Shows one feed entry as a generated HTML page in a WebView, with comments, saving, sharing, ads
 * and a one-time help overlay. The entry arrives as a string map in the fragment arguments, and
 * onCreate copies its fields into member strings. When the page becomes visible, msgHandler runs
 * loadCombine: prepareFeed first rewrites the description, image and media fields into HTML
 * snippets, then loadFeed assembles and loads the full page. Link taps inside the page come back
 * through the WebViewClient as handler messages, which either open the link in another activity or
 * fetch comments. Fetched comments are pushed back into the page through the page's own appendText
 * script. Nearly all state lives in mutable fields shared by these steps, so prepareFeed must run
 * before loadFeed.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.sellenor.afriquelive.FeedWebActivity;
import com.sellenor.africanews.LoginActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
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
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Hosts a single article page. Creation goes through newInstance so that the argument bundle
 * carries the entry map, category, layout and interstitial ad unit id.
 */
public class LibFeedFragment extends Fragment {

    private static final String TAG = LibFeedFragment.class.getName();
    final String mimeType = "text/html";
    /**
     * Bundle keys used by newInstance, onCreate and onSaveInstanceState, so arguments and saved
     * state share one layout.
     */
    private static final String ARG_FEED = "feed_entry";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_LAYOUT_VIEW = "layout_view";
    private static final String ARG_INT_ID = "int_id";
    private Menu mMenu;
    private String mClickedUrl;
    /**
     * Entry fields keyed by "code", "name", "title", "maintitle", "image", "media", "pubdate",
     * "link", "description", "encoding" and "position"; any of them may be missing and then read
     * as null.
     */
    private HashMap<String, String> mFeedEntry;
    private View mainView = null;
    private Button mAddCommentButton = null;
    private Dialog mCommentDialog;
    private EditText mCommentEdit = null;
    private boolean isCreated = false;
    /**
     * Default layout, replaced in onCreate only when the arguments contain ARG_LAYOUT_VIEW.
     */
    private int mLayoutView = R.layout.lib_fragment_feed;
    private WebViewClient client;
    /**
     * Reloaded from settings on every prepareFeed call, even after preparation is done;
     * onCreateOptionsMenu looks up the SHA-1 of the title in it to choose the comment icon.
     */
    HashMap<String, String> mCommentsList;
    private String mIntId = null;
    /**
     * These placeholder strings are overwritten in onCreate from the entry map whenever arguments
     * exist, and the map may return null for any of them.
     */
    private String mTitle = "title";
    private String mCode = "code";
    private String mName = "name";
    private String mMaintitle = "maintitle";
    /**
     * Stays empty unless prepareFeed finds a cached favicon; it is then a 16x16 img tag placed
     * before the source title in the subtitle line.
     */
    private String mFavIcon = "";
    private String mImage = "";
    private String mPubdate = "pubdate";
    private String mLink = "link";
    private String mMedia = "media";
    /**
     * Filled only when the media URL has a known extension; loadFeed shows it in place of mImage
     * whenever it is non-empty.
     */
    private String mMediaContent = "";
    private String mCategory = "category";
    private String mDescription = "description";
    private String mEncoding = "utf-8";
    private String mPosition = "position";
    private Context mContext;
    /**
     * Static, so every instance shares it; both the constructor and onCreate assign it.
     */
    private static Settings mSettings = null;
    private ScrollView mainScrollView;
    private WebView mFeedWebView;
    private InterstitialAd interstitialAd;
    private View dialog_title_view;
    boolean isYoutubeVideo = false;
    /**
     * Set to true when setMenuVisibility reports a visible menu; onResume only prepares the page
     * and loads ads once this is set.
     */
    boolean isVisible = false;
    FeedManager mFman;
    String youtube_video_url = null;
    /**
     * Message codes handled by msgHandler.
     */
    private static final int CLICK_ON_URL = 1;
    private static final int PREPARE_FEED = 2;
    private static final int LOAD_FEED = 3;
    private static final int LOAD_OVERLAY = 4;
    private static final int CLOSE_OVERLAY = 5;
    private static final int CLICK_ON_COMMENT = 6;
    private static final int LOAD_ADDS = 7;
    private PrettyTime mPTime;
    private Dialog mDialogOverlay;
    private Timer myTimer;
    /**
     * Makes prepareFeed rewrite the description and image only once per instance, even though
     * PREPARE_FEED arrives from both onResume and setMenuVisibility; a second pass would run its
     * transformations again on already-rewritten HTML.
     */
    private boolean mFeedPrepared = false;

    /**
     * Fragments need a public no-argument constructor so Android can recreate them. This one
     * copies the image loader and settings from FeedActivity.instance when it exists, and onCreate
     * replaces both anyway.
     */
    public LibFeedFragment() {
        if (FeedActivity.instance != null) {
            imageLoader = FeedActivity.instance.imageLoader;
            mSettings = FeedActivity.instance.mSettings;
        }
    }

    /**
     * The layout_view value chooses the layout inflated in onCreateView, and int_id is the
     * interstitial ad unit id used by loadAdsInt.
     */
    public static LibFeedFragment newInstance(String cat, HashMap<String, String> fEntry, String int_id, int layout_view) {
        LibFeedFragment fragment = new LibFeedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, cat);
        args.putSerializable(ARG_FEED, fEntry);
        args.putInt(ARG_LAYOUT_VIEW, layout_view);
        args.putString(ARG_INT_ID, int_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores only the entry map. Derived fields such as mTitle keep the values onCreate already
     * read from the arguments, because onCreate runs before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mFeedEntry = (HashMap<String, String>) savedInstanceState.getSerializable(ARG_FEED);
        }
    }

    /**
     * Writes the same four keys that newInstance puts into the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CATEGORY, mCategory);
        outState.putSerializable(ARG_FEED, mFeedEntry);
        outState.putInt(ARG_LAYOUT_VIEW, mLayoutView);
        outState.putString(ARG_INT_ID, mIntId);
    }

    /**
     * Unpacks the arguments into fields and builds the per-instance helpers. The page itself is
     * not built here; that waits for the visibility signal.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategory = getArguments().getString(ARG_CATEGORY);
            mFeedEntry = (HashMap<String, String>) getArguments().getSerializable(ARG_FEED);
            if (getArguments().containsKey(ARG_LAYOUT_VIEW)) {
                mLayoutView = getArguments().getInt(ARG_LAYOUT_VIEW);
            }
            if (getArguments().containsKey(ARG_INT_ID)) {
                mIntId = getArguments().getString(ARG_INT_ID);
            }
            // If arguments exist but carry no feed map, mFeedEntry is null and these lookups throw
            // NullPointerException.
            mCode = mFeedEntry.get("code");
            mName = mFeedEntry.get("name");
            mTitle = mFeedEntry.get("title");
            mMaintitle = mFeedEntry.get("maintitle");
            mImage = mFeedEntry.get("image");
            mMedia = mFeedEntry.get("media");
            // Trimmed so that the extension lookup and the empty check in prepareFeed do not see
            // surrounding whitespace.
            if (mMedia != null)
                mMedia = mMedia.trim();
            mPubdate = mFeedEntry.get("pubdate");
            mLink = mFeedEntry.get("link");
            mDescription = mFeedEntry.get("description");
            // Later written into the XML prolog that loadFeed puts in front of the page.
            mEncoding = mFeedEntry.get("encoding");
            mPosition = mFeedEntry.get("position");
            if (mTitle != null) {
                // Turns "&;" back into "&" and drops "amp;;"; for example "Tom &; Jerry" becomes
                // "Tom & Jerry". The description gets the same treatment below.
                mTitle = mTitle.replace("&;", "&").replace("amp;;", "");
            }
            if (mDescription != null) {
                mDescription = mDescription.replace("&;", "&").replace("amp;;", "");
            }
        }
        mContext = getActivity();
        imageLoader = ImageLoader.getInstance(getActivity());
        mSettings = Settings.getInstance(getActivity());
        // Starts as the article link; the WebViewClient replaces it with each intercepted URL
        // before CLICK_ON_URL is handled.
        mClickedUrl = mLink;
        mFman = new FeedManager(mContext);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Preparation is posted to msgHandler rather than run directly, so it runs after onResume
     * returns, and PREPARE_FEED is handled before LOAD_ADDS.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible) {
            msgHandler.sendEmptyMessage(PREPARE_FEED);
            msgHandler.sendEmptyMessage(LOAD_ADDS);
        }
    }

    /**
     * Inflates the chosen layout and turns on the action bar's up arrow. It sets isCreated so that
     * setMenuVisibility may start preparing the page, and creates the PrettyTime used for comment
     * timestamps.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(mLayoutView, container, false);
        // The cast assumes the host is an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mainScrollView = (ScrollView) mainView.findViewById(R.id.mainScrollView);
        dialog_title_view = inflater.inflate(R.layout.dialog_custom_title, null);
        isCreated = true;
        mPTime = new PrettyTime();
        return mainView;
    }
    AdView mAdView;

    /**
     * Layouts without an adView element skip the banner. The request registers one test device id
     * with the ad library.
     */
    public void loadAdsBanner() {
        mAdView = (AdView) mainView.findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("2D08533C66BCFB84032D5431B167DB69").build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Does nothing unless settings allow interstitials and an ad unit id was passed to
     * newInstance. The listener shows the ad as soon as it finishes loading.
     */
    public void loadAdsInt() {
        if (mSettings.shouldShowInterstitialAds()) {
            if (mIntId != null) {
                String ID = mIntId;
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(ID);

                // Register the AdListener.
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
                    }
                });
                AdRequest adRequest_int = new AdRequest.Builder().build();
                // Start loading the interstitial ad in the background.
                interstitialAd.loadAd(adRequest_int);
            }
        }
    }

    /**
     * Maps the four AdRequest error codes to short labels; any other code returns the empty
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
     * Runs on the main thread from msgHandler. prepareFeed must come first because loadFeed only
     * concatenates the fields it rewrites. The read notification is put at the front of the main
     * handler's queue, carrying the feed name, title and list position, so the list can mark the
     * entry before later messages run.
     */
    public void loadCombine() {
        prepareFeed();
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
        loadFeed();
    }


    /**
     * Dismisses the overlay so the dialog does not outlive the visible page, and pauses the
     * WebView through reflection. The timer is cancelled so the overlay task stops firing in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDialogOverlay != null && mDialogOverlay.isShowing()) {
            mDialogOverlay.dismiss();
        }
        // Every failure is swallowed, including the NullPointerException raised when loadFeed has
        // not yet assigned mFeedWebView.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mFeedWebView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        } catch (NullPointerException npe) {
        }
        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes a still-open overlay before the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (mDialogOverlay != null && mDialogOverlay.isShowing()) {
            mDialogOverlay.dismiss();
        }
        super.onDetach();
    }

    /**
     * Turns the raw entry fields into HTML snippets for loadFeed. The "videos" category becomes an
     * embedded player. Other categories get a favicon, a description with layout tags removed, and
     * one header image. Any media URL becomes an audio or video element. After the first run,
     * mFeedPrepared makes later calls return early.
     */
    void prepareFeed() {

        mCommentsList = mSettings.getCommentList();
        if (mFeedPrepared) {
            return;
        }
        youtube_video_url = null;

        // Guarantees a non-null description, so the category test below depends only on mCategory.
        if (mDescription == null) {
            mDescription = "...";
        }
        String url_hash = null;
        // The SHA-1 of the article link serves as the image cache key at image_locale; it stays
        // null when the link is empty.
        if (mLink != null && !mLink.equals("")) {
            url_hash = Utils.getSHA1(mLink);
        }
        if (mCategory != null && mDescription != null) {
            String videoId = "";
            // Three cases for videos. If the description mentions youtube, the id comes from its
            // links. Otherwise, if the link itself is a watch URL, the id comes from the link.
            // Otherwise the description's first link is embedded as is.
            if (mCategory.equalsIgnoreCase("videos")) {
                if (mDescription.contains("youtube")) {
                    isYoutubeVideo = true;
                    Document doc = Jsoup.parse(mDescription);
                    Elements links = doc.select("a[href]");
                    // Each watch link has its prefix stripped; the loop stops only at a link that
                    // has an "&". For example, a watch link ending in v=abc123&t=5 leaves
                    // "abc123&t=5", which the split cuts to "abc123". A link without "&" is kept
                    // but may be overwritten by a later match. If nothing matches, the id stays
                    // empty.
                    for (Element link : links) {
                        String href = link.attr("abs:href");
                        if (href.contains("http://www.youtube.com/watch?v")) {
                            videoId = href.replace("http://www.youtube.com/watch?v=", "");
                            int query = videoId.indexOf("&");
                            if (query != -1) {
                                videoId = videoId.split("&")[0];
                                break;
                            }
                        }
                    }
                    // mImage is cleared so that only the player iframe appears above the
                    // description.
                    youtube_video_url = "http://www.youtube.com/embed/" + videoId;
                    mImage = "";
                    mDescription = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 385;" +
                            "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" frameborder=\"0\" " +
                            "allowfullscreen " +
                            "  controls=\"controls\"" +
                            " preload=\"metadata\" onclick=\"this.play()\">\n" +
                            "</iframe>\n";
                } else {
                    // Same id extraction as above, applied to the article link instead of the
                    // description.
                    if (mLink.contains("youtube") && mLink.contains("http://www.youtube.com/watch?v")) {
                        videoId = mLink.replace("http://www.youtube.com/watch?v=", "");
                        int query = videoId.indexOf("&");
                        if (query != -1) {
                            videoId = videoId.split("&")[0];
                        }
                            youtube_video_url = "http://www.youtube.com/embed/" + videoId;
                            mImage = "";
                            mDescription = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 385;" +
                                    "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" frameborder=\"0\" " +
                                    "allowfullscreen " +
                                    "  controls=\"controls\"" +
                                    " preload=\"metadata\" onclick=\"this.play()\">\n" +
                                    "</iframe>\n";
                    } else {
                        // Jsoup.parse is given no base URI here, so abs:href can only return the
                        // href of links that are already absolute.
                        Document doc = Jsoup.parse(mDescription);
                        Elements links = doc.select("a[href]");
                        String video_link = "";
                        for (Element link : links) {
                            video_link = link.attr("abs:href");
                            // Only the first link is used; with no links, video_link stays empty
                            // and the iframe gets just the "?fs=0" query.
                            break;
                        }

                        mDescription = "<iframe style=\"border: 0; width: 100%; height: 300;" +
                                "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + video_link + "?fs=0\" frameborder=\"0\" " +
                                "allowfullscreen  " +
                                " controls=\"controls\" preload=\"none\" onclick=\"this.play()\">\n" +
                                "</iframe>\n";
                    }
                }
            } else {
                String fav_icon = imageLoader.getCacheImageFromHash(Utils.getSHA1(Utils.getFaviconUrl(mLink)));
                if (fav_icon != null) {
                    mFavIcon = "<img src=\"file://" + fav_icon + "\" class=\"img_fav\" height=\"16\" width=\"16\">";
                }

                // Inline images are kept only if the description contains "<img " and "src=" and
                // does not contain "thumb" anywhere.
                boolean imageInDesc = false;
                if (mDescription != null) {
                    if (mDescription.contains("<img ")) {
                        if (!mDescription.contains("thumb")) {
                            if (mDescription.contains("src=")) {
                                imageInDesc = true;
                            }
                        }
                    }
                }

                // Each pattern removes opening and closing tags but keeps their content; for
                // example "<td class=x>Hi</td>" becomes "Hi". The match is on the tag-name prefix,
                // so the th pattern also removes tags like "<thead>".
                mDescription = mDescription.replaceAll("[<](/)?table[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?tbody[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?tr[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?th[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?td[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?div[^>]*[>]", "");
                mDescription = mDescription.replaceAll("[<](/)?font[^>]*[>]", "");

                // Inline images are shown only when online; mImage is then cleared so the article
                // does not show two pictures.
                if (imageInDesc && Utils.isConnected(mContext)) {
                    mImage = "";
                } else {
                    // With inline images removed, the header image is chosen below; this lookup
                    // sits inside the else branch, so it is skipped whenever inline images are
                    // kept.
                    mDescription = mDescription.replaceAll("[<](/)?img[^>]*[>]", "");

                String image_locale = null;
                image_locale = imageLoader.getCacheImageFromHash(url_hash);
                if (image_locale != null) {
                    image_locale = "file://" + image_locale;
                }
                String image_page = null;
                if (image_locale != null) {
                    image_page = image_locale;
                } else {
                    if (mImage == null) {
                        mImage = "";
                    }
                    if (mImage.contains("png") || mImage.contains("jpeg") || mImage.contains("jpg")) {
                        image_page = mImage;
                    }
                }
                // Otherwise mImage keeps its previous text, which loadFeed inserts as is.
                if (image_page != null) {
                    mImage = "<img src=\"" + image_page + "\" class=\"img_main\">";
                }
                }
            }
        }

        // Media is handled for every category. A known extension builds an audio or video tag, and
        // a dailymotion URL replaces the description with an embed.
        if (mMedia != null && !mMedia.equals("")) {
            String extension = Utils.getExtension(mMedia);
            if (extension != null && Config.MIME_MEDIA_TYPE.containsKey(extension)) {
                mMediaContent = "";
                String genre = "audio";
                String size = "";
                String poster = "";
                String src_alt = "";
                String type = Config.MIME_MEDIA_TYPE.get(extension);
                // Video types get a fixed 320-pixel height and full width; everything else stays
                // an audio element.
                if (type.contains("video")) {
                    genre = "video";
                    size = " width=\"100%\" height=\"320\" ";
                    poster = " poster=\"" + mMedia.replace("." + extension, ".png\" ");
                    if (extension.equals("mp4")) {
                        // For mp4, two extra sources with the same base name are added; for
                        // example ".../clip.mp4" also offers ".../clip.webm" and ".../clip.ogv".
                        src_alt += "<source src=\"" + mMedia.replace("." + extension, ".webm") + "\" type=\"video/webm; codecs=\"vp8, vorbis\"\" >";
                        src_alt += "<source src=\"" + mMedia.replace("." + extension, ".ogv") + "\" type=\"video/ogg; codecs=\"theora, vorbis\"\" >";
                    }
                    poster = "";
                }
                // For an mp3 this yields a centered audio element with id "audio", controls,
                // preload none and a single source of the mapped MIME type.
                mMediaContent += "<center><" + genre + " id=\"" + genre + "\" " + poster + " " + size + " controls=\"controls\" preload=\"none\" >";
                mMediaContent += "<source src=\"" + mMedia + "\" type=\"" + type + "\" >";
                mMediaContent += src_alt;
                mMediaContent += "</" + genre + "></center><br>";
            } else if (mMedia.contains("dailymotion.com")) {
                // The value Utils.getFileFromImgUrl returns for the media URL is used as the video
                // id; the description is replaced only when it is non-empty.
                String video_id = Utils.getFileFromImgUrl(mMedia);
                if (video_id != null && !video_id.equals("")) {
                    mDescription = getHTMLDailyMotion(video_id);
                }
            }
        }
        // Guarantees loadFeed a non-null description before the entry is marked as prepared.
        if (mDescription == null) mDescription = "";
        mFeedPrepared = true;
    }

    /**
     * Builds an iframe for the given video id with fullscreen disabled through the fs=0 query.
     */
    private String getHTMLDailyMotion(String videoId) {
        String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 300;" +
                "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.dailymotion.com/embed/video/" +
                videoId + "?fs=0\" frameborder=\"0\"" +
                " allowfullscreen autobuffer controls onclick=\"this.play()\">\n" +
                "</iframe>\n";
        return html;
    }

    /**
     * Treated as the signal that this page is now shown. Before onCreateView has run, only
     * isVisible is recorded, and onResume starts preparation later.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            isVisible = true;
            if (isCreated) {
                msgHandler.sendEmptyMessage(PREPARE_FEED);
            }
        }
    }

    /**
     * The save icon reflects the saved state in settings. The comment icon turns green when the
     * title hash is in the comment list; if prepareFeed has not run yet, the list is null and the
     * icon stays unchanged.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        boolean isTagged = mSettings.isFeedSaved(mCode, mName, mTitle);
        MenuItem tagMenuItem = mMenu.findItem(R.id.action_save);
        if (isTagged) {
            tagMenuItem.setIcon(R.drawable.ic_action_tagged_n);
        } else {
            tagMenuItem.setIcon(R.drawable.ic_action_tags_dark);
        }
        String title_hash = Utils.getSHA1(mTitle);
        if (title_hash != null && !title_hash.equals("")) {
            if (mCommentsList != null) {
                MenuItem comMenuItem = mMenu.findItem(R.id.action_comment);
                if (mCommentsList.containsKey(title_hash)) {
                    comMenuItem.setIcon(R.drawable.ic_comment_green);
                }
            }

        }

    }

    /**
     * Share and comment return true right away. The save action toggles the saved flag, and a
     * non-zero return from markFeedAsSaved is taken as success.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_share:
                share();
                return true;
            case R.id.action_comment:
                showCommentDialog();
                return true;
            case R.id.action_save:
                boolean isTagged = mSettings.isFeedSaved(mCode, mName, mTitle);
                long ret = mSettings.markFeedAsSaved(mCode, mName, mTitle, !isTagged);
                // After a change, the main handler is asked to refresh the list for this feed and
                // category. The saved state is then read again, so the toast and icon match what
                // was actually stored.
                if (ret != 0) {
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
                    isTagged = mSettings.isFeedSaved(mCode, mName, mTitle);
                    String msg;
                    MenuItem tagMenuItem = mMenu.findItem(R.id.action_save);
                    if (isTagged) {
                        msg = getActivity().getString(R.string.feed_saved);
                        tagMenuItem.setIcon(R.drawable.ic_action_tagged_n);
                    } else {
                        msg = getActivity().getString(R.string.feed_unsaved);
                        tagMenuItem.setIcon(R.drawable.ic_action_tags_dark);
                    }
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
        return false;
    }


    private void share() {
        Utils.share(mContext, mTitle, mLink);
    }

    /**
     * Builds the complete HTML page from the fields prepareFeed produced and loads it into the
     * WebView. It also installs the link interception and the add-comment button.
     */
    private void loadFeed() {
        // A missing date becomes empty. A parsable one is reformatted as weekday abbreviation,
        // day.month.year and 24-hour time in English; an unparsable one is shown as received.
        mPubdate = mPubdate != null ? mPubdate : "";
        if (!mPubdate.equals("")) {
            Date odate = DateParser.parseDate(mPubdate);
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            if (odate != null) {
                mPubdate = sdfDateTime.format(odate);
            }
        }

        // The XML prolog carries the entry's declared encoding, while the data itself is always
        // handed to the WebView as utf-8.
        String xml_head = "<?xml version=\"1.0\" encoding=\"" + mEncoding + "\" ?>";

        // Every navigation is intercepted and returning true keeps the WebView on the generated
        // page. The comments button's href is reported with a trailing slash, which is the form
        // compared here.
        client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("http://comment/")) {
                    msgHandler.sendEmptyMessage(CLICK_ON_COMMENT);
                } else {
                    // The URL is stored before the message is sent, because the CLICK_ON_URL
                    // handler reads mClickedUrl rather than the message.
                    mClickedUrl = url;
                    msgHandler.sendEmptyMessage(CLICK_ON_URL);
                }
                return true;
            }
        };
        // Two centered buttons: one opens the comment list through the intercepted comment URL,
        // the other opens the article link.
        String web_button = "<br><div class=\"content\">" +
                "<a class=\"box\" href=\"http://comment\" >" + getActivity().getString(R.string.comments) + "</a>" +
                "&nbsp;&nbsp;&nbsp;<a class=\"box\" href=\"" + mLink + "\" target=\"_blank\">" + getActivity().getString(R.string.open_page) + "</a>" +
                "</div>";
        // The fonts come from the app's assets. appendText replaces the content of the empty
        // comments div at the bottom, and updateCommentList calls it. The media element, when
        // present, takes the header image's place.
        String body = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1\" />" +
                "<style type=\"text/css\">" +
                "@font-face {font-family: \"myFont\"; src:url('file:///android_asset/fonts/Light.ttf')}" +
                "@font-face {font-family: \"myFontBold\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                ".note {font-size: 9px;font-weight:normal;}" +
                "body{margin: 4px; text-align:justify; font-family:myFont; font-size:18px; color: #4b4b4b; padding: 13px; }" +
                "hr{height:1px; dashed:#000;border: 0;background: #63C;background-image: -webkit-linear-gradient(left, #f6f6f6, #707070, #f6f6f6);}" +
                "a:link {color: #f66835;text-decoration: none;}" +
                "a:visited {color: #ababab;text-decoration: none;}" +
                "a:active {color: #ababab;text-decoration: none;}" +
                "a:hover {color: #ababab;text-decoration: none;}" +
                "p {margin: 5px 0px 5px 0px;}" +
                ".title {display: block;font-size: 18px;font-weight:bold;font-family:myFontBold;margin: 0;color: #4b4b4b;}" +
                ".sub-title{display: block;font-size: 11px; font-family:myFont;margin-bottom: 11px;color: #505050;}" +
                ".img_main {display: block;margin-left: auto;margin-right: auto; padding: 0 10px 10px 0;width: 98%;}" +
                ".img_fav {margin-left: 0;margin-right: 5px; padding: 0; vertical-align:middle; }" +
                ".desc {margin-bottom: 10px;}" +
                ".desc img {display: block;margin-left: auto;margin-right: auto; padding: 0 10px 10px 0;width: 98%;}" +
                ".comments {display: block;width: 98%;}" +
                ".comments_box {padding: 5px;background:#fafafa;width: 99%; position: relative; display: block;}" +
                ".box{border-radius: 4px;-webkit-border-radius: 4px;display:box; white-space:nowrap;font-size: 14px; font-weight: normal; " +
                "color: #ababab; padding:4px;font-family:myFont;width: 200px; background-color: #f4f4f4;text-align: center;  " +
                "height: 20px; padding-top: 15px;padding-bottom: 15px;border: 1px solid #f4f4f4;padding-left: 20px;padding-right: 20px;margin-left: auto;margin-right: auto;}" +
                ".content{text-align: center; height: 40px; width: 300px;margin-left: auto;margin-right: auto;display: block; margin-bottom: 40px;display: block;}" +
                "a.box:link{color: #ababab;text-decoration: none;" +
                " }" +
                "dl {font-size: 11px;margin-bottom:30px;}" +
                "dt {float: left;font-size: 12px;display: block;color: #595959; background:#f2f2f2;padding:6px;width: 95%;}" +
                "dd {float: left;margin-left:1px;margin-bottom:20px; padding:6px;display: block; background:#f5f5f5;width: 95%;}" +
                "</style>" +
                "<script type=\"text/javascript\">" +
                "function appendText(extraStr) {" +
                "document.getElementById(\"comments\").innerHTML = extraStr;" +
                "} " +
                " </script>" +
                "</head><body> <a href=\"" + mLink + "\" target=\"_blank\"><br><div class=\"title\">" + mTitle + "</div></a>" +
                "<hr>" +
                "<div class=\"sub-title\">" + mFavIcon + mMaintitle + " | " + mPubdate + "</div>" +
                (mMediaContent.equals("") ? mImage : mMediaContent) + "<br>" +
                "<div class=\"desc\">" + mDescription + "<br><br></div>" +
                web_button +
                "<div class=\"comments\" id=\"comments\"> </div>" +
                "<br>" +
                "</body>" +
                "</html>";

        mFeedWebView = (WebView) mainView.findViewById(R.id.feedWebView);
        mFeedWebView.setWebViewClient(client);
        mFeedWebView.setWebChromeClient(new WebChromeClient());
        mFeedWebView.getSettings().setAllowFileAccess(true);
        mFeedWebView.setVerticalScrollBarEnabled(true);
        mFeedWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
        mFeedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings s = mFeedWebView.getSettings();
        s.setBuiltInZoomControls(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mFeedWebView.setBackgroundColor(Color.parseColor("#ffffff"));
        mFeedWebView.setHorizontalScrollBarEnabled(false);
        // With a null base URL, relative links in the description have nothing to resolve against.
        mFeedWebView.loadDataWithBaseURL(null, xml_head + body, "text/html", "utf-8", null);

        // Move events are consumed so the WebView does not act on drags, while taps still reach
        // the links.
        mFeedWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // loadFeed runs on every PREPARE_FEED, so this listener is set again each time.
        mAddCommentButton = (Button) mainView.findViewById(R.id.buttonAddComment);
        mAddCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
    }

    /**
     * Builds a new comment dialog on each call. Send posts only non-empty text, and Cancel just
     * closes the dialog.
     */
    private void showCommentDialog() {
        mCommentDialog = new Dialog(mContext);
        mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommentDialog.setContentView(R.layout.comment_dialog);
        mCommentDialog.setTitle(getString(R.string.edit_comment));
        mCommentDialog.setCancelable(true);
        TextView mTitleText = (TextView) mCommentDialog.findViewById(R.id.dialog_title);
        mTitleText.setText(getString(R.string.edit_comment));
        Button submitButton = (Button) mCommentDialog.findViewById(R.id.buttonSend);
        // if button is clicked, close the custom dialog
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit field is kept in a field because onActivityResult reads the same text
                // again after a login detour.
                mCommentEdit = (EditText) mCommentDialog.findViewById(R.id.editTextComment);
                final String comment = mCommentEdit.getText().toString();
                // getText().toString() is never null, so this reduces to "not empty"; an empty
                // comment leaves the dialog open.
                if (comment == null || !comment.equals("")) {
                    postComment(comment);
                    mCommentDialog.dismiss();
                }
            }
        });
        Button cancelButton = (Button) mCommentDialog.findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentDialog.dismiss();
            }
        });
        mCommentDialog.show();
    }

    /**
     * The text is first passed through StringHelper.escapeSQL. Without a stored email,
     * LoginActivity is started with login_for_comment set, and onActivityResult posts the comment
     * on return. With an email, the comment is posted under "firstname lastname".
     */
    private void postComment(String comment) {
        if (comment == null || !comment.equals("")) {
            comment = StringHelper.escapeSQL(comment);
            String user_email = mSettings.getUserEmail();
            String firstname = mSettings.getUserFirstname();
            String lastname = mSettings.getUserLastname();
            if (user_email == null || user_email.equals("")) {
                // not logged in: ask for login first
                Bundle args = new Bundle();
                args.putString("code", Config.LOCAL_CODE);
                args.putString("category", "");
                args.putBoolean("login_for_comment", true);
                Intent intent = new Intent();
                intent.putExtras(args);
                intent.setClass(mContext, LoginActivity.class);
                startActivityForResult(intent, Messages.MSG_RESULT_LOGIN_FOR_COMMENT);
            } else {
                //post comment with login
                String name = firstname + " " + lastname;
                PostCommentAsync formPoster = new PostCommentAsync(user_email, name, mCategory, mTitle, comment);
                formPoster.execute();
            }

        }
    }

    /**
     * Runs FeedManager.pullAllComments off the main thread. Afterwards it asks the main handler to
     * refresh the list for this feed and category.
     */
    @SuppressLint("NewApi")
    private void pullAllComments() {
        AsyncTask<String, Integer, Integer> commentPuller = new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... arg0) {
                mFman.pullAllComments();
                return null;
            }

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
        // From API 11 the default AsyncTask executor is serial, so the thread pool lets this run
        // alongside the other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            commentPuller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            commentPuller.execute();
        }
    }


    /**
     * Renders comments as a definition list: a dt with the name and relative time, and a dd with
     * the text for each entry. A null or empty list gives a single "no comment" line. The HTML is
     * injected by calling the page's appendText through a javascript: URL.
     */
    private void updateCommentList(ArrayList<LinkedTreeMap<String, String>> commentsList) {
        String comments = "";
        if (commentsList != null) {
            for (LinkedTreeMap<String, String> entry : commentsList) {
                String name = entry.get("name");
                String comm = entry.get("comment");
                String created = entry.get("created");
                if (created != null && !created.equals("")) {
                    Date odate = DateParser.parseDate(created);
                    // Shows the comment's age relative to now through PrettyTime instead of the
                    // raw timestamp.
                    created = mPTime.format(odate);
                }
                created = created != null ? created : "";
                // The markup here uses single-quoted attributes because the whole string becomes a
                // double-quoted JavaScript argument; a double quote would end it.
                comments += "<dt><b>" + escapeCommentText(name) + "</b> &bull; <span style='font-size: 10px !important;'> " + escapeCommentText(created) + "</span></dt>";
                comments += "<dd>" + escapeCommentText(comm) + " </dd>";
            }
        }

        if (commentsList == null || commentsList.isEmpty()) {
            comments += "<dt style='text-align:center;'> <b>  &bull; " + mContext.getString(R.string.no_comment) + "</b></dt>";
        }
        comments = "<dl>" + comments + "</dl><br><br>";
        // Every field is passed through escapeCommentText, so the text cannot close the
        // double-quoted string literal in this call.
        String call = "javascript:appendText(\"" + comments + "\")";
        mFeedWebView.loadUrl(call);
    }

    /**
     * Null becomes empty. HTML entities escape quotes and angle brackets. Backslash, percent, CR
     * and LF become numeric entities so they can neither break the JavaScript string nor be
     * percent-decoded in the javascript: URL. For example, 50% becomes 50&#37;.
     */
    private static String escapeCommentText(String text) {
        if (text == null) {
            return "";
        }
        return Entities.escape(text)
                .replace("\\", "&#92;")
                .replace("%", "&#37;")
                .replace("\r", "&#13;")
                .replace("\n", "&#10;");
    }

    /**
     * Makes the comment area visible and starts loading the comments for this category and title.
     */
    private void showComment() {
        View content = mainView.findViewById(R.id.CommentContent);
        content.setVisibility(View.VISIBLE);
        PullCommentsAsync commentPuller = new PullCommentsAsync(mCategory, mTitle);
        commentPuller.execute();
    }

    /**
     * resultCode 4000 is taken as a successful login for comment; requestCode is not checked. It
     * reposts the text still held by mCommentEdit, which is set only after Send was pressed in the
     * comment dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 4000) {
            String comment = mCommentEdit.getText().toString();
            if (comment == null || !comment.equals("")) {
                String user_email = mSettings.getUserEmail();
                String firstname = mSettings.getUserFirstname();
                String lastname = mSettings.getUserLastname();
                if (user_email != null && !user_email.equals("")) {
                    //post comment with login
                    String name = firstname + " " + lastname;
                    PostCommentAsync formPoster = new PostCommentAsync(user_email, name, mCategory, mTitle, comment);
                    formPoster.execute();
                }
            }

        }
    }


    /**
     * Sends one comment in the background and handles the response on the main thread. mResp is
     * written in doInBackground and read only in onPostExecute.
     */
    private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {
        HashMap<String, Object> mResp;
        String mPEmail;
        String mPName;
        String mPChannel;
        String mPArticle;
        String mPComment;

        public PostCommentAsync(String email, String name, String channel, String article, String comment) {
            mPEmail = email;
            mPName = name;
            mPChannel = channel;
            mPArticle = article;
            mPComment = comment;
        }

        @Override
        protected void onPreExecute() {
            Utils.showProgessDialog(mContext, "", mContext.getString(R.string.please_wait));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Utils.hideProgessDialog();
            // The edit field is cleared whatever the server replied.
            mCommentEdit.setText("");
            if (mResp != null && !mResp.isEmpty()) {
                if (mResp.containsKey("RESP")) {
                    // A server "OK" marks the article as saved, and the save icon follows the
                    // result; -1 from markFeedAsSaved counts as not saved.
                    if (((String) mResp.get("RESP")).equals("OK")) {
                        long ret = mSettings.markFeedAsSaved(mCode, mName, mTitle, true);
                        String msg;
                        MenuItem tagMenuItem = mMenu.findItem(R.id.action_save);
                        if (ret != -1) {
                            msg = mContext.getString(R.string.feed_saved);
                            tagMenuItem.setIcon(R.drawable.ic_action_tagged_n);
                        } else {
                            msg = mContext.getString(R.string.feed_unsaved);
                            tagMenuItem.setIcon(R.drawable.ic_action_tags_dark);
                        }
                    }
                    // The response may already include the refreshed comments; a COMMENTS value of
                    // another type is ignored through the caught ClassCastException.
                    if (mResp.containsKey("COMMENTS")) {
                        ArrayList<LinkedTreeMap<String, String>> comments = null;
                        try {
                            comments = (ArrayList<LinkedTreeMap<String, String>>) mResp.get("COMMENTS");
                            if (comments != null)
                                updateCommentList(comments);
                        } catch (ClassCastException cce) {
                        }
                    }
                }
            }
            // Every post, failed or not, is followed by a full comment sync and a list refresh.
            pullAllComments();
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            mResp = mFman.postComment(mPEmail, mPName, mPChannel, mPArticle, mPComment);
            return null;
        }
    }

    /**
     * Fetches comments for one channel and article, then renders them into the page.
     */
    private class PullCommentsAsync extends AsyncTask<String, Integer, Integer> {
        LinkedTreeMap<?, ?> mResp;
        String mChannel;
        String mArticle;

        public PullCommentsAsync(String channel, String article) {
            mChannel = channel;
            mArticle = article;
        }

        @Override
        protected void onPreExecute() {
            Utils.showProgessDialog(mContext, "", mContext.getString(R.string.please_wait));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Utils.hideProgessDialog();
            if (mResp != null && !mResp.isEmpty()) {
                if (mResp.containsKey("COMMENTS")) {
                    ArrayList<LinkedTreeMap<String, String>> comments = null;
                    try {
                        // If the cast fails, comments stays null and updateCommentList shows the
                        // "no comment" line.
                        comments = (ArrayList<LinkedTreeMap<String, String>>) mResp.get("COMMENTS");
                    } catch (ClassCastException cce) {
                    }
                    updateCommentList(comments);
                }
            }

            // Scrolls to the bottom so the freshly shown comment area is in view, even if the
            // request returned nothing.
            mainScrollView.fullScroll(View.FOCUS_DOWN);
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            mResp = mFman.pullComments(mChannel, mArticle);
            return null;
        }
    }

    /**
     * Does the preparation and read marking of loadCombine in the background, but notifies the
     * category's channel handler instead of the main handler. The page is built only if the
     * fragment is still attached when the task finishes.
     */
    private class loadFeedAsync extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            prepareFeed();
            mSettings.markFeedAsReaded(mCode, mCategory, mName, mTitle, true);
            Handler currentHandler = Settings.getChannelHandler(mCategory);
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
            return null;
        }

        protected void onPostExecute(Integer result) {
            if (isAdded()) {
                loadFeed();
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Runs on the Timer's own thread; it closes the overlay and clears the settings flag so
     * LOAD_OVERLAY stops showing it.
     */
    class MyContinueTimerTask extends TimerTask {
        @Override
        public void run() {
            mDialogOverlay.dismiss();
            mSettings.setShowWebPagerOverlay(false);
        }
    }

    /**
     * Keeps at most one overlay and one timer: both are torn down before new ones are created. A
     * tap anywhere on the translucent layout dismisses it and turns the overlay setting off.
     */
    private void showOverLay() {
        if (isAdded()) {
            if (myTimer != null) {
                myTimer.cancel();
            }
            if (mDialogOverlay != null && mDialogOverlay.isShowing()) {
                mDialogOverlay.dismiss();
            }
            MyContinueTimerTask contBtnTimer = new MyContinueTimerTask();
            myTimer = new Timer();
            // The first run comes after 1000 ms, then every 180000 ms (1000*60*3), until onPause
            // or the next showOverLay cancels the timer.
            myTimer.schedule(contBtnTimer, 1000, 1000 * 60 * 3);

            mDialogOverlay = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            mDialogOverlay.setContentView(R.layout.web_overlay_view);
            RelativeLayout layout = (RelativeLayout) mDialogOverlay.findViewById(R.id.overlayLayout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mDialogOverlay.dismiss();
                    mSettings.setShowWebPagerOverlay(false);
                }
            });
            // The dialog is shown only while an activity is still attached.
            if (getActivity() != null) {
                mDialogOverlay.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_fade;
                mDialogOverlay.show();
            }
        }
    }

    /**
     * Runs all page work on the thread that created the fragment. Callbacks from the
     * WebViewClient, onResume and setMenuVisibility post here instead of acting directly.
     */
    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens the clicked URL in FeedWebActivity, passing the category and article title
                // along.
                case CLICK_ON_URL: {
                    Bundle b = new Bundle();
                    b.putString("category", mCategory);
                    b.putString("url", mClickedUrl);
                    b.putString("title", mTitle);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FeedWebActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                }
                case PREPARE_FEED: {
                    loadCombine();
                    // The overlay check waits one second after the page is built, so it appears
                    // over the loaded article.
                    msgHandler.sendEmptyMessageDelayed(LOAD_OVERLAY, 1000);
                    break;
                }
                case LOAD_FEED: {

                    loadFeed();
                    break;
                }
                case LOAD_OVERLAY: {
                    // The overlay appears only while the settings flag allows it; dismissing it
                    // clears that flag.
                    if (mSettings.shouldShowWebPagerOverlay()) {
                        showOverLay();
                    }
                    break;
                }
                case CLOSE_OVERLAY: {
                    if (mDialogOverlay != null) {
                        mDialogOverlay.dismiss();
                    }
                    break;
                }
                case CLICK_ON_COMMENT: {
                    showComment();
                    break;
                }
                case LOAD_ADDS: {
                    loadAdsBanner();
                    loadAdsInt();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Hands an image URL and its hash to the image loader on a background thread.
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

    /**
     * Assigned in the constructor from FeedActivity and again in onCreate; prepareFeed uses it to
     * look up cached favicon and article images by hash.
     */
    ImageLoader imageLoader;

}
