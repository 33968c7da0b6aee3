/*
 * Every request on the three listeners goes through handle: parse gathers query, form or multipart
 * fields into a Request with upper-cased parameter names, the port picks routeOlder or route, and
 * unmatched paths fall from routeOlder to route and then to staticFile. The answer's type picks
 * the reply: bytes get a type from the path's extension, strings go out as RSS or HTML, anything
 * else as JSON, and null means the handler has already replied. NotFound gives 404 and other
 * exceptions 500. Shared data is guarded by the instance's lock, which the static reset, reports
 * and publish also take.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local replacement of the app's servers (new.feeds.example, feeds.example, backend.example, the
 * RSS on api.example, the image, avatar, logo, media and stream hosts), which can't be had here.
 * It keeps its data in memory, seeded from data.json beside it, and answers each call from the
 * request and from what earlier calls stored: pushed comments come back on the next pull, likes
 * change counts, submitted stations are listed, profiles change. It listens on 127.0.0.1, HTTPS on
 * port 443 (the certificate in stub.p12) and HTTP on port 80, and HTTPS on port 10443 for the older
 * screens (feeds.example:10443, whose calls share some paths with the current ones); the hosts file beside it, handed to
 * the JVM with -Djdk.net.hosts.file, points the app's host names there. The trends server
 * (Socket.IO over HTTPS on port 3001, netty-socketio) is in Trends, the tagger server's answers in Tagger.
 */
public final class StubServer {

    private static final String RUNNING = "stubserver.running";
    private static StubServer instance;
    private Trends trends;
    private Tagger tagger;

    static final int OLDER_PORT = 10443;
    final Map<String, JsonObject> olderUsers = new LinkedHashMap<>();
    final List<JsonObject> olderComments = new ArrayList<>();

    private final File dir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    long started = System.currentTimeMillis();

    final List<JsonObject> countries = new ArrayList<>();
    final List<JsonObject> basefeeds = new ArrayList<>();
    final List<JsonObject> articles = new ArrayList<>();
    final List<JsonObject> stations = new ArrayList<>();
    final Map<String, String> nowPlaying = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, List<String>> topics = new LinkedHashMap<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> readings = new ArrayList<>();
    final List<JsonObject> topicStats = new ArrayList<>();
    final List<JsonObject> abuses = new ArrayList<>();
    final List<JsonObject> metadataUpdates = new ArrayList<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    private int nextCommentId = 1;

    private StubServer(File dir) throws IOException {
        this.dir = dir;
        load(data());
    }

