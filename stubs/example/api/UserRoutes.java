// Part of the API server stand-in (ApiStandIn, a server that can't be had here): the user's profile and
// its settings, follows and fans, feedback.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Year;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The routes of the user's own data; users live in store("user"), as ApiStandIn.register makes them. */
final class UserRoutes {

    private UserRoutes() {
    }

    static void install(ApiStandIn api) {
        api.route("/user/detail", r -> {
            JsonObject user = api.store("user").get(String.valueOf(r.str("userId")));
            if (user == null) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_ACCOUNT);
            }
            JsonObject data = profile(user);
            String viewer = r.str("matchUserId") != null ? r.str("matchUserId") : r.userId;
            data.addProperty("attentionStatus", viewer == null ? 0 : attentionStatus(api, viewer, data.get("userId").getAsString()));
            // Those who praised the user, the newest first, and whether the viewer is one of them.
            List<JsonObject> praises = new ArrayList<>();
            for (JsonObject praise : api.store("praise").values()) {
                if (praise.get("targetUserId").getAsString().equals(data.get("userId").getAsString())) {
                    praises.add(praise);
                }
            }
            praises.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            JsonArray praiseUserList = new JsonArray();
            for (JsonObject praise : praises) {
                JsonObject praiser = new JsonObject();
                praiser.add("userId", praise.get("userId"));
                praiser.addProperty("userIcon", mainIcon(api.store("user").get(praise.get("userId").getAsString())));
                praiseUserList.add(praiser);
            }
            data.add("praiseUserList", praiseUserList);
            data.addProperty("praiseNum", praises.size());
            data.addProperty("isParise", api.store("praise").containsKey(viewer + ">" + data.get("userId").getAsString()));
            return data;
        });
        // A praise of a user's profile counts once per praiser; a second one is answered isParise.
        api.route("/user/praise", r -> {
            String target = r.str("targetUserId");
            if (api.store("user").get(String.valueOf(target)) == null) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_ACCOUNT);
            }
            JsonObject praise = new JsonObject();
            praise.addProperty("userId", r.user());
            praise.addProperty("targetUserId", target);
            praise.addProperty("time", System.currentTimeMillis());
            JsonObject data = new JsonObject();
            data.addProperty("isParise", api.store("praise").putIfAbsent(r.user() + ">" + target, praise) != null);
            return data;
        });
        api.route("/user/city/modify", r -> {
            JsonObject user = api.store("user").get(r.user());
            user.addProperty("provinceName", r.str("provinceName"));
            user.addProperty("cityName", r.str("cityName"));
            user.addProperty("areaName", r.str("areaName"));
            return null;
        });
        field(api, "/user/nickName/modify", "nickName");
        field(api, "/user/signature/modify", "signature");
        field(api, "/user/sex/modify", "sex");
        field(api, "/user/birthday/modify", "birthday", "constellation");
        api.route("/user/icon/add", r -> {
            JsonObject user = api.store("user").get(r.user());
            JsonArray icons = user.has("userIcon") ? user.getAsJsonArray("userIcon") : new JsonArray();
            JsonObject icon = new JsonObject();
            icon.addProperty("userIconId", UUID.randomUUID().toString());
            icon.addProperty("iconPath", r.str("userIcon"));
            icons.add(icon);
            user.add("userIcon", icons);
            return icon;
        });
        api.route("/user/icon/sort/modify", r -> {
            JsonArray icons = api.store("user").get(r.user()).getAsJsonArray("userIcon");
            for (int i = 0; icons != null && i < icons.size(); i++) {
                if (icons.get(i).getAsJsonObject().get("userIconId").getAsString().equals(r.str("userIconId"))) {
                    JsonElement icon = icons.remove(i);
                    // sortNo counts from 1: the place the picture moves to.
                    int at = Math.min(Integer.parseInt(r.str("sortNo")) - 1, icons.size());
                    JsonArray sorted = new JsonArray();
                    for (int j = 0; j <= icons.size(); j++) {
                        sorted.add(j == at ? icon : icons.get(j < at ? j : j - 1));
                    }
                    api.store("user").get(r.user()).add("userIcon", sorted);
                    return null;
                }
            }
            throw new ApiStandIn.ApiError(404);
        });
        api.route("/user/open/modify", r -> {
            // type 1: whether others see my channels; type 2: my posts.
            String field = "1".equals(r.str("type")) ? "channelOpen" : "dynamicOpen";
            api.store("user").get(r.user()).addProperty(field, Integer.parseInt(r.str("value")));
            return null;
        });
        api.route("/user/attention", r -> {
            String me = r.user();
            String target = r.str("userId");
            if (api.store("user").get(String.valueOf(target)) == null || me.equals(target)) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_ACCOUNT);
            }
            JsonObject attention = new JsonObject();
            attention.addProperty("userId", me);
            attention.addProperty("targetUserId", target);
            attention.addProperty("sourceType", r.str("sourceType"));
            attention.addProperty("sourceChannelId", r.str("sourceChannelId"));
            attention.addProperty("time", System.currentTimeMillis());
            if (api.store("attention").put(me + ">" + target, attention) == null) {
                friendNotice(api, "friendAdd", me, target);
            }
            JsonObject data = new JsonObject();
            data.addProperty("attentionStatus", attentionStatus(api, me, target));
            return data;
        });
        api.route("/user/attention/cancel", r -> {
            if (api.store("attention").remove(r.user() + ">" + r.str("userId")) != null) {
                friendNotice(api, "friendDel", r.user(), r.str("userId"));
            }
            return null;
        });
        // The users I follow ("firends" as the app spells it).
        api.route("/user/firends", r -> {
            String me = r.userOrVisitor();
            JsonArray list = new JsonArray();
            for (JsonObject attention : api.store("attention").values()) {
                if (me.equals(attention.get("userId").getAsString())) {
                    list.add(person(api, me, attention.get("targetUserId").getAsString()));
                }
            }
            return list;
        });
        // A voice (type 1) or video (type 2) introduction, uploaded to the media host first.
        api.route("/user/resource/upload", r -> {
            String kind = "1".equals(r.str("type")) ? "voice" : "vcr";
            JsonObject user = api.store("user").get(r.user());
            user.addProperty(kind, r.str("path"));
            user.addProperty(kind + "Duration", Long.parseLong(r.str("duration")));
            JsonObject data = new JsonObject();
            data.addProperty("Path", r.str("path"));
            return data;
        });
        api.route("/user/resource/remove", r -> {
            String kind = "1".equals(r.str("type")) ? "voice" : "vcr";
            JsonObject user = api.store("user").get(r.user());
            user.remove(kind);
            user.remove(kind + "Duration");
            return null;
        });
        // Zhima credit: the certification is kept, and the page where the user authorises it is answered.
        api.route("/user/zhimaCertify", r -> {
            JsonObject certify = new JsonObject();
            String id = UUID.randomUUID().toString();
            certify.addProperty("userId", r.user());
            certify.addProperty("name", r.str("name"));
            certify.addProperty("idCard", r.str("idCard"));
            api.store("zhima").put(id, certify);
            JsonObject data = new JsonObject();
            data.addProperty("url", "https://api.service.example/user/zhima/authorize?certifyId=" + id);
            return data;
        });
        api.route("/user/password/chackExist", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("result", api.store("user").get(r.user()).has("password"));
            return data;
        });
        // A user who has a password gives it to set a new one.
        api.route("/user/password/modify", r -> {
            JsonObject user = api.store("user").get(r.user());
            if (user.has("password") && !user.get("password").getAsString().equals(r.str("oldPassword"))) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_PASSWORD);
            }
            user.addProperty("password", r.str("password"));
            return null;
        });
        api.route("/user/fans", r -> fans(api, r));
        api.route("/user/searchFans", r -> fans(api, r));
        api.route("/user/feedback", r -> {
            JsonObject feedback = new JsonObject();
            feedback.addProperty("userId", r.user());
            feedback.addProperty("content", r.str("content"));
            feedback.addProperty("time", System.currentTimeMillis());
            api.store("feedback").put(UUID.randomUUID().toString(), feedback);
            return null;
        });
        // The comment and praise notices of a post that the user has read.
        api.route("/message/read", r -> {
            JsonObject read = new JsonObject();
            read.addProperty("userId", r.user());
            read.addProperty("channelId", r.str("channelId"));
            read.addProperty("dynamicId", r.str("dynamicId"));
            api.store("messageRead").put(r.user() + ":" + r.str("dynamicId"), read);
            return null;
        });
        // The channels a user is a member of, and the posts a user published, as his profile lists them.
        api.route("/userChannelList", r -> {
            List<JsonObject> channels = new ArrayList<>();
            for (JsonObject channel : api.store("channel").values()) {
                if (ChannelRoutes.member(channel, r.str("userId")) != null) {
                    channels.add(ChannelRoutes.card(channel));
                }
            }
            return page(channels, r);
        });
        api.route("/userDynamicList", r -> page(posts(api, r.str("userId"), r.userId), r));
        // My posts (the Me tab counts them).
        api.route("/myDynamicList", r -> page(posts(api, r.user(), r.userId), r));
        // The activities I posted or signed up for (the Me tab counts them), as my activities list them.
        api.route("/channel/activity/applyList", r -> {
            r.body.addProperty("listType", 1);
            return ActivityRoutes.list(api, r);
        });
        api.route("/user/summary", r -> {
            JsonObject user = api.store("user").get(r.user());
            JsonObject data = new JsonObject();
            data.addProperty("userAccount", user.get("account").getAsString());
            data.add("nickName", user.get("nickName"));
            data.addProperty("icon", mainIcon(user));
            data.addProperty("qrCodeUrl", "https://api.service.example/user/qr/" + r.user());
            return data;
        });
        api.route("/user/ticketCount", r -> {
            String me = r.user();
            int count = 0;
            for (JsonObject ticket : api.store("ticket").values()) {
                if (me.equals(ticket.get("userId").getAsString())) {
                    count++;
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("ticketCnt", count);
            return data;
        });
    }

    /** What the server tells of a user: every profile field, empty where nothing is set yet. */
    static JsonObject profile(JsonObject user) {
        JsonObject data = new JsonObject();
        for (String name : new String[]{"nickName", "birthday", "constellation", "signature", "provinceName", "cityName",
                "areaName", "voice", "vcr"}) {
            data.addProperty(name, "");
        }
        for (String name : new String[]{"sex", "voiceDuration", "vcrDuration", "qinMi", "praiseNum"}) {
            data.addProperty(name, 0);
        }
        // Not authorised with Zhima yet; the lists of channels and posts are shown.
        data.addProperty("zhimaScore", -2);
        data.addProperty("channelOpen", 1);
        data.addProperty("dynamicOpen", 1);
        data.add("userIcon", new JsonArray());
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            if (!field.getValue().isJsonNull()) {
                data.add(field.getKey(), field.getValue());
            }
        }
        data.remove("password");
        data.addProperty("userId", user.get("id").getAsString());
        data.addProperty("userCode", user.get("id").getAsString());
        return data;
    }

    /** A page of the users who follow me, those whose nickname holds the keyword if one is given. */
    private static JsonObject fans(ApiStandIn api, ApiStandIn.Request r) {
        String me = r.user();
        String keyword = r.str("keyword") == null ? "" : r.str("keyword");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject attention : api.store("attention").values()) {
            if (me.equals(attention.get("targetUserId").getAsString())) {
                JsonObject fan = person(api, me, attention.get("userId").getAsString());
                if (fan.get("nickName").getAsString().contains(keyword)) {
                    fan.add("sourceType", attention.get("sourceType"));
                    all.add(fan);
                }
            }
        }
        return page(all, r);
    }

    /** The posts a user published, the newest first, as the viewer sees them. */
    static List<JsonObject> posts(ApiStandIn api, String userId, String viewer) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : api.store("dynamic").values()) {
            if (post.get("userId").getAsString().equals(userId)) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject post : posts) {
            views.add(PostRoutes.view(api, post, viewer));
        }
        return views;
    }

    /** One page (pageNum from 1, pageSize) of the list, as {list, lastPage, total}. */
    private static JsonObject page(List<JsonObject> all, ApiStandIn.Request r) {
        int size = Integer.parseInt(r.str("pageSize"));
        int from = Math.min(all.size(), (Integer.parseInt(r.str("pageNum")) - 1) * size);
        JsonArray list = new JsonArray();
        for (JsonObject item : all.subList(from, Math.min(all.size(), from + size))) {
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.addProperty("lastPage", from + size >= all.size());
        data.add("list", list);
        return data;
    }

    /** A user as the lists of people show one, seen by the viewer. */
    static JsonObject person(ApiStandIn api, String viewer, String id) {
        JsonObject user = profile(api.store("user").get(id));
        user.addProperty("userIcon", mainIcon(api.store("user").get(id)));
        user.addProperty("attentionStatus", attentionStatus(api, viewer, id));
        return user;
    }

    /**
     * Tells the user, through the chat server, that the fan now follows her (friendAdd) or no longer does
     * (friendDel), as the server sends these notices.
     */
    private static void friendNotice(ApiStandIn api, String notifyType, String fan, String user) {
        JsonObject from = person(api, user, fan);
        String icon = from.get("userIcon").isJsonNull() ? "" : from.get("userIcon").getAsString();
        String birthday = from.get("birthday").getAsString();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("notifyType", notifyType);
        fields.put("fromUserId", fan);
        fields.put("fromUserName", from.get("nickName").getAsString());
        fields.put("fromUserIcon", icon);
        fields.put("sendTime", String.valueOf(System.currentTimeMillis()));
        fields.put("channelType", "0");
        for (String name : new String[]{"userId", "nickName", "sex", "signature", "attentionStatus", "qinMi"}) {
            fields.put(name, from.get(name).getAsString());
        }
        fields.put("headImg", icon);
        fields.put("age", birthday.isEmpty() ? "0" : String.valueOf(Year.now().getValue() - Integer.parseInt(birthday.split("-")[0])));
        PostRoutes.notice(api, user, fields.get("nickName") + ("friendAdd".equals(notifyType) ? "关注了你" : "取消了关注"), fields);
    }

    /** Whether one user follows another. */
    static boolean follows(ApiStandIn api, String from, String to) {
        return api.store("attention").containsKey(from + ">" + to);
    }

    /** How the viewer stands to the user: 0 none, 1 both follow each other, 2 the viewer follows, 3 the user follows the viewer. */
    static int attentionStatus(ApiStandIn api, String viewer, String user) {
        boolean mine = follows(api, viewer, user);
        boolean theirs = follows(api, user, viewer);
        return mine && theirs ? 1 : mine ? 2 : theirs ? 3 : 0;
    }

    /** A route that sets these fields of the logged-in user to the values sent. */
    private static void field(ApiStandIn api, String path, String... names) {
        api.route(path, r -> {
            JsonObject user = api.store("user").get(r.user());
            for (String name : names) {
                user.add(name, r.body.get(name));
            }
            return null;
        });
    }

    /** Gives the view the user's main icon as userIcon, where he has one. */
    static void addMainIcon(JsonObject view, JsonObject user) {
        String icon = mainIcon(user);
        if (icon != null) {
            view.addProperty("userIcon", icon);
        }
    }

    /** The path of the user's first avatar, or null. */
    static String mainIcon(JsonObject user) {
        JsonArray icons = user.getAsJsonArray("userIcon");
        return icons == null || icons.size() == 0 ? null : icons.get(0).getAsJsonObject().get("iconPath").getAsString();
    }
}
