/*
 * Presenter behind a member profile screen: it fetches member details over HTTP on AsyncTasks or
 * plain threads, parses the JSON into MemberInfoBean objects, and reports each outcome to the
 * inherited callback through onResult with an integer code. Code 1 is sent before waiting work
 * starts, and code 3 when a flow ends without data. Inputs such as the target user id, a voice
 * path or a birthday are read from that same callback with getParam and negative keys. Praise,
 * follow and upload-progress results computed off the main thread are posted through the inherited
 * handler. Several result paths first check the inherited destroyed flag so nothing reaches the
 * callback after destroy.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.MemberIcon;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses callback, handler, destroyed, loading and handleServerError from ChannelPresenter; the
 * inner task classes reach the same state.
 */
public class MemberProfilePresenter extends ChannelPresenter {

    public MemberProfilePresenter(Context context) {
        super(context);
    }

    /**
     * Handles messages arriving on the inherited handler: what 3 rebuilds the local file path from
     * the remote path under key -4 and reports it with code 104, while what 2 reports code 103
     * with no data.
     */
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 3:
                String localPath = (String) callback.getParam(-4);
                // Same derivation as loadVoice, so both agree on the file: a remote path
                // /voice/a.amr becomes downloadDir + "a.amr".
                String tmpPath = AppConstants.downloadDir + localPath.substring(localPath.lastIndexOf("/") + 1);
                callback.onResult(tmpPath, 104);

                break;
            case 2:
                callback.onResult(null, 103);
                break;
            default:

