/*
 * Loads a channel's manager and member lists and sends follow, role, silence and removal requests
 * to the server, reporting each outcome through the inherited callback. The list load runs in an
 * AsyncTask: the background step posts the channel id, parses both lists into MemberInfoBean
 * objects and caches them in ChannelDatabase, and onPostExecute forwards them. Every public
 * starter method reports code 1 at once, runs its request on a new thread, then posts through
 * handler either the updated member with a success code or null with code 3. The channel id comes
 * from callback.getParam(-1), and the follow target from getParam(-3). Once cancelTask sets the
 * inherited loading flag, every request in this class drops its response when the network call
 * returns.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each action has a MemberInfoBean form and a TP_MemberInfoBean form. The two forms send the same
 * requests and differ only in success codes and in which nickname getter the toasts use.
 */
public class MemberManager extends ChannelPresenter {
    /**
     * Holds the task most recently started by loadUserList and stays null until the first load.
     * Each load overwrites it, so destroy can cancel only the latest one.
     */
    private UserListTask userListTask;

    /**
     * Both constructors only pass their argument to ChannelPresenter, which supplies callback,
     * handler, loading and destroyed.
     */
    public MemberManager(Context context) {
        super(context);
    }

    public MemberManager(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * The parent is torn down first, and then any running list task is cancelled.
     */
    @Override
    public void destroy() {
        super.destroy();

        // The null check covers a presenter that is destroyed before loadUserList was ever called.
        if (userListTask != null)
            userListTask.cancelTask();
    }

    public void loadUserList() {
        // A new AsyncTask is needed for each load because an AsyncTask instance can be executed
        // only once.
        userListTask = new UserListTask();
        userListTask.execute();
    }

    /**
     * Takes no input and publishes no progress. Its result holds two lists, with managers at index
     * 0 and ordinary members at index 1.
     */
    class UserListTask extends AsyncTask<Void, Void, ArrayList<ArrayList<MemberInfoBean>>> {
        @Override
        protected ArrayList<ArrayList<MemberInfoBean>> doInBackground(Void... params) {
            return fetchUserList(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<MemberInfoBean>> data) {
            // AsyncTask calls this on the UI thread, and only when the task was not cancelled, so
            // handleResult's callback runs there.
            handleResult(data);
        }

        /**
         * Returns null on cancellation, on a failed or unparsable response, or when "data" or one
         * of its two lists is missing. Returns the two-element list otherwise, even if both member
         * lists are empty.
         */
        protected ArrayList<ArrayList<MemberInfoBean>> fetchUserList(Void... params) {
            // The channel id is read on the background thread from the callback's parameter slot
            // -1. It is used both as the request field and as the cache key.
            String channelId = (String) callback.getParam(-1);
            ArrayList<ArrayList<MemberInfoBean>> result = null;

            HashMap<String, String> map = new HashMap<>();
            map.put("channelId", channelId);

            // Blocks this background thread until the server answers with the response body as
            // text.
            String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/channelUser/userList");

            // The request has already reached the server at this point. Cancellation only discards
            // the response, and returning null here skips parsing and caching.
            if (loading)
                return result;

            System.currentTimeMillis();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(postRequest);
                // A missing or non-boolean "success" counts as false and goes to the server-error
                // branch.
                boolean success = jsonObject.optBoolean("success", false);
                if (success) {
                    jsonObject = jsonObject.optJSONObject("data");

                    // All three parts must be present. If the server reports success but "data"
                    // lacks either list, result stays null with no message, and handleResult then
                    // reports code 3.
                    if (jsonObject != null && jsonObject.optJSONArray("managerList") != null
                            && jsonObject.optJSONArray("userList") != null) {
                        // Both lists are created before the loops, so an empty JSON array gives an
                        // empty list rather than null.
                        ArrayList<MemberInfoBean> adminList = new ArrayList<>();
                        ArrayList<MemberInfoBean> userList = new ArrayList<>();
                        result = new ArrayList<>();
                        JSONArray array = jsonObject.optJSONArray("managerList");
                        MemberInfoBean beanUser;
                        MemberInfoBean beanAdmin;
                        JSONObject item;
                        // Fields absent from an item come back as 0 for the integer getters
                        // without a default and as an empty string for optString.
                        for (int i = 0; i < array.length(); i++) {
                            item = array.optJSONObject(i);

                            beanAdmin = new MemberInfoBean();
                            beanAdmin.setAttentionStatus(item.optInt("attentionStatus"));
                            beanAdmin.setBirthday(item.optString("birthday"));
                            // A missing "sex" becomes 3 and a missing "silentFlag" becomes 1. The
                            // same defaults are used for ordinary members below.
                            beanAdmin.setSex(item.optInt("sex", 3));
                            beanAdmin.setUserId(item.optString("userId"));
                            beanAdmin.setUserNickName(item.optString("channelNickName"));
                            beanAdmin.setLastActiveTime(item.optString("lastActiveTime"));
                            beanAdmin.setRoleType(item.optInt("roleType"));
                            beanAdmin.setSignature(item.optString("signature"));
                            beanAdmin.setUserIcon(item.optString("userIcon"));
                            beanAdmin.setSilentFlag(item.optInt("silentFlag", 1));
                            adminList.add(beanAdmin);
                        }

                        // The array variable is reused for the second list. Both loops fill beans
                        // with the same fields, so the two lists differ only in which JSON array
                        // they come from.
                        array = jsonObject.optJSONArray("userList");
                        for (int i = 0; i < array.length(); i++) {
                            item = array.optJSONObject(i);
                            beanUser = new MemberInfoBean();
                            beanUser.setAttentionStatus(item.optInt("attentionStatus"));
                            beanUser.setBirthday(item.optString("birthday"));
                            beanUser.setSex(item.optInt("sex", 3));
                            beanUser.setUserNickName(item.optString("channelNickName"));
                            beanUser.setLastActiveTime(item.optString("lastActiveTime"));
                            beanUser.setRoleType(item.optInt("roleType"));
                            beanUser.setUserId(item.optString("userId"));
                            beanUser.setSignature(item.optString("signature"));
                            beanUser.setUserIcon(item.optString("userIcon"));
                            beanUser.setSilentFlag(item.optInt("silentFlag", 1));
                            userList.add(beanUser);
                        }

                        // Order matters: callers read managers at index 0 and members at index 1.
                        result.add(adminList);
                        result.add(userList);
                        // The cache is written on the background thread before the UI sees the
                        // data, and only when both lists were parsed.
                        ChannelDatabase.getInstance().saveMembers(result, channelId);
                    }
                } else
                    handleServerError(jsonObject, R.string.toast_get_list_failure);
            } catch (JSONException e) {
                // A malformed body lands here. The user sees a generic server toast, the exception
                // goes to the file log, and null is returned unless result was already built.
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "数据解析失败https://api.service.example/channelUser/userList");
            }

            return result;
        }

        /**
         * Clears the refresh flag first, then drops the result if the presenter was destroyed or
         * cancelled. Otherwise it reports the lists with code 101, or null with code 3.
         */
        protected void handleResult(ArrayList<ArrayList<MemberInfoBean>> data) {
            // This runs before the destroyed and loading check, so the flag is cleared even when
            // the result is discarded.
            setNeedsRefresh(false);
            if (destroyed || loading)
                return;

            if (data != null) {
                callback.onResult(data, 101);
            } else {
                callback.onResult(null, 3);
            }
        }

        /**
         * Setting loading before cancel(true) makes the background step discard its response even
         * if the interrupt arrives after postStringMap has returned.
         */
        private void cancelTask() {
            loading = true;
            // With true, AsyncTask may interrupt the worker thread, and it calls onCancelled
            // instead of onPostExecute.
            cancel(true);
        }
    }

