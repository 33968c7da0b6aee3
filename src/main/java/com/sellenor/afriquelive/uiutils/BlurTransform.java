package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap by the given radius, for the player's background.
 */
public class BlurTransform {
    private final int radius;

    public BlurTransform(Context context, int radius) {
        this.radius = radius;
    }

    /**
     * With recycle set, the source bitmap is recycled once blurred.
     */
    public Bitmap transform(Bitmap source, boolean recycle) {
        Bitmap blurred = BlurTransformation.blur(source, radius);
        if (recycle && blurred != source) source.recycle();
        return blurred;
    }
}
