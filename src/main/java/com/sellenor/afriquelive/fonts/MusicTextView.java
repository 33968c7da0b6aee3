/*
 * Text view whose typeface is one of seven asset fonts, chosen by index from the first
 * MusicTextView XML attribute at construction or from an "m0:" to "m6:" prefix passed to
 * setText(String). That setText also runs the string through getFont, which keeps only the field
 * after the first colon and may apply a text size from a third field. Typefaces load lazily
 * through getMusicTypeface and are held in Music's static fields, so all instances share them.
 */
package com.sellenor.afriquelive.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.sellenor.afriquelive.R;

public class MusicTextView extends AppCompatTextView {
	
	public MusicTextView(Context context) {
		super(context);
		// In the layout editor no custom font is loaded; the default typeface stays.
		if (isInEditMode()) {
			return;
		}
		this.parseAttributes(null);
	}
	
	public MusicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		this.parseAttributes(attrs);
	}
	
	public MusicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
		this.parseAttributes(attrs);
	}
	
	/**
	 * Splits on colons: "m1:Hello:18" gives [m1, Hello, 18], sets the size to 18 and returns
	 * "Hello". A string with no colon returns "", a size that fails to parse or is not positive is
	 * ignored, and fields after the third are dropped.
	 */
	public String getFont(String text) {
		
		String msg = "";
		if( text == null || text.equals(""))
			return msg;
		
		String size = null;
		
		String[] parts = text.split(":");
		if(parts.length > 1)
			msg = parts[1];
	
		if(parts.length > 2)
			size = parts[2];
		
		if(size != null) {
			try {
				int font_size = Integer.parseInt(size);
				if(font_size > 0) {
					setTextSize(font_size);
				}
			} catch (Exception e) {		}
		}
						
		return msg;
	}
	
	
	/**
	 * Overloads rather than overrides TextView's setText, so only calls whose argument has String
	 * as its static type reach it; a prefix outside m0 to m6 keeps the current typeface.
	 */
	public void setText(String txt) {
	
		
		if( txt == null || txt.equals("")) {
			
		} else if(txt.startsWith("m0:")) {
			setMOTypeFace(0);			
		} else if(txt.startsWith("m1:")) {
			setMOTypeFace(1);			
		} else if(txt.startsWith("m2:")) {
			setMOTypeFace(2);			
		} else if(txt.startsWith("m3:")) {
			setMOTypeFace(3);
		} else if(txt.startsWith("m4:")) {
			setMOTypeFace(4);			
		}else if(txt.startsWith("m5:")) {
			setMOTypeFace(5);			
		}else if(txt.startsWith("m6:")) {
			setMOTypeFace(6);			
		}
		
		// Unprefixed text also goes through getFont, so it is shown only if it contains a colon.
		if(txt != null)
			txt = getFont(txt);
		// set the text
		super.setText(txt);  
	}
	
	/**
	 * Parses the custom attributes.
	 */
	private void parseAttributes(AttributeSet attrs) {
		int position = 0; 		
		 		
		if (attrs != null) {
		
			TypedArray values = getContext().obtainStyledAttributes(attrs, R.styleable.MusicTextView);
			
			// Index 0 reads the first attribute of the MusicTextView styleable; when unset,
			// position 0 selects music_0.
			position = values.getInt(0, 0);	
			
			values.recycle();		
		}
		
		this.setTypeface(this.getMusicTypeface(position));
	}
	/**
	 * Get the {@link Typeface} for the position.
	 */
	private Typeface getMusicTypeface(int position){
		
		return MusicTextView.getMusicTypeface(getContext(), position);
	}
	/**
	 * Set the {@link Typeface} for the position.
	 */	
	public void setMOTypeFace(int position){
		this.setTypeface(this.getMusicTypeface(position));
	}
	
	/**
	 * Gets the Music Typeface with the position.
	 */
	public static Typeface getMusicTypeface(Context context, int position) {		
				
		Typeface typeface;				
		switch (position) {			
			case 0:
				if (Music.sMusic0 == null) {					
					Music.sMusic0 =  Typeface.createFromAsset(context.getAssets(), "fonts/music_0.ttf");
				}
				typeface = Music.sMusic0;
				break;
			case 1:
				if (Music.sMusic1 == null) {
					Music.sMusic1 =  Typeface.createFromAsset(context.getAssets(), "fonts/music_1.ttf");
				}
				typeface = Music.sMusic1;
				break;
			case 2:
				if (Music.sMusic2 == null) {
					Music.sMusic2 =  Typeface.createFromAsset(context.getAssets(), "fonts/music_2.ttf");
				}
				
				typeface = Music.sMusic2;
				break;
			case 3:
				if (Music.sMusic3 == null) {
					Music.sMusic3 = Typeface.createFromAsset(context.getAssets(), "fonts/music_3.ttf");	
				}
				typeface = Music.sMusic3;
				break;
			case 4:
				if (Music.sMusic4 == null) {
					Music.sMusic4 = Typeface.createFromAsset(context.getAssets(), "fonts/music_4.ttf");
				}
				
				typeface = Music.sMusic4;
				break;
			case 5:
				if (Music.sMusic5 == null) {
					Music.sMusic5 = Typeface.createFromAsset(context.getAssets(), "fonts/mob.ttf");
				}
				
				typeface = Music.sMusic5;
				break;
			case 6:
				if (Music.sMusic6 == null) {
					Music.sMusic6 = Typeface.createFromAsset(context.getAssets(), "fonts/map.ttf");
				}
				
				typeface = Music.sMusic6;
				break;
			// Out-of-range positions return sMusic0 as it stands without loading it, so the result
			// is null until position 0 has been loaded once.
			default:
				typeface = Music.sMusic0;
				break;
		}				
		
		return typeface;
	}
	
	/**
	 * Simple class for static creation of Music {@link Typeface}s.
	 */
	public static class Music {		
		/**
		 * One lazily filled slot per position 0 to 6, shared by every MusicTextView.
		 */
		private static Typeface sMusic0;
		private static Typeface sMusic1;
		private static Typeface sMusic2;
		private static Typeface sMusic3;
		private static Typeface sMusic4;
		private static Typeface sMusic5;
		private static Typeface sMusic6;
		
	}
}
