package com.spoledge.aacplayer;

/**
 * Replacement for the older aacplayer package (not served): the player that decodes into arrays.
 */
public class ArrayAACPlayer extends AACPlayer {

    public ArrayAACPlayer(ArrayDecoder decoder, PlayerCallback callback, int audioBufferCapacityMs,
                          int decodeBufferCapacityMs) {
        super(decoder, callback);
    }
}
