/*
 * Registers parser objects with the manager pm, each call pairing an element name and namespace
 * with a provider. It covers the extensions named in the comments below plus offline messages,
 * last activity, search, shared groups and addressing. Calls go through two methods, a and b, each
 * taking an element name, a namespace string and either a provider instance or a Class.
 */
package com.privivia.channel.openfire;

import org.a.b.b.p;
import org.a.b.b.s;
import org.a.b.c.i;
import org.a.b.c.j;
import org.a.b.c.l;
import org.a.b.c.m;
import org.a.b.c.n;
import org.a.b.c.o;

public class ProviderRegistrar {

	public static void registerProviders(org.a.a.d.c pm) {
		pm.a("query", "jabber:iq:private", new org.a.b.h.a());
		// Time
		try {
			// The class is loaded by name and passed as a Class; if it cannot be found the entry
			// is skipped and the remaining registrations still run.
			pm.a("query", "jabber:iq:time", Class.forName("org.a.b.b.u"));
		} catch (ClassNotFoundException e) {
			// Ignore.
		}

		pm.b("html", "http://jabber.org/protocol/xhtml-im", new o());
		// Roster Exchange
		pm.b("x", "jabber:x:roster", new l());
		// Message Events
		pm.b("x", "jabber:x:event", new i());
		// Chat State
		pm.b("active", "http://jabber.org/protocol/chatstates", new org.a.b.b.b.a());
		// All five chat-state element names share one namespace and each gets its own new
		// org.a.b.b.b.a instance.
		pm.b("composing", "http://jabber.org/protocol/chatstates", new org.a.b.b.b.a());
		pm.b("paused", "http://jabber.org/protocol/chatstates", new org.a.b.b.b.a());
		pm.b("inactive", "http://jabber.org/protocol/chatstates", new org.a.b.b.b.a());
		pm.b("gone", "http://jabber.org/protocol/chatstates", new org.a.b.b.b.a());

		// FileTransfer
		pm.a("si", "http://jabber.org/protocol/si", new m());

		// Group Chat Invitations
		pm.b("x", "jabber:x:conference", new org.a.b.f.a());
		// Service Discovery # items
		pm.a("query", "http://jabber.org/protocol/disco#items",
				new org.a.b.c.e());
		// Service Discovery # info
		pm.a("query", "http://jabber.org/protocol/disco#info",
				new org.a.b.c.d());
		// Data Forms
		pm.b("x", "jabber:x:data", new org.a.b.c.b());

		// MUC User
		pm.b("x", "http://jabber.org/protocol/muc#user",
				new org.a.b.c.h());
		// MUC Admin
		pm.a("query", "http://jabber.org/protocol/muc#admin",
				new org.a.b.c.f());
		// MUC Owner
		pm.a("query", "http://jabber.org/protocol/muc#owner",
				new org.a.b.c.g());
		// Delayed Delivery
		pm.b("x", "jabber:x:delay", new org.a.b.c.c());
		// Version
		try {
			pm.a("query", "jabber:iq:version", Class.forName("org.a.b.b.w"));
		} catch (ClassNotFoundException e) {
			// Ignore.
		}
		// VCard
		pm.a("vCard", "vcard-temp", new n());
		// The offline namespace is registered through both a and b, with different provider
		// objects.
		pm.a("offline", "http://jabber.org/protocol/offline", new p.b());
		// 离线消息
		pm.b("offline", "http://jabber.org/protocol/offline", new org.a.b.b.o.a());
		pm.a("query", "jabber:iq:last",
				new org.a.b.b.h.a());
		pm.a("query", "jabber:iq:search", new org.a.b.d.b.a());
		pm.a("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new s.a());
		pm.b("addresses", "http://jabber.org/protocol/address", new j());

	}
}
