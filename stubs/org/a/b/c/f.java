// Stand-in for the chat library's room-admin IQ provider (query, muc#admin),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.c;

public class f {
}
