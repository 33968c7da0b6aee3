package com.pierfrancescosoffritti.youtubeplayer.player;

/**
 * Replacement for the android-youtube-player library (not served): the player a
 * YouTubePlayerView hands over once it is ready.
 */
public interface YouTubePlayer {
    void addListener(AbstractYouTubePlayerListener listener);
    void loadVideo(String videoId, float startSeconds);
}
