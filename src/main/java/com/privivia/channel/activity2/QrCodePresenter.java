/*
 * Fetches a QR code for a channel as soon as the presenter is built and hands the code and its
 * validity time to the callback. The channel id and the choice of endpoint come from the
 * callback's getParam. The handler must therefore answer codes -1 and -2 by the time the
 * background step runs. A result is reported as request type 2 and a failure as 3. destroy() flags
 * the task before the base teardown.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodePresenter extends ChannelPresenter {
    private QrCodeTask qrTask;

    public QrCodePresenter(Context context) {
        super(context);
        // Loading starts inside the constructor, so the callback is queried right after
        // construction.
        loadQrCode();
    }

    public void loadQrCode() {
        qrTask = new QrCodeTask();
        qrTask.execute();
    }

    @Override
    public void destroy() {
        if (qrTask != null) {
            qrTask.cancelTask();
        }
        super.destroy();
    }

    class QrCodeTask extends AsyncTask<Void, Void, String[]> {
        private boolean cancelled;

        @Override
        protected String[] doInBackground(Void... params) {
            return fetchQrCode(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            showQrCode(result);
        }

        protected String[] fetchQrCode(Void... params) {
            HashMap<String, String> map = new HashMap<>();
            // -1 supplies the channel id, -2 selects the sign-in code endpoint
            String value = (String) callback.getParam(-1);
            map.put("channelId", value);
            // The cast unboxes the returned object, so getParam(-2) must return a non-null
            // Boolean.
            boolean isChannel = (boolean) callback.getParam(-2);
            String json = JsonHttpClient.postStringMap(map, isChannel ? "https://api.host.example/open/signInCode" : "https://api.host.example/channel/genQRCode");
            // Checked after the request returns, so a cancelled task skips parsing, toasts and
            // error handling.
            if (cancelled) {
                return null;
            } else {
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.optBoolean("success", false)) {
                        object = object.optJSONObject("data");
                        if (object != null) {
                            String[] values = new String[2];
                            String code = object.optString("qrCode");
                            // Accepts either key spelling. If "qrCode" is absent or empty,
                            // "qrcode" is read instead, and an empty string remains when both are
                            // missing.
                            if (AppUtils.isEmptyString(code)) {
                                code = object.optString("qrcode");
                            }
                            // Index 0 holds the code and index 1 the validTime text, which is
                            // empty when absent.
                            values[0] = code;
                            values[1] = object.optString("validTime");
                            return values;
                        }
                    } else {
                        // Routes the error to a toast or to error-code handling, then returns
                        // null, which is reported as type 3.
                        handleServerError(object, R.string.toast_get_list_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                }
                return null;
            }
        }

        protected void showQrCode(String[] result) {
            if (!destroyed && !cancelled) {
                if (result != null) {
                    callback.onResult(result, 2);
                } else {
                    callback.onResult(null, 3);
                }
            }
        }

        public void cancelTask() {
            cancelled = true;
        }
    }
}
