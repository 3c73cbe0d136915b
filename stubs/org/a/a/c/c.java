// Stand-in for the chat library's default packet extension: an element of a received packet that no
// provider parses, read as a map from child element name to its text.
package org.a.a.c;

import java.util.LinkedHashMap;
import java.util.Map;

public class c implements g {

	private final String elementName;
	private final String namespace;
	private final Map<String, String> values = new LinkedHashMap<>();

	c(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	/** The text of the child element with that name, or null when there is none. */
	public String a(String name) {
		return values.get(name);
	}

	void setValue(String name, String value) {
		values.put(name, value);
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(elementName).append(" xmlns=\"").append(f.escape(namespace)).append("\">");
		for (Map.Entry<String, String> value : values.entrySet()) {
			buf.append('<').append(value.getKey()).append('>').append(f.escape(value.getValue()))
					.append("</").append(value.getKey()).append('>');
		}
		return buf.append("</").append(elementName).append('>').toString();
	}
}
