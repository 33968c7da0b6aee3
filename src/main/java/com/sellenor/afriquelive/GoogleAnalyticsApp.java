/*
 * Builds analytics trackers on demand and caches one per TrackerName in mTrackers, so later calls
 * for the same name reuse the instance. APP_TRACKER is built from a property id string, and the
 * other two are built from XML configs.
 */
package com.sellenor.afriquelive;

import androidx.multidex.MultiDexApplication;

import com.sellenor.africanews.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends MultiDexApplication {
	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
	
	public enum TrackerName {
		APP_TRACKER, 
		GLOBAL_TRACKER, 
		ECOMMERCE_TRACKER, 
	}

	public GoogleAnalyticsApp() {
		super();
	}
	
	/**
	 * Synchronized, so two threads can't both miss the cache and build duplicate trackers; any
	 * exception while building returns null instead of throwing.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		
		try {
			if (!mTrackers.containsKey(trackerId)) {
	
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Tracker t = ((trackerId == TrackerName.APP_TRACKER) ?
						analytics.newTracker(getString(R.string.property_id)) :
							(trackerId == TrackerName.GLOBAL_TRACKER) ?
							analytics.newTracker(R.xml.global_tracker) :
								analytics.newTracker(R.xml.ecommerce_tracker) );
				mTrackers.put(trackerId, t);
			}
			return mTrackers.get(trackerId);
		} catch (Exception e) {
			return null;
		}
	}
}
