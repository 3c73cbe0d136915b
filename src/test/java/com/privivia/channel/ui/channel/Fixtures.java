/*
 * Builds the JSON records that screens would otherwise create and writes them straight into the
 * server's stores, so tests can start from existing data. Activities are keyed by a generated id.
 * A game is keyed by the given id, and its single prize is stored separately under "p" plus that
 * id. A sign-in is keyed by its channel id. Time values are formatted relative to the moment of
 * the call.
 */
package com.privivia.channel.ui.channel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The activities' and games' data as the API stand-in keeps it (see ActivityRoutes and GameRoutes for the shapes). */
final class Fixtures {

    /**
     * The counter is static and never reset, so ids keep rising across every test in the same JVM,
     * starting at "100".
     */
    private static int next = 100;

    private Fixtures() {
    }

    static String time(long offsetMillis) {
        // The offset is added to the current time and formatted with the default time zone;
        // -3600000 gives the time one hour ago, as "yyyy-MM-dd HH:mm:ss".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** An activity posted earlier in the channel, going on now (from an hour ago to an hour on). */
    static JsonObject activity(ApiStandIn server, String channelId, String creatorId, String name, double money) {
        JsonObject a = new JsonObject();
        // The id takes the counter's value before the increment.
        String id = String.valueOf(next++);
        a.addProperty("activityId", id);
        a.addProperty("activityName", name);
        a.addProperty("activityDesc", name + "，欢迎参加");
        a.addProperty("activityType", 1);
        a.addProperty("channelId", channelId);
        a.addProperty("creatorId", creatorId);
        // createTime reads the counter after the increment, so later activities sort as newer. The
        // first activity gets id "100" and createTime now minus 60000 plus 101.
        a.addProperty("createTime", System.currentTimeMillis() - 60000 + next);
        a.addProperty("startTime", time(-3600000));
        a.addProperty("endTime", time(3600000));
        a.addProperty("allDayFlag", 2);
        a.addProperty("activityMoney", money);
        a.addProperty("activityAddr", "");
        a.addProperty("locationLat", 0.0);
        a.addProperty("locationLon", 0.0);
        a.addProperty("applyFlag", 1);
        a.addProperty("localeFlag", 2);
        a.addProperty("topFlag", 1);
        a.addProperty("managerFlag", 0);
        a.addProperty("verified", 1);
        a.add("images", new JsonArray());
        a.add("praises", new JsonObject());
        a.add("readers", new JsonObject());
        a.add("applies", new JsonObject());
        a.add("comments", new JsonArray());
        // Putting the record under an id already in the store replaces that record.
        server.store("activity").put(id, a);
        return a;
    }

    /** A game (or template) of the channel as the configuration screen leaves it, with one prize. */
    static JsonObject game(ApiStandIn server, String id, String channelId, boolean template, int status) {
        JsonObject game = new JsonObject();
        game.addProperty("game_id", id);
        game.addProperty("template", template);
        game.addProperty("gameStatus", status);
        game.addProperty("channelId", channelId);
        game.addProperty("channelName", "老街茶馆");
        game.addProperty("game_name", "周末抓娃娃");
        game.addProperty("game_activity_desc", "每人每天可抓五次");
        game.addProperty("free_num", "5");
        game.addProperty("time_length", "3");
        game.addProperty("is_scene_game", 0);
        game.addProperty("createTime", "2024-05-01 10:00:00");
        game.add("players", new JsonArray());
        server.store("game").put(id, game);
        JsonObject prize = new JsonObject();
        prize.addProperty("prize_id", "p" + id);
        prize.addProperty("game_id", id);
        prize.addProperty("prize_name", "小熊");
        prize.addProperty("prize_num", "10");
        // Odds are kept as a fraction, so the 0.25 here stands for the 25 a merchant types on the
        // prize screen.
        prize.addProperty("odds", 0.25);
        // The prize image points into the MEDIA_HOST media path.
        prize.addProperty("product_image_url", ApiStandIn.MEDIA_HOST + "/media/activity/bear");
        server.store("prize").put("p" + id, prize);
        return game;
    }

    /**
     * The channel's sign-in as the merchant's sign-in page sets it up: three times, a prize at the
     * first; its code at the site carries the token "site-token".
     */
    static JsonObject signIn(ApiStandIn server, String channelId) {
        JsonObject sign = new JsonObject();
        sign.addProperty("signId", 61);
        sign.addProperty("signName", "周末签到有礼");
        sign.addProperty("endDateTime", time(7 * 86400000L));
        sign.addProperty("maxTimes", 3);
        sign.addProperty("cycleTime", 7);
        sign.addProperty("signValid", 1);
        sign.addProperty("qrToken", "site-token");
        JsonArray prizes = new JsonArray();
        // Two prizes are stored, at one and at three sign-ins; the name is chosen by the count,
        // and the id and image path carry it.
        for (int times : new int[]{1, 3}) {
            JsonObject prize = new JsonObject();
            prize.addProperty("signPrizeId", "sp" + times);
            prize.addProperty("prizeSignNum", times);
            prize.addProperty("prizeName", times == 1 ? "一杯咖啡" : "咖啡豆一袋");
            prize.addProperty("prizeImg", ApiStandIn.MEDIA_HOST + "/media/activity/prize" + times);
            prize.addProperty("prizeDesc", "凭兑换码到前台领取");
            prizes.add(prize);
        }
        sign.add("prizes", prizes);
        sign.add("users", new JsonObject());
        // Sign-ins are keyed by channel, so a second call for the same channel replaces the first.
        server.store("sign").put(channelId, sign);
        return sign;
    }
}
