package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics (not served): a tracker that records nothing.
 */
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void setPage(String page) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
    }
}
