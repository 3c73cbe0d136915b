/*
 * Every request goes through run, which posts on one shared background thread and hands the
 * unwrapped data to a Reply on the handler's thread; a Reply only turns that data into result
 * codes. The search state of keyword, page, requestedPage and lastPage lives in the presenter, so
 * loadMore continues the last searchChannels. Creating a channel chains uploadFile and then
 * create, and join and quit rely on the queue keeping their order. A destroyed presenter drops
 * every reply still pending.
 */
package com.privivia.channel.presenter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.ChannelHotTopic;
import com.privivia.channel.bean.TP_SameRequest;
import com.privivia.channel.network.http.JsonHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * "Channel together": the hot topics, the search for a same channel, joining, leaving and creating
 * one. Results go to the screen through onResult:
 * 1 a request starts, 3 it failed; 101 a page of found channels (ArrayList of ChannelBean), -3
 * nothing was found for the keyword (offer to create one); 104 the channels already joined;
 * -9 joined (or created) the channel whose id is passed; 4 the hot topics (ArrayList of ChannelHotTopic.DataBean);
 * -11 the url of the user's head; 146 the key of the uploaded cover of a created channel.
 * getParam(-2) is the search keyword and getParam(-10) the picked cover paths.
 * Requests run one after another, so leaving a channel is done before joining the next one.
 */
public class ChannelTogetherPresenter extends ChannelPresenter {

    /**
     * This is static, so the presenters of all screens share one thread. A slow request delays
     * every later one, and calls finish in the order they were made.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    private static final int PAGE_SIZE = 20;

    /**
     * The last page actually received; it changes only when a search succeeds.
     */
    private int page = 1;
    /**
     * The page being asked for. It can run ahead of page while a request is running or after one
     * has failed.
     */
    private int requestedPage = 1;
    /**
     * Starts as true, so loadMore does nothing before the first search has answered.
     */
    private boolean lastPage = true;
    /**
     * Read once for each searchChannels, so loadMore pages through the same word even if the
     * screen's input has changed since.
     */
    private String keyword;

    public ChannelTogetherPresenter(Context context) {
        super(context);
    }

    public void searchChannels() {
        page = 1;
        requestedPage = 1;
        keyword = (String) callback.getParam(-2);
        search();
    }

    public void loadMore() {
        // A failed loadMore leaves page unchanged, so the next call asks for the same page again:
        // with page 2 loaded and page 3 failing, the next loadMore asks for 3 again.
        if (!lastPage) {
            requestedPage = page + 1;
            search();
        }
    }

    public boolean isLastPage() {
        return lastPage;
    }

    private void search() {
        callback.onResult(null, 1);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        // Copied because requestedPage may change before the reply arrives; the reply sets page
        // from this copy.
        final int pageNum = requestedPage;
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        run("https://api.channel-app.example/together/search", params, new Reply() {
            @Override
            public void onData(JSONObject data) {
                page = pageNum;
                ArrayList<ChannelBean> channels = list(data, new TypeToken<ArrayList<ChannelBean>>() {
                }.getType());
                // The server's "lastPage" wins when it is present. Otherwise a short page ends the
                // paging: 13 of 20 gives true, while exactly 20 gives false and one more page is
                // asked for.
                lastPage = data.optBoolean("lastPage", channels.size() < PAGE_SIZE);
                // Only an empty first page means nothing was found; 3 is sent as for a failure,
                // then -3 with the keyword. An empty later page still goes out as 101 with an
                // empty list.
                if (page == 1 && channels.isEmpty()) {
                    callback.onResult(null, 3);
                    callback.onResult(keyword, -3);
                } else {
                    callback.onResult(channels, 101);
                }
            }
        });
    }

    /**
     * The same channels the user is in now; none means a channel can be joined directly.
     */
    public void loadJoinedChannel() {
        // No 1 is reported before this request, so the screen gets no starting signal for it.
        run("https://api.channel-app.example/together/joined", new HashMap<String, String>(), new Reply() {
            @Override
            public void onData(JSONObject data) {
                callback.onResult(list(data, new TypeToken<ArrayList<ChannelBean>>() {
                }.getType()), 104);
            }
        });
    }

    public void joinChannel(final String channelId) {
        callback.onResult(null, 1);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelId", channelId);
        run("https://api.channel-app.example/together/join", params, new Reply() {
            @Override
            public void onData(JSONObject data) {
                // Sends 3 and then -9, the same pair that create sends around its 146.
                callback.onResult(null, 3);
                callback.onResult(channelId, -9);
            }
        });
    }

