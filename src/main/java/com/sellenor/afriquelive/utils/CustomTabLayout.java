/*
 * Extends TabLayout so that, after it is linked to a ViewPager, each tab's label uses a bold
 * typeface loaded from fonts/ExtraBold.ttf in the app assets. The context kept by every
 * constructor supplies the asset manager. The tab views are reached by position, assuming the
 * strip is the first child and the label is a tab's second child. Any exception in this process,
 * including a missing font or a null pager or adapter, is printed and the tabs keep their default
 * font.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class CustomTabLayout extends TabLayout{

    /**
     * Kept only to reach the assets when loading the font.
     */
    Context mContext;

    public CustomTabLayout(Context context) {
        super(context);

        mContext = context;
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    @Override
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        try {
            // Runs first so the tab views exist before the font is applied; an exception after
            // this point leaves the pager linked.
            super.setupWithViewPager(viewPager);

            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/ExtraBold.ttf");
            if (tf != null) {
                ViewGroup vg = (ViewGroup) this.getChildAt(0);
                // The count comes from the adapter rather than from the strip, so it assumes one
                // tab view per page.
                int tabsCount = viewPager.getAdapter().getCount();
                for (int j = 0; j < tabsCount; j++) {
                    ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                    // the tab's label is its second child
                    ((TextView) vgTab.getChildAt(1)).setTypeface(tf, Typeface.BOLD);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
