package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Replacement for the android-youtube-player library (not served): a web view that plays a
 * YouTube video in the site's embedded player page.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView webView;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        if (webView == null) {
            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        listener.onInitSuccess(this);
    }

    @Override
    public void addListener(final AbstractYouTubePlayerListener listener) {
        // onReady is posted at once, whether or not any page has loaded, unlike the library, which
        // reports it when its player is ready.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    @Override
    public void loadVideo(String videoId, float startSeconds) {
        webView.loadUrl(EMBED_URL + videoId + "?autoplay=1&start=" + (int) startSeconds);
    }
}
