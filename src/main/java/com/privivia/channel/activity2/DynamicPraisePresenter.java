/*
 * Drives a post-detail screen for either a channel dynamic or a live-circle post, chosen by
 * getParam(-50), and reports each outcome through callback.onResult with a numeric code. The
 * comment list and the praise-user list load through AsyncTask subclasses. Their background step
 * posts to the server and parses the JSON, and their post-execute step delivers the result unless
 * the presenter is destroyed or the task was cancelled. Comment, delete and praise run on plain
 * threads and report back through handler.post. pageNum is shared by both comment tasks and
 * advances only after a successful page, so repeated loadComments calls page forward.
 */
package com.privivia.channel.activity2;

import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicPraisePresenter extends ChannelPresenter{

    /**
     * Next comment page to request, starting at 1. Both comment tasks read it and add one after
     * each successful response, so after pages 1 and 2 have loaded it holds 3. Nothing in this
     * class resets it.
     */
    private int pageNum = 1;
    /**
     * Each task field holds the most recent task of its kind, so a new request can cancel the
     * previous one and destroy can cancel all three.
     */
    private DynamicCommentListTask dynamicCommentTask;
    private PraiseListTask praiseListTask;
    private LiveCommentListTask liveCommentTask;

    /**
     * Filled by PraiseListTask from the detail response's channelName; it stays null until a
     * detail request succeeds.
     */
    private String channelName;

    public DynamicPraisePresenter(BaseActivity baseActivity) {
        super(baseActivity);
    }

    /**
     * Cancelling only sets each task's flag. A request already in flight still runs to the end,
     * but its result is dropped before it reaches callback.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (praiseListTask != null)
            praiseListTask.cancel();

        if (dynamicCommentTask != null)
            dynamicCommentTask.cancel();

        if(liveCommentTask != null)
            liveCommentTask.cancel();
    }

    /**
     * Loads one page of comments for a channel dynamic. As an inner class it reads pageNum, ready
     * and callback of the enclosing presenter directly, without an owner field.
     */
    class DynamicCommentListTask extends AsyncTask {
        private boolean cancelled;

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because startCommentLoad calls execute with a Void array.
            return loadDynamicComments((Void[])params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onDynamicCommentsLoaded((List<DynamicBean>)obj);
        }

        protected List<DynamicBean> loadDynamicComments(Void... params){
            // getParam(-3) supplies the post being viewed, and its id and channel id key the
            // request; each page asks for 20 comments.
            DynamicBean target = (DynamicBean) callback.getParam(-3);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("dynamicId", "" + target.getDynamicId());
            paramMap.put("channelId", target.getChannelId());
            paramMap.put("pageNum", "" + pageNum);
            paramMap.put("pageSize", "20");
            String jsonStr = JsonHttpClient.postStringMap(paramMap,
                    "https://api.channel-app.example/commentDynamicList");
            List<DynamicBean> list = null;
            // The flag is checked after the network call, so a cancelled task skips parsing and
            // leaves pageNum and the post's read state unchanged.
            if (cancelled)
                return list;

            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.optBoolean("success", false)) {
                    // pageNum grows only on a successful response, so a failed page is requested
                    // again on the next load.
                    pageNum++;
                    target.setReads(true);
                    list = new ArrayList<DynamicBean>();
                    json = json.optJSONObject("data");
                    // ready takes the server's lastPage flag, and is false when the key is absent.
                    ready = json.optBoolean("lastPage", false);
                    JSONArray jsonArray = json.optJSONArray("list");
                    // A success without a list array still returns an empty list, so the caller
                    // gets code 101 with no items.
                    if (jsonArray != null) {
                        json = null;
                        int totalCount = jsonArray.length();
                        for (int i = 0; i < totalCount; i++) {
                            json = jsonArray.optJSONObject(i);
                            DynamicBean model = new DynamicBean();
                            UserInfo userInfo = new UserInfo();
                            userInfo.setUserIcon(json.optString("userIcon"));
                            userInfo.setUserId(json.optString("userId"));
                            userInfo.setNickName(json.optString("nickName"));
                            model.setCreateTime(json.optLong("createTime"));
                            model.setUserInfo(userInfo);
                            model.setContent(json.optString("commentContent"));
                            list.add(model);
                        }
                    }
                } else {
                    // An unsuccessful response yields null, which onDynamicCommentsLoaded turns
                    // into code 3.
                    handleServerError(json, R.string.toast_get_list_failure);
                    list = null;
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor here throws JSONException, so list is still null
                // and the caller also gets code 3.
                e.printStackTrace();
                LogUtils.logInfo("释放<<<：动态品论");
                SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
            }
            return list;
        }

        protected void onDynamicCommentsLoaded(List<DynamicBean> list){
            // A result from a destroyed presenter or a cancelled task is dropped without any
            // callback.
            if (destroyed || cancelled) {
                return;
            }

            if (list != null) {
                callback.onResult(list, 101);
            } else {
                callback.onResult(null, 3);
            }
        }

        private void cancel() {
            cancelled = true;
        }
    }

    /**
     * Cancels the running comment task so that only the newest request reaches callback.
     */
    public void startCommentLoad(){
        if (dynamicCommentTask != null)
            dynamicCommentTask.cancel();
        dynamicCommentTask = new DynamicCommentListTask();
        dynamicCommentTask.execute(new Void[0]);
    }

    /**
     * Loads the next comment page: live-circle comments when getParam(-50) is true, dynamic
     * comments otherwise.
     */
    public void loadComments() {
        // getParam(-50) is unboxed, so it must return a non-null Boolean.
        if ((Boolean) callback.getParam(-50)) {
            if (liveCommentTask != null)
                liveCommentTask.cancel();
            liveCommentTask = new LiveCommentListTask();
            // owner must be set before execute, because the task reads callback, pageNum and ready
            // through it in the background.
            liveCommentTask.owner = this;
            liveCommentTask.execute(new Void[0]);
        } else {
            startCommentLoad();
        }
    }

    /**
     * Loads the praise users and the channel name of the post (105, or 106 on failure).
     */
    public void loadDetail() {
        if (praiseListTask != null)
            praiseListTask.cancel();
        praiseListTask = new PraiseListTask();
        // Set before execute for the same reason: loadPraiseUsers reads callback and writes
        // channelName through owner.
        praiseListTask.owner = this;
        praiseListTask.execute(new Void[0]);
    }

    /**
     * The post's channel name, known once loadDetail has answered.
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * Posts the input text (getParam(-5)) as a comment on the post: code 1 first, then 102 with
     * the new comment (a DynamicBean holding the text and the current user) or 103 on failure.
     * The circle lists hear of it through ACTION_CIRCLE_COMMENT_REFRESH.
     */
    public void submitComment() {
        // Code 1 is sent on the calling thread before any work. The text, the post and the circle
        // flag are read here and captured as finals for the worker thread.
        callback.onResult(null, 1);
        final String content = (String) callback.getParam(-5);
        final DynamicBean target = (DynamicBean) callback.getParam(-3);
        final boolean liveCircle = (Boolean) callback.getParam(-50);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("content", content);
                // A live-circle post is identified by lcId alone, while a channel dynamic needs
                // both dynamicId and channelId.
                if (liveCircle) {
                    paramMap.put("lcId", target.getDynamicId());
                } else {
                    paramMap.put("dynamicId", target.getDynamicId());
                    paramMap.put("channelId", target.getChannelId());
                }
                String jsonStr = JsonHttpClient.postStringMap(paramMap, liveCircle
                        ? "https://api.channel-app.example/liveCircle/comment"
                        : "https://api.channel-app.example/createComment");
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (json.optBoolean("success", false)) {
                        JSONObject data = json.optJSONObject("data");
                        final UserInfo user = new UserInfo();
                        // The comment id comes from the response's data when present, and is null
                        // otherwise.
                        user.setId(data == null ? null : data.optString("commentId"));
                        user.setUserId(SApplication.getInstance().getAccount().getId());
                        user.setNickName(SApplication.getInstance().getAccount().getNickName());
                        user.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
                        user.setContent(content);
                        final DynamicBean comment = new DynamicBean();
                        comment.setUserInfo(user);
                        comment.setContent(content);
                        comment.setCreateTime(System.currentTimeMillis());
                        // The post's comment count is raised on the worker thread before the
                        // broadcast and callback are posted.
                        target.setCommentNum(target.getCommentNum() + 1);
                        handler.post(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(
                                        "com.privivia.channel.constant.ACTION_CIRCLE_COMMENT_REFRESH");
                                intent.putExtra("id", target.getDynamicId());
                                intent.putExtra("data", user);
                                SApplication.getInstance().sendBroadcast(intent);
                                // The broadcast above is sent even after destroy; only the
                                // callback is skipped.
                                if (!destroyed) {
                                    callback.onResult(comment, 102);
                                }
                            }
                        });
                        // Returning here keeps the failure post below from running. An
                        // unsuccessful response and a JSONException both reach that post and
                        // produce code 103.
                        return;
                    }
                    handleServerError(json, R.string.toast_create_comment_failure);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (!destroyed) {
                            callback.onResult(null, 103);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes the post: code 1 first, then 2 when it is gone or 3 on failure.
     */
    public void deleteDynamic() {
        // Code 1 goes out on the calling thread before the request thread starts.
        callback.onResult(null, 1);
        final DynamicBean target = (DynamicBean) callback.getParam(-3);
        final boolean liveCircle = (Boolean) callback.getParam(-50);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                // Deletion uses lcId for a live-circle post and dynamicId otherwise; unlike
                // commenting, no channel id is sent.
                if (liveCircle) {
                    paramMap.put("lcId", target.getDynamicId());
                } else {
                    paramMap.put("dynamicId", target.getDynamicId());
                }
                String jsonStr = JsonHttpClient.postStringMap(paramMap, liveCircle
                        ? "https://api.channel-app.example/liveCircle/delete"
                        : "https://api.channel-app.example/removeDynamic");
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    success = json.optBoolean("success", false);
                    if (!success) {
                        handleServerError(json, R.string.toast_delete_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                }
                // Copied into a final local so the posted Runnable can read it. success stays
                // false on a JSONException, which gives code 3.
                final boolean deleted = success;
                handler.post(new Runnable() {
                    public void run() {
                        if (!destroyed) {
                            callback.onResult(null, deleted ? 2 : 3);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the post detail, whose praise list and channel name feed loadDetail. It reads
     * presenter state through owner.
     */
    class PraiseListTask extends AsyncTask{
        DynamicPraisePresenter owner;
        private boolean cancelled;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPraiseUsers((Void[])params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onPraiseUsersLoaded((List<UserInfo>)obj);
        }

        protected List<UserInfo> loadPraiseUsers(Void... params){
            DynamicBean target = (DynamicBean) owner.callback.getParam(-3);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            // All three keys are sent for both kinds of post; only the endpoint changes with
            // getParam(-50).
            paramMap.put("dynamicId", "" + target.getDynamicId());
            paramMap.put("channelId", target.getChannelId());
            paramMap.put("lcId", target.getDynamicId());
            String jsonStr = JsonHttpClient.postStringMap(
                    paramMap, (Boolean) owner.callback.getParam(-50)
                            ? "https://api.channel-app.example/liveCircle/liveCircleDetail"
                            : "https://api.channel-app.example/detailChannelDynamic");
            List<UserInfo> list = null;
            // As in the comment tasks, a cancelled task stops before parsing, so channelName and
            // the read state stay unchanged.
            if (cancelled)
                return list;

            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.optBoolean("success", false)) {
                    target.setReads(true);
                    list = new ArrayList<>();
                    json = json.optJSONObject("data");
                    // channelName is written on the background thread and read later through
                    // getChannelName.
                    owner.channelName = json.optString("channelName");
                    JSONArray jsonArray = json.optJSONArray("praiseList");
                    if (jsonArray != null) {
                        json = null;
                        int totalCount = jsonArray.length();
                        for (int i = 0; i < totalCount; i++) {
                            json = jsonArray.optJSONObject(i);
                            // Praise entries carry only the user's icon and id.
                            UserInfo userInfo = new UserInfo();
                            userInfo.setUserIcon(json.optString("userIcon"));
                            userInfo.setUserId(json.optString("userId"));
                            list.add(userInfo);
                        }
                    }
                } else {
                    owner.handleServerError(json, R.string.toast_get_list_failure);
                    list = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.logInfo("释放<<<：动态详情");
                SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
            }
            return list;
        }

        /**
         * Delivers code 105 with the user list or 106 on failure, unless the presenter is
         * destroyed or this task was cancelled.
         */
        protected void onPraiseUsersLoaded(List<UserInfo> list){
            if (owner.destroyed || cancelled) {
                return;
            }

            if (list != null) {
                owner.callback.onResult(list, 105);
            } else {
                owner.callback.onResult(null, 106);
            }
        }

        private void cancel() {
            cancelled = true;
        }

    }

    /**
     * Loads a page of live-circle comments. It differs from DynamicCommentListTask in keying the
     * request by lcId, also reading targetUserId and taking the text from "content". It shares
     * owner.pageNum and owner.ready with that task.
     */
    class LiveCommentListTask extends AsyncTask {
        private boolean cancelled;
        DynamicPraisePresenter owner;
        @Override
        protected Object doInBackground(Object[] params) {
            return loadLiveComments((Void[])params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onLiveCommentsLoaded((List<DynamicBean>)obj);
        }

        protected List<DynamicBean> loadLiveComments(Void... params){
            DynamicBean target = (DynamicBean) owner.callback.getParam(-3);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            // Only the post id and paging are sent; live-circle comments need no channel id.
            paramMap.put("lcId", "" + target.getDynamicId());
            paramMap.put("pageNum", "" + owner.pageNum);
            paramMap.put("pageSize", "20");
            String jsonStr = JsonHttpClient.postStringMap(paramMap,
                    "https://api.channel-app.example/liveCircle/commentList");
            List<DynamicBean> list = null;
            if (cancelled)
                return list;

            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.optBoolean("success", false)) {
                    // Same paging rule as the dynamic comments: pageNum advances only on success.
                    owner.pageNum++;
                    target.setReads(true);
                    list = new ArrayList<DynamicBean>();
                    json = json.optJSONObject("data");
                    owner.ready = json.optBoolean("lastPage", false);
                    JSONArray jsonArray = json.optJSONArray("list");
                    if (jsonArray != null) {
                        json = null;
                        int totalCount = jsonArray.length();
                        for (int i = 0; i < totalCount; i++) {
                            json = jsonArray.optJSONObject(i);
                            DynamicBean model = new DynamicBean();
                            UserInfo userInfo = new UserInfo();
                            userInfo.setUserIcon(json.optString("userIcon"));
                            userInfo.setUserId(json.optString("userId"));
                            userInfo.setNickName(json.optString("nickName"));
                            userInfo.setTargetUserId(json.optString("targetUserId"));
                            model.setCreateTime(json.optLong("createTime"));
                            model.setUserInfo(userInfo);
                            //评论内容
                            model.setContent(json.optString("content"));
                            list.add(model);
                        }
                    }
                } else {
                    owner.handleServerError(json, R.string.toast_get_list_failure);
                    list = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.logInfo("释放<<<：生活圈评论");
                SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
            }
            return list;
        }

        protected void onLiveCommentsLoaded(List<DynamicBean> list){
            // Same result codes as the dynamic comment task: 101 with the list, 3 on failure.
            if (owner.destroyed || cancelled) {
                return;
            }

            if (list != null) {
                owner.callback.onResult(list, 101);
            } else {
                owner.callback.onResult(null, 3);
            }
        }

        private void cancel() {
            cancelled = true;
        }
    }

    /**
     * Returns false and shows a toast when the post is already praised. Otherwise it sends code 1
     * and starts the request for the matching post type, and returns true before any response
     * arrives.
     */
    public boolean praise(){
        boolean result = false;

        DynamicBean target = (DynamicBean) callback.getParam(-3);
        if (target.isPraises()) {
            SApplication.showToast(Integer.valueOf(R.string.toast_parise_again));
            result = false;
        }else{
            callback.onResult(null, 1);
            if((Boolean)this.callback.getParam(-50)){
                // sendLiveCirclePraise starts its own thread, so no thread is created here; its
                // return value is not used.
                sendLiveCirclePraise();
                result = true;
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendPraiseRequest();
                    }
                }).start();
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs on a worker thread started by praise. On success it raises the post's praise count and
     * marks it praised before posting, so the broadcast's num carries the new count, e.g. 4 when
     * the post had 3.
     */
    private void sendPraiseRequest(){
        final DynamicBean target = (DynamicBean) callback.getParam(-3);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("dynamicId", target.getDynamicId() + "");
        paramMap.put("channelId", target.getChannelId());
        String jsonStr = JsonHttpClient.postStringMap(paramMap,
                "https://api.channel-app.example/praiseDynamic");
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.optBoolean("success", false)) {
                json = json.optJSONObject("data");
                target.setPraiseNum(target.getPraiseNum() + 1);// 点赞成功增加
                // 点赞数量
                target.setPraises(true);
                // The broadcast goes to the circle lists with the post id, the current user and
                // the new count. Code 104 carries the updated post itself.
                handler.post(new Runnable() {
                    public void run() {
                        UserInfo user = new UserInfo();
                        user.setUserId(SApplication.getInstance()
                                .getAccount().getId());
                        user.setUserIcon(SApplication.getInstance()
                                .getAccount().getUserIcon());
                        // 点赞成功通知动态列表刷新点赞数量
                        Intent intent = new Intent(
                                "com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH");
                        intent.putExtra("id", target.getDynamicId());
                        intent.putExtra("data", user);
                        intent.putExtra("num", target.getPraiseNum());
                        SApplication.getInstance().sendBroadcast(intent);
                        if (!destroyed) {
                            callback.onResult(target, 104);
                        }
                    }
                });
                return;
            }
            // An unsuccessful response and a JSONException both fall through to the code 103 post
            // below.
            handleServerError(json, R.string.toast_praise_failure);
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
        }
        handler.post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    callback.onResult(null, 103);
                }
            }
        });

    }


    /**
     * Starts its own worker thread and always returns true. Unlike sendPraiseRequest, it checks
     * destroyed right after the request and then stops without any callback. It sends the
     * broadcast from the worker thread, and its posted callbacks do not check destroyed again.
     */
    private boolean sendLiveCirclePraise(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                final DynamicBean target = (DynamicBean) callback.getParam(-3);
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("lcId", target.getDynamicId() + "");
                String jsonStr = JsonHttpClient.postStringMap(paramMap,
                        "https://api.channel-app.example/liveCircle/praiseLiveCircle");
                if (destroyed)
                    return;
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (json.optBoolean("success", false)) {
                        json = json.optJSONObject("data");
                        // Same update as sendPraiseRequest: the count rises by one and the post is
                        // marked praised before the broadcast.
                        target.setPraiseNum(target.getPraiseNum() + 1);// 点赞成功增加
                        // 点赞数量
                        target.setPraises(true);
                        UserInfo user = new UserInfo();
                        user.setUserId(SApplication.getInstance()
                                .getAccount().getId());
                        user.setUserIcon(SApplication.getInstance()
                                .getAccount().getUserIcon());
                        // 点赞成功通知动态列表刷新点赞数量
                        Intent intent = new Intent(
                                "com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH");
                        intent.putExtra("id", target.getDynamicId());
                        intent.putExtra("data", user);
                        intent.putExtra("num", target.getPraiseNum());
                        SApplication.getInstance().sendBroadcast(intent);
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onResult(target, 104);
                            }
                        });
                        return;
                    }
                    // An unsuccessful response and a JSONException both end in code 103.
                    handleServerError(json, R.string.toast_praise_failure);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                }
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(null, 103);
                    }
                });
            }
        }).start();
        return true;
    }
}
