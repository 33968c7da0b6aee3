/*
 * Wraps View.OnClickListener so that onDebouncedClick runs only when the same view was last
 * clicked more than minimumInterval milliseconds ago. Each view's last click time is kept in a
 * WeakHashMap, so one listener can serve many views.
 */
package com.sellenor.afriquelive.uiutils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class OnDebouncedClickListener implements View.OnClickListener {

    /* --------------------------------------------------------------------------*
     *  Members
     * --------------------------------------------------------------------------*/

    private final long minimumInterval;
    /**
     * Weak keys let clicked views be garbage-collected without clearing the map.
     */
    private Map<View, Long> lastClickMap;

    /* --------------------------------------------------------------------------*
     *  Constructor
     * --------------------------------------------------------------------------*/

    /**
     * Implement this in your subclass instead of onClick
     * @param v The view that was clicked
     */
    public abstract void onDebouncedClick(View v);

    /**
     * Default debounce interval of 900 ms
     */
    public OnDebouncedClickListener() {
        this(900);
    }

    /**
     * Custom debounce interval
     */
    public OnDebouncedClickListener(long minimumIntervalMsec) {
        this.minimumInterval = minimumIntervalMsec;
        this.lastClickMap = new WeakHashMap<>();
    }

    /* --------------------------------------------------------------------------*
     *  public
     * --------------------------------------------------------------------------*/

    @Override public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        // uptimeMillis is monotonic and unaffected by wall-clock changes.
        long currentTimestamp = SystemClock.uptimeMillis();
        // The time is recorded even for suppressed clicks, so steady tapping keeps extending the
        // window: with 900 ms, clicks at 0, 500 and 1300 fire only at 0.
        lastClickMap.put(clickedView, currentTimestamp);
        if(previousClickTimestamp == null  ||  (currentTimestamp - previousClickTimestamp > minimumInterval)) {
            onDebouncedClick(clickedView);
        }
    }
}
