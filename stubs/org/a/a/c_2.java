// Stand-in for the chat library's one-to-one chat: sends chat messages to one user and hands that
// user's messages to its listeners.
package org.a.a;

import org.a.a.c.e;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {

	private final z connection;
	private final String participant;
	private final List<j> listeners = new CopyOnWriteArrayList<>();

	c_2(z connection, String participant) {
		this.connection = connection;
		this.participant = participant;
	}

	public void a(e message) {
		// Unlike the library's chat, no thread id is set.
		message.h(participant);
		message.a(e.c.chat);
		connection.a(message);
	}

	public void a(j listener) {
		listeners.add(listener);
	}

	void received(e message) {
		for (j listener : listeners) {
			listener.a(this, message);
		}
	}
}
