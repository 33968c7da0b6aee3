/*
 * Shows a list of strings as padded, tappable text chips that run left to right and wrap onto new
 * rows. setTags rebuilds the children and sends each chip's tap to the one shared listener.
 * onMeasure and onLayout apply the same wrapping rule with the item_margin gap, so each chip is
 * laid out where it was measured.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenor.africanews.R;

/**
 * Tags (trends, topics) laid out in rows, each one tappable.
 */
public class TagGroup extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    /**
     * Read when a chip is tapped, so it may be set before or after setTags; while it is null, taps
     * do nothing.
     */
    private OnTagClickListener listener;

    public TagGroup(Context context) {
        super(context);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any earlier chips first. Side padding is twice the top and bottom padding, and each
     * click handler keeps its own tag string.
     */
    public void setTags(String... tags) {
        removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.item_margin);
        for (final String tag : tags) {
            TextView view = new TextView(getContext());
            view.setText(tag);
            view.setPadding(2 * padding, padding, 2 * padding, padding);
            view.setBackgroundResource(R.drawable.tag_background);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTagClick(tag);
                }
            });
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, every chip fits on the first row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = Integer.MAX_VALUE;
        int gap = getResources().getDimensionPixelSize(R.dimen.item_margin);
        int x = 0, y = 0, rowHeight = 0, used = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // A chip wraps only when its row already holds one, so a chip wider than the row still
            // gets a row of its own. Example: width 300, gap 8, chips 120 wide: x becomes 128,
            // then 256, and 256+120 > 300 sends the third chip to a new row.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            // The widest row's x includes its trailing gap, so used does too.
            used = Math.max(used, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // resolveSize keeps the content size within what the parent allows.
        setMeasuredDimension(resolveSize(used, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = getResources().getDimensionPixelSize(R.dimen.item_margin);
        int x = 0, y = 0, rowHeight = 0, width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Applies the same rule as onMeasure, against the width actually given.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
