// Part of the API server stand-in (stubs/example/api/ApiStandIn): the channels' activities, their
// comments, praises, readers and sign-ups, and the channels' sign-in.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;
import example.api.ApiStandIn.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores (each object carries its channelId and createTime in ms, as ChannelRoutes' tab routes read):
 * <pre>
 * "activity"  activityId, activityName, activityDesc, activityType (1 activity, 2 vote), channelId,
 *             creatorId, createTime, startTime, endTime ("yyyy-MM-dd HH:mm:ss"), allDayFlag,
 *             activityMoney, activityAddr, locationLat, locationLon, applyFlag / localeFlag (1 yes,
 *             2 no), topFlag (2 pinned, 1 not), managerFlag (1 posted by a manager, 0 by a
 *             resident), verified (0 waiting, 1 open, 2 paused, 3 refused), url (a vote's page),
 *             images [url], praises / readers { userId: time }, applies { userId: time },
 *             comments [ { activityCommentId, userId, commentContent, createTime } ]
 * "sign"      by channel id: signId, signName, endDateTime, maxTimes, cycleTime, signValid, qrToken
 *             (the token in the site's sign-in code), prizes [ { signPrizeId, prizeSignNum,
 *             prizeName, prizeImg, prizeDesc } ], users { userId: { count, lastDay, tickets {
 *             signPrizeId: userTicketId } } }
 * "signTicket" userTicketId, signPrizeId, userId, ticketCode, endTime
 * ("order": a paid sign-up's order is WalletRoutes' order of type 3, with the activityId)
 * </pre>
 * A channel's game (GameRoutes' "game") shows in its activity list as activityType 3.
 */
final class ActivityRoutes {

    static final int ERR_NO_ACTIVITY = 10301;
    static final int ERR_NOT_ALLOWED = 10303;
    static final int ERR_SIGN_CODE = 10304;
    static final int ERR_SIGNED_TODAY = 10305;
    static final int ERR_NO_SIGN = 10306;

    private final ApiStandIn api;
    private final AtomicInteger ids = new AtomicInteger(8000);

    private ActivityRoutes(ApiStandIn api) {
        this.api = api;
    }

    static void install(ApiStandIn api) {
        ActivityRoutes a = new ActivityRoutes(api);
        a.activityRoutes();
        a.detailRoutes();
        a.signRoutes();
    }

    /** The server's time format, "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    static String str(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One page (pageNum from 1, pageSize) of the list, as {activiteList, lastPage, total}. */
    static JsonObject page(List<JsonObject> list, Request r) {
        int pageNum = r.body.get("pageNum").getAsInt();
        int pageSize = r.body.get("pageSize").getAsInt();
        JsonArray rows = new JsonArray();
        int from = Math.max(0, (pageNum - 1) * pageSize);
        for (int i = from; i < Math.min(list.size(), from + pageSize); i++) {
            rows.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("activiteList", rows);
        data.addProperty("lastPage", from + pageSize >= list.size());
        data.addProperty("total", list.size());
        return data;
    }

    private JsonObject activity(Request r) {
        JsonObject activity = api.store("activity").get(String.valueOf(r.str("activityId")));
        if (activity == null) {
            throw new ApiError(ERR_NO_ACTIVITY);
        }
        return activity;
    }

    private boolean isManager(String channelId, String userId) {
        JsonObject channel = channelId == null ? null : api.store("channel").get(channelId);
        JsonObject member = channel == null ? null : ChannelRoutes.member(channel, userId);
        return member != null && member.get("roleType").getAsInt() < ChannelRoutes.ROLE_MEMBER;
    }

    /** 0 not started, 1 going on, 2 ended. */
    private static int endFlag(JsonObject activity) {
        long now = System.currentTimeMillis();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            if (now < f.parse(activity.get("startTime").getAsString()).getTime()) {
                return 0;
            }
            return now > f.parse(activity.get("endTime").getAsString()).getTime() ? 2 : 1;
        } catch (ParseException e) {
            throw new ApiError(-1);
        }
    }

