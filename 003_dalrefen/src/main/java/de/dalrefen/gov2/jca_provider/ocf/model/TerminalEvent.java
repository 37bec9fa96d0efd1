package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * A terminal was connected ({@link #EVENT_TYPE_TERMINAL_ADDED}) or removed.
 */
public interface TerminalEvent
{
	public static final int EVENT_TYPE_TERMINAL_ADDED = 0;

	public static final int EVENT_TYPE_TERMINAL_REMOVED = 1;

	public Terminal getTerminal();

	public int getType();
}
