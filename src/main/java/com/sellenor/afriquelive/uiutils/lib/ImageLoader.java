/*
 * Loads, caches and shows article images and site favicons for a news feed. Bitmaps are kept in a
 * memory map keyed by hash strings, written as PNG files under two cache directories, and tracked
 * in static lists of used and rejected image hashes, so every instance shares them. An image URL
 * is either probed directly or found by scraping the article page with Jsoup: Open Graph tags,
 * then Twitter tags, then body images chosen by size or by how closely the file name matches the
 * title. Three loader threads each take PhotoToLoad items from their own queue and hand them to a
 * background task. That task fetches the bitmap and posts it only to a view whose tag still
 * matches. init must run first because it sets up the directories, settings, lists and fonts that
 * every fetch uses.
 */
package com.sellenor.afriquelive.uiutils.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Cache;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.RoundedTransformation;
import com.sellenor.afriquelive.uiutils.ScalingUtilities;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.DiceCoefficientStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Used as a singleton through getInstance, although the constructor is public and each direct
 * construction runs init again on the shared static state.
 */
public class ImageLoader {
    private static final String TAG = "com.sellenor.afriquelive.uiutils.lib.ImageLoader";
    /**
     * Set by the first getInstance call and returned to every later caller.
     */
    private static ImageLoader instance = null;
    /**
     * Directory for images fetched by getBitmap and getFavIcon; static, so a directory that still
     * exists is reused by later instances.
     */
    private static File cacheDir;
    /**
     * Directory for article images written by getBitmapFromArticle and
     * decodeAndSaveBitmapFromSource; when external storage is mounted it names the same folder as
     * cacheDir.
     */
    private static File cacheDirInstar;
    Settings mSettings = null;
    /**
     * Memory cache shared with DeepImageLoader; keys are hashes of an image URL, of an article
     * title (read in DisplayImageFromActicle) or a PhotoToLoad's urlHash.
     */
    private static ConcurrentHashMap<String, Bitmap> cache = DeepImageLoader.getCache();
    private static ConcurrentHashMap<String, String> articlesImageCache = DeepImageLoader
            .getArticleImageCache();
    /**
     * Hashes of images already saved or already chosen for an article; the HTML scanners skip any
     * candidate whose hash is here, so an image picked once is not offered again.
     */
    private static List<String> cacheFiles = null;
    /**
     * Hashes of image URLs that failed a probe or the declared-size check; later scans skip them
     * for every article.
     */
    private static List<String> cacheRejectedFiles = null;
    /**
     * Article URLs whose feed task ended without a bitmap; only appended to.
     */
    private static List<String> cacheArtcleWithNoImage = null;
    /**
     * Maps the key Utils.getFaviconUrl gives for an article URL to the absolute icon link found in
     * that page's head; filled as a side effect of each HTML scan.
     */
    private static Map<String, String> cacheFavIcon = null;
    /**
     * One transformation object used for Picasso loads and for bitmaps passed to
     * setImageBitmapWithFade, so every rounded image shares its settings.
     */
    static RoundedTransformation mRoundedCornersTransformation = new RoundedTransformation(
            5, 10);
    /**
     * Both typefaces are static and reloaded by every init; tf is the one applied to feed titles.
     */
    private static Typeface tf_bold = null;
    private static Typeface tf = null;
    /**
     * Compared against 1184 in showFeedHolderViewWithNoImage to tighten line spacing on shorter
     * screens.
     */
    private int SCREEN_HEIGHT;
    Cache mCache;
    /**
     * Read by setScaleImages: a value below 1024 forces scaling on.
     */
    long mRamSize;
    /**
     * Scores how close an image file name is to an article title using the Dice coefficient; used
     * only in the title-matching scan.
     */
    private StringSimilarityService mSimService;
    MyFeedDao myFeedDao;
    /**
     * Each queue's list is also the monitor its loader thread waits on, so code that adds an item
     * must hold that list's lock and notify it.
     */
    PhotosQueue photosQueue;
    PhotosQueue favIconQueue;
    PhotosQueue feedPhotosQueue;

    /**
     * The three loader threads are built in the constructor but not started there.
     */
    PhotosLoader photoLoaderThread;
    FeedPhotosLoader FeedphotoLoaderThread;
    FavIconLoader FavIconLoaderThread;
    int stub_id = 0;

    /**
     * MAX_WIDTH x MAX_HEIGHT (270x200) is the size cached and article bitmaps are scaled to; DEF_*
     * (540x400) bounds article decodes; IMG_DEF_* (250) is the feed image decode and probe size.
     */
    final int REQUIRED_SIZE = 120;
    int MAX_WIDTH = 270;
    int MAX_HEIGHT = 200;
    int DEF_WIDTH = MAX_WIDTH * 2, DEF_HEIGHT = MAX_HEIGHT * 2;
    int IMG_DEF_WIDTH = 250, IMG_DEF_HEIGHT = 250;
    /**
     * Smallest width and height accepted from an img tag's declared attributes in the
     * title-matching scan.
     */
    final int MIN_WIDTH = 280;
    final int MIN_HEIGHT = 280;

    final boolean IMG_SCALE = false;
    /**
     * Defaults to false; when true the displayers hide the image view if no bitmap arrived.
     */
    private boolean hideIfEmpty = false;
    private Context ctxt;
    private SimilarityStrategy mStrategy = null;
    /**
     * When false, decodeFile(File) and decodeAndSaveBitmapFromSource keep the decoded size instead
     * of scaling to 270x200.
     */
    boolean mScaleImages = true;

    /**
     * The context passed on the first call is kept for the instance's lifetime, and later contexts
     * are ignored; DisplayImageFromActicle casts it to Activity, so the first caller's context
     * decides whether that works.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * The queues are created before the threads because each thread's run loop reads its queue
     * field; the photo thread gets one step below normal priority so bulk image work yields to
     * other threads.
     */
    public ImageLoader(Context ctxtx) {
        photosQueue = new PhotosQueue();
        feedPhotosQueue = new PhotosQueue();
        favIconQueue = new PhotosQueue();
        FavIconLoaderThread = new FavIconLoader();
        FeedphotoLoaderThread = new FeedPhotosLoader();
        photoLoaderThread = new PhotosLoader();
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        ctxt = ctxtx;
        init(ctxt);
    }

