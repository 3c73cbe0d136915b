/*
 * Maps each server operation to a path, a parameter map and the shape its data is decoded into,
 * then hands all three to one shared HttpRequester. Parameter maps come from alternating
 * name/value lists, from a caller's own map, or from a bean flattened through Gson. Lists inside a
 * request are sent as JSON arrays. The three private post overloads choose the decoding: a bean
 * class, a generic Type built with TypeToken for lists, or none, in which case the listener
 * receives the data field as a String.
 */
package com.privivia.channel.network.http;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.ActiviteBean_New;
import com.privivia.channel.bean.ActiviteDetailBean;
import com.privivia.channel.bean.ChannelAccountInfoBean;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.ChannelManageInfoBean;
import com.privivia.channel.bean.ChannelSummaryBean;
import com.privivia.channel.bean.ChannelVoucherConfigBean;
import com.privivia.channel.bean.ChannelpayBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.DynamicCircleListBean;
import com.privivia.channel.bean.GameInfoBean;
import com.privivia.channel.bean.HomeGameLobbyBean;
import com.privivia.channel.bean.ImageIconBean;
import com.privivia.channel.bean.LifeCircleFragmentHeaderBean;
import com.privivia.channel.bean.OrderPayBean;
import com.privivia.channel.bean.PayStatusBean;
import com.privivia.channel.bean.PersonDetailBean;
import com.privivia.channel.bean.PrizeBean;
import com.privivia.channel.bean.QiniuTokenBean;
import com.privivia.channel.bean.QueryAccountTaskBean;
import com.privivia.channel.bean.SetCashAccountBean;
import com.privivia.channel.bean.SignInBean;
import com.privivia.channel.bean.SignInSuccessBean;
import com.privivia.channel.bean.SignTicketInfoBean;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.TP_MemberListBean;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.bean.TP_SameChannelListBean;
import com.privivia.channel.bean.UserSummaryInfoBean;
import com.privivia.channel.bean.WithdrawalsApplyBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.bean.XC_SmallTownStoryListBean;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.ui.red.model.RedPacketRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server calls. Each posts JSON to its path on the API host through HttpRequester; the
 * listener gets the envelope's data as the named bean (or list of beans), or as its raw JSON string
 * where the caller reads the fields itself.
 */
public class PindaoApi {
  /**
   * Every path below starts with '/' and is appended to this host as it is, with no query string.
   */
  private static final String HOST = "https://api.service.example";
  /**
   * One requester serves every call here, so whatever state it holds is shared by all of them.
   */
  private static final HttpRequester requester = new HttpRequester();

  /**
   * Used when data is a single object, and the class drives the decoding.
   */
  private static void post(String path, Map<String, Object> params, Class<?> clazz, ResponseListener listener) {
    requester.postJsonClass(HOST + path, params, clazz, listener);
  }

  /**
   * Used for generic results such as an ArrayList of beans, whose element type a Class cannot
   * carry.
   */
  private static void post(String path, Map<String, Object> params, Type type, ResponseListener listener) {
    requester.postJsonType(HOST + path, params, type, listener);
  }

  /** Data is handed on as its raw JSON string. */
  private static void post(String path, Map<String, Object> params, ResponseListener listener) {
    requester.postJson(HOST + path, params, listener);
  }

