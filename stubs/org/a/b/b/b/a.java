// Stand-in for the chat library's chat-state extension provider (active, composing, paused, inactive, gone),
// registered by the app's ProviderRegistrar. The in-process chat server sends no such element, so it
// is never asked to parse one.
package org.a.b.b.b;

public class a {
}
