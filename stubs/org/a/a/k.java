// Stand-in for the chat library's chat manager: makes one-to-one chats and opens one for each user whose
// chat message arrives; its listeners are told of every new chat.
package org.a.a;

import org.a.a.c.e;
import org.a.a.c.f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class k {

	private final z connection;
	private final List<e_2> listeners = new CopyOnWriteArrayList<>();
	/** participant bare JID -> chat */
	private final Map<String, c_2> chats = new ConcurrentHashMap<>();

	k(z connection) {
		this.connection = connection;
		connection.a(new n() {
			@Override
			public void a(f packet) {
				received((e) packet);
			}
		}, new org.a.a.b.e() {
			@Override
			public boolean a(f packet) {
				return packet instanceof e && ((e) packet).a() != e.c.groupchat;
			}
		});
	}

	/** The chat listeners (a copy). */
	public Collection<e_2> a() {
		return new ArrayList<>(listeners);
	}

	public void a(e_2 listener) {
		listeners.add(listener);
	}

	public void b(e_2 listener) {
		listeners.remove(listener);
	}

	/** Opens a chat with a user; listener (may be null) gets its messages. */
	public c_2 a(String userJid, j listener) {
		c_2 chat = new c_2(connection, userJid);
		if (listener != null) {
			chat.a(listener);
		}
		chats.put(ChatServer.bare(userJid), chat);
		for (e_2 chatListener : listeners) {
			chatListener.a(chat, true);
		}
		return chat;
	}

	private void received(e message) {
		String from = ChatServer.bare(message.l());
		c_2 chat = chats.get(from);
		if (chat == null) {
			chat = new c_2(connection, message.l());
			chats.put(from, chat);
			for (e_2 chatListener : listeners) {
				chatListener.a(chat, false);
			}
		}
		chat.received(message);
	}
}
