// Stand-in for the app's music server: serves a catalogue folder and computes the user, favourites and lyric answers, on this machine.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Any GET is answered with the catalogue file at root + path (after the routed base URL's path);
 * music_api/api/Users, music_api/api/Favorites and the lyric calls are computed from what is sent.
 * Answers of the computed calls: {"Code": int, "Message": text, "Result": object or array}, Code 0
 * for success, 1005 login failed, 1007 user exists.
 */
public class MusicServer {
    public static final int OK = 0;
    public static final int LOGIN_FAILED = 1005;
    public static final int USER_EXISTS = 1007;

    private final File root;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** host -> path prefix of the base URLs given to route. */
    private final Map<String, String> prefixes = new ConcurrentHashMap<>();
    /** Registered users by email. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Stored favourites and history by user id. */
    private final Map<Integer, List<JsonObject>> favorites = new HashMap<>();

    private MusicServer(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Serves root on a free port of this machine. */
    public static MusicServer start(File root) throws IOException {
        return new MusicServer(root);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    /**
     * Sends this JVM's requests for the hosts of these base URLs (e.g. the ServerURL of
     * res/raw/server, "https://www.musicserver.example/") to this server: an HTTP proxy on this
     * server for those hosts, DIRECT for the rest; https to them is sent as plain http. A request
     * path is read after its base URL's path.
     */
    public void route(String... baseUrls) {
        for (String base : baseUrls) {
            URI uri = URI.create(base);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            prefixes.put(uri.getHost(), path.endsWith("/") ? path : path + "/");
        }
        final Map<String, String> hosts = new HashMap<>(prefixes);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, http.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(hosts.containsKey(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        sendHttpsAsHttp();
    }

    private static boolean httpsHandled;

    /**
     * https URLs whose host the current ProxySelector sends to a loopback proxy open as http URLs
     * (which then go through that proxy); other https URLs keep the JDK's own handler, taken from
     * a URL made before the factory is set. The factory can be set once per JVM: when another
     * class loader's copy of this class (a Robolectric sandbox) set it, that one does the same.
     */
    private static synchronized void sendHttpsAsHttp() {
        if (httpsHandled) return;
        httpsHandled = true;
        final URL jdkHttps;
        try {
            jdkHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    URL plain = new URL("http", url.getHost(), url.getPort(), url.getFile());
                    Proxy proxy = ProxySelector.getDefault().select(URI.create("http://" + url.getHost() + "/")).get(0);
                    if (proxy.type() == Proxy.Type.HTTP
                            && ((InetSocketAddress) proxy.address()).getAddress().isLoopbackAddress()) {
                        return plain.openConnection();
                    }
                    return new URL(jdkHttps, url.toExternalForm()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        } catch (Error alreadySet) {
            // set by another class loader's copy of this class
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            if (host != null) host = host.replaceFirst(":\\d+$", "");
            String path = uri.getPath().replaceAll("/+", "/");
            String prefix = prefixes.getOrDefault(host, "/");
            path = path.startsWith(prefix) ? path.substring(prefix.length()) : path.substring(1);
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equalsIgnoreCase("music_api/api/Users")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                if (method.equals("PUT")) {
                    send(exchange, 200, register(form));
                } else if (method.equals("POST")) {
                    send(exchange, 200, login(form));
                } else {
                    send(exchange, 405, new byte[0]);
                }
            } else if (path.equalsIgnoreCase("music_api/api/Favorites") && method.equals("PUT")) {
                Map<String, String> query = parseForm(uri.getRawQuery());
                send(exchange, 200, putFavorites(query.get("ID"), new String(body, StandardCharsets.UTF_8)));
            } else if (path.endsWith("/lrc") && method.equals("GET")) {
                byte[] lyric = lyric(new File(root, path), parseForm(uri.getRawQuery()));
                send(exchange, lyric == null ? 404 : 200, lyric == null ? new byte[0] : lyric);
            } else {
                File file = new File(root, path);
                if (method.equals("GET") && file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** PUT Users: stores the sent fields as a new user with the next ID; 1007 when the email is taken. */
    private synchronized byte[] register(Map<String, String> form) {
        String email = form.getOrDefault("Email", "");
        if (users.containsKey(email.toLowerCase())) {
            return answer(USER_EXISTS, "User already exists", null);
        }
        JsonObject user = new JsonObject();
        user.addProperty("ID", users.size() + 1);
        for (Map.Entry<String, String> field : form.entrySet()) {
            user.addProperty(field.getKey(), field.getValue());
        }
        users.put(email.toLowerCase(), user);
        return answer(OK, "Registered", user);
    }

    /** POST Users: the user whose email and password match what is sent, else 1005. */
    private synchronized byte[] login(Map<String, String> form) {
        JsonObject user = users.get(form.getOrDefault("Email", "").toLowerCase());
        if (user == null || !text(user, "Password").equals(form.getOrDefault("Password", ""))) {
            return answer(LOGIN_FAILED, "Login failed", null);
        }
        return answer(OK, "Logged in", user);
    }

    /**
     * PUT Favorites: the user is the ID of the query or else the UserID the songs carry. Songs with
     * a FileName replace the stored song of that FileName and FavType, or are added; the answer
     * is the user's whole stored list.
     */
    private synchronized byte[] putFavorites(String id, String body) {
        JsonArray songs = JsonParser.parseString(body).getAsJsonArray();
        int userId = id != null && id.matches("\\d+") ? Integer.parseInt(id)
                : songs.size() > 0 && songs.get(0).getAsJsonObject().has("UserID")
                ? songs.get(0).getAsJsonObject().get("UserID").getAsInt() : 0;
        List<JsonObject> stored = favorites.computeIfAbsent(userId, k -> new ArrayList<>());
        for (JsonElement element : songs) {
            JsonObject song = element.getAsJsonObject();
            String fileName = text(song, "FileName");
            if (fileName.isEmpty()) continue;
            song.addProperty("UserID", userId);
            stored.removeIf(s -> text(s, "FileName").equals(fileName) && text(s, "FavType").equals(text(song, "FavType")));
            stored.add(song);
        }
        JsonArray result = new JsonArray();
        stored.forEach(result::add);
        return answer(OK, "", result);
    }

    private static final Pattern LENGTH = Pattern.compile("\\[length:\\s*(\\d+):(\\d+)");
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)[.:]?\\d*]");

    /**
     * GET Product/app/<app>/lrc?id=<id> or ?duration=<seconds>&exclude=<id>,<id>: the first file
     * *.lrc (by name) of that folder whose first line is the id, or whose duration is within 2
     * seconds and whose id is not excluded. A file is the answer as it is: line 1 the lyric's id,
     * then the LRC text; its duration is its [length:mm:ss] tag, else its last time tag.
     */
    private static byte[] lyric(File folder, Map<String, String> query) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".lrc"));
        if (files == null) return null;
        Arrays.sort(files);
        String id = query.get("id");
        List<String> shown = Arrays.asList(query.getOrDefault("exclude", "").split(","));
        String seconds = query.getOrDefault("duration", "");
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String fileId = text.split("\\r?\\n", 2)[0].trim();
            boolean match = id != null ? fileId.equals(id)
                    : seconds.matches("\\d+") && !shown.contains(fileId)
                    && Math.abs(duration(text) - Integer.parseInt(seconds)) <= 2;
            if (match) return text.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static int duration(String lrc) {
        Matcher length = LENGTH.matcher(lrc);
        if (length.find()) return Integer.parseInt(length.group(1)) * 60 + Integer.parseInt(length.group(2));
        int last = -1;
        for (Matcher time = TIME.matcher(lrc); time.find(); ) {
            last = Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
        }
        return last;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static byte[] answer(int code, String message, JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", code);
        answer.addProperty("Message", message);
        answer.add("Result", result);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded (Volley's getParams body) or a query; keys in any case. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType(exchange.getRequestURI().getPath()));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith("/lrc")) return "text/plain; charset=utf-8";
        return "application/json; charset=utf-8";
    }
}
