/*
 * Declares callbacks for text, integer state changes and a string result.
 */
package com.privivia.channel.callback;

public interface StateCallback {
    String getText();
    void onStateChanged(int state);
    void onResult(String result);
}
