// Part of the API server stand-in (ApiStandIn, a server that can't be had here): same-topic channels
// ("同频"): searching, creating, joining, leaving and dissolving them, the hot ones, a user's footprints
// and favourites, and the head he shows there.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Same-topic channels are channels of store("channel") (see ChannelRoutes) with channelType 4 and
 * createDateTime (ms); their creator is their super admin. A user is in at most one same-topic
 * channel at a time: joining another asks him to leave the first (10805), and a user who created
 * one must dissolve it before he creates another (10802). A name is taken by one channel (10801).
 * <p>Other stores: "sameTopicFootprint" and "sameTopicFavorite" (user id -> {channelId: time}): the
 * same-topic channels he joined, and those he keeps as favourites (the app has no screen that
 * adds one: a test seeds them); "head" (headUrl: the heads the server offers, set by its admin); a
 * user's chosen head is his field togetherHead.
 */
public final class SameChannelRoutes {

    static final int SAME_TOPIC = 4;
    static final int ERR_NAME_TAKEN = 10801;
    static final int ERR_CREATED_ONE = 10802;
    static final int ERR_IN_ANOTHER = 10805;

    private SameChannelRoutes() {
    }

    /** The same-topic channel another user created (as his create does); returns the stored object. */
    public static JsonObject open(ApiStandIn api, String creatorId, String name) {
        return create(api, creatorId, name, "");
    }

    static void install(ApiStandIn api) {
        api.route("/channel/searchSameTopicList", r -> search(api, r));
        api.route("/channel/addSameTopic", r -> card(create(api, r.user(), r.str("channelName"), "")));
        api.route("/channel/joinSameTopic", r -> card(join(api, r.user(), r.str("channelId"), "1".equals(r.str("type")))));
        api.route("/channel/exitSameTopic", r -> {
            leave(api, r.user(), r.str("channelId"));
            return null;
        });
        api.route("/channel/dissolveSameTopic", r -> {
            JsonObject channel = ChannelRoutes.channel(api, r.str("channelId"));
            if (!r.user().equals(creator(channel))) {
                throw new ApiError(ChannelRoutes.ERR_NOT_MANAGER);
            }
            api.store("channel").remove(r.str("channelId"));
            return null;
        });
        api.route("/channel/unfavoriteSameTopic", r -> {
            marks(api, "sameTopicFavorite", r.user()).remove(r.str("channelId"));
            return null;
        });
        api.route("/channel/currentSameTopic", r -> {
            JsonObject current = current(api, r.user());
            return current == null ? null : item(current, r.userId);
        });
        api.route("/channel/favoriteSameTopicList", r -> marked(api, "sameTopicFavorite", r));
        api.route("/channel/joinedSameTopicList", r -> marked(api, "sameTopicFootprint", r));
        api.route("/channel/sameTopicUserList", r -> members(api, ChannelRoutes.channel(api, r.str("channelId")), r.userId));
        togetherRoutes(api);
    }

