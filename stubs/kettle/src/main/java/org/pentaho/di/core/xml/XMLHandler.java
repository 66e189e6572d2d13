// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.xml;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;

/**
 * Writes and reads the simple tags of step and job XML.
 */
public class XMLHandler {

	/**
	 * "&lt;tag&gt;value&lt;/tag&gt;" with the value escaped; "&lt;tag/&gt;" for null.
	 */
	public static String addTagValue(String tag, String value) {
		return value == null ? "<" + tag + "/>" : "<" + tag + ">" + StringEscapeUtils.escapeXml(value) + "</" + tag + ">";
	}

	public static String addTagValue(String tag, boolean value) {
		return addTagValue(tag, value ? "Y" : "N");
	}

	/**
	 * The text of the first child with that tag; null when it is missing or empty.
	 */
	public static String getTagValue(Node node, String tag) {
		Node sub = getSubNode(node, tag);
		String text = sub != null ? sub.getTextContent() : null;
		return text == null || text.isEmpty() ? null : text;
	}

	public static Node getSubNode(Node node, String tag) {
		return getSubNodeByNr(node, tag, 0);
	}

	public static int countNodes(Node node, String tag) {
		int count = 0;
		while (getSubNodeByNr(node, tag, count) != null) {
			count++;
		}
		return count;
	}

	/**
	 * The nr-th child (from 0) with that tag, or null.
	 */
	public static Node getSubNodeByNr(Node node, String tag, int nr) {
		if (node == null) {
			return null;
		}
		int found = 0;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (tag.equals(child.getNodeName()) && found++ == nr) {
				return child;
			}
		}
		return null;
	}
}
