package com.sellenor.africanews.viewutils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sideways list of an article's related stories (ArticleAdapter): a HorizontalListView with no
 * channel, which so asks no one for more.
 */
public class HorizontalListView2 extends HorizontalListView {
    public HorizontalListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
