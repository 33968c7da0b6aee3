package com.spoledge.aacplayer;

import android.media.AudioTrack;

/**
 * Replacement for the older aacplayer package of aacdecoder-android (not served; the device's
 * audio player): what an AACPlayer reports about the stream it plays.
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
