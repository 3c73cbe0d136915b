// Part of the API server stand-in (ApiStandIn, a server that can't be had here): the user's wallet (balance,
// pay password, withdrawals), orders and their payment, and a merchant channel's account.
package example.api;

import com.google.gson.JsonObject;

import example.api.ApiStandIn.ApiError;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The wallet routes. Amounts are kept in fen and told in yuan ("12.50") where the app reads yuan.
 * <pre>
 * store("account")  userId -&gt; { userId, balance (fen), payPassword, withdrawDay (yyyy-MM-dd of
 *                   the day's withdrawal: one a day) }
 * store("order")    orderCode -&gt; { orderCode, userId, orderType (1 recharge, 2 red packet,
 *                   3 a paid activity sign-up), amount (fen), payFlag (1 paid, 0 not yet), payType
 *                   (1 WeChat, 3 balance), rpId, activityId }
 * store("withdrawal") id -&gt; { userId, amount (fen), withDrawsTime }
 * store("channelAccount") channelId -&gt; { balance, activityTotalAmt, zwwTotalAmt, otherTotalAmt,
 *                   withdrawalsTotalAmt (fen), alipayNo, securityMobile }: a merchant channel's
 *                   income, which the server's settlement (its admin) books; a test seeds it.
 * </pre>
 * A withdrawal is between MIN and MAX yuan, once a day, within the day's allowance (DAILY). WeChat
 * answers nothing here: an order sent to WeChat stays unpaid until a test calls {@link #paid}.
 */
public final class WalletRoutes {

    public static final int MIN = 1;
    public static final int MAX = 200;
    public static final int DAILY = 500;

    /** The pay password given is not the user's. */
    public static final int ERR_PAY_PASSWORD = 10201;
    /** The withdrawal is outside the limits, or the day's one is made. */
    public static final int ERR_WITHDRAW = 10203;
    public static final int ERR_NO_ORDER = 10401;
    public static final int ERR_BALANCE = 10402;
    public static final int ERR_PAID = 10403;

    private WalletRoutes() {
    }

    static void install(ApiStandIn api) {
        api.route("/user/myAccount", r -> {
            JsonObject account = account(api, r.user());
            JsonObject data = new JsonObject();
            data.addProperty("userId", Integer.parseInt(r.user()));
            data.addProperty("amount", yuan(account.get("balance").getAsLong()));
            data.addProperty("minimumLimit", MIN);
            data.addProperty("maximumLimit", MAX);
            // wcToday: the day's withdrawal is still to be made; wcAmount: what it may be at most.
            boolean today = !today().equals(str(account, "withdrawDay"));
            data.addProperty("wcToday", today);
            data.addProperty("wcAmount", today ? DAILY : 0);
            return data;
        });
        // 1 ready to withdraw, 2 no pay password yet.
        api.route("/user/checkInfoIntegrity", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("checkResult", account(api, r.user()).has("payPassword") ? 1 : 2);
            return data;
        });
        api.route("/user/password/check", r -> {
            if (!api.store("user").get(r.user()).get("password").getAsString().equals(r.str("userPwd"))) {
                throw new ApiError(ApiStandIn.ERR_PASSWORD);
            }
            return null;
        });
        api.route("/user/payPassword/set", r -> {
            account(api, r.user()).addProperty("payPassword", r.str("accountPwd"));
            return null;
        });
        api.route("/user/payPassword/check", r -> {
            checkPayPassword(account(api, r.user()), r.str("accountPwd"));
            return null;
        });
        api.route("/user/payPassword/modify", r -> {
            account(api, r.user()).addProperty("payPassword", r.str("accountPwd"));
            return null;
        });
        api.route("/user/withdrawCash", r -> {
            JsonObject account = account(api, r.user());
            checkPayPassword(account, r.str("accountPwd"));
            long amount = fen(r.str("wcAmount"));
            if (amount < MIN * 100L || amount > Math.min(MAX, DAILY) * 100L || today().equals(str(account, "withdrawDay"))) {
                throw new ApiError(ERR_WITHDRAW);
            }
            if (amount > account.get("balance").getAsLong()) {
                throw new ApiError(ERR_BALANCE);
            }
            account.addProperty("balance", account.get("balance").getAsLong() - amount);
            account.addProperty("withdrawDay", today());
            JsonObject withdrawal = new JsonObject();
            withdrawal.addProperty("userId", r.user());
            withdrawal.addProperty("amount", amount);
            withdrawal.addProperty("withDrawsTime", ActivityRoutes.now());
            api.store("withdrawal").put(UUID.randomUUID().toString(), withdrawal);
            JsonObject data = new JsonObject();
            data.addProperty("withDrawsTime", ActivityRoutes.now());
            data.addProperty("completeTime", "");
            return data;
        });
        api.route("/order/recharge", r -> {
            JsonObject order = order(api, r.user(), 1, fen(r.str("amount")));
            JsonObject data = new JsonObject();
            data.addProperty("payFlag", 0);
            data.addProperty("orderCode", order.get("orderCode").getAsString());
            data.addProperty("orderPrice", yuan(order.get("amount").getAsLong()));
            return data;
        });
        api.route("/order/pay", r -> {
            JsonObject order = api.store("order").get(String.valueOf(r.str("orderCode")));
            if (order == null || !order.get("userId").getAsString().equals(r.user())) {
                throw new ApiError(ERR_NO_ORDER);
            }
            if (order.get("payFlag").getAsInt() == 1) {
                throw new ApiError(ERR_PAID);
            }
            order.addProperty("payType", Integer.parseInt(r.str("type")));
            JsonObject data = new JsonObject();
            if ("3".equals(r.str("type"))) {
                JsonObject account = account(api, r.user());
                long amount = order.get("amount").getAsLong();
                if (order.get("orderType").getAsInt() == 1 || amount > account.get("balance").getAsLong()) {
                    throw new ApiError(ERR_BALANCE);
                }
                account.addProperty("balance", account.get("balance").getAsLong() - amount);
                settle(api, order);
                return data;
            }
            // A WeChat prepay order: the app hands it to WeChat, which tells the server when it is paid.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            data.addProperty("appid", "YOUR_WX_APP_ID");
            data.addProperty("partnerid", "1900000109");
            // WeChat Pay issues the prepay id from its unified order call; this stub makes it up
            // from the order code, and no request reaches WeChat.
            data.addProperty("prepayid", "wx" + order.get("orderCode").getAsString());
            data.addProperty("noncestr", nonce);
            data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("package", "Sign=WXPay");
            // In WeChat Pay the sign is an MD5 or HMAC-SHA256 digest of the sorted payment
            // parameters with the merchant's key; this stub sends the hex of a Java string hash of
            // the nonce and order code instead.
            data.addProperty("sign", Integer.toHexString((nonce + order.get("orderCode").getAsString()).hashCode()));
            return data;
        });
        api.route("/order/payStatus", r -> {
            JsonObject order = api.store("order").get(String.valueOf(r.str("orderCode")));
            if (order == null) {
                throw new ApiError(ERR_NO_ORDER);
            }
            JsonObject data = new JsonObject();
            data.addProperty("payFlag", order.get("payFlag").getAsInt());
            data.addProperty("orderCode", order.get("orderCode").getAsString());
            data.addProperty("orderType", order.get("orderType").getAsInt());
            return data;
        });
        channelAccountRoutes(api);
    }

    /**
     * WeChat's word that the order is paid (it has no WeChat here, so only a test gives it): the order
     * is paid and takes effect.
     */
    public static void paid(ApiStandIn api, String orderCode) {
        JsonObject order = api.store("order").get(orderCode);
        if (order.get("payFlag").getAsInt() != 1) {
            settle(api, order);
        }
    }

    /** A user's balance after recharges paid through WeChat (the test's word for WeChat), in yuan. */
    public static void recharged(ApiStandIn api, String userId, String yuan) {
        paid(api, order(api, userId, 1, fen(yuan)).get("orderCode").getAsString());
    }

    public static String balance(ApiStandIn api, String userId) {
        return yuan(account(api, userId).get("balance").getAsLong());
    }

    /** A new unpaid order of the user. */
    static JsonObject order(ApiStandIn api, String userId, int orderType, long fen) {
        JsonObject order = new JsonObject();
        String code = "OD" + System.nanoTime();
        order.addProperty("orderCode", code);
        order.addProperty("userId", userId);
        order.addProperty("orderType", orderType);
        order.addProperty("amount", fen);
        order.addProperty("payFlag", 0);
        api.store("order").put(code, order);
        return order;
    }

    private static void settle(ApiStandIn api, JsonObject order) {
        order.addProperty("payFlag", 1);
        if (order.get("orderType").getAsInt() == 1) {
            JsonObject account = account(api, order.get("userId").getAsString());
            account.addProperty("balance", account.get("balance").getAsLong() + order.get("amount").getAsLong());
        } else if (order.get("orderType").getAsInt() == 2) {
            RedPacketRoutes.publish(api, order.get("rpId").getAsString());
        } else if (order.get("orderType").getAsInt() == 3) {
            ActivityRoutes.signUp(api, order.get("activityId").getAsString(), order.get("userId").getAsString());
        }
    }

    static JsonObject account(ApiStandIn api, String userId) {
        return api.store("account").computeIfAbsent(userId, id -> {
            JsonObject account = new JsonObject();
            account.addProperty("userId", id);
            account.addProperty("balance", 0L);
            return account;
        });
    }

    private static void checkPayPassword(JsonObject account, String password) {
        if (!account.has("payPassword") || !account.get("payPassword").getAsString().equals(password)) {
            throw new ApiError(ERR_PAY_PASSWORD);
        }
    }

    /**
     * A merchant channel's account, for its super admin: what it earned, its Alipay account (set
     * with a code sent to the security mobile) and its withdrawals to it. A withdrawal is applied
     * for first (the app is told the charges and given a token for it); the charge is chargeRate
     * percent, at least chargeMinAmt, and is taken from the balance with the amount.
     */
    private static void channelAccountRoutes(ApiStandIn api) {
        api.route("/channel/account/info", r -> {
            JsonObject channel = ChannelRoutes.channel(api, r.str("channelId"));
            ChannelRoutes.manager(channel, r.user());
            JsonObject data = channelAccount(api, r.str("channelId")).deepCopy();
            data.addProperty("channelId", r.str("channelId"));
            data.add("channelName", channel.get("channelName"));
            return data;
        });
        api.route("/channel/account/bindAlipayNo", r -> {
            JsonObject account = superAdminAccount(api, r);
            JsonObject data = token(api, r.str("channelId"), "bind");
            data.add("securityMobile", account.get("securityMobile"));
            return data;
        });
        api.route("/channel/account/bindAlipayNo/confirm", r -> {
            JsonObject account = superAdminAccount(api, r);
            api.checkCode(str(account, "securityMobile"), r.str("smsCode"));
            useToken(api, r, "bind");
            account.addProperty("alipayNo", r.str("alipayNo"));
            return null;
        });
        api.route("/channel/account/withdrawalsApply", r -> {
            JsonObject account = superAdminAccount(api, r);
            JsonObject data = token(api, r.str("channelId"), "withdraw");
            data.add("alipayNo", account.get("alipayNo"));
            data.addProperty("totalAmt", account.get("balance").getAsInt());
            data.addProperty("chargeRate", CHARGE_RATE);
            data.addProperty("chargeMinAmt", CHARGE_MIN);
            data.addProperty("chargeLowAmt", CHARGE_MIN * 100 / CHARGE_RATE);
            return data;
        });
        api.route("/channel/account/withdrawals", r -> {
            JsonObject account = superAdminAccount(api, r);
            useToken(api, r, "withdraw");
            int amount = Integer.parseInt(r.str("withdrawalsAmt"));
            int charge = Math.max(CHARGE_MIN, amount * CHARGE_RATE / 100);
            if (amount <= 0 || amount + charge > account.get("balance").getAsInt() || !account.has("alipayNo")) {
                throw new ApiError(ERR_WITHDRAW);
            }
            account.addProperty("balance", account.get("balance").getAsInt() - amount - charge);
            account.addProperty("withdrawalsTotalAmt", account.get("withdrawalsTotalAmt").getAsInt() + amount);
            return null;
        });
    }

    public static final int CHARGE_RATE = 1;
    public static final int CHARGE_MIN = 200;

    /** The channel's account, opened empty; its security mobile is the channel's telephone at first. */
    public static JsonObject channelAccount(ApiStandIn api, String channelId) {
        return api.store("channelAccount").computeIfAbsent(channelId, id -> {
            JsonObject account = new JsonObject();
            for (String name : new String[]{"balance", "activityTotalAmt", "zwwTotalAmt", "otherTotalAmt", "withdrawalsTotalAmt",
                    "frozenBalance"}) {
                account.addProperty(name, 0);
            }
            JsonObject channel = api.store("channel").get(id);
            if (channel != null && channel.has("chTelphone") && !channel.get("chTelphone").getAsString().isEmpty()) {
                account.add("securityMobile", channel.get("chTelphone"));
            }
            return account;
        });
    }

    private static JsonObject superAdminAccount(ApiStandIn api, ApiStandIn.Request r) {
        JsonObject member = ChannelRoutes.joined(ChannelRoutes.channel(api, r.str("channelId")), r.user());
        if (member.get("roleType").getAsInt() != ChannelRoutes.ROLE_SUPER_ADMIN) {
            throw new ApiError(ChannelRoutes.ERR_NOT_MANAGER);
        }
        return channelAccount(api, r.str("channelId"));
    }

    /** A one-use token and code for a step on the channel's account. */
    static JsonObject token(ApiStandIn api, String channelId, String step) {
        JsonObject token = new JsonObject();
        token.addProperty("token", UUID.randomUUID().toString());
        token.addProperty("code", step + ":" + channelId);
        api.store("accountToken").put(token.get("token").getAsString(), token.deepCopy());
        return token;
    }

    static void useToken(ApiStandIn api, ApiStandIn.Request r, String step) {
        JsonObject token = api.store("accountToken").remove(String.valueOf(r.str("token")));
        if (token == null || !token.get("code").getAsString().equals(r.str("code"))
                || !(step + ":" + r.str("channelId")).equals(r.str("code"))) {
            throw new ApiError(ApiStandIn.ERR_CODE);
        }
    }

    static long fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).longValueExact();
    }

    static String yuan(long fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    private static String str(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