    /**
     * Picks and creates the cache directories, creates the shared lists once, seeds cacheFiles
     * from files already on disk, and loads fonts, screen height and available memory.
     */
    private void init(Context context) {
        mStrategy = new DiceCoefficientStrategy();
        mSimService = new StringSimilarityServiceImpl(mStrategy);

        mSettings = Settings.getInstance(ctxt);
        mCache = Cache.getInstance(ctxt);

        // External storage is used when it is mounted; otherwise the context's cache directory is
        // used.
        if (cacheDir == null || !cacheDir.exists()) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory(),
                        ctxt.getString(R.string.data_dir));
            } else
                cacheDir = context.getCacheDir();
        }
        // If no directory has been chosen yet, Utils.getStorageDir is tried before the folder is
        // created with mkdirs.
        if (cacheDir == null)
            cacheDir = Utils.getStorageDir(context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        // Chosen like cacheDir, but the unmounted fallback is the application context's cache
        // directory, and the folder is created inside this block.
        if (cacheDirInstar == null || !cacheDirInstar.exists()) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                cacheDirInstar = new File(
                        Environment.getExternalStorageDirectory(),
                        ctxt.getString(R.string.data_dir));
            } else
                cacheDirInstar = context.getApplicationContext().getCacheDir();
            if (!cacheDirInstar.exists()) {
                cacheDirInstar.mkdirs();
            }
        }

        // The lists are wrapped with synchronizedList because loader tasks add to them from pool
        // threads while other code reads them; each single add or contains call is locked.
        if (cacheArtcleWithNoImage == null)
            cacheArtcleWithNoImage = Collections
                    .synchronizedList(new ArrayList<String>());

        if (cacheRejectedFiles == null)
            cacheRejectedFiles = Collections
                    .synchronizedList(new ArrayList<String>());

        // Seeds cacheFiles with the names of files already in both directories; since files are
        // saved under URL hashes, images saved in earlier runs count as known to the scanners.
        if (cacheFiles == null) {
            try {
                if (cacheDir != null && cacheDir.list() != null)
                    cacheFiles = Collections.synchronizedList(new ArrayList<String>(
                            Arrays.asList(cacheDir.list())));
                else
                    cacheFiles = Collections
                            .synchronizedList(new ArrayList<String>());
            } catch (Exception e) {
            }
            try {
                if (cacheDirInstar == null)
                    cacheDirInstar = context.getApplicationContext()
                            .getCacheDir();
            } catch (Exception e) {
            }
            // Exceptions from listing the second directory are ignored, so a failure there only
            // leaves those names out of cacheFiles.
            try {
                if (cacheDirInstar.list() != null)
                    cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
            } catch (Exception e) {
            }
        }
        if (cacheFavIcon == null)
            cacheFavIcon = new ConcurrentHashMap<String, String>();

        // DEF_WIDTH and DEF_HEIGHT are recomputed from MAX_* here, giving 540x400 with the current
        // values.
        SCREEN_HEIGHT = Utils.getScreenHeight(context);
        DEF_WIDTH = MAX_WIDTH * 2;
        DEF_HEIGHT = MAX_HEIGHT * 2;
        tf_bold = Typeface.createFromAsset(ctxt.getAssets(),
                "fonts/Regular.ttf");
        tf = Typeface.createFromAsset(ctxt.getAssets(), "fonts/Light.ttf");
        mRamSize = Utils.getAvailableMemory(ctxt);
        myFeedDao = new MyFeedDao(ctxt);
    }

    /**
     * Static lookup; returns null before any instance has created the map or while it is still
     * empty.
     */
    public static String getFavIconUrlFromCache(String url) {
        if (cacheFavIcon == null || cacheFavIcon.isEmpty())
            return null;
        else
            return cacheFavIcon.get(url);
    }

    /**
     * The caller's choice is overridden when memory is low: for example mRamSize 900 with scale
     * false still leaves mScaleImages true.
     */
    public void setScaleImages(boolean scale) {
        mScaleImages = scale;
        if (mRamSize < 1024)
            mScaleImages = true;
    }

    /**
     * Stores title to image URL in the Cache string store; null or empty values are ignored, and
     * synchronized keeps the lazy Cache lookup and put together on this instance.
     */
    public synchronized void addArticleImageUrlToCache(String title, String url) {
        if (title == null || title.equals("") || url == null || url.equals(""))
            return;
        if (mCache == null) {
            mCache = Cache.getInstance(ctxt);
        }
        if (mCache != null)
            mCache.putString(title, url);

    }

    /**
     * Returns what Cache.getString returns for the title; DisplayImageFromActicle treats a stored
     * "NONE" as no image.
     */
    public synchronized String getArticleImageUrlFromCache(String title) {
        if (title == null || title.equals(""))
            return null;
        if (mCache == null)
            mCache = Cache.getInstance(ctxt);
        return mCache.getString(title);
    }

    /**
     * Convenience form with no listener and no view to hide.
     */
    public void DisplayImageFromActicle(final String url, final String title,
                                        final ImageView imageView, final String seek) {
        DisplayImageFromActicle(url, title, imageView, seek, null, null, true);

    }

    /**
     * Tries three sources in order: a bitmap already in memory under the hash of the title, then
     * an image URL stored for the title loaded with Picasso, then a new thread that scrapes the
     * page's Open Graph data and loads the image it finds. Null or empty url, or a null view,
     * returns at once.
     */
    public void DisplayImageFromActicle(final String url, final String title,
                                        final ImageView imageView, final String seek,
                                        final OnImageViewUpdatedListener list,
                                        final View hide_on_success, boolean first_call) {
        if (url == null || url.equals("") || imageView == null) {
            return;
        }
        // This branch casts ctxt to Activity directly, so it needs an Activity context whenever a
        // title bitmap is cached.
        if (cache.containsKey(Utils.getSHA1(title))) {
            final Bitmap bmp = cache.get(Utils.getSHA1(title));
            if (bmp != null) {
                ((Activity) ctxt).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            imageView.setImageBitmap(mRoundedCornersTransformation.transform(bmp));
                        } catch (Exception e) {
                        }
                        // In this branch hide_on_success ends GONE in every case, because the
                        // VISIBLE set here is overwritten at the end of the same run.
                        if (hide_on_success != null) {
                            String tag = (String) imageView.getTag();
                            if (tag != null && tag.equals(url))
                                hide_on_success.setVisibility(View.VISIBLE);
                        }
                        if (list != null)
                            list.onUpdate(true);
                        if (hide_on_success != null)
                            hide_on_success.setVisibility(View.GONE);
                    }
                });
                return;

            }

        }
        String article_url = getArticleImageUrlFromCache(title);
        // A stored "NONE" falls through to the scraping branch, just like a missing entry.
        if (article_url != null && !article_url.equals("NONE")) {
            Picasso.with(ctxt.getApplicationContext()).load(article_url)
                    .transform(mRoundedCornersTransformation).into(imageView, new Callback() {
                        public void onSuccess() {
                            imageView.setVisibility(View.VISIBLE);
                            if (hide_on_success != null) {
                                // The view's tag is compared with the article URL because the view
                                // may have been rebound to another article while Picasso loaded.
                                String tag = (String) imageView.getTag();
                                if (tag != null && tag.equals(url))
                                    hide_on_success.setVisibility(View.VISIBLE);
                            }
                            if (list != null)
                                list.onUpdate(true);
                        }

                        public void onError() {
                            imageView.setVisibility(View.GONE);
                            if (list != null)
                                list.onUpdate(false);
                            if (hide_on_success != null)
                                hide_on_success.setVisibility(View.GONE);
                        }
                    });
        } else {
            // The page is fetched on a separate thread because Jsoup performs network I/O, which
            // Android does not allow on the main thread.
            new Thread() {
                public void run() {
                    try {
                        if (seek != null)
                            Integer.parseInt(seek);
                    } catch (Exception e) {
                    }
                    // Null opengraph, a null image or an empty image list ends the work here; this
                    // listener call runs on the worker thread, not the UI thread.
                    OpenGraphData opengraph = getOpenGraphFromHtml(url, title);
                    if (opengraph == null || opengraph.getImage() == null
                            || opengraph.getImages().isEmpty()) {
                        if (list != null)
                            list.onUpdate(false);
                        return;
                    }
                    final String image_url = opengraph.getImage();
                    // The found image is stored for the article before the tag check, so it is
                    // kept even if the view was rebound meanwhile.
                    myFeedDao.updateArticleImageFromUrl(url, opengraph.getImage());
                    // A tag that is not a String skips both branches, so nothing happens to the
                    // view.
                    if (imageView.getTag() instanceof String) {
                        final String tag = (String) imageView.getTag();
                        // The image is loaded only when it is usable and the view still shows this
                        // article; otherwise the else branch hides the view on the UI thread.
                        if (image_url != null && !image_url.equals("") && !image_url.equals("NONE") && tag != null
                                && tag.equals(url)) {

                            if (ctxt instanceof Activity) {
                                ((Activity) ctxt).runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Storing title to image URL here means the next call for
                                        // this title takes the Picasso branch without scraping.
                                        addArticleImageUrlToCache(title, image_url);
                                        Picasso.with(ctxt).load(image_url).transform(mRoundedCornersTransformation).into(imageView, new Callback() {
                                            public void onSuccess() {
                                                imageView.setVisibility(View.VISIBLE);
                                                if (hide_on_success != null) {
                                                    String tag = (String) imageView.getTag();
                                                    if (tag != null && tag.equals(url))
                                                        hide_on_success.setVisibility(View.VISIBLE);
                                                }
                                                if (list != null)
                                                    list.onUpdate(true);
                                            }

                                            public void onError() {
                                                imageView.setVisibility(View.GONE);
                                                if (hide_on_success != null)
                                                    hide_on_success.setVisibility(View.GONE);
                                                if (list != null)
                                                    list.onUpdate(false);
                                            }
                                        });
                                    }
                                });
                            }

                        } else if (ctxt instanceof Activity)
                            ((Activity) ctxt).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setVisibility(View.GONE);
                                    if (list != null)
                                        list.onUpdate(false);
                                }
                            });

                    }

                }
            }.start();
        }

    }

    // downloads the image at url, saves it locally and returns a scaled copy
    public Bitmap getBitmap(String url) {
        System.gc();
        Bitmap bitmap = null;

        if (url == null || url.equals(""))
            return bitmap;
        // The hash of the URL is both the file name in cacheDir and the memory key, so the same
        // URL always maps to the same file.
        String urlHash = Utils.getSHA1(url);
        File f = null;
        try {
            f = new File(cacheDir, urlHash);
            // A file already on disk is returned without checking settings or connectivity, so
            // cached images still appear offline; decodeFile(f, false) still scales it to 270x200.
            if (f.exists()) {
                bitmap = decodeFile(f, false);
                if (bitmap != null)
                    return bitmap;
            }
        } catch (NullPointerException e) {
        }

        mSettings.getFeedImageStatus(urlHash);
        // The image setting and connectivity gate only the network path below.
        if (!mSettings.shouldLoadImages())
            return null;

        if (!Utils.isConnected(ctxt))
            return null;
        try {
            // The image is decoded within 250x250, saved as PNG at that size, then cropped to a
            // 250x250 square, since IMG_DEF_WIDTH is passed for both sides.
            bitmap = ScalingUtilities.decodeUrlResource(url, IMG_DEF_WIDTH,
                    IMG_DEF_HEIGHT, true);
            if (bitmap != null) {
                Bitmap scale_bmp = null;
                // save image locally
                mSettings.addFeedImage(urlHash, url, 1);
                FileOutputStream fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                scale_bmp = ScalingUtilities.createScaledBitmap(bitmap,
                        IMG_DEF_WIDTH, IMG_DEF_WIDTH,
                        ScalingUtilities.ScalingLogic.CROP);
                // The decoded bitmap is recycled once the scaled copy exists, so only the scaled
                // copy may be used from here on.
                bitmap.recycle();
                bitmap = scale_bmp;
                cache.put(urlHash, bitmap);
                cacheFiles.add(urlHash);
                mSettings.addFeedImage(urlHash, url, 1);
                return bitmap;

            }
        } catch (Exception e2) {

        }

        // If writing the PNG throws, the unscaled decoded bitmap is returned without being put in
        // the memory cache or recorded in settings.
        return bitmap;

    }

    /*
     * This fetches the favicon from the server, saves it on local storage and
     * caches it as well. If no favicon link is found and the url can't be
     * probed, url_alt is used instead.
     */
    private Bitmap getFavIcon(String url, String url_alt,

                              String urlHash) {
        // Looks in memory first, then on disk in cacheDir, then on the network; a null urlHash
        // skips the memory lookup.
        if (url == null || url.equals(""))
            return null;
        Bitmap bitmap = null;
        if (urlHash != null && cache.containsKey(urlHash)) {
            bitmap = cache.get(urlHash);
            return bitmap;
        }
        File f = null;
        try {
            f = new File(cacheDir, urlHash);
            if (f.exists()) {
                bitmap = decodeFile(f, false);
                if (bitmap != null)
                    return bitmap;
            }
        } catch (NullPointerException e) {
        }

        // The image setting and connectivity are checked only after the memory and disk lookups,
        // so cached favicons are returned even offline.
        if (!mSettings.shouldLoadImages())
            return null;
        if (!Utils.isConnected(ctxt))
            return null;
        mSettings.getFeedImageStatus(urlHash);

        try {
            // Source order: the page's declared favicon if a 16x16 probe succeeds, else url itself
            // if it probes, else url_alt; with no usable url_alt the hash is marked with status 2
            // and null is returned.
            String favicon = getFavIconFromUrl(url);
            if (favicon != null && !favicon.equals("")
                    && ScalingUtilities.probeResource(favicon, 16, 16) != null) {
                url_alt = favicon;
            } else {
                if (ScalingUtilities.probeResource(url, 16, 16) == null) {
                    if (url_alt == null || url_alt.equals("")) {
                        mSettings.addFeedImage(urlHash, url, 2);
                        return null;
                    }
                } else
                    url_alt = url;
            }
            // Decoded within 32x32 and saved as PNG; a failed write is ignored, so the bitmap is
            // still scaled with FIT, which keeps its aspect ratio, and cached in memory.
            bitmap = ScalingUtilities.decodeUrlResource(url_alt, 32, 32, true);
            if (bitmap != null) {
                Bitmap scale_bmp = null;
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                }
                scale_bmp = ScalingUtilities.createScaledBitmap(bitmap, 32, 32,
                        ScalingUtilities.ScalingLogic.FIT);
                bitmap.recycle();
                bitmap = scale_bmp;
                cache.put(urlHash, bitmap);
                cacheFiles.add(urlHash);
                mSettings.addFeedImage(urlHash, url, 1);
                return bitmap;

            }
        } catch (Exception e) {
        }
        // Reached when decoding returned null or anything threw; the hash is marked with status 2,
        // the value every failure path here records.
        mSettings.addFeedImage(urlHash, url, 2);
        return null;
    }

    /**
     * The key is stored exactly as given, unlike the other puts, which use hashes.
     */
    public void addCacheBitmap(Bitmap bmp, String url) {
        cache.put(url, bmp);
    }

    /*
     * This fetches the image from the server, saves it on local storage and
     * caches it as well. If the given image url can't be probed, the image is
     * looked up in the HTML of the article.
     */
    public Bitmap getBitmapFromArticle(String article_url, String url,
                                       String urlHash,

                                       String title, int seek, int seek_width, int seek_height) {
        // System.gc only asks the VM to collect; it does not guarantee memory is freed before the
        // decode.
        System.gc();
        Bitmap bitmap = null;
        // The disk file in cacheDirInstar is checked only when article_url is non-empty; a hit
        // also stores title to image URL, which addArticleImageUrlToCache ignores when url is
        // empty.
        if (article_url != null && !article_url.equals(""))
            try {
                File f = new File(cacheDirInstar, urlHash);

                if (f.exists()) {
                    bitmap = decodeFile(f);
                    if (bitmap != null) {
                        addArticleImageUrlToCache(title, url);
                        return bitmap;
                    }
                }
            } catch (NullPointerException e) {
            }

        if (!mSettings.shouldLoadImages())
            return null;
        if (!Utils.isConnected(ctxt))
            return null;
        mSettings.getFeedImageStatus(urlHash);

        try {
            // An empty url means the page is scraped for an image at position seek; a given url is
            // probed at seek_width x seek_height, and the page is scraped only when that probe
            // fails.
            if (url == null || url.equals("")) {
                String image_url = getImageUrlFromHtml(article_url, url, title, seek);
                if (image_url != null)
                    url = Utils.removeBMIShit(image_url);
            } else {
                if (ScalingUtilities.probeResource(url, seek_width, seek_height) == null) {
                    // A failed probe with no article page returns null without recording any
                    // status.
                    if (article_url == null)
                        return null;
                    String image_url = getImageUrlFromHtml(article_url, url, title, seek);
                    if (image_url != null)
                        url = Utils.removeBMIShit(image_url);
                }
            }
            // No image URL could be found, so status 2 is recorded against both the hash and the
            // article.
            if (url == null || url.equals("")) {
                mSettings.addFeedImage(urlHash, url, article_url, 2);
                return null;
            }
            // Records the chosen image URL for the article before downloading it.
            mSettings.upadateImageByUrl(article_url, url);
            bitmap = decodeAndSaveBitmapFromSource(url, urlHash);
            if (bitmap != null) {
                addArticleImageUrlToCache(title, url);
                return bitmap;
            }
        } catch (Exception e) {
        }
        mSettings.addFeedImage(urlHash, url, article_url, 2);

        return null;
    }

    /**
     * Probes with 250x250, since IMG_DEF_WIDTH is passed as both width and height.
     */
    public Bitmap getBitmapFromArticle(String url1, String url2, String hash,
                                       String title, int seek) {
        return getBitmapFromArticle(url1, url2, hash, title, seek,
                IMG_DEF_WIDTH, IMG_DEF_WIDTH);
    }

    /**
     * Decodes within 540x400, saves the decoded PNG in cacheDirInstar under urlHash, then crops to
     * 270x200 when mScaleImages is set; a failed file write does not stop caching in memory or
     * recording status 1.
     */
    public Bitmap decodeAndSaveBitmapFromSource(String url, String urlHash) {
        Bitmap bitmap = null, scale_bmp = null;
        if (url == null)
            return null;
        bitmap = ScalingUtilities.decodeUrlResource(url, DEF_WIDTH, DEF_HEIGHT,
                false);
        if (bitmap != null) {
            File f = new File(cacheDirInstar, urlHash);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
            }

            if (mScaleImages) {
                scale_bmp = ScalingUtilities.createScaledBitmap(bitmap,
                        MAX_WIDTH, MAX_HEIGHT,
                        ScalingUtilities.ScalingLogic.CROP);
                bitmap = scale_bmp;
            }

            cache.put(urlHash, bitmap);
            cacheFiles.add(urlHash);
            mSettings.addFeedImage(urlHash, url, 1);
            return bitmap;
        }
        return null;
    }

    public String getFavIconFromUrl(String url) {
        url = Utils.getNameFromUrl(url);
        if (url == null || url.equals(""))
            return null;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        try {
            Document document = Jsoup
                    .connect(url)
                    .userAgent(
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                    .timeout(9000).get();
            // Takes the first link whose rel is "shortcut", "icon" or "shortcut icon" in any case;
            // "abs:href" makes Jsoup resolve a relative link against the page URL.
            Elements elements = document
                    .select("link[rel~=(?i)^(shortcut|icon|shortcut icon)$]");
            if (elements.isEmpty()) {
                return url + "/favicon.ico";
            } else {
                String favicon = elements.get(0).attr("abs:href");
                // An empty href, no matching link, an IOException or running out of memory all end
                // in the /favicon.ico fallback.
                if (favicon.equals("")) {
                    return url + "/favicon.ico";
                } else
                    return favicon;
            }

        } catch (IOException e) {
            return url + "/favicon.ico";
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
        }

        return url + "/favicon.ico";
    }

    /**
     * First pass over body img tags with png or jpg sources: a candidate whose file name scores at
     * least 0.20 against the title and passes a 250x250 probe is returned at once; one with
     * declared width and height of at least 280 is returned; other declared sizes are rejected.
     * Images with no declared size and a score of at least 0.17 are kept for a second pass.
     */
    public String getImageUrlFromHtml(String article_url, String url,
                                      String title) {
        // A "NONE" article URL means no page to fetch, so null is returned.
        if (article_url != null && article_url.equals("NONE"))
            return null;

        ArrayList<String> images = new ArrayList<String>();
        try {
            Document document = Jsoup
                    .connect(article_url)
                    .userAgent(
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                    .timeout(3000).get();
            Element bodyElement = document.body();
            String fav_icon_url = Utils.getFaviconUrl(article_url);
            // The page's favicon link is stored only for sites not yet in cacheFavIcon, so each
            // site's first scan wins.
            if (!cacheFavIcon.containsKey(fav_icon_url)) {
                Element iconElement = document.head().select(
                        "link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();
                if (iconElement != null) {
                    String fav_icon_link = iconElement.attr("abs:href");
                    if (!fav_icon_link.startsWith("http")) {
                        if (fav_icon_link.startsWith("//"))
                            fav_icon_link = "http:" + fav_icon_link;
                        else
                            fav_icon_link = "http://" + fav_icon_link;
                    }

                    cacheFavIcon.put(fav_icon_url, fav_icon_link);
                }
            }

            Elements allImages = bodyElement.select("img[src~=(?i)\\.(png|jpe?g)]");
            String sha1 = null;
            Set<String> bl = mSettings.getImagesBlacklist();
            for (Element el : allImages) {
                String _url = el.attr("abs:src");
                if (!_url.equals("") && el.tagName().equals("img")
                        && !Utils.inImageBlackList(bl, _url)) {
                    _url = Utils.removeBMIShit(_url);
                    sha1 = Utils.getSHA1(_url);
                    // Hashes already in cacheFiles are skipped, so an image already chosen or
                    // saved is not returned again.
                    if (cacheFiles.contains(sha1))
                        continue;
                    if (!images.contains(_url) && !cacheRejectedFiles.contains(sha1)) {
                        double score = 0.0d;

                        // With no title the score stays 0.0, below both thresholds, so untitled
                        // articles can only match on declared size and never reach the second
                        // pass.
                        if (title != null && !title.equals("")) {
                            String _name = Utils.getFileFromImgUrl(_url);
                            if (_name != null) {
                                // Spaces are removed and both strings lower-cased before scoring,
                                // so case and spacing do not lower the similarity.
                                score = mSimService.score(
                                        _name.replace(" ", "").toLowerCase(),
                                        title.replace(" ", "").toLowerCase());
                                if (score >= 0.20) {
                                    if (ScalingUtilities.probeResource(_url,
                                            IMG_DEF_WIDTH, IMG_DEF_WIDTH) != null) {

                                        cacheFiles.add(sha1);
                                        return _url;
                                    }
                                }
                            }
                        }
                        String width = el.attr("width");
                        String height = el.attr("height");

                        // Any declared width or height sends the candidate down this branch: both
                        // values must parse and be at least 280, otherwise its hash is rejected;
                        // for example width="300" height="200" is rejected because 200 is below
                        // 280.
                        if (!width.equals("") || !height.equals("")) {
                            width = width.replace("px", "");
                            height = height.replace("px", "");
                            if (!width.equals("") && !height.equals("")
                                    && width != null && height != null) {
                                try {
                                    if (Integer.parseInt(width) >= MIN_WIDTH
                                            && Integer.parseInt(height) >= MIN_HEIGHT) {
                                        cacheFiles.add(sha1);
                                        return _url;
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }
                            cacheRejectedFiles.add(sha1);

                        } else {
                            String style = el.attr("style");
                            if (!style.equals("")) {
                                for (String s : style.split(";")) {
                                    if (s.contains("width")) {
                                        width = s.split(":")[1];
                                        width = height.replaceAll("px|%|em", "");
                                    }
                                    if (s.contains("height")) {
                                        height = s.split(":")[1];
                                        height = height.replaceAll("px|%|em", "");
                                    }
                                    if (!width.equals("") && !height.equals(""))
                                        break;
                                }
                            }
                            if (score >= 0.17) {
                                images.add(_url);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
        }

        // Second pass in page order: gif URLs are skipped, the first candidate that passes a
        // 250x250 probe is returned and recorded, and each failure is rejected so later scans skip
        // it.
        for (String im : images) {
            String sha1 = Utils.getSHA1(im);
            if (cacheFiles.contains(sha1))
                continue;
            if (!im.contains(".gif") && !cacheRejectedFiles.contains(sha1)) {
                if (ScalingUtilities.probeResource(im, IMG_DEF_WIDTH,
                        IMG_DEF_WIDTH) != null) {
                    cacheFiles.add(sha1);
                    return im;
                } else
                    cacheRejectedFiles.add(sha1);
            }

        }
        return null;
    }

    /*
     * Fetches open graph data from html document
     */
    public OpenGraphData getOpenGraphFromHtml(String article_url, String title) {
        if (article_url != null && article_url.equals("NONE"))
            return null;
        Document document = null;
        OpenGraphData opengraph = null;
        String best = null;
        try {
            document = Jsoup
                    .connect(article_url)
                    .userAgent(
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                    .timeout(3000).get();
            opengraph = new OpenGraphData();
            opengraph.setTitle(title);

            Element bodyElement = document.body();
            String fav_icon_url = Utils.getFaviconUrl(article_url);
            if (!cacheFavIcon.containsKey(fav_icon_url)) {
                Element iconElement = document.head().select(
                        "link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();
                if (iconElement != null) {
                    String fav_icon_link = iconElement.attr("abs:href");
                    if (!fav_icon_link.startsWith("http")) {
                        if (fav_icon_link.startsWith("//"))
                            fav_icon_link = "http:" + fav_icon_link;
                        else
                            fav_icon_link = "http://" + fav_icon_link;
                    }

                    cacheFavIcon.put(fav_icon_url, fav_icon_link);
                    opengraph.setFavicon(fav_icon_link);
                }
            }

            // Open Graph tags are read first; if they yield any image the object is returned
            // without looking further.
            Elements metas = document.head().select("meta[property^=og:]");
            for (Element meta : metas) {
                String prop = meta.attr("property");
                switch (prop) {
                    case "og:title":
                        opengraph.setTitle(meta.attr("content"));
                        break;
                    case "og:url":
                        opengraph.setUrl(meta.attr("abs:content"));
                        break;
                    case "og:description":
                        opengraph.setDescription(meta.attr("content"));
                        break;
                    case "og:image":
                        opengraph.addImage(meta.attr("abs:content"));
                        break;
                    case "og:image:width":
                        opengraph.setImageWidth(meta.attr("abs:content"));
                        break;
                    case "og:image:height":
                        opengraph.setImageWidth(meta.attr("abs:content"));
                        break;

                }
            }

            if (!opengraph.getImages().isEmpty()) {
                return opengraph;
            } else {
                // Twitter tags are read only when Open Graph gave no image, and they also return
                // early once an image is found.
                Elements tmetas = document.head().select(
                        "meta[property^=twitter:]");
                for (Element meta : tmetas) {
                    String prop = meta.attr("property");
                    switch (prop) {
                        case "twitter:title":
                            opengraph.setTitle(meta.attr("content"));
                            break;
                        case "twitter:url":
                            opengraph.setUrl(meta.attr("abs:content"));
                            break;
                        case "twitter:description":
                            opengraph.setDescription(meta.attr("content"));
                            break;
                        case "twitter:image:src":
                            opengraph.addImage(meta.attr("abs:content"));
                            break;

                    }
                }
                if (!opengraph.getImages().isEmpty()) {
                    return opengraph;
                }
            }

            Elements allImages = bodyElement.select("img[src~=(?i)\\.(png|jpe?g)]");
            // Fallback: each body image is probed against the current minimum, which starts at
            // 150x150; each success moves the minimum up to that image's size and records it as
            // best, and each failure is rejected so later scans skip it.
            int MIN_IMG_W = 150, MIN_IMG_H = 150;
            Set<String> bl = mSettings.getImagesBlacklist();

            // keeps the last image that is at least as large as the previous best
            for (Element el : allImages) {
                String _url = el.attr("abs:src");
                if (!_url.equals("") && el.tagName().equals("img")
                        && !Utils.inImageBlackList(bl, _url)) {
                    _url = Utils.removeBMIShit(_url);
                    String sha1 = Utils.getSHA1(_url);
                    if (cacheFiles.contains(sha1) || cacheRejectedFiles.contains(sha1)) {
                        continue;
                    } else {

                        BitmapFactory.Options size_data = ScalingUtilities
                                .probeResource(_url, MIN_IMG_W, MIN_IMG_H);
                        if (size_data != null) {
                            MIN_IMG_W = size_data.outWidth;
                            MIN_IMG_H = size_data.outHeight;
                            best = _url;
                        } else
                            cacheRejectedFiles.add(sha1);
                    }
                }
            }
            opengraph.addImage(best);
        } catch (Exception e) {
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
        }
        // Recording the hash of best in cacheFiles keeps the same image from being chosen for
        // another article.
        if (best != null && !best.equals(""))
            cacheFiles.add(Utils.getSHA1(best));
        return opengraph;
    }

    public String getImageUrlFromHtml(String article_url, String url,
                                      String title, int position) {
        // Position 0 uses the title-matching scan; any other position uses the meta tag and
        // largest-image scan below.
        if (position == 0)
            return getImageUrlFromHtml(article_url, url, title);
        if (article_url != null && article_url.equals("NONE"))
            return null;
        Document document = null;
        String best = null;
        try {
            document = Jsoup
                    .connect(article_url)
                    .userAgent(
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                    .timeout(3000).get();
            Element bodyElement = document.body();
            String fav_icon_url = Utils.getFaviconUrl(article_url);
            if (!cacheFavIcon.containsKey(fav_icon_url)) {
                Element iconElement = document.head().select(
                        "link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();
                if (iconElement != null) {
                    String fav_icon_link = iconElement.attr("abs:href");
                    if (!fav_icon_link.startsWith("http")) {
                        if (fav_icon_link.startsWith("//"))
                            fav_icon_link = "http:" + fav_icon_link;
                        else
                            fav_icon_link = "http://" + fav_icon_link;
                    }

                    cacheFavIcon.put(fav_icon_url, fav_icon_link);
                }
            }
            OpenGraphData opengraph = new OpenGraphData();
            Elements metas = document.head().select("meta[property^=og:]");
            for (Element meta : metas) {
                String prop = meta.attr("property");
                switch (prop) {
                    case "og:title":
                        opengraph.setTitle(meta.attr("content"));
                        break;
                    case "og:url":
                        opengraph.setUrl(meta.attr("abs:content"));
                        break;
                    case "og:description":
                        opengraph.setDescription(meta.attr("content"));
                        break;
                    case "og:image":
                        String image = meta.attr("abs:content");
                        // setImage runs for each og:image tag, so if a page has several, the value
                        // set last is the one passed to getImage below.
                        opengraph.setImage(image);
                        opengraph.addImage(image);
                        break;
                    case "og:image:width":
                        opengraph.setImageWidth(meta.attr("abs:content"));
                        break;
                    case "og:image:height":
                        opengraph.setImageWidth(meta.attr("abs:content"));
                        break;

                }

            }

            if (!opengraph.getImages().isEmpty()) {
                return opengraph.getImage();
            } else {
                Elements tmetas = document.head().select(
                        "meta[property^=twitter:]");
                for (Element meta : tmetas) {
                    String prop = meta.attr("property");
                    switch (prop) {
                        case "twitter:title":
                            opengraph.setTitle(meta.attr("content"));
                            break;
                        case "twitter:url":
                            opengraph.setUrl(meta.attr("abs:content"));
                            break;
                        case "twitter:description":
                            opengraph.setDescription(meta.attr("content"));
                            break;
                        case "twitter:image:src":
                            String image = meta.attr("abs:content");
                            opengraph.setImage(image);
                            opengraph.addImage(image);
                            break;

                    }
                }
                if (!opengraph.getImages().isEmpty()) {
                    return opengraph.getImage();
                }
            }

            // Same largest-image fallback as in getOpenGraphFromHtml, reached only when neither
            // tag set gave an image.
            Elements allImages = bodyElement.select("img[src~=(?i)\\.(png|jpe?g)]");
            int MIN_IMG_W = 150, MIN_IMG_H = 150;
            Set<String> bl = mSettings.getImagesBlacklist();
            // keeps the last image that is at least as large as the previous best
            for (Element el : allImages) {
                String _url = el.attr("abs:src");
                if (!_url.equals("") && el.tagName().equals("img")
                        && !Utils.inImageBlackList(bl, _url)) {
                    _url = Utils.removeBMIShit(_url);
                    String sha1 = Utils.getSHA1(_url);
                    if (cacheFiles.contains(sha1) || cacheRejectedFiles.contains(sha1)) {
                        continue;
                    } else {

                        BitmapFactory.Options size_data = ScalingUtilities
                                .probeResource(_url, MIN_IMG_W, MIN_IMG_H);
                        if (size_data != null) {
                            MIN_IMG_W = size_data.outWidth;
                            MIN_IMG_H = size_data.outHeight;
                            best = _url;
                        } else
                            cacheRejectedFiles.add(sha1);
                    }
                }
            }

        } catch (Exception e) {
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
        }
        if (best != null && !best.equals(""))
            cacheFiles.add(best);
        return best;
    }

    /*
     * function that adjusts and return the bitmap of cached files
     */
    private Bitmap decodeFile(File f) {
        // Decodes within 270x200; when mScaleImages is set it rescales, using FIT for images under
        // 140 in both sides and CROP otherwise. For example 120x100 is fitted, but 300x100 is
        // cropped because its width is not under 140.
        ScalingUtilities.ScalingLogic scale_logic = ScalingUtilities.ScalingLogic.CROP;
        Bitmap b = null;
        b = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT,
                ScalingUtilities.ScalingLogic.CROP, true);

        if (b == null)
            return b;
        if (b.getWidth() < 140 && b.getHeight() < 140)
            scale_logic = ScalingUtilities.ScalingLogic.FIT;
        if (mScaleImages)
            b = ScalingUtilities.createScaledBitmap(b, MAX_WIDTH, MAX_HEIGHT,
                    scale_logic);
        return b;
    }

    private Bitmap decodeFile(File f, boolean scaled) {
        // Unlike the one-argument form, this passes scaled through to the decoder and always
        // rescales to 270x200, whatever mScaleImages says.
        ScalingUtilities.ScalingLogic scale_logic = ScalingUtilities.ScalingLogic.CROP;
        Bitmap b = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT,
                ScalingUtilities.ScalingLogic.CROP, scaled);
        if (b == null)
            return b;
        if (b.getWidth() < 140 && b.getHeight() < 140)
            scale_logic = ScalingUtilities.ScalingLogic.FIT;
        b = ScalingUtilities.createScaledBitmap(b, MAX_WIDTH, MAX_HEIGHT,
                scale_logic);

        return b;
    }

    // Task for the queue
    private class PhotoToLoad {
        public String url;
        public String url_alt;
        public ImageView imageView;
        /**
         * Used as the memory key, the file name and the ImageView tag that a result must still
         * match before it is shown.
         */
        public String urlHash;
        boolean isRounded;

        public String article_url;
        public View root;
        public OnImageViewUpdatedListener onUpdateIVListener;
        /**
         * Feed row views used by FeedBitmapDisplayer; the feed task needs it when showing a
         * bitmap.
         */
        public ViewHolder holder;
        public String title;
        /**
         * Passed to getImageUrlFromHtml as the position; 0 selects the title-matching scan.
         */
        public int seek;

    }

    /**
     * LinkedList is not thread-safe, so every removal in the loaders is done while holding the
     * list's own lock.
     */
    class PhotosQueue {
        private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
    }

    // takes queued images and starts a load task for each of them
    class PhotosLoader extends Thread {
        /**
         * The loop waits on this lock while mPaused is true; nothing shown here changes mPaused.
         */
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        // Constructor

        public PhotosLoader() {
        }

        @SuppressLint("NewApi")
        public void run() {
            try {

                while (true) {

                    // waits while the loader is paused
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }

                        }
                    }
                    // The empty check runs outside the lock; the second size check after waking
                    // skips the removal if the thread woke with nothing queued.
                    if (photosQueue.photosToLoad.size() == 0) {
                        synchronized (photosQueue.photosToLoad) {
                            // wait must be called while holding the list's monitor, and it returns
                            // only after a notify on that list, an interrupt, or a spurious
                            // wakeup.
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    if (photosQueue.photosToLoad.size() != 0) {
                        // takes the next image from the queue
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            photoToLoad = photosQueue.photosToLoad.remove();
                        }
                        PhotoLoadAsyncTask pTask = new PhotoLoadAsyncTask(photoToLoad);
                        // executeOnExecutor exists from API 11; using the thread pool lets loads
                        // run in parallel instead of one after another.
                        if (Build.VERSION.SDK_INT >= 11)
                            pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            pTask.execute();
                    }

                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Same loop as PhotosLoader, but it serves feedPhotosQueue and starts a FeedPosterAsyncTask
     * for each item.
     */
    class FeedPhotosLoader extends Thread {
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        // Constructor
        public FeedPhotosLoader() {
        }

        @SuppressLint("NewApi")
        public void run() {
            try {

                while (true) {

                    // waits while the loader is paused
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }

                        }
                    }
                    if (feedPhotosQueue.photosToLoad.size() == 0) {
                        synchronized (feedPhotosQueue.photosToLoad) {
                            feedPhotosQueue.photosToLoad.wait();
                        }
                    }

                    if (feedPhotosQueue.photosToLoad.size() != 0) {
                        // takes the next image from the queue
                        PhotoToLoad photoToLoad;
                        synchronized (feedPhotosQueue.photosToLoad) {
                            photoToLoad = feedPhotosQueue.photosToLoad.remove();
                        }
                        FeedPosterAsyncTask pTask = new FeedPosterAsyncTask(photoToLoad);

                        if (Build.VERSION.SDK_INT >= 11)
                            pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            pTask.execute();

                    }

                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Same loop again for favicons, but each item runs on a new plain Thread instead of an
     * AsyncTask, so the fetcher posts its own UI update.
     */
    class FavIconLoader extends Thread {
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        // Constructor
        public FavIconLoader() {
        }

        @SuppressLint("NewApi")
        public void run() {
            try {

                while (true) {

                    // waits while the loader is paused
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }

                        }
                    }
                    if (favIconQueue.photosToLoad.size() == 0) {
                        synchronized (favIconQueue.photosToLoad) {
                            favIconQueue.photosToLoad.wait();
                        }
                    }

                    if (favIconQueue.photosToLoad.size() != 0) {
                        // takes the next favicon from the queue
                        PhotoToLoad photoToLoad;
                        synchronized (favIconQueue.photosToLoad) {
                            photoToLoad = favIconQueue.photosToLoad.remove();
                        }
                        FavIconFetcher pTask = new FavIconFetcher(photoToLoad);

                        new Thread(pTask).start();

                    }

                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    // Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {

        /**
         * Set by whoever creates the displayer and shown on the UI thread when the displayer is
         * posted to a view.
         */
        Bitmap bitmap;
        ImageView imageView;
        /**
         * Not set by the constructor; when it stays null, no callback is made.
         */
        OnImageViewUpdatedListener mOnUpdateList;

        public BitmapDisplayer(Bitmap b, ImageView imgView) {
            bitmap = b;
            imageView = imgView;
        }

        /**
         * Must run on the UI thread, which posting to the view ensures; a null bitmap hides the
         * view only if hideIfEmpty is set, and the listener is told false.
         */
        public void run() {
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                if (mOnUpdateList != null) {
                    mOnUpdateList.onUpdate(true);
                }
                imageView.requestLayout();
            } else {
                if (hideIfEmpty && imageView != null)
                    imageView.setVisibility(View.GONE);
                if (mOnUpdateList != null)
                    mOnUpdateList.onUpdate(false);

            }
        }
    }

    class FeedBitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView imageView;
        ViewHolder holder;

        /**
         * Reads holder.feed_image at once, so holder must not be null.
         */
        public FeedBitmapDisplayer(Bitmap b, ViewHolder holder) {
            bitmap = b;
            this.holder = holder;
            imageView = holder.feed_image;
        }

        /**
         * A bitmap goes to the full feed layout when the holder has a feed image, otherwise to the
         * plain image with a fade while the loading view is hidden; without a bitmap the text-only
         * layout is shown or the loading view is hidden.
         */
        public void run() {
            if (bitmap != null) {
                if (holder.getFeed_image() != null)
                    showFeedHolderViewWithImage(holder, bitmap);
                else if (holder.getImage() != null) {
                    if (holder.imageLoader != null)
                        holder.imageLoader.setVisibility(View.GONE);

                    holder.getImage().setVisibility(View.VISIBLE);
                    setImageBitmapWithFade(holder.getImage(), bitmap);

                }
            } else {
                if (hideIfEmpty && holder.getImage() != null)
                    holder.getImage().setVisibility(View.GONE);
                if (holder.getFeed_image() != null)
                    showFeedHolderViewWithNoImage(holder);
                else if (holder.imageLoader != null)
                    holder.imageLoader.setVisibility(View.GONE);
            }

        }
    }

    class FavIconFetcher implements Runnable {

        Bitmap mBmp;
        PhotoToLoad mPhotoToLoad;

        public FavIconFetcher(PhotoToLoad load) {
            mPhotoToLoad = load;
        }

        /**
         * Runs on its own thread; getFavIcon already caches network results, and the put here also
         * covers bitmaps that came from disk.
         */
        public void run() {
            mBmp = getFavIcon(mPhotoToLoad.url, mPhotoToLoad.url_alt,
                    mPhotoToLoad.urlHash);
            if (mBmp != null) {
                cache.put(mPhotoToLoad.urlHash, mBmp);
                cacheFiles.add(mPhotoToLoad.urlHash);
            }
            // The result is posted only if the view's tag still equals urlHash; mBmp may be null,
            // in which case the view is cleared and still made visible.
            if (mPhotoToLoad.imageView != null
                    && mPhotoToLoad.urlHash != null
                    && mPhotoToLoad.imageView.getTag() != null
                    && mPhotoToLoad.imageView.getTag() instanceof String
                    && ((String) mPhotoToLoad.imageView.getTag())
                    .equals(mPhotoToLoad.urlHash)) {
                (mPhotoToLoad.imageView).post(new Runnable() {
                    public void run() {
                        (mPhotoToLoad.imageView).setImageBitmap(mBmp);
                        (mPhotoToLoad.imageView).setVisibility(View.VISIBLE);
                    }
                });
            }

        }

    }

    class FeedPosterAsyncTask extends AsyncTask<String, Integer, Integer> {
        Bitmap mBmp;
        PhotoToLoad mPhotoToLoad;

        public FeedPosterAsyncTask(PhotoToLoad load) {
            mPhotoToLoad = load;
        }

        @Override
        protected Integer doInBackground(String... urls) {

            mBmp = getBitmapFromArticle(mPhotoToLoad.article_url,
                    mPhotoToLoad.url, mPhotoToLoad.urlHash, mPhotoToLoad.title,
                    mPhotoToLoad.seek);

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mBmp != null) {
                cache.put(mPhotoToLoad.urlHash, mBmp);
                cacheFiles.add(mPhotoToLoad.urlHash);
                if (mPhotoToLoad.imageView != null
                        && mPhotoToLoad.urlHash != null
                        && mPhotoToLoad.imageView.getTag() != null
                        && mPhotoToLoad.imageView.getTag() instanceof String) {
                    if (((String) mPhotoToLoad.imageView.getTag())
                            .equals(mPhotoToLoad.urlHash))
                        (mPhotoToLoad.imageView).post(new FeedBitmapDisplayer(
                                mBmp, mPhotoToLoad.holder));
                    if (mPhotoToLoad.root != null)
                        mPhotoToLoad.root.post(new Runnable() {
                            public void run() {
                                mPhotoToLoad.root.setVisibility(View.VISIBLE);
                            }
                        });

                }

            } else {
                // A failed load records the article URL in cacheArtcleWithNoImage.
                if (mPhotoToLoad.article_url != null)
                    cacheArtcleWithNoImage.add(mPhotoToLoad.article_url);
            }

            super.onPostExecute(result);
        }

    }

    class PhotoLoadAsyncTask extends AsyncTask<String, Integer, Integer> {
        Bitmap mBmp;
        PhotoToLoad mPhotoToLoad;

        public PhotoLoadAsyncTask(PhotoToLoad load) {
            mPhotoToLoad = load;
        }

        @Override
        protected Integer doInBackground(String... urls) {

            // getBitmap does not check the memory cache, so every task fetches from disk or the
            // network.
            mBmp = getBitmap(mPhotoToLoad.url);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mBmp != null) {
                // The memory key is the hash of url, which can differ from the task's urlHash.
                String hash = Utils.getSHA1(mPhotoToLoad.url);
                cache.put(hash, mBmp);
                cacheFiles.add(hash);
            }
            if (mBmp != null && mPhotoToLoad.imageView != null
                    && mPhotoToLoad.urlHash != null
                    && mPhotoToLoad.imageView.getTag() != null) {
                // The tag is cast to String, so a non-String tag here would throw; the bitmap is
                // shown if the tag equals url, otherwise if it equals urlHash.
                if (((String) mPhotoToLoad.imageView.getTag())
                        .equals(mPhotoToLoad.url)) {
                    if (mPhotoToLoad.isRounded)
                        mBmp = getRoundedShape(mBmp);
                    mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp,
                            mPhotoToLoad.imageView));

                } else {
                    if (((String) mPhotoToLoad.imageView.getTag())
                            .equals(mPhotoToLoad.urlHash)) {
                        if (mPhotoToLoad.isRounded)
                            mBmp = getRoundedShape(mBmp);
                        mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp,
                                mPhotoToLoad.imageView));
                    }

                }
                // The listener hears true whenever a bitmap arrived and the tag was set, even if
                // neither tag matched and nothing was displayed.
                if (mPhotoToLoad.onUpdateIVListener != null)
                    mPhotoToLoad.onUpdateIVListener.onUpdate(true);
                if (mPhotoToLoad.root != null) {
                    mPhotoToLoad.root.post(new Runnable() {
                        public void run() {
                            mPhotoToLoad.root.setVisibility(View.VISIBLE);
                        }
                    });

                }

            } else if (mPhotoToLoad.onUpdateIVListener != null)
                mPhotoToLoad.onUpdateIVListener.onUpdate(false);
            super.onPostExecute(result);
        }

    }

    /**
     * Null view or bitmap does nothing; otherwise the bitmap is rounded first, then cross-faded
     * in.
     */
    public static void setImageBitmapWithFade(final ImageView imageView,
                                              Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            Resources res = imageView.getResources();
            setImageDrawableWithFade(imageView, new BitmapDrawable(res,
                    mRoundedCornersTransformation.transform(bitmap)));
        }

    }

    public static void setImageDrawableWithFade(final ImageView imageView,
                                                final Drawable drawable) {
        // With an existing drawable it cross-fades from the old image to the new one over 250 ms
        // immediately, so the caller must be on the UI thread; with none, the new drawable is
        // posted and set on a later UI turn.
        Drawable existingDrawable = imageView.getDrawable();

        if (existingDrawable != null) {
            Drawable[] drawables = {existingDrawable, drawable};
            TransitionDrawable drawableTransitionDrawable = new TransitionDrawable(
                    drawables);
            drawableTransitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(drawableTransitionDrawable);
            drawableTransitionDrawable.startTransition(250);
        } else {
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageDrawable(drawable);

                }
            });
        }
    }

    /**
     * Shows the row as text only: bold title, two line breaks, then the description, rendered as
     * HTML; for example "A &; B" becomes "A & B". Runs directly on the views, so it must be called
     * on the UI thread.
     */
    public void showFeedHolderViewWithNoImage(ViewHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.title == null)
            return;
        holder.title_long.setVisibility(View.VISIBLE);
        if (holder.imageLoader != null)
            holder.imageLoader.setVisibility(View.GONE);
        String text = "<b>" + holder.title_string + "</b>.<br><br>"
                + holder.description;
        text = text.replace("&;", "&");
        text = text.replace("amp;;", "");
        holder.title_long.setText(Html.fromHtml(text));

        // Read items get grey text and a translucent grey filter on the feed image; unread items
        // get darker text.
        if (holder.IsReaded) {
            if (holder.getFeed_image() != null)
                holder.getFeed_image()
                        .setColorFilter(Color.argb(155, 185, 185, 185));
            holder.title_long.setTextColor(Color.parseColor("#b1b1b1"));
        } else {
            holder.title_long.setTextColor(Color.parseColor("#5a5a5a"));
        }

        // Screens of 1184 pixels or less get line spacing reduced by 3.
        if (SCREEN_HEIGHT <= 1184)
            holder.title_long.setLineSpacing(-3, 1f);

    }

    // display the holder view
    public void showFeedHolderViewWithImage(final ViewHolder holder,
                                            final Bitmap bitmap) {
        // Every view change below is posted, so this can be called from any thread; the posts run
        // in order: hide the long title, show the title, set the image, then style the title text.
        if (holder == null) {
            return;
        }
        if (holder.title == null)
            return;

        if (holder.getFeed_image() == null)
            return;
        holder.title_long.post(new Runnable() {

            @Override
            public void run() {

                holder.title_long.setVisibility(View.GONE);
            }
        });

        holder.title.post(new Runnable() {

            @Override
            public void run() {
                holder.title.setVisibility(View.VISIBLE);
            }
        });

        // The grey filter marks read items; the unread branch clears any filter left from an
        // earlier binding of this row.
        if (holder.IsReaded) {
            holder.getFeed_image().post(new Runnable() {
                @Override
                public void run() {
                    holder.getFeed_image().setColorFilter(
                            Color.argb(155, 185, 185, 185));
                    Resources res = holder.getFeed_image().getResources();
                    BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                    holder.getFeed_image().setImageDrawable(drawable);

                }
            });

        } else {
            holder.getFeed_image().post(new Runnable() {

                @Override
                public void run() {
                    holder.getFeed_image().setColorFilter(null);
                    holder.getFeed_image().setVisibility(View.VISIBLE);
                    Resources res = holder.getFeed_image().getResources();
                    BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                    holder.getFeed_image().setImageDrawable(drawable);

                }
            });

        }

        holder.title.post(new Runnable() {

            @Override
            public void run() {

                if (holder.IsReaded)
                    holder.title.setTextColor(Color.parseColor("#ffb1b1b1"));
                else
                    holder.title.setTextColor(Color.parseColor("#ffffffff"));
                // Uses a single line break, unlike the two used by the text-only layout.
                String text = "<b>" + holder.title_string + "</b>.<br>"
                        + "" + holder.description;
                text = text.replace("&;", "&");
                text = text.replace("amp;;", "");
                holder.title.setText(Html.fromHtml(text));


                holder.title.setTypeface(tf);
                holder.title.setBackgroundResource(R.drawable.listgrad);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setShadowLayer(1.7f, 0.0f, 0.0f, Color.BLACK);


                holder.title.setLineSpacing(-3, 1f);
                holder.getFeed_image().setVisibility(View.VISIBLE);


            }

        });

    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the input, with transparent pixels outside a
     * centered circle of radius height/2; for example 200x100 gives a circle of radius 50 centered
     * at (100, 50), leaving the left and right strips transparent.
     */
    public Bitmap getRoundedShape(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff0000ff);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getHeight() / 2, paint);
        // SRC_IN keeps the source bitmap only where the circle was drawn, which produces the
        // circular mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
