package de.dalrefen.gov2.server.constants.admin;

/**
 * A message code given by its text.
 */
public class Code1 {

	private final String code;

	public Code1(final String code) {
		this.code = code;
	}

	public ManagementMessage createMessage(final String... params) {
		return new ManagementMessage(code, params);
	}
}
