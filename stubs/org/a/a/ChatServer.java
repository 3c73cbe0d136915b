// Stand-in for the chat server the library talks to (an XMPP server with multi-user rooms), in-process:
// one per service name, shared by every connection in the JVM, reached without sockets. It logs users in
// (the first password given for a user is remembered; a later login with another one fails), keeps
// rosters and rooms, and routes packets synchronously on the sender's thread:
// - a message to a room goes to every connection of every member, the sender's too (a room echoes it),
//   from "room@conference.<service>/<nickname>";
// - a chat message or an addressed presence goes to that user's connections (the one with the addressed
//   resource if there is one, else all of them); a chat message also goes back to the sender's
//   connections, as the server's confirmation that it took the message (the app waits for this copy,
//   as it waits for a room's echo, before it shows the message as sent);
// - a presence without an address is the sender's own, told to the rosters of its contacts;
// - a presence to "room/nickname" joins or leaves the room (409 when another user has the nickname);
// - a message for a user who has no connection (a chat message to him, or a message in a room he is a
//   member of) is kept for him; his offline request (the IQ in http://jabber.org/protocol/offline)
//   hands him what was kept, in order. Other IQs get no answer;
// - the server's own notices to a room (from the API server, see notifyRoom) go to every member;
// - the server's own messages to a user (notices the API server sends, see send) go to that user's
//   connections, or are kept for him as above.
package org.a.a;