    private JsonObject data() throws IOException {
        return gson.fromJson(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * Drops what earlier calls stored and reads data.json again (a fresh server for each test).
     */
    public static void reset() {
        synchronized (instance) {
            for (List<?> list : List.of(instance.countries, instance.basefeeds, instance.articles, instance.stations,
                    instance.comments, instance.readings, instance.topicStats, instance.abuses,
                    instance.metadataUpdates)) list.clear();
            instance.nowPlaying.clear();
            instance.olderUsers.clear();
            instance.olderComments.clear();
            instance.users.clear();
            instance.topics.clear();
            instance.files.clear();
            instance.nextCommentId = 1;
            instance.started = System.currentTimeMillis();
            try {
                instance.load(instance.data());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the server once per JVM (and once across class loaders, such as Robolectric's).
     */
    public static synchronized void start() {
        if (System.getProperty(RUNNING) != null) return;
        try {
            File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
            instance = new StubServer(dir);
            instance.listen();
            System.setProperty(RUNNING, "true");
            // How the host stops it when the tests are done (hoststubs.StopServers), reachable
            // from any class loader.
            System.getProperties().put("stubserver.stop", (Runnable) instance.trends::stop);
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server running on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        // feeds.example:10443, the older screens' server
        HttpsServer older = HttpsServer.create(new InetSocketAddress("127.0.0.1", OLDER_PORT), 50);
        older.setHttpsConfigurator(new HttpsConfigurator(ssl));
        trends = new Trends(this, new File(dir, "stub.p12"));
        for (HttpServer server : new HttpServer[]{https, http, older}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    // ------------------------------------------------------------------------------ data

    private void load(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("countries")) countries.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("basefeeds")) basefeeds.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("timestamp", started - a.get("age_minutes").getAsLong() * 60000L);
            articles.add(a);
        }
        for (JsonElement e : data.getAsJsonArray("stations")) stations.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("nowplaying").entrySet()) {
            nowPlaying.put(streamUrl(e.getKey()), e.getValue().getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("email").getAsString(), u);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("topics").entrySet()) {
            List<String> list = new ArrayList<>();
            for (JsonElement t : e.getValue().getAsJsonArray()) list.add(t.getAsString());
            topics.put(e.getKey(), list);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            Map<String, String> p = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : c.entrySet()) {
                if (f.getValue().isJsonPrimitive()) p.put(f.getKey().toUpperCase(), f.getValue().getAsString());
            }
            JsonObject stored = addComment(p, c.has("media") ? gson.toJson(c.get("media")) : null);
            stored.addProperty("created", date("yyyy-MM-dd HH:mm:ss",
                    started - c.get("age_minutes").getAsLong() * 60000L, null));
            stored.addProperty("gmtime", date("yyyy-MM-dd HH:mm:ss",
                    started - c.get("age_minutes").getAsLong() * 60000L, "UTC"));
        }
    }

    static String streamUrl(String stream) {
        return "http://streams.example/stream/" + stream;
    }

    JsonObject basefeed(long id) {
        for (JsonObject f : basefeeds) if (f.get("feed_id").getAsLong() == id) return f;
        return null;
    }

    JsonObject user(String email) {
        if (email == null || email.equals("")) return null;
        JsonObject u = users.get(email);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("email", email);
            u.addProperty("feeduser", "u-" + sha1(email).substring(0, 10));
            u.addProperty("name", "");
            u.addProperty("invitations", "0");
            u.add("playlist", new JsonArray());
            users.put(email, u);
        }
        return u;
    }

    private JsonObject userByKey(String key) {
        for (JsonObject u : users.values()) if (u.get("feeduser").getAsString().equals(key)) return u;
        return null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ------------------------------------------------------------------------------ HTTP

    static final class Request {
        String method, path, host;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request req = parse(ex);
            Object answer = ex.getLocalAddress().getPort() == OLDER_PORT
                    ? routeOlder(req, ex) : route(req, ex);
            if (answer == null) return;
            if (answer instanceof byte[]) {
                send(ex, 200, contentType(req.path), (byte[]) answer);
            } else if (answer instanceof String) {
                send(ex, 200, req.path.endsWith(".rss") || req.path.endsWith(".xml") ? "application/rss+xml; charset=utf-8"
                        : "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (NotFound e) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stub server: " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static final class NotFound extends RuntimeException {
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".m3u")) return "audio/x-mpegurl";
        if (path.endsWith(".pls")) return "audio/x-scpls";
        if (path.endsWith(".asx")) return "video/x-ms-asf";
        return "application/octet-stream";
    }

    private Request parse(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        req.host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, req);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), req);
        }
        return req;
    }

    private static void form(String text, Request req) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.params.put(key.toUpperCase(Locale.ROOT), value);
        }
    }

    /**
     * Splits a multipart/form-data body: text parts become parameters, file parts files.
     */
    private static void multipart(byte[] body, String boundary, Request req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, content);
                    req.fileNames.put(name, fileName);
                } else {
                    req.params.put(name.toUpperCase(Locale.ROOT), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------ routes

    private Object route(Request req, HttpExchange ex) throws IOException {
        String p = req.path;
        switch (p) {
            // new.feeds.example
            case "/basefeeds/getcountryfeeds":
            case "/basefeeds/getcountryfeeds_af":
                return countryFeeds(req);
            case "/globalmedias/getcountries":
                return countries(req);
            case "/articles/get_articles":
                return getArticles(req);
            case "/feeds/notify_reading":
                return record(readings, req);
            case "/topicstats/notify_topic":
                return record(topicStats, req);
            case "/feedcomments/count":
                return commentCount(req);
            case "/globalmedias/getmedias_af":
                return countryMedia(req);
            // feeds.example
            case "/globalmedias/getmedias_v2":
            case "/globalmedias/get_provider_media":
                return providerMedia(req);
            case "/globalmedias/addstation":
                return addStation(req);
            case "/feedcomments/get_token":
                return token(req);
            case "/feedcomments/pull":
                return pull(req);
            case "/feedcomments/push":
                return push(req);
            case "/feedcomments/update_profile":
                return updateProfile(req);
            case "/feedcomments/notify_abuse":
                return abuse(req);
            // backend.example
            case "/feedcomments/find_user":
                return findUser(req);
            case "/feedcomments/pull_user_public_media":
                return userMessages(req, false);
            case "/feedcomments/pull_user_media":
                return userMessages(req, true);
            case "/feedcomments/pull_public_media_al":
                return publicMedia(req);
            case "/feedcomments/get_profile":
            case "/feedcomments/get_public_profile":
                return profile(req);
            case "/feedcomments/get_metadata":
                return metadata();
            case "/feedcomments/update_metadata":
                return updateMetadata(req);
            case "/feedcomments/update_playlist":
                return updatePlaylist(req);
            case "/feedcomments/update_invitation":
                return updateInvitation(req);
            case "/feedcomments/pull_topics":
                return pullTopics(req);
            case "/feedcomments/post_like":
                return vote(req, "likes");
            case "/feedcomments/post_unlike":
                return vote(req, "unlikes");
            // nlp.tagservice.example
            case "/nlps/process":
                return tag(req);
            // api.example
            case "/feeds/get.rss":
                return countryRss(req.get("COUNTRY"));
            case "/terms":
            case "/privacy":
                return page(p.substring(1), "The " + p.substring(1) + " of Afrique Live.");
            default:
                return staticFile(req, ex);
        }
    }

    // ---- the older screens (feeds.example:10443, mirror.example, notify.example): form posts
    // that name their ACTION

    private Object routeOlder(Request req, HttpExchange ex) throws IOException {
        switch (req.path) {
            case "/basefeeds/getglobalgroups":
                return olderGroups();
            case "/basefeeds/getglobalfeeds":
            case "/basefeeds/findchannel":
                return olderGlobalFeeds(req);
            case "/feedcomments/pull":
            case "/feedcomments/pullall":
            case "/feedcomments/push":
                return olderComments(req);
            case "/feedusers/push":
            case "/feedusers/push_wp":
                return olderPushUser(req);
            case "/feedusers/pull_wp":
                return olderPullUser(req);
            default:
                return route(req, ex);
        }
    }

    private synchronized Object olderGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (JsonObject f : basefeeds) groups.add(str(f, "category"));
        JsonObject out = new JsonObject();
        out.add("GROUPS", gson.toJsonTree(groups));
        return out;
    }

    /** The feeds of a category in every country, or those whose name, site or address hold SEARCH. */
    private synchronized Object olderGlobalFeeds(Request req) {
        String category = req.get("CATEGORY"), search = req.get("SEARCH").toLowerCase(Locale.ROOT);
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject f : basefeeds) {
            JsonObject o = feedJson(f);
            boolean match = search.isEmpty() ? category.equalsIgnoreCase(str(f, "category"))
                    : (str(o, "name") + " " + str(o, "website") + " " + str(o, "feedUrl")).toLowerCase(Locale.ROOT).contains(search)
                    || search.startsWith(str(o, "website"));
            if (match) chosen.add(o);
        }
        JsonArray global = new JsonArray();
        int offset = req.getInt("OFFSET", 0), limit = req.getInt("LIMIT", 0);
        for (int i = offset; i < chosen.size() && (limit <= 0 || i < offset + limit); i++) global.add(chosen.get(i));
        JsonObject feeds = new JsonObject();
        feeds.add("GLOBAL", global);
        JsonObject out = new JsonObject();
        out.add("FEEDS", feeds);
        return out;
    }

    /** push stores a comment under its article; pull lists an article's, pullall counts a country's. */
    private synchronized Object olderComments(Request req) {
        JsonObject out = new JsonObject();
        if (req.path.endsWith("/push")) {
            JsonObject c = new JsonObject();
            for (String key : new String[]{"COUNTRY", "CHANNEL", "ARTICLE", "EMAIL", "NAME", "COMMENT"}) {
                c.addProperty(key.toLowerCase(Locale.ROOT), req.get(key));
            }
            c.addProperty("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
            olderComments.add(c);
            out.addProperty("RESP", "OK");
        }
        if (req.path.endsWith("/pullall")) {
            JsonObject counts = new JsonObject();
            for (JsonObject c : olderComments) {
                if (!str(c, "country").equalsIgnoreCase(req.get("COUNTRY"))) continue;
                String article = str(c, "article");
                counts.addProperty(article, String.valueOf(counts.has(article) ? counts.get(article).getAsInt() + 1 : 1));
            }
            out.add("COMMENTS", counts);
            return out;
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : olderComments) {
            if (!str(c, "article").equals(req.get("ARTICLE"))) continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"name", "comment", "created"}) o.addProperty(key, str(c, key));
            list.add(o);
        }
        out.add("COMMENTS", list);
        return out;
    }

    /** Stores a user's names, password and channel list; an empty SETTINGS keeps the stored one. */
    private synchronized Object olderPushUser(Request req) {
        String email = req.get("EMAIL").toLowerCase(Locale.ROOT);
        JsonObject user = olderUsers.computeIfAbsent(email, k -> new JsonObject());
        for (String key : new String[]{"FIRSTNAME", "LASTNAME", "PASSWORD", "SOCIAL_PROVIDER", "SETTINGS"}) {
            if (!req.get(key).isEmpty()) user.addProperty(key, req.get(key));
        }
        JsonObject out = new JsonObject();
        out.addProperty("RESP", "OK");
        out.addProperty("SETTINGS", str(user, "SETTINGS"));
        return out;
    }

    private synchronized Object olderPullUser(Request req) {
        JsonObject user = olderUsers.get(req.get("EMAIL").toLowerCase(Locale.ROOT));
        JsonObject out = new JsonObject();
        if (user == null || !str(user, "PASSWORD").equals(req.get("PASSWORD"))) {
            out.addProperty("RESP", "KO");
            return out;
        }
        JsonObject found = new JsonObject();
        found.addProperty("Firstname", str(user, "FIRSTNAME"));
        found.addProperty("Lastname", str(user, "LASTNAME"));
        found.addProperty("password", str(user, "PASSWORD"));
        found.addProperty("social_provider", str(user, "SOCIAL_PROVIDER"));
        out.addProperty("RESP", "OK");
        out.add("USER", found);
        return out;
    }

    // ---- feeds and articles

    private JsonObject feedJson(JsonObject f) {
        JsonObject o = new JsonObject();
        long id = f.get("feed_id").getAsLong();
        o.addProperty("feed_id", id);
        o.addProperty("country", str(f, "country"));
        o.addProperty("feedUrl", "https://feedsite.example/rss/" + id + ".xml");
        o.addProperty("feedhash", sha1("https://feedsite.example/rss/" + id + ".xml"));
        o.addProperty("desc", str(f, "desc"));
        o.addProperty("name", str(f, "name"));
        o.addProperty("logo", "https://feedsite.example/img/logos/" + id + ".png");
        o.addProperty("category", str(f, "category"));
        o.addProperty("language", str(f, "language"));
        o.addProperty("website", "https://feedsite.example/site/" + id);
        o.addProperty("position", f.get("position").getAsInt());
        o.addProperty("seek", 0);
        o.addProperty("disabled", f.has("disabled") && f.get("disabled").getAsBoolean());
        o.addProperty("metakey", 0);
        o.addProperty("default", enabled(f) ? 1 : 0); // a feed the country starts with
        o.addProperty("subscribers", str(f, "subscribers"));
        return o;
    }

    private synchronized Object countryFeeds(Request req) {
        String country = req.get("COUNTRY");
        JsonArray local = new JsonArray();
        Set<String> groups = new LinkedHashSet<>();
        List<JsonObject> chosen = new ArrayList<>();
        // getcountryfeeds lists the feeds a country starts with, getcountryfeeds_af all of them
        // (the others disabled); GROUPS names every category of the country.
        boolean all = req.path.endsWith("_af");
        for (JsonObject f : basefeeds) {
            if (!country.equalsIgnoreCase(str(f, "country")) && !country.equalsIgnoreCase("a00")) continue;
            groups.add(str(f, "category"));
            if (all || enabled(f)) chosen.add(f);
        }
        int offset = req.getInt("OFFSET", 0), limit = req.getInt("LIMIT", 0);
        for (int i = offset; i < chosen.size() && (limit <= 0 || i < offset + limit); i++) {
            local.add(feedJson(chosen.get(i)));
        }
        JsonObject feeds = new JsonObject();
        feeds.add("LOCAL", local);
        JsonObject out = new JsonObject();
        out.add("FEEDS", feeds);
        out.add("GROUPS", gson.toJsonTree(groups));
        out.add("COLORS", new JsonObject());
        out.add("BADGES", new JsonObject());
        return out;
    }

    private synchronized Object countries(Request req) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject c : countries) list.add(c);
        out.addProperty("SIG", sha1(gson.toJson(list)));
        out.add("COUNTRIES", list);
        return out;
    }

    private JsonObject articleJson(JsonObject a) {
        JsonObject f = basefeed(a.get("basefeed_id").getAsLong());
        long time = a.get("timestamp").getAsLong();
        String description = str(a, "description");
        String plain = description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        JsonObject o = new JsonObject();
        o.addProperty("id", str(a, "id"));
        o.addProperty("feed_id", str(f, "feed_id"));
        o.addProperty("title", str(a, "title"));
        o.addProperty("link", "https://feedsite.example/article/" + str(a, "id"));
        o.addProperty("description", description);
        o.addProperty("description_short", plain.length() > 120 ? plain.substring(0, 120) + "..." : plain);
        o.addProperty("pubdate", date("EEE, dd MMM yyyy HH:mm:ss Z", time, "UTC"));
        o.addProperty("timestamp", String.valueOf(time));
        o.addProperty("created", date("yyyy-MM-dd HH:mm:ss", time, null));
        // An article has its picture unless the data gives it none ("image": "").
        o.addProperty("image", a.has("image") ? str(a, "image") : "https://feedsite.example/img/articles/" + str(a, "id") + ".png");
        o.addProperty("media", str(a, "media"));
        o.addProperty("type", a.has("type") ? str(a, "type") : "article");
        o.addProperty("category", str(f, "category"));
        o.addProperty("name", str(f, "name"));
        o.addProperty("maintitle", str(f, "name"));
        o.addProperty("subtitle", "");
        o.addProperty("encoding", "utf-8");
        o.addProperty("favicon", "https://feedsite.example/img/logos/" + str(f, "feed_id") + ".png");
        JsonObject tag = new JsonObject();
        tag.addProperty("tag", str(a, "tags"));
        o.add("FeedsTag", tag);
        return o;
    }

    /**
     * The articles of the base feeds in BASEFEED_IDS, newest first, from OFFSET, at most LIMIT.
     */
    private synchronized Object getArticles(Request req) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : gson.fromJson(req.get("BASEFEED_IDS").isEmpty() ? "[]" : req.get("BASEFEED_IDS"), JsonArray.class)) {
            ids.add(e.getAsString());
        }
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject a : articles) {
            JsonObject f = basefeed(a.get("basefeed_id").getAsLong());
            if (ids.contains(str(f, "feed_id"))) chosen.add(a);
        }
        chosen.sort(Comparator.comparingLong((JsonObject a) -> a.get("timestamp").getAsLong()).reversed());
        int offset = req.getInt("OFFSET", 0), limit = req.getInt("LIMIT", chosen.size());
        JsonArray out = new JsonArray();
        for (int i = offset; i < chosen.size() && i < offset + limit; i++) out.add(articleJson(chosen.get(i)));
        return out;
    }

    /**
     * What the app has reported so far: "readings", "topicStats", "metadata" (now-playing updates),
     * "comments" (all the messages the server holds) or "abuses".
     */
    public static List<JsonObject> reports(String kind) {
        synchronized (instance) {
            switch (kind) {
                case "readings":
                    return new ArrayList<>(instance.readings);
                case "topicStats":
                    return new ArrayList<>(instance.topicStats);
                case "metadata":
                    return new ArrayList<>(instance.metadataUpdates);
                case "comments":
                    return new ArrayList<>(instance.comments);
                default:
                    return new ArrayList<>(instance.abuses);
            }
        }
    }

    /**
     * Adds articles to a base feed, as its source publishes them (used by the update jobs).
     */
    public static JsonObject publish(long basefeedId, String title, String description, String tags) {
        return publish(basefeedId, title, description, tags, true);
    }

    /**
     * As publish, announcing the article on the trends server or not.
     */
    public static JsonObject publish(long basefeedId, String title, String description, String tags, boolean announce) {
        synchronized (instance) {
            JsonObject a = new JsonObject();
            long id = 1000 + instance.articles.size();
            a.addProperty("id", id);
            a.addProperty("basefeed_id", basefeedId);
            a.addProperty("title", title);
            a.addProperty("description", description);
            a.addProperty("tags", tags);
            a.addProperty("timestamp", System.currentTimeMillis());
            instance.articles.add(a);
            if (announce) instance.trends.published(instance.basefeed(basefeedId));
            return a;
        }
    }

    private Object tag(Request req) throws IOException {
        List<String> names = new ArrayList<>();
        synchronized (this) {
            if (tagger == null) tagger = new Tagger();
            for (JsonObject c : countries) names.add(str(c, "country"));
        }
        return tagger.process(req.get("DATA"), names);
    }

    private synchronized Object record(List<JsonObject> log, Request req) {
        log.add(gson.toJsonTree(req.params).getAsJsonObject());
        JsonObject out = new JsonObject();
        out.addProperty("RESP", "OK");
        out.addProperty("COUNT", String.valueOf(log.size()));
        return out;
    }

    private String countryRss(String country) {
        StringBuilder items = new StringBuilder();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : articles) {
            if (str(basefeed(a.get("basefeed_id").getAsLong()), "country").equalsIgnoreCase(country)) list.add(a);
        }
        list.sort(Comparator.comparingLong((JsonObject a) -> a.get("timestamp").getAsLong()).reversed());
        for (JsonObject a : list) items.append(rssItem(articleJson(a)));
        return rss("Afrique Live " + country.toUpperCase(Locale.ROOT), items);
    }

    private String feedRss(long id) {
        JsonObject f = basefeed(id);
        if (f == null) throw new NotFound();
        StringBuilder items = new StringBuilder();
        for (JsonObject a : articles) if (a.get("basefeed_id").getAsLong() == id) items.append(rssItem(articleJson(a)));
        return rss(str(f, "name"), items);
    }

    private static String rss(String title, CharSequence items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + xml(title)
                + "</title><link>https://feedsite.example/</link><description>" + xml(title) + "</description>\n"
                + items + "</channel></rss>\n";
    }

    private static String rssItem(JsonObject a) {
        return "<item><title>" + xml(str(a, "title")) + "</title><link>" + str(a, "link") + "</link><description>"
                + xml(str(a, "description")) + "</description><pubDate>" + str(a, "pubdate") + "</pubDate>"
                + (str(a, "image").isEmpty() ? "" : "<enclosure url=\"" + str(a, "image") + "\" type=\"image/png\" />") + "</item>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + xml(title) + "</title></head><body><h1>" + xml(title) + "</h1><p>"
                + xml(body) + "</p></body></html>";
    }

    private String articlePage(String id) {
        for (JsonObject a : articles) {
            if (str(a, "id").equals(id)) {
                JsonObject j = articleJson(a);
                return "<html><head><title>" + xml(str(j, "title")) + "</title>"
                        + "<meta property=\"og:title\" content=\"" + xml(str(j, "title")) + "\"/>"
                        + "<meta property=\"og:image\" content=\"" + str(j, "image") + "\"/>"
                        + "<meta property=\"og:url\" content=\"" + str(j, "link") + "\"/>"
                        + "<link rel=\"icon\" href=\"" + str(j, "favicon") + "\"/></head><body><h1>"
                        + xml(str(j, "title")) + "</h1><img src=\"" + str(j, "image") + "\"/>"
                        + str(j, "description") + "</body></html>";
            }
        }
        throw new NotFound();
    }

    // ---- stations

    private JsonObject stationJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", str(s, "name"));
        String stream = str(s, "stream");
        String playlist = str(s, "playlist");
        o.addProperty("url", s.has("url") ? str(s, "url")
                : playlist.isEmpty() ? streamUrl(stream) : "http://streams.example/playlist/" + stream + "." + playlist);
        o.addProperty("br", str(s, "br"));
        o.addProperty("country", str(s, "country"));
        o.addProperty("description", str(s, "description"));
        o.addProperty("image", str(s, "image"));
        o.addProperty("mt", str(s, "kind").equals("TVS") ? "tv" : str(s, "kind").equals("PODCASTS") ? "podcast" : "radio");
        o.addProperty("shoucastID", "");
        o.addProperty("genre", str(s, "genre"));
        o.addProperty("hits", str(s, "hits"));
        o.addProperty("created", "2024-01-01 00:00:00");
        if (s.has("language")) o.addProperty("language", str(s, "language"));
        return o;
    }

    private synchronized JsonObject media(String country, int limit, int offset, boolean byHits) {
        JsonObject out = new JsonObject();
        for (String kind : new String[]{"RADIOS", "PODCASTS", "TVS"}) {
            List<JsonObject> chosen = new ArrayList<>();
            for (JsonObject s : stations) {
                if (str(s, "kind").equals(kind) && (country.isEmpty() || country.equalsIgnoreCase(str(s, "country")))) chosen.add(s);
            }
            if (byHits) chosen.sort(Comparator.comparingInt((JsonObject s) -> Integer.parseInt(str(s, "hits"))).reversed());
            JsonArray list = new JsonArray();
            for (int i = offset; i < chosen.size() && (limit <= 0 || i < offset + limit); i++) list.add(stationJson(chosen.get(i)));
            out.add(kind, list);
        }
        return out;
    }

    private Object countryMedia(Request req) {
        JsonObject out = media(req.get("COUNTRY"), 0, 0, false);
        JsonArray feeds = new JsonArray();
        for (JsonObject f : basefeeds) {
            if (req.get("COUNTRY").equalsIgnoreCase(str(f, "country")) && enabled(f)) feeds.add(feedJson(f));
        }
        out.add("FEEDS", feeds);
        out.remove("PODCASTS");
        return out;
    }

    /** Whether a country starts with this feed (the others are there to be followed). */
    private static boolean enabled(JsonObject feed) {
        return !feed.has("disabled") || !feed.get("disabled").getAsBoolean();
    }

    private Object providerMedia(Request req) {
        String country = req.get("COUNTRY").isEmpty() ? req.get("CODE") : req.get("COUNTRY");
        return media(country, req.getInt("LIMIT", 0), req.getInt("OFFSET", 0), !req.get("RECENT").isEmpty());
    }

    private synchronized Object addStation(Request req) {
        JsonObject out = new JsonObject();
        if (req.get("NAME").isEmpty() || req.get("URL").isEmpty()) {
            out.addProperty("RESP", "MISSING");
            return out;
        }
        JsonObject s = new JsonObject();
        s.addProperty("kind", "RADIOS");
        s.addProperty("country", req.get("COUNTRY"));
        s.addProperty("name", req.get("NAME"));
        s.addProperty("url", req.get("URL"));
        s.addProperty("description", req.get("DESC"));
        s.addProperty("genre", req.get("GENRE"));
        s.addProperty("br", "");
        s.addProperty("hits", "0");
        s.addProperty("image", "");
        stations.add(s);
        out.addProperty("RESP", "0"); // the app counts only "0" as accepted
        return out;
    }

    // ---- users

    private JsonObject profileFields(JsonObject u, JsonObject out) {
        out.addProperty("TOKEN", sha1("token:" + str(u, "email")));
        out.addProperty("NICKNAME", str(u, "name"));
        out.addProperty("AVATAR", str(u, "avatar"));
        out.addProperty("USER_COUNTRY", str(u, "country"));
        out.addProperty("USER_STATE", str(u, "state"));
        out.addProperty("USER_CITY", str(u, "city"));
        out.addProperty("USER_DESC", str(u, "desc"));
        out.addProperty("USER_INVITATIONS", str(u, "invitations").isEmpty() ? "0" : str(u, "invitations"));
        out.addProperty("USER_INVITATION_REWARD", "1");
        out.addProperty("USER_REWARD_THRESHOLD", "5");
        out.addProperty("USER_REWARD", String.valueOf(Integer.parseInt(out.get("USER_INVITATIONS").getAsString()) * 10));
        out.addProperty("feeduser", str(u, "feeduser"));
        return out;
    }

    /**
     * The user's token and profile; without an e-mail (GEN_EMAIL) the server makes one up.
     */
    private synchronized Object token(Request req) {
        String email = req.get("EMAIL");
        if (email.isEmpty()) email = "guest-" + sha1(req.get("REG_ID") + req.get("COUNTRY")).substring(0, 8) + "@mail.example";
        JsonObject u = user(email);
        if (str(u, "country").isEmpty()) u.addProperty("country", req.get("COUNTRY"));
        JsonObject out = profileFields(u, new JsonObject());
        out.addProperty("RESP", "OK");
        return out;
    }

    private synchronized Object updateProfile(Request req) {
        JsonObject u = user(req.get("EMAIL"));
        JsonObject out = new JsonObject();
        if (u == null) {
            out.addProperty("RESP", "NO_USER");
            return out;
        }
        if (!req.get("NAME").isEmpty()) u.addProperty("name", req.get("NAME"));
        for (String[] f : new String[][]{{"USER_DESC", "desc"}, {"USER_CITY", "city"}, {"USER_STATE", "state"},
                {"USER_COUNTRY", "country"}}) {
            if (!req.get(f[0]).isEmpty()) u.addProperty(f[1], req.get(f[0]));
        }
        if (req.files.containsKey("image")) {
            String name = str(u, "feeduser") + "-" + files.size() + ".png";
            files.put("/img/profs/" + name, req.files.get("image"));
            u.addProperty("avatar", name);
        } else if (!req.get("AVATAR").isEmpty()) {
            u.addProperty("avatar", req.get("AVATAR"));
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("avatar", str(u, "avatar"));
        profile.addProperty("name", str(u, "name"));
        out.addProperty("RESP", "OK");
        out.add("PROFILE", profile);
        return out;
    }

    private synchronized Object profile(Request req) {
        JsonObject u = req.get("USERKEY").isEmpty() ? users.get(req.get("EMAIL")) : userByKey(req.get("USERKEY"));
        JsonObject out = new JsonObject();
        if (u == null) {
            out.addProperty("RESP", "NO_USER");
            return out;
        }
        profileFields(u, out);
        JsonArray playlist = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("playlist")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject media = new JsonObject();
            media.addProperty("name", str(item, "name"));
            media.addProperty("url", item.has("url") ? str(item, "url") : streamUrl(str(item, "stream")));
            media.addProperty("image", str(item, "image"));
            JsonObject entry = new JsonObject();
            entry.addProperty("count", str(item, "count"));
            entry.add("Globalmedia", media);
            playlist.add(entry);
        }
        out.add("PLAYLIST", playlist);
        out.addProperty("RESP", "OK");
        return out;
    }

    private synchronized Object findUser(Request req) {
        String find = req.get("FIND").toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonObject u : users.values()) {
            if (find.isEmpty() || str(u, "name").toLowerCase(Locale.ROOT).contains(find)) {
                JsonObject fu = new JsonObject();
                fu.addProperty("feeduser", str(u, "feeduser"));
                fu.addProperty("name", str(u, "name"));
                fu.addProperty("user_city", str(u, "city"));
                fu.addProperty("user_country", str(u, "country"));
                JsonObject entry = new JsonObject();
                entry.add("Feeduser", fu);
                found.add(entry);
            }
        }
        JsonObject out = new JsonObject();
        out.add("USERS", found);
        return out;
    }

    private synchronized Object updatePlaylist(Request req) {
        JsonObject u = user(req.get("EMAIL"));
        JsonObject out = new JsonObject();
        if (u == null || req.get("URL").isEmpty()) {
            out.addProperty("RESP", "MISSING");
            return out;
        }
        JsonObject entry = null;
        for (JsonElement e : u.getAsJsonArray("playlist")) {
            JsonObject item = e.getAsJsonObject();
            String url = item.has("url") ? str(item, "url") : streamUrl(str(item, "stream"));
            if (url.equals(req.get("URL"))) entry = item;
        }
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("name", req.get("NAME"));
            entry.addProperty("url", req.get("URL"));
            entry.addProperty("count", "0");
            u.getAsJsonArray("playlist").add(entry);
        }
        entry.addProperty("count", String.valueOf(Integer.parseInt(str(entry, "count")) + Math.max(1, req.getInt("COUNT", 1))));
        out.addProperty("RESP", "OK");
        return out;
    }

    private synchronized Object updateInvitation(Request req) {
        JsonObject u = user(req.get("EMAIL"));
        JsonObject out = new JsonObject();
        if (u == null) {
            out.addProperty("RESP", "NO_USER");
            return out;
        }
        int added = req.get("INVITATIONS_LIST").isEmpty() ? req.getInt("INVITATIONS", 0)
                : gson.fromJson(req.get("INVITATIONS_LIST"), JsonArray.class).size();
        u.addProperty("invitations", String.valueOf(Integer.parseInt(str(u, "invitations").isEmpty() ? "0" : str(u, "invitations")) + added));
        out.addProperty("RESP", "OK");
        return out;
    }

    // ---- comments

    private synchronized JsonObject addComment(Map<String, String> p, String media) {
        JsonObject u = user(p.get("EMAIL"));
        JsonObject c = new JsonObject();
        long now = System.currentTimeMillis();
        c.addProperty("commentID", String.valueOf(nextCommentId++));
        c.addProperty("name", p.containsKey("NAME") && !p.get("NAME").isEmpty() ? p.get("NAME") : u == null ? "" : str(u, "name"));
        c.addProperty("comment", p.getOrDefault("COMMENT", ""));
        c.addProperty("avatar", u == null ? "" : str(u, "avatar"));
        c.addProperty("feeduser", u == null ? "" : str(u, "feeduser"));
        c.addProperty("email", p.getOrDefault("EMAIL", ""));
        c.addProperty("created", date("yyyy-MM-dd HH:mm:ss", now, null));
        c.addProperty("gmtime", date("yyyy-MM-dd HH:mm:ss", now, "UTC"));
        c.addProperty("likes", "0");
        c.addProperty("unlikes", "0");
        c.addProperty("channel", p.getOrDefault("CHANNEL", "radio"));
        c.addProperty("code", p.getOrDefault("COUNTRY", p.getOrDefault("CODE", "")));
        c.addProperty("article", p.getOrDefault("ARTICLE", ""));
        if (media != null) c.addProperty("media", media);
        comments.add(c);
        return c;
    }

    private JsonObject publicComment(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("email");
        return o;
    }

    private List<JsonObject> roomComments(String country, String channel, String article) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments) {
            if (str(c, "code").equalsIgnoreCase(country) && str(c, "article").equals(article)
                    && (channel.isEmpty() || str(c, "channel").equals(channel))) {
                list.add(c);
            }
        }
        return list;
    }

    private synchronized Object pull(Request req) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        List<JsonObject> room = roomComments(req.get("COUNTRY"), req.get("CHANNEL"), req.get("ARTICLE"));
        for (JsonObject c : room) list.add(publicComment(c));
        JsonObject u = users.get(req.get("EMAIL"));
        out.addProperty("RESP", "OK");
        out.add("COMMENTS", list);
        out.addProperty("COMMENTS_COUNTER", String.valueOf(room.size()));
        out.addProperty("ROOM_COUNTER", String.valueOf(room.size()));
        out.addProperty("NICKNAME", u == null ? "" : str(u, "name"));
        return out;
    }

    /**
     * Stores a comment; a file part ("media") is kept and served at the comment's media url.
     */
    private synchronized Object push(Request req) {
        JsonObject out = new JsonObject();
        if (req.get("EMAIL").isEmpty() || req.get("ARTICLE").isEmpty()) {
            out.addProperty("RESP", "MISSING");
            out.addProperty("MSG", "An e-mail address and an article are needed");
            return out;
        }
        String media = null;
        if (req.files.containsKey("media")) {
            String name = "media/" + nextCommentId + "-" + req.fileNames.get("media").replaceAll("[^A-Za-z0-9._-]", "_");
            files.put("/" + name, req.files.get("media"));
            JsonObject m = new JsonObject();
            m.addProperty("type", req.get("MEDIA_FILETYPE"));
            m.addProperty("name", req.fileNames.get("media"));
            m.addProperty("url", name);
            if (req.files.containsKey("thumb")) {
                files.put("/" + name + ".thumb.png", req.files.get("thumb"));
                m.addProperty("thumbnail", name + ".thumb.png");
            } else if (req.get("MEDIA_FILETYPE").startsWith("image")) {
                m.addProperty("thumbnail", name);
            }
            m.addProperty("duration", 0);
            media = gson.toJson(m);
        }
        addComment(req.params, media);
        out.addProperty("RESP", "OK");
        JsonArray list = new JsonArray();
        for (JsonObject c : roomComments(req.get("COUNTRY"), req.get("CHANNEL"), req.get("ARTICLE"))) list.add(publicComment(c));
        out.add("COMMENTS", list);
        return out;
    }

    private synchronized Object commentCount(Request req) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject c : comments) {
            if (str(c, "code").equalsIgnoreCase(req.get("COUNTRY")) && str(c, "channel").equals(req.get("CHANNEL"))) {
                counts.merge(str(c, "article"), 1, Integer::sum);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("article", e.getKey());
            o.addProperty("count", String.valueOf(e.getValue()));
            list.add(o);
        }
        JsonObject u = users.get(req.get("EMAIL"));
        JsonObject out = new JsonObject();
        out.addProperty("RESP", "OK");
        out.addProperty("NICKNAME", u == null ? "" : str(u, "name"));
        out.addProperty("COMMENTS_COUNTER", String.valueOf(comments.size()));
        out.add("CommentCount", list);
        return out;
    }

    private synchronized Object pullTopics(Request req) {
        String country = req.get("COUNTRY");
        Set<String> names = new LinkedHashSet<>(topics.getOrDefault(country.toUpperCase(Locale.ROOT), Collections.emptyList()));
        JsonArray list = new JsonArray();
        for (String name : names) {
            JsonObject t = new JsonObject();
            t.addProperty("name", name);
            list.add(t);
        }
        JsonObject out = new JsonObject();
        out.addProperty("RESP", "OK");
        out.add("TOPICS", list);
        return out;
    }

    private JsonObject commentById(String id) {
        for (JsonObject c : comments) if (str(c, "commentID").equals(id)) return c;
        return null;
    }

    private synchronized Object vote(Request req, String field) {
        JsonObject c = commentById(req.get("MEDIA_ID"));
        JsonObject out = new JsonObject();
        if (c == null) {
            out.addProperty("RESP", "NOT_FOUND");
            return out;
        }
        c.addProperty(field, String.valueOf(Integer.parseInt(str(c, field)) + 1));
        out.addProperty("RESP", "OK");
        out.addProperty(field.toUpperCase(Locale.ROOT), str(c, field));
        return out;
    }

    /**
     * An abuse report is kept; a delete by the comment's author removes the comment.
     */
    private synchronized Object abuse(Request req) {
        abuses.add(gson.toJsonTree(req.params).getAsJsonObject());
        JsonObject out = new JsonObject();
        out.addProperty("RESP", "OK");
        if (req.get("ACTION").equals("delete")) {
            JsonObject c = commentById(req.get("MEDIA").isEmpty() ? req.get("COMMENT") : req.get("MEDIA"));
            if (c != null && str(c, "email").equals(req.get("EMAIL"))) comments.remove(c);
            else out.addProperty("RESP", "NOT_ALLOWED");
        }
        return out;
    }

    private JsonObject message(JsonObject c) {
        JsonObject m = new JsonObject();
        for (String k : new String[]{"commentID", "comment", "name", "avatar", "feeduser", "created", "media", "likes", "unlikes", "code"}) {
            m.addProperty(k, str(c, k));
        }
        return m;
    }

    /**
     * A user's messages, or only those with a file (the user's uploads).
     */
    private synchronized Object userMessages(Request req, boolean uploads) {
        JsonObject u = req.get("USERKEY").isEmpty() ? users.get(req.get("EMAIL")) : userByKey(req.get("USERKEY"));
        JsonArray list = new JsonArray();
        if (u != null) {
            for (JsonObject c : comments) {
                if (str(c, "email").equals(str(u, "email")) && (!uploads || c.has("media"))) list.add(message(c));
            }
        }
        JsonObject out = new JsonObject();
        out.add("MESSAGES", list);
        return out;
    }

    private synchronized Object publicMedia(Request req) {
        List<JsonObject> withMedia = new ArrayList<>();
        for (JsonObject c : comments) if (c.has("media")) withMedia.add(c);
        Collections.reverse(withMedia);
        int offset = req.getInt("OFFSET", 0), limit = req.getInt("LIMIT", withMedia.size());
        JsonArray list = new JsonArray();
        for (int i = offset; i < withMedia.size() && i < offset + limit; i++) list.add(message(withMedia.get(i)));
        JsonObject out = new JsonObject();
        out.add("MESSAGES", list);
        return out;
    }

    // ---- now playing

    private synchronized Object metadata() {
        JsonObject out = new JsonObject();
        out.addProperty("META", gson.toJson(nowPlaying));
        return out;
    }

    private synchronized Object updateMetadata(Request req) {
        metadataUpdates.add(gson.toJsonTree(req.params).getAsJsonObject());
        if (!req.get("STREAMURL").isEmpty() && !req.get("STREAMTITLE").isEmpty()) {
            nowPlaying.put(req.get("STREAMURL"), req.get("STREAMTITLE"));
        }
        return metadata();
    }

    // ------------------------------------------------------------------------------ files

    private Object staticFile(Request req, HttpExchange ex) throws IOException {
        String p = req.path;
        synchronized (this) {
            if (files.containsKey(p)) return files.get(p);
        }
        if (p.startsWith("/article/")) return articlePage(p.substring(9));
        if (p.startsWith("/rss/") && p.endsWith(".xml")) return feedRss(Long.parseLong(p.substring(5, p.length() - 4)));
        if (p.startsWith("/site/")) return page("Site " + p.substring(6), "The site of a news source.");
        if (p.startsWith("/stream/")) {
            Streams.stream(ex, p.substring(8), nowPlaying.get(streamUrl(p.substring(8))));
            return null;
        }
        if (p.startsWith("/playlist/")) return Streams.playlist(p.substring(10)).getBytes(StandardCharsets.UTF_8);
        if (p.startsWith("/feedcomments/get_media/")) {
            JsonObject c = commentById(p.substring(24));
            if (c != null && c.has("media")) {
                byte[] data = files.get("/" + str(gson.fromJson(str(c, "media"), JsonObject.class), "url"));
                if (data != null) return data;
            }
            throw new NotFound();
        }
        if (p.endsWith(".png") || p.endsWith(".jpg")) return Images.png(p);
        throw new NotFound();
    }

    // ------------------------------------------------------------------------------ helpers

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String date(String format, long time, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
        if (zone != null) f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(time));
    }

    /**
     * Placeholder pictures: a solid square whose colour comes from the file's path, so that
     * different pictures look different.
     */
    static final class Images {
        static byte[] png(String path) {
            CRC32 crc = new CRC32();
            crc.update(path.getBytes(StandardCharsets.UTF_8));
            int rgb = (int) crc.getValue() | 0x404040;
            int size = path.contains("/articles/") ? 240 : 96;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
            byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
            out.writeBytes(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
            out.writeBytes(t);
            out.writeBytes(data);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            long v = crc.getValue();
            out.writeBytes(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        }
    }
}
