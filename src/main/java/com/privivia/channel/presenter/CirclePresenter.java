/*
 * Loads the circle list on background threads, turns each item into a DynamicBean, and hands the
 * results to the callback on the handler's thread unless the presenter was destroyed. Praise,
 * comment and delete requests go through request(), which gives the envelope's data or null, and
 * then through report(), so each outcome reaches the callback on the handler's thread. A resend
 * uploads each local picture, scaling large ones first, and collects the upload answers in one
 * shared JSONArray. Once the answers match the number of paths it submits, and finishSending or
 * failSending clears the sending mark, updates the local database and broadcasts the result.
 * pageNum, deletedChannelIds and userRoles persist between pages and are written by the loading
 * threads.
 */
package com.privivia.channel.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The life circle: the posts (sourceFlag 1), channel dynamics (2) and activities (3) of the user's
 * channels, ten to a page, with praise, comments, delete and the resending of posts that failed.
 * Results: 119 first page, -4 page after a refresh, -1 next page, 107 list failure (102 first
 * after a refresh), 104 post praised or comment deleted, 1 comment or delete request started,
 * then 103 comment sent or 2 post deleted, 3 request failed, 101 activity added. getParam(-9) is the post being commented on, -8 / -11 the
 * id and name of the user replied to.
 */
public class CirclePresenter extends ChannelPresenter {

    /**
     * Base of the post and dynamic endpoints; activity praise, delete and post requests use their
     * own full address instead.
     */
    private static final String HOST = "https://api.channel-app.example";

    /**
     * Next page for loadMore: the loaded page plus one after each successful load, so a successful
     * refresh or first load sets it to 2.
     */
    private int pageNum = 1;
    /**
     * Replaced, not merged, whenever a page carries the server's deleted-channel array; a page
     * without that array leaves it as it was.
     */
    private final Set<String> deletedChannelIds = new HashSet<String>();
    /**
     * Keyed by dynamic id and filled only from items carrying userRole; entries are never removed,
     * so a later page overwrites only the ids it repeats.
     */
    private final Map<String, Integer> userRoles = new HashMap<String, Integer>();
    /**
     * Message ids being resent; synchronized because upload callbacks and worker threads add and
     * remove ids while isSending may be asked from another thread.
     */
    private final Set<String> sendingIds = Collections.synchronizedSet(new HashSet<String>());

    public CirclePresenter(Context context) {
        super(context);
    }

