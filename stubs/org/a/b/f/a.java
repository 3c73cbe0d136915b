// Stand-in for the chat library's group-chat invitation extension provider (x, jabber:x:conference),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.f;

public class a {
}
