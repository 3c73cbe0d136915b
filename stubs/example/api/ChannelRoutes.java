// Part of the API server stand-in (a server that can't be had here): channels, their members and roles,
// joining as a member or a tourist, and what the channel screen loads when it opens.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The channel routes of the API stand-in, on {@code store("channel")}.
 *
 * <p>A channel is opened by a merchant through the server's admin, so a test seeds it with
 * {@link #open}; the routes read and change it in this shape (channel id -> object):
 * <pre>
 * channelId, channelName, channelDesc, channelImg, maxPersonNum,
 * localtionLat, locationLon (the site; the app's spelling), validDistance (km around the site
 *     within which a scan of the code joins), provinceName, cityName, areaName, channelAddress,
 * chTelphone, channelStatus ("1" in use, "2" stopped),
 * twoCode     the text of the channel's QR code at the site: a URL whose path is /channel/qrcode
 *             and whose query names the channel; scanning it joins as a member,
 * createTime  (ms),
 * members     { userId: { userId, roleType, silentFlag, channelNickName, joinTime } }
 *             roleType: 1 super admin (the merchant), 2 admin, 4 member;
 *             silentFlag: 1 may speak, 2 silenced,
 * tourists    { userId: joinTime } users looking in without joining.
 * </pre>
 * personNum is the number of members. A user's own fields (nickName, userIcon, sex, birthday,
 * signature) come from {@code store("user")}.
 */
public final class ChannelRoutes {

    public static final int ROLE_SUPER_ADMIN = 1;
    public static final int ROLE_ADMIN = 2;
    public static final int ROLE_MEMBER = 4;

    /** The channel does not exist (or no longer). */
    public static final int ERR_NO_CHANNEL = 20001;
    /** Only a manager of the channel may do that. */
    public static final int ERR_NOT_MANAGER = 20002;
    /** The user is not a member of the channel. */
    public static final int ERR_NOT_MEMBER = 20003;

    private ChannelRoutes() {
    }

    /**
     * A channel opened by a merchant (who becomes its super admin) at a site: what the server's
     * admin creates. Returns the stored object, to which a test may add fields of the shape above.
     */
    public static JsonObject open(ApiStandIn api, String channelId, String name, String merchantId,
                                  double lat, double lon) {
        JsonObject channel = new JsonObject();
        channel.addProperty("channelId", channelId);
        channel.addProperty("channelName", name);
        channel.addProperty("channelDesc", "");
        channel.addProperty("channelImg", "");
        channel.addProperty("maxPersonNum", 500);
        channel.addProperty("localtionLat", lat);
        channel.addProperty("locationLon", lon);
        channel.addProperty("validDistance", 3);
        channel.addProperty("provinceName", "");
        channel.addProperty("cityName", "");
        channel.addProperty("areaName", "");
        channel.addProperty("channelAddress", "");
        channel.addProperty("chTelphone", "");
        channel.addProperty("channelStatus", "1");
        channel.addProperty("twoCode", "https://api.service.example/channel/qrcode?channelId=" + channelId);
        channel.addProperty("createTime", System.currentTimeMillis());
        channel.add("members", new JsonObject());
        channel.add("tourists", new JsonObject());
        api.store("channel").put(channelId, channel);
        addMember(channel, merchantId, ROLE_SUPER_ADMIN);
        return channel;
    }

    /** Makes the user a member with this role (as joining does for role 4). */
    public static JsonObject addMember(JsonObject channel, String userId, int roleType) {
        JsonObject member = new JsonObject();
        member.addProperty("userId", userId);
        member.addProperty("roleType", roleType);
        member.addProperty("silentFlag", 1);
        member.addProperty("joinTime", System.currentTimeMillis());
        channel.getAsJsonObject("members").add(userId, member);
        channel.getAsJsonObject("tourists").remove(userId);
        return member;
    }

