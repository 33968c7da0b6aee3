/*
 * A Picasso transformation that draws the source image, with rounded corners, on a larger rounded
 * rectangle of one solid colour, so it gets a border of even width.
 */
package com.sellenor.afriquelive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that rounds an avatar's corners and draws a border of the given width
 * and colour around it.
 */
public class BitmapBorderTransformation implements Transformation {
    private final int borderWidth;
    private final int cornerRadius;
    private final int color;

    public BitmapBorderTransformation(int borderWidth, int cornerRadius, int color) {
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The output grows by the border on each side: a 100x80 source with border 4 becomes
        // 108x88.
        int width = source.getWidth() + 2 * borderWidth, height = source.getHeight() + 2 * borderWidth;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(color);
        // The outer radius adds the border width, so the ring stays borderWidth thick around the
        // corners too.
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius + borderWidth,
                cornerRadius + borderWidth, border);
        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Moves the origin so the image, drawn at its own size, sits inside the border.
        canvas.translate(borderWidth, borderWidth);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), cornerRadius,
                cornerRadius, image);
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results by key, so all three parameters are part of it to keep different
        // borders apart.
        return "border(" + borderWidth + "," + cornerRadius + "," + color + ")";
    }
}
