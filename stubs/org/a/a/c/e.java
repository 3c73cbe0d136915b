// Stand-in for the chat library's message packet: a body, a type (chat to one user, groupchat to a
// room) and the app's extensions.
package org.a.a.c;

public class e extends f {

	public enum c {
		/**
		 * The library's message type also has headline and error.
		 */
		normal, chat, groupchat
	}

	private c type = c.normal;
	private String body;

	public c a() {
		return type;
	}

	public void a(c type) {
		this.type = type;
	}

	public void c(String body) {
		this.body = body;
	}

	public String d() {
		return body;
	}

	@Override
	public String f() {
		StringBuilder buf = new StringBuilder("<message").append(addressXml());
		if (type != c.normal) {
			buf.append(" type=\"").append(type).append('"');
		}
		buf.append('>');
		if (body != null) {
			buf.append("<body>").append(escape(body)).append("</body>");
		}
		return buf.append(childrenXml()).append("</message>").toString();
	}
}
