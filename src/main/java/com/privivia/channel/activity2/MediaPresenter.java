/*
 * Adds two server-side deletions of the user's stored media to the base presenter. Both post to
 * the same remove endpoint and differ only in the type field, the broadcast sent on success and
 * the request type reported. Each start method flags the previous task of its kind as cancelled
 * before launching a new one, so only the newest reports. The callback gets request type 1 on the
 * main thread as each request begins. destroy() runs the base teardown and then flags both tasks.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;

import java.util.HashMap;

import org.json.JSONObject;

public class MediaPresenter extends ChannelPresenter {
    private DeleteVoiceTask voiceTask;
    private DeleteVcrTask fileTask;

    public MediaPresenter(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (fileTask != null) {
            fileTask.cancelTask();
        }
        if (voiceTask != null) {
            voiceTask.cancelTask();
        }
    }

    /**
     * Cancelling only sets the old task's flag: its request still runs to the end, but its result
     * is no longer reported.
     */
    public void startDeleteVcr() {
        if (fileTask != null) {
            fileTask.cancelTask();
        }
        fileTask = new DeleteVcrTask();
        fileTask.execute();
    }

    public void startDeleteVoice() {
        if (voiceTask != null) {
            voiceTask.cancelTask();
        }
        voiceTask = new DeleteVoiceTask();
        voiceTask.execute();
    }

    /**
     * Deletes the resource of type "2", broadcasts ACTION_DELETE_VCR on success and reports the
     * outcome as request type -1.
     */
    class DeleteVcrTask extends AsyncTask<Void, Void, Boolean> {
        private boolean cancelled;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the screen can react as soon as the
            // deletion starts.
            callback.onResult(null, 1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteVcrRecord(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportDeleteResult(result);
        }

        protected Boolean deleteVcrRecord(Void... params) {
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "2");
            String result = JsonHttpClient.postStringMap(map, "https://api.host.example/user/resource/remove");
            try {
                JSONObject object = new JSONObject(result);
                // getBoolean throws when success is missing or not a boolean. The catch then shows
                // the server-exception toast and the task reports false.
                boolean success = object.getBoolean("success");
                if (success) {
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_DELETE_VCR");
                    SApplication.getInstance().sendBroadcast(intent);
                    return true;
                } else {
                    // An explicit false shows the delete-failure toast. It is still reported as
                    // false with request type -1, not as type 3.
                    SApplication.showToast(R.string.delete_fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            return false;
        }

        protected void reportDeleteResult(Boolean result) {
            // Results are dropped after the presenter is destroyed or this task is superseded.
            if (!destroyed && !cancelled) {
                if (result != null) {
                    callback.onResult(result, -1);
                } else {
                    callback.onResult(null, 3);
                }
            }
        }

        public void cancelTask() {
            cancelled = true;
        }
    }

    /**
     * Deletes the resource of type "1", broadcasts ACTION_DELETE_VOICE on success and reports the
     * outcome as request type -2.
     */
    class DeleteVoiceTask extends AsyncTask<Void, Void, Boolean> {
        private boolean cancelled;

        @Override
        protected void onPreExecute() {
            callback.onResult(null, 1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteVoiceRecord(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportDeleteResult(result);
        }

        protected Boolean deleteVoiceRecord(Void... params) {
            HashMap<String, String> map = new HashMap<>();
            map.put("type", "1");
            String result = JsonHttpClient.postStringMap(map, "https://api.host.example/user/resource/remove");
            try {
                JSONObject object = new JSONObject(result);
                boolean success = object.getBoolean("success");
                if (success) {
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_DELETE_VOICE");
                    SApplication.getInstance().sendBroadcast(intent);
                    return true;
                } else {
                    SApplication.showToast(R.string.delete_fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            return false;
        }

        protected void reportDeleteResult(Boolean result) {
            if (!destroyed && !cancelled) {
                if (result != null) {
                    // -2 lets the callback tell a voice deletion from the other media deletion,
                    // which reports -1.
                    callback.onResult(result, -2);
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
