/*
 * Sends the read mark for one dynamic on a background thread by posting channelId and dynamicId as
 * a string map; the reply string from doInBackground is not handled further.
 */
package com.privivia.channel.presenter;

import android.app.Activity;
import android.os.AsyncTask;

import com.privivia.channel.network.http.JsonHttpClient;

import java.util.HashMap;

/**
 * Tells the server that the notices about one dynamic were read: execute(channelId, dynamicId).
 * The list has already marked the notice read locally, so the reply is not waited on.
 */
public class MarkMessageReadTask extends AsyncTask<String, Void, String> {

    private Activity activity;

    public MarkMessageReadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Arguments are positional, and fewer than two throw ArrayIndexOutOfBoundsException on the
        // worker thread.
        map.put("channelId", params[0]);
        map.put("dynamicId", params[1]);
        return JsonHttpClient.postStringMap(map, "https://api.service.example/message/read");
    }
}
