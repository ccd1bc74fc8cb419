// Stand-in server for local runs and tests: plays the account/sign-in API, the content (data file) API and the photo server on one port.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One small HTTP server standing in for the three outside services. Start it with
 * {@link #start(int)} (0 = a free port) or from the command line (port in args[0], default 8085).
 * Sign-in is a plain stand-in: a fixed user list, no real authentication.
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One entry of the sign-in stand-in's user list. */
    private static final class User {
        final String username;
        final String password;
        final String userId;
        final String internalId;
        final String firstName;
        final String lastName;
        final String accountId;
        final String accountName;

        User(String username, String password, String userId, String internalId, String firstName,
             String lastName, String accountId, String accountName) {
            this.username = username;
            this.password = password;
            this.userId = userId;
            this.internalId = internalId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.accountId = accountId;
            this.accountName = accountName;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Organisation choices of the "multi" user: path_choice_id to the user signed in for it. */
    private final Map<String, User> pathUsers = new LinkedHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, User> rememberTokens = new ConcurrentHashMap<>();
    private final Map<String, User> jwts = new ConcurrentHashMap<>();
    private final Set<String> samlCredentials = ConcurrentHashMap.newKeySet();

    /** Served files by URL path, e.g. /files/GSMobile_20240101000000/gsmobile_Core.db. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private String fullPath;
    /** Delta file paths with the time of their GSMobile_ stamp. */
    private final Map<String, Long> deltaPaths = new LinkedHashMap<>();

    /** Photo PNGs by "file name|version", from the sample thumbnails. */
    private final Map<String, byte[]> photos = new HashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File workDir;
    private final File dbFile;
    private volatile boolean verbose;

    private StubServer(int port) throws IOException {
        addUsers();
        workDir = Files.createTempDirectory("stubserver").toFile();
        dbFile = new File(workDir, "gsmobile_Core.db");
        SampleDb.build(dbFile);
        readPhotos();

        // Whole seconds, as the stamps carry them; the delta is an hour old, the full file a day.
        long now = System.currentTimeMillis() / 1000 * 1000;
        fullPath = "/files/GSMobile_" + stamp(now - 24L * 3600 * 1000) + "/gsmobile_Core.db";
        files.put(fullPath, Files.readAllBytes(dbFile.toPath()));
        String deltaPath = "/files/GSMobile_" + stamp(now - 3600 * 1000) + "/delta_1.sql";
        files.put(deltaPath, SampleDb.sql("delta_1.sql").getBytes(StandardCharsets.UTF_8));
        deltaPaths.put(deltaPath, now - 3600 * 1000);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on {@code port} (0 picks a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The sample database file this server serves as the full download. */
    public File dbFile() {
        return dbFile;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        File[] children = workDir.listFiles();
        if (children != null) {
            for (File f : children) {
                f.delete();
            }
        }
        workDir.delete();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StubServer s = start(port);
        s.verbose = true;
        System.out.println("Stub server at " + s.baseUrl() + " (sample users demo/demo123, multi/multi123); Ctrl-C to stop");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ setup

    private void addUsers() {
        addUser(new User("demo", "demo123", "u-1001", "1001", "Demo", "User", "A-100", "Demo Hospital"));
        addUser(new User("multi", "multi123", "u-2000", "2000", "Multi", "User", null, null));
        addUser(new User("shibboleth_user", null, "u-3001", "3001", "Institution", "User", "A-300", "Sample University"));
        pathUsers.put("101", new User("multi", "multi123", "u-2101", "2101", "Multi", "User", "A-101", "North Hospital"));
        pathUsers.put("102", new User("multi", "multi123", "u-2102", "2102", "Multi", "User", "A-102", "South Clinic"));
    }

    private void addUser(User u) {
        users.put(u.username, u);
    }

    /** Each sample thumbnail, scaled up eight times, is the photo of its file name and version. */
    private void readPhotos() throws IOException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT Filename, Version, ImageData FROM Photo_Image_Resized")) {
            while (rs.next()) {
                BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(rs.getBytes(3)));
                BufferedImage img = new BufferedImage(thumb.getWidth() * 8, thumb.getHeight() * 8, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.drawImage(thumb, 0, 0, img.getWidth(), img.getHeight(), null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                photos.put(rs.getString(1) + "|" + rs.getLong(2), out.toByteArray());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read Photo_Image_Resized table", e);
        }
    }

    private static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (verbose) {
                System.out.println(method + " " + ex.getRequestURI());
            }
            if ("POST".equals(method)) {
                String body = readBody(ex);
                switch (path) {
                    case "/api/auth/credentials": credentials(ex, body); return;
                    case "/api/auth/shibboleth": shibboleth(ex, body); return;
                    case "/api/auth/path": pathChoice(ex, body); return;
                    case "/api/auth/saml": saml(ex, body); return;
                    case "/api/auth/jwt": jwt(ex, body); return;
                    case "/oauth/token": oauthToken(ex, body); return;
                    case "/api/DataFile/GetFileUrls": fileUrls(ex, body); return;
                    default: break;
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                if (path.startsWith("/files/")) {
                    serveFile(ex, path);
                    return;
                }
                if (path.equals("/api/Photo/GetPhotoImage")) {
                    photo(ex);
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ account API

    private void credentials(HttpExchange ex, String body) throws IOException {
        JsonObject req = jsonObject(body);
        User u = users.get(str(req, "username"));
        String password = str(req, "password");
        if (u == null || u.password == null || !u.password.equals(password)) {
            sendJson(ex, 200, failed());
            return;
        }
        if (u.username.equals("multi")) {
            JsonObject r = credentialsResponse(u, "PATH_CHOICE");
            JsonArray choices = new JsonArray();
            choices.add(pathChoice("101", "North Hospital"));
            choices.add(pathChoice("102", "South Clinic"));
            r.add("path_choices", choices);
            r.add("user_id", null);
            sendJson(ex, 200, r);
            return;
        }
        sendJson(ex, 200, credentialsResponse(u, "SUCCESS"));
    }

    private void pathChoice(HttpExchange ex, String body) throws IOException {
        User u = pathUsers.get(str(jsonObject(body), "path_choice_id"));
        sendJson(ex, 200, u == null ? failed() : credentialsResponse(u, "SUCCESS"));
    }

    private void shibboleth(HttpExchange ex, String body) throws IOException {
        JsonObject req = jsonObject(body);
        String attributes = str(req, "attributes");
        String remember = str(req, "remember_me_token");
        if (remember == null) {
            remember = str(req, "rememberMeToken");
        }
        User u = null;
        if (attributes != null && !attributes.isEmpty()) {
            u = users.get("shibboleth_user");
        } else if (remember != null) {
            u = rememberTokens.get(remember);
        }
        if (u == null) {
            sendJson(ex, 200, failed());
            return;
        }
        JsonObject r = credentialsResponse(u, "SUCCESS");
        String credential = "saml-" + token();
        samlCredentials.add(credential);
        String newRemember = "remember-" + token();
        rememberTokens.put(newRemember, u);
        r.addProperty("shibboleth_credential", credential);
        r.addProperty("shibboleth_attributes", attributes);
        r.addProperty("remember_me_token", newRemember);
        sendJson(ex, 200, r);
    }

    private void saml(HttpExchange ex, String body) throws IOException {
        String credential = null;
        JsonElement el = parse(body);
        if (el != null && el.isJsonObject()) {
            credential = str(el.getAsJsonObject(), "credential");
        } else if (el != null && el.isJsonPrimitive()) {
            credential = el.getAsString();
        } else if (body != null) {
            credential = body.trim();
        }
        boolean valid = credential != null && samlCredentials.contains(credential);
        JsonObject status = new JsonObject();
        status.addProperty("statusCode", valid ? "OK" : "INVALID");
        JsonObject r = new JsonObject();
        r.add("status", status);
        r.addProperty("isValid", valid);
        sendJson(ex, 200, r);
    }

    private void jwt(HttpExchange ex, String body) throws IOException {
        JsonObject req = jsonObject(body);
        String userId = str(req, "user_id");
        if (userId == null) {
            userId = str(req, "userId");
        }
        User u = userById(userId);
        if (u == null) {
            sendJson(ex, 400, error("Unknown user."));
            return;
        }
        String claims = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"sub\":\"" + u.userId + "\",\"name\":\"" + u.username + "\"}").getBytes(StandardCharsets.UTF_8));
        String jwt = "eyJhbGciOiJub25lIn0." + claims + "." + token();
        jwts.put(jwt, u);
        JsonObject r = new JsonObject();
        r.addProperty("token", jwt);
        sendJson(ex, 200, r);
    }

    private void oauthToken(HttpExchange ex, String body) throws IOException {
        Map<String, String> form = parseForm(body);
        String grant = form.getOrDefault("grant_type", "");
        User u = null;
        if (grant.equals("password")) {
            User candidate = users.get(form.get("username"));
            if (candidate != null && candidate.password != null && candidate.password.equals(form.get("password"))) {
                u = candidate;
            }
        } else if (grant.contains("jwt-bearer")) {
            String assertion = form.containsKey("assertion") ? form.get("assertion") : form.get("password");
            u = assertion == null ? null : jwts.get(assertion);
        } else if (grant.equals("refresh_token")) {
            String encoded = form.get("refresh_token");
            if (encoded != null) {
                try {
                    String decoded = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8).trim();
                    u = refreshTokens.get(decoded);
                } catch (IllegalArgumentException ignored) {
                    u = null;
                }
            }
        }
        if (u == null) {
            sendJson(ex, 400, error("Invalid user name or password."));
            return;
        }
        String refresh = "refresh-" + token();
        refreshTokens.put(refresh, u);
        String access = "access-" + token();
        accessTokens.add(access);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", access);
        r.addProperty("refresh_token", refresh);
        sendJson(ex, 200, r);
    }

    private User userById(String userId) {
        if (userId == null) {
            return null;
        }
        for (User u : users.values()) {
            if (userId.equals(u.userId)) {
                return u;
            }
        }
        for (User u : pathUsers.values()) {
            if (userId.equals(u.userId)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject credentialsResponse(User u, String status) {
        JsonObject r = new JsonObject();
        r.addProperty("account_id", u.accountId);
        r.addProperty("account_number", u.accountId == null ? null : u.accountId.replace("A-", "100"));
        r.addProperty("account_name", u.accountName);
        r.addProperty("department_id", (String) null);
        r.addProperty("department_name", (String) null);
        r.addProperty("access", "FULL");
        r.addProperty("user_id", u.userId);
        r.addProperty("email", u.username + "@example.org");
        r.addProperty("first_name", u.firstName);
        r.addProperty("force_password_reset", false);
        r.addProperty("internal_id", u.internalId);
        r.addProperty("last_name", u.lastName);
        r.addProperty("status", status);
        r.add("path_choices", new JsonArray());
        r.addProperty("usage_path_info", "REG_USER");
        r.addProperty("shibboleth_attributes", (String) null);
        r.addProperty("shibboleth_credential", (String) null);
        r.addProperty("product", "CK_US_PHARMA");
        r.addProperty("ip", "127.0.0.1");
        r.addProperty("remember_me_token", (String) null);
        r.add("fences", new JsonArray());
        r.add("feature_ids", new JsonArray());
        r.add("text_zones", new JsonArray());
        r.addProperty("session_id", "session-" + token());
        return r;
    }

    private static JsonObject pathChoice(String id, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        return p;
    }

    private static JsonObject failed() {
        JsonObject r = new JsonObject();
        r.addProperty("status", "FAILED");
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", 1);
        r.addProperty("usermessage", message);
        return r;
    }

    // ------------------------------------------------------------------ content API

    /** Only for an access token this server issued; the deltas listed are those stamped after LastUpdated. */
    private void fileUrls(HttpExchange ex, String body) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("status", 1);
            sendJson(ex, 401, refused);
            return;
        }
        JsonObject req = jsonObject(body);
        boolean full = req.has("FullDownload") && req.get("FullDownload").getAsBoolean();
        long lastUpdated = req.has("LastUpdated") ? req.get("LastUpdated").getAsLong() : -1;
        JsonArray list = new JsonArray();
        if (full) {
            list.add(fileEntry(fullPath));
        } else {
            for (Map.Entry<String, Long> delta : deltaPaths.entrySet()) {
                if (delta.getValue() > lastUpdated) {
                    list.add(fileEntry(delta.getKey()));
                }
            }
        }
        sendJson(ex, 200, list);
    }

    private JsonObject fileEntry(String path) {
        JsonObject o = new JsonObject();
        o.addProperty("Name", path.substring(path.lastIndexOf('/') + 1));
        o.addProperty("Size", (long) files.get(path).length);
        o.addProperty("Url", baseUrl() + path);
        return o;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = files.get(path);
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".sql") ? "text/plain; charset=utf-8" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        // A range is served from its first byte to the end of the file, whatever end it names. So
        // "bytes=100-199" on a 1000-byte file gives bytes 100 to 999 with Content-Range "bytes
        // 100-999/1000". An HTTP range request, by contrast, gets only the bytes it asked for.
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring("bytes=".length());
            int dash = spec.indexOf('-');
            long start;
            try {
                start = Long.parseLong(spec.substring(0, dash < 0 ? spec.length() : dash).trim());
            } catch (NumberFormatException e) {
                // A suffix range such as "bytes=-500" has an empty start, so it fails to parse and
                // becomes 0, and the whole file comes back with status 206. In HTTP that header
                // asks for only the last 500 bytes.
                start = 0;
            }
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            int from = (int) start;
            byte[] rest = java.util.Arrays.copyOfRange(data, from, data.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 206, type, rest);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, type, data);
    }

    // ------------------------------------------------------------------ photo server

    private void photo(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] png = photos.get(query.get("filename") + "|" + query.get("versionid"));
        if (png == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png);
    }

    // ------------------------------------------------------------------ helpers

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonElement parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject jsonObject(String body) {
        JsonElement el = parse(body);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    /** Form bodies are URL-encoded (application/x-www-form-urlencoded) and may end with a newline. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body == null) {
            return out;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // A fixed length makes the JDK server send Content-Length (0 would mean chunked).
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
