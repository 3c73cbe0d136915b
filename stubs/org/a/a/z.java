// Stand-in for the chat library's connection. Connecting attaches it to the in-process chat server of
// its configuration's service name (see ChatServer); login, sending and the listeners then work as
// with a real server, with packets delivered synchronously on the sending thread.
package org.a.a;

import org.a.a.c.f;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class z {

	/** The real library's debugger switch; an in-process connection has no debugger to show. */
	public static boolean a = false;

	private final g_2 config;
	private final List<i> connectionListeners = new CopyOnWriteArrayList<>();
	private final Map<n, org.a.a.b.e> packetListeners = Collections.synchronizedMap(new LinkedHashMap<>());
	final r roster;
	private k chatManager;
	private ChatServer server;
	private volatile boolean connected;
	private volatile boolean authenticated;
	private String user;
	private String resource;

	public z(g_2 config) {
		this.config = config;
		roster = new r(this);
	}

	public void connect() {
		server = ChatServer.get(config.serviceName);
		connected = true;
	}

	public void l() {
		connect();
	}

	public void disconnect() {
		q();
	}

	/** Closes the connection (logging out) and tells the connection listeners. */
	public void q() {
		if (!connected) {
			return;
		}
		connected = false;
		if (authenticated) {
			authenticated = false;
			server.logout(this);
		}
		for (i listener : connectionListeners) {
			listener.a();
		}
	}

	/** Connected? */
	public boolean h() {
		return connected;
	}

	/** Logged in? */
	public boolean i() {
		return authenticated;
	}

	/** The service name (the domain of the JIDs). */
	public String b() {
		return config.serviceName;
	}

	public void a(String username, String password, String resource) throws aa {
		if (!connected) {
			throw new aa("Not connected to server.");
		}
		if (authenticated) {
			throw new aa("Already logged in to server.");
		}
		this.user = username + "@" + config.serviceName;
		this.resource = resource;
		server.login(this, username, password);
		authenticated = true;
	}

	/** Sends a packet; before login the server takes none. */
	public void a(f packet) {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			server.route(this, packet);
		}
	}

	public void a(i listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void b(i listener) {
		connectionListeners.remove(listener);
	}

	/** Removes a packet listener. */
	public void a(n listener) {
		packetListeners.remove(listener);
	}

	/** Adds a packet listener that gets the received packets the filter accepts. */
	public void a(n listener, org.a.a.b.e filter) {
		packetListeners.put(listener, filter);
	}

	/** The roster. */
	public r o() {
		return roster;
	}

	/** The chat manager (one-to-one chats). */
	public synchronized k n() {
		if (chatManager == null) {
			chatManager = new k(this);
		}
		return chatManager;
	}

	String getUser() {
		return user;
	}

	String getResource() {
		return resource;
	}

	String getJid() {
		return user + "/" + resource;
	}

	/** A packet from the server: read from its XML and handed to the listeners whose filter accepts it. */
	void deliver(String xml) {
		f packet = f.fromXml(xml);
		Map<n, org.a.a.b.e> listeners;
		synchronized (packetListeners) {
			listeners = new LinkedHashMap<>(packetListeners);
		}
		for (Map.Entry<n, org.a.a.b.e> listener : listeners.entrySet()) {
			try {
				if (listener.getValue() == null || listener.getValue().a(packet)) {
					listener.getKey().a(packet);
				}
			} catch (RuntimeException e) {
				// As in the real library, a failing listener does not stop the others or the sender.
				e.printStackTrace();
			}
		}
	}
}
