/*
 * Sends JSON POST requests and file downloads through OkHttpUtils and reports results to
 * HttpCallbacks listeners. A parameter map becomes a JSON object body. When an account is present,
 * its tokens and device details travel in a cookie header. Network errors are written to
 * FileLogger and passed to onFailure. Each response body goes to JsonResponseParser.parseResponse
 * together with the listener and the target Class or Type.
 */
package com.privivia.channel.network.http;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester implements HttpCallbacks {
  /**
   * Public entry points: postJson posts with a null class, postJsonClass parses into clazz, and
   * postJsonType parses into a generic Type such as a parameterized list.
   */
  public void postJsonClass(String url, Map<String, Object> params, Class<?> clazz, ResponseListener listener) {
    sendJsonClass(url, params, clazz, listener);
  }

  public void postJson(String url, Map<String, Object> params, ResponseListener listener) {
    postJsonClass(url, params, null, listener);
  }

  public void postJsonType(String url, Map<String, Object> params, Type type, ResponseListener listener) {
    sendJsonType(url, params, type, listener);
  }

  /**
   * 以 JSON 发送请求，响应按 clazz 解析
   */
  private void sendJsonClass(final String url, Map<String, Object> params, final Class<?> clazz, final ResponseListener listener) {
    // A null map sends an empty body. If JSONObject.put throws for some value, toJsonString
    // returns null, and that becomes the content.
    String json = params == null ? "" : toJsonString(params);
    PostStringBuilder builder = OkHttpUtils.postString().url(url).content(json).mediaType(MediaType.parse("application/json; charset=utf-8"));
    StringBuilder cookie = new StringBuilder();
    // Every part of the cookie comes from the account. With no account, the request goes out
    // without a cookie and the absence is logged.
    if (SApplication.getInstance().getAccount() != null) {
      // A missing access token is only logged. The request still proceeds, and
      // StringBuilder.append writes the literal text null for that value.
      if (SApplication.getInstance().getAccount().getAccessToken() == null) {
        FileLogger.getInstance().logException(new Exception("token为空"), url);
      }
      // For example, with token abc and refresh token xyz the header reads
      // CHANNEL_TOKEN=abc;refreshToken=xyz;terminalType=1;clientVersion=…;imei=…;userAgent=…;reqFrom=10,
      // with fields separated by semicolons and no spaces.
      cookie.append("CHANNEL_TOKEN=").append(SApplication.getInstance().getAccount().getAccessToken()).append(";refreshToken=").append(SApplication.getInstance().getAccount().getRefreshToken()).append(";terminalType=").append(1).append(";clientVersion=").append(SystemUtils.getVersionName()).append(";imei=").append(AppUtils.getDeviceId()).append(";userAgent=").append(SystemUtils.getDeviceModel()).append(";reqFrom=10");
      builder.addHeader("cookie", cookie.toString());
    } else {
      FileLogger.getInstance().logException(new Exception("AccountBean为空"), url);
    }
    builder.build().execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        // Failures are logged with the URL before the listener sees them, so the file log keeps
        // them even when the caller ignores them.
        FileLogger.getInstance().logException(e, url);
        listener.onFailure(e);
      }

      @Override
      public void onResponse(String response, int id) {
          // The raw body, URL, listener and clazz go to JsonResponseParser.parseResponse, so which
          // listener method runs on a response is decided there.
          JsonResponseParser.parseResponse(url, response, listener, clazz);
      }
    });
  }

  /**
   * 以 JSON 发送请求，响应按 type 解析
   */
  private void sendJsonType(final String url, Map<String, Object> params, Type type, final ResponseListener listener) {
    // Identical to sendJsonClass, except that type is passed to the parser instead of a Class.
    String json = params == null ? "" : toJsonString(params);
    PostStringBuilder builder = OkHttpUtils.postString().url(url).content(json).mediaType(MediaType.parse("application/json; charset=utf-8"));
    StringBuilder cookie = new StringBuilder();
    if (SApplication.getInstance().getAccount() != null) {
      if (SApplication.getInstance().getAccount().getAccessToken() == null) {
        FileLogger.getInstance().logException(new Exception("token为空"), url);
      }
      cookie.append("CHANNEL_TOKEN=").append(SApplication.getInstance().getAccount().getAccessToken()).append(";refreshToken=").append(SApplication.getInstance().getAccount().getRefreshToken()).append(";terminalType=").append(1).append(";clientVersion=").append(SystemUtils.getVersionName()).append(";imei=").append(AppUtils.getDeviceId()).append(";userAgent=").append(SystemUtils.getDeviceModel()).append(";reqFrom=10");
      builder.addHeader("cookie", cookie.toString());
    } else {
      FileLogger.getInstance().logException(new Exception("AccountBean为空"), url);
    }
    builder.build().execute(new StringCallback() {
      @Override
      public void onError(Call call, Exception e, int id) {
        FileLogger.getInstance().logException(e, url);
        listener.onFailure(e);
      }

      @Override
      public void onResponse(String response, int id) {
        JsonResponseParser.parseResponse(url, response, listener, type);
      }
    });
  }

  /**
   * Copies each map entry into a JSONObject and serializes it. A JSONException, for example from a
   * non-finite Double value, yields null.
   */
  private String toJsonString(Map<String, Object> params) {
    String json;
    JSONObject jsonObject = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        jsonObject.put(entry.getKey(), entry.getValue());
      }
      json = jsonObject.toString();
    } catch (JSONException e) {
      json = null;
    }
    return json;
  }

  /**
   * Downloads with a plain GET and no cookie header, saving to fileName inside localSaveDir.
   * FileCallBack does the writing; these overrides only forward its error, the finished file and
   * progress to listener, with super.inProgress running before the listener is told.
   */
  public void downloadFile(String url, String localSaveDir, String fileName, DownloadListener2 listener) {
    OkHttpUtils.get().url(url).build().execute(new FileCallBack(localSaveDir, fileName) {

      @Override
      public void onError(Call call, Exception e, int id) {
        listener.onFailure(e);
      }

      @Override
      public void onResponse(File response, int id) {
        listener.onSuccess(response);
      }

      @Override
      public void inProgress(float progress, long total, int id) {
        super.inProgress(progress, total, id);
        listener.onProgress(progress, total, id);
      }
    });
  }
}
