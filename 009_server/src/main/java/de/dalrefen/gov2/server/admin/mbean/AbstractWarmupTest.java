/*
 * Checks a typed configuration before warmup and collects the problems as management messages.
 * perform starts a fresh problem list, runs the subclass checks and returns what they reported.
 * Any critical error switches warmupEnabled off, and callers read that flag afterwards through
 * isWarmupEnabled. assertGiven and checkUrl report through addError, which needs the list that
 * perform creates.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWarmupTest<T> {

	private static final int READ_TIMEOUT = 3000;
	private static final int CONNECT_TIMEOUT = 5000;

	private boolean warmupEnabled = true;
	private boolean doConnectionCheck = false;

	private List<ManagementMessage> problems;

	protected abstract void performTests(T configuration);

	public final List<ManagementMessage> perform(final T configuration) {
		// Both fields are reset on each run, so a previous configuration's results do not carry
		// over.
		problems = new ArrayList<>();
		warmupEnabled = true;
		performTests(configuration);
		return problems;
	}

	protected boolean assertGiven(Object value, String key) {
		// Only Strings are checked for blank content; any other value just has to be non-null.
		if (value == null || (value instanceof String && value.toString().trim().isEmpty())) {
			addError(GlobalManagementCodes.EC_MISSINGCONFIGVALUE.createMessage(key), true);
			return false;
		}
		return true;
	}

	protected void addError(final ManagementMessage msg, final boolean isCritical) {
		problems.add(msg);
		if (isCritical)
			warmupEnabled = false;
	}

	protected URL checkUrl(String value, String attributeName, boolean mandatory) {
		URL url = null;
		// A null or blank value is never parsed; it is an error only when mandatory, and the
		// method then returns null.
		if (value!=null && !value.trim().isEmpty())
			try {
				url = new URL(value);
				if (!("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())))
					addError(GlobalManagementCodes.EC_INVALIDCONFIGVALUE.createMessage(attributeName), true);
				if (doConnectionCheck && !checkConnection(url))
					addError(GlobalManagementCodes.NO_CONNECTION.createMessage(attributeName, url.toString()), true);
			} catch (MalformedURLException e) {
				addError(GlobalManagementCodes.EC_INVALIDCONFIGVALUE.createMessage(attributeName), true);
			} else {
				if (mandatory)
					addError(GlobalManagementCodes.EC_MISSINGCONFIGVALUE.createMessage(attributeName), true);
			}
		return url;
	}

	private boolean checkConnection(URL url) {
		try (InputStream inputStream = getInputStream(url)) {
			// Reading up to 100 bytes shows the endpoint answers; any failure, including a timeout
			// of 5000 ms to connect or 3000 ms to read, counts as no connection.
			inputStream.read(new byte[100]);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	private InputStream getInputStream(final URL url) throws IOException {
		final URLConnection con = url.openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		return con.getInputStream();
	}

	public boolean isWarmupEnabled() {
		return warmupEnabled;
	}

	/**
	 * Control whether a real connection to external services should be made in order to check the validity of URLs.
	 * Default is not to do such the tests.
	 * @param doConnectionCheck
	 */
	public void setDoConnectionCheck(boolean doConnectionCheck) {
		this.doConnectionCheck = doConnectionCheck;
	}
}
