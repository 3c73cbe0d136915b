// Stand-in for the chat library's delayed-delivery extension provider (x, jabber:x:delay),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.c;

public class c {
}
