package com.sellenor.afriquelive.uiutils;

import com.sellenor.afriquelive.DrawablePosition;

/**
 * Told when a drawable of a CustomEditText is tapped.
 */
public interface DrawableClickListener {
    void onClick(DrawablePosition target);
}