    public CirclePresenter(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Channels the user has left; their posts are not shown.
     */
    public Set<String> getDeletedChannelIds() {
        // The live set is returned, not a copy, so its contents change whenever a later page
        // brings a new deleted-channel array.
        return deletedChannelIds;
    }

    /**
     * The user's role in the channel of an activity in the list; 4 (member) when not known.
     */
    public int getUserRole(String dynamicId) {
        Integer role = userRoles.get(dynamicId);
        return role == null ? 4 : role;
    }

    /**
     * True from the start of resendDynamic or resendActivity until finishSending or failSending
     * runs for that message id.
     */
    public boolean isSending(String messageId) {
        return sendingIds.contains(messageId);
    }

    public void loadCircle() {
        loadPage(1, 119);
    }

    public void refresh() {
        loadPage(1, -4);
    }

    public void loadMore() {
        loadPage(pageNum, -1);
    }

    /**
     * Fetches one page of ten on a new thread and passes it to the callback with the given code. A
     * failed list always reports 107, and a failed refresh reports 102 just before it. pageNum and
     * ready change only on success, so a failed loadMore asks for the same page again.
     */
    private void loadPage(final int page, final int code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("pageNum", "" + page);
                params.put("pageSize", "10");
                JSONObject data = request(HOST + "/liveCircle/list", params, R.string.toast_get_list_failure);
                List<DynamicBean> list = null;
                if (data != null) {
                    list = parseList(data);
                    // The server's lastPage, false when absent, goes into the inherited ready
                    // field.
                    ready = data.optBoolean("lastPage", false);
                    pageNum = page + 1;
                }
                final List<DynamicBean> result = list;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A presenter destroyed while the request ran gets no callback at all,
                        // neither the list nor a failure code.
                        if (destroyed) {
                            return;
                        }
                        if (result != null) {
                            callback.onResult(result, code);
                        } else {
                            if (code == -4) {
                                callback.onResult(null, 102);
                            }
                            callback.onResult(null, 107);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * One page of the list; the server's deleted-channel list, when sent, replaces the kept one.
     */
    private List<DynamicBean> parseList(JSONObject data) {
        // An absent array keeps the previous set; an empty array clears it.
        JSONArray deleted = data.optJSONArray("deleteChannelIdS");
        if (deleted != null) {
            deletedChannelIds.clear();
            for (int i = 0; i < deleted.length(); i++) {
                deletedChannelIds.add(deleted.optString(i));
            }
        }
        List<DynamicBean> result = new ArrayList<DynamicBean>();
        JSONArray list = data.optJSONArray("list");
        // A missing list gives an empty page rather than null, so the caller still reports success
        // with the page's code.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            DynamicBean dynamic = new DynamicBean();
            dynamic.setType(1);
            dynamic.setChannelId(item.optString("channelId"));
            dynamic.setChannelName(item.optString("channelName"));
            // Items without sourceFlag are treated as posts (1).
            dynamic.setSourceFlag(item.optInt("sourceFlag", 1));
            // Dynamics (2) take their id from dynamicId, posts and activities from id; praise,
            // comment and delete later send this id under whatever key their source needs.
            dynamic.setDynamicId(dynamic.getSourceFlag() == 2 ? item.optString("dynamicId") : item.optString("id"));
            dynamic.setMessageId(item.optString("messageId"));
            dynamic.setLocation(item.optString("location"));
            dynamic.setDynamicType(item.optInt("dynamicType", 1));
            // optString gives an empty string for a missing field, so trim never sees null.
            dynamic.setContent(item.optString("content").trim());
            dynamic.setActName(item.optString("actName"));
            dynamic.setVisibility(item.optInt("visibility", 1));
            dynamic.setPraiseNum(item.optInt("praiseNum", 0));
            dynamic.setCommentNum(item.optInt("commentNum", 0));
            dynamic.setReadNum(item.optInt("readNum", 0));
            dynamic.setPraise(item.optInt("isPraise", 0) != 0);
            dynamic.setRead(item.optInt("isRead", 0) != 0);
            // Dynamics are dated by createTime and the other sources by publishTime, each 0 when
            // missing.
            dynamic.setCreateTime(dynamic.getSourceFlag() == 2 ? item.optLong("createTime", 0) : item.optLong("publishTime", 0));
            // A failed resend is marked with state 2 in the database by failSending.
            dynamic.setState(0);

            List<String> files = new ArrayList<String>();
            List<String> thumbnailPaths = new ArrayList<String>();
            JSONArray fileArray = item.optJSONArray("files");
            // Paths and thumbnails are read in pairs, so files and thumbnailPaths keep the same
            // length and order; a later resend uploads from thumbnailPaths.
            for (int j = 0; fileArray != null && j < fileArray.length(); j++) {
                files.add(fileArray.optJSONObject(j).optString("filePath"));
                thumbnailPaths.add(fileArray.optJSONObject(j).optString("thumbnailPath"));
            }
            dynamic.setFileArray(fileArray);
            dynamic.setFiles(files);
            dynamic.setThumbnailPaths(thumbnailPaths);

            JSONArray commentArray = item.optJSONArray("commentList");
            List<UserInfo> comments = new ArrayList<UserInfo>();
            for (int j = 0; commentArray != null && j < commentArray.length(); j++) {
                JSONObject temp = commentArray.optJSONObject(j);
                UserInfo comment = new UserInfo();
                comment.setId(temp.optString("commentId"));
                // In a comment, id is the author's user id, while commentId is the comment's own
                // id, which deleteComment matches against.
                comment.setUserId(temp.optString("id"));
                comment.setNickName(temp.optString("nickName"));
                comment.setContent(temp.optString("content").trim());
                comment.setTargetUserId(temp.optString("targetUserId"));
                comment.setTargetUserName(temp.optString("targetUserName"));
                comments.add(comment);
            }
            dynamic.setCommentArray(commentArray);
            dynamic.setCommentList(comments);

            JSONArray praiseArray = item.optJSONArray("praiseList");
            List<UserInfo> praises = new ArrayList<UserInfo>();
            for (int j = 0; praiseArray != null && j < praiseArray.length(); j++) {
                UserInfo praise = new UserInfo();
                praise.setUserId(praiseArray.optJSONObject(j).optString("id"));
                praise.setUserIcon(praiseArray.optJSONObject(j).optString("userIcon"));
                praises.add(praise);
            }
            dynamic.setPraiseArray(praiseArray);
            dynamic.setPraiseList(praises);

            JSONObject userInfoJson = item.optJSONObject("userInfo");
            UserInfo userInfo = new UserInfo();
            if (userInfoJson != null) {
                userInfo.setUserId(userInfoJson.optString("userId"));
                userInfo.setBirthday(userInfoJson.optString("birthday"));
                userInfo.setNickName(userInfoJson.optString("nickName"));
                userInfo.setUserIcon(userInfoJson.optString("userIcon"));
                // Sex defaults to 3 when absent; without a userInfo object the item still gets an
                // empty UserInfo, never null.
                userInfo.setSex(userInfoJson.optInt("sex", 3));
            }
            dynamic.setUserInfoJson(userInfoJson);
            dynamic.setUserInfo(userInfo);
            // Only items that carry userRole are stored, so getUserRole gives 4 for all the
            // others.
            if (item.has("userRole")) {
                userRoles.put(dynamic.getDynamicId(), item.optInt("userRole"));
            }
            result.add(dynamic);
        }
        return result;
    }

    public void praise(final DynamicBean dynamic) {
        // A second praise is refused with a toast before any request is made.
        if (dynamic.isPraises()) {
            SApplication.showToast(R.string.toast_parise_again);
            return;
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        final String url;
        // The endpoint and id key follow the source: dynamics send dynamicId with channelId,
        // activities send activityId to the activity service, and everything else sends lcId.
        switch (dynamic.getSourceFlag()) {
            case 2:
                params.put("dynamicId", dynamic.getDynamicId());
                params.put("channelId", dynamic.getChannelId());
                url = HOST + "/praiseDynamic";
                break;
            case 3:
                params.put("activityId", dynamic.getDynamicId());
                url = "https://api.service.example/channel/activity/praise";
                break;
            default:
                params.put("lcId", dynamic.getDynamicId());
                url = HOST + "/liveCircle/praiseLiveCircle";
                break;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On success the praise list, count and flag are updated in place on the bean that
                // was passed in, and 104 is reported. On failure request has already shown its
                // toast, and 3 is reported with no bean.
                boolean success = request(url, params, R.string.toast_praise_failure) != null;
                if (success) {
                    UserInfo user = new UserInfo();
                    user.setUserId(SApplication.getInstance().getAccount().getId());
                    user.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
                    // A null praise list is replaced by a new one, and the account's entry is
                    // inserted first.
                    List<UserInfo> praises = dynamic.getPraiseList() == null ? new ArrayList<UserInfo>() : dynamic.getPraiseList();
                    praises.add(0, user);
                    dynamic.setPraiseList(praises);
                    dynamic.setPraiseNum(dynamic.getPraiseNum() + 1);
                    dynamic.setPraises(true);
                }
                report(success ? dynamic : null, success ? 104 : 3);
            }
        }).start();
    }

    /**
     * Sends the text as a comment on getParam(-9), as a reply when getParam(-8) names another user.
     */
    public void sendComment(final String content) {
        // Empty text sends nothing and reports nothing, not even code 1.
        if (AppUtils.isEmptyString(content)) {
            return;
        }
        // getParam(-9) must hold a DynamicBean here; the reply target is read at the same time,
        // before the request thread starts.
        final DynamicBean dynamic = (DynamicBean) callback.getParam(-9);
        final String targetUserId = (String) callback.getParam(-8);
        final String targetUserName = (String) callback.getParam(-11);
        // Code 1 goes out at once on the calling thread, before the worker thread starts.
        callback.onResult(null, 1);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        // Without a target user the comment is top-level, and no targetUserId is sent.
        if (!AppUtils.isEmptyString(targetUserId)) {
            params.put("targetUserId", targetUserId);
        }
        final String url;
        // Only dynamics use the dynamic comment endpoint; posts and activities both go to the
        // circle endpoint with lcId.
        if (dynamic.getSourceFlag() == 2) {
            params.put("dynamicId", dynamic.getDynamicId());
            params.put("channelId", dynamic.getChannelId());
            url = HOST + "/createComment";
        } else {
            params.put("lcId", dynamic.getDynamicId());
            url = HOST + "/liveCircle/comment";
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = request(url, params, R.string.toast_create_comment_failure);
                if (data != null) {
                    UserInfo comment = new UserInfo();
                    // The new comment keeps the server's commentId, so deleteComment can remove it
                    // without a reload.
                    comment.setId(data.optString("commentId"));
                    comment.setUserId(SApplication.getInstance().getAccount().getId());
                    comment.setNickName(SApplication.getInstance().getAccount().getNickName());
                    comment.setContent(content);
                    comment.setTargetUserId(targetUserId);
                    comment.setTargetUserName(targetUserName);
                    List<UserInfo> comments = dynamic.getCommentList() == null ? new ArrayList<UserInfo>() : dynamic.getCommentList();
                    // The new comment is appended at the end, unlike a new praise, which is
                    // inserted first.
                    comments.add(comment);
                    dynamic.setCommentList(comments);
                    dynamic.setCommentNum(dynamic.getCommentNum() + 1);
                }
                report(data != null ? dynamic : null, data != null ? 103 : 3);
            }
        }).start();
    }

    /**
     * Deletes a comment of getParam(-9).
     */
    public void deleteComment(final String commentId) {
        // Dynamics send the id as dynamicCommentId to their own endpoint; every other source sends
        // it as commentId.
        final DynamicBean dynamic = (DynamicBean) callback.getParam(-9);
        final HashMap<String, String> params = new HashMap<String, String>();
        final String url;
        if (dynamic.getSourceFlag() == 2) {
            params.put("dynamicCommentId", commentId);
            url = HOST + "/removeComment";
        } else {
            params.put("commentId", commentId);
            url = HOST + "/liveCircle/removeComment";
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = request(url, params, R.string.toast_delete_comment_failure) != null;
                // Removes the first comment whose id matches and lowers the count by one. The loop
                // stops right after the removal, so the changed list is not iterated again. No
                // match leaves list and count unchanged but still reports 104.
                if (success && dynamic.getCommentList() != null) {
                    for (UserInfo comment : dynamic.getCommentList()) {
                        if (commentId != null && commentId.equals(comment.getId())) {
                            dynamic.getCommentList().remove(comment);
                            dynamic.setCommentNum(dynamic.getCommentNum() - 1);
                            break;
                        }
                    }
                }
                report(success ? dynamic : null, success ? 104 : 3);
            }
        }).start();
    }

    public void deleteDynamic(final DynamicBean dynamic) {
        // Code 1 is reported at once on the calling thread. On success the same bean is reported
        // with 2; the bean itself is not changed here.
        callback.onResult(null, 1);
        final HashMap<String, String> params = new HashMap<String, String>();
        final String url;
        // Same source switch as praise: dynamicId, activityId on the activity service, or lcId.
        switch (dynamic.getSourceFlag()) {
            case 2:
                params.put("dynamicId", dynamic.getDynamicId());
                url = HOST + "/removeDynamic";
                break;
            case 3:
                params.put("activityId", dynamic.getDynamicId());
                url = "https://api.service.example/channel/activity/del";
                break;
            default:
                params.put("lcId", dynamic.getDynamicId());
                url = HOST + "/liveCircle/delete";
                break;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = request(url, params, R.string.toast_delete_failure) != null;
                report(success ? dynamic : null, success ? 2 : 3);
            }
        }).start();
    }

    /**
     * An activity the user published: the "data" extra holds the server's answer
     * ({success, data: {id, activityName, createTime}}). The activity is kept and reported with 101;
     * without data the list is refreshed.
     */
    public void parseActivityResult(Intent intent, String channelId, String messageId) {
        JSONObject data = null;
        try {
            // A missing or unparsable extra ends in the catch below, and data stays null.
            JSONObject root = new JSONObject(intent.getStringExtra("data"));
            if (root.optBoolean("success", false)) {
                data = root.optJSONObject("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no usable data the whole list is reloaded as a refresh, which reports -4, or 102
        // and 107 on failure.
        if (data == null) {
            refresh();
            return;
        }
        DynamicBean dynamic = new DynamicBean();
        dynamic.setType(1);
        dynamic.setSourceFlag(3);
        dynamic.setMessageId(messageId);
        dynamic.setDynamicId(data.optString("id"));
        dynamic.setChannelId(channelId);
        dynamic.setActName(data.optString("activityName"));
        // Without createTime the local clock is used.
        dynamic.setCreateTime(data.optLong("createTime", System.currentTimeMillis()));
        dynamic.setState(0);
        // A freshly published activity starts with empty lists, not null.
        dynamic.setFiles(new ArrayList<String>());
        dynamic.setThumbnailPaths(new ArrayList<String>());
        dynamic.setCommentList(new ArrayList<UserInfo>());
        dynamic.setPraiseList(new ArrayList<UserInfo>());
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(SApplication.getInstance().getAccount().getId());
        userInfo.setNickName(SApplication.getInstance().getAccount().getNickName());
        userInfo.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
        dynamic.setUserInfo(userInfo);
        ChannelDatabase.getInstance().saveDynamics(Collections.singletonList(dynamic), false, 1);
        callback.onResult(dynamic, 101);
    }

    /**
     * Runs on a worker thread: uploads the post's local pictures, then publishes it again. The
     * outcome goes out as ACTION_CIRCLE_RESULT (state 0 with the server's answer, or 2).
     */
    public void resendDynamic(final DynamicBean dynamic) {
        // The message is marked as sending before any upload starts; the submit step clears the
        // mark in finishSending.
        sendingIds.add(dynamic.getMessageId());
        // Pictures are taken from thumbnailPaths. With none, the post is published at once on the
        // caller's thread with an empty files array.
        final List<String> paths = dynamic.getThumbnailPaths() == null ? new ArrayList<String>() : dynamic.getThumbnailPaths();
        final JSONArray files = new JSONArray();
        if (paths.isEmpty()) {
            submitDynamic(dynamic, files);
            return;
        }
        for (String path : paths) {
            // Each large picture gets its own temporary copy, which is deleted when its upload
            // answers.
            final String file = scaledCopy(path);
            uploadFile(file, 1, new UploadCallback() {
                @Override
                public void onUploaded(String uploaded, JSONObject json) {
                    deleteTempFile(file);
                    // Uploads answer in any order, so the array is locked, and only the answer
                    // that brings the count up to the number of paths starts the submit. With
                    // three paths, whichever answer arrives third submits. The order in files
                    // follows completion, not the path order.
                    synchronized (files) {
                        files.put(json);
                        if (files.length() == paths.size()) {
                            // The HTTP post blocks, so the submit runs on its own thread instead
                            // of inside the upload callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    submitDynamic(dynamic, files);
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }

    private void submitDynamic(DynamicBean dynamic, JSONArray files) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelId", dynamic.getChannelId());
        params.put("messageId", dynamic.getMessageId());
        params.put("dynamicType", dynamic.getDynamicType());
        params.put("content", dynamic.getContent());
        params.put("files", files);
        // Dynamics are published through createDynamic, everything else through the circle create
        // endpoint.
        String url = dynamic.getSourceFlag() == 2 ? HOST + "/createDynamic" : HOST + "/liveCircle/create";
        finishSending(dynamic, JsonHttpClient.postObjectMap(params, url), true);
    }

    /**
     * Runs on a worker thread: uploads the activity's pictures and posts it again; a kept activity
     * is needed (activite null fails the resend).
     */
    public void resendActivity(final DynamicBean dynamic, final ActiviteBean activite) {
        // With no stored activity the resend fails at once: the message is marked as failed in the
        // database and state 2 is broadcast.
        if (activite == null) {
            failSending(dynamic);
            return;
        }
        sendingIds.add(dynamic.getMessageId());
        final List<String> paths = dynamic.getThumbnailPaths() == null ? new ArrayList<String>() : dynamic.getThumbnailPaths();
        final JSONArray images = new JSONArray();
        if (paths.isEmpty()) {
            submitActivity(dynamic, activite, images);
            return;
        }
        for (String path : paths) {
            final String file = scaledCopy(path);
            uploadFile(file, 4, new UploadCallback() {
                @Override
                public void onUploaded(String uploaded, JSONObject json) {
                    deleteTempFile(file);
                    // Same counting as in resendDynamic: the answer that completes the set starts
                    // submitActivity on a new thread.
                    synchronized (images) {
                        images.put(json);
                        if (images.length() == paths.size()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    submitActivity(dynamic, activite, images);
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }

    private void submitActivity(DynamicBean dynamic, ActiviteBean activite, JSONArray images) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("messageId", dynamic.getMessageId());
        params.put("activityName", dynamic.getActName());
        // allDayFlag is 1 for an all-day activity and 2 otherwise.
        params.put("allDayFlag", activite.isAllDay() ? 1 : 2);
        params.put("startTime", activite.getStart_time());
        params.put("endTime", activite.getEnd_time());
        params.put("activityMoney", activite.getMoney());
        params.put("activityDesc", activite.getDesc());
        params.put("activityAddr", activite.getActiviteMap());
        // The coordinates are sent as strings.
        params.put("locationLon", activite.getLocationLon() + "");
        params.put("locationLat", activite.getLocationLat() + "");
        params.put("applyFlag", dynamic.getApplyFlag());
        params.put("localeFlag", dynamic.getLocaleFlag());
        params.put("channelId", activite.getChannelId());
        params.put("resList", images);
        String response = JsonHttpClient.postObjectMap(params, "https://api.service.example/channel/activity/post");
        // The activity-count broadcast goes out only after a successful publish.
        if (finishSending(dynamic, response, false)) {
            SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE"));
        }
    }

    /**
     * withList: the answer carries the published post as data.list, which the list screens show
     * in place of the local one; otherwise they reload.
     */
    private boolean finishSending(DynamicBean dynamic, String response, boolean withList) {
        // The sending mark is cleared first, whatever the outcome.
        sendingIds.remove(dynamic.getMessageId());
        try {
            // An answer that is not JSON throws here and ends with a server-exception toast
            // followed by failSending.
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("success", false)) {
                // On success the local copy for the current account is deleted and state 0 is
                // broadcast; when withList is false an empty string goes out in place of the
                // answer.
                ChannelDatabase.getInstance().deleteCircleDynamics(SApplication.getInstance().getAccount().getId(), dynamic.getMessageId());
                broadcastCircleResult(null, dynamic.getMessageId(), 0, withList ? response : "");
                return true;
            }
            // A rejected answer shows its error and then falls through to failSending.
            handleServerError(json, R.string.toast_public_faliure);
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        failSending(dynamic);
        return false;
    }

    private void failSending(DynamicBean dynamic) {
        sendingIds.remove(dynamic.getMessageId());
        ChannelDatabase.getInstance().updateDynamicState(dynamic.getMessageId(), 2);
        broadcastCircleResult(null, dynamic.getMessageId(), 2, "");
    }

    /**
     * Pictures of 100 KB and more are scaled down into a temporary copy first.
     */
    private String scaledCopy(String path) {
        File file = new File(path);
        // For example, a 150 KB picture is decoded to fit 800 by 800 and saved as a uniquely named
        // PNG in the temporary folder. A 90 KB picture, a missing file, or a failed decode or save
        // returns the original path instead.
        if (file.exists() && file.length() >= 100 * 1024) {
            Bitmap bitmap = AppUtils.decodeBitmapScaled(path, 800, 800);
            String temp = AppConstants.tempPath + "temp_channel_public_" + UUID.randomUUID().toString() + ".png";
            if (bitmap != null && AppUtils.saveBitmap(bitmap, temp)) {
                return temp;
            }
        }
        return path;
    }

    /**
     * Delivers a worker thread's result on the handler's thread and drops it if the presenter was
     * destroyed in the meantime.
     */
    private void report(final Object result, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onResult(result, code);
                }
            }
        });
    }

    /**
     * The envelope's data (an empty object when it has none), or null after a failure, which is
     * shown as a toast.
     */
    private JSONObject request(String url, HashMap<String, String> params, int failure) {
        // A success envelope without a data object yields an empty JSONObject, so callers can
        // treat non-null as success. A rejection goes to handleServerError with the given toast
        // id, and an answer that is not JSON gives a server-exception toast.
        String response = JsonHttpClient.postStringMap(params, url);
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                return data == null ? new JSONObject() : data;
            }
            handleServerError(json, failure);
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        return null;
    }
}