    /** A row of the activity lists, as the user sees it. */
    private static JsonObject row(JsonObject activity, String userId) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"activityId", "activityName", "activityDesc", "activityType", "creatorId",
                "createTime", "applyFlag", "localeFlag", "topFlag", "url"}) {
            if (activity.has(key)) {
                row.add(key, activity.get(key));
            }
        }
        row.add("channelID", activity.get("channelId"));
        row.addProperty("praise", activity.getAsJsonObject("praises").has(String.valueOf(userId)));
        row.addProperty("praiseNum", activity.getAsJsonObject("praises").size());
        row.addProperty("commentNum", activity.getAsJsonArray("comments").size());
        row.addProperty("readNum", activity.getAsJsonObject("readers").size());
        row.addProperty("joinNum", activity.getAsJsonObject("applies").size());
        row.addProperty("delFlag", 1);
        row.add("resList", activity.get("images"));
        return row;
    }

    /** A channel's game as its activity list shows it. */
    private static JsonObject gameRow(JsonObject game) {
        JsonObject row = new JsonObject();
        row.addProperty("activityId", "game" + game.get("game_id").getAsString());
        row.add("gameId", game.get("game_id"));
        row.add("activityName", game.get("game_name"));
        row.addProperty("activityType", 3);
        row.add("gameStatus", game.get("gameStatus"));
        row.add("isSite", game.get("is_scene_game"));
        row.add("channelID", game.get("channelId"));
        row.add("createTime", game.get("createTime"));
        row.addProperty("topFlag", 1);
        row.addProperty("url", "https://game.app.example/pd/zhuawawa/html/index.html?gameId=" + game.get("game_id").getAsString());
        return row;
    }

    /**
     * The activity list: listType 0 is a channel's (pinned first, then the newest, its running or
     * ended games after), any other the user's own (posted or signed up for) in every channel.
     */
    static JsonObject list(ApiStandIn api, Request r) {
        String userId = r.userId;
        boolean mine = r.body.has("listType") && r.body.get("listType").getAsInt() != 0;
        String channelId = r.str("channelId");
        List<JsonObject> activities = new ArrayList<>();
        for (JsonObject a : api.store("activity").values()) {
            boolean own = userId != null && (userId.equals(str(a, "creatorId")) || a.getAsJsonObject("applies").has(userId));
            if (mine ? own : a.get("channelId").getAsString().equals(channelId)) {
                activities.add(a);
            }
        }
        activities.sort((a, b) -> a.get("topFlag").getAsInt() != b.get("topFlag").getAsInt()
                ? b.get("topFlag").getAsInt() - a.get("topFlag").getAsInt()
                : Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        List<JsonObject> rows = new ArrayList<>();
        activities.forEach(a -> rows.add(row(a, userId)));
        if (!mine) {
            for (JsonObject game : api.store("game").values()) {
                if (!game.get("template").getAsBoolean() && game.get("gameStatus").getAsInt() != 0
                        && String.valueOf(channelId).equals(str(game, "channelId"))) {
                    rows.add(gameRow(game));
                }
            }
        }
        return page(rows, r);
    }

    private void activityRoutes() {
        api.route("/channel/activity/post", r -> {
            String userId = r.user();
            JsonObject a = new JsonObject();
            String id = String.valueOf(ids.incrementAndGet());
            a.addProperty("activityId", id);
            a.addProperty("activityType", 1);
            a.addProperty("creatorId", userId);
            a.addProperty("createTime", System.currentTimeMillis());
            for (String key : new String[]{"messageId", "activityName", "activityDesc", "activityAddr", "startTime",
                    "endTime", "channelId"}) {
                a.addProperty(key, r.str(key));
            }
            for (String key : new String[]{"allDayFlag", "applyFlag", "localeFlag"}) {
                a.addProperty(key, r.body.get(key).getAsInt());
            }
            a.addProperty("activityMoney", r.body.get("activityMoney").getAsDouble());
            a.addProperty("locationLat", Double.parseDouble(r.str("locationLat")));
            a.addProperty("locationLon", Double.parseDouble(r.str("locationLon")));
            boolean manager = isManager(r.str("channelId"), userId);
            a.addProperty("managerFlag", manager ? 1 : 0);
            a.addProperty("verified", manager ? 1 : 0);
            a.addProperty("topFlag", 1);
            JsonArray images = new JsonArray();
            for (JsonElement res : r.body.getAsJsonArray("resList")) {
                images.add(res.getAsJsonObject().get("imgPath"));
            }
            a.add("images", images);
            a.add("praises", new JsonObject());
            a.add("readers", new JsonObject());
            a.add("applies", new JsonObject());
            a.add("comments", new JsonArray());
            api.store("activity").put(id, a);
            return null;
        });
        api.route("/channel/activity/del", r -> {
            JsonObject a = activity(r);
            if (!r.user().equals(str(a, "creatorId")) && !isManager(str(a, "channelId"), r.user())) {
                throw new ApiError(ERR_NOT_ALLOWED);
            }
            api.store("activity").remove(a.get("activityId").getAsString());
            return null;
        });
        api.route("/channel/activity/praise", r -> {
            activity(r).getAsJsonObject("praises").addProperty(r.user(), System.currentTimeMillis());
            return null;
        });
        api.route("/channel/activity/cancelPraise", r -> {
            activity(r).getAsJsonObject("praises").remove(r.user());
            return null;
        });
        api.route("/channel/activity/top", r -> top(r, 2));
        api.route("/channel/activity/cancelTop", r -> top(r, 1));
        api.route("/channel/activity/verify", r -> {
            JsonObject a = activity(r);
            if (!isManager(str(a, "channelId"), r.user())) {
                throw new ApiError(ERR_NOT_ALLOWED);
            }
            a.addProperty("verified", r.body.get("status").getAsInt());
            return null;
        });
    }

    private Object top(Request r, int flag) {
        JsonObject a = activity(r);
        if (!isManager(str(a, "channelId"), r.user())) {
            throw new ApiError(ERR_NOT_ALLOWED);
        }
        a.addProperty("topFlag", flag);
        return null;
    }

    /** The user is signed up for the activity. */
    static void signUp(ApiStandIn api, String activityId, String userId) {
        api.store("activity").get(activityId).getAsJsonObject("applies").addProperty(userId, System.currentTimeMillis());
    }

    private JsonObject userView(String userId) {
        JsonObject view = new JsonObject();
        view.addProperty("userId", userId);
        JsonObject user = api.store("user").get(userId);
        if (user != null) {
            UserRoutes.addMainIcon(view, user);
            for (String key : new String[]{"nickName", "sex", "birthday", "signature"}) {
                if (user.has(key)) {
                    view.add(key, user.get(key));
                }
            }
        }
        return view;
    }

    /** A page of the users in the map (userId -> time), newest first, as {list, total, lastPage}. */
    private JsonObject users(JsonObject byUser, Request r) {
        List<JsonObject> all = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : byUser.entrySet()) {
            JsonObject view = userView(e.getKey());
            view.add("activityId", r.body.get("activityId"));
            view.add("createTime", e.getValue());
            all.add(view);
        }
        all.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        JsonObject data = page(all, r);
        data.add("list", data.remove("activiteList"));
        return data;
    }

    private void detailRoutes() {
        api.route("/channel/activity/detail", r -> {
            JsonObject a = activity(r);
            String userId = r.user();
            if (!a.getAsJsonObject("readers").has(userId)) {
                a.getAsJsonObject("readers").addProperty(userId, System.currentTimeMillis());
            }
            JsonObject detail = row(a, userId);
            for (String key : new String[]{"allDayFlag", "startTime", "endTime", "activityMoney", "activityAddr",
                    "locationLat", "locationLon", "managerFlag", "verified"}) {
                detail.add(key, a.get(key));
            }
            detail.addProperty("createTime", format(a.get("createTime").getAsLong()));
            detail.addProperty("isPraise", detail.remove("praise").getAsBoolean());
            detail.addProperty("isApply", a.getAsJsonObject("applies").has(userId));
            detail.addProperty("endFlag", endFlag(a));
            JsonObject creator = userView(a.get("creatorId").getAsString());
            detail.add("nickName", creator.get("nickName"));
            detail.add("userCode", creator.get("userId"));
            JsonArray res = new JsonArray();
            for (JsonElement image : a.getAsJsonArray("images")) {
                JsonObject file = new JsonObject();
                file.add("thumbnailPath", image);
                file.add("filePath", image);
                res.add(file);
            }
            detail.add("resList", res);
            return detail;
        });
        api.route("/channel/activity/commentList", r -> {
            List<JsonObject> comments = new ArrayList<>();
            for (JsonElement e : activity(r).getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                JsonObject user = userView(c.get("userId").getAsString());
                c.add("userNickName", user.get("nickName"));
                c.add("userIcon", user.get("userIcon"));
                c.addProperty("createTime", format(c.get("createTime").getAsLong()));
                comments.add(0, c);
            }
            JsonObject data = page(comments, r);
            data.add("list", data.remove("activiteList"));
            return data;
        });
        api.route("/channel/activity/comment", r -> {
            JsonObject c = new JsonObject();
            c.addProperty("activityCommentId", ids.incrementAndGet());
            c.addProperty("userId", r.user());
            c.addProperty("commentContent", r.str("commentContent"));
            c.addProperty("createTime", System.currentTimeMillis());
            activity(r).getAsJsonArray("comments").add(c);
            JsonObject data = userView(r.user());
            data.add("activityCommentId", c.get("activityCommentId"));
            return data;
        });
        api.route("/channel/activity/delComment", r -> {
            for (JsonObject a : api.store("activity").values()) {
                JsonArray comments = a.getAsJsonArray("comments");
                for (int i = 0; i < comments.size(); i++) {
                    JsonObject c = comments.get(i).getAsJsonObject();
                    if (c.get("activityCommentId").getAsString().equals(r.str("activityCommentId"))) {
                        if (!r.user().equals(str(c, "userId")) && !r.user().equals(str(a, "creatorId"))) {
                            throw new ApiError(ERR_NOT_ALLOWED);
                        }
                        comments.remove(i);
                        return null;
                    }
                }
            }
            throw new ApiError(ERR_NO_ACTIVITY);
        });
        api.route("/channel/activity/apply", r -> {
            JsonObject a = activity(r);
            if (a.get("verified").getAsInt() != 1 || endFlag(a) != 1) {
                throw new ApiError(ERR_NOT_ALLOWED);
            }
            JsonObject data = new JsonObject();
            if (a.get("activityMoney").getAsDouble() > 0) {
                // A paid sign-up counts once its order (WalletRoutes' type 3) is paid on the pay screen.
                JsonObject order = WalletRoutes.order(api, r.user(), 3,
                        WalletRoutes.fen(String.valueOf(a.get("activityMoney").getAsDouble())));
                order.add("activityId", a.get("activityId"));
                data.addProperty("payFlag", 1);
                data.addProperty("orderCode", order.get("orderCode").getAsString());
            } else {
                signUp(api, a.get("activityId").getAsString(), r.user());
                data.addProperty("payFlag", 2);
            }
            return data;
        });
        api.route("/channel/activity/joinUserList", r -> users(activity(r).getAsJsonObject("applies"), r));
        api.route("/channel/activity/praiseUserList", r -> users(activity(r).getAsJsonObject("praises"), r));
        api.route("/channel/activity/readUserList", r -> users(activity(r).getAsJsonObject("readers"), r));
    }

    private JsonObject sign(String channelId) {
        JsonObject sign = channelId == null ? null : api.store("sign").get(channelId);
        if (sign == null) {
            throw new ApiError(ERR_NO_SIGN);
        }
        return sign;
    }

    private static JsonObject signer(JsonObject sign, String userId) {
        JsonObject users = sign.getAsJsonObject("users");
        if (!users.has(userId)) {
            JsonObject user = new JsonObject();
            user.addProperty("count", 0);
            user.addProperty("lastDay", "");
            user.add("tickets", new JsonObject());
            users.add(userId, user);
        }
        return users.getAsJsonObject(userId);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** The channel's sign-in as the user sees it (signId 0: the channel has none). */
    static JsonObject summary(ApiStandIn api, Request r) {
        JsonObject sign = api.store("sign").get(String.valueOf(r.str("channelId")));
        JsonObject data = new JsonObject();
        if (sign == null) {
            return data;
        }
        for (String key : new String[]{"signId", "signName", "endDateTime", "maxTimes", "cycleTime", "signValid"}) {
            data.add(key, sign.get(key));
        }
        // A visitor (no session) is shown the sign-in with nothing signed.
        JsonObject user = signer(r.userId == null ? sign.deepCopy() : sign, String.valueOf(r.userId));
        data.add("userCurrSignCnt", user.get("count"));
        data.add("actualTimes", user.get("count"));
        data.addProperty("signedInToday", today().equals(user.get("lastDay").getAsString()) ? 1 : 0);
        JsonArray records = new JsonArray();
        for (JsonElement e : sign.getAsJsonArray("prizes")) {
            JsonObject prize = e.getAsJsonObject();
            JsonObject rec = new JsonObject();
            for (String key : new String[]{"signPrizeId", "prizeSignNum", "prizeName", "prizeImg"}) {
                rec.add(key, prize.get(key));
            }
            JsonElement ticket = user.getAsJsonObject("tickets").get(prize.get("signPrizeId").getAsString());
            rec.addProperty("isSigned", ticket == null ? 0 : 1);
            rec.addProperty("isWinPrize", ticket == null ? 0 : 1);
            if (ticket != null) {
                rec.add("userTicketId", ticket);
            }
            records.add(rec);
        }
        data.add("userSignRecList", records);
        return data;
    }

    private JsonObject prize(String signPrizeId) {
        for (JsonObject sign : api.store("sign").values()) {
            for (JsonElement e : sign.getAsJsonArray("prizes")) {
                if (e.getAsJsonObject().get("signPrizeId").getAsString().equals(signPrizeId)) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new ApiError(ERR_NO_SIGN);
    }

    private JsonObject prizeView(JsonObject prize) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"prizeName", "prizeImg", "prizeDesc"}) {
            view.add(key, prize.get(key));
        }
        return view;
    }

    private void signRoutes() {
        api.route("/sign/userSignIn", r -> {
            JsonObject sign = sign(r.str("channelId"));
            if (!sign.get("qrToken").getAsString().equals(r.str("qrToken"))) {
                throw new ApiError(ERR_SIGN_CODE);
            }
            JsonObject user = signer(sign, r.user());
            if (today().equals(user.get("lastDay").getAsString())) {
                throw new ApiError(ERR_SIGNED_TODAY);
            }
            int count = user.get("count").getAsInt() + 1;
            user.addProperty("count", count);
            user.addProperty("lastDay", today());
            JsonObject result = new JsonObject();
            result.add("signId", sign.get("signId"));
            result.addProperty("signCnt", count);
            result.addProperty("signRecId", String.valueOf(ids.incrementAndGet()));
            result.addProperty("isWinPrize", 0);
            for (JsonElement e : sign.getAsJsonArray("prizes")) {
                JsonObject prize = e.getAsJsonObject();
                if (prize.get("prizeSignNum").getAsInt() == count) {
                    JsonObject ticket = new JsonObject();
                    String id = String.valueOf(ids.incrementAndGet());
                    ticket.addProperty("userTicketId", id);
                    ticket.add("signPrizeId", prize.get("signPrizeId"));
                    ticket.addProperty("userId", r.user());
                    ticket.addProperty("ticketCode", String.valueOf(100000 + Math.abs(id.hashCode() * 7919) % 900000));
                    ticket.add("endTime", sign.get("endDateTime"));
                    api.store("signTicket").put(id, ticket);
                    user.getAsJsonObject("tickets").addProperty(prize.get("signPrizeId").getAsString(), id);
                    result.addProperty("isWinPrize", 1);
                    result.add("signPrizeId", prize.get("signPrizeId"));
                    result.addProperty("userTicketId", id);
                }
            }
            return result;
        });
        api.route("/sign/userTicketInfo", r -> {
            JsonObject ticket = api.store("signTicket").get(String.valueOf(r.str("signId")));
            if (ticket == null || !r.user().equals(str(ticket, "userId"))) {
                throw new ApiError(ERR_NO_SIGN);
            }
            JsonObject view = prizeView(prize(ticket.get("signPrizeId").getAsString()));
            view.add("ticketCode", ticket.get("ticketCode"));
            view.add("endTime", ticket.get("endTime"));
            return view;
        });
        api.route("/sign/prizeInfo", r -> prizeView(prize(String.valueOf(r.str("signId")))));
    }
}
