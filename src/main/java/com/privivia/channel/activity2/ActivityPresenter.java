/*
 * Presents one activity screen. The constructor starts a DetailTask, which posts the activityId to
 * the detail endpoint and reports the parsed ActiviteBean. CommentListTask pages through the
 * comments 20 at a time. praise, submitComment and deleteComment each report code 1 to the
 * callback, then run a blocking HTTP post on a new thread and report back through handler or
 * ThreadUtils.runOnMain: 104, 102 or 106 on success, 103 on failure. They all read the current
 * activity from callback.getParam(-3), change its praise or comment count in place on success, and
 * broadcast a refresh intent.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an activity's detail and comments, and handles praising and commenting.
 */
public class ActivityPresenter extends ChannelPresenter {

    /**
     * Created by the constructor, so it is non-null for the presenter's whole life; destroy relies
     * on that when it cancels it without a null check.
     */
    private DetailTask detailTask;
    /**
     * Stays null until loadComments is first called, and is replaced on each call.
     */
    private CommentListTask commentTask;

    /**
     * Next comment page to request. It starts at 1 and advances only after a successful response,
     * so successive loads ask for pages 1, 2, 3, and nothing here resets it.
     */
    private int commentPage = 1;

    /**
     * The detail request is fired from the constructor itself, so creating the presenter is enough
     * to start loading; there is no separate start call.
     */
    public ActivityPresenter(Context $context) {
        super($context);
        this.context = $context;
        loadDetail();
    }

    private final Context context;

    /**
     * 获取活动详情
     */
    private void loadDetail() {
        detailTask = new DetailTask();
        detailTask.execute();
    }

    /**
     * 加载评论列表
     */
    public void loadComments() {
        // Cancelling with interrupt stops the old task's onPostExecute from running (AsyncTask
        // calls onCancelled instead), so only the newest request delivers a page to the callback.
        if (commentTask != null) {
            commentTask.cancel(true);
        }
        commentTask = new CommentListTask();
        commentTask.execute();
    }

