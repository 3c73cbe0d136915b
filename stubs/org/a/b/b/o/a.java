// Stand-in for the chat library's offline-message info extension provider (offline),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.b.o;

public class a {
}
