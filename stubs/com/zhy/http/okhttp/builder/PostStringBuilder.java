// Stand-in for okhttputils' PostStringBuilder: a POST whose body is one string of the given media type.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringBuilder {

    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private String url;
    private String content;
    private MediaType mediaType;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public PostStringBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * A null content or an unusable url makes the call fail through the callback's onError, as a bad
     * request does in okhttputils.
     */
    public RequestCall build() {
        return new RequestCall() {
            @Override
            protected Request buildRequest() {
                // In okhttputils, a null content makes build() itself throw this, from the
                // request's constructor; this stub throws it only when the call builds its
                // request.
                if (content == null) {
                    throw new IllegalArgumentException("the content can not be null !");
                }
                RequestBody body = RequestBody.create(mediaType == null ? MEDIA_TYPE_PLAIN : mediaType, content);
                return new Request.Builder().url(url).headers(Headers.of(headers)).post(body).build();
            }
        };
    }
}