    static void install(ApiStandIn api) {
        tabRoutes(api);
        api.route("/channel/getInfo", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject info = card(channel);
            JsonObject member = member(channel, r.userId);
            // 1 my own channel, 2 another's channel I am in, 0 not in it.
            info.addProperty("myChannelType", member == null ? 0
                    : member.get("roleType").getAsInt() == ROLE_SUPER_ADMIN ? 1 : 2);
            return info;
        });
        api.route("/channelUser/role/query", r -> {
            JsonObject member = member(channel(api, r.str("channelId")), r.user());
            JsonObject role = new JsonObject();
            role.addProperty("roleType", member == null ? 0 : member.get("roleType").getAsInt());
            role.addProperty("silentFlag", member == null ? 1 : member.get("silentFlag").getAsInt());
            return role;
        });
        api.route("/channelUser/userList", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonArray managers = new JsonArray();
            JsonArray users = new JsonArray();
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
                JsonObject member = memberView(api, e.getValue().getAsJsonObject());
                (member.get("roleType").getAsInt() == ROLE_MEMBER ? users : managers).add(member);
            }
            JsonObject data = new JsonObject();
            data.add("managerList", managers);
            data.add("userList", users);
            return data;
        });
        api.route("/channelUser/tourist/join", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            if (member(channel, r.user()) == null) {
                channel.getAsJsonObject("tourists").addProperty(r.user(), System.currentTimeMillis());
            }
            return null;
        });
        api.route("/channelUser/tourist/quit", r -> {
            // The server knows which channel a tourist is looking into: all of them are left.
            for (JsonObject channel : api.store("channel").values()) {
                channel.getAsJsonObject("tourists").remove(r.user());
            }
            return null;
        });
        // The channel's code: what a scan of it shows before joining.
        api.route("/channel/qrcode", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject data = new JsonObject();
            data.add("channelInfo", card(channel));
            data.addProperty("isJoin", member(channel, r.user()) != null);
            return data;
        });
        api.route("/joinChannel", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            if (member(channel, r.user()) == null) {
                addMember(channel, r.user(), ROLE_MEMBER);
            }
            JsonObject joined = card(channel);
            joined.addProperty("id", channel.get("channelId").getAsString());
            joined.addProperty("name", channel.get("channelName").getAsString());
            return joined;
        });
        // Channels by name and people by nick name that hold the keyword.
        api.route("/user/unionSearch", r -> {
            String keyword = String.valueOf(r.str("keyword"));
            JsonArray channels = new JsonArray();
            for (JsonObject channel : api.store("channel").values()) {
                if (channel.get("channelName").getAsString().contains(keyword)) {
                    channels.add(card(channel));
                }
            }
            JsonArray users = new JsonArray();
            for (JsonObject user : api.store("user").values()) {
                if (user.has("nickName") && user.get("nickName").getAsString().contains(keyword)) {
                    JsonObject view = user.deepCopy();
                    view.remove("password");
                    view.addProperty("userId", user.get("id").getAsString());
                    users.add(view);
                }
            }
            JsonObject data = new JsonObject();
            data.add("channelList", channels);
            data.add("userList", users);
            return data;
        });
        api.route("/channelList", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject channel : api.store("channel").values()) {
                if (member(channel, r.user()) != null) {
                    list.add(card(channel));
                }
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("total", list.size());
            return data;
        });
    }

    /**
     * The first pages the channel screen's tabs load, on the stores of their parts: dynamics in
     * store("dynamic"), activities in store("activity"), the channel's sign-in in store("sign")
     * (by channel id), red packets in store("redPacket"); each object carries its channelId and
     * createTime. The parts that own them extend these routes.
     */
    static void tabRoutes(ApiStandIn api) {
        api.route("/channelDynamicList", r -> PostRoutes.list(api, r));
        api.route("/channel/activity/list", r -> {
            JsonObject data = new JsonObject();
            data.add("activiteList", page(api, "activity", r, data));
            return data;
        });
        api.route("/sign/userCurrSummary", r -> {
            JsonObject sign = api.store("sign").get(String.valueOf(r.str("channelId")));
            // signId 0: the channel has no sign-in.
            return sign == null ? new JsonObject() : sign;
        });
        api.route("/redPacket/havingProcess", r -> {
            boolean having = false;
            for (JsonObject packet : api.store("redPacket").values()) {
                having |= String.valueOf(r.str("channelId")).equals(packet.get("channelId").getAsString())
                        && packet.has("remainCount") && packet.get("remainCount").getAsInt() > 0;
            }
            JsonObject data = new JsonObject();
            data.addProperty("havingProcess", having);
            return data;
        });
    }

    /**
     * One page (pageNum from 1, pageSize) of a store's objects of the request's channel, the newest
     * first; sets lastPage and total on data.
     */
    static JsonArray page(ApiStandIn api, String store, ApiStandIn.Request r, JsonObject data) {
        String channelId = String.valueOf(r.str("channelId"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject item : api.store(store).values()) {
            if (item.has("channelId") && channelId.equals(item.get("channelId").getAsString())) {
                all.add(item);
            }
        }
        all.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        int size = r.str("pageSize") == null ? 20 : Integer.parseInt(r.str("pageSize"));
        int from = (r.str("pageNum") == null ? 0 : Integer.parseInt(r.str("pageNum")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < all.size() && i < from + size; i++) {
            page.add(all.get(i));
        }
        data.addProperty("lastPage", from + size >= all.size());
        data.addProperty("total", all.size());
        return page;
    }

    static JsonObject channel(ApiStandIn api, String channelId) {
        JsonObject channel = channelId == null ? null : api.store("channel").get(channelId);
        if (channel == null) {
            throw new ApiError(ERR_NO_CHANNEL);
        }
        return channel;
    }

    /** The user's membership, or null. */
    static JsonObject member(JsonObject channel, String userId) {
        JsonElement member = userId == null ? null : channel.getAsJsonObject("members").get(userId);
        return member == null ? null : member.getAsJsonObject();
    }

    /** What the app reads of a channel: its fields without the member lists, with personNum. */
    static JsonObject card(JsonObject channel) {
        JsonObject card = channel.deepCopy();
        card.remove("members");
        card.remove("tourists");
        card.addProperty("personNum", channel.getAsJsonObject("members").size());
        return card;
    }

    /** A member as the member lists show him: his membership and his own data. */
    static JsonObject memberView(ApiStandIn api, JsonObject member) {
        JsonObject view = member.deepCopy();
        JsonObject user = api.store("user").get(member.get("userId").getAsString());
        if (user != null) {
            for (String key : new String[]{"nickName", "userIcon", "sex", "birthday", "signature"}) {
                if (user.has(key)) {
                    view.add(key, user.get(key));
                }
            }
            if (!view.has("channelNickName") && user.has("nickName")) {
                view.add("channelNickName", user.get("nickName"));
            }
        }
        return view;
    }
}
