// Part of the API server stand-in (a server that can't be had here): posts ("dynamics") in a channel and
// in the life circle, their praises and comments, and the life circle's strip of channels.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import org.a.a.ChatServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The post routes of the API stand-in, on {@code store("dynamic")} (post id -> object):
 * <pre>
 * dynamicId, messageId (the app's own id of the post it sent), channelId (absent for a post to the
 *     life circle alone), userId (the author), dynamicType (1 pictures, 2 video), content,
 *     createTime (ms), files [{filePath, thumbnailPath}],
 * praises   { userId: time },
 * comments  [{ dynamicCommentId, userId, targetUserId, commentContent, createTime }]
 * </pre>
 * The app reads a post through {@link #view}: the author's data, the viewer's praise (isPraise) and
 * whether he may delete it (delFlag 1: his own post). The older life circle screens name a post to
 * the life circle alone by lcId (and its comments by commentId) and read their list through
 * {@link #older}.
 */
public final class PostRoutes {

    /** The post (or comment) does not exist, or no longer. */
    public static final int ERR_NO_POST = 30001;
    /** Only its author may delete a post or a comment. */
    public static final int ERR_NOT_AUTHOR = 30002;
    /** The user has praised the post already. */
    public static final int ERR_PRAISED = 30003;

    private PostRoutes() {
    }

    static void install(ApiStandIn api) {
        api.route("/createDynamic", r -> {
            String channelId = r.str("channelId");
            if (channelId != null && ChannelRoutes.member(ChannelRoutes.channel(api, channelId), r.user()) == null) {
                throw new ApiError(ChannelRoutes.ERR_NOT_MEMBER);
            }
            JsonObject post = new JsonObject();
            post.addProperty("dynamicId", UUID.randomUUID().toString());
            if (r.str("messageId") != null) {
                post.addProperty("messageId", r.str("messageId"));
            }
            if (channelId != null) {
                post.addProperty("channelId", channelId);
            }
            post.addProperty("userId", r.user());
            post.addProperty("dynamicType", r.body.has("dynamicType") ? r.body.get("dynamicType").getAsInt() : 1);
            post.addProperty("content", r.str("content") == null ? "" : r.str("content"));
            post.addProperty("createTime", System.currentTimeMillis());
            post.add("files", r.body.has("files") ? r.body.get("files") : new JsonArray());
            post.add("praises", new JsonObject());
            post.add("comments", new JsonArray());
            api.store("dynamic").put(post.get("dynamicId").getAsString(), post);
            JsonArray list = new JsonArray();
            list.add(view(api, post, r.user()));
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("lastPage", true);
            return data;
        });
        // The strip of the life circle: the user's channels, each with whether he shields its posts.
        api.route("/liveCircle/notShieldChannels", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject channel : api.store("channel").values()) {
                JsonObject member = ChannelRoutes.member(channel, r.user());
                if (member != null) {
                    JsonObject card = ChannelRoutes.card(channel);
                    card.addProperty("livecircleShield", member.has("livecircleShield") ? member.get("livecircleShield").getAsInt() : 0);
                    list.add(card);
                }
            }
            return list;
        });
        api.route("/liveCircle/shield", r -> {
            JsonObject member = ChannelRoutes.member(ChannelRoutes.channel(api, r.str("channelId")), r.user());
            if (member == null) {
                throw new ApiError(ChannelRoutes.ERR_NOT_MEMBER);
            }
            member.addProperty("livecircleShield", "1".equals(r.str("livecircleShield")) ? 1 : 0);
            return null;
        });
        ApiStandIn.Route detail = r -> view(api, post(api, r.str("dynamicId")), r.userId);
        api.route("/detailChannelDynamic", detail);
        // A post's comments, the newest first.
        ApiStandIn.Route commentPage = r -> {
            JsonArray all = post(api, r.str("dynamicId")).getAsJsonArray("comments");
            int size = r.str("pageSize") == null ? 20 : Integer.parseInt(r.str("pageSize"));
            int from = (r.str("pageNum") == null ? 0 : Integer.parseInt(r.str("pageNum")) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = all.size() - 1 - from; i >= 0 && i > all.size() - 1 - from - size; i--) {
                page.add(commentView(api, all.get(i).getAsJsonObject()));
            }
            JsonObject data = new JsonObject();
            data.add("list", page);
            data.addProperty("lastPage", from + size >= all.size());
            return data;
        };
        api.route("/commentDynamicList", commentPage);
        api.route("/liveCircle/list", r -> {
            r.body.addProperty("type", "2");
            JsonObject data = list(api, r);
            for (JsonElement post : data.getAsJsonArray("list")) {
                older(post.getAsJsonObject());
            }
            return data;
        });
        ApiStandIn.Route remove = r -> {
            JsonObject post = post(api, r.str("dynamicId"));
            if (!r.user().equals(post.get("userId").getAsString())) {
                throw new ApiError(ERR_NOT_AUTHOR);
            }
            api.store("dynamic").remove(post.get("dynamicId").getAsString());
            return null;
        };
        api.route("/removeDynamic", remove);
        ApiStandIn.Route praise = r -> {
            JsonObject post = post(api, r.str("dynamicId"));
            JsonObject praises = post.getAsJsonObject("praises");
            if (praises.has(r.user())) {
                throw new ApiError(ERR_PRAISED);
            }
            praises.addProperty(r.user(), System.currentTimeMillis());
            notice(api, post, r.user(), "dynamicPraise", "赞");
            return null;
        };
        api.route("/praiseDynamic", praise);
        ApiStandIn.Route createComment = r -> {
            JsonObject post = post(api, r.str("dynamicId"));
            JsonObject comment = new JsonObject();
            comment.addProperty("dynamicCommentId", UUID.randomUUID().toString());
            comment.addProperty("userId", r.user());
            if (r.str("targetUserId") != null) {
                comment.addProperty("targetUserId", r.str("targetUserId"));
            }
            comment.addProperty("commentContent", r.str("content"));
            comment.addProperty("createTime", System.currentTimeMillis());
            post.getAsJsonArray("comments").add(comment);
            notice(api, post, r.user(), "dynamicComment", r.str("content"));
            return commentView(api, comment);
        };
        api.route("/createComment", createComment);
        ApiStandIn.Route removeComment = r -> {
            String id = String.valueOf(r.str("dynamicCommentId"));
            for (JsonObject post : api.store("dynamic").values()) {
                JsonArray comments = post.getAsJsonArray("comments");
                for (int i = 0; i < comments.size(); i++) {
                    JsonObject comment = comments.get(i).getAsJsonObject();
                    if (id.equals(comment.get("dynamicCommentId").getAsString())) {
                        if (!r.user().equals(comment.get("userId").getAsString())) {
                            throw new ApiError(ERR_NOT_AUTHOR);
                        }
                        comments.remove(i);
                        return null;
                    }
                }
            }
            throw new ApiError(ERR_NO_POST);
        };
        api.route("/removeComment", removeComment);
        // The same for a post to the life circle alone, as the older life circle screens name it.
        String[] paths = {"liveCircleDetail", "commentList", "delete", "praiseLiveCircle", "comment", "removeComment"};
        ApiStandIn.Route[] routes = {detail, commentPage, remove, praise, createComment, removeComment};
        for (int i = 0; i < paths.length; i++) {
            ApiStandIn.Route route = routes[i];
            api.route("/liveCircle/" + paths[i], r -> {
                r.body.add("dynamicId", r.body.get("lcId"));
                r.body.add("dynamicCommentId", r.body.get("commentId"));
                return route.handle(r);
            });
        }
    }

    /**
     * A post of the list in the names the older life circle screen reads as well: a channel's post
     * is sourceFlag 2, a post to the life circle alone 1 (named by id, published at publishTime);
     * a comment's author is its id, the name it answers (if any) targetUserName; a praise's user its id.
     */
    private static void older(JsonObject post) {
        post.addProperty("sourceFlag", post.has("channelId") ? 2 : 1);
        post.add("id", post.get("dynamicId"));
        post.add("publishTime", post.get("createTime"));
        for (JsonElement comment : post.getAsJsonArray("commentList")) {
            comment.getAsJsonObject().add("id", comment.getAsJsonObject().get("userId"));
            if (comment.getAsJsonObject().has("targetNickName")) {
                comment.getAsJsonObject().add("targetUserName", comment.getAsJsonObject().get("targetNickName"));
            }
        }
        for (JsonElement praise : post.getAsJsonArray("praiseList")) {
            praise.getAsJsonObject().add("id", praise.getAsJsonObject().get("userId"));
        }
    }

    /**
     * A page of posts, the newest first: type 2 is the life circle (the posts of the viewer's
     * channels that he has not shielded, and posts to the life circle alone by him or by the members
     * of those channels); any other type, the posts of the channel named.
     */
    static JsonObject list(ApiStandIn api, ApiStandIn.Request r) {
        List<JsonObject> posts = new ArrayList<>();
        boolean lifeCircle = "2".equals(r.str("type"));
        Set<String> channels = new HashSet<>();
        Set<String> people = new HashSet<>();
        String mine = null;
        if (lifeCircle) {
            people.add(r.user());
            for (JsonObject channel : api.store("channel").values()) {
                JsonObject member = ChannelRoutes.member(channel, r.userId);
                if (member != null && !(member.has("livecircleShield") && member.get("livecircleShield").getAsInt() == 1)) {
                    channels.add(channel.get("channelId").getAsString());
                    people.addAll(channel.getAsJsonObject("members").keySet());
                }
            }
        } else if (r.str("channelId") == null) {
            // No channel named: the requester's own posts (the Me tab's my posts).
            mine = r.user();
        } else {
            channels.add(String.valueOf(r.str("channelId")));
        }
        for (JsonObject post : api.store("dynamic").values()) {
            if (mine != null ? mine.equals(post.get("userId").getAsString())
                    : post.has("channelId") ? channels.contains(post.get("channelId").getAsString())
                    : lifeCircle && people.contains(post.get("userId").getAsString())) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        int size = r.str("pageSize") == null ? 10 : Integer.parseInt(r.str("pageSize"));
        int from = (r.str("pageNum") == null ? 0 : Integer.parseInt(r.str("pageNum")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < posts.size() && i < from + size; i++) {
            page.add(view(api, posts.get(i), r.userId));
        }
        JsonObject data = new JsonObject();
        data.add("list", page);
        data.addProperty("lastPage", from + size >= posts.size());
        data.addProperty("total", posts.size());
        return data;
    }

    static JsonObject post(ApiStandIn api, String dynamicId) {
        JsonObject post = dynamicId == null ? null : api.store("dynamic").get(dynamicId);
        if (post == null) {
            throw new ApiError(ERR_NO_POST);
        }
        return post;
    }

    /** The post as the viewer (null: a visitor) sees it, in the fields the app's post bean reads. */
    static JsonObject view(ApiStandIn api, JsonObject post, String viewer) {
        JsonObject view = post.deepCopy();
        view.remove("praises");
        view.remove("comments");
        String author = post.get("userId").getAsString();
        view.add("userInfo", userView(api, author));
        if (post.has("channelId")) {
            JsonObject channel = api.store("channel").get(post.get("channelId").getAsString());
            if (channel != null) {
                view.add("channelName", channel.get("channelName"));
            }
        }
        JsonArray praiseList = new JsonArray();
        for (Map.Entry<String, JsonElement> praise : post.getAsJsonObject("praises").entrySet()) {
            praiseList.add(userView(api, praise.getKey()));
        }
        view.add("praiseList", praiseList);
        view.addProperty("praiseNum", praiseList.size());
        view.addProperty("isPraise", viewer != null && post.getAsJsonObject("praises").has(viewer) ? 1 : 0);
        JsonArray commentList = new JsonArray();
        for (JsonElement comment : post.getAsJsonArray("comments")) {
            commentList.add(commentView(api, comment.getAsJsonObject()));
        }
        view.add("commentList", commentList);
        view.addProperty("commentNum", commentList.size());
        view.addProperty("delFlag", author.equals(viewer) ? 1 : 0);
        return view;
    }

    /** A comment as the lists show it; commentId and content are its id and text as the older screens name them. */
    private static JsonObject commentView(ApiStandIn api, JsonObject comment) {
        JsonObject view = comment.deepCopy();
        view.add("commentId", comment.get("dynamicCommentId"));
        view.add("content", comment.get("commentContent"));
        JsonObject user = userView(api, comment.get("userId").getAsString());
        view.add("nickName", user.get("nickName"));
        view.add("userIcon", user.get("userIcon"));
        if (comment.has("targetUserId")) {
            view.add("targetNickName", userView(api, comment.get("targetUserId").getAsString()).get("nickName"));
        }
        return view;
    }

    /**
     * Tells the post's author, through the chat server, of another user's comment or praise (a
     * notice message, as the server sends them).
     */
    private static void notice(ApiStandIn api, JsonObject post, String fromUserId, String notifyType, String content) {
        String author = post.get("userId").getAsString();
        if (author.equals(fromUserId)) {
            return;
        }
        JsonObject from = userView(api, fromUserId);
        JsonObject view = view(api, post, author);
        JsonArray files = post.getAsJsonArray("files");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("notifyType", notifyType);
        fields.put("commentType", "dynamicPraise".equals(notifyType) ? "praise" : "comment");
        fields.put("fromUserId", fromUserId);
        fields.put("fromUserName", from.has("nickName") ? from.get("nickName").getAsString() : "");
        fields.put("fromUserIcon", from.get("userIcon").isJsonNull() ? "" : from.get("userIcon").getAsString());
        fields.put("sendTime", String.valueOf(System.currentTimeMillis()));
        fields.put("channelType", "1");
        fields.put("channelId", post.has("channelId") ? post.get("channelId").getAsString() : "");
        fields.put("channelName", view.has("channelName") ? view.get("channelName").getAsString() : "");
        fields.put("dynamicId", post.get("dynamicId").getAsString());
        fields.put("dynamicType", post.get("dynamicType").getAsString());
        fields.put("filePath", files.size() == 0 ? "" : files.get(0).getAsJsonObject().get("filePath").getAsString());
        notice(api, author, content, fields);
    }

    /** Sends the user, through the chat server, a notice message with these notify fields, as the server sends them. */
    static void notice(ApiStandIn api, String to, String content, Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<message type=\"chat\" id=\"").append(UUID.randomUUID())
                .append("\" to=\"").append(to).append('@').append(api.chatService())
                .append("\" from=\"").append(api.chatService()).append("\"><body>").append(escape(content))
                .append("</body><msgType xmlns=\"jabber:client\"><msgType>notify</msgType></msgType>")
                .append("<notify xmlns=\"jabber:client\">");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                    .append("</").append(field.getKey()).append('>');
        }
        ChatServer.send(api.chatService(), xml.append("</notify></message>").toString());
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A user as a post shows him: id, nick name, icon and sex. */
    static JsonObject userView(ApiStandIn api, String userId) {
        JsonObject view = new JsonObject();
        view.addProperty("userId", userId);
        JsonObject user = api.store("user").get(userId);
        for (String key : new String[]{"nickName", "sex"}) {
            if (user != null && user.has(key)) {
                view.add(key, user.get(key));
            }
        }
        view.addProperty("userIcon", user == null ? null : UserRoutes.mainIcon(user));
        return view;
    }
}
