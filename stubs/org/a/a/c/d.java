// Stand-in for the chat library's IQ packet (a request); subclasses give the child element with a().
// The in-process chat server takes the offline request and answers no other.
package org.a.a.c;

public abstract class d extends f {

	public static class a_2 {

		/**
		 * Only get exists here; the library's IQ type also has set, result and error.
		 */
		public static final a_2 a = new a_2("get");

		private final String name;

		private a_2(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private a_2 type = a_2.a;

	public void a(a_2 type) {
		this.type = type;
	}

	/** The child element as XML. */
	public abstract String a();

	@Override
	public String f() {
		return "<iq" + addressXml() + " type=\"" + type + "\">" + a() + childrenXml() + "</iq>";
	}
}
