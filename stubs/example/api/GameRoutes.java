// Part of the API server stand-in (stubs/example/api/ApiStandIn): the claw-machine games of the
// channels (configuration, prizes, templates, the game lobby, ended games) and the channels' coupons.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores: "game" (a game or, with "template" true, a saved template: the fields of the app's
 * GameInfoBean plus gameStatus 0 new / 1 running / 2 ended, creatorId, createTime, players),
 * "prize" (the fields of PrizeBean, keyed by prize_id, tied to a game or template by game_id),
 * "gameRecord" (a prize won: gameId, nickName, prizeName), "voucher" (a channel's coupon
 * configuration: id, channelId, amount, minMonetary, termType, startTime, state 1 issuing / 0 stopped).
 */
final class GameRoutes {

    /** Errors the server answers with. */
    static final int ERR_NO_GAME = 20401;
    static final int ERR_GAME_NOT_RUNNING = 20402;
    static final int ERR_NO_PRIZE = 20403;
    static final int ERR_TEMPLATES_FULL = 20404;
    /** Coupons can't be issued (the app shows its "send failed" dialog on this code). */
    static final int ERR_VOUCHER_FAILED = 20501;
    static final int ERR_NO_VOUCHER = 20405;
    /** At most this many templates per channel. */
    static final int MAX_TEMPLATES = 10;

    private final ApiStandIn api;

    private GameRoutes(ApiStandIn api) {
        this.api = api;
    }

    static void install(ApiStandIn api) {
        GameRoutes g = new GameRoutes(api);
        g.gameRoutes();
        g.prizeRoutes();
        g.templateRoutes();
        g.voucherRoutes();
    }

    private Map<String, JsonObject> games() {
        return api.store("game");
    }

    private JsonObject game(String id, boolean template) {
        JsonObject game = id == null ? null : games().get(id);
        if (game == null || game.get("template").getAsBoolean() != template) {
            throw new ApiStandIn.ApiError(ERR_NO_GAME);
        }
        return game;
    }

    private final AtomicInteger ids = new AtomicInteger(3000);

    private String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private JsonObject newGame(String userId) {
        JsonObject game = new JsonObject();
        String id = newId();
        game.addProperty("game_id", id);
        game.addProperty("template", false);
        game.addProperty("gameStatus", 0);
        game.addProperty("creatorId", userId);
        game.addProperty("createTime", ActivityRoutes.now());
        game.add("players", new JsonArray());
        games().put(id, game);
        return game;
    }

    /** Copies the GameInfoBean fields sent into the stored game. */
    private static void setInfo(JsonObject game, ApiStandIn.Request r) {
        for (String key : new String[]{"channelId", "channelName", "game_name", "game_activity_desc", "free_num", "time_length"}) {
            if (r.body.has(key)) {
                game.addProperty(key, r.str(key));
            }
        }
        if (r.body.has("is_scene_game")) {
            game.addProperty("is_scene_game", r.body.get("is_scene_game").getAsInt());
        }
    }

