// Stand-in for the chat library's connection listener. An in-process connection is only ever closed on
// purpose, so only a() (closed) is called; the error and reconnection callbacks never are.
package org.a.a;

public interface i {

	/** The connection was closed. */
	void a();

	/** Reconnected. */
	void b();

	/** The connection was closed on an error. */
	void a(Exception e);

	/** Reconnecting failed. */
	void b(Exception e);

	/** Reconnecting in that many seconds. */
	void a(int seconds);
}
