/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * Creates card terminals and adds them to the registry. Factories are named in the system property
 * <code>OpenCard.terminals</code> (see {@link CardTerminalRegistry#createTerminals(String)}).
 */
public interface CardTerminalFactory {

	/**
	 * @param registry the registry to add the terminals to.
	 * @param terminalInfo the parameters given after the factory class name in the configuration
	 *            (may be empty).
	 */
	void createCardTerminals(CardTerminalRegistry registry, String[] terminalInfo)
			throws CardTerminalException, TerminalInitException;

	void open() throws CardTerminalException;

	void close() throws CardTerminalException;
}
