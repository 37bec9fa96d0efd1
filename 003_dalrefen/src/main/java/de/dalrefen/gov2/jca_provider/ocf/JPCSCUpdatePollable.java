package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.OCFKeyStore;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Pollable;

/**
 * Watches the number of card terminals and reloads the current OCF key store when it changes (a
 * reader plugged in or out), so that the key store offers the cards of the new reader set.
 */
public class JPCSCUpdatePollable implements Pollable
{
	private static volatile OCFKeyStore currentKeyStore = null;

	private int terminalCount = -1;

	public static void setCurrentKeyStore(OCFKeyStore keyStore)
	{
		currentKeyStore = keyStore;
	}

	@Override
	public void poll() throws CardTerminalException
	{
		final int count = CardTerminalRegistry.getRegistry().countCardTerminals();
		final boolean changed = terminalCount >= 0 && count != terminalCount;
		terminalCount = count;
		final OCFKeyStore keyStore = currentKeyStore;
		if (changed && keyStore != null)
		{
			keyStore.reload();
		}
	}
}
