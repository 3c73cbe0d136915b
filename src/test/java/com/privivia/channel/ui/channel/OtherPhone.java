/*
 * A second user's HTTP client. The constructor either registers a new user or looks up an existing
 * one, then logs in with the password secret and keeps the access token. Every later call posts a
 * JSON body with that token sent as the CHANNEL_TOKEN cookie. call() returns the answer's data and
 * fails the test on a refusal, while refused() only reports whether success was false.
 */
package com.privivia.channel.ui.channel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.api.ApiStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another user's phone: his app calling the API stand-in, logged in with his own token. */
public final class OtherPhone {

    private final ApiStandIn server;
    public final String id;
    private final String token;

    /** A new user's phone (nickName given) or, with nickName null, a registered user's other phone. */
    public OtherPhone(ApiStandIn server, String phone, String nickName) {
        this.server = server;
        // With nickName null the phone number must already be registered; otherwise this line
        // fails.
        id = nickName == null ? server.findUser(phone).get("id").getAsString() : server.register(phone, "secret", nickName);
        // token is still null during this login, so the request goes out without a cookie.
        token = call("/user/login", "account", phone, "password", "secret").get("accessToken").getAsString();
    }

    /** Posts the fields (name, value, ...) and returns the answer's data; a refusal fails the test. */
    public JsonObject call(String path, Object... fields) {
        JsonObject envelope = send(path, fields);
        if (!envelope.get("success").getAsBoolean()) {
            throw new AssertionError(path + " refused: " + envelope);
        }
        // If data is not an object, for example null or an array, an empty object is returned
        // instead.
        return envelope.get("data").isJsonObject() ? envelope.getAsJsonObject("data") : new JsonObject();
    }

    /** Whether the server refuses the call. */
    boolean refused(String path, Object... fields) {
        return !send(path, fields).get("success").getAsBoolean();
    }

    private JsonObject send(String path, Object... fields) {
        JsonObject body = new JsonObject();
        // Fields come in name, value pairs, and each value goes through Gson so strings, numbers
        // and lists become JSON. An odd number of fields throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.add((String) fields[i], JsonParser.parseString(new com.google.gson.Gson().toJson(fields[i + 1])));
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) {
                http.setRequestProperty("Cookie", "CHANNEL_TOKEN=" + token);
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                in.transferTo(answer);
            }
            return JsonParser.parseString(answer.toString("UTF-8")).getAsJsonObject();
        } catch (IOException e) {
            // I/O errors become test failures, so callers do not handle checked exceptions.
            throw new AssertionError(e);
        }
    }
}
