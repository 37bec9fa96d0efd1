package de.dalrefen.gov2.server.constants.admin;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A coded message with its parameters. The text comes from the bundle
 * de/dalrefen/gov2/server/admin/mbean/AbstractComponentsMainMBean under the code; without an
 * entry the code and its parameters are given.
 */
public class ManagementMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "de.dalrefen.gov2.server.admin.mbean.AbstractComponentsMainMBean";

	private final String code;
	private final String[] params;

	public ManagementMessage(final String code, final String... params) {
		this.code = code;
		this.params = params == null ? new String[0] : params;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		try {
			return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(code), (Object[]) params);
		} catch (final MissingResourceException e) {
			final StringBuilder sb = new StringBuilder(code);
			for (final String param : params) {
				if (param != null && param.length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(param);
				}
			}
			return sb.toString();
		}
	}
}
