// Stand-in for the Activities API (https://api.vendor.example/api/v1), for runs and tests on this machine only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves the calls of the agent (ApiService), the installer (ActivitiesClient) and the updater from a data dir:
 * users.properties (user=password), accounts.properties (api-key=name|user,user), host-config.json,
 * host-config-base.properties, focuses.json, autolock.json, blocker.json, installer-version.txt, removed-hosts.txt
 * and releases/activities-&lt;version&gt;.zip. What it receives is appended to received/*.jsonl.
 * Start: java stubs/ApiServer.java &lt;port&gt; &lt;data dir&gt;
 */
public class ApiServer {

    private static final String PREFIX = "/api/v1";
    private static final String CLIENT_AUTH = "Basic "
            + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));
    private static final Pattern RELEASE = Pattern.compile("activities-([0-9.]+)\\.zip");

    private final Path data;
    private final int port;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicLong historyIds = new AtomicLong(System.currentTimeMillis());

    ApiServer(int port, Path data) {
        this.port = port;
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), api.port), 0);
        server.createContext(PREFIX + "/", api::handle);
        server.start();
        System.out.println("Activities API stand-in on http://127.0.0.1:" + api.port + PREFIX + " with " + api.data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            route(exchange, exchange.getRequestMethod() + " " + path, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String call, String body) throws Exception {
        System.out.println(Instant.now() + " " + call);
        if (call.equals("POST /oauth/token")) {
            token(ex, form(body));
            return;
        }
        if (call.equals("GET /account")) {
            String user = userOf(ex);
            send(ex, user == null ? 401 : 200, user == null ? "" : accountsOf(user));
            return;
        }
        if (call.startsWith("GET /download/")) {
            download(ex, call.substring("GET /download/".length()));
            return;
        }
        String account = properties("accounts.properties").getProperty(String.valueOf(header(ex, "api-key")));
        String bearer = bearer(ex);
        if (account == null || (bearer != null && !tokens.containsKey(bearer))) {
            System.out.println("  refused: api-key " + header(ex, "api-key") + (account == null ? " unknown" : ", token unknown"));
            send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Matcher version = Pattern.compile("GET /client-version/(installer/)?([A-Z])/(x86|x64)/([0-9.]+)").matcher(call);
        if (version.matches()) {
            clientVersion(ex, version.group(1) != null, version.group(4));
        } else if (call.equals("GET /host/configuration/base")) {
            file(ex, "host-config-base.properties", "text/plain");
        } else if (call.equals("GET /host/configuration")) {
            hostConfiguration(ex);
        } else if (call.equals("GET /focus")) {
            focuses(ex);
        } else if (call.equals("GET /host/autolock")) {
            file(ex, "autolock.json", "application/json");
        } else if (call.equals("GET /blocker")) {
            file(ex, "blocker.json", "application/json");
        } else if (call.equals("POST /event/installer") && CLIENT_AUTH.equals(header(ex, "Authorization"))) {
            received(ex, "installer-events", body, 201, "");
        } else if (call.equals("POST /host/autolock/request")) {
            received(ex, "autolock-requests", body, 201, "");
        } else if (bearer == null) {
            send(ex, 401, "{\"error\":\"sign in first\"}");
        } else if (call.equals("POST /event")) {
            received(ex, "events", body, 201, "");
        } else if (call.equals("POST /activity")) {
            received(ex, "activities", body, 201, "");
        } else if (call.equals("POST /activity/history")) {
            received(ex, "history", body, 201, "{\"apiId\":" + historyIds.incrementAndGet() + "}");
        } else if (call.startsWith("PUT /activity/history/")) {
            received(ex, "history", body, 200, "{\"apiId\":" + call.substring("PUT /activity/history/".length()) + "}");
        } else {
            send(ex, 404, "");
        }
    }

    /** Password sign-in and token refresh, as OAuth2 with the client's Basic credentials */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!CLIENT_AUTH.equals(header(ex, "Authorization"))) {
            send(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String user = null;
        if ("password".equals(form.get("grant_type"))) {
            String password = properties("users.properties").getProperty(String.valueOf(form.get("username")));
            user = password != null && password.equals(form.get("password")) ? form.get("username") : null;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        }
        if (user == null) {
            System.out.println("  refused sign-in of " + form.get("username"));
            send(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(token, user);
        refreshTokens.put(refresh, user);
        send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":3600,\"scope\":\"read\"}");
    }

    private String accountsOf(String user) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<Object, Object> account : properties("accounts.properties").entrySet()) {
            String[] nameAndUsers = account.getValue().toString().split("\\|");
            if (nameAndUsers.length > 1 && (',' + nameAndUsers[1] + ',').contains(',' + user + ',')) {
                json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(nameAndUsers[0])
                        .append("\",\"apiKey\":\"").append(account.getKey()).append("\"}");
            }
        }
        return json.append(']').toString();
    }

    /** A newer release (200 and its address), none (304), or the host is to be removed (410) */
    private void clientVersion(HttpExchange ex, boolean installer, String current) throws IOException {
        String base = "http://127.0.0.1:" + port + PREFIX + "/download/";
        if (installer) {
            Path version = data.resolve("installer-version.txt");
            String newest = Files.exists(version) ? Files.readString(version).trim() : current;
            send(ex, 200, base + "activities-installer_" + newest + ".zip");
            return;
        }
        Path removed = data.resolve("removed-hosts.txt");
        if (Files.exists(removed) && (Files.readAllLines(removed).contains(header(ex, "identifier"))
                || Files.readAllLines(removed).contains(header(ex, "install-identifier")))) {
            send(ex, 410, "");
            return;
        }
        String newest = null;
        Path releases = data.resolve("releases");
        if (Files.isDirectory(releases)) {
            try (Stream<Path> files = Files.list(releases)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Matcher m = RELEASE.matcher(file.getFileName().toString());
                    if (m.matches() && newer(m.group(1), newest == null ? current : newest)) {
                        newest = m.group(1);
                    }
                }
            }
        }
        send(ex, newest == null ? 304 : 200, newest == null ? "" : base + "activities-" + newest + ".zip");
    }

    private static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** A release zip, from the asked byte on when the request has a Range */
    private void download(HttpExchange ex, String name) throws IOException {
        Path file = data.resolve("releases").resolve(name).normalize();
        if (properties("accounts.properties").getProperty(String.valueOf(header(ex, "api-key"))) == null) {
            send(ex, 400, "api-key-invalid");
            return;
        }
        if (!file.startsWith(data.resolve("releases")) || !Files.isRegularFile(file)) {
            send(ex, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String range = header(ex, "Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    /** The host configuration with its hash; 304 when the agent has it already */
    private void hostConfiguration(HttpExchange ex) throws Exception {
        Path file = data.resolve("host-config.json");
        if (!Files.exists(file)) {
            send(ex, 204, "");
            return;
        }
        String json = Files.readString(file).trim();
        String hash = hash(json);
        if (hash.equals(header(ex, "config-hash"))) {
            send(ex, 304, "");
            return;
        }
        send(ex, 200, "{\"configHash\":\"" + hash + "\"," + json.substring(1));
    }

    /** The focuses with an ETag; 304 when unchanged (unless forced), 204 when the account has none */
    private void focuses(HttpExchange ex) throws Exception {
        Path file = data.resolve("focuses.json");
        if (!Files.exists(file)) {
            send(ex, 204, "");
            return;
        }
        String json = Files.readString(file);
        String etag = hash(json);
        boolean forced = String.valueOf(ex.getRequestURI().getQuery()).contains("force=true");
        if (!forced && etag.equals(header(ex, "If-None-Match"))) {
            send(ex, 304, "");
            return;
        }
        ex.getResponseHeaders().set("ETag", etag);
        send(ex, 200, json);
    }

    private void file(HttpExchange ex, String name, String type) throws IOException {
        Path file = data.resolve(name);
        if (!Files.exists(file)) {
            send(ex, 204, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, Files.readString(file));
    }

    /** Appends what came, with who sent it, to received/&lt;name&gt;.jsonl */
    private void received(HttpExchange ex, String name, String body, int status, String answer) throws IOException {
        Path dir = Files.createDirectories(data.resolve("received"));
        String line = "{\"received\":\"" + Instant.now() + "\",\"apiKey\":\"" + header(ex, "api-key") + "\",\"identifier\":\""
                + header(ex, "identifier") + "\",\"user\":\"" + userOf(ex) + "\",\"body\":"
                + (body.isBlank() ? "null" : body.replace('\n', ' ')) + "}\n";
        synchronized (this) {
            Files.writeString(dir.resolve(name + ".jsonl"), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, status, answer);
    }

    private Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        Path file = data.resolve(name);
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static String bearer(HttpExchange ex) {
        String authorization = header(ex, "Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /** The user the request's Bearer token was given to, or null */
    private String userOf(HttpExchange ex) {
        String token = bearer(ex);
        return token == null ? null : tokens.get(token);
    }

    private static String hash(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean empty = bytes.length == 0 || status == 204 || status == 304;
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
