package com.privivia.channel.ui.channel;

import example.api.ApiStandIn;

import org.a.a.aa;
import org.a.a.g_2;
import org.a.a.z;
import org.a.a.c.c;
import org.a.a.c.e;
import org.a.a.c.f;
import org.a.a.c.g;
import org.a.a.c.h;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user's phone: its own connection to the stand-in's chat server, logged in as the app's
 * XmppConnectionManager logs in, sending messages in the app's wire format (msgType, userInfo and
 * msgExt elements) and keeping what it receives.
 */
final class OtherDevice {

    /** The user's avatar as his app sends it. */
    static final String ICON = "http://image.example/icon/lily.png";

    final String userId;
    final String nickName;
    final List<e> received = new CopyOnWriteArrayList<>();
    private final z connection;
    private final String service;

    OtherDevice(ApiStandIn server, String userId, String nickName) throws aa {
        this.userId = userId;
        this.nickName = nickName;
        service = server.chatService();
        connection = new z(new g_2("127.0.0.1", 5222, service));
        connection.connect();
        connection.a(userId, "YOUR_XMPP_PASSWORD", userId);
        connection.a(new h(h.b.available));
        connection.a(packet -> {
            if (packet instanceof e) {
                received.add((e) packet);
            }
        }, new org.a.a.b.g(e.class));
    }

    void joinRoom(String channelId) throws aa {
        new org.a.b.a.d(connection, channelId + "@conference." + service).a(userId);
    }

    /** Says text in the channel's room; returns the message id. */
    String say(String channelId, String channelName, String text) {
        return send(channelId, channelName, text, "text", "", 0);
    }

    /** Sends a message of a type (text, img, video, voice) with its uploaded resource to the room. */
    String send(String channelId, String channelName, String text, String chatType, String resource, double size) {
        e message = message(text, chatType, channelName, resource, size);
        new org.a.b.a.d(connection, channelId + "@conference." + service).a(message);
        return message.j();
    }

    /** Sends a private message to the user; returns the message id. */
    String tell(String toUserId, String text) {
        e message = message(text, "text", "", "", 0);
        connection.n().a(toUserId + "@" + service + "/" + nickName, null).a(message);
        return message.j();
    }

    void close() {
        connection.q();
    }

    /** The first extension element of the packet with this name. */
    static c part(f packet, String name) {
        return (c) packet.c(name, "jabber:client");
    }

    private e message(String text, String chatType, String channelName, String resource, double size) {
        e message = new e();
        message.c(text);
        String xml = "<msgType><msgType>chat</msgType></msgType>"
                + "<userInfo><headImg>" + ICON + "</headImg><nickName>" + nickName + "</nickName><isSite>1</isSite>"
                + "<lat>30.25</lat><lon>120.15</lon></userInfo>"
                + "<msgExt><chatType>" + chatType + "</chatType><sendTime>" + System.currentTimeMillis()
                + "</sendTime><resource>" + resource + "</resource><resourceSize>" + size
                + "</resourceSize><channelName>" + channelName + "</channelName><channelType>2</channelType></msgExt>";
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