                break;
        }
    }

    /**
     * 解析成员信息
     */
    private MemberInfoBean parseMemberInfo(JSONObject dataJsonObject) {
        // The bean is returned in every case, fully or partly filled: missing scalar keys fall
        // back to optString/optInt defaults, and any exception stops parsing midway and shows a
        // parse-failure toast instead of propagating.
        MemberInfoBean memberInfoBean = new MemberInfoBean();
        try {
            memberInfoBean.setUserId(dataJsonObject.optString("userId"));
            memberInfoBean.setUserNickName(dataJsonObject.optString("nickName"));
            memberInfoBean.setSex(dataJsonObject.optInt("sex"));
            memberInfoBean.setBirthday(dataJsonObject.optString("birthday"));
            memberInfoBean.setConstellation(dataJsonObject.optString("constellation"));
            memberInfoBean.setSignature(dataJsonObject.optString("signature"));
            memberInfoBean.setPraiseNum(dataJsonObject.optInt("praiseNum"));
            memberInfoBean.setVoice(dataJsonObject.optString("voice"));
            memberInfoBean.setVcr(dataJsonObject.optString("vcr"));
            memberInfoBean.setLastActiveTime(dataJsonObject.optString("lastActiveTime"));
            // Durations default to 0 when the keys are absent.
            memberInfoBean.setVoiceDuration(dataJsonObject.optLong("voiceDuration", 0));
            memberInfoBean.setVcrDuration(dataJsonObject.optLong("vcrDuration", 0));
            memberInfoBean.setPraise(dataJsonObject.optBoolean("isParise",false));
            //解析成员头像
            JSONArray userIconJsonArray = dataJsonObject.optJSONArray("userIcon");
            List<MemberIcon> icons = new ArrayList<MemberIcon>();
            // If userIcon is absent, optJSONArray returns null and this length call throws into
            // the catch below, leaving the icon and praise lists unset on the returned bean.
            for(int i=0;i<userIconJsonArray.length();i++){
                MemberIcon memberIcon = new MemberIcon();
                // A non-object element makes the cast throw, which the catch below also absorbs.
                JSONObject object = (JSONObject) userIconJsonArray.get(i);
                memberIcon.setMemberIcon(object.optString("iconPath"));
                memberIcon.setMemberIconId(object.optString("userIconId"));
                icons.add(memberIcon);
            }
            memberInfoBean.setMemberIcon(icons);
            //赞
            List<DynamicBean.UserInfo> praiseUserList = new ArrayList<>();
            JSONArray praiseUserArray = dataJsonObject.optJSONArray("praiseUserList");
            // A missing praise list yields an empty list rather than leaving the field unset.
            if (praiseUserArray != null) {
                int lenPraise = praiseUserArray.length();
                for (int index = 0; index < lenPraise; index++) {
                    JSONObject userJson = praiseUserArray.optJSONObject(index);
                    DynamicBean.UserInfo userInfo = new DynamicBean.UserInfo();
                    userInfo.setUserId(userJson.optString("userId"));
                    userInfo.setUserIcon(userJson.optString("userIcon"));
                    praiseUserList.add(userInfo);
                }
            }
            memberInfoBean.setPraiseUserList(praiseUserList);


        } catch (Exception exception) {
            exception.printStackTrace();
            SApplication.showToast(R.string.parse_data_fail);
        }
        return memberInfoBean;
    }

    ;

    /**
     * Runs the base destroy first, then cancels the held member-info task, if any; cancel(true)
     * also interrupts its worker thread when it is running.
     */
    @Override
    public void destroy(){
        super.destroy();
        if (memberInfoTask != null) {
            memberInfoTask.cancel(true);
        }
    }

    /**
     * A new FetchDetailTask is created on each call and not stored, so destroy cannot cancel it;
     * onDetailLoaded relies on the destroyed flag instead.
     */
    public void loadMemberDetail(){
        new FetchDetailTask().execute();
    }

    class FetchDetailTask extends AsyncTask<Void, Void, MemberInfoBean> {

        @Override
        protected MemberInfoBean doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread; onPostExecute below runs on the main thread.
            return fetchDetail(params);
        }

        @Override
        protected void onPostExecute(MemberInfoBean result) {
            onDetailLoaded(result);
        }

        /**
         * Requests the logged-in account's own details, using the id from the account rather than
         * a getParam value. It returns the parsed bean when success is true, and null when the
         * flag is false (after handleServerError) or when the reply is not valid JSON.
         */
        protected MemberInfoBean fetchDetail(Void... params) {
            MemberInfoBean memberInfoBean = null;

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", SApplication.getInstance().getAccount().getId());

            String msg = JsonHttpClient.postStringMap(paramsMap,"https://api.sample.example/user/detail");
            try {
                JSONObject jsonObject = new JSONObject(msg);
                if (jsonObject.optBoolean("success", false)) {
                    JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                    memberInfoBean = parseMemberInfo(dataJsonObject);
                } else {
                    handleServerError(jsonObject, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);

            }

            return memberInfoBean;
        }

        /**
         * Code -7 carries the parsed bean and code 3 signals that the load ended with nothing;
         * nothing is delivered after destroy.
         */
        protected void onDetailLoaded(MemberInfoBean result) {
            if (!destroyed) {
                if (result != null) {
                    callback.onResult(result, -7);
                } else {
                    callback.onResult(null, 3);
                }
            }

        }

    }


    public void startUpload(List<String> imagePaths) {
        uploadImages(imagePaths);
    }

    /**
     * Count of upload callbacks received for the current batch, successful or failed. It is reset
     * to 0 at the start of each uploadImages call and compared with the list size to detect that
     * the batch is complete.
     */
    private int uploadedCount;

    /**
     * Runs on the calling thread. It shows the progress state (code 1, then the message for upload
     * 1 of N with code 146) and starts one upload per path; results come back asynchronously. With
     * 3 paths the first message is formatted with 1 and 3.
     */
    public void uploadImages(final List<String> imagePaths) {
        callback.onResult(null, 1);
        callback.onResult(SApplication.getInstance().getResources().getString(R.string.dialog_msg_upload, 1, imagePaths.size()), 146);

        uploadedCount = 0;
        for (String imagePath : imagePaths) {
            // Only stops new uploads from starting; uploads already started still call back.
            if (destroyed) {
                break;
            }

            Bitmap bitmap = AppUtils.decodeBitmapScaled(imagePath, 800, 800);
            // Images are scaled to at most 800x800 and saved to a temp file of their own; if
            // decoding or saving fails, the original file is uploaded unchanged.
            final String tempImagePath = AppConstants.tempPath + "temp_" + UUID.randomUUID().toString() + ".png";
            if (bitmap != null && AppUtils.saveBitmap(bitmap, tempImagePath)) {
                imagePath = tempImagePath;
            }

            uploadFile(imagePath, 3, new UploadCallback() {
                @Override
                public void onUploaded(String uploadFilePath, String key) {
                    uploadedCount++;
                    // A null key is a failed upload: counted, so the batch still completes.
                    if (key == null) {
                        SApplication.showToast("上传失败");
                        // The batch is closed with code 3 even when the last callback is a
                        // failure; for example, with 3 images and the third failing, the count
                        // reaches 3 here.
                        if (uploadedCount == imagePaths.size()) {
                            callback.onResult(null, 3);
                        }
                        return;
                    }
                    // An empty key skips the progress and URL report, but still reaches the
                    // registration and completion check below.
                    if (!AppUtils.isEmptyString(key)) {

                        // This delete only runs when the upload came from this image's temp file,
                        // not the caller's original.
                        if (tempImagePath.equals(uploadFilePath) && new File(tempImagePath).exists()) {
                            new File(tempImagePath).delete();
                        }

                        final List<String> urlPaths = new ArrayList<String>();
                        urlPaths.add(key);
                        // Snapshot of the counter at this moment, because uploadedCount may
                        // advance before the posted runnable runs; with 3 images, the second
                        // success shows 2 of 3.
                        final int count = uploadedCount;

                        // Posted to the main thread: first the progress text, then a one-element
                        // list holding this image's key with code -13, so the caller receives one
                        // list per uploaded image.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(SApplication.getInstance().getResources().getString(R.string.dialog_msg_upload, count, imagePaths.size()), 146);
                                callback.onResult(urlPaths, -13);
                            }
                        });
                    }
                    //向服务端记录用户上传头像
                    PindaoApi.uploadUserIcon(key, new HttpCallbacks.ResponseListener() {
                        // Each uploaded key is also registered with the server as a user icon;
                        // success is ignored, and failure only shows a toast without affecting the
                        // count or the completion report.
                        @Override
                        public void onSuccess(Object data) {

                        }

                        @Override
                        public void onFailure(Object error) {
                            SApplication.showToast("上传失败");
                        }
                    });
                    // Completion is judged by callbacks reaching the list size; failed uploads
                    // call back with a null key and are counted above.
                    if (uploadedCount == imagePaths.size()) {
                        // The success toast and code 3 come only when the last callback to arrive
                        // carries a key; if the last one failed, the branch above ends the batch
                        // instead.
                        SApplication.showToast(R.string.toast_uload_success);
                        callback.onResult(null, 3);
                    }
                }
            });
        }
    }

    /**
     * Receives the path that was uploaded and its storage key, or null as the key when the upload
     * failed.
     */
    public interface UploadCallback {
        void onUploaded(String filePath, String key);
    }

    /**
     * Bucket and token come from shared preferences and default to empty strings when unset. The
     * uploader's two outcomes are folded into one call: onSuccess forwards the key and onError
     * forwards null, always with the original path.
     */
    private void uploadFile(final String imagePath, int fileType, final UploadCallback uploadCallback) {
        String bucketName = SApplication.prefs.getString("user_bucket", "");
        String token = SApplication.prefs.getString("user_token", "");

        QiniuUploader.getInstance().upload(token, bucketName, imagePath,
                new QiniuUploader.UploadCallback() {

                    @Override
                    public void onSuccess(String key) {
                        uploadCallback.onUploaded(imagePath, key);
                    }

                    @Override
                    public void onError(ResponseInfo error) {
                        uploadCallback.onUploaded(imagePath, null);
                    }
                });
    }



    public void modifyBirthday(){
        new ModifyBirthdayTask().execute();
    }

    class ModifyBirthdayTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, putting the caller into its waiting
            // state.
            callback.onResult(null, 1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return modifyBirthdayRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onModifyResult(result);
        }

        /**
         * Reads the new birthday and constellation from callback keys -9 and -10 and posts both.
         * On success it broadcasts ACTION_MODIFY_MYINFO with type 2, the birthday under the extra
         * "data", and the constellation, so listeners elsewhere can refresh; on failure it only
         * toasts.
         */
        protected Boolean modifyBirthdayRequest(Void... params) {
            String birthday = (String) callback.getParam(-9);
            String constellation = (String) callback.getParam(-10);

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("birthday", birthday);
            paramsMap.put("constellation", constellation);


            String msg = JsonHttpClient.postStringMap(paramsMap,"https://api.sample.example/user/birthday/modify");
            try {
                JSONObject jsonObject = new JSONObject(msg);
                // getBoolean throws when success is missing; the generic catch below turns that
                // into the server-exception toast.
                if(jsonObject.getBoolean("success")){
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
                    intent.putExtra("constellation", constellation);
                    intent.putExtra("data", birthday);
                    intent.putExtra("type", 2);
                    SApplication.getInstance().sendBroadcast(intent);
                } else {
                    SApplication.showToast(R.string.modify_fail);
                }


            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }

            return null;
        }

        /**
         * Code -8 carries the Boolean when one is present and code 3 is sent otherwise; nothing is
         * delivered after destroy.
         */
        protected void onModifyResult(Boolean result) {
            if (!destroyed) {
                if (result != null) {
                    callback.onResult(result, -8);
                } else {
                    callback.onResult(null, 3);
                }
            }
        }

    }


    private FetchMemberInfoTask memberInfoTask;

    /**
     * Loads another member's profile by the user id under callback key -3. It reaches callback,
     * loading, destroyed and handleServerError through its presenter field rather than the
     * enclosing instance.
     */
    class FetchMemberInfoTask extends AsyncTask<Void, Void, MemberInfoBean> {
        /**
         * Must be assigned before execute, since every step dereferences it.
         */
        MemberProfilePresenter presenter;

        @Override
        protected MemberInfoBean doInBackground(Void... params) {
            return fetchMemberInfo(params);
        }

        @Override
        protected void onPostExecute(MemberInfoBean result) {
            onMemberInfoLoaded(result);
        }

        protected MemberInfoBean fetchMemberInfo(Void... params) {
            MemberInfoBean memberInfoBean = null;
            String userId = (String) presenter.callback.getParam(-3);

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", userId);

            String msg = JsonHttpClient.postStringMap(paramsMap,"https://api.sample.example/user/detail");
            // The reply is parsed only while the presenter's loading flag is false; otherwise null
            // is returned, and onMemberInfoLoaded checks the flag again and stays silent.
            if (!presenter.loading) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success", false)) {
                        // Reuses a bean supplied under key -6 so fields not set below keep their
                        // values; a new bean is created only when none was given.
                        memberInfoBean = (MemberInfoBean) presenter.callback.getParam(-6);
                        if (memberInfoBean == null) {
                            memberInfoBean = new MemberInfoBean();
                        }

                        JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                        memberInfoBean.setUserId(dataJsonObject.optString("userId"));
                        memberInfoBean.setUserNickName(dataJsonObject.optString("nickName"));
                        memberInfoBean.setSex(dataJsonObject.optInt("sex"));
                        memberInfoBean.setBirthday(dataJsonObject.optString("birthday"));
                        memberInfoBean.setConstellation(dataJsonObject.optString("constellation"));
                        memberInfoBean.setSignature(dataJsonObject.optString("signature"));
                        memberInfoBean.setPraiseNum(dataJsonObject.optInt("praiseNum"));
                        memberInfoBean.setVoice(dataJsonObject.optString("voice"));
                        memberInfoBean.setVcr(dataJsonObject.optString("vcr"));
                        memberInfoBean.setLastActiveTime(dataJsonObject.optString("lastActiveTime"));
                        // Icon paths are collected in order and the first becomes the main icon:
                        // icons [a.png, b.png] give userIcon a.png and imageList [a.png, b.png].
                        // When the array is missing or empty, the icon fields keep whatever the
                        // reused bean held.
                        JSONArray userIconArray = dataJsonObject.optJSONArray("userIcon");
                        if (userIconArray != null) {
                            if (userIconArray.length() > 0) {
                                ArrayList<String> images = new ArrayList<String>();
                                for (int i = 0; i < userIconArray.length(); i++) {
                                    JSONObject object = userIconArray.optJSONObject(i);
                                    images.add(object.optString("iconPath"));
                                }
                                if (!images.isEmpty()) {
                                    memberInfoBean.setUserIcon(images.get(0));
                                }
                                memberInfoBean.setImageList(images);
                            }
                        }

                    } else {
                        // Reset so that a reused bean from key -6 is not returned after a server
                        // failure.
                        memberInfoBean = null;
                        presenter.handleServerError(jsonObject, R.string.toast_get_list_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                }
            }

            return memberInfoBean;
        }

        /**
         * Code 101 carries the bean and code 3 is sent otherwise; both are suppressed once the
         * presenter is destroyed or loading.
         */
        protected void onMemberInfoLoaded(MemberInfoBean result) {
            if (!presenter.destroyed && !presenter.loading) {
                if (result != null) {
                    presenter.callback.onResult(result, 101);
                } else {
                    presenter.callback.onResult(null, 3);
                }
            }
        }

    }


    /**
     * Enters the waiting state with code 1, then sends on a new plain thread, so the results come
     * back through the handler.
     */
    public void praise(){
        callback.onResult(null,1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPraise();
            }
        }).start();
    }

    /**
     * Posts the target id from key -3. Nothing is reported once the presenter is destroyed,
     * including toasts for a bad reply.
     */
    private void sendPraise(){
        String userId = (String) callback.getParam(-3);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("targetUserId", userId);

        String msg = JsonHttpClient.postStringMap(paramsMap,"https://api.sample.example/user/praise");
        if (!destroyed) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                if (jsonObject.optBoolean("success", false)) {
                    JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                    // A data flag of true means the user had already praised: a toast and code
                    // 103. False means the praise was counted: code 102. Both return early.
                    if(dataJsonObject.optBoolean("isParise",false)){
                        SApplication.showToast(R.string.toast_parise_again);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null, 103);
                            }
                        });
                        return;
                    }else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null, 102);
                            }
                        });
                        return;
                    }


                } else {
                    handleServerError(jsonObject, R.string.toast_praise_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }

            // Reached after a server failure or a JSON error, ending the waiting state with code
            // 103.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null, 103);
                }
            });
        }


    }


    /**
     * Maps the remote path under key -4 to a cached file named after its last segment. If that
     * file exists, code 105 is reported at once; otherwise code 1 is sent and the download runs on
     * a new thread. When AppUtils.isEmptyString reports the path empty, nothing happens and
     * nothing is reported.
     */
    public void loadVoice() {
        final String path = (String) callback.getParam(-4);
        if (!AppUtils.isEmptyString(path)) {
            final String localPath = AppConstants.downloadDir + path.substring(path.lastIndexOf("/") + 1);
            File file = new File(localPath);
            if (file.exists()) {
                callback.onResult(localPath, 105);
            } else {
                callback.onResult(null, 1);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(path, localPath);
                    }
                }).start();
            }
        }
    }

    private void downloadFile(String path, String tmpPath) {
        // Paths not starting with AppConstants.httpPrefix are treated as relative and prefixed
        // with a fixed image host.
        if (!path.startsWith(AppConstants.httpPrefix)) {
            path = "http://images.sample.example" + path;
        }
        File destFile = new File(tmpPath);
        // The download is written to tmpPath through AppUtils.downloadFile, which is given this
        // presenter's handler.
        AppUtils.downloadFile(handler, path, destFile, 1000000000L, null);
    }


    /**
     * Enters the waiting state with code 1, then runs the follow or unfollow on a new thread.
     */
    public void toggleAttention() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendAttention();
            }
        }).start();
    }


    /**
     * Follows or unfollows the user under key -3 according to the boolean under key -11, where
     * true means removal. A follow records its origin: a numeric channel id under key -2 gives
     * sourceType 1 plus sourceChannelId, and an empty or non-numeric one gives sourceType 2. For
     * example, "42" gives sourceType 1 with sourceChannelId 42, and "abc" gives sourceType 2.
     */
    private void sendAttention() {
        String userId = (String) callback.getParam(-3);
        // Unboxing requires key -11 to hold a Boolean.
        final boolean isRemoval = (boolean) callback.getParam(-11);

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", userId);
        String action = null;
        if (!isRemoval) {
            String sourceChannelId = (String) callback.getParam(-2);
            if (AppUtils.isEmptyString(sourceChannelId) || !AppUtils.isNumeric(sourceChannelId)) {
                paramsMap.put("sourceType", "2");
            } else {
                paramsMap.put("sourceType", "1");
                paramsMap.put("sourceChannelId", sourceChannelId);
            }
            action = "https://api.sample.example/user/attention";
        } else {
            action = "https://api.sample.example/user/attention/cancel";
        }

        String msg = JsonHttpClient.postStringMap(paramsMap, action);
        // Stays 0 unless a successful follow returns data carrying attentionStatus; removals and
        // failures report 0.
        int atteentionStatus = 0;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.optBoolean("success")) {
                JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                if (!isRemoval) {
                    if (dataJsonObject != null) {
                        atteentionStatus = dataJsonObject.optInt("attentionStatus");
                    }
                    SApplication.showToast("添加成功");
                } else {
                    SApplication.showToast("删除成功");
                    // After a removal the contact is also dropped from the local database;
                    // broadcastUpdates then runs for both a follow and a removal.
                    ChannelDatabase database = ChannelDatabase.getInstance();
                    database.deleteContact(userId);
                }
                broadcastUpdates();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        // Code 106 is posted with the status even when the request failed, so the caller leaves
        // its waiting state unless the presenter was destroyed.
        if (!destroyed) {
            final int finalAtteentionStatus = atteentionStatus;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(finalAtteentionStatus, 106);
                }
            });
        }

    }

}
