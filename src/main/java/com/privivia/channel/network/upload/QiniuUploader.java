/*
 * Wraps the app's shared UploadManager. upload picks the url prefix, starts the put and turns the
 * completion into onSuccess with prefix + key or onError with the ResponseInfo. The second upload
 * only renames the callbacks for callers that use UploadListener. The singleton holds no
 * per-upload state, so one instance serves any number of uploads.
 */
package com.privivia.channel.network.upload;

import com.privivia.channel.base.SApplication;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONObject;

/**
 * Uploads a file to Qiniu with the app's UploadManager. The bucket argument is the bucket's url
 * that UploadTokenLoader stores as "<bucket>_bucket"; the file is stored under the key the server
 * gives it (its hash), and success hands back that url + key.
 */
public class QiniuUploader {

    /** Where uploaded media is served when no bucket url is stored (ChatMessageSender's host). */
    private static final String MEDIA_HOST = "http://image.media.example/";

    private static final QiniuUploader instance = new QiniuUploader();

    public interface UploadCallback {
        void onSuccess(String url);

        void onError(ResponseInfo info);
    }

    public interface UploadListener {
        void onSuccess(String url);

        void onFailure(ResponseInfo info);
    }

    public static QiniuUploader getInstance() {
        return instance;
    }

    public void upload(String token, String bucket, String filePath, final UploadCallback callback) {
        String host = bucket == null || bucket.isEmpty() ? MEDIA_HOST : bucket;
        // A prefix without a trailing slash gets one, so a bucket url "b" becomes "b/" and a key
        // "k" gives "b/k".
        final String prefix = host.endsWith("/") ? host : host + "/";
        // The null key lets the server name the file, and the last null passes no upload options.
        SApplication.getInstance().getUploadManager().put(filePath, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // The url is built from the response's "key" field, not from the key argument.
                    callback.onSuccess(prefix + response.optString("key"));
                } else {
                    callback.onError(info);
                }
            }
        }, null);
    }

    public void upload(String token, String bucket, String filePath, final UploadListener listener) {
        upload(token, bucket, filePath, new UploadCallback() {
            @Override
            public void onSuccess(String url) {
                listener.onSuccess(url);
            }

            @Override
            public void onError(ResponseInfo info) {
                listener.onFailure(info);
            }
        });
    }
}
