package com.sellenor.afriquelive;

/**
 * The side of a text field on which one of its drawables stands.
 */
public enum DrawablePosition {
    TOP, BOTTOM, LEFT, RIGHT
}
