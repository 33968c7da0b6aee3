/*
 * Crops a bitmap to its centred square, then paints that square through a clamped shader as a
 * circle onto a new transparent bitmap, recycling the input as Picasso requires.
 */
package com.sellenor.africanews.viewutils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that crops an image to the largest circle in its centre.
 */
public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 300x200 image, size is 200, so x = 50 and y = 0.
        int x = (source.getWidth() - size) / 2, y = (source.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // createBitmap can return the source itself when the crop covers all of it, so square is
        // recycled only when it is a separate copy.
        if (square != source) square.recycle();
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "crop_circle";
    }
}
