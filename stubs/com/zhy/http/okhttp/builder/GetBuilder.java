// Stand-in for okhttputils' GetBuilder: a plain GET of one url.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {

    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        return new RequestCall() {
            @Override
            protected Request buildRequest() {
                return new Request.Builder().url(url).get().build();
            }
        };
    }
}
