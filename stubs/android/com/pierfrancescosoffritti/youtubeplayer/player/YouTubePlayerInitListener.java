package com.pierfrancescosoffritti.youtubeplayer.player;

/**
 * Replacement for the android-youtube-player library (not served): told when the player exists.
 */
public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
