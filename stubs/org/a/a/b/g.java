// Stand-in for the chat library's packet type filter: accepts the packets of one class (and its subclasses).
package org.a.a.b;

import org.a.a.c.f;

public class g implements e {

	private final Class<? extends f> type;

	public g(Class<? extends f> type) {
		this.type = type;
	}

	@Override
	public boolean a(f packet) {
		return type.isInstance(packet);
	}
}
