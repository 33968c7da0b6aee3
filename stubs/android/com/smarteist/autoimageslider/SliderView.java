package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;

/**
 * Replacement for the Android-Image-Slider library (not served): pages swiped by hand or turned
 * every few seconds once auto cycling starts.
 */
public class SliderView extends FrameLayout {

    private static final long CYCLE_MS = 4000;

    private final ViewPager pager;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount());
            }
            postDelayed(this, CYCLE_MS);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    public void startAutoCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_MS);
    }

    /**
     * The replacement draws no page indicator, so there is nothing to click.
     */
    public void setOnIndicatorClickListener(DrawController.ClickListener listener) {
    }

    public void setCurrentPagePosition(int position) {
        pager.setCurrentItem(position);
    }
}