    private static JsonObject info(JsonObject game) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"channelId", "channelName", "game_id", "game_name", "game_activity_desc",
                "free_num", "time_length", "is_scene_game"}) {
            if (game.has(key)) {
                info.add(key, game.get(key));
            }
        }
        return info;
    }

    private List<JsonObject> prizesOf(String gameId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject prize : api.store("prize").values()) {
            if (gameId.equals(prize.get("game_id").getAsString())) {
                list.add(prize);
            }
        }
        list.sort(Comparator.comparing(p -> p.get("prize_id").getAsString()));
        return list;
    }

    private void copyPrizes(Iterable<JsonElement> prizes, String gameId) {
        for (JsonElement element : prizes) {
            JsonObject prize = element.getAsJsonObject().deepCopy();
            String id = newId();
            prize.addProperty("prize_id", id);
            prize.addProperty("game_id", gameId);
            api.store("prize").put(id, prize);
        }
    }

    private void publish(JsonObject game) {
        if (prizesOf(game.get("game_id").getAsString()).isEmpty()) {
            throw new ApiStandIn.ApiError(ERR_NO_PRIZE);
        }
        game.addProperty("gameStatus", 1);
        game.addProperty("startTime", ActivityRoutes.now());
    }

    private void gameRoutes() {
        api.route("/game/create", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("game_id", newGame(r.user()).get("game_id").getAsString());
            return data;
        });
        api.route("/game/info", r -> info(game(r.str("gameId"), false)));
        api.route("/game/save", r -> {
            JsonObject game = game(r.str("game_id"), false);
            if (game.get("gameStatus").getAsInt() != 0) {
                throw new ApiStandIn.ApiError(ERR_GAME_NOT_RUNNING);
            }
            setInfo(game, r);
            return new JsonPrimitive("保存成功");
        });
        api.route("/game/publish", r -> {
            JsonObject game = game(r.str("gameId"), false);
            game.addProperty("channelId", r.str("channelId"));
            publish(game);
            return new JsonPrimitive("发布成功");
        });
        api.route("/game/stop", r -> {
            JsonObject game = game(r.str("gameId"), false);
            game.addProperty("gameStatus", 2);
            return null;
        });
        api.route("/game/status", r -> {
            JsonObject data = new JsonObject();
            data.add("gameStatus", game(r.str("gameId"), false).get("gameStatus"));
            return data;
        });
        api.route("/game/nearList", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject game : games().values()) {
                if (!game.get("template").getAsBoolean() && game.get("gameStatus").getAsInt() == 1) {
                    JsonObject row = new JsonObject();
                    row.add("gameId", game.get("game_id"));
                    row.add("channelId", game.get("channelId"));
                    row.add("channelName", game.get("channelName"));
                    list.add(row);
                }
            }
            JsonArray records = new JsonArray();
            api.store("gameRecord").values().forEach(records::add);
            JsonObject data = new JsonObject();
            data.add("gameList", list);
            data.add("gameRecordsList", records);
            return data;
        });
        api.route("/game/join", r -> {
            JsonObject game = game(r.str("gameId"), false);
            if (game.get("gameStatus").getAsInt() != 1) {
                throw new ApiStandIn.ApiError(ERR_GAME_NOT_RUNNING);
            }
            JsonArray players = game.getAsJsonArray("players");
            if (!players.contains(new JsonPrimitive(r.user()))) {
                players.add(r.user());
            }
            return null;
        });
        api.route("/game/endedList", r -> {
            List<JsonObject> ended = new ArrayList<>();
            for (JsonObject game : games().values()) {
                if (!game.get("template").getAsBoolean() && game.get("gameStatus").getAsInt() == 2
                        && r.str("channelId").equals(ActivityRoutes.str(game, "channelId"))) {
                    JsonObject row = new JsonObject();
                    row.add("gameId", game.get("game_id"));
                    row.addProperty("activityName", ActivityRoutes.str(game, "game_name"));
                    row.add("createTime", game.get("createTime"));
                    row.addProperty("activityType", 3);
                    row.add("gameStatus", game.get("gameStatus"));
                    ended.add(row);
                }
            }
            ended.sort(Comparator.comparing(g -> g.get("gameId").getAsString()));
            return ActivityRoutes.page(ended, r);
        });
    }

    private void prizeRoutes() {
        api.route("/game/prize/list", r -> {
            JsonArray list = new JsonArray();
            prizesOf(r.str("gameId")).forEach(list::add);
            return list;
        });
        api.route("/game/prize/save", r -> {
            JsonObject game = games().get(String.valueOf(r.str("game_id")));
            if (game == null) {
                throw new ApiStandIn.ApiError(ERR_NO_GAME);
            }
            String id = r.str("prize_id");
            if (id == null) {
                id = newId();
            }
            JsonObject prize = r.body.deepCopy();
            prize.addProperty("prize_id", id);
            api.store("prize").put(id, prize);
            return new JsonPrimitive("保存成功");
        });
        api.route("/game/prize/del", r -> {
            if (api.store("prize").remove(String.valueOf(r.str("prizeId"))) == null) {
                throw new ApiStandIn.ApiError(ERR_NO_PRIZE);
            }
            return null;
        });
    }

    private void templateRoutes() {
        api.route("/game/template/check", r -> {
            int count = 0;
            for (JsonObject game : games().values()) {
                if (game.get("template").getAsBoolean() && r.str("channelId").equals(ActivityRoutes.str(game, "channelId"))) {
                    count++;
                }
            }
            if (count >= MAX_TEMPLATES) {
                throw new ApiStandIn.ApiError(ERR_TEMPLATES_FULL);
            }
            return null;
        });
        api.route("/game/template/save", r -> {
            JsonObject game = game(r.str("game_id"), false);
            JsonObject template = newGame(r.user());
            template.addProperty("template", true);
            setInfo(template, r);
            JsonArray prizes = new JsonArray();
            prizesOf(game.get("game_id").getAsString()).forEach(prizes::add);
            copyPrizes(prizes, template.get("game_id").getAsString());
            return null;
        });
        api.route("/game/template/detail", r -> info(game(r.str("gameId"), true)));
        api.route("/game/template/modify", r -> {
            JsonObject template = game(r.str("game_id"), true);
            setInfo(template, r);
            String id = template.get("game_id").getAsString();
            prizesOf(id).forEach(p -> api.store("prize").remove(p.get("prize_id").getAsString()));
            copyPrizes(r.body.getAsJsonArray("prizes"), id);
            return null;
        });
        api.route("/game/template/publish", r -> {
            game(r.str("game_id"), true);
            JsonObject game = newGame(r.user());
            setInfo(game, r);
            copyPrizes(r.body.getAsJsonArray("prizes"), game.get("game_id").getAsString());
            publish(game);
            return null;
        });
        api.route("/game/template/del", r -> {
            games().remove(game(r.str("gameId"), true).get("game_id").getAsString());
            return null;
        });
    }

    private JsonObject voucherOf(String channelId) {
        for (JsonObject voucher : api.store("voucher").values()) {
            if (channelId.equals(voucher.get("channelId").getAsString()) && voucher.get("state").getAsInt() == 1) {
                return voucher;
            }
        }
        return null;
    }

    private void voucherRoutes() {
        api.route("/voucher/config", r -> {
            JsonObject voucher = voucherOf(String.valueOf(r.str("channelId")));
            JsonObject data = new JsonObject();
            data.addProperty("id", 0);
            if (voucher != null) {
                data = voucher.deepCopy();
                long days = (System.currentTimeMillis() - voucher.get("startTime").getAsLong()) / 86400000L;
                data.addProperty("goingDays", days + 1);
            }
            return data;
        });
        api.route("/voucher/start", r -> {
            if (voucherOf(r.str("channelId")) != null) {
                throw new ApiStandIn.ApiError(ERR_VOUCHER_FAILED);
            }
            JsonObject voucher = new JsonObject();
            int id = api.store("voucher").size() + 1;
            voucher.addProperty("id", id);
            voucher.addProperty("channelId", r.str("channelId"));
            voucher.addProperty("amount", Double.parseDouble(r.str("amount")));
            voucher.addProperty("minMonetary", Double.parseDouble(r.str("minMonetary")));
            voucher.addProperty("termType", r.body.get("termType").getAsInt());
            voucher.addProperty("startTime", System.currentTimeMillis());
            voucher.addProperty("state", 1);
            api.store("voucher").put(String.valueOf(id), voucher);
            return voucher;
        });
        api.route("/voucher/stop", r -> {
            JsonObject voucher = api.store("voucher").get(r.body.get("id").getAsString());
            if (voucher == null || voucher.get("state").getAsInt() != 1) {
                throw new ApiStandIn.ApiError(ERR_NO_VOUCHER);
            }
            voucher.addProperty("state", 0);
            return null;
        });
    }
}
