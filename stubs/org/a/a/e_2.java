// Stand-in for the chat library's chat manager listener: told of each new one-to-one chat, made here or
// opened by a message from another user.
package org.a.a;

public interface e_2 {

	void a(c_2 chat, boolean createdLocally);
}
