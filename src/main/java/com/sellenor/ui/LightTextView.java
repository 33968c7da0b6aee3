/*
 * A text view that loads the light font from the app's assets once and shares it among all
 * instances.
 */
package com.sellenor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view in the app's light font (fonts/Light.ttf).
 */
public class LightTextView extends TextView {

    private static Typeface sLight;

    public LightTextView(Context context) {
        this(context, null);
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first instance loads the font, and later instances reuse the static copy.
        if (sLight == null) sLight = Typeface.createFromAsset(context.getAssets(), "fonts/Light.ttf");
        setTypeface(sLight);
    }
}
