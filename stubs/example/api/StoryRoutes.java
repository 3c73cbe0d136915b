// Part of the API server stand-in (ApiStandIn, a server that can't be had here): small-town stories ("小城
// 故事"): a user's clip makes his story channel where he is, others find it on the map nearby, join it and
// add their own clips.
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
 * A story channel is a channel of store("channel") (see ChannelRoutes) with channelType 6, made by
 * its creator's first clip at the place where he last looked for stories (his field storyLat,
 * storyLon, set by /story/cityList); he is its super admin and has one story channel. Its videos
 * are the channel's video posts (dynamicType 2) in store("dynamic") (see PostRoutes), the newest
 * first; its cover is its newest video.
 */
public final class StoryRoutes {

    static final int STORY = 6;
    static final long DAY = 24L * 3600 * 1000;

    private StoryRoutes() {
    }

    /** The story another user made with a clip (as his publish does) where he is; returns the channel. */
    public static JsonObject open(ApiStandIn api, String userId, double lat, double lon, String videoUrl) {
        JsonObject user = api.store("user").get(userId);
        user.addProperty("storyLat", lat);
        user.addProperty("storyLon", lon);
        return add(api, userId, videoUrl);
    }

    static void install(ApiStandIn api) {
        api.route("/story/check", r -> {
            JsonObject own = own(api, r.user());
            JsonObject data = new JsonObject();
            data.addProperty("createEnable", own == null ? 1 : 0);
            data.addProperty("channelId", own == null ? "" : own.get("channelId").getAsString());
            return data;
        });
        api.route("/story/add", r -> {
            add(api, r.user(), r.str("filePath"));
            return null;
        });
        // The stories within radius km of the place, the nearest first; the place is kept as the
        // user's.
        api.route("/story/cityList", r -> {
            double lat = Double.parseDouble(r.str("locationLat"));
            double lon = Double.parseDouble(r.str("locationLon"));
            double radius = Double.parseDouble(r.str("radius"));
            JsonObject user = api.store("user").get(r.user());
            user.addProperty("storyLat", lat);
            user.addProperty("storyLon", lon);
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject channel : stories(api)) {
                if (km(lat, lon, channel) <= radius) {
                    near.add(channel);
                }
            }
            near.sort((a, b) -> Double.compare(km(lat, lon, a), km(lat, lon, b)));
            JsonArray list = new JsonArray();
            near.forEach(channel -> list.add(view(api, channel, r.userId, 0)));
            JsonObject data = new JsonObject();
            data.add("list", list);
            return data;
        });
        api.route("/story/myChannels", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject channel : stories(api)) {
                if (ChannelRoutes.member(channel, r.user()) != null) {
                    list.add(view(api, channel, r.userId, 0));
                }
            }
            return list;
        });
        // Today's hot spots: the stories with a clip of the last day, the newest clip first.
        api.route("/story/newlyChannels", r -> {
            List<JsonObject> newly = new ArrayList<>();
            for (JsonObject channel : stories(api)) {
                List<JsonObject> videos = videos(api, channel);
                if (!videos.isEmpty() && videos.get(0).get("createTime").getAsLong() > System.currentTimeMillis() - DAY) {
                    newly.add(channel);
                }
            }
            newly.sort((a, b) -> Long.compare(videos(api, b).get(0).get("createTime").getAsLong(),
                    videos(api, a).get(0).get("createTime").getAsLong()));
            JsonArray list = new JsonArray();
            newly.forEach(channel -> list.add(view(api, channel, r.userId, 0)));
            return list;
        });
        // joinIn 1: joined now, 2: was in it already.
        api.route("/story/join", r -> {
            JsonObject channel = story(api, r.str("channelId"));
            boolean joined = ChannelRoutes.member(channel, r.user()) != null;
            if (!joined) {
                ChannelRoutes.addMember(channel, r.user(), ChannelRoutes.ROLE_MEMBER);
            }
            return view(api, channel, r.userId, joined ? 2 : 1);
        });
        api.route("/story/userList", r -> SameChannelRoutes.members(api, story(api, r.str("channelId")), r.userId));
    }

    /** Adds the clip to the user's story channel, which the first clip makes where he is. */
    static JsonObject add(ApiStandIn api, String userId, String videoUrl) {
        JsonObject channel = own(api, userId);
        if (channel == null) {
            JsonObject user = api.store("user").get(userId);
            double lat = user.has("storyLat") ? user.get("storyLat").getAsDouble() : 0;
            double lon = user.has("storyLon") ? user.get("storyLon").getAsDouble() : 0;
            String name = user.has("nickName") ? user.get("nickName").getAsString() : "";
            channel = ChannelRoutes.open(api, "xc" + UUID.randomUUID().toString().substring(0, 8), name, userId, lat, lon);
            channel.addProperty("channelType", STORY);
        }
        JsonObject post = new JsonObject();
        post.addProperty("dynamicId", UUID.randomUUID().toString());
        post.add("channelId", channel.get("channelId"));
        post.addProperty("userId", userId);
        post.addProperty("dynamicType", 2);
        post.addProperty("content", "");
        post.addProperty("createTime", System.currentTimeMillis());
        JsonObject file = new JsonObject();
        file.addProperty("filePath", videoUrl);
        file.addProperty("thumbnailPath", videoUrl);
        JsonArray files = new JsonArray();
        files.add(file);
        post.add("files", files);
        post.add("praises", new JsonObject());
        post.add("comments", new JsonArray());
        api.store("dynamic").put(post.get("dynamicId").getAsString(), post);
        channel.addProperty("channelImg", videoUrl);
        return channel;
    }

    /** The story channel the user created, or null. */
    static JsonObject own(ApiStandIn api, String userId) {
        for (JsonObject channel : stories(api)) {
            if (userId.equals(SameChannelRoutes.creator(channel))) {
                return channel;
            }
        }
        return null;
    }

    static JsonObject story(ApiStandIn api, String channelId) {
        JsonObject channel = ChannelRoutes.channel(api, channelId);
        if (!channel.has("channelType") || channel.get("channelType").getAsInt() != STORY) {
            throw new ApiError(ChannelRoutes.ERR_NO_CHANNEL);
        }
        return channel;
    }

    static List<JsonObject> stories(ApiStandIn api) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject channel : api.store("channel").values()) {
            if (channel.has("channelType") && channel.get("channelType").getAsInt() == STORY) {
                list.add(channel);
            }
        }
        return list;
    }

    /** The channel's video posts, the newest first. */
    static List<JsonObject> videos(ApiStandIn api, JsonObject channel) {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonObject post : api.store("dynamic").values()) {
            if (channel.get("channelId").equals(post.get("channelId")) && post.get("dynamicType").getAsInt() == 2
                    && post.getAsJsonArray("files").size() > 0) {
                videos.add(post);
            }
        }
        videos.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        return videos;
    }

    /** Kilometres from the place to the channel's site. */
    static double km(double lat, double lon, JsonObject channel) {
        double lat2 = channel.get("localtionLat").getAsDouble();
        double lon2 = channel.get("locationLon").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The story as the app's story beans read it: its site, members (joinedUsers: those who joined
     * besides its maker, with their heads) and videos.
     */
    static JsonObject view(ApiStandIn api, JsonObject channel, String viewerId, int joinIn) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"channelId", "channelName", "channelImg", "channelAddress"}) {
            view.add(key, channel.get(key));
        }
        view.add("locationLat", channel.get("localtionLat"));
        view.add("locationLng", channel.get("locationLon"));
        view.addProperty("personNum", channel.getAsJsonObject("members").size());
        view.addProperty("joinIn", joinIn);
        view.addProperty("friendship", 0);
        String creator = SameChannelRoutes.creator(channel);
        JsonArray joined = new JsonArray();
        for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject("members").entrySet()) {
            if (!e.getKey().equals(creator)) {
                JsonObject member = new JsonObject();
                member.addProperty("userIcon", icon(api.store("user").get(e.getKey())));
                joined.add(member);
            }
        }
        view.add("joinedUsers", joined);
        JsonArray videos = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (JsonObject post : videos(api, channel)) {
            JsonObject video = new JsonObject();
            video.add("dynamicId", post.get("dynamicId"));
            video.add("videoPath", post.getAsJsonArray("files").get(0).getAsJsonObject().get("filePath"));
            video.add("location", channel.get("channelAddress"));
            video.addProperty("createTime", format.format(new Date(post.get("createTime").getAsLong())));
            videos.add(video);
        }
        view.add("videoList", videos);
        if (videos.size() > 0) {
            view.add("videoPath", videos.get(0).getAsJsonObject().get("videoPath"));
        }
        return view;
    }

    /** The user's first head picture, or "". */
    static String icon(JsonObject user) {
        JsonElement icons = user == null ? null : user.get("userIcon");
        if (icons != null && icons.isJsonArray() && icons.getAsJsonArray().size() > 0) {
            return icons.getAsJsonArray().get(0).getAsJsonObject().get("iconPath").getAsString();
        }
        return icons != null && icons.isJsonPrimitive() ? icons.getAsString() : "";
    }
}