  /** Alternating names and values. */
  private static Map<String, Object> params(Object... keyValues) {
    // A HashMap, so the map keeps no record of the order in which the names were given.
    Map<String, Object> params = new HashMap<String, Object>();
    // Names must be Strings at even positions. An odd-length list throws
    // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. A repeated
    // name keeps its last value. For example, params("pageNum", 1, "userId", "u") yields
    // {pageNum=1, userId=u}, with the int boxed as an Integer.
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put((String) keyValues[i], keyValues[i + 1]);
    }
    return params;
  }

  /** A bean's fields, under the names Gson gives them, as request parameters. */
  private static Map<String, Object> beanParams(Object bean) {
    Map<String, Object> params = new HashMap<String, Object>();
    try {
      // Gson leaves out null fields by default, so unset bean fields are absent from the request
      // instead of being sent as null. Nested objects and lists arrive here as JSONObject and
      // JSONArray values.
      JSONObject json = new JSONObject(new Gson().toJson(bean));
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        params.put(key, json.get(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  private static JSONArray jsonArray(Object list) {
    try {
      // Going through Gson gives array elements the same field names beanParams produces for a
      // single bean.
      return new JSONArray(new Gson().toJson(list));
    } catch (JSONException e) {
      e.printStackTrace();
      // A null list, serialized as "null", or a non-list object, serialized as "{...}", ends here
      // and sends an empty array instead.
      return new JSONArray();
    }
  }

  // ---------- account, login ----------

  public static void logIn(String account, String password, ResponseListener listener) {
    // data is decoded into AccountBean, the same type weixinLogin and refreshUserToken return.
    post("/user/login", params("account", account, "password", password), AccountBean.class, listener);
  }

  public static void weixinLogin(String phone, ResponseListener listener) {
    // Sends only the phone number, with no password.
    post("/user/weixinLogin", params("phone", phone), AccountBean.class, listener);
  }

  /** The refresh token goes in the cookie. */
  public static void refreshUserToken(ResponseListener listener) {
    post("/user/refreshToken", params(), AccountBean.class, listener);
  }

  public static void logout(ResponseListener listener) {
    // Sends an empty parameter map, and the listener gets data as a raw String.
    post("/user/logout", params(), listener);
  }

  public static void checkPassword(String userPwd, ResponseListener listener) {
    post("/user/password/check", params("userPwd", userPwd), listener);
  }

  public static void setPayPassword(String accountPwd, ResponseListener listener) {
    // The set, check and modify pay-password calls send the same single parameter name and differ
    // only in path.
    post("/user/payPassword/set", params("accountPwd", accountPwd), listener);
  }

  public static void checkPayPassword(String accountPwd, ResponseListener listener) {
    post("/user/payPassword/check", params("accountPwd", accountPwd), listener);
  }

  public static void modifyPayPassword(String accountPwd, ResponseListener listener) {
    post("/user/payPassword/modify", params("accountPwd", accountPwd), listener);
  }

  public static void sendSmsByCode(String phone, String type, ResponseListener listener) {
    // type is passed through unchecked; this class defines no values for it.
    post("/sms/send", params("phone", phone, "type", type), listener);
  }

  public static void checkVerifyCode(String phone, String code, ResponseListener listener) {
    // Checks the code only; resetPassword sends the code again together with the new password.
    post("/sms/check", params("phone", phone, "code", code), listener);
  }

  /** Sets a new login password for the phone, checked by the SMS code sent to it. */
  public static void resetPassword(String phone, String code, String password, ResponseListener listener) {
    post("/user/password/reset", params("phone", phone, "code", code, "password", password), listener);
  }

  /** Completes the personal data the server asked for (10039) before the first login. */
  public static void completeUserInfo(String userId, String nickName, ResponseListener listener) {
    // userId is sent explicitly in the body together with the nickname.
    post("/user/info/complete", params("userId", userId, "nickName", nickName), listener);
  }

  // ---------- user ----------

  public static void getUserDetail(Map<String, Object> params, ResponseListener listener) {
    // The caller builds the whole parameter map, which is passed on unchanged and decoded into
    // PersonDetailBean.
    post("/user/detail", params, PersonDetailBean.class, listener);
  }

  public static void getUserSummary(ResponseListener listener) {
    // Takes no parameters, and data is decoded into UserSummaryInfoBean.
    post("/user/summary", params(), UserSummaryInfoBean.class, listener);
  }

  public static void getUserChannelList(int pageNum, int pageSize, String userId, ResponseListener listener) {
    // A paged list returned as a raw String, with pageNum and pageSize sent as Integer values.
    post("/userChannelList", params("pageNum", pageNum, "pageSize", pageSize, "userId", userId), listener);
  }

  public static void getUserDynamicList(int pageNum, int pageSize, String userId, ResponseListener listener) {
    // Uses the same paging and userId keys as getUserChannelList and is also returned raw.
    post("/userDynamicList", params("pageNum", pageNum, "pageSize", pageSize, "userId", userId), listener);
  }

  public static void modifyUserCity(String provinceName, String cityName, String areaName, ResponseListener listener) {
    post("/user/city/modify", params("provinceName", provinceName, "cityName", cityName, "areaName", areaName), listener);
  }

  public static void setUserInfoOpen(int type, int value, ResponseListener listener) {
    // type and value are plain ints passed through, and this class gives them no meaning.
    post("/user/open/modify", params("type", type, "value", value), listener);
  }

  public static void uploadUserIcon(String userIcon, ResponseListener listener) {
    post("/user/icon/add", params("userIcon", userIcon), listener);
  }

  public static void uploadUserResource(Map<String, String> params, ResponseListener listener) {
    // Copies the String map into a new Object map because post takes Map<String, Object>. The
    // caller's map is left untouched, and a null map throws NullPointerException here.
    post("/user/resource/upload", new HashMap<String, Object>(params), listener);
  }

  public static void zhimaCertify(String name, String idCard, ResponseListener listener) {
    post("/user/zhimaCertify", params("name", name, "idCard", idCard), listener);
  }

  public static void queryUserTicketCount(ResponseListener listener) {
    // Takes no parameters, and the count comes back inside the raw data string.
    post("/user/ticketCount", params(), listener);
  }

  public static void getQiniuToken(ResponseListener listener) {
    // data is a list, decoded into an ArrayList of QiniuTokenBean through an anonymous TypeToken
    // subclass that keeps the element type at run time.
    post("/upload/qiniuToken", params(), new TypeToken<ArrayList<QiniuTokenBean>>() {
    }.getType(), listener);
  }

  // ---------- wallet, pay ----------

  public static void getMyAccount(ResponseListener listener) {
    // Takes no parameters, and data is decoded into QueryAccountTaskBean.
    post("/user/myAccount", params(), QueryAccountTaskBean.class, listener);
  }

  public static void recharge(String amount, String wifiIp, ResponseListener listener) {
    // amount is sent as a String, not a number, and the reply decodes into ChannelpayBean.
    post("/order/recharge", params("amount", amount, "wifiIp", wifiIp), ChannelpayBean.class, listener);
  }

  public static void payOrder(String type, String orderCode, ResponseListener listener) {
    // Decoded into OrderPayBean; orderCode is the same key that getPayStatus sends to poll the
    // order.
    post("/order/pay", params("type", type, "orderCode", orderCode), OrderPayBean.class, listener);
  }

  public static void getPayStatus(String orderCode, ResponseListener listener) {
    post("/order/payStatus", params("orderCode", orderCode), PayStatusBean.class, listener);
  }

  public static void queryChannelAccountInfo(String channelId, ResponseListener listener) {
    post("/channel/account/info", params("channelId", channelId), ChannelAccountInfoBean.class, listener);
  }

  public static void goChannelWithdrawalsApply(String channelId, ResponseListener listener) {
    // First step of a withdrawal, whose WithdrawalsApplyBean reply precedes channelWithdrawals.
    post("/channel/account/withdrawalsApply", params("channelId", channelId), WithdrawalsApplyBean.class, listener);
  }

  public static void goBindChannelAlipayNo(String channelId, ResponseListener listener) {
    post("/channel/account/bindAlipayNo", params("channelId", channelId), SetCashAccountBean.class, listener);
  }

  /** Token and code come from goBindChannelAlipayNo; smsCode was sent to the security mobile. */
  public static void bindChannelAlipayNo(String channelId, String token, String code, String smsCode, String alipayNo, ResponseListener listener) {
    post("/channel/account/bindAlipayNo/confirm", params("channelId", channelId, "token", token, "code", code, "smsCode", smsCode, "alipayNo", alipayNo), listener);
  }

  /** Token and code come from goChannelWithdrawalsApply; the amount is in fen. */
  public static void channelWithdrawals(String channelId, String token, String code, int withdrawalsAmt, ResponseListener listener) {
    // withdrawalsAmt is sent as an Integer; for example, 1500 fen is 15 yuan.
    post("/channel/account/withdrawals", params("channelId", channelId, "token", token, "code", code, "withdrawalsAmt", withdrawalsAmt), listener);
  }

  public static void recheckRebindChannelSecurityMobile(String channelId, String token, String code, String smsCode, ResponseListener listener) {
    // Decodes into the same SetCashAccountBean type as goBindChannelAlipayNo.
    // rebindChannelSecurityMobile takes the same channelId, token, code and smsCode plus the new
    // phone.
    post("/channel/securityMobile/recheck", params("channelId", channelId, "token", token, "code", code, "smsCode", smsCode), SetCashAccountBean.class, listener);
  }

  public static void rebindChannelSecurityMobile(String channelId, String token, String code, String smsCode, String phone, ResponseListener listener) {
    post("/channel/securityMobile/rebind", params("channelId", channelId, "token", token, "code", code, "smsCode", smsCode, "phone", phone), listener);
  }

  public static void queryBizLicenseInfo(String channelId, ResponseListener listener) {
    // Takes only the channel id, and the license data comes back as a raw String.
    post("/channel/bizLicense/query", params("channelId", channelId), listener);
  }

  public static void updateBizLicenseInfo(String channelId, String entBizLicenseImg, ResponseListener listener) {
    // entBizLicenseImg is a String image reference passed through unchanged.
    post("/channel/bizLicense/modify", params("channelId", channelId, "entBizLicenseImg", entBizLicenseImg), listener);
  }

  // ---------- channel ----------

  public static void getChannelInfo(String channelId, ResponseListener listener) {
    // Decoded into a single ChannelDetailBean.
    post("/channel/getInfo", params("channelId", channelId), ChannelDetailBean.class, listener);
  }

  public static void queryChannelSummary(String channelId, ResponseListener listener) {
    post("/channel/summary", params("channelId", channelId), ChannelSummaryBean.class, listener);
  }

  public static void modifyChannelInfo(Map<String, Object> params, ResponseListener listener) {
    // The caller-built map is sent unchanged, so whatever keys it holds go to the server.
    post("/channel/modify", params, listener);
  }

  public static void getChannelIcons(String channelId, ResponseListener listener) {
    // Returns a list of ImageIconBean. addChannelIcon and deleteChannelIcon identify an icon by
    // the same iconPath string.
    post("/channel/icon/list", params("channelId", channelId), new TypeToken<ArrayList<ImageIconBean>>() {
    }.getType(), listener);
  }

  public static void addChannelIcon(String channelId, String iconPath, ResponseListener listener) {
    post("/channel/icon/add", params("channelId", channelId, "iconPath", iconPath), listener);
  }

  public static void deleteChannelIcon(String channelId, String iconPath, ResponseListener listener) {
    post("/channel/icon/del", params("channelId", channelId, "iconPath", iconPath), listener);
  }

  public static void getAnnouncementForOne(ResponseListener listener) {
    // Takes no parameters, and the announcement arrives as a raw String.
    post("/announcement/forOne", params(), listener);
  }

  public static void deleteLocalMsg(String channelId, ResponseListener listener) {
    post("/channel/msg/del", params("channelId", channelId), listener);
  }

  public static void getChannelUserRole(String channelId, ResponseListener listener) {
    post("/channelUser/role/query", params("channelId", channelId), listener);
  }

  public static void joinTouristChannel(String channelId, ResponseListener listener) {
    post("/channelUser/tourist/join", params("channelId", channelId), listener);
  }

  public static void removeChannelUser(String removeUserId, String channelId, ResponseListener listener) {
    // This path sits at the root, not under /channelUser like the other membership calls.
    post("/removeChannelUser", params("removeUserId", removeUserId, "channelId", channelId), listener);
  }

  public static void getChannelAdmins(String channelId, ResponseListener listener) {
    // Decoded into an ArrayList of ChannelManageInfoBean.
    post("/channelUser/managerList", params("channelId", channelId), new TypeToken<ArrayList<ChannelManageInfoBean>>() {
    }.getType(), listener);
  }

  public static void transferSuperAdmin(String channelId, String userId, ResponseListener listener) {
    post("/channelUser/superAdmin/transfer", params("channelId", channelId, "userId", userId), listener);
  }

  public static void queryNotShieldChannels(ResponseListener listener) {
    // Takes no parameters and decodes into an ArrayList of LifeCircleFragmentHeaderBean.
    post("/liveCircle/notShieldChannels", params(), new TypeToken<ArrayList<LifeCircleFragmentHeaderBean>>() {
    }.getType(), listener);
  }

  public static void doShieldChannel(String channelId, String livecircleShield, ResponseListener listener) {
    // livecircleShield is a String flag passed through unchanged.
    post("/liveCircle/shield", params("channelId", channelId, "livecircleShield", livecircleShield), listener);
  }

  // ---------- dynamics ----------

  public static void getDynamicList(int pageNum, int pageSize, String channelId, int type, ResponseListener listener) {
    // type is an int filter sent as given, the paging keys match the other list calls, and the
    // reply decodes into DynamicCircleListBean.
    post("/channelDynamicList", params("pageNum", pageNum, "pageSize", pageSize, "channelId", channelId, "type", type), DynamicCircleListBean.class, listener);
  }

  public static void getDynamicDetail(String dynamicId, String channelId, ResponseListener listener) {
    // Decoded into a single DynamicCircleBean.
    post("/detailChannelDynamic", params("dynamicId", dynamicId, "channelId", channelId), DynamicCircleBean.class, listener);
  }

  public static void createDynamicMessage(DynamicCircleBean bean, JSONArray files, ResponseListener listener) {
    // Only channelId, messageId, dynamicType and content are read from the bean. files goes in as
    // the given JSONArray, and the reply decodes into DynamicCircleListBean, not a single bean.
    post("/createDynamic", params("channelId", bean.getChannelId(), "messageId", bean.getMessageId(), "dynamicType", bean.getDynamicType(), "content", bean.getContent(), "files", files), DynamicCircleListBean.class, listener);
  }

  public static void removeDynamic(String dynamicId, ResponseListener listener) {
    post("/removeDynamic", params("dynamicId", dynamicId), listener);
  }

  public static void dissolveChannelByDeletingDynamic(String channelId, String dynamicId, ResponseListener listener) {
    // Sends both ids to its own path, whereas removeDynamic sends only dynamicId.
    post("/removeDynamic/dissolveChannel", params("channelId", channelId, "dynamicId", dynamicId), listener);
  }

  public static void praiseDynamic(String dynamicId, String channelId, ResponseListener listener) {
    post("/praiseDynamic", params("dynamicId", dynamicId, "channelId", channelId), listener);
  }

  // ---------- activities, sign-in ----------

  public static void getActivityList(int listType, String channelId, int pageNum, int pageSize, ResponseListener listener) {
    // listType is an int sent unchanged, and the reply decodes into ActiviteBean_New.
    post("/channel/activity/list", params("listType", listType, "channelId", channelId, "pageNum", pageNum, "pageSize", pageSize), ActiviteBean_New.class, listener);
  }

  public static void getActivityDetail(String activityId, ResponseListener listener) {
    post("/channel/activity/detail", params("activityId", activityId), ActiviteDetailBean.class, listener);
  }

  public static void applyActivity(String activityId, ResponseListener listener) {
    post("/channel/activity/apply", params("activityId", activityId), listener);
  }

  public static void topActivity(String activityId, String activityType, ResponseListener listener) {
    // topActivity and cancelTopActivity send the same two keys to different paths.
    post("/channel/activity/top", params("activityId", activityId, "activityType", activityType), listener);
  }

  public static void cancelTopActivity(String activityId, String activityType, ResponseListener listener) {
    post("/channel/activity/cancelTop", params("activityId", activityId, "activityType", activityType), listener);
  }

  public static void verifyActivity(String activityId, int status, ResponseListener listener) {
    // status is an int passed through with no check here.
    post("/channel/activity/verify", params("activityId", activityId, "status", status), listener);
  }

  public static void userSignIn(String channelId, String qrToken, ResponseListener listener) {
    // qrToken is sent as given, and the reply decodes into SignInSuccessBean.
    post("/sign/userSignIn", params("channelId", channelId, "qrToken", qrToken), SignInSuccessBean.class, listener);
  }

  public static void getUserCurrSignInSummary(String channelId, ResponseListener listener) {
    post("/sign/userCurrSummary", params("channelId", channelId), SignInBean.class, listener);
  }

  public static void getUserSignInTicketInfo(String signId, ResponseListener listener) {
    // getUserSignInTicketInfo and getSignInPrizeInfo both decode into SignTicketInfoBean but use
    // different paths.
    post("/sign/userTicketInfo", params("signId", signId), SignTicketInfoBean.class, listener);
  }

  public static void getSignInPrizeInfo(String signId, ResponseListener listener) {
    post("/sign/prizeInfo", params("signId", signId), SignTicketInfoBean.class, listener);
  }

  // ---------- games, prizes, vouchers ----------

  public static void queryNearGame(ResponseListener listener) {
    // Takes no parameters and decodes into HomeGameLobbyBean.
    post("/game/nearList", params(), HomeGameLobbyBean.class, listener);
  }

  public static void joinChannelGame(String channelId, String gameId, String userId, ResponseListener listener) {
    // userId is sent in the body together with the channel and game ids.
    post("/game/join", params("channelId", channelId, "gameId", gameId, "userId", userId), listener);
  }

  public static void queryGameStatus(String gameId, ResponseListener listener) {
    post("/game/status", params("gameId", gameId), listener);
  }

  public static void getEndedGames(String channelId, int pageNum, int pageSize, ResponseListener listener) {
    // Ended games decode into ActiviteBean_New, the same type getActivityList uses.
    post("/game/endedList", params("channelId", channelId, "pageNum", pageNum, "pageSize", pageSize), ActiviteBean_New.class, listener);
  }

  public static void createGame(ResponseListener listener) {
    // Takes no parameters, and the reply data is a raw String.
    post("/game/create", params(), listener);
  }

  public static void getGameInfo(String channelId, String gameId, ResponseListener listener) {
    post("/game/info", params("channelId", channelId, "gameId", gameId), GameInfoBean.class, listener);
  }

  public static void saveGameConfig(GameInfoBean gameInfo, ResponseListener listener) {
    // Every non-null field of gameInfo goes out as a top-level parameter under its Gson name.
    post("/game/save", beanParams(gameInfo), listener);
  }

  public static void publishGame(String channelId, String gameId, ResponseListener listener) {
    // This overload sends ids only, while the bean-and-prizes publishGame below posts to a
    // different path.
    post("/game/publish", params("channelId", channelId, "gameId", gameId), listener);
  }

  public static void stopGame(String gameId, ResponseListener listener) {
    post("/game/stop", params("gameId", gameId), listener);
  }

  public static void getPrizeList(String channelId, String gameId, ResponseListener listener) {
    // Uses the same path as getGamePrizeList, with channelId added.
    post("/game/prize/list", params("channelId", channelId, "gameId", gameId), new TypeToken<ArrayList<PrizeBean>>() {
    }.getType(), listener);
  }

  public static void getGamePrizeList(String gameId, ResponseListener listener) {
    post("/game/prize/list", params("gameId", gameId), new TypeToken<ArrayList<PrizeBean>>() {
    }.getType(), listener);
  }

  public static void savePrize(PrizeBean prize, ResponseListener listener) {
    // The prize's fields are flattened by beanParams, so its null fields are left out.
    post("/game/prize/save", beanParams(prize), listener);
  }

  public static void deletePrize(String channelId, String prizeId, ResponseListener listener) {
    post("/game/prize/del", params("channelId", channelId, "prizeId", prizeId), listener);
  }

  public static void checkTemplate(String channelId, ResponseListener listener) {
    // Returns a raw String; saveTemplate and getGameTemplate work on the same GameInfoBean shape.
    post("/game/template/check", params("channelId", channelId), listener);
  }

  public static void saveTemplate(GameInfoBean gameInfo, ResponseListener listener) {
    post("/game/template/save", beanParams(gameInfo), listener);
  }

  public static void getGameTemplate(String channelId, String gameId, ResponseListener listener) {
    post("/game/template/detail", params("channelId", channelId, "gameId", gameId), GameInfoBean.class, listener);
  }

  public static void saveGameTemplate(GameInfoBean gameInfo, List<PrizeBean> prizes, ResponseListener listener) {
    Map<String, Object> params = beanParams(gameInfo);
    // Added after the bean fields, so this array replaces any prizes value the bean itself had. A
    // null list sends an empty array.
    params.put("prizes", jsonArray(prizes));
    post("/game/template/modify", params, listener);
  }

  public static void publishGame(GameInfoBean gameInfo, List<PrizeBean> prizes, ResponseListener listener) {
    Map<String, Object> params = beanParams(gameInfo);
    params.put("prizes", jsonArray(prizes));
    // Builds the same body as saveGameTemplate but posts it to the publish path.
    post("/game/template/publish", params, listener);
  }

  public static void deleteGameTemplate(String channelId, String gameId, ResponseListener listener) {
    post("/game/template/del", params("channelId", channelId, "gameId", gameId), listener);
  }

  public static void getVoucherConfig(String channelId, ResponseListener listener) {
    // Decoded into ChannelVoucherConfigBean, the same type startVoucher's reply uses.
    post("/voucher/config", params("channelId", channelId), ChannelVoucherConfigBean.class, listener);
  }

  public static void startVoucher(String channelId, String minMonetary, String amount, int termType, ResponseListener listener) {
    // minMonetary and amount are sent as Strings and termType as an int.
    post("/voucher/start", params("channelId", channelId, "minMonetary", minMonetary, "amount", amount, "termType", termType), ChannelVoucherConfigBean.class, listener);
  }

  public static void stopVoucher(int id, ResponseListener listener) {
    // The voucher is identified by an int id, not by the channel.
    post("/voucher/stop", params("id", id), listener);
  }

  // ---------- red packets ----------

  public static void havingProcessRedPacket(String channelId, ResponseListener listener) {
    // The reply data is a raw String.
    post("/redPacket/havingProcess", params("channelId", channelId), listener);
  }

  public static void sendRedPacket(RedPacketRequest request, ResponseListener listener) {
    // The whole request bean is flattened through beanParams, so its null fields are omitted.
    post("/redPacket/sendRedPacket", beanParams(request), listener);
  }

  // ---------- same topic (TP_) ----------

  public static void createSameTopic(String channelName, ResponseListener listener) {
    // Decoded into TP_ChannelBean, the same type joinSameTopic returns.
    post("/channel/addSameTopic", params("channelName", channelName), TP_ChannelBean.class, listener);
  }

  public static void joinSameTopic(int type, String channelId, ResponseListener listener) {
    post("/channel/joinSameTopic", params("type", type, "channelId", channelId), TP_ChannelBean.class, listener);
  }

  public static void exitSameTopic(String channelId, int joinType, ResponseListener listener) {
    // joinType is an int passed through as given.
    post("/channel/exitSameTopic", params("channelId", channelId, "joinType", joinType), listener);
  }

  public static void dissolveSameTopic(String channelId, ResponseListener listener) {
    post("/channel/dissolveSameTopic", params("channelId", channelId), listener);
  }

  public static void unfavoriteSameTopic(String channelId, ResponseListener listener) {
    post("/channel/unfavoriteSameTopic", params("channelId", channelId), listener);
  }

  public static void getCurrentSameTopic(ResponseListener listener) {
    // Takes no parameters and decodes into TP_SameChannelBean.
    post("/channel/currentSameTopic", params(), TP_SameChannelBean.class, listener);
  }

  public static void searchSameTopicList(int start, int pageSize, String keyword, ResponseListener listener) {
    // Pages with a start key, where the favorite and joined lists use pageNum.
    post("/channel/searchSameTopicList", params("start", start, "pageSize", pageSize, "keyword", keyword), TP_SameChannelListBean.class, listener);
  }

  public static void getFavoriteSameTopicList(int pageNum, int pageSize, ResponseListener listener) {
    // getFavoriteSameTopicList and getJoinedSameTopicList both decode into TP_SameChannelListBean,
    // as the search does.
    post("/channel/favoriteSameTopicList", params("pageNum", pageNum, "pageSize", pageSize), TP_SameChannelListBean.class, listener);
  }

  public static void getJoinedSameTopicList(int pageNum, int pageSize, ResponseListener listener) {
    post("/channel/joinedSameTopicList", params("pageNum", pageNum, "pageSize", pageSize), TP_SameChannelListBean.class, listener);
  }

  public static void getSameTopicUserList(String channelId, ResponseListener listener) {
    // Decoded into TP_MemberListBean, the same type getStoryChannelUserList uses.
    post("/channel/sameTopicUserList", params("channelId", channelId), TP_MemberListBean.class, listener);
  }

  // ---------- small-town story (XC_) ----------

  public static void checkStoryChannel(ResponseListener listener) {
    // Takes no parameters, and the result is a raw String.
    post("/story/check", params(), listener);
  }

  public static void addStory(String filePath, ResponseListener listener) {
    // filePath is a String sent as given.
    post("/story/add", params("filePath", filePath), listener);
  }

  public static void queryCityStoryList(double radius, LatLng latLng, ResponseListener listener) {
    // latLng must not be null. Its latitude and longitude go as the doubles locationLat and
    // locationLon, radius is sent as a double, and the reply decodes into
    // XC_SmallTownStoryListBean.
    post("/story/cityList", params("radius", radius, "locationLat", latLng.latitude, "locationLon", latLng.longitude), XC_SmallTownStoryListBean.class, listener);
  }

  public static void queryMyStoryChannels(ResponseListener listener) {
    // Decoded into an ArrayList of XC_SmallTownStoryBean, the same as queryNewlyStoryChannels.
    post("/story/myChannels", params(), new TypeToken<ArrayList<XC_SmallTownStoryBean>>() {
    }.getType(), listener);
  }

  public static void queryNewlyStoryChannels(ResponseListener listener) {
    post("/story/newlyChannels", params(), new TypeToken<ArrayList<XC_SmallTownStoryBean>>() {
    }.getType(), listener);
  }

  public static void joinStoryChannel(String channelId, ResponseListener listener) {
    // A join replies with a single XC_SmallTownStoryBean, not a list.
    post("/story/join", params("channelId", channelId), XC_SmallTownStoryBean.class, listener);
  }

  public static void getStoryChannelUserList(String channelId, ResponseListener listener) {
    post("/story/userList", params("channelId", channelId), TP_MemberListBean.class, listener);
  }
}
