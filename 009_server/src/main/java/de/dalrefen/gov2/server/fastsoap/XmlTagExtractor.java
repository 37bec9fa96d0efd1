package de.dalrefen.gov2.server.fastsoap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds elements in XML text without parsing it.
 */
public final class XmlTagExtractor {

	private static final Pattern XMLNS = Pattern.compile("xmlns:([A-Za-z_][\\w.\\-]*)\\s*=\\s*[\"']([^\"']*)[\"']");

	/**
	 * An element found in the text: its inner text and the index after its end tag.
	 */
	public static final class Tag {
		public final String content;
		public final int end;

		Tag(final String content, final int end) {
			this.content = content;
			this.end = end;
		}
	}

	private XmlTagExtractor() {
	}

	/**
	 * @return the prefix with its colon (e.g. "soapenv:") bound to the first of the namespaces
	 *         declared in the text, null if none is
	 */
	public static String getNamespacePrefix(final String xml, final List<String> namespaces) {
		final Matcher m = XMLNS.matcher(xml);
		while (m.find()) {
			if (namespaces.contains(m.group(2))) {
				return m.group(1) + ":";
			}
		}
		return null;
	}

	/**
	 * @return the inner text of the first element qTag at or after index from
	 * @throws IllegalArgumentException if there is no such element
	 */
	public static Tag extract(final String xml, final String qTag, final int from) throws IllegalArgumentException {
		final Matcher start = Pattern.compile("<" + Pattern.quote(qTag) + "(\\s([^>]*[^/>])?)?>").matcher(xml);
		final Matcher empty = Pattern.compile("<" + Pattern.quote(qTag) + "(\\s[^>]*)?/>").matcher(xml);
		final boolean found = start.find(from);
		if (empty.find(from) && (!found || empty.start() < start.start())) {
			return new Tag("", empty.end());
		}
		if (!found) {
			throw new IllegalArgumentException("no element " + qTag + " found");
		}
		final String endTag = "</" + qTag;
		final int contentStart = start.end();
		// The end tag is the one that closes this element: nested elements of the same name are
		// skipped, and later siblings are not reached.
		int depth = 1;
		int pos = contentStart;
		int endIndex = -1;
		while (depth > 0) {
			endIndex = xml.indexOf(endTag, pos);
			if (endIndex < 0) {
				throw new IllegalArgumentException("element " + qTag + " not closed");
			}
			start.region(pos, endIndex);
			while (start.find()) {
				depth++;
			}
			depth--;
			pos = endIndex + endTag.length();
		}
		return new Tag(xml.substring(contentStart, endIndex), xml.indexOf('>', endIndex) + 1);
	}
}
