/*
 * Callback contracts for request outcomes and for downloads that also report progress, using
 * untyped Object results and errors.
 */
package com.privivia.channel.network.http;

public interface HttpCallbacks {
  interface ResponseListener {
    void onSuccess(Object response);

    void onFailure(Object error);
  }

  interface DownloadListener2 {
    void onSuccess(Object result);

    void onProgress(float progress, long total, int id);

    void onFailure(Object error);
  }

}
