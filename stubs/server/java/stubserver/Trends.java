package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the local server replacement: the trends server on api.example:3001, a Socket.IO server
 * (netty-socketio). A client that connects hears the trends of each country (the most used tags of
 * its articles, trendsEvent); when an article is published every client hears of it
 * (feedUpdateEvent, with the counts per category, the base feed and the new trends).
 */
final class Trends {

    private final StubServer server;
    private final SocketIOServer socketIo;
    private final Gson gson = new Gson();

    Trends(StubServer server, File keyStore) throws IOException {
        this.server = server;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(3001);
        config.getSocketConfig().setReuseAddress(true); // the previous run's connections may linger
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("stubpass");
        config.setKeyStore(new FileInputStream(keyStore));
        socketIo = new SocketIOServer(config);
        socketIo.addConnectListener(client -> {
            for (JsonObject country : countries()) {
                client.sendEvent("trendsEvent", map(trendsEvent(StubServer.str(country, "code"))));
            }
        });
        socketIo.start();
    }

    /** Stops the Socket.IO server, whose threads would otherwise keep the JVM running. */
    void stop() {
        socketIo.stop();
    }

    private List<JsonObject> countries() {
        synchronized (server) {
            return new ArrayList<>(server.countries);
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
        socketIo.getBroadcastOperations().sendEvent("feedUpdateEvent", map(update));
    }

    /** Socket.IO sends a map as a JSON object. */
    private Map<?, ?> map(JsonObject json) {
        return gson.fromJson(json, Map.class);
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
}
