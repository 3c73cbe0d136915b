/*
 * Sends a map as a JSON body in a blocking POST and returns the reply text. Both public entry
 * points build a JSONObject and share post. post adds the session cookie only while an account is
 * signed in. It then runs the call synchronously on the shared OkHttp client, so it must not run
 * on the main thread.
 */
package com.privivia.channel.network.http;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Blocking JSON POSTs to full URLs through the app's one OkHttp client, with the session cookie that
 * HttpRequester sends. Returns the response body; callers run it off the main thread and read the
 * envelope themselves.
 */
public class JsonHttpClient {
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public static String postStringMap(Map<String, String> params, String url) {
    // A null map becomes an empty JSON object, so the body is "{}" instead of the call failing.
    return post(params == null ? new JSONObject() : new JSONObject(params), url);
  }

  public static String postObjectMap(Map<String, Object> params, String url) {
    return post(params == null ? new JSONObject() : new JSONObject(params), url);
  }

  /**
   * A failed request is logged and returns "", which callers' JSON parsing turns into their own
   * failure branch.
   */
  private static String post(JSONObject body, String url) {
    try {
      Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString()));
      // With no account no cookie is sent, because cookie() reads the account's tokens and would
      // fail on a null account.
      if (SApplication.getInstance().getAccount() != null) {
        builder.addHeader("cookie", cookie());
      }
      // execute() blocks until a response arrives and does not throw on an HTTP error status, so
      // an error page body reaches callers as text.
      return OkHttpUtils.getInstance().getOkHttpClient().newCall(builder.build()).execute().body().string();
    } catch (Exception e) {
      // Any exception is logged with the URL, including a network failure or a null body.
      FileLogger.getInstance().logException(e, url);
      return "";
    }
  }

  /**
   * Same cookie as HttpRequester: access and refresh tokens, terminalType 1, version, device id,
   * model and reqFrom 10.
   */
  static String cookie() {
    StringBuilder cookie = new StringBuilder();
    // Fields are joined by ';' with no spaces, and the token values are appended as they are, so a
    // null token appears as the text "null".
    cookie.append("CHANNEL_TOKEN=").append(SApplication.getInstance().getAccount().getAccessToken()).append(";refreshToken=").append(SApplication.getInstance().getAccount().getRefreshToken()).append(";terminalType=").append(1).append(";clientVersion=").append(SystemUtils.getVersionName()).append(";imei=").append(AppUtils.getDeviceId()).append(";userAgent=").append(SystemUtils.getDeviceModel()).append(";reqFrom=10");
    return cookie.toString();
  }
}
