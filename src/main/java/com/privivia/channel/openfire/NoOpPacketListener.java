/*
 * Implements n with an empty a(f), so every packet passed to it is ignored.
 */
package com.privivia.channel.openfire;

import org.a.a.n;

public class NoOpPacketListener implements n {
	@Override
	public void a(org.a.a.c.f packet) {
	}

}
