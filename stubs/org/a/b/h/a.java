// Stand-in for the chat library's private-data IQ provider (query, jabber:iq:private),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.h;

public class a {
}
