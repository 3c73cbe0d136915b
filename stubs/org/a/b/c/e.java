// Stand-in for the chat library's service-discovery items IQ provider (disco#items),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.c;

public class e {
}
