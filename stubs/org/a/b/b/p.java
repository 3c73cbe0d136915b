// Stand-in for the chat library's offline-message request; only its IQ provider (b) is used, registered
// by the app's ProviderRegistrar. The in-process chat server keeps no offline messages, so it is never
// asked to parse one.
package org.a.b.b;

public class p {

	public static class b {
	}
}
