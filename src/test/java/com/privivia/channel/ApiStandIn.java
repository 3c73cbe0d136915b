package com.privivia.channel;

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
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

    /** One request: the JSON body and the user the cookie's token belongs to (or null). */
    public static class Request {
        public final JsonObject body;
        public final String userId;

        Request(JsonObject body, String userId) {
            this.body = body;
            this.userId = userId;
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
    }

    public interface Route {
        Object handle(Request request);
    }

    static final int ERR_ACCOUNT = 10002;
    static final int ERR_PASSWORD = 10003;
    static final int ERR_CODE = 10012;
    /** The server's answer to a login whose personal data is not complete yet. */
    static final int ERR_PERSONAL_DATA = 10039;
    /** The chat server the accounts are sent to (in-process, see stubs/org/a/a/ChatServer). */
    static final String CHAT_SERVICE = "chat.service.example";

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** One store per resource: resource name -> id -> object. */
    private final Map<String, Map<String, JsonObject>> stores = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        accountRoutes();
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

    public void route(String path, Route route) {
        routes.put(path, route);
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

    void checkCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw new ApiError(ERR_CODE);
        }
    }

    private JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        String id = user.get("id").getAsString();
        tokens.put(token, id);
        refreshTokens.put(refresh, id);
        JsonObject data = user.deepCopy();
        data.remove("password");
        data.addProperty("accessToken", token);
        data.addProperty("refreshToken", refresh);
        data.addProperty("imServerIp", "127.0.0.1");
        data.addProperty("imServerPort", 5222);
        data.addProperty("imServiceName", CHAT_SERVICE);
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = routes.get(path);
            if (route == null) {
                throw new ApiError(404);
            }
            String text = read(exchange.getRequestBody());
            JsonObject body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("cookie"));
            if (cookies.containsKey("refreshToken")) {
                body.addProperty("refreshToken", cookies.get("refreshToken"));
            }
            Object data = route.handle(new Request(body, tokens.get(String.valueOf(cookies.get("CHANNEL_TOKEN")))));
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
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
