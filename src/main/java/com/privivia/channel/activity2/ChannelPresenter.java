/*
 * Base class for screen presenters that run server requests and file scans on AsyncTasks and pass
 * results back through a ResultHandler, tagged with an integer request type. Each background job
 * is held in a field. destroy() sets the shared destroyed flag and each held task's own cancelled
 * flag, and the integrity and cache-size tasks check both before calling back, so a torn-down
 * screen gets no late results. Shared helpers start profile screens and send broadcasts through
 * the application instance, and turn server error replies into toasts or error-code handling.
 * Subclasses add their own tasks and extend destroy() to cancel them.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.http.ErrorCodeHandler;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.thread.ThreadUtils;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelPresenter {
    /**
     * Held so destroy() can cancel the job; each start method stores a fresh task instance here.
     */
    private RedPacketSettingTask redTask;
    private IntegrityCheckTask checkTask;
    private CacheSizeTask sizeTask;
    protected ResultHandler callback;
    /**
     * destroyed is set once by destroy() and read by task report methods, including those of
     * subclasses, to drop results after teardown.
     */
    protected boolean loading, ready, needsRefresh, destroyed;
    boolean loaded = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, and
     * every message is routed to the overridable onMessage.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /**
     * Hook for subclasses; the base version ignores every message.
     */
    protected void onMessage(Message msg) {

    }

    public boolean getReady() {
        return ready;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * When the id matches the signed-in account, the own-profile screen opens with no extra; any
     * other id opens the generic profile screen with the id passed as the "id" extra.
     */
    public void openPersonDetail(String id) {
        Intent intent;
        if (SApplication.getInstance().getAccount().getId().equals(id)) {
            intent = new Intent(SApplication.getInstance(), MyPersonDetailActivity.class);
        } else {
            intent = new Intent(SApplication.getInstance(), PersonDetailActivity.class);
            intent.putExtra("id", id);
        }
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SApplication.getInstance().startActivity(intent);
    }

    public void broadcastUpdates() {
        Intent intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
        SApplication.getInstance().sendBroadcast(intent);
        intent = new Intent("com.privivia.channel.fans");
        intent.putExtra("type", "0");
        SApplication.getInstance().sendBroadcast(intent);
    }

    // Returns false only when the server answers successfully but without data.
    public boolean checkMsgIdExists(String msgId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("messageId", msgId);
        // The reply body comes back as a string and is parsed here; a body that is not JSON ends
        // in the catch below.
        String result = JsonHttpClient.postStringMap(map, "https://api.host.example/liveCircle/isExistMsgId");
        try {
            JSONObject object = new JSONObject(result);
            if (object.optBoolean("success", false)) {
                object = object.optJSONObject("data");
                // When data is present, the message counts as existing: its cached dynamic is
                // deleted for the signed-in account, and listeners get a count-change broadcast, a
                // success broadcast with state 0 and a circle-result broadcast with state 0.
                if (object != null && !AppUtils.isEmptyString(object.toString().trim())) {
                    ChannelDatabase.getInstance().deleteCircleDynamics(SApplication.getInstance().getAccount().getId(), msgId);
                    SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE"));
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
                    intent.putExtra("id", msgId);
                    intent.putExtra("state", 0);
                    SApplication.getInstance().sendBroadcast(intent);
                    broadcastCircleResult(null, msgId, 0, null);
                    return true;
                } else return false;
            } else {
                // An unsuccessful reply is passed to handleServerError and then falls through to
                // the state-2 broadcast below, the same as a parse error.
                handleServerError(object, R.string.toast_server_exception);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        // Both failure paths end here: listeners get state 2 with an empty message, and the method
        // reports true.
        broadcastCircleResult(null, msgId, 2, "");
        return true;
    }

    public void deleteTempFile(String path) {
        // Deletes only files under the temp directory with the public-channel prefix. For example,
        // TEMP_DIR + "temp_channel_public_1.jpg" is removed, while a path elsewhere is left alone
        // even if it exists.
        if (new File(path).exists() && path.startsWith(AppConstants.TEMP_DIR + "temp_channel_public_")) {
            new File(path).delete();
        }
    }

    /**
     * A null item or one owned by the current user gets a broadcast carrying result as its "id".
     * Items of other users produce nothing.
     */
    public void broadcastCircleResult(DynamicBean item, String result, int state, String message) {
        if (item == null || item.isCurrentUser()) {
            Intent intent = new Intent("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
            intent.putExtra("id", result);
            intent.putExtra("state", state);
            intent.putExtra("data", message);
            SApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Each call starts a new task and replaces the stored reference; destroy() cancels only the
     * one stored last.
     */
    public void startIntegrityCheck() {
        checkTask = new IntegrityCheckTask();
        checkTask.execute();
    }

    /**
     * Returns -1 when the reply has no errorCode; otherwise it returns the parsed code, hands the
     * reply's data text and that code to ErrorCodeHandler, and logs the data as an exception.
     */
    public int handleServerError(final JSONObject object, final int resource) {
        final String code = object.optString("errorCode");
        if (AppUtils.isEmptyString(code)) {
            // UI work is posted to the main thread, so this method can be called from a task's
            // background step.
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(resource);
                }
            });
            return -1;
        } else {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    ErrorCodeHandler.getInstance().handleErrorCode(object.optString("data"), Integer.parseInt(code));
                }
            });
            FileLogger.getInstance().logException(new Exception(object.optString("data")), "https://api.host.example/channelUser/userList"+code);
            return Integer.parseInt(code);
        }
    }

    /**
     * Receives the local path and a JSON object holding the uploaded key once an upload succeeds.
     */
    public interface UploadCallback {
        void onUploaded(String path, JSONObject json);
    }

    /**
     * Type 4 uses the activity bucket and token from preferences, and every other type uses the
     * dynamic ones. Missing preferences become empty strings.
     */
    protected void uploadFile(String path, final int type, final UploadCallback callback) {
        String bucket, token;
        switch (type) {
            case 4:
                bucket = SApplication.prefs.getString("activity_bucket", "");
                token = SApplication.prefs.getString("activity_token", "");
                break;
            default:
                bucket = SApplication.prefs.getString("dynamic_bucket", "");
                token = SApplication.prefs.getString("dynamic_token", "");
                break;
        }
        final JSONObject json = new JSONObject();
        QiniuUploader.getInstance().upload(token, bucket, path, new QiniuUploader.UploadCallback() {
            @Override
            public void onSuccess(String key) {
                try {
                    // For type 4 the key is stored as "imgPath". Otherwise the same key fills both
                    // "thumbnailPath" and "filePath", e.g. key "abc" gives
                    // {"thumbnailPath":"abc","filePath":"abc"}.
                    switch (type) {
                        case 4:
                            json.put("imgPath", key);
                            break;
                        default:
                            json.put("thumbnailPath", key);
                            json.put("filePath", key);
                            break;
                    }
                    callback.onUploaded(path, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ResponseInfo error) {

            }
        });
    }

    public void startRedPacketSetting() {
        redTask = new RedPacketSettingTask();
        redTask.execute();
    }

    /**
     * Cancels any running size task first, so only the newest calculation reports a size.
     */
    public void startCacheSizeCalc() {
        if (sizeTask != null) {
            sizeTask.cancelTask();
        }
        sizeTask = new CacheSizeTask();
        sizeTask.execute();
    }

    /**
     * The context must implement ResultHandler, or the cast throws ClassCastException.
     */
    public ChannelPresenter(Context context) {
        callback = (ResultHandler)context;
    }

    public ChannelPresenter(FragmentActivity activity) {
        callback = (ResultHandler)activity;
    }

    /**
     * The fragment is itself the ResultHandler, so no cast is needed.
     */
    public ChannelPresenter(BaseFragment fragment) {
        callback = fragment;
    }

    /**
     * destroyed is set before the tasks are flagged, so a task finishing in between still skips
     * its callback.
     */
    public void destroy() {
        destroyed = true;
        if (redTask != null) {
            redTask.cancelTask();
        }
        if (checkTask != null) {
            checkTask.cancelTask();
        }
        if (sizeTask != null) {
            sizeTask.cancelTask();
        }
    }

    /**
     * Asks the server whether the user's profile is complete and calls back with request type 163
     * only when it is.
     */
    private class IntegrityCheckTask extends AsyncTask<Void, Void, Boolean> {
        private boolean cancelled;

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchIntegrityResult(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportIntegrity(result);
        }

        protected Boolean fetchIntegrityResult(Void... params) {
            int result = -1;
            HashMap<String, String> map = new HashMap<>();
            String json = JsonHttpClient.postStringMap(map, "https://api.host.example/user/checkInfoIntegrity");
            try {
                JSONObject object = new JSONObject(json);
                // A reply without a success field counts as success here, unlike the other
                // requests in this class.
                if (object.optBoolean("success", true)) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        result = data.optInt("checkResult");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only checkResult 1 gives true. A missing data object, a parse failure or any other
            // value leaves -1 or that value, giving false.
            return result == 1;
        }

        protected void reportIntegrity(Boolean result) {
            // A false result is never reported, so the caller hears nothing unless the check
            // passed.
            if (!destroyed && !cancelled && result) {
                callback.onResult(result, 163);
            }
        }

        public void cancelTask() {
            cancelled = true;
        }
    }

    /**
     * Loads the red-packet setting: saves the enable flag on the application and stores the
     * whitelist of ids in the local database.
     */
    class RedPacketSettingTask extends AsyncTask<Void, Void, Set<Integer>> {
        private boolean cancelled;

        @Override
        protected Set<Integer> doInBackground(Void... params) {
            return fetchRedPacketSetting(params);
        }

        @Override
        protected void onPostExecute(Set<Integer> result) {
            applySettings(result);
        }

        protected Set<Integer> fetchRedPacketSetting(Void... params) {
            HashMap<String, String> map = new HashMap<>();
            String result = JsonHttpClient.postStringMap(map, "https://api.host.example/moduleSetting/redPacketSetting");
            try {
                // Checked after the request returns, so a cancelled task skips parsing and saving.
                if (!cancelled) {
                    JSONObject object = new JSONObject(result);
                    if (object.optBoolean("success", false)) {
                        JSONObject data = object.optJSONObject("data");
                        // A missing useFlag is saved as 1.
                        SApplication.getInstance().saveRedEnable(data.optInt("useFlag", 1));
                        Set<Integer> whitelist = new HashSet<>();
                        JSONArray ids = data.optJSONArray("whiteList");
                        if (ids != null) {
                            for (int i = 0; i < ids.length(); i++) {
                                // Non-numeric entries read as 0 through optInt, and repeated ids
                                // collapse into one set entry.
                                int id = ids.optInt(i);
                                whitelist.add(id);
                            }
                        }
                        return whitelist;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread with whatever the background step returned, including null after
         * a failure.
         */
        protected void applySettings(Set<Integer> result) {
            ChannelDatabase db = ChannelDatabase.getInstance();
            db.saveWhitelist(result);
        }

        public void cancelTask() {
            cancelled = true;
            // cancel(true) also makes AsyncTask skip onPostExecute, so no whitelist is saved after
            // cancellation.
            cancel(true);
        }
    }

    /**
     * Sums the sizes of cached files in the image, voice, video and general file directories and
     * reports the total in megabytes as request type 152.
     */
    class CacheSizeTask extends AsyncTask<Void, Void, Void> {
        private long totalSize = 0;
        private boolean cancelled;

        @Override
        protected Void doInBackground(Void... params) {
            return computeCacheSize(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            reportCacheSize(result);
        }

        /**
         * totalSize accumulates across all four directories in this one task instance. A new
         * instance is made for each calculation, so the count starts again at zero.
         */
        protected Void computeCacheSize(Void... params) {
            File recording = new File(AppConstants.IMAGE_DIR);
            sumFileSize(recording);
            recording = new File(AppConstants.VOICE_DIR);
            sumFileSize(recording);
            recording = new File(AppConstants.VIDEO_DIR);
            sumFileSize(recording);
            recording = new File(AppConstants.FILE_DIR);
            sumFileSize(recording);

            if (!destroyed && cancelled) {

            }
            return null;
        }

        /**
         * Looks only at direct children. Files inside subdirectories are not counted, and a
         * missing or empty directory adds nothing.
         */
        private void sumFileSize(File file) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // Cancellation is checked before each file, so a long scan stops partway.
                    if (cancelled) {
                        break;
                    } else {
                        // Recordings are not counted as cache.
                        if (f.isFile()) {
                            if (!f.getName().startsWith("recording_"))
                                totalSize += f.length();
                        }
                    }
                }
            }
        }

        protected void reportCacheSize(Void result) {
            if (!destroyed && !cancelled) {
                // The byte total is divided by 2^20. For example, 3145728 bytes gives 3.0, which
                // is then formatted by AppUtils.formatDecimal2.
                float sizeMb = totalSize * 1f / (1 << 20);
                String size = AppUtils.formatDecimal2(sizeMb);
                callback.onResult(size, 152);
            }
        }

        /**
         * Only sets the flag; the scan stops at its next file check, and the report is suppressed.
         */
        public void cancelTask() {
            cancelled = true;
        }
    }
}
