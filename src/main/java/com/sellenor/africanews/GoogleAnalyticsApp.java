/*
 * Application subclass holding only analytics settings: a property ID constant, a tracker-kind
 * enum, a general tracker index and an untyped map that starts empty.
 */
package com.sellenor.africanews;

import android.app.Application;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {
	
	  private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	  
	  public static int GENERAL_TRACKER = 0;

	  public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	  }

	  public HashMap mTrackers = new HashMap();

	  public GoogleAnalyticsApp() {
	    super();
	  }
}
