/*
 * Lazily builds one Picasso instance, caches it in a static field and returns that same instance
 * on every later call. Its downloader wraps the OkHttp client that FeedAgent supplies.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;

import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.afriquelive.net.OkHttp3Downloader_2;
import com.squareup.picasso.Picasso;

public class ImageHandler {
	
	private static com.squareup.picasso.Picasso instance;

	/**
	 * Only the first call's context is used to build the instance, and later contexts are ignored.
	 */
	public static Picasso getSharedInstance(Context context) {
		if (instance == null) {

			Picasso.Builder builder = new Picasso.Builder(context);
			builder.downloader(new OkHttp3Downloader_2(FeedAgent.getUnsafeOkHttpClient()));
		
			Picasso built = builder.build();
			instance = built;
			return instance;
		}

		return instance;
	}
}
