/*
 * Sends a tap on an edit text's left or right compound drawable to a DrawableClickListener, when
 * one is set, instead of to the text field.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.sellenor.afriquelive.DrawablePosition;

/**
 * A text field whose left and right drawables can be tapped, like buttons inside it.
 */
public class CustomEditText extends AppCompatEditText {

    private DrawableClickListener clickListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lifting counts, and a hit returns true so the field's own touch handling
        // does not also run.
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            Drawable left = drawables[0], right = drawables[2];
            // The right drawable is checked first. Its hit area runs inward from the right edge by
            // the padding plus the drawable's width, so width 400, padding 16 and a 48-wide icon
            // take x of 336 and above.
            if (right != null && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                clickListener.onClick(DrawablePosition.RIGHT);
                return true;
            }
            if (left != null && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
                clickListener.onClick(DrawablePosition.LEFT);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
