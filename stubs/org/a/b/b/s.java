// Stand-in for the chat library's shared-groups info; only its IQ provider (a) is used, registered by the
// app's ProviderRegistrar. The in-process chat server has no shared groups, so it is never asked to
// parse one.
package org.a.b.b;

public class s {

	public static class a {
	}
}
