/*
 * Runs one-shot channel operations for a screen: loading channel detail, querying the user's role,
 * cancelling attention, quitting as a tourist and exiting a channel. Each public method starts a
 * fresh AsyncTask. Its doInBackground posts a form request and reads the JSON envelope's "success"
 * flag, and its onPostExecute turns the outcome into an integer result code for the inherited
 * callback. Channel ids are read from callback.getParam, using key 101 for detail and -1 for role,
 * cancel and exit. Server-side failures go to handleServerError or ErrorCodeHandler, and parse
 * failures end in a toast or a null result.
 */
package com.privivia.channel.activity2;

import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.network.http.ErrorCodeHandler;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on ChannelPresenter, whose callback, destroyed flag and handleServerError are shared by
 * every inner task here.
 */
public class ChannelActionTask extends ChannelPresenter {

    public ChannelActionTask(BaseFragment fragment) {
        super(fragment);
    }

    public ChannelActionTask(BaseActivity activity) {
        super(activity);
    }

    public ChannelActionTask(BaseFragmentActivity activity) {
        super(activity);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void loadRole() {
        new RoleQueryTask().execute();
    }

    public void cancelAttention() {
        // Code 1 is reported synchronously, before the request thread starts, so listeners always
        // receive it ahead of the 107 or 109 outcome.
        callback.onResult(null, 1);
        new CancelAttentionTask().execute();
    }

    public void quitTourist() {
        new TouristQuitTask().execute();
    }

    public void exitChannel() {
        new ExitChannelTask().execute();
    }

    public void loadDetail() {
        new DetailTask().execute();
    }

    public class DetailTask extends AsyncTask<Void, Void, ChannelDetailBean> {

        private boolean cancelled;

        @Override
        protected ChannelDetailBean doInBackground(Void... voids) {
            return fetchDetail(voids);
        }

        @Override
        protected void onPostExecute(ChannelDetailBean channelDetailBean) {
            deliverDetail(channelDetailBean);
        }

        /**
         * Unlike the other tasks, this one takes the channel id from parameter key 101. On success
         * the "data" field is read as a string and deserialized by Gson into a ChannelDetailBean.
         * On failure the raw response and "errorCode" (0 when absent, per optInt) go to
         * ErrorCodeHandler. Any exception, including a null or non-JSON response, is caught here
         * and leaves the result null.
         */
        protected ChannelDetailBean fetchDetail(Void... voids) {
            ChannelDetailBean bean = null;
            String cid = (String) callback.getParam(101);
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("channelId", cid);
            String response = JsonHttpClient.postStringMap(paramsMap, "https://api.app.example/channel/getInfo");
            try {
                Gson gson = new Gson();
                JSONObject res = new JSONObject(response);
                if (res.optBoolean("success", false)) {
                    String data = res.optString("data");
                    bean = gson.fromJson(data, ChannelDetailBean.class);
                    return bean;
                } else {
                    ErrorCodeHandler.getInstance().handleErrorCode(response, res.optInt("errorCode"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bean;
        }

        /**
         * Nothing is delivered once the presenter is destroyed. A bean is reported with code 166,
         * and null (failure) with code 167.
         */
        protected void deliverDetail(ChannelDetailBean channelDetailBean) {
            if (!destroyed && !cancelled) {
                if (channelDetailBean != null) {
                    callback.onResult(channelDetailBean, 166);
                } else {
                    callback.onResult(channelDetailBean, 167);
                }
            }
        }
    }

    /**
     * Request to exit a channel.
     */
    class ExitChannelTask extends AsyncTask<Void, Void, Boolean> {

        private boolean cancelled;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return requestExit(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverExit(result);
        }

        /**
         * Returns TRUE on success and FALSE on a server failure or unparsable response. It returns
         * null only when cancelled is found set after the request has already returned, so the
         * response is then ignored.
         */
        protected Boolean requestExit(Void... voids) {
            String channelId = (String) callback.getParam(-1);
            HashMap<String, String> params = new HashMap<>();
            params.put("channelId", channelId);
            String json = JsonHttpClient.postStringMap(params, "https://api.app.example/exitChannel");
            Boolean result = null;
            if (!cancelled) {
                try {
                    JSONObject info = new JSONObject(json);
                    boolean success = info.optBoolean("success", false);
                    if (success) {
                        return true;
                    } else {
                        // Shares the quit-failure message with the tourist quit task.
                        handleServerError(info, R.string.toast_quit_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                }
                result = false;
            }
            return result;
        }

        protected void deliverExit(Boolean result) {
            // The cancelled check runs before result is unboxed, so the null that requestExit
            // returns when cancelled is never read.
            if (!destroyed && !cancelled) {
                // Success is reported as TRUE with code 110, and failure as null with code 109.
                if (result) {
                    callback.onResult(result, 110);
                } else {
                    callback.onResult(null, 109);
                }
            }
        }
    }

    /**
     * Deliver a cancel request to the server.
     */
    class CancelAttentionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stored during the background request so that deliverCancel, on the main thread, deletes
         * local data for the same channel id.
         */
        private String channelId;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return requestCancel(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverCancel(result);
        }

        /**
         * Returns true only for a success response and false for a server failure or a parse
         * error, so the result passed to deliverCancel is never null.
         */
        protected Boolean requestCancel(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            channelId = (String) callback.getParam(-1);
            params.put("channelId", channelId);
            String json = JsonHttpClient.postStringMap(params, "https://api.app.example/delAttentionChannel");
            // Parse response
            try {
                JSONObject info = new JSONObject(json);
                boolean success = info.optBoolean("success", false);
                if (success) {
                    return true;
                } else {
                    handleServerError(info, R.string.toast_cancel_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            return false;
        }

        /**
         * Unlike the detail and exit tasks, this one delivers without checking destroyed. On
         * success the channel's local data is deleted before three broadcasts go out: refresh
         * attention list, exit channel (carrying the current account id as "userId") and new
         * message. Code 107 is then reported. Failure reports null with code 109.
         */
        protected void deliverCancel(Boolean result) {
            if (result) {
                ChannelDatabase.getInstance().deleteChannelDataForUser(channelId);
                SApplication application = SApplication.getInstance();
                application.sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL"));
                application.sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL").putExtra("userId", SApplication.getInstance().getAccountId()));
                application.sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
                callback.onResult(result, 107);
            } else {
                callback.onResult(null, 109);
            }
        }
    }

    /**
     * Request to quit the channel as a tourist.
     */
    class TouristQuitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return requestQuit(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverQuit(result);
        }

        protected Boolean requestQuit(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            // The parameter map is empty, so no channel id is sent with this request.
            String response = JsonHttpClient.postStringMap(params,
                    "https://api.app.example/channelUser/tourist/quit");
            try {
                JSONObject result = new JSONObject(response);
                boolean success = result.optBoolean("success", false);
                if (success) {
                    return true;
                } else {
                    handleServerError(result, R.string.toast_quit_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            return false;
        }

        /**
         * Uses the same 107 and 109 codes as the cancel-attention task. It sends only the
         * refresh-attention broadcast, touches no local data and does not check destroyed.
         */
        protected void deliverQuit(Boolean result) {
            if (result) {
                SApplication application = SApplication.getInstance();
                application.sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL"));
                callback.onResult(result, 107);
            } else {
                callback.onResult(null, 109);
            }
        }
    }

    /**
     * Load role and silent flag of the logged-in user in a specific channel.
     */
    class RoleQueryTask extends AsyncTask<Void, Void, int[]> {
        @Override
        protected int[] doInBackground(Void... voids) {
            return fetchRole(voids);
        }

        @Override
        protected void onPostExecute(int[] integers) {
            deliverRole(integers);
        }

        /**
         * Returns a two-slot array holding roleType then silentFlag. Both slots stay 0 when
         * success is false or "data" is missing, because the array starts zeroed, and a missing
         * key also reads as 0 through optInt. On a JSON parse failure they become 4 and 1. For
         * example, a body that is not JSON yields {4, 1}, while {"success":false} yields {0, 0}.
         */
        protected int[] fetchRole(Void... voids) {
            int role[] = new int[2];
            String channelId = (String) callback.getParam(-1);
            HashMap<String, String> params = new HashMap<>();
            params.put("channelId", channelId);
            String res = JsonHttpClient.postStringMap(params, "https://api.app.example/channelUser/role/query");
            try {
                JSONObject result = new JSONObject(res);
                if (result.optBoolean("success", false)) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        role[0] = data.optInt("roleType");
                        role[1] = data.optInt("silentFlag");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                role[0] = 4;
                role[1] = 1;
            }
            return role;
        }

        /**
         * Makes two separate callbacks: the role with code 168, then the silent flag with code
         * 177, each boxed as an Integer.
         */
        protected void deliverRole(int[] role) {
            if (!destroyed) {
                callback.onResult(role[0], 168);
                callback.onResult(role[1], 177);

            }
        }
    }
}
