/*
 * Stand-in for the servers the app talks to, which can't be reached here: the feed sites and the
 * showtimes page (reached through the JVM's http proxy setting, so the app's URLs stay as they
 * are), the YouTube Data API search, and the Trakt API with its OAuth server (reached through
 * the system properties youtube.root.url, trakt.api.url and trakt.oauth.token.url). Everything it
 * answers is made from the data files in stubs/data.
 */
package com.valrilin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class StubServer {

    public static final String CLIENT_ID = "YOUR_TRAKT_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_TRAKT_CLIENT_SECRET";
    public static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";

    private final File mDataDir;
    private final HttpServer mServer;
    private final Properties mFeeds = new Properties();
    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mTokens = new HashSet<>();
    private final List<String> mRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile boolean mTraktDown;
    private volatile boolean mTraktCalendarEmpty;

    private StubServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        try (Reader reader = new FileReader(new File(dataDir, "feeds.properties"))) {
            mFeeds.load(reader);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private static StubServer sInstance;

    /**
     * Starts the server on a free port of 127.0.0.1, once for the JVM, and points the app's
     * settings at it.
     */
    public static synchronized StubServer start() throws IOException {
        if (sInstance != null) return sInstance;
        StubServer server = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")));
        sInstance = server;
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("youtube.root.url", base + "/");
        System.setProperty("trakt.api.url", base);
        System.setProperty("trakt.oauth.token.url", base + "/oauth/token");
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sInstance != null) sInstance.mServer.stop(0);
        sInstance = null;
    }

    /** An authorization code, as the authorize page hands it to the redirect URI. */
    public String authorize() {
        String code = UUID.randomUUID().toString();
        synchronized (mCodes) {
            mCodes.add(code);
        }
        return code;
    }

    /** The requests answered so far, as "METHOD uri". */
    public List<String> requests() {
        return mRequests;
    }

    /** Makes the Trakt API answer 500 (an outage), or work again. */
    public void setTraktDown(boolean down) {
        mTraktDown = down;
    }

    /** Makes the Trakt calendar list no episode, as for a user whose shows aren't airing, or list them again. */
    public void setTraktCalendarEmpty(boolean empty) {
        mTraktCalendarEmpty = empty;
    }

    /** Forgets every access token issued, as when the user revokes the app's access. */
    public void revokeTokens() {
        synchronized (mTokens) {
            mTokens.clear();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            mRequests.add(ex.getRequestMethod() + " " + uri.getPath() + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
            String host = uri.getHost() != null ? uri.getHost() : "";
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (host.equals("www.google.com") && path.equals("/movies")) {
                showtimes(ex, query);
            } else if (path.equals("/youtube/v3/search")) {
                youtube(ex, query);
            } else if (path.equals("/oauth/authorize")) {
                authorizePage(ex, query);
            } else if (path.equals("/oauth/token")) {
                token(ex);
            } else if (path.startsWith("/calendars/shows/")) {
                calendar(ex, path);
            } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(mDataDir, "placeholder.png").toPath()));
            } else {
                feed(ex, "http://" + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        }
    }

    // Feeds: the file named for the URL, with an ETag and a Last-Modified made from it.
    private void feed(HttpExchange ex, String url) throws IOException {
        String name = mFeeds.getProperty(url);
        if (name == null) {
            send(ex, 404, "text/plain", "no feed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(mDataDir, name);
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = http.format(new Date(file.lastModified() / 1000 * 1000));
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (etag.equals(ifNoneMatch) || (ifNoneMatch == null && lastModified.equals(ifModifiedSince))) {
            send(ex, 304, null, null);
        } else {
            send(ex, 200, name.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml", body);
        }
    }

    // YouTube search: the channel's newest videos; the etag changes with the channel's data.
    private void youtube(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!YOUTUBE_KEY.equals(query.get("key"))) {
            sendJson(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
            return;
        }
        JsonArray videos = readJson("youtube.json").getAsJsonObject().getAsJsonArray(query.get("channelId"));
        if (videos == null) videos = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement v : videos) sorted.add(v.getAsJsonObject());
        // Results always come newest first here, whatever order parameter the request sends; the
        // YouTube Data API search orders by relevance unless the request asks for date order.
        sorted.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        String etag = "\"" + Integer.toHexString(videos.toString().hashCode()) + "\"";

        JsonArray items = new JsonArray();
        for (JsonObject v : sorted.subList(0, Math.min(max, sorted.size()))) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", v.get("videoId").getAsString());
            JsonObject medium = new JsonObject();
            medium.addProperty("url", v.get("thumbnail").getAsString());
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("medium", medium);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", v.get("publishedAt").getAsString());
            snippet.addProperty("channelId", query.get("channelId"));
            snippet.addProperty("title", v.get("title").getAsString());
            snippet.addProperty("description", v.get("description").getAsString());
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.addProperty("etag", "\"" + v.get("videoId").getAsString() + "\"");
            item.add("id", id);
            if (query.getOrDefault("part", "").contains("snippet")) item.add("snippet", snippet);
            items.add(item);
        }
        // The YouTube Data API's searchListResponse also carries a pageInfo object, and a
        // nextPageToken when more results exist; this stub sends neither.
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#searchListResponse");
        response.addProperty("etag", etag);
        response.add("items", items);
        ex.getResponseHeaders().set("ETag", etag);
        sendJson(ex, 200, response.toString());
    }

    // Trakt OAuth: the authorize page redirects with a one-time code; the token endpoint trades it.
    private void authorizePage(HttpExchange ex, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || !CLIENT_ID.equals(query.get("client_id")) || redirect == null) {
            sendJson(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        if (URI.create(redirect).getPath().isEmpty()) redirect += "/";
        ex.getResponseHeaders().set("Location", redirect + "?code=" + authorize());
        send(ex, 302, null, null);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean codeOk;
        synchronized (mCodes) {
            codeOk = mCodes.remove(form.get("code"));
        }
        if (!"authorization_code".equals(form.get("grant_type")) || !CLIENT_ID.equals(form.get("client_id"))
                || !CLIENT_SECRET.equals(form.get("client_secret")) || !codeOk) {
            sendJson(ex, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"The code is invalid or was used\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (mTokens) {
            mTokens.add(token);
        }
        sendJson(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":7776000,"
                + "\"refresh_token\":\"" + UUID.randomUUID().toString().replace("-", "") + "\",\"scope\":\"public\"}");
    }

    // Trakt calendar: the episodes airing in [since, since + period days), keyed by their day.
    private void calendar(HttpExchange ex, String path) throws IOException {
        if (mTraktDown) {
            sendJson(ex, 500, "{\"error\":\"server error\"}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean known;
        synchronized (mTokens) {
            known = auth != null && auth.startsWith("Bearer ") && mTokens.contains(auth.substring(7));
        }
        if (!known) {
            sendJson(ex, 403, "{\"error\":\"forbidden\"}");
            return;
        }
        String[] parts = path.split("/");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat airs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        airs.setTimeZone(TimeZone.getTimeZone("UTC"));
        long since;
        int period;
        try {
            since = day.parse(parts[3]).getTime();
            period = Integer.parseInt(parts[4]);
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"bad request\"}");
            return;
        }
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Map<String, JsonArray> days = new java.util.TreeMap<>();
        for (JsonElement e : readJson("trakt.json").getAsJsonArray()) {
            JsonObject show = e.getAsJsonObject();
            for (JsonElement ep : show.getAsJsonArray("episodes")) {
                JsonObject episode = ep.getAsJsonObject();
                long airsAt = today.getTimeInMillis() + episode.get("day").getAsLong() * 86400000L
                        + episode.get("minutes").getAsLong() * 60000L;
                if (mTraktCalendarEmpty || airsAt < since || airsAt >= since + period * 86400000L) continue;
                JsonObject showOut = without(show, "episodes");
                JsonObject episodeOut = without(episode, "day", "minutes");
                JsonObject item = new JsonObject();
                item.addProperty("airs_at", airs.format(new Date(airsAt)));
                item.add("episode", episodeOut);
                item.add("show", showOut);
                days.computeIfAbsent(day.format(new Date(airsAt)), k -> new JsonArray()).add(item);
            }
        }
        JsonObject response = new JsonObject();
        for (Map.Entry<String, JsonArray> d : days.entrySet()) response.add(d.getKey(), d.getValue());
        sendJson(ex, 200, response.toString());
    }

    // Showtimes page: the theaters of the town asked, or of the town nearest to "lat,lon".
    private void showtimes(HttpExchange ex, Map<String, String> query) throws IOException {
        String near = query.getOrDefault("near", "").trim();
        int date = Integer.parseInt(query.getOrDefault("date", "0"));
        JsonArray theaters = readJson("showtimes.json").getAsJsonArray();
        String town = null;
        String[] latLon = near.split(",");
        if (latLon.length == 2 && latLon[0].trim().matches("-?[0-9.]+") && latLon[1].trim().matches("-?[0-9.]+")) {
            double lat = Double.parseDouble(latLon[0].trim()), lon = Double.parseDouble(latLon[1].trim());
            double best = Double.MAX_VALUE;
            for (JsonElement t : theaters) {
                JsonObject o = t.getAsJsonObject();
                double d = Math.pow(o.get("latitude").getAsDouble() - lat, 2) + Math.pow(o.get("longitude").getAsDouble() - lon, 2);
                if (d < best) {
                    best = d;
                    town = o.get("town").getAsString();
                }
            }
        } else {
            for (JsonElement t : theaters) {
                if (t.getAsJsonObject().get("town").getAsString().equalsIgnoreCase(near)) town = near;
            }
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (town != null) {
            html.append("<div id=\"movie_results\">");
            for (JsonElement t : theaters) {
                JsonObject o = t.getAsJsonObject();
                if (!o.get("town").getAsString().equalsIgnoreCase(town)) continue;
                html.append("<div class=\"theater\"><div class=\"desc\"><h2 class=\"name\"><a href=\"#\">")
                        .append(o.get("name").getAsString()).append("</a></h2><div class=\"info\">")
                        .append(o.get("address").getAsString()).append("</div></div><div class=\"showtimes\">");
                JsonArray movies = o.getAsJsonArray("movies");
                int half = (movies.size() + 1) / 2;
                for (int i = 0; i < movies.size(); i++) {
                    if (i == 0) html.append("<div class=\"show_left\">");
                    if (i == half) html.append("</div><div class=\"show_right\">");
                    JsonObject m = movies.get(i).getAsJsonObject();
                    html.append("<div class=\"movie\"><div class=\"name\"><a href=\"#\">").append(m.get("name").getAsString())
                            .append("</a></div><span class=\"info\">").append(m.get("info").getAsString())
                            .append("</span><div class=\"times\">");
                    JsonArray times = m.getAsJsonObject("times").getAsJsonArray(String.valueOf(date));
                    if (times != null) {
                        for (JsonElement time : times) {
                            html.append("<span><span class=\"fl\"></span>").append(time.getAsString()).append("</span> ");
                        }
                    }
                    html.append("</div></div>");
                }
                html.append("</div></div></div>");
            }
            html.append("</div>");
        } else {
            html.append("<p>No showtimes were found on ").append(near).append("</p>");
        }
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject without(JsonObject object, String... keys) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) copy.add(e.getKey(), e.getValue());
        for (String key : keys) copy.remove(key);
        return copy;
    }

    private JsonElement readJson(String name) throws IOException {
        try (Reader reader = new FileReader(new File(mDataDir, name))) {
            return new JsonParser().parse(reader);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
