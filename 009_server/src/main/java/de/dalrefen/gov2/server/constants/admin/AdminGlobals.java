package de.dalrefen.gov2.server.constants.admin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Names shared by the administration MBeans.
 */
public final class AdminGlobals {

	/**
	 * Names of the system states 0 (stopped), 1 (warm) and 3 (hot); 2 is not used.
	 */
	public static final String[] SYSTEMSTATE_STR = { "stopped", "warm", "unknown", "hot" };

	/**
	 * Role names the configuration store uses for its own entries.
	 */
	public static final Collection<String> RESERVED_ROLE_NAMES = Collections.unmodifiableList(Arrays.asList("system", "admin"));

	private AdminGlobals() {
	}
}
