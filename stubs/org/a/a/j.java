// Stand-in for the chat library's message listener: gets the messages of one one-to-one chat.
package org.a.a;

public interface j {

	void a(c_2 chat, org.a.a.c.e message);
}
