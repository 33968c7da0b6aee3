/*
 * An AppCompatTextView adding no behaviour; its two constructors let it be created in code or
 * inflated from layout XML.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the trends list.
 */
public class MatTextView extends AppCompatTextView {

    public MatTextView(Context context) {
        super(context);
    }

    public MatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
