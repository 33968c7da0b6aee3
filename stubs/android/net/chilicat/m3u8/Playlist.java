package net.chilicat.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the chilicat m3u8 parser (not served): reads the entries of an M3U or M3U8
 * playlist. An entry after #EXT-X-STREAM-INF or naming an .m3u/.m3u8 file is a
 * playlist; other entries are media.
 */
public class Playlist {
    private final List<Element> elements;

    private Playlist(List<Element> elements) {
        this.elements = elements;
    }

    public List<Element> getElements() {
        return elements;
    }

    public static Playlist parse(InputStream in) throws IOException {
        List<Element> elements = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean nextIsPlaylist = false;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) nextIsPlaylist = true;
                continue;
            }
            try {
                String lower = line.toLowerCase();
                elements.add(new Element(new URI(line.replace(" ", "%20")),
                        nextIsPlaylist || lower.endsWith(".m3u8") || lower.endsWith(".m3u")));
            } catch (URISyntaxException e) {
                throw new IOException("bad playlist entry: " + line, e);
            }
            nextIsPlaylist = false;
        }
        return new Playlist(elements);
    }
}
