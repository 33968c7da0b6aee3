package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Part of the local server replacement: the trends server on api.example:3001 (Socket.IO over
 * Engine.IO 3, long-polling only). A client that connects hears the trends of each country (the
 * most used tags of its articles, trendsEvent); when an article is published every client hears
 * of it (feedUpdateEvent, with the counts per category, the base feed and the new trends).
 */
final class Trends {

    private static final long POLL_MILLIS = 20000;

    private final StubServer server;
    private final Map<String, BlockingQueue<String>> sessions = new ConcurrentHashMap<>();

    Trends(StubServer server) {
        this.server = server;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String sid = param(ex.getRequestURI(), "sid");
            if (sid == null) {
                sid = UUID.randomUUID().toString();
                BlockingQueue<String> queue = new LinkedBlockingQueue<>();
                for (JsonObject country : server.countries) queue.add(event("trendsEvent", trendsEvent(StubServer.str(country, "code"))));
                sessions.put(sid, queue);
                send(ex, packet("0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}") + packet("40"));
                return;
            }
            BlockingQueue<String> queue = sessions.get(sid);
            if (queue == null) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                for (String p : decode(body)) {
                    if (p.startsWith("2")) queue.add("3" + p.substring(1)); // ping gets its pong
                    if (p.startsWith("1")) sessions.remove(sid);
                }
                send(ex, "ok");
                return;
            }
            StringBuilder out = new StringBuilder();
            String first = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
            if (first == null) first = "6"; // noop
            out.append(packet(first));
            for (String next; (next = queue.poll()) != null; ) out.append(packet(next));
            send(ex, out.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    /**
     * Every connected client hears that an article of this base feed was published.
     */
    void published(JsonObject basefeed) {
        String code = StubServer.str(basefeed, "country");
        JsonObject data = new JsonObject();
        JsonObject counts = new JsonObject();
        counts.addProperty(StubServer.str(basefeed, "category"), 1);
        data.add("categories_count", counts);
        JsonArray ids = new JsonArray();
        ids.add(StubServer.str(basefeed, "feed_id"));
        data.add("basefeeds", ids);
        JsonObject names = new JsonObject();
        names.addProperty(StubServer.str(basefeed, "feed_id"), StubServer.str(basefeed, "name"));
        data.add("basefeed_names", names);
        data.add("trends", trends(code));
        JsonObject update = new JsonObject();
        update.addProperty("code", code);
        update.addProperty("count", 1);
        update.add("data", data);
        for (BlockingQueue<String> queue : sessions.values()) queue.add(event("feedUpdateEvent", update));
    }

    private JsonObject trendsEvent(String code) {
        JsonObject data = new JsonObject();
        data.add("trends", trends(code));
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.add("data", data);
        return o;
    }

    /**
     * The tags of a country's articles with how many articles carry each, most used first.
     */
    private JsonObject trends(String code) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (server) {
            for (JsonObject a : server.articles) {
                JsonObject feed = server.basefeed(a.get("basefeed_id").getAsLong());
                if (feed == null || !StubServer.str(feed, "country").equalsIgnoreCase(code)) continue;
                for (String tag : StubServer.str(a, "tags").split(",")) {
                    if (!tag.trim().isEmpty()) counts.merge(tag.trim(), 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        JsonObject trends = new JsonObject();
        for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(10, sorted.size()))) {
            trends.addProperty(e.getKey(), e.getValue());
        }
        return trends;
    }

    private static String event(String name, JsonObject payload) {
        return "42[\"" + name + "\"," + payload + "]";
    }

    private static String packet(String p) {
        return p.length() + ":" + p;
    }

    /** Splits an Engine.IO 3 text payload ("length:packet" repeated) into its packets. */
    private static List<String> decode(String payload) {
        List<String> packets = new ArrayList<>();
        int i = 0;
        while (i < payload.length()) {
            int colon = payload.indexOf(':', i);
            if (colon < 0) break;
            int length = Integer.parseInt(payload.substring(i, colon));
            packets.add(payload.substring(colon + 1, colon + 1 + length));
            i = colon + 1 + length;
        }
        return packets;
    }

    private static String param(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
