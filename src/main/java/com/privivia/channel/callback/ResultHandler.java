/*
 * Receives results tagged by request type and answers parameter lookups by code.
 */
package com.privivia.channel.callback;

public interface ResultHandler {
    public void onResult(Object result, int requestType);
    public Object getParam(int code);
}
