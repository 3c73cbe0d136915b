// Stand-in for the chat library's exception: a login, room join or server error, with the server's
// error element when there is one.
package org.a.a;

import org.a.a.c.m;

public class aa extends Exception {

	private final m error;

	public aa(String message) {
		super(message);
		this.error = null;
	}

	public aa(m error) {
		super(error.toString());
		this.error = error;
	}

	public m a() {
		return error;
	}
}
