package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the local server replacement: the stations' streams, Shoutcast-style, with ICY metadata
 * (the now-playing title) every META_INTERVAL bytes of audio, and their playlists (m3u, pls, asx).
 * The audio is silence.
 */
final class Streams {

    static final int META_INTERVAL = 4096;
    private static final long MAX_MILLIS = 10 * 60 * 1000;

    private Streams() {
    }

    /**
     * Streams until the listener hangs up (or for ten minutes), about 64 kbit/s.
     */
    static void stream(HttpExchange ex, String name, String title) throws IOException {
        if (title == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", name);
        ex.getResponseHeaders().set("icy-br", "64");
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + MAX_MILLIS;
        try (OutputStream out = ex.getResponseBody()) {
            byte[] audio = new byte[META_INTERVAL];
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                if (icy) out.write(metadata("StreamTitle='" + title.replace("'", "`") + "';"));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException hangUp) {
            // the listener stopped
        }
    }

    /**
     * One length byte (in 16-byte units), then the text padded with zeros.
     */
    static byte[] metadata(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (data.length + 15) / 16;
        byte[] out = new byte[1 + blocks * 16];
        out[0] = (byte) blocks;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    static String playlist(String file) {
        int dot = file.lastIndexOf('.');
        if (dot < 0) throw new StubServer.NotFound();
        String name = file.substring(0, dot);
        String url = StubServer.streamUrl(name);
        switch (file.substring(dot + 1)) {
            case "m3u":
                return "#EXTM3U\n#EXTINF:-1," + name + "\n" + url + "\n";
            case "pls":
                return "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n";
            case "asx":
                return "<ASX VERSION=\"3.0\"><TITLE>" + name + "</TITLE><ENTRY><REF HREF=\"" + url + "\"/></ENTRY></ASX>\n";
            default:
                throw new StubServer.NotFound();
        }
    }
}
