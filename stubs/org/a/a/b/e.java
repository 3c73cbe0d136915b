// Stand-in for the chat library's packet filter: decides which packets a packet listener gets.
package org.a.a.b;

import org.a.a.c.f;

public interface e {

	boolean a(f packet);
}
