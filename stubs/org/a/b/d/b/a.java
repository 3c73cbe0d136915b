// Stand-in for the chat library's user-search IQ provider (query, jabber:iq:search),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.d.b;

public class a {
}
