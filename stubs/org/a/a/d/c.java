// Stand-in for the chat library's provider manager: the registry of parsers for IQ children (a) and
// packet extensions (b), keyed by element name and namespace. The in-process server's packets carry
// only the app's own elements, which the packet reader turns into plain extensions itself, so the
// registered providers are kept but never needed.
package org.a.a.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class c {

	private static final c instance = new c();

	private final Map<String, Object> iqProviders = new ConcurrentHashMap<>();
	private final Map<String, Object> extensionProviders = new ConcurrentHashMap<>();

	public static c a() {
		return instance;
	}

	public void a(String elementName, String namespace, Object provider) {
		iqProviders.put(elementName + " " + namespace, provider);
	}

	public void b(String elementName, String namespace, Object provider) {
		extensionProviders.put(elementName + " " + namespace, provider);
	}
}
