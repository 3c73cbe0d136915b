// Stand-in for the chat library's roster: the user's contacts as the chat server records them, their
// presence, and listeners told when contacts are added or change presence. A subscription request is
// answered as the subscription mode says (accept_all: approved).
package org.a.a;

import org.a.a.c.f;
import org.a.a.c.h;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class r {

	public enum d {
		accept_all
	}

	private static volatile d subscriptionMode = d.accept_all;

	/** Sets how every roster answers subscription requests. */
	public static void a(d mode) {
		subscriptionMode = mode;
	}

	private final z connection;
	private final List<u> listeners = new CopyOnWriteArrayList<>();

	r(final z connection) {
		this.connection = connection;
		connection.a(new n() {
			@Override
			public void a(f packet) {
				if (subscriptionMode == d.accept_all) {
					h approval = new h(h.b.subscribed);
					approval.h(packet.l());
					connection.a(approval);
				}
			}
		}, new org.a.a.b.e() {
			@Override
			public boolean a(f packet) {
				return packet instanceof h && ((h) packet).b() == h.b.subscribe;
			}
		});
	}

	public void a(u listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void b(u listener) {
		listeners.remove(listener);
	}

	/** The contacts; none before login. */
	public Collection<s> c() {
		List<s> entries = new ArrayList<>();
		if (connection.i()) {
			for (String jid : ChatServer.get(connection.b()).contactsOf(connection.getUser())) {
				entries.add(new s(jid));
			}
		}
		return entries;
	}

	/** The presence of a contact: its available one, else an unavailable one. */
	public h e(String jid) {
		return ChatServer.get(connection.b()).presenceOf(jid);
	}

	void added(Collection<String> addresses) {
		for (u listener : listeners) {
			listener.a(addresses);
		}
	}

	void presenceChanged(h presence) {
		for (u listener : listeners) {
			listener.a(presence);
		}
	}
}
