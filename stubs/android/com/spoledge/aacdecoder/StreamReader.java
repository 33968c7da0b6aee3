package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Part of the replacement for the aacdecoder-android library (not served): reads a Shoutcast or
 * Icecast stream on its own thread, asking for ICY metadata, and reports the stream's start, its
 * metadata (StreamTitle, StreamUrl) and its end. The audio itself is read and dropped: nothing
 * here decodes or plays it.
 */
public class StreamReader implements Runnable {

    public interface Listener {
        void started();
        void metadata(String key, String value);
        void stopped(int playedMs);
        void failed(Throwable t);
    }

    private final String url;
    private final Listener listener;
    private volatile boolean stopped;
    private Thread thread;

    public StreamReader(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    public synchronized void start() {
        thread = new Thread(this, "stream " + url);
        thread.start();
    }

    public void stop() {
        stopped = true;
        if (thread != null) thread.interrupt();
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive() && !stopped;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            boolean first = true;
            int untilMeta = metaInt;
            while (!stopped) {
                int n = in.read(buffer, 0, metaInt > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                if (n < 0) break;
                if (first) {
                    first = false;
                    listener.started();
                }
                if (metaInt > 0 && (untilMeta -= n) == 0) {
                    readMetadata(in);
                    untilMeta = metaInt;
                }
            }
            listener.stopped((int) (System.currentTimeMillis() - start));
        } catch (IOException e) {
            if (stopped) listener.stopped((int) (System.currentTimeMillis() - start));
            else listener.failed(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * One length byte (times 16), then "Key='value';" pairs padded with zeros.
     */
    private void readMetadata(InputStream in) throws IOException {
        int length = in.read() * 16;
        if (length <= 0) return;
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) throw new IOException("stream ended in metadata");
            read += n;
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1).trim();
            if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            listener.metadata(pair.substring(0, eq).trim(), value);
        }
    }
}
