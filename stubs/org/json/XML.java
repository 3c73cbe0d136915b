// Stand-in for org.json's XML helper, which Android's org.json lacks (and org.json:json would clash
// with Android's copy of the other org.json classes). toJSONObject turns XML text into a JSONObject as
// org.json does: an element becomes a member named after it; its attributes and child elements become
// its members, repeated names an array; its text becomes its value, or its "content" member when it also
// has members; an empty element becomes ""; text that reads as a number or true/false/null becomes one.
package org.json;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XML {

	public static JSONObject toJSONObject(String string) throws JSONException {
		Element root;
		try {
			// Unlike org.json, which reads several top-level elements into several members, the
			// parser here takes a single root element only and throws otherwise.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(string))).getDocumentElement();
		} catch (Exception e) {
			throw new JSONException(String.valueOf(e.getMessage()));
		}
		JSONObject result = new JSONObject();
		put(result, root);
		return result;
	}

	private static void put(JSONObject parent, Element element) throws JSONException {
		JSONObject members = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			members.accumulate(attributes.item(i).getNodeName(), stringToValue(attributes.item(i).getNodeValue()));
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				put(members, (Element) child);
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		// Unlike org.json, which adds each run of text between child elements to "content" on its
		// own, here all runs are joined into one value.
		String content = text.toString().trim();
		if (!content.isEmpty()) {
			members.accumulate("content", stringToValue(content));
		}
		if (members.length() == 0) {
			parent.accumulate(element.getTagName(), "");
		} else if (members.length() == 1 && members.has("content")) {
			parent.accumulate(element.getTagName(), members.get("content"));
		} else {
			parent.accumulate(element.getTagName(), members);
		}
	}

	/** "true"/"false" to a Boolean, "null" to JSONObject.NULL, a number without leading zeros to a number. */
	private static Object stringToValue(String string) {
		if ("true".equalsIgnoreCase(string)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(string)) {
			return Boolean.FALSE;
		}
		if ("null".equalsIgnoreCase(string)) {
			return JSONObject.NULL;
		}
		if (string.matches("-?(0|[1-9]\\d*)")) {
			try {
				long value = Long.parseLong(string);
				return value == (int) value ? (Object) (int) value : (Object) value;
			} catch (NumberFormatException tooLong) {
				return string;
			}
		}
		if (string.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][-+]?\\d+)?")) {
			return Double.valueOf(string);
		}
		return string;
	}
}
