// Stand-in for the chat library's packet listener: gets the packets a connection receives.
package org.a.a;

public interface n {

	void a(org.a.a.c.f packet);
}
