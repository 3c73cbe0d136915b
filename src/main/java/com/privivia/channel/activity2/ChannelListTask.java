/*
 * Loads the channel list, runs keyword searches page by page and fetches two counters, each in its
 * own AsyncTask that reports coded results to the inherited callback. The full list is fetched in
 * a single oversized page, written to ChannelDatabase and announced by broadcast. Search uses the
 * outer page cursor and lastKeyword, and sets the inherited ready flag from the response's
 * lastPage. destroy sets loading and cancels the tasks held in the fields. Search parsing then
 * checks loading, and every deliver step checks destroyed, so late responses are dropped.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListTask extends TouristJoinController {

    private ListChannelTask listTask;
    private SearchChannelTask searchTask;
    private ApplyCountTask applyCountTask;
    private DynamicCountTask dynamicCountTask;
    /**
     * When true, a failed list fetch shows no toast and writes no file log; search ignores this
     * flag.
     */
    private boolean silent;
    /**
     * Chooses what loadChannelsByMode starts; it is 0 by default until setMode is called.
     */
    private int mode;

    /**
     * Search page cursor, starting at 1 and advanced only after a successful search response; it
     * is reset to 1 when a different keyword is searched.
     */
    private int page = 1;
    /**
     * The previous search keyword, compared by equals to decide whether page must restart at 1.
     */
    private String lastKeyword;

    public ChannelListTask(Context context) {
        super(context);
    }

    public ChannelListTask(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Setting loading makes a search still in flight skip parsing and return null.
        loading = true;
        if (listTask != null) {
            listTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (applyCountTask != null) {
            // The counter tasks are stopped through cancelTask, which also sets their own
            // cancelled flag that their deliver methods check.
            applyCountTask.cancelTask();
        }
        if (dynamicCountTask != null) {
            dynamicCountTask.cancelTask();
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Only mode 0 starts a list fetch; any other mode does nothing.
     */
    public void loadChannelsByMode() {
        switch (mode) {
            case 0: {
                listTask = new ListChannelTask();
                listTask.execute();
                break;
            }
            default:
                break;
        }
    }

    public void loadChannels() {
        listTask = new ListChannelTask();
        listTask.execute();
    }

    /**
     * Cancels any previous count task before starting a new one, so the field always refers to the
     * newest request.
     */
    public void loadApplyCount() {
        if (applyCountTask != null) {
            applyCountTask.cancel(true);
        }
        applyCountTask = new ApplyCountTask();
        applyCountTask.execute();
    }

    public void loadDynamicCount() {
        if (dynamicCountTask != null) {
            dynamicCountTask.cancel(true);
        }
        dynamicCountTask = new DynamicCountTask();
        dynamicCountTask.execute();
    }

    /**
     * For example, searching "a" first uses page 1, and a successful response moves page to 2.
     * Searching "a" again then requests page 2, while searching "b" resets to page 1. A null
     * keyword always resets, because the null check or equals(null) fails.
     */
    public void searchChannels(String keywords) {
        if (lastKeyword == null || !lastKeyword.equals(keywords)) {
            page = 1;
            lastKeyword = keywords;
        }
        searchTask = new SearchChannelTask();
        searchTask.execute(keywords);
    }


    @Override
    protected String getChannelId() {
        // Supplies the channel id that TouristJoinController needs, read from callback parameter
        // key -1.
        return (String) callback.getParam(-1);
    }

    /**
     * Fetches the channel list and stores it in the local database.
     */
    class ListChannelTask extends AsyncTask<Void, Void, ArrayList<ChannelBean>> {

        @Override
        protected ArrayList<ChannelBean> doInBackground(Void... voids) {
            return fetchList(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelBean> channels) {
            deliverList(channels);
        }

        /**
         * Requests page 1 with a page size of 100000, so the whole list arrives in one response.
         * On success every entry, including its location, becomes a ChannelBean. The list replaces
         * the stored channels (with 0 as the second argument), and ACTION_MESSAGE_NOTIFY is
         * broadcast even when "data" is absent and the list is empty. A server failure or parse
         * error returns null.
         */
        protected ArrayList<ChannelBean> fetchList(Void... voids) {
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("pageNum", "1");
            paramsMap.put("pageSize", "100000");
            String result = JsonHttpClient.postStringMap(paramsMap, "https://api.app.example/channelList");
            ArrayList<ChannelBean> channelList = null;
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.optBoolean("success", false)) {
                    JSONArray jsonChannels;
                    channelList = new ArrayList<>();
                    JSONObject jsonData = jsonResult.optJSONObject("data");
                    if (jsonData != null) {
                        jsonChannels = jsonData.optJSONArray("list");
                        for (int i = 0; i < jsonChannels.length(); i++) {
                            JSONObject jsonChannel = jsonChannels.optJSONObject(i);
                            ChannelBean channel = new ChannelBean();
                            channel.setId(jsonChannel.optString("channelId"));
                            channel.setName(jsonChannel.optString("channelName"));
                            channel.setDesc(jsonChannel.optString("channelDesc"));
                            channel.setImageUrl(jsonChannel.optString("channelImg"));
                            channel.setPersonnum(jsonChannel.optInt("personNum"));
                            channel.setMax_num(jsonChannel.optInt("maxPersonNum"));
                            channel.setTwo_code(jsonChannel.optString("twoCode"));
                            channel.setLocationLon(jsonChannel.optDouble("locationLon"));
                            channel.setLocaltionLat(jsonChannel.optDouble("localtionLat"));
                            channelList.add(channel);
                        }
                    }
                    ChannelDatabase.getInstance().replaceChannels(channelList, 0);
                    SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY"));
                } else {
                    if (!silent) {
                        handleServerError(jsonResult, R.string.toast_get_list_failure);
                    }
                    channelList = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!silent) {
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.app.example/channelList");
                }
            }
            return channelList;
        }

        /**
         * Shares codes 2 (list, possibly empty) and 3 (null failure) with search delivery.
         */
        protected void deliverList(ArrayList<ChannelBean> channelList) {
            if (!destroyed) {
                if (channelList != null) {
                    callback.onResult(channelList, 2);
                } else {
                    callback.onResult(null, 3);
                }
            }
        }
    }

    /**
     * Get the count of channel applications.
     */
    class ApplyCountTask extends AsyncTask<Void, Void, Integer> {

        private boolean cancelled;

        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchApplyCount(voids);
        }

        @Override
        protected void onPostExecute(Integer count) {
            deliverApplyCount(count);
        }

        /**
         * Requests one item with the current time formatted to seconds as "queryTime", because
         * only the "total" field is read. Returns -1 when success is false or the body fails to
         * parse.
         */
        protected Integer fetchApplyCount(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("queryTime", AppUtils.formatDateTimeSeconds(System.currentTimeMillis()));
            params.put("pageNum", "1");
            params.put("pageSize", "1");
            String json = JsonHttpClient.postStringMap(params, "https://api.app.example/channel/activity/applyList");
            try {
                JSONObject result = new JSONObject(json);
                if (result.optBoolean("success", false)) {
                    JSONObject data = result.optJSONObject("data");
                    return data.optInt("total");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        protected void deliverApplyCount(Integer count) {
            // A negative count, the -1 failure marker, is dropped without any callback; otherwise
            // code -3 is reported.
            if (!destroyed && !cancelled) {
                if (count >= 0) {
                    callback.onResult(count, -3);
                }
            }
        }

        /**
         * Sets the flag before calling cancel(true), so deliverApplyCount skips delivery even if
         * it still runs.
         */
        private void cancelTask() {
            cancelled = true;
            cancel(true);
        }
    }

    /**
     * Get the total count of the user's dynamics.
     */
    class DynamicCountTask extends AsyncTask<Void, Void, Integer> {

        private boolean cancelled;

        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchDynamicCount(voids);
        }

        @Override
        protected void onPostExecute(Integer count) {
            deliverDynamicCount(count);
        }

        /**
         * Same one-item request pattern as the apply count, with "type" set to "0". Returns the
         * "total" field, or -1 on failure.
         */
        protected Integer fetchDynamicCount(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pageNum", "1");
            params.put("pageSize", "1");
            params.put("type", "0");
            String json = JsonHttpClient.postStringMap(params, "https://api.app.example/myDynamicList");
            try {
                JSONObject result = new JSONObject(json);
                if (result.optBoolean("success", false)) {
                    JSONObject data = result.optJSONObject("data");
                    return data.optInt("total");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        protected void deliverDynamicCount(Integer count) {
            // Delivers a non-negative total with code -4, and drops -1 silently.
            if (!destroyed && !cancelled) {
                if (count >= 0) {
                    callback.onResult(count, -4);
                }
            }
        }

        private void cancelTask() {
            cancelled = true;
            cancel(true);
        }
    }

    /**
     * Search the channels with certain keywords.
     */
    class SearchChannelTask extends AsyncTask<String, Void, ArrayList<ChannelBean>> {

        @Override
        protected ArrayList<ChannelBean> doInBackground(String... keywords) {
            return search(keywords);
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelBean> channels) {
            deliverResult(channels);
        }

        /**
         * Sends the first keyword with the outer page cursor and a page size of 20. For example,
         * with page 3 the request asks for page 3, and a success moves page to 4. The cursor
         * advances on any success response, even one without "data". ready takes lastPage,
         * defaulting to false. These beans carry no location, unlike the full list. A server
         * failure shows a toast whatever silent is set to.
         */
        protected ArrayList<ChannelBean> search(String... keywords) {
            // Construct params
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("keyword", keywords[0]);
            paramsMap.put("pageNum", "" + page);
            paramsMap.put("pageSize", "20");
            // Post request
            String searchResult = JsonHttpClient.postStringMap(paramsMap,
                    "https://api.app.example/channel/search");
            // Parse result
            ArrayList<ChannelBean> channels = null;
            // When loading is set, the response is discarded unparsed and null is returned,
            // without moving the page cursor.
            if (!loading) {
                try {
                    JSONObject jsonSearch = new JSONObject(searchResult);
                    if (jsonSearch.optBoolean("success", false)) {
                        page++;
                        JSONArray jsonList;
                        JSONObject jsonData = jsonSearch.optJSONObject("data");
                        if (jsonData != null) {
                            ready = jsonData.optBoolean("lastPage", false);
                            channels = new ArrayList<>();
                            jsonList = jsonData.optJSONArray("list");
                            for (int i = 0; i < jsonList.length(); i++) {
                                JSONObject jsonChannel = jsonList.optJSONObject(i);
                                ChannelBean channel = new ChannelBean();
                                channel.setId(jsonChannel.optString("channelId"));
                                channel.setName(jsonChannel.optString("channelName"));
                                channel.setDesc(jsonChannel.optString("channelDesc"));
                                channel.setImageUrl(jsonChannel.optString("channelImg"));
                                channel.setPersonnum(jsonChannel.optInt("personNum"));
                                channel.setMax_num(jsonChannel.optInt("maxPersonNum"));
                                channel.setTwo_code(jsonChannel.optString("twoCode"));
                                channels.add(channel);
                            }
                        }
                    } else {
                        handleServerError(jsonSearch, R.string.toast_get_list_failure);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                    FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.app.example/channel/search");
                }
            }
            return channels;
        }

        /**
         * Null here covers a server failure, a parse error, a response without "data" and a
         * response discarded because loading was set; all of them report code 3.
         */
        protected void deliverResult(ArrayList<ChannelBean> channels) {
            if (!destroyed) {
                if (channels != null) {
                    callback.onResult(channels, 2);
                } else {
                    callback.onResult(null, 3);
                }
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