    public void quitChannel(String channelId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelId", channelId);
        // With no Reply, run reports nothing for this call, not even 3 when it fails.
        run("https://api.channel-app.example/together/quit", params, null);
    }

    /**
     * The head the user shows in "channel together".
     */
    public void loadChannelInfo() {
        run("https://api.channel-app.example/together/queryHead", new HashMap<String, String>(), new Reply() {
            @Override
            public void onData(JSONObject data) {
                // optString gives "" when the data has no headUrl.
                callback.onResult(data.optString("headUrl"), -11);
            }
        });
    }

    public void loadHotTogetherList() {
        run("https://api.channel-app.example/together/hotList", new HashMap<String, String>(), new Reply() {
            @Override
            public void onData(JSONObject data) {
                ArrayList<ChannelHotTopic.DataBean> topics = list(data, new TypeToken<ArrayList<ChannelHotTopic.DataBean>>() {
                }.getType());
                // An empty or missing list sends nothing, so the screen keeps what it already
                // shows.
                if (!topics.isEmpty()) {
                    callback.onResult(topics, 4);
                }
            }
        });
    }

    /**
     * Uploads the picked cover, if any, and creates the channel with it.
     */
    public void createSameChannel() {
        @SuppressWarnings("unchecked")
        List<String> paths = (List<String>) callback.getParam(-10);
        // A user in another channel is asked to leave it (10805): the search screen then creates.
        SApplication.putInt("tp_same_channel", TP_SameRequest.searchcreat);
        callback.onResult(null, 1);
        // With no picked cover, the channel is created at once with an empty channelImg.
        if (paths == null || paths.isEmpty()) {
            create("");
            return;
        }
        // Only the first picked path is uploaded.
        uploadFile(paths.get(0), 0, new UploadCallback() {
            @Override
            public void onUploaded(String path, JSONObject json) {
                // The "filePath" in the upload's reply becomes the channel's channelImg.
                create(json.optString("filePath"));
            }
        });
    }

    private void create(final String channelImg) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelImg", channelImg);
        // The channel is named with the keyword read now, not the one searchChannels saved.
        params.put("channelName", (String) callback.getParam(-2));
        run("https://api.channel-app.example/together/create", params, new Reply() {
            @Override
            public void onData(JSONObject data) {
                // After 3, code 146 hands back the cover key, which is "" when there is no cover,
                // and -9 hands back the new channel's id.
                callback.onResult(null, 3);
                callback.onResult(channelImg, 146);
                callback.onResult(data.optString("channelId"), -9);
            }
        });
    }

    private interface Reply {
        void onData(JSONObject data);
    }

    private <T> ArrayList<T> list(JSONObject data, java.lang.reflect.Type type) {
        ArrayList<T> items = null;
        // A missing "list" gives an empty list, never null, so callers can call isEmpty and size
        // without checking.
        if (data.optJSONArray("list") != null) {
            items = new Gson().fromJson(data.optJSONArray("list").toString(), type);
        }
        return items == null ? new ArrayList<T>() : items;
    }

    /**
     * Posts in the background and hands the envelope's data (an empty object when it has none) to
     * reply on the main thread; a failure is shown as a toast and reported with 3.
     */
    private void run(final String url, final HashMap<String, String> params, final Reply reply) {
        // The blocking post runs on the queue's thread, and only the Runnable posted to handler
        // touches callback.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                try {
                    // Catching every Exception also covers a response that isn't JSON.
                    JSONObject json = new JSONObject(JsonHttpClient.postStringMap(params, url));
                    if (json.optBoolean("success", false)) {
                        data = json.optJSONObject("data");
                        if (data == null) {
                            data = new JSONObject();
                        }
                    } else {
                        handleServerError(json, R.string.toast_server_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SApplication.showToast(R.string.toast_server_exception);
                }
                final JSONObject result = data;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked on the handler's thread, so a reply that arrives after
                        // the presenter is destroyed is dropped.
                        if (destroyed || reply == null) {
                            return;
                        }
                        if (result == null) {
                            // A failure is reported as 3 without calling reply, so a Reply only
                            // ever receives non-null data.
                            callback.onResult(null, 3);
                        } else {
                            reply.onData(result);
                        }
                    }
                });
            }
        });
    }
}
