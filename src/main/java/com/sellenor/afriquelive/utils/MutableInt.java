/*
 * Wraps an int in a public field that callers change in place.
 */
package com.sellenor.afriquelive.utils;

public class MutableInt {
    public int value;
    public MutableInt(int value) {
      this.value = value;
    }
}
