package com.spoledge.aacplayer;

import com.spoledge.aacdecoder.StreamReader;

/**
 * Replacement for the older aacplayer package of aacdecoder-android (not served; the device's
 * audio player): plays a stream with a StreamReader and reports its start, metadata, end and
 * failures to the PlayerCallback.
 */
public class AACPlayer {

    private final PlayerCallback callback;
    private final long decoder;
    private StreamReader reader;

    protected AACPlayer(ArrayDecoder decoder, PlayerCallback callback) {
        this.decoder = decoder.decoder;
        this.callback = callback;
    }

    public long getDecoder() {
        return decoder;
    }

    public boolean isPlaying() {
        return reader != null && reader.isRunning();
    }

    public void playAsync(String url, int expectedKBitSecRate) {
        reader = new StreamReader(url, new StreamReader.Listener() {
            @Override
            public void started() {
                callback.playerStarted();
            }

            @Override
            public void metadata(String key, String value) {
                callback.playerMetadata(key, value);
            }

            @Override
            public void stopped(int playedMs) {
                callback.playerStopped(playedMs);
            }

            @Override
            public void failed(Throwable t) {
                callback.playerException(t);
            }
        });
        reader.start();
    }

    /**
     * The player's thread ends either way; the library's flag only says whether to wait for it.
     */
    public void stop(boolean wait) {
        if (reader != null) reader.stop();
    }
}
