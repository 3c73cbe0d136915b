package com.privivia.channel.ui.channel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.api.ApiStandIn;

import org.a.a.aa;
import org.a.a.g_2;
import org.a.a.z;
import org.a.a.c.c;
import org.a.a.c.e;
import org.a.a.c.f;
import org.a.a.c.g;
import org.a.a.c.h;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user's phone: its own connection to the stand-in's chat server, logged in as the app's
 * XmppConnectionManager logs in, sending messages in the app's wire format (msgType, userInfo and
 * msgExt elements) and keeping what it receives.
 */
public final class OtherDevice {

    /** The user's avatar as his app sends it. */
    static final String ICON = "http://image.example/icon/lily.png";

    final String userId;
    final String nickName;
    /**
     * Filled by the lambda set up in the constructor. As a CopyOnWriteArrayList it can be iterated
     * by a test while further packets are appended.
     */
    final List<e> received = new CopyOnWriteArrayList<>();
    private final z connection;
    private final String service;
    private final String apiUrl;

    public OtherDevice(ApiStandIn server, String userId, String nickName) throws aa {
        this.userId = userId;
        this.nickName = nickName;
        // Read once, so every room and user address below uses the same service domain.
        service = server.chatService();
        apiUrl = server.url();
        connection = new z(new g_2("127.0.0.1", 5222, service));
        connection.connect();
        connection.a(userId, "YOUR_XMPP_PASSWORD", userId);
        connection.a(new h(h.b.available));
        // The lambda appends a packet only when it is an e; it is registered together with a
        // filter on that same class.
        connection.a(packet -> {
            if (packet instanceof e) {
                received.add((e) packet);
            }
        }, new org.a.a.b.g(e.class));
    }

    public void joinRoom(String channelId) throws aa {
        // Builds the same room address that send() uses, so joining and sending reach one room.
        new org.a.b.a.d(connection, channelId + "@conference." + service).a(userId);
    }

    /** Says text in the channel's room; returns the message id. */
    public String say(String channelId, String channelName, String text) {
        return send(channelId, channelName, text, "text", "", 0);
    }

    /** Sends a message of a type (text, img, video, voice) with its uploaded resource to the room. */
    String send(String channelId, String channelName, String text, String chatType, String resource, double size) {
        e message = message(text, chatType, channelName, resource, size);
        new org.a.b.a.d(connection, channelId + "@conference." + service).a(message);
        // The id is returned so callers can match it against what the app shows or stores.
        return message.j();
    }

    /** Sends a private message to the user; returns the message id. */
    String tell(String toUserId, String text) {
        e message = message(text, "text", "", "", 0);
        connection.n().a(toUserId + "@" + service + "/" + nickName, null).a(message);
        return message.j();
    }

    /** Uploads a file to the stand-in's media host as the app does (a token, then the form); its URL. */
    String upload(byte[] file) throws IOException {
        JsonObject chat = null;
        // From the token list the server returns, the entry whose bucketName is chat is kept. If
        // there is none, chat stays null and building the form below throws NullPointerException.
        for (JsonElement token : JsonParser.parseString(post("/upload/qiniuToken", "application/json", "{}".getBytes()))
                .getAsJsonObject().getAsJsonArray("data")) {
            if ("chat".equals(token.getAsJsonObject().get("bucketName").getAsString())) {
                chat = token.getAsJsonObject();
            }
        }
        // nanoTime makes it unlikely that the boundary occurs inside the file bytes, which are
        // written into the form unescaped.
        String boundary = "----device" + System.nanoTime();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // The first part is the token field. The file part, named file with filename f, follows
        // it, each opened by --boundary and ended by a blank line before its content.
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n"
                + chat.get("qiniuToken").getAsString() + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        form.write(file);
        // The closing delimiter is the boundary followed by two dashes.
        form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String key = JsonParser.parseString(post("/", "multipart/form-data; boundary=" + boundary, form.toByteArray()))
                .getAsJsonObject().get("key").getAsString();
        // The file's URL is the chat bucket's base URL joined with the key the upload returned.
        return chat.get("bucketUrl").getAsString() + "/" + key;
    }

    private String post(String path, String type, byte[] body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type);
        // The body is written and its stream closed before the response is read. With
        // HttpURLConnection, an error status makes getInputStream throw IOException, which reaches
        // the caller.
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void close() {
        connection.q();
    }

    /** The first extension element of the packet with this name. */
    static c part(f packet, String name) {
        // Casts the element found under the jabber:client namespace to c; an element of another
        // class makes the cast fail.
        return (c) packet.c(name, "jabber:client");
    }

    private e message(String text, String chatType, String channelName, String resource, double size) {
        e message = new e();
        message.c(text);
        // Follows the app's three blocks. sendTime is the current clock. lat, lon, isSite and
        // channelType are the same for every message, while text, type, resource and size vary.
        String xml = "<msgType><msgType>chat</msgType></msgType>"
                + "<userInfo><headImg>" + ICON + "</headImg><nickName>" + nickName + "</nickName><isSite>1</isSite>"
                + "<lat>30.25</lat><lon>120.15</lon></userInfo>"
                + "<msgExt><chatType>" + chatType + "</chatType><sendTime>" + System.currentTimeMillis()
                + "</sendTime><resource>" + resource + "</resource><resourceSize>" + size
                + "</resourceSize><channelName>" + channelName + "</channelName><channelType>2</channelType></msgExt>";
        // The anonymous g returns this XML unchanged, under the element name bodyExtension and
        // with a null namespace.
        message.a(new g() {
            @Override
            public String getElementName() {
                return "bodyExtension";
            }

            @Override
            public String getNamespace() {
                return null;
            }

            @Override
            public String toXML() {
                return xml;
            }
        });
        return message;
    }
}
