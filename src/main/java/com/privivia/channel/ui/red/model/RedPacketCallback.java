/*
 * Receives the outcome of a request, tagged with the url or label it answered.
 */
package com.privivia.channel.ui.red.model;

import org.json.JSONObject;

public interface RedPacketCallback {
	void onSuccess(final String url, final JSONObject response);
	void onFailure(final String url, final JSONObject response);
}
