/*
 * Gives every RecyclerView item the item_margin on all four sides, so neighbouring items end up
 * twice that far apart.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;

/**
 * Leaves the same margin around every item of a list.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public MarginDecoration(Context context) {
        // The dimension is read only once, when the decoration is built.
        margin = context.getResources().getDimensionPixelSize(R.dimen.item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
