/*
 * Decodes images from a url or file path, optionally at a reduced sample size, and redraws bitmaps
 * at a target size. Scaling picks a centered source rectangle for CROP and a shrunken destination
 * rectangle for FIT, then draws one into the other with bitmap filtering. Failed reads give null
 * rather than an exception, except in the InputStream decode.
 */
package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes images at about the size they are shown at, and scales them to a given size, either
 * cropping them to fill it (CROP) or fitting them inside it (FIT).
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * Reads only the size of the image at a url or file path. Returns null when it can't be read
     * or is smaller than minWidth x minHeight.
     */
    public static BitmapFactory.Options probeResource(String path, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding allocates no pixels. If decoding fails the sizes come back as -1,
        // which also falls under any non-negative minimum.
        options.inJustDecodeBounds = true;
        try (InputStream in = open(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        if (options.outWidth < minWidth || options.outHeight < minHeight) return null;
        return options;
    }

    public static Bitmap decodeUrlResource(String url, int dstWidth, int dstHeight, boolean sample) {
        // A null url or any IOException, from opening or reading, gives null.
        if (url == null) return null;
        try (InputStream in = open(url)) {
            return decodeResource(in, dstWidth, dstHeight, sample);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * With sample set, the image is decoded at the largest power-of-two reduction that keeps it
     * at least dstWidth x dstHeight; the stream is read into memory to find its size first.
     */
    public static Bitmap decodeResource(InputStream in, int dstWidth, int dstHeight, boolean sample)
            throws IOException {
        // A stream can be read only once, so its bytes are kept in memory to be decoded twice,
        // first for bounds and then for pixels. The stream is left open for the caller to close.
        byte[] data = readAll(in);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sample) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeResource(File file, int dstWidth, int dstHeight, ScalingLogic logic,
                                        boolean sample) {
        try (InputStream in = new FileInputStream(file)) {
            return decodeResource(in, dstWidth, dstHeight, sample);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (unscaled == null) return null;
        Rect src = srcRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, logic);
        Rect dst = dstRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, logic);
        // The output takes the destination rectangle's size, so a FIT result can be smaller than
        // asked on one side; the input bitmap is not recycled.
        Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(unscaled, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static InputStream open(String path) throws IOException {
        // Anything starting with http, which includes https, is fetched as a URL; everything else
        // is opened as a local file.
        return path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int sampleSize(int width, int height, int dstWidth, int dstHeight) {
        int size = 1;
        while (width / (size * 2) >= dstWidth && height / (size * 2) >= dstHeight) size *= 2;
        return size;
    }

    private static Rect srcRect(int width, int height, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.CROP) {
            // CROP keeps the centered part with the target's aspect. For 400 x 200 into 100 x 100
            // the aspect is 2 against 1, so the 200 columns from 100 to 300 are taken.
            float srcAspect = (float) width / height, dstAspect = (float) dstWidth / dstHeight;
            if (srcAspect > dstAspect) {
                int srcWidth = (int) (height * dstAspect);
                int left = (width - srcWidth) / 2;
                return new Rect(left, 0, left + srcWidth, height);
            }
            int srcHeight = (int) (width / dstAspect);
            int top = (height - srcHeight) / 2;
            return new Rect(0, top, width, top + srcHeight);
        }
        return new Rect(0, 0, width, height);
    }

    private static Rect dstRect(int width, int height, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.FIT) {
            float srcAspect = (float) width / height, dstAspect = (float) dstWidth / dstHeight;
            // FIT keeps the whole image and shrinks one side. For 400 x 200 into 100 x 100 this
            // gives a 100 x 50 destination, and each side is at least 1 pixel.
            if (srcAspect > dstAspect) return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
