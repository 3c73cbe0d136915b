// Stand-in for the chat library's multi-user chat (a room): join under a nickname, send to the room,
// leave. Which rooms a connection has joined, and under which nickname, is kept per connection, so a
// new object for a joined room knows it is joined and can leave it.
package org.a.b.a;

import org.a.a.aa;
import org.a.a.n;
import org.a.a.z;
import org.a.a.c.e;
import org.a.a.c.f;
import org.a.a.c.h;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class d {

	/** connection -> room JID -> nickname */
	private static final Map<z, Map<String, String>> joinedRooms = new WeakHashMap<>();

	private final z connection;
	private final String room;

	public d(z connection, String room) {
		this.connection = connection;
		this.room = room;
	}

	/** The room's JID. */
	public String a() {
		return room;
	}

	/** Joined? */
	public boolean b() {
		return nickname() != null;
	}

	/** Joins the room; the room's answer is the new occupant's presence, or an error (409: nickname taken). */
	public void a(String nickname) throws aa {
		final String occupant = room + "/" + nickname;
		final h[] answer = new h[1];
		n collector = new n() {
			@Override
			public void a(f packet) {
				answer[0] = (h) packet;
			}
		};
		connection.a(collector, new org.a.a.b.e() {
			@Override
			public boolean a(f packet) {
				return packet instanceof h && occupant.equals(packet.l());
			}
		});
		try {
			h join = new h(h.b.available);
			join.h(occupant);
			connection.a(join);
		} finally {
			connection.a(collector);
		}
		if (answer[0] == null) {
			throw new aa("No response from server.");
		}
		if (answer[0].getError() != null) {
			throw new aa(answer[0].getError());
		}
		synchronized (joinedRooms) {
			joinedRooms.computeIfAbsent(connection, key -> new HashMap<>()).put(room, nickname);
		}
	}

	/** Sends a message to the room. */
	public void a(e message) {
		message.h(room);
		message.a(e.c.groupchat);
		connection.a(message);
	}

	/** Leaves the room. */
	public void c() {
		String nickname = nickname();
		if (nickname == null) {
			return;
		}
		h leave = new h(h.b.unavailable);
		leave.h(room + "/" + nickname);
		connection.a(leave);
		synchronized (joinedRooms) {
			joinedRooms.get(connection).remove(room);
		}
	}

	private String nickname() {
		synchronized (joinedRooms) {
			Map<String, String> rooms = joinedRooms.get(connection);
			return rooms == null ? null : rooms.get(room);
		}
	}
}
