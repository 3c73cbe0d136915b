// Part of the API server stand-in (a server that can't be had here): what the server does to a channel's
// chat (its room on the chat server).
package example.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.a.a.ChatServer;

import java.util.Map;
import java.util.UUID;

/** The chat routes of the API stand-in, on the channels of store("channel") (see ChannelRoutes). */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void install(ApiStandIn api) {
        // A manager clears the channel's chat: the room's members are told (notify delHistory) and
        // drop what was said before.
        api.route("/channel/msg/del", r -> {
            JsonObject channel = ChannelRoutes.channel(api, r.str("channelId"));
            JsonObject member = ChannelRoutes.member(channel, r.user());
            if (member == null || member.get("roleType").getAsInt() == ChannelRoutes.ROLE_MEMBER) {
                throw new ApiStandIn.ApiError(ChannelRoutes.ERR_NOT_MANAGER);
            }
            StringBuilder admins = new StringBuilder();
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
                if (e.getValue().getAsJsonObject().get("roleType").getAsInt() != ChannelRoutes.ROLE_MEMBER) {
                    admins.append(admins.length() == 0 ? "" : ",").append(e.getKey());
                }
            }
            JsonObject user = api.store("user").get(r.user());
            String xml = "<message type=\"groupchat\" id=\"" + UUID.randomUUID() + "\"><body>"
                    + "聊天记录已被清空</body><msgType><msgType>notify</msgType></msgType><notify>"
                    + "<notifyType>delHistory</notifyType><fromUserId>" + r.user() + "</fromUserId>"
                    + "<fromUserName>" + text(user, "nickName") + "</fromUserName>"
                    + "<admins>" + admins + "</admins><sendTime>" + System.currentTimeMillis() + "</sendTime>"
                    + "<channelType>2</channelType><channelId>" + channel.get("channelId").getAsString()
                    + "</channelId><channelName>" + text(channel, "channelName") + "</channelName></notify></message>";
            ChatServer.notifyRoom(api.chatService(), channel.get("channelId").getAsString(), xml);
            return null;
        });
    }

    private static String text(JsonObject object, String key) {
        String value = object == null || !object.has(key) ? "" : object.get(key).getAsString();
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
