/*
 * Lays out every adapter item left to right on each layout pass, measuring them all but attaching
 * only those that overlap the window starting at mScrollX. Drags move mScrollX directly, while
 * flings run a Scroller that computeScroll steps each frame. Both go through scrollTo, which
 * clamps to the range found by the last layout. When a layout ends at the right edge, one message
 * carries the channel fields and the item count as the offset; no further request is sent until
 * the count changes.
 */
package com.sellenor.africanews.viewutils;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.sellenor.africanews.config.Messages;

/**
 * A list that lays its adapter's views out in one row and scrolls sideways. It knows the channel
 * it shows (name, country code, category); when it is scrolled to its last item it asks the
 * handler given by setAtHandler for the next page (Messages.MSG_LIST_AT_END).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private int mScrollX;
    /**
     * It starts unbounded so early scrolls aren't clamped before any layout has measured the row,
     * and onLayout then sets it to the total width minus the view width.
     */
    private int mMaxX = Integer.MAX_VALUE;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    private Handler mAtHandler;
    /**
     * This holds the item count at the last end-of-list request, and -1 means none was sent, so a
     * new adapter can ask again.
     */
    private int mRequestedCount = -1;
    private String mName, mCode, mCategory;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mScrollX = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the distance since the previous event and is positive when the finger
                // moves left, so adding it advances toward later items.
                scrollTo(mScrollX + (int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The velocity is negated so that a leftward fling (negative vx) moves toward
                // later items, and the fling stays between 0 and mMaxX.
                mScroller.fling(mScrollX, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // Only visible items are children, so child index i maps back to an
                        // adapter position by adding the first attached position.
                        int position = getFirstVisiblePosition() + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setName(String name) { mName = name; }
    public String getName() { return mName; }
    public void setCode(String code) { mCode = code; }
    public String getCode() { return mCode; }
    public void setCategory(String category) { mCategory = category; }
    public String getCategory() { return mCategory; }
    public void setAtHandler(Handler handler) { mAtHandler = handler; }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        mScrollX = 0;
        mMaxX = Integer.MAX_VALUE;
        mRequestedCount = -1;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private int mFirst;

    @Override
    public int getFirstVisiblePosition() {
        return mFirst;
    }

    private void scrollTo(int x) {
        mScrollX = Math.max(0, Math.min(x, mMaxX));
        requestLayout();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = mGesture.onTouchEvent(ev);
        // The gesture detector sees every event before the children do, and the event counts as
        // handled if either side consumed it.
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the finger moves, this takes the touch stream from the child underneath, so a drag
        // over an item scrolls the row.
        return ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // All children are dropped and rebuilt from the adapter on every pass, with no view
        // recycling, so the cost grows with the item count.
        removeAllViewsInLayout();
        if (mAdapter == null) return;
        int width = r - l, height = b - t, count = mAdapter.getCount();
        int x = 0;
        mFirst = -1;
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // A fixed positive width is honoured exactly, and otherwise the item may be up to the
            // view's width. Height is capped by the view's height when there is one.
            child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // Only items overlapping the window are attached. With width 400 and mScrollX 500, an
            // item spanning 300 to 550 is shown and one spanning 900 to 1000 is not.
            if (x + w > mScrollX && x < mScrollX + width) {
                if (mFirst < 0) mFirst = i;
                addViewInLayout(child, -1, params, true);
                child.layout(x - mScrollX, 0, x - mScrollX + w, child.getMeasuredHeight());
            }
            x += w;
        }
        if (mFirst < 0) mFirst = 0;
        mMaxX = Math.max(0, x - width);
        // More is requested at the end of the row, but only once per item count, so repeated
        // layouts while waiting send no duplicates.
        if (count > 0 && width > 0 && mScrollX >= mMaxX && mRequestedCount != count) {
            mRequestedCount = count;
            askForMore(count);
        }
    }

    /**
     * This does nothing without a handler, and the offset is the number of items already loaded.
     */
    private void askForMore(int offset) {
        if (mAtHandler == null) return;
        Bundle data = new Bundle();
        data.putInt("MSG_ID", Messages.MSG_LIST_AT_END);
        data.putString("feed_name", mName);
        data.putString("code", mCode);
        data.putString("feed_category", mCategory);
        data.putInt("feed_offset", offset);
        Message msg = mAtHandler.obtainMessage();
        msg.setData(data);
        mAtHandler.sendMessage(msg);
    }
}
