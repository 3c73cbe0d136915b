/*
 * Reacts to connection-library callbacks, mostly by logging them. The no-argument a() asks the
 * shared XmppConnectionManager to disconnect. b() reads the last stored message id from
 * ChannelDatabase and passes it to requestOfflineMessages.
 */
package com.privivia.channel.openfire;

import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.LogUtils;

import org.a.a.i;

public class ChannelConnectionListener implements i {

	static {
		// Make sure the connection library class is loaded and initialized.
		try {
			Class.forName("org.a.a.q");
		} catch (Exception e) {
			// A load failure is only printed, so the class still initializes.
			e.printStackTrace();
		}
	}

	private int reconnectDelay = 2000;


	/***
	 * Connection closed gracefully
	 */
	@Override
	public void a() {
		LogUtils.logInfo("connectionClosed");
		XmppConnectionManager.getInstance().disconnect();
	}

	@Override
	public void b(Exception e) {
		LogUtils.logInfo("TaxiConnectionListener+reconnectionFailed"
				+ e.toString());

	}

	@Override
	public void a(Exception e) {
		// An exception whose text is exactly "stream:error (conflict)" is not logged; all others
		// are.
		if (!"stream:error (conflict)".equals(e.toString())) {
			LogUtils.logInfo("连接超时" + e.toString());
		}
	}

	@Override
	public void a(int seconds) {
		LogUtils.logInfo("TaxiConnectionListener+reconnectingIn" + seconds);

	}

	@Override
	public void b() {
		String lastMessageId = ChannelDatabase.getInstance()
				.queryLastMessageId();
		XmppConnectionManager.getInstance().requestOfflineMessages(
				lastMessageId);
		LogUtils.logInfo("TaxiConnectionListener+reconnectionSuccessful");
	}

}