    /**
     * The hot-topic screen's and the head screen's calls ("channel together"), on the same
     * channels.
     */
    static void togetherRoutes(ApiStandIn api) {
        api.route("/together/queryHead", r -> {
            JsonObject data = new JsonObject();
            JsonElement head = api.store("user").get(r.user()).get("togetherHead");
            data.addProperty("headUrl", head == null ? "" : head.getAsString());
            return data;
        });
        api.route("/together/headList", r -> {
            JsonArray heads = new JsonArray();
            api.store("head").values().forEach(heads::add);
            JsonObject data = new JsonObject();
            data.add("list", heads);
            return data;
        });
        api.route("/together/selectHead", r -> {
            api.store("user").get(r.user()).addProperty("togetherHead", r.str("headUrl"));
            return null;
        });
        // The same-topic channels with the most members first.
        api.route("/together/hotList", r -> {
            List<JsonObject> hot = sameTopics(api, "");
            hot.sort((a, b) -> size(b) - size(a));
            JsonArray list = new JsonArray();
            hot.forEach(channel -> list.add(ChannelRoutes.card(channel)));
            JsonObject data = new JsonObject();
            data.add("list", list);
            return data;
        });
        api.route("/together/joined", r -> {
            JsonArray list = new JsonArray();
            JsonObject current = current(api, r.user());
            if (current != null) {
                JsonObject card = ChannelRoutes.card(current);
                card.add("id", current.get("channelId"));
                card.add("name", current.get("channelName"));
                list.add(card);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            return data;
        });
        api.route("/together/join", r -> card(join(api, r.user(), r.str("channelId"), false)));
        api.route("/together/quit", r -> {
            leave(api, r.user(), r.str("channelId"));
            return null;
        });
        api.route("/together/create", r -> card(create(api, r.user(), r.str("channelName"), r.str("channelImg"))));
    }

    /**
     * A page (start from 1) of the same-topic channels whose name holds the keyword, each marked
     * isExist 2 when the user is in it, else 1. Where some are found but none has the keyword as
     * its name, a row offering to create it (isExist 0) comes first.
     */
    static JsonObject search(ApiStandIn api, ApiStandIn.Request r) {
        String keyword = r.str("keyword") == null ? "" : r.str("keyword");
        List<JsonObject> found = sameTopics(api, keyword);
        found.sort((a, b) -> size(b) - size(a));
        int size = Integer.parseInt(r.str("pageSize"));
        int from = (Integer.parseInt(r.str("start")) - 1) * size;
        JsonArray list = new JsonArray();
        boolean named = false;
        for (JsonObject channel : found) {
            named |= channel.get("channelName").getAsString().equals(keyword);
        }
        if (from == 0 && !keyword.isEmpty() && !found.isEmpty() && !named) {
            JsonObject create = new JsonObject();
            create.addProperty("channelName", keyword);
            create.addProperty("isExist", 0);
            list.add(create);
        }
        for (int i = Math.max(from, 0); i < found.size() && i < from + size; i++) {
            list.add(item(found.get(i), r.userId));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", found.size());
        data.addProperty("lastPage", from + size >= found.size());
        return data;
    }

    /** Creates the user's same-topic channel with this name (and cover); see the class comment. */
    static JsonObject create(ApiStandIn api, String userId, String name, String img) {
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(ERR_NAME_TAKEN);
        }
        for (JsonObject channel : sameTopics(api, name)) {
            if (channel.get("channelName").getAsString().equals(name)) {
                throw new ApiError(ERR_NAME_TAKEN, brief(channel));
            }
        }
        for (JsonObject channel : sameTopics(api, "")) {
            if (userId.equals(creator(channel))) {
                throw new ApiError(ERR_CREATED_ONE, brief(channel));
            }
        }
        JsonObject current = current(api, userId);
        if (current != null) {
            throw new ApiError(ERR_IN_ANOTHER, brief(current));
        }
        String id = "tp" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject channel = ChannelRoutes.open(api, id, name, userId, 0, 0);
        channel.addProperty("channelType", SAME_TOPIC);
        channel.addProperty("createDateTime", System.currentTimeMillis());
        channel.addProperty("channelImg", img == null ? "" : img);
        marks(api, "sameTopicFootprint", userId).addProperty(id, System.currentTimeMillis());
        return channel;
    }

    /**
     * Joins (or enters, when he is in it) the channel. A user in another same-topic channel is
     * asked to leave it first (10805), unless he already agreed (leaveOther), which leaves it.
     */
    static JsonObject join(ApiStandIn api, String userId, String channelId, boolean leaveOther) {
        JsonObject channel = sameTopic(api, channelId);
        if (ChannelRoutes.member(channel, userId) == null) {
            JsonObject current = current(api, userId);
            if (current != null && !leaveOther) {
                JsonObject data = brief(current);
                data.add("willJoinChannelName", channel.get("channelName"));
                throw new ApiError(ERR_IN_ANOTHER, data);
            }
            if (current != null) {
                current.getAsJsonObject("members").remove(userId);
            }
            ChannelRoutes.addMember(channel, userId, ChannelRoutes.ROLE_MEMBER);
        }
        marks(api, "sameTopicFootprint", userId).addProperty(channelId, System.currentTimeMillis());
        return channel;
    }

    /** Leaves the channel; one that was dissolved meanwhile is left already. */
    static void leave(ApiStandIn api, String userId, String channelId) {
        JsonObject channel = channelId == null ? null : api.store("channel").get(channelId);
        if (channel != null) {
            channel.getAsJsonObject("members").remove(userId);
        }
    }

    /** The same-topic channel the user is in now, or null. */
    static JsonObject current(ApiStandIn api, String userId) {
        for (JsonObject channel : sameTopics(api, "")) {
            if (ChannelRoutes.member(channel, userId) != null) {
                return channel;
            }
        }
        return null;
    }

    static JsonObject sameTopic(ApiStandIn api, String channelId) {
        JsonObject channel = ChannelRoutes.channel(api, channelId);
        if (!channel.has("channelType") || channel.get("channelType").getAsInt() != SAME_TOPIC) {
            throw new ApiError(ChannelRoutes.ERR_NO_CHANNEL);
        }
        return channel;
    }

    static List<JsonObject> sameTopics(ApiStandIn api, String keyword) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject channel : api.store("channel").values()) {
            if (channel.has("channelType") && channel.get("channelType").getAsInt() == SAME_TOPIC
                    && channel.get("channelName").getAsString().contains(keyword)) {
                list.add(channel);
            }
        }
        return list;
    }

    static String creator(JsonObject channel) {
        for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
            if (e.getValue().getAsJsonObject().get("roleType").getAsInt() == ChannelRoutes.ROLE_SUPER_ADMIN) {
                return e.getKey();
            }
        }
        return null;
    }

    static int size(JsonObject channel) {
        return channel.getAsJsonObject("members").size();
    }

    static JsonObject brief(JsonObject channel) {
        JsonObject data = new JsonObject();
        data.add("channelId", channel.get("channelId"));
        data.add("channelName", channel.get("channelName"));
        return data;
    }

    /** The channel as the app's channel beans read it (personNum as text). */
    static JsonObject card(JsonObject channel) {
        JsonObject card = ChannelRoutes.card(channel);
        card.addProperty("personNum", String.valueOf(size(channel)));
        return card;
    }

    /** A row of the same-topic lists. */
    static JsonObject item(JsonObject channel, String userId) {
        JsonObject item = brief(channel);
        item.add("channelImg", channel.get("channelImg"));
        item.addProperty("personNum", String.valueOf(size(channel)));
        item.add("createDateTime", channel.get("createDateTime"));
        item.addProperty("isExist", ChannelRoutes.member(channel, userId) == null ? 1 : 2);
        return item;
    }

    static JsonObject marks(ApiStandIn api, String store, String userId) {
        return api.store(store).computeIfAbsent(userId, k -> new JsonObject());
    }

    /** A page (pageNum from 1) of the user's marked channels that still exist, the newest first. */
    static JsonObject marked(ApiStandIn api, String store, ApiStandIn.Request r) {
        List<Map.Entry<String, JsonElement>> marks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : marks(api, store, r.user()).entrySet()) {
            if (api.store("channel").containsKey(e.getKey())) {
                marks.add(e);
            }
        }
        marks.sort((a, b) -> Long.compare(b.getValue().getAsLong(), a.getValue().getAsLong()));
        int size = Integer.parseInt(r.str("pageSize"));
        int from = (Integer.parseInt(r.str("pageNum")) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = Math.max(from, 0); i < marks.size() && i < from + size; i++) {
            list.add(item(api.store("channel").get(marks.get(i).getKey()), r.userId));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", marks.size());
        data.addProperty("lastPage", from + size >= marks.size());
        return data;
    }

    /** The member lists of a same-topic or story channel, with the counts the member tab shows. */
    static JsonObject members(ApiStandIn api, JsonObject channel, String viewerId) {
        JsonArray managers = new JsonArray();
        JsonArray users = new JsonArray();
        int men = 0;
        int women = 0;
        for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
            JsonObject member = ChannelRoutes.memberView(api, e.getValue().getAsJsonObject(), viewerId);
            boolean plain = member.get("roleType").getAsInt() == ChannelRoutes.ROLE_MEMBER;
            (plain ? users : managers).add(member);
            int sex = member.has("sex") ? member.get("sex").getAsInt() : 0;
            men += plain && sex == 1 ? 1 : 0;
            women += plain && sex == 2 ? 1 : 0;
        }
        JsonObject data = new JsonObject();
        data.addProperty("managerNum", managers.size());
        data.addProperty("userNum", users.size());
        data.addProperty("manNum", men);
        data.addProperty("womanNum", women);
        data.add("managerList", managers);
        data.add("userList", users);
        return data;
    }
}
