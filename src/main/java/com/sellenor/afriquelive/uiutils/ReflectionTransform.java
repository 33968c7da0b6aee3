/*
 * A Picasso transformation that returns a taller bitmap. It holds the image, then a 4-pixel
 * transparent gap, then the image's lower half flipped upside down and faded from partly opaque to
 * clear.
 */
package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * A Picasso transformation that adds below an image its mirror image, fading out, as the station
 * logo of the player shows.
 */
public class ReflectionTransform implements com.squareup.picasso.Transformation {
    private static final int GAP = 4;

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        // This takes the bottom height / 2 rows mirrored vertically, so an image 200 tall yields a
        // 100-row reflection and a 304-row result.
        Bitmap reflection = Bitmap.createBitmap(source, 0, height / 2, width, height / 2, flip, false);
        Bitmap result = Bitmap.createBitmap(width, height + GAP + height / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + GAP, null);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP));
        // DST_IN keeps the pixels already drawn but multiplies their alpha by the gradient's. That
        // alpha runs from 0x70 at the image's bottom edge to zero at the result's bottom.
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), fade);
        reflection.recycle();
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "reflection()";
    }
}
