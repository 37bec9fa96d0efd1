package de.dalrefen.gov2.server;

/**
 * Reversible escaping of names for file names and JMX object name values: letters, digits, '.'
 * and '-' stay, every other character becomes '%' and four hex digits; so a masked name holds no
 * '_', the separator of the file-system store's file names.
 */
public final class AttributeNameTransformer {

	private AttributeNameTransformer() {
	}

	public static String mask(final String name) {
		if (name == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (final char c : name.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public static String unMask(final String masked) {
		if (masked == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < masked.length(); i++) {
			final char c = masked.charAt(i);
			if (c == '%' && i + 5 <= masked.length()) {
				sb.append((char) Integer.parseInt(masked.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
