package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Replacement for the aacdecoder-android library (not served; the device's audio player): what a
 * MultiPlayer reports about the stream it plays.
 */
public interface PlayerCallback {
    void playerStarted();
    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
    void playerStopped(int perf);
    void playerException(Throwable t);
    void playerMetadata(String key, String value);
    void playerAudioTrackCreated(AudioTrack audioTrack);
    void androidPlayerException(Throwable t);
}
