package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Replacement for the aacdecoder-android library (not served; the device's audio player): plays a
 * stream with a StreamReader and reports to its PlayerCallback as the library does, handing it
 * the AudioTrack it plays into (which stays silent: nothing is decoded).
 */
public class MultiPlayer {

    private final PlayerCallback callback;
    private StreamReader reader;
    private AudioTrack audioTrack;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
    }

    /**
     * The library prepares its callback handler here; the replacement calls back from the player
     * thread and needs none.
     */
    public static void initHandler() {
    }

    public void playAsync(String url) {
        reader = new StreamReader(url, new StreamReader.Listener() {
            @Override
            public void started() {
                int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(size, 4096), AudioTrack.MODE_STREAM);
                audioTrack.play();
                callback.playerAudioTrackCreated(audioTrack);
                callback.playerStarted();
            }

            @Override
            public void metadata(String key, String value) {
                callback.playerMetadata(key, value);
            }

            @Override
            public void stopped(int playedMs) {
                if (audioTrack != null) audioTrack.stop();
                callback.playerStopped(playedMs);
            }

            @Override
            public void failed(Throwable t) {
                callback.playerException(t);
            }
        });
        reader.start();
    }

    public void stop() {
        if (reader != null) reader.stop();
    }
}
