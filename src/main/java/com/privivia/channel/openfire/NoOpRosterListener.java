/*
 * Implements u with four empty callbacks, so every address collection and h packet passed to it is
 * ignored.
 */
package com.privivia.channel.openfire;

import java.util.Collection;

import org.a.a.u;

public class NoOpRosterListener implements u {

	@Override
	public void a(Collection<String> addresses) {

	}

	@Override
	public void a(org.a.a.c.h packet) {

	}

	@Override
	public void b(Collection<String> addresses) {

	}

	@Override
	public void c(Collection<String> addresses) {

	}

}
