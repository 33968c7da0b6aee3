/*
 * A TextView that loads typefaces from asset paths and keeps them in one static map shared by
 * every instance, so each font file is read once. The three-argument constructor applies the
 * customTypeface attribute; the one- and two-argument constructors chain into it and then always
 * set fonts/ExtraBold.ttf, replacing any attribute font.
 */
package com.sellenor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mobsandgeeks.ui.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Optimizes {@link Typeface} creation by caching font's file.
 *
 */
 public class ExtraBoldTextView extends TextView {

	 /**
	  * Keyed by asset path; created lazily by whichever constructor runs first and never cleared.
	  */
	 private static Map<String, Typeface> mTypefaces;

    public ExtraBoldTextView(Context context) {
        this(context, null);
    }

    public ExtraBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        String customTypeface = "fonts/ExtraBold.ttf";
        if (mTypefaces == null) {
        	mTypefaces = new HashMap<String, Typeface>();
        }
        Typeface typeFace;
        if (mTypefaces.containsKey(customTypeface)) {
            typeFace = mTypefaces.get(customTypeface);
        } else {
            typeFace = Typeface.createFromAsset(context.getAssets(), customTypeface);
            // Only non-null typefaces are cached, so a failed load is retried by the next view.
            if (typeFace != null) {
            	mTypefaces.put(customTypeface, typeFace);
            }
        }
        if (typeFace != null) {
            setTypeface(typeFace);
        }
    }

    public ExtraBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mTypefaces == null) {
        	mTypefaces = new HashMap<String, Typeface>();
        }
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.TypefaceTextView);
        if (styledAttrs != null) {
            final String customTypeface = styledAttrs
                    .getString(R.styleable.TypefaceTextView_customTypeface);
            if (customTypeface != null) {
                Typeface typeFace;
                if (mTypefaces.containsKey(customTypeface)) {
                    typeFace = mTypefaces.get(customTypeface);
                } else {
                	typeFace = Typeface.createFromAsset(context.getAssets(), customTypeface);
                    if (typeFace != null) {
                    	mTypefaces.put(customTypeface, typeFace);
                    }
                }
                if (typeFace != null) {
                    setTypeface(typeFace);
                }
            }
            // Returns the TypedArray to the framework's pool; it must not be read after this.
            styledAttrs.recycle();
        }
    }
}
