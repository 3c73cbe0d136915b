// Stand-in for the chat library's last-activity IQ provider (query, jabber:iq:last),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.b.h;

public class a {
}
