package com.pierfrancescosoffritti.youtubeplayer.player;

/**
 * Replacement for the android-youtube-player library (not served): the player's events; only
 * readiness is reported.
 */
public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }
}