    /**
     * 点赞
     */
    public boolean praise(final boolean isPraise) {
        // Returns true whatever happens; the real outcome arrives later through the callback,
        // after code 1 has been reported synchronously. When isPraise is true, no request is sent:
        // the toast and code 101 are posted via ThreadUtils.runOnMain from the new thread.
        // Otherwise sendPraise runs on that thread.
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-3);
        callback.onResult(null, 1);
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (isPraise) {
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show("你已经赞过了");
                            callback.onResult(null, 101);
                        }
                    });
                } else {
                    sendPraise();
                }
            }
        }).start();
        return true;
    }

    /**
     * Runs on a worker thread and blocks on the HTTP post. If loading is set when the post
     * returns, nothing at all is reported to the callback. On success the bean is updated here, on
     * the worker thread, before code 104 is posted. On a server error or unparsable JSON, the
     * toast and log come first and code 103 is posted after them.
     */
    private void sendPraise() {
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-3);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("activityId", activite.getId() + "");
        String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/praise");
        if (!loading) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    json.optJSONObject("data");
                    // Local count update: a bean with praiseNum 7 becomes 8, and 8 is what the
                    // broadcast carries as "num".
                    activite.setPraiseNum(activite.getPraiseNum() + 1);
                    activite.setPraise(true);
                    DynamicBean.UserInfo userBean = new DynamicBean.UserInfo();
                    userBean.setUserId(SApplication.getInstance().getAccount().getId());
                    userBean.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
                    // Receivers of this action get the activity id, a UserInfo holding the current
                    // account's id and icon, and the new praise count.
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH");
                    intent.putExtra("id", activite.getId());
                    intent.putExtra("data", userBean);
                    intent.putExtra("num", activite.getPraiseNum());
                    SApplication.getInstance().sendBroadcast(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(activite, 104);
                        }
                    });
                    // Skips the trailing 103 post; only the server-error branch and the
                    // JSONException path fall through to it.
                    return;
                } else {
                    handleServerError(json, R.string.toast_praise_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/praise");
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onResult(null, 103);
                }
            });
        }
    }

    /**
     * 提交评论
     */
    public void submitComment() {
        // Code 1 is reported and the content is read from param -5 on the calling thread, before
        // the worker starts. The text sent is therefore what the callback held when this method
        // was called.
        callback.onResult(null, 1);
        final String content = (String) callback.getParam(-5);
        new Thread(new Runnable() {

            @Override
            public void run() {
                postComment(content);
            }
        }).start();

    }

    /**
     * Blocking post of activityId and commentContent, run from a worker thread. On success, every
     * bean change, the broadcast and code 102 happen inside the posted Runnable rather than on the
     * worker thread. Failures end with code 103, and nothing is reported while loading is set.
     */
    private void postComment(final String content) {
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-3);
        // Used only as the broadcast's targetUserId; the request map carries just activityId and
        // commentContent.
        final String targetId = (String) callback.getParam(-60);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("activityId", activite.getId());
        map.put("commentContent", content);
        String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/comment");
        if (!loading) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    final JSONObject data = json.optJSONObject("data");

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The count is bumped locally, e.g. commentNum 12 becomes 13, without
                            // refetching the detail.
                            activite.setCommentNum(activite.getCommentNum() + 1);
                            ActiviteBean bean = new ActiviteBean();
                            ActiviteBean.CommentBean commentBean = new ActiviteBean.CommentBean();
                            commentBean.setCommentContent(content);
                            commentBean.setUserNickName(data.optString("nickName"));

                            // Nickname fallback order: the server's nickName, then the account
                            // nickname, then tv_usernickname formatted with the account id. The
                            // same chain is repeated for userBean below, so both objects end up
                            // with the same name.
                            if (AppUtils.isEmptyString(data.optString("nickName"))) {
                                if (AppUtils.isEmptyString(SApplication.getInstance().getAccount().getNickName())) {
                                    commentBean.setUserNickName(SApplication.getInstance().getResources()
                                            .getString(R.string.tv_usernickname, SApplication.getInstance().getAccount().getId()));
                                } else {
                                    commentBean.setUserNickName(SApplication.getInstance().getAccount().getNickName());
                                }
                            }

                            commentBean.setUserId(SApplication.getInstance().getAccount().getId());
                            // optInt gives 0 when the response has no activityCommentId; this id
                            // is what sendDeleteComment later posts.
                            commentBean.setActivityCommentId(data.optInt("activityCommentId"));
                            commentBean.setUserIcon(data.optString("userIcon"));
                            // Creation time is the device clock in milliseconds, not a server
                            // time.
                            commentBean.setCreateTime(System.currentTimeMillis());
                            // The bean passed to the callback only wraps the new comment; it is
                            // not the activity itself.
                            bean.setCommentBean(commentBean);
                            DynamicBean.UserInfo userBean = new DynamicBean.UserInfo();
                            userBean.setId(data.optString("id"));
                            userBean.setUserId(SApplication.getInstance().getAccount().getId());
                            userBean.setUserIcon(data.optString("userIcon"));
                            userBean.setNickName(data.optString("nickName"));

                            if (AppUtils.isEmptyString(data.optString("nickName"))) {
                                if (AppUtils.isEmptyString(SApplication.getInstance().getAccount().getNickName())) {
                                    userBean.setNickName(SApplication.getInstance().getResources()
                                            .getString(R.string.tv_usernickname, SApplication.getInstance().getAccount().getId()));
                                } else {
                                    userBean.setNickName(SApplication.getInstance().getAccount().getNickName());
                                }
                            }

                            userBean.setContent(content);
                            userBean.setTargetUserId(targetId);

                            // Receivers get the activity id and the UserInfo carrying the comment
                            // text, its author and its target.
                            Intent intent = new Intent("com.privivia.channel.constant.ACTION_CIRCLE_COMMENT_REFRESH");
                            intent.putExtra("id", activite.getId());
                            intent.putExtra("data", userBean);
                            SApplication.getInstance().sendBroadcast(intent);
                            callback.onResult(bean, 102);
                        }
                    });
                    return;
                } else {
                    handleServerError(json, R.string.toast_create_comment_failure);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/comment");
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onResult(null, 103);
                }
            });
        }
    }


    /**
     * bean is one comment row, an ActiviteBean wrapping a CommentBean. Code 1 is reported at once
     * and the request runs on a new thread.
     */
    public void deleteComment(final ActiviteBean bean) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendDeleteComment(bean);
            }
        }).start();
    }

    /**
     * Posts only the comment's activityCommentId. On success the activity's commentNum is
     * decremented inside the posted Runnable, e.g. 13 to 12, and the same wrapper bean is returned
     * with code 106 so the caller can drop that row. Failures end in 103, and nothing is reported
     * while loading is set.
     */
    private void sendDeleteComment(final ActiviteBean commentActivite) {
        final ActiviteBean activite = (ActiviteBean) callback.getParam(-3);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("activityCommentId", commentActivite.getCommentBean().getActivityCommentId() + "");
        String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/delComment");
        if (!loading) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activite.setCommentNum(activite.getCommentNum() - 1);
                            callback.onResult(commentActivite, 106);
                        }
                    });
                    return;
                } else {
                    handleServerError(json, R.string.toast_activite_delete_comment_failure);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/delComment");
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onResult(null, 103);
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The detail and comment tasks are cancelled; a running worker thread can still
        // deliver callbacks.
        detailTask.cancel(true);
        // commentTask is null when loadComments was never called.
        if (commentTask != null) {
            commentTask.cancel(true);
        }
    }

    /**
     * 获取详情
     */
    class DetailTask extends AsyncTask<Void, Void, ActiviteBean> {

        /**
         * doInBackground runs fetchDetail off the main thread; onPostExecute passes the result to
         * showDetail on the main thread.
         */
        @Override
        protected ActiviteBean doInBackground(Void... params) {
            return fetchDetail(params);
        }

        @Override
        protected void onPostExecute(ActiviteBean result) {
            showDetail(result);
        }

        /**
         * Posts the key from param -2 as activityId and maps the response's data object into a new
         * ActiviteBean. Returns null when the server reports failure, when data is absent, or when
         * the response cannot be parsed; showDetail turns that null into code 108.
         */
        protected ActiviteBean fetchDetail(Void... params) {

            String key = (String) callback.getParam(-2);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("activityId", key);
            String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/detail");
            ActiviteBean activite = null;
            try {
                // Missing numeric fields become 0 through optInt and NaN through optDouble;
                // missing strings become empty.
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    JSONObject j = json.optJSONObject("data");
                    if (j != null) {
                        activite = new ActiviteBean();
                        activite.setId(j.optString("activityId"));
                        activite.setTitle(j.optString("activityName"));//标题
                        // These 0/1 flags become booleans by comparing with 1, so any other value,
                        // including a missing one, reads as false.
                        activite.setAllDay(j.optInt("allDayFlag") == 1);//																		是否全天
                        activite.setStart_time(j.optString("startTime"));
                        activite.setEnd_time(j.optString("endTime"));
                        activite.setMoney(j.optString("activityMoney"));
                        activite.setDesc(j.optString("activityDesc"));//                                         活动简介
                        activite.setLocationLat(j.optDouble("locationLat"));//                    纬度
                        activite.setLocationLon(j.optDouble("locationLon"));//                    经度
                        activite.setTip(j.optString("remindTime"));//                                           提醒时间
                        activite.setAdavance(j.optInt("applyFlag") == 1);
                        activite.setSite(j.optInt("localeFlag") == 1);
                        activite.setPraiseNum(j.optInt("praiseNum"));//赞数量
                        activite.setCommentNum(j.optInt("commentNum"));//评论数量
                        activite.setReadNum(j.optInt("readNum"));//阅读数量
                        activite.setApplyNum(j.optInt("joinNum"));//报名数量
                        activite.setCreateTime(j.optString("createTime"));
                        // Inverted relative to the other flags: topFlag 1 gives top false, while 0
                        // or a missing flag gives true.
                        activite.setTop(1 != j.optInt("topFlag"));
                        activite.setApply(j.optBoolean("isApply"));
                        activite.setPraise(j.optBoolean("isPraise"));
                        activite.setManagerFlag(j.optInt("managerFlag"));

                        activite.setVerified(j.optInt("verified"));
                        activite.setUserCode(j.optString("userCode"));
                        activite.setNickName(j.optString("nickName"));//昵称
                        activite.setActivityAddr(j.optString("activityAddr"));//地址
                        activite.setActivityType(j.optString("activityType"));//活动分类
                        activite.setEndFlag(j.optInt("endFlag"));
                        // Thumbnail paths and full file paths are collected in two parallel lists,
                        // so index i in each refers to the same resList entry.
                        ArrayList<String> array = new ArrayList<>();
                        ArrayList<String> path = new ArrayList<>();
                        JSONArray ar = j.optJSONArray("resList");
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject o = ar.optJSONObject(i);
                            array.add(o.optString("thumbnailPath"));
                            path.add(o.optString("filePath"));
                        }
                        activite.setExtraContent(array);
                        activite.setFileList(path);
                    }
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/detail");
            }
            return activite;
        }

        /**
         * Drops the result without any callback when the presenter is destroyed or loading is set.
         * Otherwise code -1 carries the bean, and 108 reports that no bean was built.
         */
        protected void showDetail(ActiviteBean result) {
            if (destroyed || loading) {
                return;
            }
            if (result != null) {
                callback.onResult(result, -1);
            } else {
                callback.onResult(null, 108);
            }
        }
    }

    /**
     * 更新评论数据
     */
    class CommentListTask extends AsyncTask<Void, Void, ArrayList<ActiviteBean>> {

        /**
         * Same AsyncTask split as DetailTask: fetchComments runs off the main thread and
         * showComments runs on it.
         */
        @Override
        protected ArrayList<ActiviteBean> doInBackground(Void... params) {
            return fetchComments(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ActiviteBean> result) {
            showComments(result);
        }

        /**
         * Param -3 must yield a non-null ActiviteBean, since its id is read at once to build the
         * request.
         */
        protected ArrayList<ActiviteBean> fetchComments(Void... params) {
            ActiviteBean activite = (ActiviteBean) callback.getParam(-3);
            ArrayList<ActiviteBean> list = new ArrayList<ActiviteBean>();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("activityId", activite.getId());
            map.put("pageNum", commentPage + "");
            map.put("pageSize", "20");
            String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/commentList");
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    // The page counter moves on only after a success flag, so a failed request
                    // asks for the same pageNum next time.
                    commentPage++;
                    JSONObject j = json.optJSONObject("data");
                    if (j != null) {
                        // ready takes the server's lastPage flag, or false when the flag is
                        // absent.
                        ready = j.optBoolean("lastPage", false);
                        JSONArray array = j.optJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            ActiviteBean r = new ActiviteBean();

                            ActiviteBean.CommentBean commentBean = new ActiviteBean.CommentBean();
                            // Unlike the other fields, getInt throws when activityCommentId is
                            // missing or not a number. The catch below then shows the toast, and
                            // the comments parsed before it are still returned, e.g. two items if
                            // the third one is bad.
                            commentBean.setActivityCommentId(o.getInt("activityCommentId"));
                            commentBean.setCommentContent(o.optString("commentContent"));
                            commentBean.setCreateTime(AppUtils.parseDateTime(o.optString("createTime")));
                            commentBean.setTargetUserId(o.optInt("targetUserId"));
                            commentBean.setTargetUserNickName(o.optString("targetUserNickName"));
                            commentBean.setUserIcon(o.optString("userIcon"));
                            commentBean.setUserId(o.optString("userId"));
                            commentBean.setUserNickName(o.optString("userNickName"));

                            r.setCommentBean(commentBean);
                            list.add(r);
                        }
                    }
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/commentList");
            }
            // Always a list, possibly empty: a failed or unparsable response yields an empty or
            // partial list rather than null.
            return list;
        }

        /**
         * The list from fetchComments is delivered with code -6, including an empty list from a
         * failed request.
         */
        protected void showComments(ArrayList<ActiviteBean> result) {
            if (result != null) {
                callback.onResult(result, -6);
            } else {
                callback.onResult(null, 3);
            }
        }
    }

}
