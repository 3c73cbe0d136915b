/*
 * Contract for submitting a packet request; results come back through a callback.
 */
package com.privivia.channel.ui.red.model;

public interface RedPacketSender {
	
	void sendRedPacket(final RedPacketRequest request);
}
