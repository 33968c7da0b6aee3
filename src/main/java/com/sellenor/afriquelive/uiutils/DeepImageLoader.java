/*
 * Loads article thumbnail bitmaps through three layers: a static in-memory map, image files in a
 * cache directory, and the network when a connection exists. Every downloaded image is saved at
 * full decoded size as a PNG, then cropped to MAX_WIDTH by MAX_HEIGHT before it is returned and
 * put in the memory map. When the given image URL does not probe as usable, the article page is
 * fetched with Jsoup and searched for a large enough image. A background thread takes PhotoToLoad
 * requests from a shared queue, loads each one, and posts the result to its ImageView on the UI
 * thread. The caches are static, so every instance shares them.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.JaroWinklerStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class DeepImageLoader {
    private static final String TAG = DeepImageLoader.class.getName();

    /**
     * Keys are the SHA-1 of the URL in getBitmap, and the caller's tag in getBitmapFromArticle and
     * the loader thread.
     */
    private static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
    private static ConcurrentHashMap<String, String> articlesImageCache = new ConcurrentHashMap<String, String>();
    private static ArrayList<String> potentialImg = new ArrayList<String>();

    private File cacheDir;
    private Context ctxt;

    private StringSimilarityService mSimService;
    private SimilarityStrategy mStrategy = null;

    private static List<String> cacheFiles = null; 
    /**
     * SHA-1s of image URLs already returned by getImageUrlFromHtml, so a later article never gets
     * the same scraped image. Each init replaces it with an empty list.
     */
    private static List<String> cacheFoundBmp = null;
    private static List<String> cacheRejectedFiles = null;

    private static List<String> cacheArtcleWithNoImage = null;

    /**
     * Static, and created again only when it is null or its directory no longer exists.
     */
    private static File cacheDirInstar;

    /**
     * mScaleImages decides whether getBitmapFromArticle and decodeFile(File) scale. mHideEmpty
     * makes BitmapDisplayer hide the view when no bitmap arrives.
     */
    boolean mScaleImages = true;
    boolean mHideEmpty = false;

    int stub_id = 0;

    final int REQUIRED_SIZE = 120; // TODO: the size must correspond to the size of view on the fragment
    /**
     * DEF_WIDTH and DEF_HEIGHT copy MAX at field initialization, so they stay 600x2220 after init
     * resets MAX to 130x130. Downloads are decoded at DEF size, and results are cropped to MAX
     * size.
     */
    int MAX_WIDTH = 600, MAX_HEIGHT = 2220,
            DEF_WIDTH = MAX_WIDTH, DEF_HEIGHT = MAX_HEIGHT,
            IMG_DEF_WIDTH = 250, IMG_DEF_HEIGHT = 250;

    /**
     * Declared size an image scraped from a page must reach to be chosen at once.
     */
    final int MIN_WIDTH = 230, MIN_HEIGHT = 230;
    final boolean IMG_SCALE = false;

    Settings mSettings = null;


    /**
     * Float source of MAX_WIDTH and MAX_HEIGHT. The setters keep both copies in step, and a value
     * such as 130.7 is truncated to 130.
     */
    float max_width = 130, max_height = 130; // TODO: this still seems to be for scaling the image (should be corresponding to the size of frame*with and hight on the fragm

    public DeepImageLoader(Context context) {

        init(context);
    }
    public static ConcurrentHashMap<String, Bitmap> getCache() {
        return cache;
    }

    public static ConcurrentHashMap<String, String> getArticleImageCache() {
        return articlesImageCache;
    }

	/**
	 * Picks the cache directory in order: a data_dir subfolder of external storage when it is
	 * mounted, then the context cache dir, then Utils.getStorageDir. It creates the directory if
	 * it is missing.
	 */
	private void init(Context c) {
		//Make the background thead low priority. This way it will not affect the UI performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		this.ctxt = c;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			cacheDir = new File(android.os.Environment.
					getExternalStorageDirectory(),ctxt.getString(R.string.data_dir));
		}
		else {
			cacheDir = c.getCacheDir(); // TODO: here must be getExternalStorageDir
		}
		if(cacheDir == null) cacheDir = Utils.getStorageDir(ctxt);
		if(!cacheDir.exists()) cacheDir.mkdirs();

		// Wrapped with synchronizedList so adds from the loader thread and from callers are
		// serialized.
		if(cacheArtcleWithNoImage == null) {
			cacheArtcleWithNoImage = Collections.synchronizedList(new ArrayList<String>());
		}

		if(cacheRejectedFiles == null) {
			cacheRejectedFiles = Collections.synchronizedList(new ArrayList<String>());
		}

		if(cacheDirInstar == null || !cacheDirInstar.exists())
		{
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				cacheDirInstar = new File(android.os.Environment.
						getExternalStorageDirectory(),ctxt.getString(R.string.data_dir));
			}
			else {
				cacheDirInstar = c.getApplicationContext().getCacheDir();
			}
			if(!cacheDirInstar.exists()) cacheDirInstar.mkdirs();
		}

		mSettings = Settings.getInstance(ctxt);
		cacheDir.list();

		// list() gives null when the directory cannot be read, and then the list starts empty.
		if(cacheDir.list() != null) 
			try{
				cacheFiles = new ArrayList<String>(
						Arrays.asList(cacheDir.list()));
			}catch(NullPointerException e){

				cacheFiles = new ArrayList<String>();
			}
		else
			cacheFiles = new ArrayList<String>();

		cacheFoundBmp = new ArrayList<String>();

		// Overwrites the field defaults, so the cropping size after construction is 130x130.
		MAX_WIDTH  = (int) max_width; // TODO: these sizes must come from the fragment viewer
		MAX_HEIGHT = (int)max_height;
		mStrategy = new JaroWinklerStrategy();
		mSimService = new StringSimilarityServiceImpl(mStrategy);


	}

	public void setMax_width(final float max_width) {
		this.max_width = max_width;
		MAX_WIDTH  = (int) max_width;
	}

	public void setMax_height(final float max_height) {
		this.max_height = max_height;
		MAX_HEIGHT  = (int) max_height;
	}

	public void addCacheBitmap(final Bitmap btmp, final String Sha1){

		cache.put(Sha1, btmp);
	}

	/**
	 * Looks first for a file in cacheDir named by the URL's SHA-1. Returns null for an empty URL,
	 * or when there is no usable file and no connection.
	 */
	public Bitmap getBitmap(final String url){

		if(url == null || url.equals("")) return null;
		final String sha   = Utils.getSHA1(url);

		Bitmap btmp = null;

		File f = null;
		try{

			f = new File(cacheDir, sha);
			btmp = decodeFile(f, false);
			if (btmp != null) return btmp;

		}catch(NullPointerException e)
		{
			Log.d(TAG,"feedReaderAsync  getMediaDB() leave for ");
		}

		if(!Utils.isConnected(ctxt)) return null;

		try {
			// Download the image
			btmp = ScalingUtilities.decodeResource(new URL(url).openStream(), DEF_WIDTH, DEF_HEIGHT, true);
			if(btmp != null)
			{
				OutputStream outStream = new FileOutputStream(f);
				btmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.close();

				// The scaled copy is made before the source is recycled.
				Bitmap scaled = ScalingUtilities.createScaledBitmap(btmp,MAX_WIDTH,MAX_HEIGHT,ScalingUtilities.ScalingLogic.CROP);
				btmp.recycle();
				btmp = scaled;
				cache.put(sha, btmp); // save in the mem cache
				cacheFiles.add(sha); 

			}

		} catch (Exception ex){
		} catch (Error er) {
		}

		// Every Exception and Error is swallowed. A failure after decoding returns the unscaled
		// download, and an earlier one returns null.
		return btmp;
	}

	/**
	 * tag names both the cache file and the memory key. Steps: disk by tag, connectivity check,
	 * probe imgUrl, scrape the article page if needed, then download, save and scale.
	 */
	public Bitmap getBitmapFromArticle(final String articleUrl, 
			String imgUrl,
			final String tag){

		File f = null;

		Bitmap btmp = null;
		//
		// Use it as a cached picture file name
		//
		if(tag != null 
				&& !tag.equals("")){
			try{
				
				f = new File(cacheDir, tag);
				if(f.exists()){
					btmp = decodeFile(f);
					Log.d(TAG, "From disk("+ 
							btmp.getHeight() + "x"+ btmp.getWidth() + ") "+ f.getPath());
					if (btmp != null) return btmp;
				}

			}catch(NullPointerException e)
			{
				Log.d(TAG,"getBitmapFromArticle  getMediaDB() leave for ");
			}
		}

		if(!Utils.isConnected(ctxt)) return null;
		try {
			
			// cond1 is true only when probing imgUrl at 250x250 gives a non-null result. An empty
			// imgUrl leaves it false, so the page is scraped.
			boolean cond1 = false;
			if(imgUrl != null && !imgUrl.equals(""))
				cond1 = ScalingUtilities.probeResource(imgUrl, IMG_DEF_WIDTH, 
						IMG_DEF_HEIGHT) == null? false: true;
			
			
            // look for an image in the article page when the given one is unusable
            if(articleUrl != null && !articleUrl.equals("") 
        		       && !cond1){
            	// imgUrl is replaced only when scraping finds something. Otherwise the original
            	// imgUrl is still tried.
            	String url = getImageUrlFromHtml(articleUrl);
				if(url != null)
					imgUrl = Utils.removeBMIShit(url);

			}

			if(imgUrl != null && !imgUrl.equals(""))
			{
				btmp = ScalingUtilities.decodeResource(new URL(imgUrl).openStream(), DEF_WIDTH, DEF_HEIGHT, IMG_SCALE);

				if(btmp != null)
				{
					OutputStream outStream = new FileOutputStream(f);
					btmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.close();

					if(mScaleImages)
					{
						Bitmap scaled = ScalingUtilities.createScaledBitmap(btmp,MAX_WIDTH,MAX_HEIGHT,ScalingUtilities.ScalingLogic.CROP);
						btmp.recycle();
						btmp = scaled;
					}

					cache.put(tag, btmp); // save in the mem cache
					cacheFiles.add(tag);
					Log.d(TAG, "From site("+ 
							btmp.getHeight() + "x"+ btmp.getWidth() + ") "+ f.getPath());
					return btmp;

				}
			}

		} catch (Exception ex){

			// Any failure during probing, download or saving gives null.
			Log.d(TAG, "getBitmapFromArticle: getting: "+
					imgUrl+" failed! Exception: "+ex.toString()); 

		}

		return null;

	}

	/**
	 * Fetches the page with a desktop user agent and a 3-second timeout. It returns the first
	 * unseen png/jpg/jpeg image whose declared width and height are both at least 230, and records
	 * its SHA-1. If none qualifies, it falls back to the first image that has no size attributes.
	 */
	public String getImageUrlFromHtml(String url){
		final Document doc;
		final Elements media;
		final ArrayList<String> paths = new ArrayList<String>();

		try {
			doc = Jsoup.connect(url).
					userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) " +
							"AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664." +
							"3 Safari/537.36").timeout(3000).get();

			// The ~= selector matches an extension anywhere in src, case-insensitively.
			media = doc.body().select("img[src~=(?i)\\.(png|jpe?g)]");

			for (Element src : media) {
				final String tag = src.attr("abs:src");

				// abs:src is empty when src cannot be resolved to an absolute URL.
				if(tag.equals("")) continue;

				if (src.tagName().equals("img") &&
						!tag.contains("logo") &&
						!tag.contains("click") &&
						!tag.contains("svg")
						&& !tag.contains("icon")
						) {
					final String path = src.attr("abs:src");
					final String sha   = Utils.getSHA1(path);

					if(cacheFoundBmp.contains(sha)) continue;

					String iWidth = src.attr("width"); 
					String iHeight = src.attr("height");

					// The inline style is read only when both attributes are missing. Example:
					// "width: 300px; height: 250px" splits on ";" and ":" and strips units, giving
					// "300" and "250".
					if(iWidth.equals("") && iHeight.equals(""))
					{
						final String s = src.attr("style");

						if(!s.equals(""))
							for(String s1: s.split(";")){

								if(s1.contains("width")) {
									final String sw = s1.split(":")[1];
									iWidth = sw.trim().replaceAll("px|%|em", "");
								}

								if(s1.contains("height")){

									final String sh = s1.split(":")[1];
									iHeight = sh.trim().replaceAll("px|%|em", "");
								}

								if(!iWidth.equals("") 
										&& 
										!iHeight.equals("")) 
									break;
							}

						// Every image without size attributes is added, including one whose style
						// size later qualifies it.
						paths.add(Utils.removeBMIShit(path)); // keep as a fallback candidate

					}

					// A size that is not a plain integer, such as "auto", makes parseInt throw,
					// and that image is skipped.
					if (!iWidth.equals("") && !iHeight.equals("") && iWidth != null && iHeight != null) {
						try {
							// Example: width 300 and height 200 fails because 200 is below
							// MIN_HEIGHT (230).
							if((Integer.parseInt(iWidth)) >= MIN_WIDTH 
									&& 
									(Integer.parseInt(iHeight)) >= MIN_HEIGHT)
							{
								cacheFoundBmp.add(sha);
								return Utils.removeBMIShit(path);
							}
						} catch (NumberFormatException nfe) {
							// skip this image
						}
					}

				}
			}

		} catch (IOException e) {

			// A fetch or parse failure returns null without trying the fallback list.
			return null;
		} catch (Exception e){

			return null;
		}

		// only the first fallback candidate is probed
		if(!paths.isEmpty()){
			// The fallback is not added to cacheFoundBmp, so it can be returned again for another
			// page.
			String p = paths.get(0);
			if(ScalingUtilities.
					probeResource(p,
							IMG_DEF_WIDTH, IMG_DEF_HEIGHT)!=null
					)
				return p;
		}

		return null;

	}

	/**
	 * Every removal and wait synchronizes on photosToLoad itself. A producer must lock and notify
	 * that same list to wake the loader.
	 */
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	private class PhotoToLoad
	{
		public String url;
		public String pageUrl;

		public String imgTag;
		public ImageView imageView;
		public OnImageViewUpdatedListener onUpdateIVListener;
	}

	class PhotosQueue
	{
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
	}


	/**
	 * Loops forever: it waits while the queue is empty, takes the head, loads it through
	 * getBitmapFromArticle, caches any result under imgTag, and posts it to the view.
	 */
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while(true)
				{
					//thread waits until there are images in the queue to be retrieved
					if(photosQueue.photosToLoad.size() == 0)
					{
						synchronized(photosQueue.photosToLoad)
						{
							photosQueue.photosToLoad.wait();
						}
					}

					// Checks again after waking, because wait can return with the queue still
					// empty.
					if(photosQueue.photosToLoad.size() != 0)
					{
						PhotoToLoad photoToLoad;
						synchronized(photosQueue.photosToLoad)
						{
							photoToLoad = photosQueue.photosToLoad.remove();
						}

						Bitmap bmp = getBitmapFromArticle(
								photoToLoad.pageUrl, 
								photoToLoad.url, 
								photoToLoad.imgTag);


						if(bmp!=null){ 
							cache.put(photoToLoad.imgTag, bmp);
							cacheFiles.add(photoToLoad.imgTag);
						}


						// only display if the view still expects this image
						if(photoToLoad.imageView != null && photoToLoad.imgTag != null) 
							if((String) photoToLoad.imageView.getTag() != null) 
								if(((String) photoToLoad.imageView.getTag()).equals(photoToLoad.imgTag))
								{
									// A view that was re-tagged for another article while this
									// load ran fails the tag check, so the stale image is never
									// shown.
									photoToLoad.imageView.post(new BitmapDisplayer(bmp, 
											photoToLoad.imageView, 
											photoToLoad.onUpdateIVListener));
								}
					}
					// Interrupted exits the loop and clears the flag. An interrupt during wait
					// throws InterruptedException, which also ends the thread.
					if(Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Used to display bitmap in the UI thread
	 */
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;

		OnImageViewUpdatedListener mOnUpdateList;

		public BitmapDisplayer(Bitmap b, 
				ImageView i,
				final OnImageViewUpdatedListener mOnUpdateList){
			bitmap = b; 
			imageView = i;
			this.mOnUpdateList = mOnUpdateList;
		}

		public void run()
		{
			// The listener gets true when an image is shown and false when the view is hidden.
			// With a null bitmap and mHideEmpty false, the view is left untouched.
			if(bitmap != null)
			{
				imageView.setVisibility(View.VISIBLE);

				ImageLoader.setImageBitmapWithFade(imageView, bitmap);
				if(mOnUpdateList != null) mOnUpdateList.onUpdate(true);

			}
			else if(mHideEmpty) {
				imageView.setVisibility(View.GONE);
				imageView.requestLayout();
				if(mOnUpdateList != null) mOnUpdateList.onUpdate(false);
			}
		}
	}


	/**
	 * Decodes with middle=true and scales only when mScaleImages is set.
	 */
	private Bitmap decodeFile(File f){

		Bitmap b = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, 
				ScalingUtilities.ScalingLogic.CROP, true);

		if(b == null) return b;

		Bitmap b1 = null;

		if(mScaleImages)
		{
			// Images under 115 pixels on both sides are fitted instead of cropped. For example,
			// 100x80 uses FIT and 100x200 uses CROP.
			ScalingUtilities.ScalingLogic scL = (b.getWidth() < 115 
					&& b.getHeight() < 115) ? ScalingUtilities.ScalingLogic.FIT :
						ScalingUtilities.ScalingLogic.CROP; 

			b1 = ScalingUtilities.createScaledBitmap(b,MAX_WIDTH,MAX_HEIGHT,scL);
			b.recycle();
		}


		return b1;

	}

	/**
	 * Same as decodeFile(File), but it always scales and passes middle through to the decoder.
	 */
	private Bitmap decodeFile(final File f, final boolean middle)
	{

		Bitmap b = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, 
				ScalingUtilities.ScalingLogic.CROP, middle);

		if(b == null) return b;



		ScalingUtilities.ScalingLogic scL = (b.getWidth() < 115 
				&& b.getHeight() < 115) ? ScalingUtilities.ScalingLogic.FIT :
					ScalingUtilities.ScalingLogic.CROP; 

		Bitmap b1 = ScalingUtilities.createScaledBitmap(b,MAX_WIDTH,MAX_HEIGHT,scL);
		b.recycle();

		return b1;

	}

	/**
	 * Empties only the memory map. Files on disk and the name lists are kept.
	 */
	public static void clearBitmapsCache()
	{
		cache.clear();
	}


}
