package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * An object that sits in a slot of a {@link Terminal}.
 */
public interface TerminalObject
{
	public Terminal getTerminal();

	public long getTerminalID();

	public int getSlotID();
}
