/*
 * Fetches, caches and shows images for a news feed on Android: article thumbnails, site favicons
 * and plain images, with rounded and cross-faded variants. The Display and Download entry points
 * first look in the static in-memory cache, keyed by a SHA-1 of a URL, a caller tag or a
 * ViewHolder hash. On a miss they wrap the request in a PhotoToLoad and push it onto one of three
 * PhotosQueue lists, each drained by its own lazily started loader thread that hands the work to
 * an AsyncTask or a new thread. Workers try a PNG file in cacheDir or cacheDirInstar, then
 * download through ScalingUtilities if Settings and connectivity allow, scraping the article page
 * with Jsoup when the feed gives no usable image. Results go into the cache and cacheFiles and are
 * posted to a view only while its tag still equals the request's URL or hash, so recycled list
 * cells ignore late results; the maps, lists and directories are static and shared by every
 * instance.
 */
package com.sellenor.africanews.viewutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.africanews.R;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ScalingUtilities.ScalingLogic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.DiceCoefficientStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageLoader {

	private static final String TAG = ImageLoader.class.getName();
	
	/**
	 * Lazily created by getInstance; the constructors stay public, so other instances can exist
	 * and they share all the static caches below.
	 */
	private static ImageLoader instance = null;
	
	/**
	 * In-memory bitmaps shared by every instance, keyed by the SHA-1 of an image URL, a
	 * caller-supplied tag or a ViewHolder's url_hash; the key a worker writes must match the key
	 * the later Display call checks.
	 */
	private static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Maps an article title to the image URL chosen for it; filled only with non-empty pairs, and
	 * a later put for the same title replaces the earlier URL.
	 */
	private static ConcurrentHashMap<String, String> articlesImageCache = new ConcurrentHashMap<String, String>();
	/**
	 * Names of files found in cacheDir followed by those in cacheDirInstar, then hashes appended
	 * as images are saved or chosen. The hash lookups rely on this order: an index below the
	 * current cacheDir file count means cacheDir, anything later means cacheDirInstar.
	 * getImageUrlFromHtml also treats membership as "already used" and skips such images.
	 */
	private static List<String> cacheFiles = null;
	/**
	 * Hashes of scraped image URLs that failed the size checks in getImageUrlFromHtml; later
	 * scrapes skip them without probing again.
	 */
	private static List<String> cacheRejectedFiles = null;
	/**
	 * Article URLs whose feed load produced no bitmap; DisplayImageOnChannelBoard shows these as
	 * text-only cells without queueing another load.
	 */
	private static List<String> cacheArtcleWithNoImage = null;
	/**
	 * Drawable resource shown while a load is pending; stays 0 until setStubImg is called.
	 */
	int stub_id = 0;
	final int REQUIRED_SIZE = 120;
	static private File cacheDir;
	static private File cacheDirInstar;
	/**
	 * Target cell size for decoding and cropping; the constructors overwrite these defaults before
	 * init runs.
	 */
	int MAX_WIDTH = 133;
	int MAX_HEIGHT = 148;
	/**
	 * Twice the cell size, used as the download decode size in decodeAndSaveBitmapFromSource; init
	 * recomputes it from the constructor's sizes, but setMax_width and setMax_height leave it
	 * unchanged.
	 */
	int DEF_WIDTH = MAX_WIDTH * 2;
	int DEF_HEIGHT = MAX_HEIGHT * 2;
	/**
	 * 250 px default used as the decode size in getBitmap and as the minimum size when probing
	 * scraped images.
	 */
	int IMG_DEF_WIDTH = 250;
	int IMG_DEF_HEIGHT = 250;
	/**
	 * Minimum for the HTML width and height attributes in getImageUrlFromHtml: an img with width
	 * 300 and height 280 passes, one with height 279 is rejected.
	 */
	final int MIN_WIDTH = 280;
	final int MIN_HEIGHT = 280;
	final boolean IMG_SCALE = false;
	/**
	 * Static fonts reloaded from assets on every init; tf_bold styles long titles and tf styles
	 * titles laid over images.
	 */
	private static Typeface tf_bold = null;
	private static Typeface tf = null;
	/**
	 * Read in showFeedHolderViewWithNoImage, where a height of 1184 or less tightens the line
	 * spacing of long titles.
	 */
	private int SCREEN_HEIGHT;
	/**
	 * When true, displayers hide an ImageView whose load produced no bitmap instead of leaving the
	 * stub visible.
	 */
	private boolean hideIfEmpty = false;
	Settings mSettings = null;
	private Context ctxt;
	/**
	 * Compared with 1024 in setScaleImages; the unit is whatever Utils.getAvailableMemory returns.
	 */
	long mRamSize;

	/**
	 * Similarity algorithm
	 */
	private SimilarityStrategy mStrategy = null;
	/**
	 * Dice-coefficient similarity between an image's file name and the article title, used to rank
	 * scraped images.
	 */
	private StringSimilarityService mSimService;

	/**
	 * When false, decodeFile(File) and decodeAndSaveBitmapFromSource return bitmaps at decode size
	 * instead of cropping them to the cell size.
	 */
	boolean mScaleImages = true;

	/**
	 * Each queue is paired with one loader thread: photosQueue with photoLoaderThread,
	 * feedPhotosQueue with FeedphotoLoaderThread, favIconQueue with FavIconLoaderThread. The
	 * threads are created here but started by the first queue call, since a Thread can be started
	 * only once.
	 */
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosQueue feedPhotosQueue = new PhotosQueue();
	PhotosQueue favIconQueue = new PhotosQueue();
	FavIconLoader FavIconLoaderThread = new FavIconLoader();
	FeedPhotosLoader FeedphotoLoaderThread = new FeedPhotosLoader();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	/**
	 * Cell size comes from Utils before init, because init derives DEF_WIDTH and DEF_HEIGHT from
	 * MAX_WIDTH and MAX_HEIGHT; only the plain photo thread gets the lowered priority.
	 */
	public ImageLoader(Context context) {
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		ctxt = context;
		MAX_WIDTH = Utils.getFeedCellWidth(ctxt);
		MAX_HEIGHT = Utils.getFeedCellHeight(ctxt);
		init(ctxt);
	}
	
	/**
	 * Same as the one-argument constructor but with an explicit cell size, which init doubles into
	 * DEF_WIDTH and DEF_HEIGHT.
	 */
	public ImageLoader(Context context, int max_width, int max_height) {
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		ctxt = context;
		MAX_WIDTH = max_width;
		MAX_HEIGHT = max_height;
		init(ctxt);
	}
	
	/**
	 * The first caller's context is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static ImageLoader getInstance(Context context){
		if (instance == null){
			instance = new ImageLoader(context);
		}
		return instance;
	}
	
	public ImageLoader(Context context, int def_image){
		this(context);
	}
	
	public void setStubImg(int res){
		stub_id = res;
	}

	/**
	 * Sets up the similarity scorer, Settings, both cache directories, the shared lists, screen
	 * height, fonts and memory size; the directories and lists are rebuilt only when unset or, for
	 * directories, when the folder no longer exists.
	 */
	private void init(Context context) {
		mStrategy = new DiceCoefficientStrategy();
		mSimService = new StringSimilarityServiceImpl(mStrategy);
		mSettings = new Settings(ctxt);
		// With external storage mounted, cacheDir points to the Settings data folder on it;
		// otherwise to the context's cache directory. Missing folders are created so later listing
		// and saving can work.
		if (cacheDir == null || !cacheDir.exists()) {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), mSettings.getInstarDataDir());
			}else{
				cacheDir = context.getCacheDir();
			}
			if(!cacheDir.exists())
				cacheDir.mkdirs();
		}
		
		if(cacheDir == null){
			cacheDir = context.getCacheDir();
		}
		
		// Resolved with the same rule as cacheDir, so when storage is mounted both point to the
		// same folder; without it this uses the application context's cache directory.
		if(cacheDirInstar == null || !cacheDirInstar.exists()) {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDirInstar = new File(android.os.Environment.getExternalStorageDirectory(), mSettings.getInstarDataDir());
				
			}else{
				cacheDirInstar = context.getApplicationContext().getCacheDir();
			}
			if(!cacheDirInstar.exists())
				cacheDirInstar.mkdirs();
		}
		
		if(cacheArtcleWithNoImage == null){
			cacheArtcleWithNoImage = Collections.synchronizedList(new ArrayList<String>());
		}
		
		if(cacheRejectedFiles == null){
			cacheRejectedFiles = Collections.synchronizedList(new ArrayList<String>());
		}
		// Built once per process: cacheDir's listing first, then cacheDirInstar's, which is the
		// order the index check in the hash lookups depends on.
		if(cacheFiles == null){
			if(cacheDir != null && cacheDir.list() != null) {
				cacheFiles = Collections.synchronizedList(new ArrayList<String>((Arrays.asList(cacheDir.list()))));
			}else {
				cacheFiles = Collections.synchronizedList(new ArrayList<String>());
			}
			if(cacheDirInstar == null) {
				cacheDirInstar = context.getApplicationContext().getCacheDir();
			}
			if (cacheDirInstar.list() != null) {
				cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
			}
		}
		SCREEN_HEIGHT = Utils.getScreenHeight(context);
		DEF_WIDTH = MAX_WIDTH * 2;
		DEF_HEIGHT = MAX_HEIGHT * 2;
		tf_bold = Typeface.createFromAsset(ctxt.getAssets(),"fonts/Regular.ttf");
		tf = Typeface.createFromAsset(ctxt.getAssets(),"fonts/Light.ttf");
		mRamSize = Utils.getAvailableMemory(ctxt);
	}

	public float getMax_width() {
		return MAX_WIDTH;
	}

	public void setMax_width(float max_width) {
		this.MAX_WIDTH = (int)max_width;
	}

	public float getMax_height() {
		return MAX_HEIGHT;
	}

	public void setMax_height(float max_height) {
		this.MAX_HEIGHT = (int)max_height;
	}

	/**
	 * A mRamSize below 1024 forces scaling on, so a caller cannot turn it off on such a device.
	 */
	public void setScaleImages(boolean val){
		mScaleImages = val;
		if(mRamSize < 1024){
			mScaleImages = true;
		}
	}

	/**
	 * An empty or null title or URL is ignored, so a lookup for that title keeps returning the
	 * previous URL or null.
	 */
	public synchronized void addArticleImageUrlToCache(String title, String url){
		if(title != null && !title.equals("") && url != null && !url.equals("")){
			articlesImageCache.put(title, url);
		}
	}

	public synchronized String getArticleImageUrlFromCache(String title) {
		String url = null;
		if(title != null && !title.equals("")){
			url = articlesImageCache.get(title);
		}
		return url;
	}
	
	/**
	 * Resolves a file name (normally a SHA-1) to an absolute path through cacheFiles. Example:
	 * cacheDir holds 3 files and cacheDirInstar 2, so indices 0 to 2 map to cacheDir and 3 to 4 to
	 * cacheDirInstar; a hash at index 4 yields a cacheDirInstar path. Hashes appended after
	 * startup sit past the cacheDir count and resolve to cacheDirInstar. Returns null for an empty
	 * or unknown hash.
	 */
	public static String getLibCacheImageFromHash(String url_hash){
		String path = null;
		
		if (url_hash != null && !url_hash.equals("")) {
			String[] files = cacheDir.list();
			int cacheDirSize = files.length;
			if(cacheFiles == null){
				cacheFiles = Collections.synchronizedList(new ArrayList<String>((Arrays.asList(files))));
				cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
			}
			if(cacheFiles.contains(url_hash)){
				int img_index = cacheFiles.indexOf(url_hash);
				String img = cacheFiles.get(img_index);
				if(img != null){
					if(img_index < cacheDirSize){
						path= cacheDir.getAbsolutePath() + "/" + img;
					}else{
						path= cacheDirInstar.getAbsolutePath() + "/" + img;
					}
				}
				
			}
		}
		return path;
	}
	
	/**
	 * Same lookup as getLibCacheImageFromHash; when cacheDir cannot be listed the count stays 0
	 * and every known hash resolves to cacheDirInstar.
	 */
	public String getCacheImageFromHash(String url_hash){
		String path = null;
		
		if (url_hash != null && !url_hash.equals("")) {
			int cacheDirSize = 0;
			String[] files = cacheDir.list();
			if(files != null)
				cacheDirSize = files.length;
			if(cacheFiles == null){
				cacheFiles = Collections.synchronizedList(new ArrayList<String>((Arrays.asList(files))));
				cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
			}
			if(cacheFiles.contains(url_hash)){
				int img_index = cacheFiles.indexOf(url_hash);
				String img = cacheFiles.get(img_index);
				if(img != null){
					if(img_index < cacheDirSize){
						path= cacheDir.getAbsolutePath() + "/" + img;
					}else{
						path= cacheDirInstar.getAbsolutePath() + "/" + img;
					}
				}
				
			}
		}
		return path;
	}

	public void setHideIfEmpty(boolean hide){
		hideIfEmpty = hide;
	}

	/**
	 * Hashes the URL with SHA-1 and applies the same index rule to return a File in cacheDir or
	 * cacheDirInstar; null for an empty URL or a hash not in cacheFiles.
	 */
	public File getImageCacheDir(String url){
		File f = null;
		if(url == null || url.equals("")){
			return null;
		}
		String url_hash = Utils.getSHA1(url);
		String[] files = cacheDir.list();
		int cacheDirSize = files.length;
		if(cacheFiles == null){
			cacheFiles = Collections.synchronizedList(new ArrayList<String>((Arrays.asList(files))));
			cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
		}
		if(cacheFiles.contains(url_hash)){
			int img_index = cacheFiles.indexOf(url_hash);
			String img = cacheFiles.get(img_index);
			if(img != null){
				if(img_index < cacheDirSize){
					f = new File(cacheDir, img);
				}else{
					f = new File(cacheDirInstar, img);
				}
			}
		}
		return f;
	}
	
	/**
	 * Empties only the in-memory map; files on disk and the names in cacheFiles stay, so later
	 * loads are served from disk.
	 */
	public static void clearBitmapsCache(){
		cache.clear();
	}

	/**
	 * Never downloads: it decodes the already-cached file at cell size and falls back to the
	 * stub_id drawable when nothing is decoded.
	 */
	public Drawable getUrlDrawable(String url) {
		File f = null;
		Bitmap b = null;
		if (url == null) {
			return null;
		}
		f = getImageCacheDir(url);
		b = decodeFile(f);
		Drawable drawable = null;
		if (b == null) {
			drawable = ctxt.getResources().getDrawable(stub_id);
		} else {
			Bitmap bitmapOrig = b;
			drawable = new BitmapDrawable(ctxt.getResources(),b);
		}
		return drawable;
	}

	/**
	 * Like getUrlDrawable but returns null instead of the stub when no cached file decodes.
	 */
	public Drawable getDrawableFromUrl(String url) {
		File f = null;
		Bitmap b = null;
		Drawable drawable = null;
		if (url != null) {
			f = getImageCacheDir(url);
			b = decodeFile(f);
			if (b != null) {
				Bitmap bitmapOrig = b;
				drawable = new BitmapDrawable(ctxt.getResources(),b);
			}
		}
		return drawable;
	}

	/**
	 * The cache key is the SHA-1 of the URL, the same key PhotoLoadAsyncTask writes. This overload
	 * sets no tag, and the loader posts only when the view's tag equals the URL or its hash, so
	 * the caller must tag the view.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		String url_hash = Utils.getSHA1(url);
		if (cache.containsKey(url_hash)) {
			setImageBitmapWithFade(imageView, cache.get(url_hash));
		} else {
			queuePhoto(url, imageView);
			if (imageView != null)
				imageView.setImageResource(stub_id);
		}
	}
	
	/**
	 * Tags the view with the URL hash before queueing, so the worker's tag check passes for this
	 * view only; root is made visible once the image arrives.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView, View root) {
		String url_hash = Utils.getSHA1(url);
		if (cache.containsKey(url_hash)) {
			setImageBitmapWithFade(imageView, cache.get(url_hash));
		} else {
			imageView.setTag(url_hash);
			queuePhoto(url, imageView, root);
			if (imageView != null)
				imageView.setImageResource(stub_id);
		}
	}
	
	/**
	 * The request is queued with a null image URL, so the feed worker finds the image by scraping
	 * the page at feed_url and caches it under the hash stored in the holder and the view tag.
	 */
	public void DisplayFeedImage(String feed_url, Activity activity, String title, ImageView imageView, View root) {
		String url_hash = Utils.getSHA1(feed_url);
		if (cache.containsKey(url_hash)) {
			setImageBitmapWithFade(imageView, cache.get(url_hash));
		} else {
			String hash = Utils.getSHA1(feed_url);
			imageView.setTag(hash);
			ViewHolder holder = new ViewHolder();
			holder.setImage(imageView);
			holder.root = root;
			holder.url_hash = hash;
			holder.title_string = title;
			queueFeedPhoto(null, feed_url, title, activity, holder);
		}
	}

	/**
	 * The cached bitmap stays square; rounding is redone on each cache hit and, for downloads, by
	 * PhotoLoadAsyncTask when the request is marked rounded.
	 */
	public void DisplayCircularImage(String url, Activity activity, ImageView imageView) {
		String url_hash = Utils.getSHA1(url);
		if (cache.containsKey(url_hash)) {
			Bitmap round = getRoundedShape(cache.get(url_hash));
			if (imageView != null)
				imageView.setImageBitmap(round);
		} else {
			queuePhotoRounded(url, imageView);
			if (imageView != null)
				imageView.setImageResource(stub_id);
		}
	}

	/**
	 * The tag is the cache key and the request hash; FavIconFetcher posts the result only if the
	 * view's tag equals it, so the caller must set that tag.
	 */
	public void DisplayFavicon(String url, ImageView faviconView, String tag) {
		if (cache.containsKey(tag)) {
			faviconView.setImageBitmap(cache.get(tag));
			faviconView.setVisibility(View.VISIBLE);
			faviconView.invalidate();
			faviconView.requestLayout();
		} else {
			queueFavicon(url, faviconView, tag);
		}
	}

	public void DisplayFavicon(String url, String url_alt, ImageView faviconView, String tag) {
		if (cache.containsKey(tag)) {
			faviconView.setImageBitmap(cache.get(tag));
			faviconView.setVisibility(View.VISIBLE);
		} else {
			queueFavicon(url, faviconView, tag);
		}
	}
	
	Bitmap getBitmapFromHash(String url_hash){
		if (cache.containsKey(url_hash)) {
			return cache.get(url_hash);
		}
		return null;
	}
	
	/**
	 * Uses the caller's tag as the cache key; on a miss the request carries the tag as urlHash,
	 * and the loader displays when the view's tag equals the URL or that tag.
	 */
	public void DisplayImageAsync(String url, String pageUrl, String tag, Activity activity, ImageView imageView) {
		String url_hash = tag;
		if (cache.containsKey(url_hash)) {
			imageView.post(new BitmapDisplayer(cache.get(url_hash), imageView));
		} else {
			queuePhoto(url, pageUrl, tag, imageView);
			imageView.setImageResource(stub_id);
		}
	}	

	/**
	 * Returns early only when url is an empty string and source_url is empty; a null url goes on
	 * to the article lookup. feed_image is cleared so the queued PhotoToLoad targets holder.image,
	 * and the holder's progress view is shown while the load is pending.
	 */
	public void DisplayImage(String url, String source_url, String title, Activity activity, ViewHolder holder) {
		if(url != null && url.equals("") && source_url.equals("")){
			return;
		}
		holder.feed_image = null;
		if (cache.containsKey(holder.url_hash)) {
			Bitmap b = cache.get(holder.url_hash);
			if(b == null){
				if(!hideIfEmpty || holder.getImage() == null){
					return;
				}
				holder.getImage().setVisibility(View.GONE);
			}else {
				if(holder.image != null){
					setImageBitmapWithFade(holder.getImage(), b);
				}
			}
		} else {
			queueFeedPhoto(url, source_url, title, activity, holder);
			if(holder != null && holder.imageLoader != null){
				holder.imageLoader.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Looks in the cache under the image URL's hash and then the site URL's hash; the queued
	 * request keeps the site URL's hash, so the result is cached and matched under that key.
	 */
	public void DownloadImageFromSources(String imageUrl, String siteUrl, String title, Context context, ImageView imageView){
		if(imageUrl != null && imageUrl.equals("") && siteUrl.equals("")){
			return;
		}
		String url_hash = Utils.getSHA1(imageUrl);
		if(url_hash != null && cache.containsKey(url_hash) && imageView != null){
			Bitmap b = cache.get(url_hash);
			imageView.setImageBitmap(b);
			return;
		}
		url_hash = Utils.getSHA1(siteUrl);
		if(url_hash != null && cache.containsKey(url_hash) && imageView != null){
			Bitmap b = cache.get(url_hash);
			imageView.setImageBitmap(b);
			return;
		}
		
		ViewHolder holder = new ViewHolder();
		holder.url_hash = url_hash;
		holder.image = imageView;
		if(holder.image != null){
			holder.image.setTag(url_hash);
		}
		queueFeedPhoto(imageUrl, siteUrl, title, context, holder);
	}

	/**
	 * Runs the favicon lookup on its own thread: the page is scraped for an icon link and
	 * getBitmap downloads it, which also caches it under the icon URL's hash. The bitmap is then
	 * stored under tag and shown with a fade only if the view still carries tag and ctxt is an
	 * Activity.
	 */
	public synchronized void DisplayFaviconFronUrl(final String url, final String tag, final ImageView imageView) {
		if (tag != null && cache.containsKey(tag)) {
			setImageBitmapWithFade(imageView, cache.get(tag));
		} 
		else {
			Thread thread = new Thread() {
				@Override
				public void run() {
					
					final String image_url = getFavIconFromUrl(url);
					final Bitmap bmp = getBitmap(image_url);
					if (bmp != null) {
						cache.put(tag, bmp);
						cacheFiles.add(tag);
					}else {
						return;
					}
					if(!(tag.equals(imageView.getTag()))){
						return;
					}
					if (ctxt instanceof Activity) {
						((Activity) ctxt).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setImageBitmapWithFade(imageView, bmp);
							}
						});
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Scrapes the article page on a background thread, then on the UI thread records the URL for
	 * the title and lets Picasso load it. The caller must tag the view with article_url; a
	 * different or non-String tag at that point drops the result.
	 */
	public void DisplayImageFromActicle(final String article_url, final String title, final ImageView imageView){
		if(article_url == null || article_url.equals("") || imageView == null){
			return;
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				
				final String image_url = getImageUrlFromHtml(article_url, null, title);
						if(!(imageView.getTag() instanceof String)){
							return;
						}
						String tag = (String) imageView.getTag();
						if(image_url == null || image_url.equals("") || tag == null || !tag.equals(article_url)){
							return;
						}
						if (ctxt instanceof Activity) {
							((Activity) ctxt).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									addArticleImageUrlToCache(title, image_url);
									Picasso.with(ctxt).load(image_url).into(imageView);
								}
							});
						}
			}
		};
		thread.start();
	}

	/**
	 * Known no-image articles become text-only cells right away; a cache hit shows the bitmap; a
	 * miss lays out the text-only cell first and queues the load, so FeedBitmapDisplayer can swap
	 * the image in later. holder.image is cleared so the request targets feed_image.
	 */
	public void DisplayImageOnChannelBoard(String url, String source_url, String title, Context context, final ViewHolder holder) {
		if(url != null && url.equals("") && source_url.equals("")){
			return;
		}
		holder.image = null;
		if(cacheArtcleWithNoImage.contains(source_url)){
			showFeedHolderViewWithNoImage(holder);
			return;
		}
		if(cacheFiles.contains(holder.url_hash)){
			holder.title.setText(Html.fromHtml(holder.title_string));
		}
		if (holder != null && holder.url_hash != null && cache.containsKey(holder.url_hash)) {
			final Bitmap b = cache.get(holder.url_hash);
			if(b == null){
				if (holder != null && holder.imageLoader != null) {
					showFeedHolderViewWithNoImage(holder);
				}
			}else {
				if (holder.getFeed_image() != null) {
					holder.getFeed_image().post(new Runnable() {
						@Override
						public void run() {
								holder.getFeed_image().setImageBitmap(b);
						}
					});
				}
				this.showFeedHolderViewWithImage(holder, b);
			}
		} else {
			this.showFeedHolderViewWithNoImage(holder);
			queueFeedPhoto(url, source_url, title, context, holder);
		}
	}
	
	/**
	 * Unlike the four-argument overload, a miss sets no stub; the listener hears true or false
	 * from the worker when the load ends.
	 */
	public void DisplayImageAsync(String url, String pageUrl, String tag, Activity activity, ImageView imageView, OnImageViewUpdatedListener onIvUpdated) {
		String url_hash = tag;
		if (cache.containsKey(url_hash)) {
			imageView.post(new BitmapDisplayer(cache.get(url_hash), imageView, onIvUpdated));
		} else {
			queuePhoto(url, pageUrl, tag, imageView, onIvUpdated);
		}
	}

	/**
	 * A hash already in cacheFiles fills the short title over the image; otherwise the long title
	 * is filled in bold for the text-only layout. Then the same cache-hit and queue logic as the
	 * channel board follows.
	 */
	public void DisplayImageOnFeedBoard(String url, String source_url, String title, Context context, ViewHolder holder) {
		if(url != null && url.equals("") && source_url.equals("")){
			return;
		}
		
		holder.image = null;
		if(cacheFiles.contains(holder.url_hash)){
			holder.title.setText(holder.title_string);
		}else{
			holder.title_long.setText(holder.title_string);
			holder.title_long.setTypeface(tf_bold);
		}
		if (cache.containsKey(holder.url_hash)) {
			Bitmap b = cache.get(holder.url_hash);
			if(b == null){
				if (holder != null && holder.imageLoader != null) {
					showFeedHolderViewWithNoImage(holder);
				}
			}else{
				holder.getFeed_image().setImageBitmap(b);
				this.showFeedHolderViewWithImage(holder, b);
			}
		} else {
			this.showFeedHolderViewWithNoImage(holder);
			queueFeedPhoto(url, source_url, title, context, holder);
		}
	}

	/**
	 * Clean drops any pending request for the same ImageView so a recycled view only loads its
	 * newest favicon; notifyAll wakes the loader waiting on the list, and the loader thread starts
	 * on the first request.
	 */
	private void queueFavicon(String url, ImageView imageView, String tag) {
		favIconQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, tag);
		synchronized (favIconQueue.photosToLoad) {
			favIconQueue.photosToLoad.add(p);
			favIconQueue.photosToLoad.notifyAll();
		}

		if (FavIconLoaderThread.getState() == Thread.State.NEW)
			FavIconLoaderThread.start();
	}

	private void queueFavicon(String url, String url_alt, ImageView imageView, String tag) {
		favIconQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, url_alt, imageView, tag);
		synchronized (favIconQueue.photosToLoad) {
			favIconQueue.photosToLoad.add(p);
			favIconQueue.photosToLoad.notifyAll();
		}

		if (FavIconLoaderThread.getState() == Thread.State.NEW)
			FavIconLoaderThread.start();
	}

	/**
	 * Same queue pattern as the favicon queue, on photosQueue served by photoLoaderThread.
	 */
	private void queuePhoto(String url, ImageView imageView) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	private void queuePhoto(String url, ImageView imageView, View root) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, root);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * The true flag marks the request as rounded, so PhotoLoadAsyncTask applies getRoundedShape
	 * before posting.
	 */
	private void queuePhotoRounded(String url, ImageView imageView) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, true);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private void queuePhoto(String url, String article_link, ImageView imageView) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, article_link, imageView);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private void queuePhoto(String url, String article_link, String tag, ImageView imageView) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, article_link, tag, imageView);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * Nothing is queued when both URLs are null; pending requests for the holder's feed_image are
	 * removed before the new one is added.
	 */
	private void queueFeedPhoto(String url, String article_link,
			String title, Context context, ViewHolder holder) {
		if(article_link == null && url == null){
			return;
		}
		if(holder != null){
			feedPhotosQueue.Clean(holder.feed_image);
		}
		
		PhotoToLoad p = new PhotoToLoad(url, article_link, title, holder);
		synchronized (feedPhotosQueue.photosToLoad) {
			feedPhotosQueue.photosToLoad.add(p);
			feedPhotosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (FeedphotoLoaderThread.getState() == Thread.State.NEW)
			FeedphotoLoaderThread.start();
	}

	private void queuePhoto(String url, String article_link, String tag,
			ImageView imageView, OnImageViewUpdatedListener onUpdateList) {
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, article_link, tag, imageView, onUpdateList);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}
		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * Loads one plain image on the AsyncTask pool; onPostExecute runs on the UI thread, stores the
	 * bitmap under the SHA-1 of its URL and posts it only when the view's tag equals the URL or
	 * urlHash. The listener gets true whenever a bitmap and a tagged view exist, even if the tag
	 * no longer matches.
	 */
	class PhotoLoadAsyncTask extends AsyncTask<String, Integer, Integer> {
		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;

		public PhotoLoadAsyncTask(PhotoToLoad p) {
			mPhotoToLoad = p;
		}

		@Override
		protected Integer doInBackground(String... params) {
			mBmp = getBitmap(mPhotoToLoad.url);
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			if (mBmp != null) {
				String hash = Utils.getSHA1(mPhotoToLoad.url);
				cache.put(hash, mBmp);
				cacheFiles.add(hash);
			}
			if (mBmp != null && mPhotoToLoad.imageView != null
					&& mPhotoToLoad.urlHash != null && mPhotoToLoad.imageView.getTag() != null) {
				if (((String) mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.url)) {
					if (mPhotoToLoad.isRounded)
						mBmp = getRoundedShape(mBmp);
					mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp, mPhotoToLoad.imageView));
				} else if (((String) mPhotoToLoad.imageView.getTag())
						.equals(mPhotoToLoad.urlHash)) {
					if (mPhotoToLoad.isRounded)
						mBmp = getRoundedShape(mBmp);
					mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp, mPhotoToLoad.imageView));
				}
				if (mPhotoToLoad.onUpdateIVListener != null) {
					mPhotoToLoad.onUpdateIVListener.onUpdate(true);
				}
				if(mPhotoToLoad.root != null){
					mPhotoToLoad.root.post(new Runnable() {
						@Override
						public void run() {
							mPhotoToLoad.root.setVisibility(View.VISIBLE);
						}
					});
				}
			}else {
				if (mPhotoToLoad.onUpdateIVListener != null) {
					mPhotoToLoad.onUpdateIVListener.onUpdate(false);
				}
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Resolves a favicon in the background and caches it under urlHash. On a tag match the view is
	 * updated even when mBmp is null, which clears its image.
	 */
	class FavIcoAsyncTask extends AsyncTask<String, Integer, Integer> {
		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;

		public FavIcoAsyncTask(PhotoToLoad p) {
			mPhotoToLoad = p;
		}

		@Override
		protected Integer doInBackground(String... params) {
			mBmp = getFavIcon(mPhotoToLoad.url, mPhotoToLoad.url_alt, mPhotoToLoad.urlHash);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mBmp != null) {
				cache.put(mPhotoToLoad.urlHash, mBmp);
				cacheFiles.add(mPhotoToLoad.urlHash);
			}
			if (mPhotoToLoad.imageView != null && mPhotoToLoad.urlHash != null && mPhotoToLoad.imageView.getTag() != null
					&& ((String) mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.urlHash)) {
				mPhotoToLoad.imageView.setImageBitmap(mBmp);
				mPhotoToLoad.imageView.setVisibility(View.VISIBLE);
				mPhotoToLoad.imageView.invalidate();
				mPhotoToLoad.imageView.requestLayout();
			}
			super.onPostExecute(result);
		}
	}


	/**
	 * Loads an article image through getBitmapFromArticle; on success it is cached under urlHash
	 * and posted through FeedBitmapDisplayer if the view's tag still matches. On failure the
	 * article URL is recorded in cacheArtcleWithNoImage so later channel-board binds show text
	 * only. root is revealed whenever the view carries a String tag, matching or not.
	 */
	class FeedPosterAsyncTask extends AsyncTask<String, Integer, Integer> {
		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;
		String mImgUrl;

		public FeedPosterAsyncTask(PhotoToLoad p) {
			mPhotoToLoad = p;
		}

		@Override
		protected Integer doInBackground(String... params) {
			mBmp = getBitmapFromArticle(mPhotoToLoad.article_url, mPhotoToLoad.url,
					mPhotoToLoad.urlHash, mPhotoToLoad.title);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mBmp != null) {
				cache.put(mPhotoToLoad.urlHash, mBmp);
				cacheFiles.add(mPhotoToLoad.urlHash);
				if(mPhotoToLoad.imageView != null && mPhotoToLoad.urlHash != null && mPhotoToLoad.imageView.getTag() != null && mPhotoToLoad.imageView.getTag() instanceof String){
					if (((String) mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.urlHash)) {
						mPhotoToLoad.imageView.post(new FeedBitmapDisplayer(mBmp, mPhotoToLoad.holder));
					}
					if(mPhotoToLoad.root != null){
						mPhotoToLoad.root.post(new Runnable() {
							@Override
							public void run() {
								mPhotoToLoad.root.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}else if(mPhotoToLoad.article_url != null){
				cacheArtcleWithNoImage.add(mPhotoToLoad.article_url);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Reads only the file named by the URL's SHA-1 in cacheDirInstar and decodes it at cell size;
	 * it never downloads and returns null when the file is missing.
	 */
	public Bitmap getLocalBitmap(String url) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			String filename = Utils.getSHA1(url);
			try {
				File f = new File(cacheDirInstar, filename);
				if (!f.exists())
					return null;
				bitmap = decodeFile(f, false);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (NullPointerException e) {
			}
		}
		return bitmap;
	}
	
	/**
	 * Same as getLocalBitmap but the caller passes the file name directly.
	 */
	public Bitmap getLocalBitmapFromHash(String hash) {
		Bitmap bitmap = null;
		if (hash != null && !hash.equals("")) {
			String filename = hash;
			try {
				File f = new File(cacheDirInstar, filename);
				if (!f.exists())
					return null;
				bitmap = decodeFile(f, false);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (NullPointerException e) {
			}
		}
		return bitmap;
	}

	/**
	 * Tries the file named by the URL's SHA-1 in cacheDir, decoded at cell size, then, if Settings
	 * allow and the device is online, downloads toward 250x250. The full download is saved as PNG
	 * before being cropped to a 250x250 square and cached in memory. Any exception during download
	 * or save yields null.
	 */
	public Bitmap getBitmap(String url) {
		System.gc();
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			String filename = Utils.getSHA1(url);
			File f = null;
			try {
				f = new File(cacheDir, filename);
				if (f.exists()) {
					bitmap = decodeFile(f, false);
					if (bitmap != null) {
						return bitmap;
					}
				}
			} catch (NullPointerException e) {
			}
			
			mSettings.getFeedImageStatus(filename);
			if (!mSettings.shouldLoadImages())
				return null;
			if (!Utils.isConnected(ctxt))
				return null;
			try {
				bitmap = ScalingUtilities.decodeUrlResource(url, IMG_DEF_WIDTH, IMG_DEF_HEIGHT, true);
				if (bitmap != null) {
					mSettings.addFeedImage(filename, url, 1);
					// The uncropped bitmap is written first; a later disk hit decodes this file
					// and scales it to the cell size instead.
					OutputStream outStream = new FileOutputStream(f);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					} finally {
						outStream.close();
					}
					Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, IMG_DEF_WIDTH, IMG_DEF_WIDTH, ScalingLogic.CROP);
					bitmap.recycle();
					bitmap = scaledBitmap;
					
					cache.put(filename, bitmap);
					cacheFiles.add(filename);
					mSettings.addFeedImage(filename, url, 1);
					return bitmap;
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * Order: memory cache by hash, then the file named hash in cacheDir, then the Settings and
	 * connectivity gate, then the network. The icon URL comes from the site's page; only when that
	 * gives nothing is img_url probed at 16x16, with url_alt as the fallback. The chosen URL is
	 * decoded toward 32x32, saved, fitted to 32x32, cached and recorded with status 1; failures
	 * record status 2 and return null.
	 */
	private Bitmap getFavIcon(String img_url, String url_alt, String hash) {
		if (img_url == null || img_url.equals("")) {
			return null;
		}
		File f = null;
		Bitmap bitmap = null;
		String orig_url = img_url;
		String filename = hash;
		if (hash != null && cache.containsKey(hash)) {
			bitmap = cache.get(hash);
			return bitmap;
		}
		try {
			f = new File(cacheDir, filename);
			if (f.exists()) {
				bitmap = decodeFile(f, false);
				if (bitmap != null) {
					return bitmap;
				}
			}
		} catch (NullPointerException e) {
		}
		if (!mSettings.shouldLoadImages())
			return null;
		if (!Utils.isConnected(ctxt))
			return null;
		
		mSettings.getFeedImageStatus(hash);
		try {
			//1) First try to get fevicon directly from main site url
			String fav_img_url = getFavIconFromUrl(img_url);
			// getFavIconFromUrl falls back to /favicon.ico on most failures, so this branch mainly
			// runs when no site name can be derived from img_url.
			if(fav_img_url != null && !fav_img_url.equals("")){
				img_url = fav_img_url;
			}
			else {
				//2) use URL probe to see if image exist, return null if it is not, then try alt-img file
				bitmap = ScalingUtilities.probeResource(img_url, 16, 16);
				if(bitmap == null){
					if(url_alt != null && !url_alt.equals("")){
						img_url = url_alt;
					}else {
						mSettings.addFeedImage(hash, img_url, 2);
						return null;
					}
				}
			}
			bitmap = ScalingUtilities.decodeUrlResource(img_url, 32, 32, true);
			if (bitmap != null) {
				OutputStream outStream = new FileOutputStream(f);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				} finally {
					outStream.close();
				}
				Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, 32, 32, ScalingLogic.FIT);
				bitmap.recycle();

				bitmap = scaledBitmap;
				cache.put(hash, bitmap);
				cacheFiles.add(hash);
				mSettings.addFeedImage(hash, orig_url, 1);
				return bitmap;
			}
		} catch (Exception e) {
		}
		mSettings.addFeedImage(hash, orig_url, 2);
		return null;
	}

	/**
	 * Memory only: cacheFiles is not updated, so the hash lookups will not find a file for this
	 * hash.
	 */
	public void addCacheBitmap(Bitmap bmp, String hash) {
		cache.put(hash, bmp);
	}

	/**
	 * Chooses an image URL without downloading it: a feed URL that passes the size probe is kept,
	 * otherwise the article page is scraped. Success updates Settings with the article and image
	 * URL pair; no URL, or any exception, records status 2 and returns null.
	 */
	public String getBitmapUrlFromArticle(String article_url, String img_url, String url_hash, String title, int min_width, int min_height) {
		System.gc();
		if (!mSettings.shouldLoadImages())
			return null;
		if (!Utils.isConnected(ctxt))
			return null;
		mSettings.getFeedImageStatus(url_hash);
		try {
			// 1. If the feed item has an image url, probe it; if it is missing or too small,
			// look for a bigger one in the article page
			if(img_url != null && !img_url.equals("")){
				if(ScalingUtilities.probeResource(img_url, min_width, min_height) == null){
					if(article_url == null){
						return null;
					}
					String image_big = getImageUrlFromHtml(article_url, img_url, title);
					if (image_big != null) {
						image_big = Utils.removeBMIShit(image_big);
						img_url = image_big;
					}
				}
			} else {
				//2. If the feed item has no image url, look for one in the article page
				String image_big = getImageUrlFromHtml(article_url, img_url, title);
				if (image_big != null) {
					image_big = Utils.removeBMIShit(image_big);
					img_url = image_big;
				}
			}
			// A scrape that finds nothing leaves img_url at its old value, so a feed URL that
			// failed the probe is still returned here.
			if(img_url == null || img_url.equals("")){
				mSettings.addFeedImage(url_hash, img_url, article_url, 2);
				return null;
			}
			else{
				mSettings.upadateImageByUrl(article_url, img_url);
				return img_url;
			}
		} catch (Exception e) {
			mSettings.addFeedImage(url_hash, img_url, article_url, 2);
			return null;
		}
	}
	
	/**
	 * First looks for a file named url_hash in cacheDirInstar, only when article_url is non-empty.
	 * On a miss, and if Settings and connectivity allow, it picks a URL like
	 * getBitmapUrlFromArticle and hands it to decodeAndSaveBitmapFromSource, which saves and
	 * caches it. Both success paths record the URL for the title; every failure records status 2
	 * for url_hash.
	 */
	public Bitmap getBitmapFromArticle(String article_url, String img_url, String url_hash, String title, int min_width, int min_height) {
		System.gc();

		//First try to load from saved local file
		Bitmap bitmap = null;

		if (article_url != null && !article_url.equals("")) {
			String filename = url_hash;
			try {
				File f = new File(cacheDirInstar, filename);
				if (f.exists()) {
					bitmap = decodeFile(f);
					if (bitmap != null) {
						addArticleImageUrlToCache(title, img_url);
						return bitmap;
					}
				}
			} catch (NullPointerException e){};
		}
		if (!mSettings.shouldLoadImages())
			return null;
		if (!Utils.isConnected(ctxt))
			return null;
		mSettings.getFeedImageStatus(url_hash);
		try {
			// If the feed item has an image url, probe it; if it is missing or too small,
			// look for a bigger one in the article page
			if(img_url != null && !img_url.equals("")){
				if(ScalingUtilities.probeResource(img_url, min_width, min_height) == null){
					if(article_url == null){
						return null;
					}
					String image_big = getImageUrlFromHtml(article_url, img_url, title);
					if (image_big != null) {
						image_big = Utils.removeBMIShit(image_big);
						img_url = image_big;
					}
				}
			} else {
				//If the feed item has no image url, look for one in the article page
				String image_big = getImageUrlFromHtml(article_url, img_url, title);
				if (image_big != null) {
					image_big = Utils.removeBMIShit(image_big);
					img_url = image_big;
				}
			}
			if(img_url != null && !img_url.equals("")){
				mSettings.upadateImageByUrl(article_url, img_url);
				bitmap = decodeAndSaveBitmapFromSource(img_url, url_hash);
				if (bitmap != null) {
					addArticleImageUrlToCache(title, img_url);
					return bitmap;
				}
			}
		} catch (Exception e) {
		}
		mSettings.addFeedImage(url_hash, img_url, article_url, 2);
		return null;
	}
	
	/**
	 * Scrapes only when img_url is already non-empty, with no size probe and no Settings or
	 * connectivity check; when the scrape finds nothing the input URL comes back unchanged, and an
	 * exception gives null.
	 */
	public String getBitmapUrlFromArticle(String article_url, String img_url, String title, int min_width, int min_height) {
		try {
			if(img_url != null && !img_url.equals("")){
				String image_big = getImageUrlFromHtml(article_url, img_url, title);
				if (image_big != null) {
					image_big = Utils.removeBMIShit(image_big);
					img_url = image_big;
				}
			}
			return img_url;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the 250 px default for both minimum dimensions of the size probe.
	 */
	public Bitmap getBitmapFromArticle(String article_url, String img_url, String url_hash, String title) {
		
		return getBitmapFromArticle(article_url, img_url, url_hash, title, IMG_DEF_WIDTH, IMG_DEF_WIDTH);
	}

	/**
	 * Decodes toward twice the cell size, saves that as a PNG named url_hash in cacheDirInstar
	 * and, with scaling on, crops a copy to the cell size for the memory cache. Example: a 133x148
	 * cell decodes toward 266x296 and is cropped to 133x148. Save errors are swallowed, so the
	 * bitmap is still cached and marked with status 1 even if no file was written.
	 */
	public Bitmap decodeAndSaveBitmapFromSource(String image_url, String url_hash) {
		Bitmap bitmap = null;
		Bitmap scaledBitmap = null;
		if(image_url != null){
			scaledBitmap = ScalingUtilities.decodeUrlResource(image_url, DEF_WIDTH, DEF_HEIGHT, false);
		}else {
			return null;
		}
		if (scaledBitmap != null) {
			File f = new File(cacheDirInstar, url_hash);
			try {
				OutputStream outStream;
				outStream = new FileOutputStream(f);
				try {
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				} finally {
					outStream.close();
				}
			} catch (FileNotFoundException e) {
			} catch (Exception e){
			}

			bitmap = scaledBitmap;
		} else {
			return null;
		}
		if (mScaleImages) {
			Bitmap scaledBitmap2 = ScalingUtilities.createScaledBitmap(scaledBitmap, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP);
			bitmap = scaledBitmap2;
		}

		cache.put(url_hash, bitmap);
		cacheFiles.add(url_hash);
		mSettings.addFeedImage(url_hash, image_url, 1);
		return bitmap;
	}

	public String getFavIconFromUrl(String url) {
		String site_url = null;
		String img_url = null;
		site_url = Utils.getNameFromUrl(url);
		if (site_url == null || site_url.equals(""))
			return null;
		if(!site_url.startsWith("http://") && !site_url.startsWith("https://")) {
			site_url = "http://" + site_url;
		}
		try {
			org.jsoup.nodes.Document doc = Jsoup
					.connect(site_url)
					.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
					.timeout(9000).get();
			Elements icons = doc.select("link[rel~=(?i)^(shortcut|icon|shortcut icon)$]");
			if (icons.isEmpty()) {
				return site_url + "/favicon.ico";
			}
			for (Element icon : icons) {
				img_url = icon.attr("abs:href");
				if(img_url.equals("")){
					img_url = site_url + "/favicon.ico";
				}
				break;
			}
			
		} catch (IOException e) {
			return site_url + "/favicon.ico";
			
		} catch (OutOfMemoryError e) {
			System.gc();
			return site_url + "/favicon.ico";
		}
		return img_url;
	}

	/**
	 * Picks an image URL from an article page in two passes. Pass one walks img tags in page order
	 * and accepts an image at once if its file name resembles the title and it passes a 250x250
	 * probe, or if its HTML width and height are both at least 280. Images without size attributes
	 * but with some title similarity are kept for pass two, which probes them in order. Every
	 * accepted hash joins cacheFiles and every failed one cacheRejectedFiles.
	 */
	public String getImageUrlFromHtml(String url, String url_alt, String title) {
		String imgUrl = null;
		ArrayList<String> potentialImg = new ArrayList<String>();
		try {
			try {
				// 3 s timeout; the selector keeps img tags whose src contains .png, .jpg or .jpeg
				// anywhere, ignoring case.
				org.jsoup.nodes.Document doc = Jsoup
						.connect(url)
						.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
						.timeout(3000).get();
				org.jsoup.nodes.Element body = doc.body();
				org.jsoup.select.Elements media = body
						.select("img[src~=(?i)\\.(png|jpe?g)]");
				Set<String> bList = mSettings.getImagesBlacklist();
				for (org.jsoup.nodes.Element src : media) {
					if (src.tagName().equals("img")) {
						String img_src = src.attr("abs:src");
						if(img_src.equals("")){
							continue;
						}
						if(Utils.inImageBlackList(bList, img_src)) {
							continue;
						}
						imgUrl = img_src;
						// The URL is cleaned before hashing, so the cacheFiles and
						// cacheRejectedFiles checks use the hash of the cleaned form.
						imgUrl = Utils.removeBMIShit(imgUrl);
						String bmp_hash = Utils.getSHA1(imgUrl);
						// A hash already in cacheFiles was chosen or saved before, so the same
						// picture is not returned again for another article in this process.
						if (cacheFiles.contains(bmp_hash)) {
							continue;
						}
						if(potentialImg.contains(imgUrl)){
							continue;
						}
						if(cacheRejectedFiles.contains(bmp_hash)) {
							continue;
						}
						// Spaces are removed and both strings lowercased before the Dice score; a
						// score of 0.2 or more triggers a 250x250 probe, and a passing probe
						// returns this image at once. With no title the score stays 0.
						double score = 0;
						if (title != null && !title.equals("")) {
							String query = Utils.getFileFromImgUrl(imgUrl);
							if (query != null) {
								String s1 = query.replace(" ", "").toLowerCase();
								String s2 = title.replace(" ", "").toLowerCase();
								score = mSimService.score(s1, s2);
								if (score >= 0.2) {
									Bitmap bmp = null;
									bmp = ScalingUtilities.probeResource(imgUrl, IMG_DEF_WIDTH, IMG_DEF_WIDTH);
									if (bmp != null) {
										cacheFiles.add(bmp_hash);
										return imgUrl;
									}
								}
							}
						}

						String width = src.attr("width");
						String height = src.attr("height");
						// An img with neither attribute cannot be size-checked here; it becomes a
						// pass-two candidate only if its score reached 0.17, and it is not added
						// to cacheRejectedFiles.
						if(width.equals("") && height.equals("")){
							String style_str = src.attr("style");
							if(!style_str.equals("")){
								String styleValues[] = style_str.split(";");
								for(String value : styleValues){
									if(value.contains("width")){
										width = value.split(":")[1];
										width = height.replaceAll("px|%|em", "");
									}
									if(value.contains("height")){
										height = value.split(":")[1];
										height = height.replaceAll("px|%|em", "");
									}
									if(!width.equals("") && !height.equals("")){
										break;
									}
								}
							}
							if(score >= 0.17){
								potentialImg.add(imgUrl);
							}
							continue;
						}
						// Only a px suffix is stripped. Example: width 300px and height 200 give
						// 300 and 200; 200 is below 280, so the hash is rejected. A missing or
						// non-numeric value such as 100% also ends up rejected.
						width = width.replace("px", "");
						height = height.replace("px", "");
						if(!width.equals("") && !height.equals("") && width != null && height != null){
							try {
								if(Integer.parseInt(width) >= MIN_WIDTH && Integer.parseInt(height) >= MIN_HEIGHT){
									cacheFiles.add(bmp_hash);
									return imgUrl;
								}
							} catch (NumberFormatException e) {
							}
						}
						cacheRejectedFiles.add(bmp_hash);
					}
				}
			} catch (IOException e) {
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		
		// Pass two skips hashes already used or rejected and any URL containing .gif, then probes
		// at 250x250; the first that passes is returned, and every failure is remembered as
		// rejected.
		for(String file: potentialImg){
			String bmp_hash = Utils.getSHA1(file);
			if(cacheFiles.contains(bmp_hash)){
				continue;
			}
			if(file.contains(".gif")){
				continue;
			}
			if(cacheRejectedFiles.contains(bmp_hash)) {
				continue;
			}
			Bitmap bmp = ScalingUtilities.probeResource(file, IMG_DEF_WIDTH, IMG_DEF_WIDTH);
			if(bmp != null){
				cacheFiles.add(bmp_hash);
				return file;
			}
			cacheRejectedFiles.add(bmp_hash);
		}
		return null;
	}

	/**
	 * Decodes near the cell size with small images ignored, then rescales to the cell size when
	 * scaling is on: CROP normally, FIT when the decoded image is under 140 px in both dimensions.
	 * Example: 100x120 uses FIT; 100x200 uses CROP because its height is 140 or more.
	 */
	private Bitmap decodeFile(File f) {
		ScalingLogic sl = ScalingLogic.CROP;
		Bitmap bitmap = null;
		Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP, true);
		if (unscaledBitmap != null) {
			Bitmap scaledBitmap = unscaledBitmap;

			if (unscaledBitmap.getWidth() < 140 && unscaledBitmap.getHeight() < 140) {
				sl = ScalingLogic.FIT;
			}
			if (mScaleImages) {
				scaledBitmap= ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH, MAX_HEIGHT, sl);
			} 
			bitmap = scaledBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Same size rule as decodeFile(File), but the caller chooses ignoreSmall and the result is
	 * rescaled to the cell size whether or not scaling is on.
	 */
	private Bitmap decodeFile(File f, boolean ignoreSmall) {
		ScalingLogic sl = ScalingLogic.CROP;
		Bitmap bitmap = null;
		Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP, ignoreSmall);
		if (unscaledBitmap != null) {

			if (unscaledBitmap.getWidth() < 140 && unscaledBitmap.getHeight() < 140) {
				sl = ScalingLogic.FIT;
			}
			
			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH, MAX_HEIGHT, sl);
			bitmap = scaledBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Decodes near the cell size, then crops to the given width and height when scaling is on,
	 * recycling the intermediate bitmap.
	 */
	private Bitmap decodeFile(File f, int width, int height) {
		Bitmap bitmap = null;
		Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP, true);
		if (unscaledBitmap != null) {
			Bitmap scaledBitmap = null;
			if (mScaleImages) {
				scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, width, height, ScalingLogic.CROP);
				unscaledBitmap.recycle();
			} 
			bitmap = scaledBitmap;
		}
		return bitmap;
	}

	/**
	 * Sets each loader's pause flag; a loader checks it only at the top of its loop, so one
	 * already waiting on its queue takes one more request after being woken. Work already handed
	 * to AsyncTasks or threads keeps running.
	 */
	public void stopLoaderThread() {
		photoLoaderThread.onPause();
		FeedphotoLoaderThread.onPause();
		FavIconLoaderThread.onPause();
	}

	/**
	 * Clears the flags and notifies the pause locks so paused loaders continue with their queues.
	 */
	public void resumeLoaderThread() {
		photoLoaderThread.onResume();
		FeedphotoLoaderThread.onResume();
		FavIconLoaderThread.onResume();
	}

	// image fade
	public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
		if (imageView != null) {
			if (bitmap != null) {
				Resources resources = imageView.getResources();
				BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
				setImageDrawableWithFade(imageView, bitmapDrawable);
			}
		}
	}

	/**
	 * With an existing drawable, cross-fades from it to the new one over 250 ms; with none, the
	 * new drawable is set through post, without a transition.
	 */
	public static void setImageDrawableWithFade(final ImageView imageView, final Drawable drawable) {
		final Drawable currentDrawable = imageView.getDrawable();
		if (currentDrawable != null) {
			final Drawable[] arrayDrawable = new Drawable[2];
			arrayDrawable[0] = currentDrawable;
			arrayDrawable[1] = drawable;
			final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
			transitionDrawable.setCrossFadeEnabled(true);
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(250);
		} else {
			imageView.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(drawable);
				}
			});
		}
	}
	
	/**
	 * Text-only layout: needs holder.title to be non-null, then fills title_long with the bold
	 * title, a blank line and the description as HTML. The two replacements tidy entity fragments
	 * before parsing. Read items are greyed; screens 1184 px high or less get tighter spacing. It
	 * touches views directly, unlike showFeedHolderViewWithImage.
	 */
	public void showFeedHolderViewWithNoImage(ViewHolder holder) {
		if(holder == null || holder.title == null){
			return;
		}
		holder.title_long.setVisibility(View.VISIBLE);
		if(holder.imageLoader != null){
			holder.imageLoader.setVisibility(View.GONE);
		}
		String title = holder.title_string;
		String desc = holder.description;
		String title_text = "<b>" + title + "</b>.<br><br>" + desc;
		title_text = title_text.replace("&;", "&");
		title_text = title_text.replace("amp;;", "");

		holder.title_long.setText(Html.fromHtml(title_text));
		if (holder.IsReaded) {
			if(holder.getFeed_image() != null){
				holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
			}
			holder.title_long.setTextColor(Color.parseColor("#b1b1b1"));
		} else {
			holder.title_long.setTextColor(Color.parseColor("#5a5a5a"));
		}
		if(SCREEN_HEIGHT <= 1184 ){
			holder.title_long.setLineSpacing(-3, 1);
		}
	}
	
	/**
	 * Image layout: each view change is posted to its view, so the title over a gradient replaces
	 * the long text, the image is set and read items get a grey filter. Does nothing when the
	 * holder, its title or its feed image is missing.
	 */
	public void showFeedHolderViewWithImage(final ViewHolder holder, final Bitmap b){
		if(holder == null || holder.title == null || holder.getFeed_image() == null){
			return;
		}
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
		if (holder.IsReaded) {
			holder.getFeed_image().post(new Runnable() {
				@Override
				public void run() {
					holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
					Resources resources = holder.getFeed_image().getResources();
					BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, b);
					holder.getFeed_image().setImageDrawable(bitmapDrawable);
				}
			});
		} else {
			holder.getFeed_image().post(new Runnable() {
				@Override
				public void run() {
					holder.getFeed_image().setColorFilter(null);
					holder.getFeed_image().setVisibility(View.VISIBLE);
					Resources resources = holder.getFeed_image().getResources();
					BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, b);
					holder.getFeed_image().setImageDrawable(bitmapDrawable);
				}
			});
		}
		holder.title.post(new Runnable() {
			@Override
			public void run() {
				if (holder.IsReaded) {
					holder.title.setTextColor(Color.parseColor("#ffb1b1b1"));
				} else {
					holder.title.setTextColor(Color.parseColor("#ffffffff"));
				}
				// Unlike the text-only layout, a single line break separates title and description
				// because the text sits over the image.
				String title_text = "<b>" + holder.title_string + "</b>.<br>" + holder.description;
				title_text = title_text.replace("&;", "&");
				title_text = title_text.replace("amp;;", "");
				holder.title.setText(Html.fromHtml(title_text));
				holder.title.setTypeface(tf);
				holder.title.setBackgroundResource(R.drawable.listgrad);
				
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setShadowLayer(1.7f, 0, 0, 0xFF000000);
				holder.title.setLineSpacing(-3, 1);
				holder.getFeed_image().setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Posted to the UI thread by the loaders; a bitmap is shown and the view made visible,
	 * otherwise the view is hidden only if hideIfEmpty is set. The listener, when present, hears
	 * the outcome either way.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		OnImageViewUpdatedListener mOnUpdateList;
		ViewHolder holder;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
			
		}
		
		public BitmapDisplayer(Bitmap b, ViewHolder h) {
			bitmap = b;
			holder = h;
			imageView = h.feed_image;
		}

		public BitmapDisplayer(Bitmap b, ImageView i, OnImageViewUpdatedListener onUpdateList) {
			bitmap = b;
			imageView = i;
			mOnUpdateList = onUpdateList;
		}

		public void run() {
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				if (mOnUpdateList != null) {
					mOnUpdateList.onUpdate(true);
				}
				imageView.requestLayout();
			} else {
				if (hideIfEmpty && imageView != null){
					imageView.setVisibility(View.GONE);
				}
				if (mOnUpdateList != null) {
					mOnUpdateList.onUpdate(false);
				}
			}
		}
	}

	/**
	 * Hides the view whenever there is no bitmap, regardless of hideIfEmpty.
	 */
	class FavIconBitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		ViewHolder holder;

		public FavIconBitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.requestLayout();
			} else if (imageView != null) {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on the UI thread for feed requests: a holder with a feed image gets the full image
	 * layout, otherwise the plain image is faded in and the progress view hidden. Without a bitmap
	 * it falls back to the text-only layout or just hides the progress view.
	 */
	class FeedBitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		ViewHolder holder;

		public FeedBitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}
		
		public FeedBitmapDisplayer(Bitmap b, ViewHolder h) {
			bitmap = b;
			holder = h;
			imageView = h.feed_image;
		}
		

		public void run() {
			if (bitmap != null) {
				if(holder.getFeed_image() != null){
					showFeedHolderViewWithImage(holder, bitmap);
				}else if (holder.getImage() != null) {
					if (holder.imageLoader != null) {
						holder.imageLoader.setVisibility(View.GONE);
					}
					holder.getImage().setVisibility(View.VISIBLE);
					setImageBitmapWithFade(holder.getImage(), bitmap);
					
				}
			} else {
				if (hideIfEmpty && holder.getImage() != null) {
					holder.getImage().setVisibility(View.GONE);
				}
				if(holder.getFeed_image() != null){
					showFeedHolderViewWithNoImage(holder);
				}else if (holder.imageLoader != null) {
					holder.imageLoader.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Empties the memory cache and deletes the files in cacheDir; cacheDirInstar and the names in
	 * cacheFiles are left as they are.
	 */
	public void clearCache(){
		cache.clear();
		File[] files = cacheDir.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Runs on its own thread, started by FavIconLoader; the bitmap is cached under urlHash and
	 * posted only when the view's tag is a String equal to urlHash and a bitmap exists.
	 */
	class FavIconFetcher implements Runnable {
		PhotoToLoad mPhotoToLoad;
		Bitmap mBmp;

		public FavIconFetcher(PhotoToLoad p) {
			mPhotoToLoad = p;
		}

		@Override
		public void run() {
			mBmp = getFavIcon(mPhotoToLoad.url, mPhotoToLoad.url_alt, mPhotoToLoad.urlHash);
			if (mBmp != null) {
				cache.put(mPhotoToLoad.urlHash, mBmp);
				cacheFiles.add(mPhotoToLoad.urlHash);
			}

			if (mPhotoToLoad.imageView != null
					&& mPhotoToLoad.urlHash != null
					&& (mPhotoToLoad.imageView.getTag() != null)
					&& (mPhotoToLoad.imageView.getTag() instanceof String)
					&& ((String) mPhotoToLoad.imageView.getTag())
							.equals(mPhotoToLoad.urlHash)) {
				mPhotoToLoad.imageView.post(new Runnable() {
					@Override
					public void run() {
						mPhotoToLoad.imageView.setImageBitmap(mBmp);
						mPhotoToLoad.imageView.setVisibility(View.VISIBLE);
					}
				});

			}
		}
	}

	/**
	 * One pending request. urlHash is both the cache key the worker writes and the value it
	 * compares with the view's tag; depending on the constructor it is the SHA-1 of the URL, a
	 * caller tag, or the holder's url_hash.
	 */
	private class PhotoToLoad {
		public String url;
		public String url_alt;
		public ImageView imageView;
		public String article_url;
		public String urlHash;
		boolean isRounded;
		public OnImageViewUpdatedListener onUpdateIVListener;
		public String title;
		public ViewHolder holder;
		public View root;
		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
			article_url = null;
			holder = null;
			urlHash = Utils.getSHA1(u);
			isRounded = false;
		}
		
		public PhotoToLoad(String u, ImageView i, View root) {
			url = u;
			imageView = i;
			article_url = null;
			holder = null;
			urlHash = Utils.getSHA1(u);
			isRounded = false;
			this.root = root;
		}

		public PhotoToLoad(String u, ImageView i, boolean rounded) {
			url = u;
			imageView = i;
			article_url = null;
			holder = null;
			urlHash = Utils.getSHA1(u);
			isRounded = rounded;
		}

		public PhotoToLoad(String u, String article_url, ImageView i) {
			url = u;
			imageView = i;
			holder = null;
			this.article_url = article_url;
			urlHash = Utils.getSHA1(u);
			isRounded = false;
		}

		public PhotoToLoad(String u, String article_url, String tag,
				ImageView i) {
			url = u;
			imageView = i;
			holder = null;
			this.article_url = article_url;
			urlHash = tag;
			isRounded = false;
		}
		
		/**
		 * Fields set by no assignment here keep their defaults: isRounded false, holder and root
		 * null.
		 */
		public PhotoToLoad(String u, String page, String tag, ImageView i, OnImageViewUpdatedListener onUpdateList) {
			url = u;
			imageView = i;
			urlHash = tag;
			this.article_url = page;
			this.onUpdateIVListener = onUpdateList;
		}
		
		/**
		 * Targets holder.image when present, otherwise holder.feed_image, and takes the holder's
		 * url_hash and root.
		 */
		public PhotoToLoad(String u, String article_url, ViewHolder holder) {
			url = u;
			this.holder = holder;
			if (holder.getImage() != null) {
				imageView = holder.getImage();
			}else if (holder.getFeed_image() != null) {
				imageView = holder.getFeed_image();
			}
			this.article_url = article_url;
			urlHash = holder.url_hash;
			isRounded = false;
			if(holder != null){
				this.root = holder.root;
			}
		}

		/**
		 * The holder's url_hash, when set, takes precedence over any hash computed from the URLs.
		 */
		public PhotoToLoad(String u, String article_url, String title, ViewHolder holder) {
			url = u;
			this.holder = holder;
			if (holder != null) {
				if (holder.getImage() != null) {
					imageView = holder.getImage();
				}else if(holder.getFeed_image() != null) {
					imageView = holder.getFeed_image();
				}
			}
			this.article_url = article_url;
			this.title = title;
			if(u != null && u.equals("")){
				urlHash = Utils.getSHA1(u);
			}
			if(article_url != null && article_url.equals("")){
				urlHash = Utils.getSHA1(article_url);
			}
			if(holder != null && holder.url_hash != null){
				urlHash = holder.url_hash;
			}
			isRounded = false;
			if(holder != null){
				this.root = holder.root;
			}
		}

		public PhotoToLoad(String u, ImageView i, String tag) {
			url = u;
			imageView = i;
			article_url = null;
			urlHash = tag;
			holder = null;
			isRounded = false;
		}

		public PhotoToLoad(String u, String alt, ImageView i, String tag) {
			url = u;
			url_alt = alt;
			imageView = i;
			article_url = null;
			urlHash = tag;
			holder = null;
			isRounded = false;
		}
	}
	
	/**
	 * Draws an opaque circle centred on the bitmap with radius half its height, then draws the
	 * bitmap with SRC_IN so only pixels inside the circle remain and the rest is transparent.
	 * Example: a 200x100 bitmap keeps a 100 px circle at its centre. Returns a new ARGB_8888
	 * bitmap the same size as the input; null gives null.
	 */
	public Bitmap getRoundedShape(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int color = Color.BLUE;
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getHeight() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Same masking as getRoundedShape on a decoded resource; with SRC_IN only the alpha of color
	 * affects the result, the visible colours come from the bitmap.
	 */
	public Bitmap getRoundedShapeFromResource(int img_res, int color) {
		Bitmap bitmap = BitmapFactory.decodeResource(ctxt.getResources(), img_res);
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getHeight() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Wraps the list the loader threads wait on; callers synchronize on photosToLoad for every
	 * add, remove and notify.
	 */
	class PhotosQueue {
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

		/**
		 * Removes every pending request whose ImageView is this same instance; the index moves on
		 * only when nothing was removed, so adjacent matches are not skipped.
		 */
		public void Clean(ImageView image) {
			if (image == null)
				return;
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					try {
						if (photosToLoad.get(j).imageView == image)
							photosToLoad.remove(j);
						else
							++j;
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
			}
		}
	}

	/**
	 * Endless loop: waits while paused, waits on the queue when it is empty, then takes the oldest
	 * request and runs a PhotoLoadAsyncTask, on the parallel pool from Honeycomb on. The second
	 * size check covers a wake-up that finds the queue still empty. The loop ends on an interrupt
	 * during the queue wait or when the interrupt flag is seen at the end of a pass.
	 */
	class PhotosLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;
		
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				do {
					
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					// do nothing until some requests have come.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.remove();
						}
						PhotoLoadAsyncTask ploader = new PhotoLoadAsyncTask(photoToLoad);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							/** Execute AsyncTask in Honeycomb and later */
							ploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							/** Execute AsyncTask in Pre-Honeycomb */
							ploader.execute();
						}
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Same loop as PhotosLoader, but each favicon request gets a new plain thread running
	 * FavIconFetcher, so the number of concurrent favicon loads follows the number of requests.
	 */
	class FavIconLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;
		
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				do {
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
						PhotoToLoad photoToLoad;
						synchronized (favIconQueue.photosToLoad) {
							photoToLoad = favIconQueue.photosToLoad.remove();
						}
						FavIconFetcher favFeatcher = new FavIconFetcher(photoToLoad);
						Thread thread = new Thread(favFeatcher);
						thread.start();
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Same loop as PhotosLoader for article images, running each request as a FeedPosterAsyncTask
	 * so the cache and view updates happen in its onPostExecute.
	 */
	class FeedPhotosLoader extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;
		
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				do {
					
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					// do nothing until some requests have come.
					if (feedPhotosQueue.photosToLoad.size() == 0) {
						synchronized (feedPhotosQueue.photosToLoad) {
							feedPhotosQueue.photosToLoad.wait();
						}
					}
					if (feedPhotosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (feedPhotosQueue.photosToLoad) {
							photoToLoad = feedPhotosQueue.photosToLoad.remove();
						}
						FeedPosterAsyncTask fploader = new FeedPosterAsyncTask(photoToLoad);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							/** Execute AsyncTask in Honeycomb and later */
							fploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							/** Execute AsyncTask in Pre-Honeycomb */
							fploader.execute();
						}
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {

			}
		}
	}
}
