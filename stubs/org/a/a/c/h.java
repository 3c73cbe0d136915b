// Stand-in for the chat library's presence packet: available/unavailable, a status text, a
// subscription request, or an error answer (e.g. to a room join).
package org.a.a.c;

public class h extends f {

	public enum b {
		/**
		 * The library's presence also has unsubscribe and unsubscribed types, a mode and a
		 * priority.
		 */
		available, unavailable, subscribe, subscribed, error
	}

	private final b type;
	private String status;

	public h(b type) {
		this.type = type;
	}

	public b b() {
		return type;
	}

	public void a(String status) {
		this.status = status;
	}

	public String c() {
		return status;
	}

	public boolean a() {
		return type == b.available;
	}

	@Override
	public String f() {
		StringBuilder buf = new StringBuilder("<presence").append(addressXml());
		if (type != b.available) {
			buf.append(" type=\"").append(type).append('"');
		}
		buf.append('>');
		if (status != null) {
			buf.append("<status>").append(escape(status)).append("</status>");
		}
		return buf.append(childrenXml()).append("</presence>").toString();
	}
}
