/*
 * Manages a channel's activities: it publishes new ones, loads paged activity lists, reads the
 * user's role in the channel, and sends delete, praise and pin requests. Input comes from
 * callback.getParam keys, and results go back through callback.onResult with integer codes, mostly
 * posted through the inherited handler. Publishing builds a DynamicBean and an ActiviteBean that
 * share one messageId and stores the activity in ChannelDatabase. It then uploads each image and
 * posts the form once every upload has returned. List loading runs in an AsyncTask that shares
 * pageNum and firstLoad with parseActivities, and refresh and destroy cancel the tracked tasks.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPresenter2 extends ChannelPresenter {

    /**
     * Task started by the latest refresh; destroy cancels it so a late response is not delivered.
     */
    private ActivityListTask listTask;
    /**
     * Cancelled by refresh and destroy whenever it is non-null.
     */
    private ActivityListTask previousTask;
    /**
     * While true, the praise and pin methods discard the server response after the request, with
     * no callback and no toast.
     */
    private boolean requesting;

    /**
     * One-based page sent to the list endpoint. Refresh resets it to 1, each successful non-scan
     * parse adds one, and dynamics are cached only while it is 1.
     */
    private int pageNum = 1;
    /**
     * While true, list failures stay silent; deliverList clears it after the first delivery,
     * whatever the outcome.
     */
    private boolean firstLoad = true;

    public ActivityPresenter2(Context context) {
        super(context);
    }

    public ActivityPresenter2(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Reads the publish form from fixed param keys. Params 11 and 13 are unboxed and params 81 and
     * 82 go to Double.parseDouble, so they must hold non-null Booleans and numeric strings.
     */
    public void publish() {
        String actName = (String) callback.getParam(1);
        ArrayList<String> thumbnails = (ArrayList<String>) callback.getParam(-5);
        // Seconds are appended to the entered times, so "18:30" becomes "18:30:00".
        String startTime = (String) callback.getParam(4) + ":00";
        String endTime = (String) callback.getParam(6) + ":00";
        Float money = (Float) callback.getParam(2);
        String desc = (String) callback.getParam(3);
        String locationLon = (String) callback.getParam(81);
        String locationLat = (String) callback.getParam(82);
        boolean localeFlag = (boolean) callback.getParam(13);
        String locAddress = (String) callback.getParam(16);

        boolean applyFlag = (boolean) callback.getParam(11);
        String channelId = (String) callback.getParam(-1);

        DynamicBean dynamic = new DynamicBean();
        // A random UUID after the channel id makes the key unique per publish. The dynamic, the
        // activity row and the posted form all carry this same messageId.
        String messageId = channelId + "_" + UUID.randomUUID().toString();
        dynamic.setMessageId(messageId);
        dynamic.setChannelId(channelId);
        // Published dynamics start with state 1, while dynamics built from list responses get
        // state 0.
        dynamic.setSourceFlag(3);
        dynamic.setState(1);
        dynamic.setThumbnailPaths(thumbnails);
        // Flags use 1 for true and 2 for false, so applyFlag false is stored as 2.
        dynamic.setApplyFlag(applyFlag ? 1 : 2);
        dynamic.setLocaleFlag(localeFlag ? 1 : 2);
        dynamic.setTopFlag(2);
        dynamic.setActName(actName);
        dynamic.setCreateTime(System.currentTimeMillis());
        dynamic.setCreatorId(SApplication.getInstance().getAccount().getId());

        // Snapshot of the author stored on the dynamic, using the per-channel nickname rather than
        // an account-wide name.
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("userId", SApplication.getInstance().getAccount().getId());
            userInfo.put("nickName",SApplication.getInstance().getChannelNickName(dynamic.getChannelId()));
            userInfo.put("userIcon", SApplication.getInstance().getAccount().getUserIcon());
            userInfo.put("sex", SApplication.getInstance().getAccount().getSex());
            dynamic.setUserInfoJson(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Before upload each local image path serves as both thumbnail and file path.
        JSONArray array = new JSONArray();
        for (String path : dynamic.getThumbnailPaths()) {
            JSONObject json = new JSONObject();
            try {
                json.put("thumbnailPath", path);
                json.put("filePath", path);
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dynamic.setFileArray(array);


        final ActiviteBean activite = new ActiviteBean();
        activite.setChannelId(channelId);
        activite.setMessageId(messageId);
        activite.setStart_time(startTime);
        activite.setEnd_time(endTime);
        // Money travels as a string, for example 12.5f becomes "12.5". submitActivity turns it
        // back into a float with Float.parseFloat.
        activite.setMoney(money + "");
        activite.setDesc(desc);
        activite.setLocationLat(Double.parseDouble(locationLat));
        activite.setLocationLon(Double.parseDouble(locationLon));
        activite.setActiviteMap(locAddress);
        // The local row is written before any upload, so it exists even if uploading or posting
        // fails later.
        ChannelDatabase.getInstance().insertActivity(activite);

        uploadThumbnails(dynamic, activite);
    }

    /**
     * Called once with an empty list, or after every upload callback. It returns early until the
     * collected descriptors match the path count, so with three images the first two callbacks
     * return and the third posts the form. It also returns if the dynamic no longer reports the
     * current user.
     */
    private void submitActivity(final DynamicBean dynamic, final ActiviteBean activite,
                                final JSONArray array, final List<String> paths) {
        if (!dynamic.isCurrentUser() || array.length() != paths.size()) {
            return;
        }
        // Network and JSON parsing run off the main thread; UI results go back through handler.
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> formMap = new HashMap<>();
                formMap.put("messageId", dynamic.getMessageId());
                formMap.put("activityName", dynamic.getActName());
                try {
                    // All-day is sent as 1 or 2 under the same true/false convention as the other
                    // flags.
                    formMap.put("allDayFlag", activite.isAllDay() ? 1 : 2);
                    formMap.put("startTime", activite.getStart_time());
                    formMap.put("endTime", activite.getEnd_time());
                    formMap.put("activityMoney", Float.parseFloat(activite.getMoney()));
                    formMap.put("activityDesc", activite.getDesc());
                    formMap.put("activityAddr", activite.getActiviteMap());
                    // Coordinates are posted as their decimal strings, not as numbers.
                    formMap.put("locationLon", activite.getLocationLon() + "");
                    formMap.put("locationLat", activite.getLocationLat() + "");
                    formMap.put("applyFlag", dynamic.getApplyFlag());
                    formMap.put("localeFlag", dynamic.getLocaleFlag());
                    formMap.put("channelId", activite.getChannelId());
                    // Server descriptors returned by the uploads, in the order the uploads
                    // finished.
                    formMap.put("resList", array);

                    String result = JsonHttpClient.postObjectMap(formMap, "https://api.service.example/channel/activity/post");
                    JSONObject json = new JSONObject(result);
                    // A missing "success" key counts as failure.
                    if (json.optBoolean("success", false)) {
                        // The account is checked again after the blocking post, so a user change
                        // during the request suppresses the success result.
                        if (!dynamic.isCurrentUser()) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Code 2 reports success on the handler's thread, and the
                                // broadcast right after lets other receivers react to the new
                                // activity.
                                callback.onResult(null, 2);
                            }
                        });
                        SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS"));
                    } else {
                        // The server answered but did not succeed, so the publish-failure string
                        // is passed to the inherited error handler.
                        handleServerError(json, R.string.toast_public_faliure);
                    }
                } catch (JSONException e) {
                    // Only a response that cannot be parsed as JSON ends here. It shows a toast
                    // and reports code 3.
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, 3);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stamps the logged-in id onto the dynamic so later isCurrentUser checks can tell whether the
     * account changed mid-publish. With no images the form is posted at once. Otherwise each image
     * is uploaded on its own, and all uploads append to one shared array.
     */
    public void uploadThumbnails(DynamicBean dynamic, ActiviteBean activite) {
        dynamic.setCurrentUserId(SApplication.getInstance().getAccount().getId());

        JSONArray array = new JSONArray();

        List<String> paths = dynamic.getThumbnailPaths();
        if (paths.size() == 0) {
            submitActivity(dynamic, activite, array, paths);
        } else {
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);

                File file = new File(path);
                // missing or large images are scaled down into a temporary file first
                if (!file.exists() || file.length() >= 100 * 1024) {
                    Bitmap bmp = AppUtils.decodeBitmapScaled(path, 800, 800);
                    if (bmp != null) {
                        String tempFile = AppConstants.tempPath + "temp_channel_public_"
                                + UUID.randomUUID().toString() + ".png";
                        if (AppUtils.saveBitmap(bmp, tempFile)) {
                            path = tempFile;
                        } else {
                            continue;
                        }
                    }
                }

                // Connectivity is checked before each upload. When offline the loop stops and
                // reports code 3, but uploads already started still run to completion.
                if (!AppUtils.isNetworkConnected()) {
                    deleteTempFile(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, 3);
                        }
                    });
                    return;
                }

                // The upload type constant 4 is passed unchanged to the inherited uploadFile.
                uploadFile(path, 4, new UploadCallback() {
                    @Override
                    public void onUploaded(String path, JSONObject jsonObj) {
                        // A null response means the upload failed. The temp file is removed and
                        // code 3 is reported for this image.
                        if (jsonObj == null) {
                            deleteTempFile(path);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(null, 3);
                                }
                            });
                            return;
                        }
                        // Responses that arrive after an account change are dropped without
                        // posting.
                        if (!dynamic.isCurrentUser()) {
                            deleteTempFile(path);
                            return;
                        }
                        // The descriptor is appended before submitActivity counts the array, so
                        // the last upload to return triggers the post.
                        array.put(jsonObj);
                        deleteTempFile(path);
                        submitActivity(dynamic, activite, array, paths);
                    }
                });
            }
        }
    }

    /**
     * Fetches one page in the background and delivers it on the main thread. refresh restarts
     * paging and chooses the result codes. cancelled is checked after the network call and again
     * at delivery, because cancelling cannot stop the blocking request itself.
     */
    class ActivityListTask extends AsyncTask<Void, Void, List<ActiviteBean>> {

        private boolean refresh;

        private boolean cancelled;

        @Override
        protected List<ActiviteBean> doInBackground(Void... params) {
            return loadList(params);
        }


        @Override
        protected void onPostExecute(List<ActiviteBean> result) {
            deliverList(result);
        }

        /**
         * Builds a 10-item page request at the current pageNum, stamped with the current time.
         * List type param -11 picks the endpoint: 0 uses the list URL, 1 uses the apply-list URL,
         * and any other value falls back to the list URL.
         */
        protected List<ActiviteBean> loadList(Void... params) {
            if (refresh) {
                // Resetting here, inside the background call, makes a refresh always ask for the
                // first page.
                pageNum = 1;
            }
            Map<String, String> map = new HashMap<>();
            map.put("channelId", (String) callback.getParam(-2));
            map.put("queryTime", AppUtils.formatDateTimeSeconds(System.currentTimeMillis()));
            map.put("pageNum", pageNum + "");
            map.put("pageSize", "10");

            ArrayList<ActiviteBean> result = null;
            int type = (int) callback.getParam(-11);

            String url = null;
            switch (type) {
                case 0:
                    url = "https://api.service.example/channel/activity/list";
                    break;
                case 1:
                    url =  "https://api.service.example/channel/activity/applyList";
                    break;
            }
            if (url == null) {
                url =  "https://api.service.example/channel/activity/list";
            }
            String data = JsonHttpClient.postStringMap(map, url);
            // A cancelled task skips parsing and returns null, so pageNum is not advanced.
            if (!cancelled) {
                result = parseActivities(data, cancelled, false);

                // For type 0 the activities held in ChannelDatabase but missing from param 120 are
                // placed at index 0. This happens only when the page parsed and there is at least
                // one such entry.
                if (type == 0) {
                    ArrayList<ActiviteBean> circleActivites = (ArrayList<ActiviteBean>) callback.getParam(120);
                    ArrayList<ActiviteBean> outlets = ChannelDatabase.getInstance().filterActivitiesNotInCircle(3, circleActivites);
                    if (result != null && !outlets.isEmpty()) {
                        result.addAll(0, outlets);
                    }
                }
            }

            return result;
        }

        /**
         * Success yields code -9 on refresh and -1 when loading more. A null result yields 102 on
         * refresh and 107 otherwise. A destroyed presenter or a cancelled task delivers nothing.
         */
        protected void deliverList(List<ActiviteBean> result) {

            firstLoad = false;
            if (destroyed || cancelled) {
                return;
            }

            int type = (int) callback.getParam(-11);

            if (type == 0) {
            }
            if (result != null) {
                callback.onResult(result, refresh ?  -9 :  -1);
            } else {
                callback.onResult(null, refresh ?  102 :  107);
            }
        }

        /**
         * The flag is set before AsyncTask.cancel(true) so that loadList and deliverList see it
         * even when the background work has already finished.
         */
        private void cancel2() {
            cancelled = true;
            cancel(true);
        }
    }
    /**
     * Turns a list response into beans. On success it stores the server's lastPage flag in the
     * inherited ready field and parses every "list" entry; if "list" is absent, data itself is
     * parsed as one activity. For example, at pageNum 1 with ten entries it returns ten beans,
     * caches their dynamics and moves pageNum to 2. Failures return null and show a toast only
     * after the first load, and never in scan mode.
     */
    private ArrayList<ActiviteBean> parseActivities(String result, boolean cancelled, boolean isScan) {
        ArrayList<ActiviteBean> actiList = null;
        int type = (int) callback.getParam(-11);
        try {
            JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    if (!isScan) {
                        ready = data.optBoolean("lastPage", false);
                    }

                    ArrayList<DynamicBean> dynamicArray = new ArrayList<>();
                    actiList = new ArrayList<>();
                    JSONArray array = data.optJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject actiData = array.optJSONObject(i);
                            parseActivity(actiList, dynamicArray, actiData, type);
                        }
                    } else {
                        parseActivity(actiList, dynamicArray, data, type);
                    }
                    // Once cancelled, the parsed page is thrown away and nothing is cached.
                    if (cancelled) {
                        return null;
                    }
                    // Only the first page replaces the cached dynamics, so later pages do not
                    // overwrite them.
                    if (pageNum == 1 && !isScan) {
                        ChannelDatabase.getInstance().saveDynamics(dynamicArray,
                                true, 3);
                    }
                }
                if (!isScan) {
                    // The page advances after any success response, even one without a data
                    // object.
                    pageNum++;
                }
            } else {
                if (!firstLoad && !isScan) {
                    handleServerError(json, (R.string.toast_get_list_failure));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (!firstLoad && !isScan) {
                SApplication.showToast(R.string.toast_server_exception);
            }
        }
        return actiList;
    }

    /**
     * Maps one server object to an ActiviteBean. activityType 2 marks a vote, and localeFlag 1 and
     * applyFlag 1 set site and advance. top is set when topFlag is anything but 1, so 2 or a
     * missing key (read as 0) gives true. Empty resList strings are skipped.
     */
    private void parseActivity(ArrayList<ActiviteBean> list, ArrayList<DynamicBean> array, JSONObject json, int dynamic) {
        ActiviteBean acti = new ActiviteBean();
        acti.setVote(json.optInt("activityType", 1) == 2);
        acti.setUrl(json.optString("url"));
        acti.setId(json.optString("activityId"));
        acti.setTitle(json.optString("activityName"));
        acti.setSite((json.optInt("localeFlag") == 1));
        acti.setAdavance(json.optInt("applyFlag") == 1);
        acti.setTop(json.optInt("topFlag") != 1);
        acti.setPraiseNum(json.optInt("praiseNum"));
        acti.setCommentNum(json.optInt("commentNum"));
        acti.setReadNum(json.optInt("readNum"));
        acti.setApplyNum(json.optInt("joinNum"));
        acti.setCreateTime(json.optString("createTime"));
        acti.setPraise(json.optBoolean("isPraise"));
        acti.setCreatorId(json.optString("creatorId"));

        ArrayList<String> resUrl = new ArrayList<>();
        JSONArray resList = json.optJSONArray("resList");
        if (resList != null) {
            for(int k = 0; k < resList.length(); k++) {
                String res = resList.optString(k);
                if (!AppUtils.isEmptyString(res)) {
                    resUrl.add(res);
                }
            }
        }
        acti.setExtraContent(resUrl);
        list.add(acti);

        // Only non-vote activities are mirrored as dynamics for the cache. They keep the raw
        // server flags, state 0, and the list type as their UI type.
        if (!acti.isVote()) {
            DynamicBean bean = new DynamicBean();
            bean.setChannelId((String) callback.getParam(-2));
            bean.setDynamicId(acti.getId());

            bean.setActName(acti.getTitle());
            bean.setLocaleFlag(json.optInt("localeFlag"));
            bean.setApplyFlag(json.optInt("applyFlag"));
            bean.setTopFlag(json.optInt("topFlag"));

            bean.setPraiseNum(acti.getPraiseNum());
            bean.setCommentNum(acti.getCommentNum());
            bean.setReadNum(acti.getReadNum());
            bean.setApplyNum(acti.getApplyNum());
            bean.setPraises(acti.isPraise());
            bean.setCreatorId(acti.getCreatorId());
            JSONArray files = new JSONArray();
            for (String path : resUrl) {
                JSONObject json2 = new JSONObject();
                try {
                    json2.put("thumbnailPath", path);
                    json2.put("filePath", path);
                    files.put(json2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bean.setFileArray(files);
            bean.setCreateTime(acti.getFormatTime());

            bean.setSourceFlag(3);
            bean.setState(0);
            bean.setUiType(dynamic);
            array.add(bean);
        }
    }

    /**
     * Each call runs a new role task that is not stored, so destroy cannot cancel it. Delivery
     * still checks destroyed.
     */
    public void queryRole() {
        new RoleQueryTask().execute();
    }

    class RoleQueryTask extends AsyncTask<Void, Void, Integer> {

        private boolean cancelled;

        @Override
        protected Integer doInBackground(Void... params) {
            return requestRole(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            deliverRole(result);
        }

        /**
         * The role is data.roleType, or 0 if that key is missing. Code 4 is used when data is
         * absent, the server reports failure, or the body is not JSON.
         */
        protected Integer requestRole(Void... params) {
            String channelId = (String) callback.getParam(-2);
            Map<String, String> map = new HashMap<>();
            map.put("channelId", channelId);

            String result = JsonHttpClient.postStringMap(map, "https://api.service.example/channelUser/role/query");

            final JSONObject json;
            Integer roleType = null;
            if (cancelled) {
                return null;
            } else {
                try {
                    json = new JSONObject(result);
                    if (json.optBoolean("success", false)) {
                        JSONObject jsonObject = json.optJSONObject("data");
                        if (jsonObject != null) {
                            roleType = jsonObject.optInt("roleType");
                        }else {
                            roleType = 4;
                        }
                    } else {
                        roleType = 4;
                        // The error handler is posted to the handler here, while the other
                        // background paths in this class call it directly.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleServerError(json, R.string.toast_get_list_failure);
                            }
                        });
                    }
                } catch (JSONException e) {
                    roleType = 4;
                    e.printStackTrace();
                }
            }
            return roleType;
        }

        protected void deliverRole(Integer result) {
            // Code 168 carries the role, which is null when the task was cancelled before parsing.
            if (!destroyed && !cancelled) {
                callback.onResult(result, 168);
            }
        }
    }
    /**
     * A new task with refresh set restarts paging at page 1.
     */
    public void refresh() {
        if (previousTask != null) {
            previousTask.cancel2();
        }
        listTask = new ActivityListTask();
        listTask.refresh = true;
        listTask.execute();
    }

    /**
     * 删除活动
     */
    public boolean deleteActivity() {
        // Returns true as soon as the thread starts; the real outcome arrives later through the
        // callback.
        new Thread() {
            @Override
            public void run() {
                sendDeleteRequest();
            }
        }.start();
        return true;
    }

    /**
     * Deletes the activity held in param -6. Success broadcasts a count change and returns the
     * bean with code 106. A server failure shows its error and then also reports 103, and a parse
     * failure reports 103 alone.
     */
    protected void sendDeleteRequest() {
        final ActiviteListBean activity = (ActiviteListBean) callback.getParam(-6);
        Map<String, String> map = new HashMap<>();
        map.put("activityId", activity.getActivityId() + "");
        final String result = JsonHttpClient.postStringMap(map,  "https://api.service.example/channel/activity/del");
        Log.e("presenter","result = " + result);
        try {
            final JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(activity, 106);
                    }
                });
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleServerError(json, R.string.toast_delete_failure);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 103);
            }
        });
    }

    /**
     * 赞
     */
    public void togglePraise(final boolean praise) {
        // Code 1 is reported on the caller's thread before the request starts. A praise value of
        // true means the item is already praised, so the praise is cancelled.
        callback.onResult(null, 1);
        new Thread() {
            @Override
            public void run() {
                if (praise) {
                    cancelPraise();
                } else {
                    praise();
                }
            }
        }.start();
    }

    /**
     * On success the bean from param -6 is changed in place, for example 5 praises become 4 with
     * the praised flag cleared, and it is returned with code 101. Other outcomes end with code
     * 103.
     */
    private void cancelPraise() {
        final ActiviteListBean activity = (ActiviteListBean) callback.getParam(-6);
        Map<String, String> map = new HashMap<>();
        map.put("activityId", activity.getActivityId() + "");
        String result = JsonHttpClient.postStringMap(map, "https://api.service.example/channel/activity/cancelPraise");
        if (requesting) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");

                activity.setPraiseNum(activity.getPraiseNum() - 1);
                activity.setPraise(false);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(activity, 101);
                    }
                });

                return;
            } else {
                handleServerError(json, R.string.toast_praise_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 103);
            }
        });
    }

    /**
     * Mirrors cancelPraise with the count raised by one. It also broadcasts the activity id, the
     * current user's id and icon, and the new count so other receivers can update their praise
     * lists.
     */
    private void praise() {
        final ActiviteListBean activity = (ActiviteListBean) callback.getParam(-6);
        Map<String, String> map = new HashMap<>();
        map.put("activityId", activity.getActivityId());
        String result = JsonHttpClient.postStringMap(map, "https://api.service.example/channel/activity/praise");
        if (requesting) {
            return;
        }

        final JSONObject json;
        try {
            json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                activity.setPraiseNum(activity.getPraiseNum() + 1);
                activity.setPraise(true);

                DynamicBean.UserInfo userInfo = new DynamicBean.UserInfo();
                userInfo.setUserId(SApplication.getInstance().getAccount().getId());
                userInfo.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());

                Intent intent = new Intent("com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH");
                intent.putExtra("id", activity.getActivityId());
                intent.putExtra("data", userInfo);
                intent.putExtra("num", activity.getPraiseNum());
                SApplication.getInstance().sendBroadcast(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(activity, 101);
                    }
                });

                return;
            } else {
                handleServerError(json, R.string.toast_praise_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 103);
            }
        });
    }

    /**
     * 置顶
     */
    public void toggleTop(final boolean top) {
        // Same pattern as togglePraise: code 1 is reported at once, and true means the item is
        // already pinned, so the pin is removed.
        callback.onResult(null, 1);
        new Thread() {
            @Override
            public void run() {
                if (top) {
                    cancelTop();
                } else {
                    top();
                }
            }
        }.start();
    }

    /**
     * Param -6 is cast to ActiviteBean here, whereas the praise and delete methods cast it to
     * ActiviteListBean.
     */
    protected void cancelTop() {
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-6);
        Map<String, String> map = new HashMap<>();
        map.put("activityId", activite.getId());
        String result = JsonHttpClient.postStringMap(map, "https://api.service.example/channel/activity/cancelTop");
        if (requesting) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is changed on the handler's thread just before the callback, so
                        // the receiver sees the updated bean.
                        activite.setTop(false);
                        callback.onResult(activite, 105);
                    }
                });
                return;
            } else {
                handleServerError(json, R.string.toast_activite_cancle_top_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 103);
            }
        });
    }

    private void top() {
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-6);
        Map<String, String> map = new HashMap<>();
        map.put("activityId", activite.getId());
        String result = JsonHttpClient.postStringMap(map, "https://api.service.example/channel/activity/top");
        if (requesting) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activite.setTop(true);
                        callback.onResult(activite, 105);
                    }
                });
                return;
            } else if ("10302".equals(json.optString("errorCode"))) {
                handleServerError(json, R.string.toast_error_10302);

            } else {
                handleServerError(json, R.string.toast_activite_top_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 103);
            }
        });
    }
    /**
     * Both tracked list tasks are cancelled so that neither delivers after teardown.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (previousTask != null) {
            previousTask.cancel2();
        }
        if (listTask != null) {
            listTask.cancel2();
        }
    }
}
