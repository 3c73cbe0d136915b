// Stand-in for okhttputils' Callback: parses the response on the okhttp thread, then reports on the main
// thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /**
     * Download progress, from 0 to 1, of a body of total bytes; called on the main thread.
     */
    public void inProgress(float progress, long total, int id) {
    }
}
