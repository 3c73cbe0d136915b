// Stand-in for the chat library's multiple-addresses extension provider (addresses),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.c;

public class j {
}
