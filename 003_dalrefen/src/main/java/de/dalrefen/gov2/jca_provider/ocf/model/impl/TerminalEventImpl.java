/*
 * Immutable terminal event that carries a terminal and an added or removed type. The public
 * constructor checks both values. The private constructor builds only the shared marker event.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalEvent;

/**
 * A {@link TerminalEvent}.
 */
public class TerminalEventImpl implements TerminalEvent
{
	/** A terminal that the model does not know was connected. */
	public static final TerminalEvent UNKNOWN_TERMINAL_CONNECTED = new TerminalEventImpl();

	private final Terminal terminal;

	private final int type;

	/**
	 * Builds the marker singleton, the only instance whose terminal is null; it reports an
	 * addition.
	 */
	private TerminalEventImpl()
	{
		this.terminal = null;
		this.type = EVENT_TYPE_TERMINAL_ADDED;
	}

	public TerminalEventImpl(Terminal terminal, int type)
	{
		if (terminal == null)
		{
			throw new IllegalArgumentException("terminal expected but null");
		}
		// Only the two constants from TerminalEvent are accepted; any other int is rejected.
		if (type != EVENT_TYPE_TERMINAL_ADDED && type != EVENT_TYPE_TERMINAL_REMOVED)
		{
			throw new IllegalArgumentException("illegal type, valid constants defined by interface TerminalEvent");
		}
		this.terminal = terminal;
		this.type = type;
	}

	@Override
	public Terminal getTerminal()
	{
		return terminal;
	}

	@Override
	public int getType()
	{
		return type;
	}
}
