// Stand-in for the app's API server (a server that can't be had here): a small in-memory HTTP server for
// the tests and the start command. See the class comment.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server, for tests and the start command: a small in-memory server on
 * 127.0.0.1 (free port) that answers the paths the jobs call in the envelope the app's parsers
 * read, {success, errorCode, data}. {@link #start()} points the app's OkHttp client at it through
 * the system property that base.SApplication reads (channel.api.server).
 */
public class ApiStandIn {

    /** A route's answer when the request is refused: the server's error code. */
    public static class ApiError extends RuntimeException {
        final int code;
        final JsonElement data;

        public ApiError(int code) {
            this(code, null);
        }

        public ApiError(int code, JsonElement data) {
            super("error " + code);
            this.code = code;
            this.data = data;
        }
    }

    /**
     * One request: the JSON body, the user the cookie's token belongs to (or null) and the device id
     * the cookie names (imei).
     */
    public static class Request {
        public final JsonObject body;
        public final String userId;
        public final String device;
        /** The path asked for (for a route that answers the paths below it, see {@link #route}). */
        public final String path;
        final byte[] raw;
        final String contentType;

        Request(JsonObject body, String userId, String device, String path, byte[] raw, String contentType) {
            this.body = body;
            this.userId = userId;
            this.device = device;
            this.path = path;
            this.raw = raw;
            this.contentType = contentType;
        }

        public String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public String user() {
            if (userId == null) {
                throw new ApiError(99003);
            }
            return userId;
        }

        /** The user, or else a visitor by his device (the app's visitor account: "device_" and the id). */
        public String userOrVisitor() {
            return userId == null && device != null ? "device_" + device : user();
        }
    }

    public interface Route {
        Object handle(Request request);
    }

    /**
     * The app's image host (AppConstants.RESIZABLE_IMAGE_HOST) that the bucket URLs are on, as the
     * server hands them out; the app's setting brings its requests here.
     */
    public static final String MEDIA_HOST = "http://image.media.example";

    public static final int ERR_ACCOUNT = 10002;
    public static final int ERR_PASSWORD = 10003;
    public static final int ERR_CODE = 10012;
    /** The server's answer to a login whose personal data is not complete yet. */
    public static final int ERR_PERSONAL_DATA = 10039;

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** One store per resource: resource name -> id -> object. */
    private final Map<String, Map<String, JsonObject>> stores = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> missing = ConcurrentHashMap.newKeySet();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] uploadSecret = new byte[20];
    /** The uploaded files by key, which the media host serves at bucket URL + "/" + key. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private ApiStandIn() throws IOException {
        random.nextBytes(uploadSecret);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        accountRoutes();
        ChannelRoutes.install(this);
        PostRoutes.install(this);
        UserRoutes.install(this);
        ActivityRoutes.install(this);
        GameRoutes.install(this);
        ChatRoutes.install(this);
        WalletRoutes.install(this);
        RedPacketRoutes.install(this);
        route("/upload/qiniuToken", r -> {
            JsonArray tokens = new JsonArray();
            for (String bucket : new String[]{"activity", "chat", "common", "dynamic", "user"}) {
                JsonObject token = new JsonObject();
                token.addProperty("bucketName", bucket);
                token.addProperty("bucketUrl", MEDIA_HOST + "/media/" + bucket);
                token.addProperty("qiniuToken", uploadToken(bucket));
                tokens.add(token);
            }
            return tokens;
        });
        route("/", this::upload);
        VersionRoutes.install(this);
        WeChatLoginRoutes.install(this);
        ScanRoutes.install(this);
        SameChannelRoutes.install(this);
        StoryRoutes.install(this);
    }

    public static ApiStandIn start() throws IOException {
        ApiStandIn standIn = new ApiStandIn();
        standIn.server.start();
        System.setProperty("channel.api.server", standIn.url());
        return standIn;
    }

    public void stop() {
        System.clearProperty("channel.api.server");
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Adds the answer for a path; a path has one route. A path ending in "/" (other than "/") also
     * answers the paths below it that have no route of their own (Request.path tells which).
     */
    public void route(String path, Route route) {
        if (routes.putIfAbsent(path, route) != null) {
            throw new IllegalStateException("two routes for " + path);
        }
    }

    /**
     * The chat server the accounts are sent to (in-process, see stubs/org/a/a/ChatServer): one per
     * stand-in, so that a new stand-in starts with a new chat server too.
     */
    public String chatService() {
        return "chat" + server.getAddress().getPort() + ".service.example";
    }

    public Map<String, JsonObject> store(String resource) {
        return stores.computeIfAbsent(resource, k -> new ConcurrentHashMap<>());
    }

    /** Creates a user that can log in with this account and password; returns its id. */
    public String register(String account, String password, String nickName) {
        if (findUser(account) != null) {
            throw new ApiError(10001);
        }
        JsonObject user = new JsonObject();
        String id = String.valueOf(store("user").size() + 1001);
        user.addProperty("id", id);
        user.addProperty("account", account);
        user.addProperty("password", password);
        if (nickName != null) {
            user.addProperty("nickName", nickName);
        }
        store("user").put(id, user);
        return id;
    }

    public JsonObject findUser(String account) {
        for (JsonObject user : store("user").values()) {
            if (user.get("account").getAsString().equals(account)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A file another user's phone uploaded to the media host's bucket under the key; returns the
     * URL it is served at.
     */
    public String putFile(String bucket, String key, byte[] content) {
        files.put(key, content);
        return MEDIA_HOST + "/media/" + bucket + "/" + key;
    }

    /** The paths the app called that have no route (each answered 404). */
    public Set<String> missing() {
        return missing;
    }

    /** The last SMS code sent to this phone, as the phone would show it. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Makes every access token given so far invalid, as the server does when they expire. */
    public void expireTokens() {
        tokens.clear();
    }

    private void accountRoutes() {
        route("/user/login", r -> {
            JsonObject user = findUser(r.str("account"));
            if (user == null) {
                throw new ApiError(ERR_ACCOUNT);
            }
            if (!user.get("password").getAsString().equals(r.str("password"))) {
                throw new ApiError(ERR_PASSWORD);
            }
            if (!user.has("nickName")) {
                JsonObject data = new JsonObject();
                data.addProperty("userId", user.get("id").getAsString());
                throw new ApiError(ERR_PERSONAL_DATA, data);
            }
            return session(user);
        });
        route("/user/refreshToken", r -> {
            String id = refreshTokens.get(String.valueOf(r.str("refreshToken")));
            if (id == null) {
                id = r.user();
            }
            return session(store("user").get(id));
        });
        route("/user/logout", r -> {
            tokens.values().remove(r.user());
            return null;
        });
        route("/sms/send", r -> {
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(r.str("phone"), code);
            return null;
        });
        route("/sms/check", r -> {
            checkCode(r.str("phone"), r.str("code"));
            return null;
        });
        route("/user/password/reset", r -> {
            checkCode(r.str("phone"), r.str("code"));
            JsonObject user = findUser(r.str("phone"));
            if (user == null) {
                throw new ApiError(ERR_ACCOUNT);
            }
            user.addProperty("password", r.str("password"));
            smsCodes.remove(r.str("phone"));
            return null;
        });
        route("/user/info/complete", r -> {
            JsonObject user = store("user").get(String.valueOf(r.str("userId")));
            if (user == null) {
                throw new ApiError(ERR_ACCOUNT);
            }
            user.addProperty("nickName", r.str("nickName"));
            return null;
        });
    }

    /** An upload token in the form the upload SDK reads: access key, signature, encoded policy. */
    private String uploadToken(String bucket) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", bucket);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return "standin:" + sign(encoded) + ":" + encoded;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(uploadSecret, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media upload host: checks the token, stores the file under its SHA-1 (or the key given). */
    private Object upload(Request r) {
        byte[] file = formField(r, "file");
        byte[] token = formField(r, "token");
        String[] parts = token == null ? new String[0] : new String(token, StandardCharsets.UTF_8).split(":");
        if (file == null || parts.length != 3 || !sign(parts[2]).equals(parts[1])) {
            throw new ApiError(401);
        }
        String hash;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
                hex.append(String.format("%02x", b));
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] key = formField(r, "key");
        JsonObject object = new JsonObject();
        object.addProperty("key", key == null ? hash : new String(key, StandardCharsets.UTF_8));
        object.addProperty("hash", hash);
        object.addProperty("size", file.length);
        store("media").put(object.get("key").getAsString(), object);
        files.put(object.get("key").getAsString(), file);
        return object;
    }

    void checkCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw new ApiError(ERR_CODE);
        }
    }

    JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        String id = user.get("id").getAsString();
        tokens.put(token, id);
        refreshTokens.put(refresh, id);
        JsonObject data = user.deepCopy();
        data.remove("password");
        // The account reads one icon: the user's main one.
        data.addProperty("userIcon", UserRoutes.mainIcon(user));
        data.addProperty("accessToken", token);
        data.addProperty("refreshToken", refresh);
        data.addProperty("imServerIp", "127.0.0.1");
        data.addProperty("imServerPort", 5222);
        data.addProperty("imServiceName", chatService());
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = routes.get(path);
            for (int slash = path.lastIndexOf('/'); route == null && slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
                route = routes.get(path.substring(0, slash + 1));
            }
            byte[] media = path.startsWith("/media/") ? files.get(path.substring(path.lastIndexOf('/') + 1)) : null;
            if (route == null && media != null) {
                // The media host: an uploaded file, as it was uploaded.
                exchange.sendResponseHeaders(200, media.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(media);
                }
                return;
            }
            if (route == null) {
                missing.add(path);
                System.err.println("API stand-in: no route for " + path);
                throw new ApiError(404);
            }
            byte[] raw = read(exchange.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonObject body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            // A field in the query counts as one in the body (a URL such as a scanned code names it).
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && !body.has(pair.substring(0, eq))) {
                    body.addProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("cookie"));
            if (cookies.containsKey("refreshToken")) {
                body.addProperty("refreshToken", cookies.get("refreshToken"));
            }
            Object data = route.handle(new Request(body, tokens.get(String.valueOf(cookies.get("CHANNEL_TOKEN"))), cookies.get("imei"), path, raw,
                    exchange.getRequestHeaders().getFirst("Content-Type")));
            if (data instanceof byte[]) {
                // A file (e.g. a package to download) is answered as it is.
                reply(exchange, (byte[]) data);
                return;
            }
            if ("/".equals(path)) {
                // The upload host answers with the stored object itself, as the upload SDK reads it.
                reply(exchange, ((JsonElement) data).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            envelope.addProperty("success", true);
            envelope.addProperty("errorCode", 0);
            envelope.add("data", data == null ? JsonNull.INSTANCE
                    : data instanceof JsonElement ? (JsonElement) data : JsonParser.parseString(String.valueOf(data)));
        } catch (ApiError e) {
            envelope.addProperty("success", false);
            envelope.addProperty("errorCode", e.code);
            if (e.data != null) {
                envelope.add("data", e.data);
            }
        }
        reply(exchange, envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> map = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The content of the multipart form field with this name. */
    static byte[] formField(Request r, String name) {
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"" + name + "\"");
        if (part < 0) {
            return null;
        }
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
