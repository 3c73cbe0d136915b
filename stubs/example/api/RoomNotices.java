// Part of the API server stand-in (ApiStandIn, a server that can't be had here): the server's own notices
// in a channel's chat room (e.g. a red packet put out), sent under the server's system account through
// the chat server stand-in, as a client of it.
package example.api;

import org.a.a.aa;
import org.a.a.g_2;
import org.a.a.z;
import org.a.a.c.e;
import org.a.a.c.g;

import java.util.Map;
import java.util.WeakHashMap;

/** Sends "notify" messages (the app's wire format: msgType and notify elements) to channel rooms. */
final class RoomNotices {

    /** The system account's connection of each stand-in. */
    private static final Map<ApiStandIn, z> connections = new WeakHashMap<>();

    private RoomNotices() {
    }

    /**
     * Says a notice of this type in the channel's room; fields are the notify element's children
     * (besides notifyType, channelId, channelName, channelType and sendTime, which are filled in).
     */
    static void send(ApiStandIn api, String channelId, String body, String notifyType, Map<String, String> fields) {
        StringBuilder notify = new StringBuilder("<msgType><msgType>notify</msgType></msgType><notify>");
        element(notify, "notifyType", notifyType);
        element(notify, "channelId", channelId);
        element(notify, "channelName", ChannelRoutes.channel(api, channelId).get("channelName").getAsString());
        element(notify, "channelType", "2");
        element(notify, "sendTime", String.valueOf(System.currentTimeMillis()));
        fields.forEach((name, value) -> element(notify, name, value));
        String xml = notify.append("</notify>").toString();
        e message = new e();
        message.c(body);
        message.a(new g() {
            @Override
            public String getElementName() {
                return "notify";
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
        try {
            org.a.b.a.d room = new org.a.b.a.d(connection(api), channelId + "@conference." + api.chatService());
            if (!room.b()) {
                room.a("系统消息");
            }
            room.a(message);
        } catch (aa error) {
            throw new IllegalStateException(error);
        }
    }

    private static synchronized z connection(ApiStandIn api) throws aa {
        z connection = connections.get(api);
        if (connection == null) {
            connection = new z(new g_2("127.0.0.1", 5222, api.chatService()));
            connection.connect();
            connection.a("system", "system", "server");
            connections.put(api, connection);
        }
        return connection;
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(value == null ? "" : escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
