// Stand-in for the chat library's packet base class (message, presence, IQ): id, addressing,
// extensions and properties. Packets go between in-process connections as XML text, as on the wire:
// the sender's packet is written with f() and every receiver reads its own copy with fromXml().
package org.a.a.c;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class f {

	/** Namespace of elements that declare none: the stream's default, as the real library reports it. */
	private static final String DEFAULT_NAMESPACE = "jabber:client";
	private static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";
	private static final String ID_PREFIX = UUID.randomUUID().toString().substring(0, 5) + "-";
	private static final AtomicLong nextId = new AtomicLong();

	private String packetId;
	private String to;
	private String from;
	private m error;
	private final List<g> extensions = new CopyOnWriteArrayList<>();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	/** The packet id; one is made up on first use when none was set. */
	public String j() {
		if (packetId == null) {
			packetId = ID_PREFIX + nextId.getAndIncrement();
		}
		return packetId;
	}

	public void g(String packetId) {
		this.packetId = packetId;
	}

	public void h(String to) {
		this.to = to;
	}

	public String l() {
		return from;
	}

	public void a(g extension) {
		extensions.add(extension);
	}

	/** The first extension with that element name and namespace, or null. */
	public g c(String elementName, String namespace) {
		for (g extension : extensions) {
			if (elementName.equals(extension.getElementName())
					&& Objects.equals(namespace, extension.getNamespace())) {
				return extension;
			}
		}
		return null;
	}

	public void a(String name, Object value) {
		properties.put(name, value);
	}

	/** A property set on the sender's packet; it arrives as its text. */
	public Object j(String name) {
		return properties.get(name);
	}

	/** The packet as XML. */
	public abstract String f();

	// The members below are the stand-in's own plumbing between connections and the server.

	public String getTo() {
		return to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public m getError() {
		return error;
	}

	public void setError(m error) {
		this.error = error;
	}

	/** id, to and from as XML attributes. */
	String addressXml() {
		StringBuilder buf = new StringBuilder();
		buf.append(" id=\"").append(escape(j())).append('"');
		if (to != null) {
			buf.append(" to=\"").append(escape(to)).append('"');
		}
		if (from != null) {
			buf.append(" from=\"").append(escape(from)).append('"');
		}
		return buf.toString();
	}

	/** Extensions, properties and error as XML child elements. */
	String childrenXml() {
		StringBuilder buf = new StringBuilder();
		for (g extension : extensions) {
			buf.append(extension.toXML());
		}
		if (!properties.isEmpty()) {
			buf.append("<properties xmlns=\"").append(PROPERTIES_NAMESPACE).append("\">");
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				// Here every property is written as a string value, whereas the library writes
				// each value with its own type (integer, boolean and so on) and reads it back as
				// that type.
				buf.append("<property><name>").append(escape(property.getKey()))
						.append("</name><value type=\"string\">")
						.append(escape(String.valueOf(property.getValue()))).append("</value></property>");
			}
			buf.append("</properties>");
		}
		if (error != null) {
			// Only the code is written here; the library's error element also carries a type and a
			// condition child.
			buf.append("<error code=\"").append(error.a()).append("\"/>");
		}
		return buf.toString();
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Reads a message or presence from its XML; returns null for any other packet (IQ). Children
	 * other than body, status, properties and error become {@link c} extensions, whose namespace is
	 * their xmlns or, without one, the stream's default "jabber:client".
	 */
	public static f fromXml(String xml) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception ex) {
			throw new IllegalArgumentException("not a packet: " + xml, ex);
		}
		f packet;
		if ("message".equals(root.getTagName())) {
			e message = new e();
			try {
				message.a(e.c.valueOf(root.getAttribute("type")));
			} catch (IllegalArgumentException unknownType) {
				message.a(e.c.normal);
			}
			packet = message;
		} else if ("presence".equals(root.getTagName())) {
			String type = root.getAttribute("type");
			packet = new h(type.isEmpty() ? h.b.available : h.b.valueOf(type));
		} else {
			return null;
		}
		packet.packetId = root.hasAttribute("id") ? root.getAttribute("id") : null;
		packet.to = root.hasAttribute("to") ? root.getAttribute("to") : null;
		packet.from = root.hasAttribute("from") ? root.getAttribute("from") : null;
		for (Element child : children(root)) {
			String name = child.getTagName();
			String namespace = child.hasAttribute("xmlns") ? child.getAttribute("xmlns") : DEFAULT_NAMESPACE;
			if ("body".equals(name) && packet instanceof e) {
				((e) packet).c(child.getTextContent());
			} else if ("status".equals(name) && packet instanceof h) {
				((h) packet).a(child.getTextContent());
			} else if ("error".equals(name)) {
				packet.error = new m(Integer.parseInt(child.getAttribute("code")));
			} else if ("properties".equals(name) && PROPERTIES_NAMESPACE.equals(namespace)) {
				for (Element property : children(child)) {
					packet.properties.put(children(property).get(0).getTextContent(),
							children(property).get(1).getTextContent());
				}
			} else {
				c extension = new c(name, namespace);
				for (Element value : children(child)) {
					extension.setValue(value.getTagName(), value.getTextContent());
				}
				packet.extensions.add(extension);
			}
		}
		return packet;
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
