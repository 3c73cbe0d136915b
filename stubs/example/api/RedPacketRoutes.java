// Part of the API server stand-in (ApiStandIn, a server that can't be had here): red packets sent to a
// channel, paid through an order, grabbed by its members, and the records of who sent and got what.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import org.a.a.ChatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The red packet routes. Amounts are kept in fen and told in yuan.
 * <pre>
 * store("redPacket") rpId -&gt; { sendRedPacketId, channelId, userId (the sender), orderCode,
 *     totalAmount (fen), totalNum, arFlag (1 ingots, 2 stars), remark (1 each gets a random
 *     share, 2 equal shares), description, distributionType (1 sent on the channel's site),
 *     rpStatus (0 not paid yet, 2 being grabbed, 3 all grabbed), createTime, startTime and
 *     publishTime (ms) when it was put out,
 *     remainCount, shares [fen, ...] (the shares not grabbed yet, set when the order is paid) }
 * store("grab") "rpId:userId" -&gt; { rpId, userId, amount (fen), tradeTime }
 * </pre>
 * A packet holds at least MIN_TOTAL yuan and at least one yuan a share. Its shares are drawn when
 * its order is paid, and add up to the packet; a grab takes one and adds it to the grabber's
 * balance. Each member grabs once.
 */
public final class RedPacketRoutes {

    public static final int MIN_TOTAL = 10;

    /** Less than the least a packet or a share may hold. */
    public static final int ERR_AMOUNT = 10602;
    /** The packet is all grabbed. */
    public static final int ERR_GRABBED_OUT = 10601;
    /** The user grabbed this packet already. */
    public static final int ERR_GRABBED = 10606;
    public static final int ERR_NO_PACKET = 10604;

    private static final Random RANDOM = new Random();

    private RedPacketRoutes() {
    }

    static void install(ApiStandIn api) {
        api.route("/redPacket/sendRedPacket", r -> {
            JsonObject channel = ChannelRoutes.channel(api, r.str("orderId"));
            ChannelRoutes.joined(channel, r.user());
            JsonObject data = new JsonObject();
            data.addProperty("orderCode", send(api, r.user(), channel.get("channelId").getAsString(), r.str("amount"),
                    Integer.parseInt(r.str("count")), r.str("message"), r.str("remark"), Integer.parseInt(r.str("rpType")),
                    r.str("payType")));
            return data;
        });
        // The packet of the channel that is being grabbed, the newest first.
        api.route("/redPacket/queryGrabRp", r -> {
            JsonObject packet = null;
            for (JsonObject p : api.store("redPacket").values()) {
                if (p.get("channelId").getAsString().equals(r.str("channelId")) && p.get("rpStatus").getAsInt() == 2
                        && (packet == null || p.get("sendRedPacketId").getAsString().compareTo(
                        packet.get("sendRedPacketId").getAsString()) > 0)) {
                    packet = p;
                }
            }
            if (packet == null) {
                throw new ApiError(ERR_NO_PACKET);
            }
            JsonObject data = new JsonObject();
            data.add("sendRedPacketId", packet.get("sendRedPacketId"));
            data.addProperty("needSignin", 1);
            data.addProperty("arFlag", packet.get("arFlag").getAsString());
            data.add("description", packet.get("description"));
            data.addProperty("remainingRPNum", packet.get("remainCount").getAsString());
            data.add("startTime", packet.get("startTime"));
            data.addProperty("totalAmount", WalletRoutes.yuan(packet.get("totalAmount").getAsLong()));
            data.add("totalNum", packet.get("totalNum"));
            data.add("sendPeople", packet.get("userId"));
            return data;
        });
        // rpStatus, and whether (grabFlag 1) and what (tradeAmount) the user grabbed.
        api.route("/redPacket/queryRedPacketStatus", r -> {
            JsonObject packet = packet(api, r.str("rpId"));
            JsonObject grab = api.store("grab").get(packet.get("sendRedPacketId").getAsString() + ":" + r.user());
            JsonObject data = new JsonObject();
            data.add("rpStatus", packet.get("rpStatus"));
            data.addProperty("grabFlag", grab == null ? 0 : 1);
            data.addProperty("tradeAmount", WalletRoutes.yuan(grab == null ? 0 : grab.get("amount").getAsLong()));
            data.addProperty("serverTime", ActivityRoutes.now());
            return data;
        });
        api.route("/redPacket/grabRedPacket", r -> grab(api, r.user(), r.str("rpId")));
        api.route("/redPacket/rpTradeDetail", r -> detail(api, r));
        api.route("/redPacket/userSendDetail", r -> {
            List<JsonObject> sent = new ArrayList<>();
            for (JsonObject packet : api.store("redPacket").values()) {
                if (packet.get("userId").getAsString().equals(r.user()) && packet.get("rpStatus").getAsInt() != 0) {
                    List<JsonObject> grabs = grabs(api, packet);
                    long got = 0;
                    for (JsonObject grab : grabs) {
                        got += grab.get("amount").getAsLong();
                    }
                    JsonObject item = new JsonObject();
                    item.add("channelName", ChannelRoutes.channel(api, packet.get("channelId").getAsString()).get("channelName"));
                    item.addProperty("totalAmount", WalletRoutes.yuan(packet.get("totalAmount").getAsLong()));
                    item.add("totalNum", packet.get("totalNum"));
                    item.addProperty("receiveAmount", WalletRoutes.yuan(got));
                    item.addProperty("receiveNum", grabs.size());
                    item.add("rpType", packet.get("arFlag"));
                    // The list reads the time in milliseconds.
                    item.addProperty("sendTime", packet.get("publishTime").getAsString());
                    sent.add(item);
                }
            }
            sent.sort((a, b) -> Long.compare(b.get("sendTime").getAsLong(), a.get("sendTime").getAsLong()));
            return page(sent, r);
        });
        api.route("/redPacket/userReceiveDetail", r -> {
            List<JsonObject> got = new ArrayList<>();
            for (JsonObject grab : api.store("grab").values()) {
                if (grab.get("userId").getAsString().equals(r.user())) {
                    JsonObject packet = packet(api, grab.get("rpId").getAsString());
                    JsonObject sender = api.store("user").get(packet.get("userId").getAsString());
                    JsonObject item = new JsonObject();
                    item.add("channelName", ChannelRoutes.channel(api, packet.get("channelId").getAsString()).get("channelName"));
                    item.add("userId", packet.get("userId"));
                    item.add("nickName", sender.get("nickName"));
                    item.addProperty("userIcon", UserRoutes.mainIcon(sender));
                    item.addProperty("receiveAmount", WalletRoutes.yuan(grab.get("amount").getAsLong()));
                    item.add("receiveTime", grab.get("tradeTime"));
                    got.add(item);
                }
            }
            got.sort((a, b) -> b.get("receiveTime").getAsString().compareTo(a.get("receiveTime").getAsString()));
            return page(got, r);
        });
    }

    /**
     * A member puts out a red packet (remark 1 random shares, 2 equal ones; arFlag 1 ingots, 2 stars):
     * it waits for its order, whose code is returned, to be paid.
     */
    public static String send(ApiStandIn api, String userId, String channelId, String yuan, int count, String message,
                              String remark, int arFlag, String distributionType) {
        long total = WalletRoutes.fen(yuan);
        if (count < 1 || total < MIN_TOTAL * 100L || total < count * 100L) {
            throw new ApiError(ERR_AMOUNT);
        }
        JsonObject order = WalletRoutes.order(api, userId, 2, total);
        JsonObject packet = new JsonObject();
        String id = "RP" + System.nanoTime();
        packet.addProperty("sendRedPacketId", id);
        packet.addProperty("channelId", channelId);
        packet.addProperty("userId", userId);
        packet.add("orderCode", order.get("orderCode"));
        packet.addProperty("totalAmount", total);
        packet.addProperty("totalNum", count);
        packet.addProperty("arFlag", arFlag);
        packet.addProperty("remark", remark);
        packet.addProperty("description", message);
        packet.addProperty("distributionType", distributionType);
        packet.addProperty("rpStatus", 0);
        packet.addProperty("createTime", ActivityRoutes.now());
        api.store("redPacket").put(id, packet);
        order.addProperty("rpId", id);
        return order.get("orderCode").getAsString();
    }

    /** The packet's order is paid: its shares are drawn and its members may grab it. */
    static void publish(ApiStandIn api, String rpId) {
        JsonObject packet = packet(api, rpId);
        long total = packet.get("totalAmount").getAsLong();
        int count = packet.get("totalNum").getAsInt();
        List<Long> shares = new ArrayList<>();
        if ("1".equals(packet.get("remark").getAsString())) {
            // Each share one yuan, and what is left over spread at random.
            long[] cuts = new long[count + 1];
            long rest = total - count * 100L;
            for (int i = 1; i < count; i++) {
                cuts[i] = (long) (RANDOM.nextDouble() * (rest + 1));
            }
            cuts[count] = rest;
            Arrays.sort(cuts);
            for (int i = 1; i <= count; i++) {
                shares.add(100L + cuts[i] - cuts[i - 1]);
            }
        } else {
            for (int i = 0; i < count; i++) {
                shares.add(total / count + (i < total % count ? 1 : 0));
            }
        }
        Collections.shuffle(shares, RANDOM);
        JsonArray left = new JsonArray();
        shares.forEach(left::add);
        packet.add("shares", left);
        packet.addProperty("remainCount", count);
        packet.addProperty("rpStatus", 2);
        packet.addProperty("startTime", ActivityRoutes.now());
        packet.addProperty("publishTime", System.currentTimeMillis());
        JsonObject sender = api.store("user").get(packet.get("userId").getAsString());
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("fromUserId", packet.get("userId").getAsString());
        notice.put("fromUserName", sender.get("nickName").getAsString());
        notice.put("fromUserIcon", UserRoutes.mainIcon(sender));
        notice.put("admins", "");
        notice.put("isSite", packet.get("distributionType").getAsString());
        notice.put("sendRedPacketId", rpId);
        notice.put("redDescription", packet.get("description").getAsString());
        notice.put("arFlag", packet.get("arFlag").getAsString());
        notice.put("needSignin", "1");
        notice.put("startTime", packet.get("startTime").getAsString());
        notifyRoom(api, packet.get("channelId").getAsString(), packet.get("description").getAsString(),
                "redpacketPublish", notice);
    }

    /** A member grabs a share of the packet (as his app's grab does); returns what he got. */
    public static JsonObject grab(ApiStandIn api, String userId, String rpId) {
        JsonObject packet = packet(api, rpId);
        ChannelRoutes.joined(ChannelRoutes.channel(api, packet.get("channelId").getAsString()), userId);
        String key = packet.get("sendRedPacketId").getAsString() + ":" + userId;
        synchronized (packet) {
            if (api.store("grab").containsKey(key)) {
                throw new ApiError(ERR_GRABBED);
            }
            JsonArray shares = packet.getAsJsonArray("shares");
            if (packet.get("rpStatus").getAsInt() != 2 || shares.size() == 0) {
                throw new ApiError(ERR_GRABBED_OUT);
            }
            long amount = shares.remove(0).getAsLong();
            packet.addProperty("remainCount", shares.size());
            if (shares.size() == 0) {
                packet.addProperty("rpStatus", 3);
                Map<String, String> notice = new LinkedHashMap<>();
                notice.put("sendRedPacketId", packet.get("sendRedPacketId").getAsString());
                notifyRoom(api, packet.get("channelId").getAsString(), "", "redpacketGrabUp", notice);
            }
            JsonObject grab = new JsonObject();
            grab.addProperty("rpId", packet.get("sendRedPacketId").getAsString());
            grab.addProperty("userId", userId);
            grab.addProperty("amount", amount);
            grab.addProperty("tradeTime", ActivityRoutes.now());
            grab.addProperty("order", api.store("grab").size());
            api.store("grab").put(key, grab);
            JsonObject account = WalletRoutes.account(api, userId);
            account.addProperty("balance", account.get("balance").getAsLong() + amount);
            JsonObject data = new JsonObject();
            data.addProperty("tradeAmount", WalletRoutes.yuan(amount));
            data.addProperty("rpStatus", 2);
            return data;
        }
    }

    /** Who grabbed the packet and what, in the order they grabbed; the luckiest is marked once all is grabbed. */
    private static Object detail(ApiStandIn api, ApiStandIn.Request r) {
        JsonObject packet = packet(api, r.str("rpId"));
        JsonObject sender = api.store("user").get(packet.get("userId").getAsString());
        List<JsonObject> grabs = grabs(api, packet);
        long got = 0;
        JsonObject luckiest = null;
        for (JsonObject grab : grabs) {
            got += grab.get("amount").getAsLong();
            if (luckiest == null || grab.get("amount").getAsLong() > luckiest.get("amount").getAsLong()) {
                luckiest = grab;
            }
        }
        boolean all = packet.get("rpStatus").getAsInt() == 3;
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject grab : grabs) {
            JsonObject user = api.store("user").get(grab.get("userId").getAsString());
            JsonObject record = new JsonObject();
            record.add("userId", grab.get("userId"));
            record.add("userName", user.get("nickName"));
            String icon = UserRoutes.mainIcon(user);
            record.addProperty("userIcon", icon == null ? "" : icon);
            record.add("tradeTime", grab.get("tradeTime"));
            record.addProperty("luckyFlag", all && "1".equals(packet.get("remark").getAsString()) && grab == luckiest ? "1" : "0");
            record.addProperty("remark", "");
            record.addProperty("tradeAmount", Double.parseDouble(WalletRoutes.yuan(grab.get("amount").getAsLong())));
            records.add(record);
        }
        JsonObject page = page(records, r);
        int size = Integer.parseInt(r.str("pageSize"));
        page.addProperty("totalPage", (records.size() + size - 1) / size);
        page.addProperty("totalNum", records.size());
        JsonObject data = new JsonObject();
        data.add("userId", packet.get("userId"));
        data.add("sendPeopleName", sender.get("nickName"));
        String icon = UserRoutes.mainIcon(sender);
        data.addProperty("sendPeopleIcon", icon == null ? "" : icon);
        data.addProperty("statusDesc", "已领取" + grabs.size() + "/" + packet.get("totalNum").getAsInt() + "个，共"
                + WalletRoutes.yuan(got) + "/" + WalletRoutes.yuan(packet.get("totalAmount").getAsLong()) + "元");
        data.add("rpGrabDetailDtoPageInfo", page);
        return data;
    }

    /**
     * The server's notice of this type in the channel's room (the app's wire format: msgType and
     * notify elements); fields are the notify element's children besides those every notice has.
     */
    private static void notifyRoom(ApiStandIn api, String channelId, String body, String notifyType, Map<String, String> fields) {
        Map<String, String> notify = new LinkedHashMap<>();
        notify.put("notifyType", notifyType);
        notify.put("channelId", channelId);
        notify.put("channelName", ChannelRoutes.channel(api, channelId).get("channelName").getAsString());
        notify.put("channelType", "2");
        notify.put("sendTime", String.valueOf(System.currentTimeMillis()));
        notify.putAll(fields);
        StringBuilder xml = new StringBuilder("<message type=\"groupchat\" id=\"" + UUID.randomUUID() + "\"><body>")
                .append(escape(body)).append("</body><msgType><msgType>notify</msgType></msgType><notify>");
        notify.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value))
                .append("</").append(name).append('>'));
        ChatServer.notifyRoom(api.chatService(), channelId, xml.append("</notify></message>").toString());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JsonObject packet(ApiStandIn api, String rpId) {
        JsonObject packet = rpId == null ? null : api.store("redPacket").get(rpId);
        if (packet == null) {
            throw new ApiError(ERR_NO_PACKET);
        }
        return packet;
    }

    /** The grabs of a packet, in the order they were made. */
    static List<JsonObject> grabs(ApiStandIn api, JsonObject packet) {
        List<JsonObject> grabs = new ArrayList<>();
        for (JsonObject grab : api.store("grab").values()) {
            if (grab.get("rpId").getAsString().equals(packet.get("sendRedPacketId").getAsString())) {
                grabs.add(grab);
            }
        }
        grabs.sort((a, b) -> a.get("order").getAsInt() - b.get("order").getAsInt());
        return grabs;
    }

    private static JsonObject page(List<JsonObject> all, ApiStandIn.Request r) {
        int size = Integer.parseInt(r.str("pageSize"));
        int from = Math.min(all.size(), (Integer.parseInt(r.str("pageNum")) - 1) * size);
        JsonArray list = new JsonArray();
        for (JsonElement item : all.subList(from, Math.min(all.size(), from + size))) {
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("lastPage", from + size >= all.size());
        data.addProperty("total", all.size());
        data.add("list", list);
        return data;
    }
}
