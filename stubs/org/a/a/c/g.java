// Stand-in for the chat library's packet extension interface: an element the app adds to a packet
// (bean/BodyExtension, bean/MsgTypeExtension) and that travels inside the packet's XML.
package org.a.a.c;

public interface g {

	String getElementName();

	String getNamespace();

	String toXML();
}
