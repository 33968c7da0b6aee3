package com.smarteist.autoimageslider.IndicatorView.draw.controller;

/**
 * Replacement for the Android-Image-Slider library (not served): the page indicator's controller,
 * of which only the click listener is used.
 */
public class DrawController {

    public interface ClickListener {
        void onIndicatorClicked(int position);
    }
}
