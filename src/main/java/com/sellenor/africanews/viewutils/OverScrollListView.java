package com.sellenor.africanews.viewutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The channel board's vertical list, which may be pulled past its ends.
 */
public class OverScrollListView extends ListView {
    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }
}
