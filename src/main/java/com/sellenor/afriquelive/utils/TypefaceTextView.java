/*
 * Text view that sets its typeface from a font asset path given in XML. Each loaded Typeface is
 * cached in a static map shared by all instances, so a repeated path reuses the first Typeface
 * loaded for it.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.sellenor.afriquelive.R;

import java.util.HashMap;
import java.util.Map;

public class TypefaceTextView extends AppCompatTextView {
	private static Map<String, Typeface> mTypefaces;

	/**
	 * The shorter constructors chain down, passing null attributes and a zero default style.
	 */
	public TypefaceTextView(Context context) {
		this(context, null);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
		if (a != null) {
			// Index 0 is the first attribute of the TypefaceTextView styleable. If it is absent,
			// the default typeface stays.
			String typefaceAssetPath = a.getString(0);
			if (typefaceAssetPath != null) {
				Typeface typeface = null;

				if (mTypefaces.containsKey(typefaceAssetPath)) {
					typeface = mTypefaces.get(typefaceAssetPath);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
					mTypefaces.put(typefaceAssetPath, typeface);
				}

				setTypeface(typeface);
			}
			// The array is returned to the framework only after its value has been read.
			a.recycle();
		}
	}

}
