// Stand-in for the chat library's roster entry: one contact of the user's roster.
package org.a.a;

import java.util.Collection;
import java.util.Collections;

public class s {

	private final String jid;

	s(String jid) {
		this.jid = jid;
	}

	/** The contact's JID. */
	public String a() {
		return jid;
	}

	/** The name given to the contact; the chat server keeps none, so null. */
	public String b() {
		return null;
	}

	/** The roster groups the contact is in; the chat server keeps none. */
	public Collection<String> c() {
		return Collections.emptyList();
	}

	/** The subscription; the chat server records a contact on both rosters at once, so "both". */
	public String d() {
		return "both";
	}
}
