package de.dalrefen.common;

import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtil {

	private static final Pattern POSITIONAL = Pattern.compile("%(\\d+)s");

	private StringUtil() {
	}

	/**
	 * Fills the placeholders %1s, %2s, ... with the arguments at that position (1-based); a
	 * placeholder without an argument stays as it is. A pattern without such placeholders is
	 * given to {@link String#format(String, Object...)}; if that fails it is returned as it is.
	 */
	public static String format(final String pattern, final Object... args) {
		if (pattern == null) {
			return null;
		}
		final Matcher m = POSITIONAL.matcher(pattern);
		if (!m.find()) {
			try {
				return String.format(pattern, args);
			} catch (final IllegalFormatException e) {
				return pattern;
			}
		}
		m.reset();
		final StringBuffer sb = new StringBuffer();
		while (m.find()) {
			final int index = Integer.parseInt(m.group(1)) - 1;
			final String replacement = args != null && index >= 0 && index < args.length ? String.valueOf(args[index]) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static boolean isNull(final String str) {
		return str == null;
	}

	public static boolean notNull(final String str) {
		return str != null;
	}

	public static boolean isNullOrEmpty(final String str) {
		return str == null || str.isEmpty();
	}

	public static boolean notNullOrEmpty(final String str) {
		return !isNullOrEmpty(str);
	}
}
