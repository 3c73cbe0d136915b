// Stand-in for okhttputils' RequestCall: runs the built request asynchronously on okhttp and hands the
// result to the callback on the Android main thread.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RequestCall {

    protected abstract Request buildRequest();

    /**
     * Unlike okhttputils, this never calls the callback's onBefore or onAfter around the request.
     */
    public void execute(final Callback callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        // The id is always 0 here, while okhttputils passes the id set on the request builder.
        final int id = 0;
        Request request;
        try {
            request = buildRequest();
        } catch (final RuntimeException e) {
            deliverError(utils, null, e, callback, id);
            return;
        }
        Call call = utils.getOkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(utils, call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        deliverError(utils, call, new IOException("Canceled!"), callback, id);
                        return;
                    }
                    // This checks response.isSuccessful() directly, while okhttputils asks the
                    // callback's validateReponse.
                    if (!response.isSuccessful()) {
                        deliverError(utils, call, new IOException("request failed , reponse's code is : " + response.code()), callback, id);
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response, id);
                    utils.getDelivery().post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    deliverError(utils, call, e, callback, id);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private static void deliverError(OkHttpUtils utils, final Call call, final Exception e, final Callback callback, final int id) {
        if (callback == null) {
            return;
        }
        utils.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