    /**
     * Code 1 goes out on the caller's thread before the worker starts. The follow request runs off
     * the calling thread because postStringMap blocks.
     */
    public void attentionMember() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendAttention();
            }
        })
                .start();
    }

    /**
     * Runs on the worker thread. It posts -4 with the updated member on success, or null with code
     * 3 after a server error or a parse error. It posts nothing when loading is set.
     */
    public void sendAttention() {
        // The object in slot -3 must be a MemberInfoBean or the cast throws ClassCastException.
        // Targets of type TP_MemberInfoBean go through attentionTpMember instead.
        final MemberInfoBean member = (MemberInfoBean) callback.getParam(-3);
        HashMap<String, String> map = new HashMap<>();
        // Adding an empty string turns the id into text whatever type getUserId returns.
        map.put("userId", member.getUserId() + "");
        map.put("sourceType", "2");
        String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/user/attention");

        // Returning here leaves the caller with only the code 1 it already received.
        if (loading)
            return;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(postRequest);
            boolean success = jsonObject.optBoolean("success", false);
            if (success) {
                // Unlike the list load, this uses getJSONObject, so a success reply without "data"
                // throws and ends in the catch block, which reports code 3.
                jsonObject = jsonObject.getJSONObject("data");
                // The server's new status replaces the member's field in place. A missing value
                // becomes 0.
                member.setAttentionStatus(jsonObject.optInt("attentionStatus"));
                // Runs on the worker thread after the new status is stored in member and before
                // the callback is posted.
                broadcastUpdates();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(member, -4);
                    }
                });
                // This return keeps the success path from also posting the code 3 failure below.
                return;
            } else {
                handleServerError(jsonObject, R.string.toast_member_add_attention_fail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
            FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/user/attention");
        }

        // Reached after handleServerError or after the catch block. In both cases the user has
        // already seen a message, and the callback receives null with code 3.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 3);
            }
        });
    }

    /**
     * This is the follow starter for targets of type TP_MemberInfoBean. It reports code 1 and then
     * runs sendTpAttention on a new thread.
     */
    public void attentionTpMember() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendTpAttention();
            }
        })
                .start();
    }

    /**
     * Follows the same steps as sendAttention, with the same request fields, success code -4 and
     * failure code 3. Only the cast of slot -3 differs.
     */
    public void sendTpAttention() {
        final TP_MemberInfoBean member = (TP_MemberInfoBean) callback.getParam(-3);
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", member.getUserId() + "");
        map.put("sourceType", "2");
        String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/user/attention");

        if (loading)
            return;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(postRequest);
            boolean success = jsonObject.optBoolean("success", false);
            if (success) {
                jsonObject = jsonObject.getJSONObject("data");
                member.setAttentionStatus(jsonObject.optInt("attentionStatus"));
                broadcastUpdates();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(member, -4);
                    }
                });
                return;
            } else {
                handleServerError(jsonObject, R.string.toast_member_add_attention_fail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
            FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/user/attention");
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, 3);
            }
        });
    }

    /**
     * type selects the operation sent to the server: 1 grants admin, 2 revokes it and 3 removes
     * the member, judging by the toasts and role values each case sets.
     */
    public void changeRole(final MemberInfoBean member, final int type) {
        // Code 1 is reported synchronously, and the worker thread reports the outcome later
        // through handler.
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("targetUserId", member.getUserId());
                // The server receives type as text, for example 2 becomes "2".
                map.put("type", type + "");
                map.put("channelId", channelId);

                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/settingManageUser");

                // When cancelled, nothing further is posted, so the caller keeps the code 1 state.
                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        // On success the cases work like this: type 1 sets roleType 2 and posts
                        // code 6, type 2 sets roleType 4 and posts code 7, and type 3 posts code 8
                        // without changing the member. A type outside 1 to 3 matches nothing, so
                        // the method returns at 324 with no result posted.
                        switch (type) {
                            case 1:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .toast_silentuser_set_admin,
                                        member.getUserNickName()));
                                // The member is changed only after the server confirms and before
                                // the runnable is posted, so the callback sees the new role.
                                member.setRoleType(2);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 6);
                                    }
                                });
                                break;
                            case 2:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .toast_silentuser_cancel_admin,
                                        member.getUserNickName()));
                                member.setRoleType(4);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 7);
                                    }
                                });
                                break;
                            // The toast uses the nickname stored in the bean; the bean's fields
                            // are left unchanged.
                            case 3:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .msg_delete_member,
                                        member.getUserNickName()));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 8);
                                    }
                                });
                                break;
                        }
                        // Every success returns here, so the code 3 post at the end is reached
                        // only after a failure or an exception.
                        return;
                    } else {
                        // The failure message depends on type. A type outside 1 to 3 shows no
                        // server message but still gets code 3 below.
                        switch (type) {
                            case 1:
                                handleServerError(jsonObject, R.string.toast_silentuser_set_admin_fail);
                                break;
                            case 2:
                                handleServerError(jsonObject, R.string
                                        .toast_silentuser_cancel_admin_fail);
                                break;
                            case 3:
                                handleServerError(jsonObject, R.string.toast_delete_failure);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/settingManageUser");
                }

                // The common failure exit, also reached when JSON parsing fails.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * days and timeType go to the server as given. On success the member's silent flag becomes 2
     * and code 102 is posted.
     */
    public void silenceMember(final MemberInfoBean member, final int days, final String
            timeType) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("silentUserId", member.getUserId());
                map.put("silentTimeType", timeType);
                // Sent as text, for example 7 becomes "7".
                map.put("silentDays", days + "");
                map.put("channelId", channelId);
                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/silentUser");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        // Flag 2 is set here and cancelSilenceMember sets 1, which matches the
                        // default of 1 used when parsing the member list.
                        member.setSilentFlag(2);
                        // Calling equals on the literal handles a null timeType, which picks the
                        // minutes message. For example, days 3 with "dd" formats the days string
                        // with 3, while days 30 with any other value formats the minutes string
                        // with 30.
                        if ("dd".equals(timeType))
                            SApplication.showToast(SApplication.getInstance().getString(R.string
                                            .toast_silentuser_days,
                                    days));
                        else
                            SApplication.showToast(SApplication.getInstance().getString(R.string
                                            .toast_silentuser_mins,
                                    days));
                        // Posted after the flag change, so the callback receives the member
                        // already marked.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 102);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_silentuser_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/silentUser");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Lifts a silence. On success it resets the silent flag to 1 and posts code 102, the same code
     * silenceMember uses.
     */
    public void cancelSilenceMember(final MemberInfoBean member) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("silentUserId", member.getUserId());
                map.put("channelId", channelId);
                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/cancelSilent");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        // The bean is reset only after the server confirms, so a failed request
                        // leaves the member shown as still silenced.
                        member.setSilentFlag(1);
                        SApplication.showToast(R.string.toast_cancelsilentuser);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 102);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_cancelsilentuser_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/cancelSilent");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Removal leaves the bean's fields unchanged. Success posts code 8, the same code changeRole
     * uses for type 3.
     */
    public void removeMember(final MemberInfoBean member) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("removeUserId", member.getUserId());
                map.put("channelId", channelId);

                String postRequest = JsonHttpClient.postStringMap(map,
                        "https://api.service.example/removeChannelUser");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 8);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_delete_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/removeChannelUser");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Works like the MemberInfoBean form. The toasts take the name from getChannelNickName, both
     * admin changes post code 104, removal posts code 103, and failure still posts code 3.
     */
    public void changeRole(final TP_MemberInfoBean member, final int type) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("targetUserId", member.getUserId());
                map.put("type", type + "");
                map.put("channelId", channelId);

                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/settingManageUser");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        // type 1 and type 2 still set roleType 2 and roleType 4 before posting.
                        // The shared code 104 means the receiver must read roleType to tell them
                        // apart.
                        switch (type) {
                            case 1:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .toast_silentuser_set_admin,
                                        member.getChannelNickName()));
                                member.setRoleType(2);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 104);
                                    }
                                });
                                break;
                            case 2:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .toast_silentuser_cancel_admin,
                                        member.getChannelNickName()));
                                member.setRoleType(4);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 104);
                                    }
                                });
                                break;
                            case 3:
                                SApplication.showToast(SApplication.getInstance().getString(R.string
                                                .msg_delete_member,
                                        member.getChannelNickName()));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResult(member, 103);
                                    }
                                });
                                break;
                        }
                        return;
                    } else {
                        switch (type) {
                            case 1:
                                handleServerError(jsonObject, R.string.toast_silentuser_set_admin_fail);
                                break;
                            case 2:
                                handleServerError(jsonObject, R.string
                                        .toast_silentuser_cancel_admin_fail);
                                break;
                            case 3:
                                handleServerError(jsonObject, R.string.toast_delete_failure);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/settingManageUser");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Same request and result as silenceMember, applied to a TP_MemberInfoBean. It sets flag 2 and
     * posts code 102 on success.
     */
    public void silenceTpMember(final TP_MemberInfoBean member, final int days, final String
            timeType) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("silentUserId", member.getUserId());
                map.put("silentTimeType", timeType);
                map.put("silentDays", days + "");
                map.put("channelId", channelId);
                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/silentUser");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        // The same flag value, 2, as the MemberInfoBean form.
                        member.setSilentFlag(2);
                        if ("dd".equals(timeType))
                            SApplication.showToast(SApplication.getInstance().getString(R.string
                                            .toast_silentuser_days,
                                    days));
                        else
                            SApplication.showToast(SApplication.getInstance().getString(R.string
                                            .toast_silentuser_mins,
                                    days));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 102);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_silentuser_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/silentUser");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Same as cancelSilenceMember for a TP_MemberInfoBean. It resets the flag to 1 and posts code
     * 102.
     */
    public void cancelTpSilenceMember(final TP_MemberInfoBean member) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("silentUserId", member.getUserId());
                map.put("channelId", channelId);
                String postRequest = JsonHttpClient.postStringMap(map, "https://api.service.example/cancelSilent");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        member.setSilentFlag(1);
                        SApplication.showToast(R.string.toast_cancelsilentuser);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 102);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_cancelsilentuser_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/cancelSilent");
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }

    /**
     * Same request as removeMember, but success posts code 103 to match the TP removal branch of
     * changeRole.
     */
    public void removeTpMember(final TP_MemberInfoBean member) {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String channelId = (String) callback.getParam(-1);

                JSONObject jsonObject;
                HashMap<String, String> map = new HashMap<>();
                map.put("removeUserId", member.getUserId());
                map.put("channelId", channelId);

                String postRequest = JsonHttpClient.postStringMap(map,
                        "https://api.service.example/removeChannelUser");

                if (loading)
                    return;

                try {
                    jsonObject = new JSONObject(postRequest);
                    boolean success = jsonObject.optBoolean("success", false);
                    if (success) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(member, 103);
                            }
                        });
                        return;
                    } else {
                        handleServerError(jsonObject, R.string.toast_delete_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/removeChannelUser");
                }

                // The failure exit shared by server errors and parse errors, as in every other
                // action here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 3);
                    }
                });
            }
        }).

                start();
    }
}
