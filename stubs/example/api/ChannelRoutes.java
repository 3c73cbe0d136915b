// Part of the API server stand-in (a server that can't be had here): channels, their members and roles,
// joining as a member or a tourist, and what the channel screen loads when it opens.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * codeValidSeconds how long a shown code stays valid,
 * createTime  (ms),
 * annualVerifyStatus (1 audited, 2 expired, 3 under audit, 4 deleted), verifyEndDate,
 * annualPayStatus (1 paid, 2 not paid), payEndDate: set by the server's admin,
 * entBizLicenseImg, entBizLicenseStatus (1 uploaded, 2 not uploaded, 3 to be corrected),
 * icons       [ { channelIconId, iconPath } ] the cover pictures, the first is the cover,
 * members     { userId: { userId, roleType, silentFlag, channelNickName, joinTime,
 *                         privateChatFlag, backMsg } }
 *             roleType: 1 super admin (the merchant), 2 admin, 4 member;
 *             silentFlag: 1 may speak, 2 silenced (until silentEndTime, ms);
 *             channelNickName: his name in the channel (absent: his own nick name);
 *             privateChatFlag: 1 accepts private chats from members, 2 not (absent: 1);
 *             backMsg: the auto-reply sent to a private chat he does not accept,
 * tourists    { userId: joinTime } users looking in without joining (a visitor by his device:
 *             "device_" and the device id).
 * </pre>
 * personNum (and personnum) is the number of members. A user's own fields (nickName, userIcon as his main
 * icon's path, sex, birthday, signature) come from {@code store("user")}; whether two users follow each other from
 * UserRoutes.
 *
 * <p>Other stores these routes use: "announcement" (title, content, createTime: the server
 * admin's notices), "informType" (informTypeId, typeName: the report reasons, set by the admin),
 * "inform" (the reports sent), "shield" (what a user shields from another); the channel's money
 * and its security phone are its account in WalletRoutes; the stores the channel screen's tabs
 * read first are named at {@link #tabRoutes}.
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
        channel.addProperty("codeValidSeconds", 3600);
        channel.addProperty("createTime", System.currentTimeMillis());
        channel.addProperty("annualVerifyStatus", 3);
        channel.addProperty("annualPayStatus", 2);
        channel.addProperty("verifyEndDate", "");
        channel.addProperty("payEndDate", "");
        channel.addProperty("entBizLicenseStatus", 2);
        channel.addProperty("entBizLicenseImg", "");
        channel.add("icons", new JsonArray());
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
            JsonObject member = member(channel(api, r.str("channelId")), r.userOrVisitor());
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
                JsonObject member = memberView(api, e.getValue().getAsJsonObject(), r.userId);
                (member.get("roleType").getAsInt() == ROLE_MEMBER ? users : managers).add(member);
            }
            JsonObject data = new JsonObject();
            data.add("managerList", managers);
            data.add("userList", users);
            return data;
        });
        api.route("/channelUser/tourist/join", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            if (member(channel, r.userOrVisitor()) == null) {
                channel.getAsJsonObject("tourists").addProperty(r.userOrVisitor(), System.currentTimeMillis());
            }
            return null;
        });
        api.route("/channelUser/tourist/quit", r -> {
            // The server knows which channel a tourist is looking into: all of them are left.
            for (JsonObject channel : api.store("channel").values()) {
                channel.getAsJsonObject("tourists").remove(r.userOrVisitor());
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
        settingRoutes(api);
        memberRoutes(api);
        manageRoutes(api);
        codeReportShieldRoutes(api);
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

    /** A member's own settings in a channel, and leaving it. */
    static void settingRoutes(ApiStandIn api) {
        api.route("/channel/setting", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject member = memberView(api, joined(channel, r.user()), r.userId);
            JsonObject setting = new JsonObject();
            setting.add("channelNickName", member.get("channelNickName"));
            setting.addProperty("backMsg", member.has("backMsg") ? member.get("backMsg").getAsString() : "");
            setting.addProperty("privateChatFlag", member.has("privateChatFlag") ? member.get("privateChatFlag").getAsInt() : 1);
            setting.addProperty("maxPersionNum", channel.get("maxPersonNum").getAsInt());
            JsonArray managers = new JsonArray();
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
                JsonObject other = memberView(api, e.getValue().getAsJsonObject(), r.userId);
                if (other.get("roleType").getAsInt() != ROLE_MEMBER) {
                    managers.add(other.get("channelNickName"));
                }
            }
            setting.add("managerList", managers);
            return setting;
        });
        api.route("/channelUser/setting/modify", r -> {
            JsonObject member = joined(channel(api, r.str("channelId")), r.user());
            member.addProperty("privateChatFlag", Integer.parseInt(r.str("privateChatFlag")));
            member.addProperty("backMsg", String.valueOf(r.str("backMsg")));
            return null;
        });
        api.route("/channelUser/nickname/modify", r -> {
            JsonObject member = joined(channel(api, r.str("channelId")), r.user());
            member.addProperty("channelNickName", String.valueOf(r.str("channelNickName")));
            return member.get("channelNickName");
        });
        api.route("/exitChannel", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            joined(channel, r.user());
            channel.getAsJsonObject("members").remove(r.user());
            return null;
        });
    }

    /** Members listed, silenced, promoted and removed (by managers); following is in UserRoutes. */
    static void memberRoutes(ApiStandIn api) {
        api.route("/silentUser", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject target = managed(channel, r.user(), r.str("silentUserId"));
            long unit = "mm".equals(r.str("silentTimeType")) ? 60000L : 86400000L;
            target.addProperty("silentFlag", 2);
            target.addProperty("silentEndTime", System.currentTimeMillis() + unit * Integer.parseInt(r.str("silentDays")));
            return null;
        });
        api.route("/cancelSilent", r -> {
            JsonObject target = managed(channel(api, r.str("channelId")), r.user(), r.str("silentUserId"));
            target.addProperty("silentFlag", 1);
            target.remove("silentEndTime");
            return null;
        });
        // type 1 makes the member an admin, 2 an admin a member again (both the super admin's),
        // 3 removes him.
        api.route("/settingManageUser", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject target = managed(channel, r.user(), r.str("targetUserId"));
            String type = String.valueOf(r.str("type"));
            if (!"3".equals(type) && joined(channel, r.user()).get("roleType").getAsInt() != ROLE_SUPER_ADMIN) {
                throw new ApiError(ERR_NOT_MANAGER);
            }
            if ("1".equals(type)) {
                target.addProperty("roleType", ROLE_ADMIN);
            } else if ("2".equals(type)) {
                target.addProperty("roleType", ROLE_MEMBER);
            } else {
                channel.getAsJsonObject("members").remove(target.get("userId").getAsString());
            }
            return null;
        });
        api.route("/removeChannelUser", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject target = managed(channel, r.user(), r.str("removeUserId"));
            channel.getAsJsonObject("members").remove(target.get("userId").getAsString());
            return null;
        });
    }

    /**
     * The member a manager acts on; refused unless the user manages the channel and ranks above
     * the member (the super admin above all, an admin above plain members).
     */
    static JsonObject managed(JsonObject channel, String userId, String targetId) {
        int role = joined(channel, userId).get("roleType").getAsInt();
        JsonObject target = joined(channel, targetId);
        if (role == ROLE_MEMBER || role >= target.get("roleType").getAsInt()) {
            throw new ApiError(ERR_NOT_MANAGER);
        }
        return target;
    }

    /** The merchant's management of his channel: summary, licence, info and icons, super admin. */
    static void manageRoutes(ApiStandIn api) {
        api.route("/channel/summary", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            JsonObject summary = new JsonObject();
            for (String key : new String[]{"channelId", "channelName", "channelImg", "annualPayStatus",
                    "annualVerifyStatus", "verifyEndDate", "payEndDate", "entBizLicenseStatus"}) {
                summary.add(key, channel.get(key));
            }
            summary.addProperty("channelStatus", Integer.parseInt(channel.get("channelStatus").getAsString()));
            summary.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(channel.get("createTime").getAsLong())));
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
                if (e.getValue().getAsJsonObject().get("roleType").getAsInt() == ROLE_SUPER_ADMIN) {
                    JsonObject merchant = memberView(api, e.getValue().getAsJsonObject(), r.userId);
                    summary.add("juMinName", merchant.get("channelNickName"));
                    summary.addProperty("juMinId", e.getKey());
                }
            }
            return summary;
        });
        // The newest announcement the server's admin published (store("announcement"): title,
        // content, createTime).
        api.route("/announcement/forOne", r -> {
            JsonObject newest = null;
            for (JsonObject notice : api.store("announcement").values()) {
                if (newest == null || notice.get("createTime").getAsLong() > newest.get("createTime").getAsLong()) {
                    newest = notice;
                }
            }
            return newest;
        });
        api.route("/channel/bizLicense/query", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            JsonObject data = new JsonObject();
            data.add("entBizLicenseImg", channel.get("entBizLicenseImg"));
            return data;
        });
        api.route("/channel/bizLicense/modify", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            channel.addProperty("entBizLicenseImg", r.str("entBizLicenseImg"));
            channel.addProperty("entBizLicenseStatus", 1);
            return null;
        });
        api.route("/channel/modify", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            for (String key : new String[]{"channelName", "chTelphone", "channelAddress", "channelDesc",
                    "provinceName", "cityName", "areaName", "channelImg"}) {
                if (r.body.has(key)) {
                    channel.add(key, r.body.get(key));
                }
            }
            return null;
        });
        api.route("/channel/icon/list", r -> channel(api, r.str("channelId")).getAsJsonArray("icons"));
        api.route("/channel/icon/add", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            JsonObject icon = new JsonObject();
            icon.addProperty("channelIconId", UUID.randomUUID().toString());
            icon.addProperty("iconPath", r.str("iconPath"));
            channel.getAsJsonArray("icons").add(icon);
            if (channel.get("channelImg").getAsString().isEmpty()) {
                channel.addProperty("channelImg", r.str("iconPath"));
            }
            return icon;
        });
        api.route("/channel/icon/del", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            JsonArray icons = channel.getAsJsonArray("icons");
            for (int i = icons.size() - 1; i >= 0; i--) {
                if (icons.get(i).getAsJsonObject().get("iconPath").getAsString().equals(r.str("iconPath"))) {
                    icons.remove(i);
                }
            }
            return null;
        });
        api.route("/channelUser/managerList", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            manager(channel, r.user());
            JsonArray admins = new JsonArray();
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
                if (e.getValue().getAsJsonObject().get("roleType").getAsInt() == ROLE_ADMIN) {
                    admins.add(memberView(api, e.getValue().getAsJsonObject(), r.userId));
                }
            }
            return admins;
        });
        // Changing the security phone of the channel's account (WalletRoutes): the account
        // screen's token first with the code sent to the old phone, then the token this step
        // hands out with the code sent to the new phone.
        api.route("/channel/securityMobile/recheck", r -> {
            manager(channel(api, r.str("channelId")), r.user());
            JsonObject account = WalletRoutes.channelAccount(api, r.str("channelId"));
            api.checkCode(account.has("securityMobile") ? account.get("securityMobile").getAsString() : null, r.str("smsCode"));
            WalletRoutes.useToken(api, r, "bind");
            JsonObject next = WalletRoutes.token(api, r.str("channelId"), "security");
            next.add("securityMobile", account.get("securityMobile"));
            return next;
        });
        api.route("/channel/securityMobile/rebind", r -> {
            manager(channel(api, r.str("channelId")), r.user());
            api.checkCode(r.str("phone"), r.str("smsCode"));
            WalletRoutes.useToken(api, r, "security");
            WalletRoutes.channelAccount(api, r.str("channelId")).addProperty("securityMobile", r.str("phone"));
            return null;
        });
        // The super admin hands his role to an admin and becomes an admin himself.
        api.route("/channelUser/superAdmin/transfer", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            JsonObject me = joined(channel, r.user());
            JsonObject admin = joined(channel, r.str("userId"));
            if (me.get("roleType").getAsInt() != ROLE_SUPER_ADMIN || admin.get("roleType").getAsInt() != ROLE_ADMIN) {
                throw new ApiError(ERR_NOT_MANAGER);
            }
            admin.addProperty("roleType", ROLE_SUPER_ADMIN);
            me.addProperty("roleType", ROLE_ADMIN);
            return null;
        });
    }

    /** The user's membership; refused unless he manages the channel (super admin or admin). */
    static JsonObject manager(JsonObject channel, String userId) {
        JsonObject member = joined(channel, userId);
        if (member.get("roleType").getAsInt() == ROLE_MEMBER) {
            throw new ApiError(ERR_NOT_MANAGER);
        }
        return member;
    }

    /**
     * The channel's code; reports (store("inform"), their types in store("informType"):
     * informTypeId, typeName, set by the server's admin); what a user shields from another
     * (store("shield"), key "userId:targetId", each item 1 on or 2 off).
     */
    static void codeReportShieldRoutes(ApiStandIn api) {
        api.route("/channel/genQRCode", r -> {
            JsonObject channel = channel(api, r.str("channelId"));
            joined(channel, r.user());
            JsonObject code = new JsonObject();
            code.add("qrCode", channel.get("twoCode"));
            code.add("validTime", channel.get("codeValidSeconds"));
            return code;
        });
        api.route("/inform/typeList", r -> {
            List<JsonObject> types = new ArrayList<>(api.store("informType").values());
            types.sort((a, b) -> a.get("informTypeId").getAsInt() - b.get("informTypeId").getAsInt());
            JsonArray list = new JsonArray();
            types.forEach(list::add);
            return list;
        });
        api.route("/inform/post", r -> {
            JsonObject report = r.body.deepCopy();
            report.addProperty("userId", r.user());
            report.addProperty("createTime", System.currentTimeMillis());
            api.store("inform").put(String.valueOf(api.store("inform").size() + 1), report);
            return null;
        });
        api.route("/user/shield", r -> shield(api, r.user(), r.str("userId")));
        for (String item : SHIELD_ITEMS) {
            api.route("/user/shield/" + item + "/modify", r -> {
                shield(api, r.user(), r.str("userId")).addProperty(item, Integer.parseInt(r.str("value")));
                return null;
            });
        }
    }

    static final String[] SHIELD_ITEMS = {"myStatusView", "myDynamicView", "targetPrivateChat", "targetDynamicView"};

    static JsonObject shield(ApiStandIn api, String userId, String targetId) {
        if (api.store("user").get(String.valueOf(targetId)) == null) {
            throw new ApiError(ApiStandIn.ERR_ACCOUNT);
        }
        return api.store("shield").computeIfAbsent(userId + ":" + targetId, k -> {
            JsonObject shield = new JsonObject();
            for (String item : SHIELD_ITEMS) {
                shield.addProperty(item, 2);
            }
            return shield;
        });
    }

    /** The user's membership; refused when he is not a member. */
    static JsonObject joined(JsonObject channel, String userId) {
        JsonObject member = member(channel, userId);
        if (member == null) {
            throw new ApiError(ERR_NOT_MEMBER);
        }
        return member;
    }

    /**
     * The first pages the channel screen's tabs load, on their own stores: dynamics in
     * store("dynamic"), activities in store("activity"), the channel's sign-in in store("sign")
     * (by channel id), red packets in store("redPacket"); each object carries its channelId and
     * createTime. The routes of each resource extend these.
     */
    static void tabRoutes(ApiStandIn api) {
        api.route("/channelDynamicList", r -> PostRoutes.list(api, r));
        // The activities (and games) by list type, the sign-in as the user sees it.
        api.route("/channel/activity/list", r -> ActivityRoutes.list(api, r));
        api.route("/sign/userCurrSummary", r -> ActivityRoutes.summary(api, r));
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

    /** What the app reads of a channel: its fields without the member lists, with the count under both names the beans read. */
    static JsonObject card(JsonObject channel) {
        JsonObject card = channel.deepCopy();
        card.remove("members");
        card.remove("tourists");
        card.remove("icons");
        card.addProperty("personNum", channel.getAsJsonObject("members").size());
        card.addProperty("personnum", channel.getAsJsonObject("members").size());
        return card;
    }

    /**
     * A member as the member lists show him to the viewer: his membership, his own data and whether
     * they follow each other (attentionStatus).
     */
    static JsonObject memberView(ApiStandIn api, JsonObject member, String viewerId) {
        JsonObject view = member.deepCopy();
        String userId = member.get("userId").getAsString();
        view.addProperty("attentionStatus", UserRoutes.attentionStatus(api, viewerId, userId));
        JsonObject user = api.store("user").get(userId);
        if (user != null) {
            view.add("userAccount", user.get("account"));
            UserRoutes.addMainIcon(view, user);
            for (String key : new String[]{"nickName", "sex", "birthday", "signature"}) {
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
