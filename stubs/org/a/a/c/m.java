// Stand-in for the chat library's error element: the code of an error the in-process chat server
// answers with (e.g. 409 when a room nickname is taken by another user).
package org.a.a.c;

/**
 * Only a code here, with no type or condition.
 */
public class m {

	private final int code;

	public m(int code) {
		this.code = code;
	}

	public int a() {
		return code;
	}

	@Override
	public String toString() {
		return "error " + code;
	}
}
