package com.spoledge.aacplayer;

/**
 * Replacement for the older aacplayer package (not served): names the decoder an ArrayAACPlayer
 * uses; the replacement decodes nothing.
 */
public class ArrayDecoder {
    final int decoder;

    private ArrayDecoder(int decoder) {
        this.decoder = decoder;
    }

    public static ArrayDecoder create(int decoder) {
        return new ArrayDecoder(decoder);
    }
}
