/*
 * Loads images for ImageViews from a hashed file cache on storage or, failing that, from the
 * network. Decoded bitmaps are kept in a static in-memory map shared by all instances.
 * DisplayImage shows a bitmap at once when the memory map holds the URL; otherwise it enqueues a
 * PhotoToLoad. One PhotosLoader thread per instance drains that queue, calls getBitmap and posts a
 * BitmapDisplayer to the view. Disk file names are the decimal hashCode of the URL, and the static
 * cacheFiles list records names known to exist; static helpers also cross-fade images and cut a
 * resource bitmap into a circle.
 */
package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getName();

    /**
     * Keyed both by URL (from the loader thread) and by the URL's hash string (from getBitmap);
     * every access synchronizes on the map itself.
     */
    private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * Rounded resource bitmaps, keyed by resource id only.
     */
    private static Map<Integer, Bitmap> cacheRoundDrawableFiles = new HashMap<>();
    /**
     * Names of files known in the cache directory; created lazily by addCacheFiles or
     * getImageCacheDir as a synchronized list.
     */
    private static List<String> cacheFiles = null;

    /**
     * volatile because the background thread started in init assigns it while other threads read
     * it.
     */
    private volatile File cacheDir;

    int stub_id = R.mipmap.def_radio_icon;

    private Context ctxt;

    /**
     * Target longest side, in pixels, used by decodeFile(File) when choosing a sample size.
     */
    final int REQUIRED_SIZE = 150;

    /**
     * Box that getUrlDrawable fits images into; init copies these into MAX_WIDTH/MAX_HEIGHT and
     * doubles them into DEF_WIDTH/DEF_HEIGHT.
     */
    float max_width = 130;
    float max_height = 130;

    /**
     * Overwritten by init: with the 130 defaults they become 130x130 (the crop size in getBitmap),
     * and DEF_* become 260x260 (the download decode size).
     */
    int MAX_WIDTH = 800;
    int MAX_HEIGHT = 600;
    int DEF_WIDTH = MAX_WIDTH;
    int DEF_HEIGHT = MAX_HEIGHT;

    /**
     * mScaleImages makes getBitmap crop downloads to MAX_WIDTH x MAX_HEIGHT; mHideEmpty makes
     * BitmapDisplayer hide the view instead of showing the stub.
     */
    boolean mScaleImages = true;
    boolean mHideEmpty = false;

    public ImageLoader(Context ctxt) {
        // The loader thread exists from construction but is only started by the first queuePhoto;
        // the lower priority keeps decoding behind UI work.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        this.ctxt = ctxt;
        init();
    }

    public ImageLoader(Context ctxt, int stub_id) {
        this(ctxt);
        if (stub_id != 0) {
            this.stub_id = stub_id;
        }

        init();
    }

    /**
     * Does nothing without a Context, since every route to a cache directory needs one.
     */
    private void init() {
        if (ctxt == null) return;

        // create cache dir in background
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // make sure external cache is available...
                    String state = Environment.getExternalStorageState();
                    // External storage with a data_dir subfolder is preferred when mounted;
                    // otherwise the app cache dir, then Utils.getStorageDir as a last fallback.
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        cacheDir = new File(Environment.getExternalStorageDirectory(),ctxt.getString(R.string.data_dir));
                    }
                    else cacheDir = ctxt.getCacheDir();
                    if (cacheDir == null) cacheDir = Utils.getStorageDir(ctxt);

                    if (cacheDir != null && !cacheDir.exists()) {
                        boolean made = cacheDir.mkdirs();
                        Log.d(TAG, "cache dir created: " + made);
                    }

                    // Existing file names are registered so getImageCacheDir can find images saved
                    // by earlier runs.
                    String listed[] = cacheDir != null ? cacheDir.list() : null;

                    if (listed != null)
                        addCacheFiles(listed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();

        // Runs right after start() on the calling thread, so cacheDir is usually not set yet; the
        // empty-array call still makes sure cacheFiles exists before any lookup.
        String files[] = null;

        if (cacheDir != null) {
            files = cacheDir.list();
        }

        // images cache
        if (files != null) {
            addCacheFiles(files);
        } else
            addCacheFiles(new String[0]);

        // Only max_width/max_height drive these sizes; with 130 each, MAX is 130x130 and DEF is
        // 260x260.
        MAX_WIDTH = (int) max_width;
        MAX_HEIGHT = (int) max_height;
        DEF_WIDTH = MAX_WIDTH * 2;
        DEF_HEIGHT = MAX_HEIGHT * 2;
    }

    /**
     * Merges names without duplicates; locking on the class keeps creating the list and each
     * contains/add pair atomic across instances.
     */
    private static void addCacheFiles(String[] names) {
        synchronized (ImageLoader.class) {
            if (cacheFiles == null)
                cacheFiles = Collections.synchronizedList(new ArrayList<String>());
            for (String name : names)
                if (!cacheFiles.contains(name))
                    cacheFiles.add(name);
        }
    }

    // Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    /**
     * Updates only DEF_WIDTH and the getUrlDrawable box; MAX_WIDTH keeps the value set in init.
     * For 130, DEF_WIDTH becomes 260.
     */
    public void setMax_width(float max_width) {
        DEF_WIDTH = (int) (max_width * 2);
        this.max_width = max_width;
    }

    public void setMax_height(float max_height) {
        DEF_HEIGHT = (int) (max_height * 2);
        this.max_height = max_height;
    }

    /**
     * Writes bmp as a PNG into the cache directory under the given name and returns the same
     * bitmap, or null if opening, writing or closing fails.
     */
    public Bitmap saveCompressBitmap(Bitmap bmp, String filename) {
        FileOutputStream out = null;

        try {
            File f = new File(cacheDir, filename);

            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                return null;
            }
        }

        return bmp;
    }

    /**
     * Reads the cached file for the URL, falling back to the stub drawable, then fits it to
     * max_width: a 100x50 image with 130x130 limits becomes 130x65. The height check runs last and
     * uses the original height, so a 400x300 image gives 173x130.
     */
    public Drawable getUrlDrawable(String imageUrl) {
        String key = String.valueOf(imageUrl.hashCode());
        File file = new File(cacheDir, key);
        Bitmap bitmap = decodeFile(file);

        if (bitmap == null)
            return ctxt.getResources().getDrawable(stub_id);

        Bitmap b = null;
        float height = bitmap.getHeight();
        float width = bitmap.getWidth();

        if (bitmap.getWidth() > max_width) {
            width = max_width;
            height = (width / bitmap.getWidth()) * bitmap.getHeight();
        }

        if (bitmap.getWidth() < max_width) {
            width = max_width;
            height = (width / bitmap.getWidth()) * bitmap.getHeight();
        }

        if (bitmap.getHeight() > max_height) {
            height = max_height;
            width = (height / bitmap.getHeight()) * bitmap.getWidth();
        }

        b = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);

        return new BitmapDrawable(ctxt.getResources(), b);
    }

    /**
     * Returns the cache file for the URL only when the directory can be listed and its hash name
     * is in cacheFiles; otherwise null. It neither reads nor decodes the file.
     */
    public File getImageCacheDir(String imageUrl) {
        if (imageUrl == null || imageUrl.equals(""))
            return null;

        String key = String.valueOf(imageUrl.hashCode());

        if (cacheDir == null)
            return null;

        String files[] = cacheDir.list();

        if (files == null)
            return null;

        final int size = files.length;

        if (cacheFiles == null)
            cacheFiles = Collections.synchronizedList(new ArrayList<String>(
                    Arrays.asList(files)));

        if (!cacheFiles.contains(key))
            return null;

        int index = cacheFiles.indexOf(key);

        String pathFile = cacheFiles.get(index);

        if (pathFile == null || index >= size)
            return null;

        return new File(cacheDir, pathFile);
    }

    /**
     * Disk-only lookup that never downloads; returns null when the file is unknown, missing or
     * undecodable, and decodes with the default 150-pixel sample size.
     */
    public Drawable getDrawableFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        File file = getImageCacheDir(imageUrl);

        if (file == null)
            return null;

        if (!file.exists())
            return null;

        bitmap = decodeFile(file);

        if (bitmap == null)
            return null;

        return new BitmapDrawable(ctxt.getResources(), bitmap);
    }

    /**
     * Also replaces this.stub_id, so later BitmapDisplayer fallbacks use this stub too.
     */
    public void DisplayImage(String url, Activity activity, ImageView imageView, int stub_id) {
        this.stub_id = stub_id;

        // A hit is applied through post so it runs on the view's UI thread even when called from
        // elsewhere.
        if (isCached(url)) {
            if (imageView != null)
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(getCached(url));
                    }
                });
        } else {
            if (imageView != null)
                imageView.setImageResource(stub_id);

            // The loader only shows the result if the view's tag equals url, so callers must set
            // the tag to the URL.
            queuePhoto(url, activity, imageView);
        }
    }

    /**
     * Unlike the overload, leaves the view's current image in place until the download arrives.
     */
    public void DisplayImage(String url, Activity activity,
                             ImageView imageView) {

        if (isCached(url)) {

            if (imageView != null)
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(getCached(url));
                    }
                });
        } else
            queuePhoto(url, activity, imageView);
    }

    /**
     * Stores under the exact key given; empty URLs and null bitmaps are ignored.
     */
    public void updateCacheBitmap(String url, Bitmap b) {
        if (url == null || url.equals("") || b == null)
            return;

        putCached(url, b);
    }

    private static boolean isCached(String key) {
        synchronized (cache) {
            return cache.containsKey(key);
        }
    }

    private static Bitmap getCached(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    private static void putCached(String key, Bitmap b) {
        synchronized (cache) {
            cache.put(key, b);
        }
    }

    /**
     * Dropping earlier requests for the same view first keeps a reused view from receiving an
     * older image; notifyAll wakes the loader waiting on the queue. A Thread can be started once,
     * hence the NEW-state check below.
     */
    private void queuePhoto(String url, Activity activity, ImageView imageView) {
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

    /**
     * Treats imageUrl as a path from the filesystem root, decodes it with a 900-pixel target and
     * lets ExifUtil rotate it.
     */
    public Bitmap getLocalUrlBitmap(String imageUrl) {
        File f = new File("/", imageUrl);

        Bitmap bmap = decodeFile(f, 900);

        return ExifUtil.rotateBitmap(f.getAbsolutePath(), bmap);
    }

    /**
     * Runs on the loader thread. It tries the disk file named by the URL hash, then the network
     * only when Utils.isConnected. A download is decoded to DEF_WIDTH x DEF_HEIGHT, saved as PNG
     * at that size, optionally cropped to MAX_WIDTH x MAX_HEIGHT, and cached in memory under the
     * hash.
     */
    private Bitmap getBitmap(String url) {
        if (url == null || url.equals(""))
            return null;

        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        Bitmap b;

        // from SD cache
        b = decodeFile(f);

        if (b != null)
            return b;

        if (!Utils.isConnected(ctxt))
            return null;

        // from web
        try {
            URL imageUrl = new URL(url);
            InputStream is = imageUrl.openStream();

            try {
                b = ScalingUtilities.decodeResource(is, DEF_WIDTH, DEF_HEIGHT, true);
            } finally {
                is.close();
            }

            if (b != null) {
                OutputStream os = new FileOutputStream(f);

                try {
                    b.compress(Bitmap.CompressFormat.PNG, 100, os);
                } finally {
                    os.close();
                }

                Bitmap bitmap = mScaleImages ? ScalingUtilities.createScaledBitmap(b, MAX_WIDTH, MAX_HEIGHT,
                        ScalingUtilities.ScalingLogic.CROP) : b;

                // The uncropped bitmap is recycled only when a cropped copy replaced it; otherwise
                // it is the bitmap returned.
                if (mScaleImages)
                    b.recycle();

                putCached(filename, bitmap);
                cacheFiles.add(filename);

                return bitmap;
            }

        } catch (Exception ex) {
        }

        // Any exception is swallowed; the result is then null or the bitmap decoded before the
        // failure.
        return b;
    }

    // decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f, int REQUIRED_SIZE) {
        Bitmap b;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;

            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);

            stream1.close();

            int scale = 1;

            // Picks a power of two that brings the longest side to REQUIRED_SIZE or below: for
            // 1000x600 and 150, log(0.15)/log(0.5) is about 2.74, rounded up to 3, so scale is 8
            // and the decode is 125x75. Images already within the limit keep scale 1.
            if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
                scale = (int) Math.pow(
                        2,
                        (int) Math.ceil(Math.log(REQUIRED_SIZE
                                / (double) Math.max(o.outHeight, o.outWidth))
                                / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            FileInputStream stream2 = new FileInputStream(f);

            b = BitmapFactory.decodeStream(stream2, null, o2);

            stream2.close();
        } catch (Exception e) {
            // A missing or unreadable file yields null rather than an exception.
            return null;
        }

        return b;
    }

    private Bitmap decodeFile(File f) {
        return decodeFile(f, REQUIRED_SIZE);
    }

    public static void setImageBitmapWithFade(ImageView v, Bitmap bitmap) {
        if (v == null || bitmap == null) return;

        Resources r = v.getResources();
        Drawable d = new BitmapDrawable(r, bitmap);

        setImageDrawableWithFade(v, d);
    }

    /**
     * Cross-fades for 250 ms from the current drawable to d; with no current drawable it simply
     * sets d. Must be called on the UI thread.
     */
    public static void setImageDrawableWithFade(ImageView v, Drawable d) {
        Drawable origin = v.getDrawable();

        int duration = 250;

        if (origin != null) {
            Drawable[] arrD = new Drawable[2];
            arrD[0] = origin;
            arrD[1] = d;

            TransitionDrawable tdAlbum = new TransitionDrawable(arrD);

            tdAlbum.setCrossFadeEnabled(true);

            v.setImageDrawable(tdAlbum);

            tdAlbum.startTransition(duration);
        } else {
            v.setImageDrawable(d);
        }
    }

    // Queue of pending photos
    class PhotosQueue {
        /**
         * Both queuePhoto and PhotosLoader synchronize on this list before touching it.
         */
        private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

        // removes all instances of this ImageView
        public void Clean(ImageView image) {
            if (image == null) return;

            synchronized (photosToLoad) {
                // Matches by identity; the index advances only when nothing was removed, since a
                // removal shifts the next entry into slot i.
                for (int i = 0; i < photosToLoad.size(); ) {
                    try {
                        if (photosToLoad.get(i) != null) {
                            if (photosToLoad.get(i).imageView == image)
                                photosToLoad.remove(i);
                            else
                                ++i;
                        }
                    } catch (IndexOutOfBoundsException ex) {

                    }
                }
            }
        }
    }

    PhotosQueue photosQueue = new PhotosQueue();

    /**
     * One loader thread per ImageLoader, started lazily by queuePhoto.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();

    class PhotosLoader extends Thread {
        public void run() {
            try {
                while (true) {
                    // thread waits until there are images in the
                    // queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        // The loop guards against spurious wakeups; the thread sleeps here until
                        // queuePhoto adds a request and notifies.
                        while (photosQueue.photosToLoad.size() == 0)
                            photosQueue.photosToLoad.wait();
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;

                        synchronized (photosQueue.photosToLoad) {
                            try {
                                // Takes the oldest request; the load itself then runs outside the
                                // lock so enqueuing callers are not blocked.
                                photoToLoad = photosQueue.photosToLoad
                                        .remove();
                            } catch (NoSuchElementException ex) {
                                continue;
                            }
                        }

                        Bitmap bmp = getBitmap(photoToLoad.url);

                        if (bmp != null) {
                            // Cached under the URL, so the next DisplayImage for it is served from
                            // memory.
                            putCached(photoToLoad.url, bmp);

                            if (photoToLoad.imageView != null) {
                                // Skips views that were bound to another URL while this one was
                                // loading.
                                if (photoToLoad.imageView.getTag() != null
                                        && ((String) photoToLoad.imageView
                                        .getTag())
                                        .equals(photoToLoad.url)) {
                                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
                                            bmp, photoToLoad.imageView
                                    );

                                    photoToLoad.imageView.post(bmpDisplayer);
                                }
                            }
                        }
                    }

                    // Interrupting the thread ends the loop, either here or through
                    // InterruptedException while waiting.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        /**
         * Runs on the UI thread through View.post.
         */
        public void run() {
            if (bitmap != null) {
                imageView.setVisibility(ImageView.VISIBLE);
                Resources r = imageView.getResources();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(
                        r, bitmap);

                imageView.setImageDrawable(bitmapDrawable);
            } else {
                if (mHideEmpty)
                    imageView.setVisibility(ImageView.GONE);
                else {
                    imageView.setImageResource(stub_id);
                }
            }
        }
    }

    /**
     * The result is cached by resID alone, so a later call with another holderColor returns the
     * first bitmap.
     */
    public Bitmap getRoundedShapeFromResource(int resID, int holderColor) {

        if(cacheRoundDrawableFiles.containsKey(resID))
        {
            return cacheRoundDrawableFiles.get(resID);
        }

        Bitmap sourceBitmap = BitmapFactory.decodeResource(ctxt.getResources(), resID);

        Bitmap targetBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                /*
                 * Next we create a Canvas to draw on our
                 * targetBitmap so we have something to draw on
                 */
        Canvas canvas = new Canvas(targetBitmap);

                /*
                 * Now we set up a Paint to draw the circle with
                 */
        Paint paint = new Paint();

        // The source rectangle is a square of the longer side and serves as both source and
        // destination.
        int dimen = Math.max(sourceBitmap.getHeight(), sourceBitmap.getWidth());

        Rect src = new Rect(0, 0, dimen, dimen);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(holderColor); // This sets the color of the holder circle of the user pic
        // Circle centered in the bitmap with radius half the height; the SRC_IN mode set below
        // keeps source pixels only where this circle was painted.
        canvas.drawCircle(
                sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, sourceBitmap.getHeight() / 2,
                paint);

                /*
                 * setting the XferMode causes the next drawing
                 * operation to be masked
                 */
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                /*
                 * We now draw the sourceBitmap onto our targetBitmap,
                 * masked by the circle.
                 */
        canvas.drawBitmap(sourceBitmap, src, src, paint);

        cacheRoundDrawableFiles.put(resID, targetBitmap);

        return targetBitmap;
    }

}
