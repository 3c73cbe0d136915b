// Stand-in for the chat library's roster listener: told when contacts are added to the roster and when
// a contact's presence changes.
package org.a.a;

import java.util.Collection;

public interface u {

	/** Contacts (JIDs) were added. */
	void a(Collection<String> addresses);

	/** A contact's presence changed. */
	void a(org.a.a.c.h presence);

	/** Contacts were updated. */
	void b(Collection<String> addresses);

	/** Contacts were deleted. */
	void c(Collection<String> addresses);
}
