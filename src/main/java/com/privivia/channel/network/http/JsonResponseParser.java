/*
 * Turns one reply string into one listener call. Both overloads end in the Type version. It parses
 * the envelope and routes any failure through ErrorCodeHandler. It calls onSuccess only after
 * decoding has finished without error.
 */
package com.privivia.channel.network.http;

import com.google.gson.Gson;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.utils.AppUtils;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Reads the server envelope {success, errorCode, data}. On success the listener gets data parsed
 * with Gson into the class or type, or data's raw JSON string when none is given. On failure the
 * errorCode goes to ErrorCodeHandler (a missing code or an unreadable reply counts as -1, the
 * server-exception toast) and the listener gets what the handler hands back.
 */
public class JsonResponseParser {
  public static void parseResponse(String url, String response, ResponseListener listener, Class<?> clazz) {
    // Widening the Class to a Type picks the other overload, so a null class also yields the raw
    // data string.
    parseResponse(url, response, listener, (Type) clazz);
  }

  public static void parseResponse(String url, String response, ResponseListener listener, Type type) {
    Object data;
    try {
      JSONObject json = new JSONObject(response);
      // A reply with no success field defaults to false and is treated as a failure.
      if (!json.optBoolean("success", false)) {
        String code = json.optString("errorCode");
        // For example, errorCode "10039" gives 10039. A non-numeric code throws and lands in the
        // catch below, which reports -1 with the whole response instead of data.
        int errorCode = AppUtils.isEmptyString(code) ? -1 : Integer.parseInt(code);
        listener.onFailure(ErrorCodeHandler.getInstance().handleErrorCode(json.optString("data"), errorCode));
        return;
      }
      String dataJson = json.optString("data");
      // optString gives "" when data is absent, and Gson returns null for empty input, so
      // onSuccess then receives null.
      data = type == null ? dataJson : new Gson().fromJson(dataJson, type);
    } catch (Exception e) {
      FileLogger.getInstance().logException(e, url);
      listener.onFailure(ErrorCodeHandler.getInstance().handleErrorCode(response, -1));
      return;
    }
    // Called outside the try, so an exception thrown inside onSuccess propagates to the caller
    // instead of becoming a failure.
    listener.onSuccess(data);
  }
}
