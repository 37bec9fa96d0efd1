package de.dalrefen.opencard.terminal.bcs;

import de.dalrefen.userconf.xml.TerminalType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the configured terminals (TerminalType) in use by the CT-API (BCS) side and those taken
 * by another factory, so that one reader is not driven by PC/SC and CT-API at once.
 */
public final class OCFBCSTerminalFactory {

	private static final List<TerminalType> INTERNAL_USED = new ArrayList<TerminalType>();

	private static final List<TerminalType> EXTERNAL_USED = new ArrayList<TerminalType>();

	private OCFBCSTerminalFactory() {
	}

	/**
	 * @return whether the terminal is driven over CT-API
	 */
	public static synchronized boolean isTerminalTypeInternalUsed(TerminalType tt) {
		return INTERNAL_USED.contains(tt);
	}

	/**
	 * Marks the terminal as taken by another factory.
	 */
	public static synchronized void addExternalUsedTerminalType(TerminalType tt) {
		if (tt != null && !EXTERNAL_USED.contains(tt)) {
			EXTERNAL_USED.add(tt);
		}
	}

	public static synchronized void removeExternalUsedTerminalType(TerminalType tt) {
		EXTERNAL_USED.remove(tt);
	}
}
