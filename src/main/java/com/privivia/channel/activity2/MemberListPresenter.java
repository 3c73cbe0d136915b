/*
 * Loads one paged member list for an activity. Param -5 picks join users (0), praise users (1) or
 * read users (any other value), and the matching AsyncTask posts activityId from param -4 with its
 * own page number and a page size of 20. Each task parses entries with parseMember and stores the
 * server's total and lastPage flag in shared fields. It then delivers the list on the main thread
 * with code -3, -1 or -2 respectively; the three tasks differ only in endpoint, page counter and
 * result code.
 */
package com.privivia.channel.activity2;

import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListPresenter extends ChannelPresenter {

    /**
     * Holds the last task started; loadUsers replaces it without cancelling one that is still
     * running.
     */
    private PraiseUserListTask praiseUsersTask;

    private ReadUserListTask readUsersTask;

    private JoinUserListTask joinUsersTask;

    /**
     * One page counter per list kind, each starting at 1 and advancing only after a successful
     * response, so switching kinds keeps each kind's position.
     */
    private int praisePage = 1, readPage = 1, joinPage = 1;

    /**
     * The first page is requested from the constructor, so the list kind in param -5 must already
     * be set when the presenter is built.
     */
    public MemberListPresenter(BaseFragment $fragment) {
        super($fragment);
        loadUsers();
    }

    /**
     * 获取对应类型的成员列表
     */
    public void loadUsers() {
        // Unboxed from an Integer, so param -5 must be non-null. Example: key 2 matches neither 0
        // nor 1 and starts a ReadUserListTask.
        int key = (Integer) callback.getParam(-5);
        if (key == 0) {
            joinUsersTask = new JoinUserListTask();
            joinUsersTask.execute();
        } else if (key == 1) {
            praiseUsersTask = new PraiseUserListTask();
            praiseUsersTask.execute();
        } else {
            readUsersTask = new ReadUserListTask();
            readUsersTask.execute();
        }
    }

    /**
     * Shared by all three tasks and written from their background threads; it holds the total from
     * whichever response was parsed most recently.
     */
    private long total;

    private void setTotal(long total) {
        this.total = total;
    }

    public long getTotal() {
        return total;
    }

    /**
     * createTime is read twice: as a number formatted by AppUtils.formatDateTimeSeconds for
     * createTime, and as its raw string for lastActiveTime. A missing createTime passes 0 to the
     * formatter and leaves an empty last-active string.
     */
    private MemberInfoBean parseMember(JSONObject json) {
        MemberInfoBean bean = new MemberInfoBean();
        bean.setActiviteId(json.optString("activityId"));
        bean.setUserId(json.optString("userId"));
        bean.setUserNickName(json.optString("nickName"));
        bean.setUserIcon(json.optString("userIcon"));
        bean.setSex(json.optInt("sex"));
        bean.setBirthday(json.optString("birthday"));
        bean.setSignature(json.optString("signature"));
        bean.setCreateTime(AppUtils.formatDateTimeSeconds(json.optLong("createTime")));
        bean.setLastActiveTime(json.optString("createTime"));
        return bean;

    }

    /**
     * Pages through users who praised the activity; the fetch runs in doInBackground and the list
     * reaches the callback from onPostExecute.
     */
    public class PraiseUserListTask extends AsyncTask<Void, Integer, ArrayList<MemberInfoBean>> {

        @Override
        protected ArrayList<MemberInfoBean> doInBackground(Void... params) {
            return fetchPraiseUsers(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MemberInfoBean> result) {
            showPraiseUsers(result);
        }

        /**
         * Returns a non-null list in every path, empty on a server error or unparsable JSON. Only
         * the JSONObject constructor can throw here, since the loop uses opt accessors.
         */
        protected ArrayList<MemberInfoBean> fetchPraiseUsers(Void... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            ArrayList<MemberInfoBean> list = new ArrayList<MemberInfoBean>();
            String key = (String) callback.getParam(-4);
            map.put("activityId", key);
            map.put("pageNum", praisePage + "");
            map.put("pageSize", "20");
            String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/praiseUserList");
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    // Advanced before data is read, so any reply with a success flag moves to the
                    // next page even if data is missing.
                    praisePage++;
                    JSONObject j = json.optJSONObject("data");
                    if (j != null) {
                        // Overwrites the shared total, so getTotal reflects this list until
                        // another task finishes.
                        setTotal(j.optLong("total"));
                        // Shared ready flag: set to the server's lastPage, or false when the flag
                        // is absent.
                        ready = j.optBoolean("lastPage", false);
                        JSONArray array = j.optJSONArray("list");
                        // A missing "list" yields an empty page; only JSONException is
                        // caught here.
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            list.add(parseMember(o));
                        }

                    }
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/praiseUserList");
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Because fetchPraiseUsers always returns a list, failures also arrive as code -1,
         * carrying an empty list.
         */
        protected void showPraiseUsers(ArrayList<MemberInfoBean> result) {
            if (result != null) {
                callback.onResult(result, -1);
            } else {
                callback.onResult(null, 3);
            }
        }
    }

    /**
     * Same flow as PraiseUserListTask but for readers, using readPage, the readUserList endpoint
     * and result code -2.
     */
    public class ReadUserListTask extends AsyncTask<Void, Integer, ArrayList<MemberInfoBean>> {

        @Override
        protected ArrayList<MemberInfoBean> doInBackground(Void... params) {
            return fetchReadUsers(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MemberInfoBean> result) {
            showReadUsers(result);
        }

        /**
         * Same request and parsing rules as fetchPraiseUsers; only readPage and the endpoint
         * differ.
         */
        protected ArrayList<MemberInfoBean> fetchReadUsers(Void... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            ArrayList<MemberInfoBean> list = new ArrayList<MemberInfoBean>();
            String key = (String) callback.getParam(-4);
            map.put("activityId", key);
            map.put("pageNum", readPage + "");
            map.put("pageSize", "20");
            String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/readUserList");
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    readPage++;
                    JSONObject j = json.optJSONObject("data");
                    if (j != null) {
                        setTotal(j.optLong("total"));
                        ready = j.optBoolean("lastPage", false);
                        JSONArray array = j.optJSONArray("list");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            list.add(parseMember(o));
                        }

                    }
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/readUserList");
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Delivers with code -2; an empty list stands for both an empty page and a failed request.
         */
        protected void showReadUsers(ArrayList<MemberInfoBean> result) {
            if (result != null) {
                callback.onResult(result, -2);
            } else {
                callback.onResult(null, 3);
            }
        }
    }

    /**
     * Same flow for users who joined, using joinPage, the joinUserList endpoint and result code
     * -3.
     */
    public class JoinUserListTask extends AsyncTask<Void, Integer, ArrayList<MemberInfoBean>> {

        @Override
        protected ArrayList<MemberInfoBean> doInBackground(Void... params) {
            return fetchJoinUsers(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MemberInfoBean> result) {
            showJoinUsers(result);
        }

        /**
         * Same as the other fetchers: joinPage advances only on a success flag, so a failed
         * request repeats the same page next time.
         */
        protected ArrayList<MemberInfoBean> fetchJoinUsers(Void... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            ArrayList<MemberInfoBean> list = new ArrayList<MemberInfoBean>();
            String key = (String) callback.getParam(-4);
            map.put("activityId", key);
            map.put("pageNum", joinPage + "");
            map.put("pageSize", "20");
            String result = JsonHttpClient.postStringMap(map, "https://service.example/channel/activity/joinUserList");
            try {
                JSONObject json = new JSONObject(result);
                if (json.optBoolean("success", false)) {
                    joinPage++;
                    JSONObject j = json.optJSONObject("data");
                    if (j != null) {
                        setTotal(j.optLong("total"));
                        ready = j.optBoolean("lastPage", false);
                        JSONArray array = j.optJSONArray("list");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            list.add(parseMember(o));
                        }

                    }
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://service.example/channel/activity/joinUserList");
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Delivers with code -3; an empty list stands for both an empty page and a failed request.
         */
        protected void showJoinUsers(ArrayList<MemberInfoBean> result) {
            if (result != null) {
                callback.onResult(result, -3);
            } else {
                callback.onResult(null, 3);
            }
        }
    }

}