import org.a.a.c.d;
import org.a.a.c.e;
import org.a.a.c.f;
import org.a.a.c.h;
import org.a.a.c.m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatServer {

	private static final Map<String, ChatServer> servers = new HashMap<>();

	static synchronized ChatServer get(String serviceName) {
		return servers.computeIfAbsent(serviceName, ChatServer::new);
	}

	private final String roomDomain;
	/** user name -> password */
	private final Map<String, String> passwords = new HashMap<>();
	private final List<z> sessions = new ArrayList<>();
	/** the last presence each session sent without an address */
	private final Map<z, h> presences = new HashMap<>();
	/** bare JID -> bare JIDs on its roster */
	private final Map<String, Set<String>> contacts = new HashMap<>();
	/** room JID -> member bare JID -> nickname */
	private final Map<String, Map<String, String>> rooms = new HashMap<>();
	/** bare JID -> messages (XML) that came while the user had no connection */
	private final Map<String, List<String>> offline = new HashMap<>();

	private ChatServer(String serviceName) {
		roomDomain = "conference." + serviceName;
	}

	/**
	 * A message the server itself sends (a notice to a user, from the API server): delivered to the
	 * connections of the user it is addressed to, kept for him when he is not connected.
	 */
	public static void send(String serviceName, String messageXml) {
		ChatServer server = get(serviceName);
		f packet = f.fromXml(messageXml);
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (server) {
			server.deliverOrKeep(packet.getTo(), packet.f(), deliveries);
		}
		run(deliveries);
	}

	/**
	 * A notice the server itself sends to a room (e.g. that its history was cleared), from the room:
	 * delivered to every member as the room's messages are, kept for those not connected.
	 */
	public static void notifyRoom(String serviceName, String roomName, String messageXml) {
		ChatServer server = get(serviceName);
		f packet = f.fromXml(messageXml);
		String room = roomName + "@" + server.roomDomain;
		packet.setFrom(room);
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (server) {
			for (String member : server.rooms.getOrDefault(room, Collections.emptyMap()).keySet()) {
				server.deliverOrKeep(member, packet.f(), deliveries);
			}
		}
		run(deliveries);
	}

	void login(z connection, String user, String password) throws aa {
		synchronized (this) {
			// Here the first login under a name creates that user with the password given; a real
			// XMPP server refuses a name it has no account for.
			String known = passwords.putIfAbsent(user, password);
			if (known != null && !known.equals(password)) {
				throw new aa("Authentication failed.");
			}
			sessions.add(connection);
		}
	}

	void logout(z connection) {
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (this) {
			sessions.remove(connection);
			h last = presences.remove(connection);
			if (last != null && last.a()) {
				h gone = new h(h.b.unavailable);
				gone.setFrom(connection.getJid());
				tellContacts(connection, gone.f(), deliveries);
			}
		}
		run(deliveries);
	}

	void route(z sender, f sent) {
		if (sent instanceof d) {
			if (sent.f().contains("http://jabber.org/protocol/offline")) {
				handOffline(sender);
			}
			// Every IQ stops here without a result or error reply, even the offline request, whose
			// kept messages are delivered with no answer wrapped around them; a real XMPP server
			// answers each get or set IQ.
			return;
		}
		f packet = f.fromXml(sent.f());
		if (packet == null) {
			return;
		}
		packet.setFrom(sender.getJid());
		String to = packet.getTo();
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (this) {
			if (packet instanceof h) {
				presence(sender, (h) packet, to, deliveries);
			} else if (to != null && roomDomain.equals(domain(to))) {
				roomMessage(sender, (e) packet, bare(to), deliveries);
			} else if (to != null) {
				deliverOrKeep(to, packet.f(), deliveries);
				if (packet instanceof e && ((e) packet).a() == e.c.chat) {
					deliver(sessionsOf(sender.getUser()), packet.f(), deliveries);
				}
			}
		}
		run(deliveries);
	}

	private void handOffline(z user) {
		List<String> kept;
		synchronized (this) {
			kept = offline.remove(user.getUser());
		}
		if (kept != null) {
			for (String xml : kept) {
				user.deliver(xml);
			}
		}
	}

	/** Delivers a message to the user's connections, or keeps it for him when he has none. */
	private void deliverOrKeep(String to, String xml, List<Runnable> deliveries) {
		List<z> targets = sessionsOf(to);
		if (targets.isEmpty()) {
			offline.computeIfAbsent(bare(to), key -> new ArrayList<>()).add(xml);
		} else {
			deliver(targets, xml, deliveries);
		}
	}

	private void presence(z sender, h presence, String to, List<Runnable> deliveries) {
		if (to == null) {
			presences.put(sender, presence);
			tellContacts(sender, presence.f(), deliveries);
		} else if (roomDomain.equals(domain(to))) {
			joinOrLeave(sender, presence, to, deliveries);
		} else {
			// Here one subscribed presence puts each user on the other's contact list; in XMPP it
			// only approves the other user's request, so he gets this user's presence but not the
			// reverse.
			if (presence.b() == h.b.subscribed) {
				addContacts(sender.getUser(), bare(to), deliveries);
			}
			deliver(sessionsOf(to), presence.f(), deliveries);
		}
	}

	private void joinOrLeave(z sender, h presence, String occupant, List<Runnable> deliveries) {
		String room = bare(occupant);
		String nickname = resource(occupant);
		Map<String, String> members = rooms.computeIfAbsent(room, key -> new LinkedHashMap<>());
		List<String> told = new ArrayList<>();
		if (presence.b() == h.b.unavailable) {
			if (members.remove(sender.getUser()) == null) {
				return;
			}
			told.add(sender.getUser());
		} else {
			int error = nickname == null || nickname.isEmpty() ? 400 : 0;
			for (Map.Entry<String, String> member : members.entrySet()) {
				if (!member.getKey().equals(sender.getUser()) && member.getValue().equals(nickname)) {
					error = 409;
				}
			}
			if (error != 0) {
				h refusal = new h(h.b.error);
				refusal.setFrom(occupant);
				refusal.h(sender.getJid());
				refusal.setError(new m(error));
				deliver(Collections.singletonList(sender), refusal.f(), deliveries);
				return;
			}
			members.put(sender.getUser(), nickname);
		}
		told.addAll(members.keySet());
		presence.setFrom(occupant);
		String xml = presence.f();
		for (String member : told) {
			deliver(sessionsOf(member), xml, deliveries);
		}
	}

	private void roomMessage(z sender, e message, String room, List<Runnable> deliveries) {
		Map<String, String> members = rooms.get(room);
		String nickname = members == null ? null : members.get(sender.getUser());
		if (nickname == null) {
			// Only members may speak in a room; a real room refuses the message.
			return;
		}
		message.setFrom(room + "/" + nickname);
		String xml = message.f();
		for (String member : members.keySet()) {
			deliverOrKeep(member, xml, deliveries);
		}
	}

	private void addContacts(String user, String contact, List<Runnable> deliveries) {
		contacts.computeIfAbsent(user, key -> new LinkedHashSet<>()).add(contact);
		contacts.computeIfAbsent(contact, key -> new LinkedHashSet<>()).add(user);
		for (z session : sessionsOf(user)) {
			deliveries.add(() -> session.roster.added(Collections.singletonList(contact)));
		}
		for (z session : sessionsOf(contact)) {
			deliveries.add(() -> session.roster.added(Collections.singletonList(user)));
		}
	}

	private void tellContacts(z sender, String presenceXml, List<Runnable> deliveries) {
		for (String contact : contacts.getOrDefault(sender.getUser(), Collections.emptySet())) {
			for (z session : sessionsOf(contact)) {
				deliveries.add(() -> session.roster.presenceChanged((h) f.fromXml(presenceXml)));
			}
		}
	}

	synchronized List<String> contactsOf(String user) {
		return new ArrayList<>(contacts.getOrDefault(user, Collections.emptySet()));
	}

	/** The presence of a user's first available connection, else an unavailable one. */
	synchronized h presenceOf(String jid) {
		for (z session : sessionsOf(bare(jid))) {
			h last = presences.get(session);
			if (last != null && last.a()) {
				return (h) f.fromXml(last.f());
			}
		}
		h unavailable = new h(h.b.unavailable);
		unavailable.setFrom(bare(jid));
		return unavailable;
	}

	private List<z> sessionsOf(String jid) {
		List<z> all = new ArrayList<>();
		List<z> exact = new ArrayList<>();
		for (z session : sessions) {
			if (session.getUser().equals(bare(jid))) {
				all.add(session);
				if (session.getResource().equals(resource(jid))) {
					exact.add(session);
				}
			}
		}
		return exact.isEmpty() ? all : exact;
	}

	private static void deliver(List<z> targets, String xml, List<Runnable> deliveries) {
		for (z target : targets) {
			deliveries.add(() -> target.deliver(xml));
		}
	}

	private static void run(List<Runnable> deliveries) {
		for (Runnable delivery : deliveries) {
			delivery.run();
		}
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	private static String resource(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	private static String domain(String jid) {
		String bare = bare(jid);
		return bare.substring(bare.indexOf('@') + 1);
	}
}
