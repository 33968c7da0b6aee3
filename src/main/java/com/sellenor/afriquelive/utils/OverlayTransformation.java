/*
 * Picasso transformation that copies each loaded bitmap onto a new bitmap of the same size and
 * draws a fixed resource image centered over it. The overlay is decoded once in the constructor
 * and reused by every transform call.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

public class OverlayTransformation implements Transformation {
	private Bitmap bitmapToOverlayOn;
	
	public OverlayTransformation(Context ctx,int bitmapToOverlayOnResource ){
		this.bitmapToOverlayOn = BitmapFactory.decodeResource(ctx.getResources(), bitmapToOverlayOnResource);
	}
	@Override
	public Bitmap transform(Bitmap input) {
		if (input == null) {
			return null;
		}
		
		int imageWidth = input.getWidth();
	    int imageHeight = input.getHeight();

	    int overlayImageWidth = bitmapToOverlayOn.getWidth();
	    int overlayImageHeight = bitmapToOverlayOn.getHeight();

	    
		// For a 200x100 image and a 50x20 overlay, left = 100 - 25 = 75 and top = 50 - 10 = 40. An
		// overlay larger than the image gets negative offsets and is clipped at the edges.
		double startingPointLogo_left = 0.5*imageWidth - 0.5* overlayImageWidth;
		double startingPointLogo_top = 0.5*imageHeight - 0.5* overlayImageHeight;

		

	    Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, input.getConfig());
	    Canvas canvas = new Canvas(result);

	    // The identity matrix draws the input at the origin, unscaled.
	    Matrix matrix = new Matrix();


	    canvas.drawBitmap(input, matrix, null);

	    canvas.drawBitmap(bitmapToOverlayOn, (float)startingPointLogo_left,(float) startingPointLogo_top, null);

	    // Picasso expects the input to be recycled when a transformation returns a different
	    // bitmap. After this line the input must not be drawn or read.
	    input.recycle();
	    return result;
	}

	@Override
	public String key() {
		return  "bitmapBorder(borderSize=" + bitmapToOverlayOn +", cornerRadius=" + bitmapToOverlayOn + ", color=" + bitmapToOverlayOn + ")";
	}
}
