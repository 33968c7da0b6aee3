package com.kyo.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Replacement for the ExpandableLayout library (not served), written from its callers: a vertical
 * layout whose first child always shows and whose other children show only while it is expanded.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onToggle(ExpandableLayout view, View child, boolean isExpanded);
        void onExpandOffset(ExpandableLayout view, View child, float offset, boolean isExpanding);
    }

    private boolean expanded;
    private OnExpandListener listener;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        apply();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public void toggleExpansion() {
        setExpanded(!expanded, true);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        this.expanded = expanded;
        apply();
        if (listener != null && getChildCount() > 1) {
            // the offset is reported while the change is animated (here in one step)
            if (animate) listener.onExpandOffset(this, getChildAt(1), expanded ? 1f : 0f, expanded);
            listener.onToggle(this, getChildAt(1), expanded);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void apply() {
        for (int i = 1; i < getChildCount(); i++) getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
    }
}
