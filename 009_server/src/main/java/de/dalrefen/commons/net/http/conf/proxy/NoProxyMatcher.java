package de.dalrefen.commons.net.http.conf.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Host patterns reached without a proxy. Patterns are separated by '|', ',', ';' or blanks; '*'
 * stands for any characters, so "*.example.org" matches every host in that domain.
 */
public class NoProxyMatcher {

	private final List<Pattern> patterns = new ArrayList<Pattern>();

	NoProxyMatcher(String expression) {
		for (String part : expression.split("[|,;\\s]+")) {
			if (!part.isEmpty()) {
				List<String> literals = new ArrayList<String>();
				for (String literal : part.toLowerCase(Locale.ENGLISH).split("\\*", -1)) {
					literals.add(Pattern.quote(literal));
				}
				patterns.add(Pattern.compile(String.join(".*", literals)));
			}
		}
	}

	public boolean matches(String host) {
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.ENGLISH);
		for (Pattern p : patterns) {
			if (p.matcher(h).matches()) {
				return true;
			}
		}
		return false;
	}
}
