/*
 * Sends a request through PindaoApi and turns the reply into JSON, tagging both outcomes with
 * "send" so RedEditPresenter can route them. A network failure and an unparsable reply both reach
 * onFailure with an empty JSONObject, so the receiver gets no error details.
 */
package com.privivia.channel.ui.red.model.impl;

import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.red.model.RedPacketCallback;
import com.privivia.channel.ui.red.model.RedPacketRequest;
import com.privivia.channel.ui.red.model.RedPacketSender;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketSenderImpl implements RedPacketSender {

	private RedPacketCallback callback;

	public RedPacketSenderImpl(final RedPacketCallback callback) {
		this.callback = callback;
	}

	@Override
	public void sendRedPacket(final RedPacketRequest request) {
		PindaoApi.sendRedPacket(request,new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object response) {
				JSONObject json = null;
				try {
					// When parsing fails the send is reported through onFailure instead.
					json = new JSONObject(response.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure("send", new JSONObject());
					return;
				}
				// Reached only after a successful parse, because the catch returns.
				callback.onSuccess("send", json);
			}

			@Override
			public void onFailure(Object response) {
				callback.onFailure("send", new JSONObject());
			}
		});
	}
}
