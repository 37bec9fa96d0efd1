/*
 * Lookup contract for the connected terminals. A terminal can be found by its OpenCard terminal,
 * by its numeric id (primitive or boxed) or by its name. Listeners can be registered for terminal
 * events.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import opencard.core.terminal.CardTerminal;

/**
 * The terminals connected, looked up by id, name or OpenCard terminal.
 */
public interface TerminalRegistry
{
	public Terminal getTerminal(CardTerminal cardTerminal);

	public Terminal getTerminalByID(long id);

	public Terminal getTerminalByID(Long id);

	public Terminal getTerminalByName(String name);

	public Terminal[] getTerminals();

	public void addTerminalListener(TerminalListener listener);

	public void removeTerminalListener(TerminalListener listener);

	public void removeAllTerminalListener();
}
