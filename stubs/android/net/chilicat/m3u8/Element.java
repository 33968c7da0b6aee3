package net.chilicat.m3u8;

import java.net.URI;

/**
 * Replacement for the chilicat m3u8 parser (not served): one entry of a playlist, a media file or
 * (in a master playlist) another playlist.
 */
public class Element {
    private final URI uri;
    private final boolean playlist;

    Element(URI uri, boolean playlist) {
        this.uri = uri;
        this.playlist = playlist;
    }

    public URI getURI() {
        return uri;
    }

    public boolean isMedia() {
        return !playlist;
    }

    public boolean isPlayList() {
        return playlist;
    }
}
