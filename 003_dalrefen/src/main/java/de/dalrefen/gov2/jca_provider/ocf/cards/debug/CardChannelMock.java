package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Used by MockableCardChannel: while a mock is set, every command APDU goes to this
 * sendCommandAPDU instead of the real channel.
 */
public interface CardChannelMock {
	/**
	 * @see CardChannel#sendCommandAPDU(CommandAPDU)
	 * @param cmdAPDU
	 *            see description in {@link CardChannel}.
	 *            {@linkplain #sendCommandAPDU(CommandAPDU cmdAPDU)}
	 * @return see description in {@link CardChannel}.
	 *         {@linkplain #sendCommandAPDU(CommandAPDU cmdAPDU)}
	 * @throws InvalidCardChannelException
	 *             see description in {@link CardChannel}.
	 *             {@linkplain #sendCommandAPDU(CommandAPDU cmdAPDU)}
	 * @throws CardTerminalException
	 *             see description in {@link CardChannel}.
	 *             {@linkplain #sendCommandAPDU(CommandAPDU cmdAPDU)}
	 */
	public abstract ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU)
			throws InvalidCardChannelException, CardTerminalException;
	

	/**
	 * Called with the wrapped inner channel each time a non-null mock is set, so the mock can pass
	 * APDUs on to the card; the value is null if the wrapper was already final-closed.
	 */
	public abstract void setCardChannel(CardChannel channel);
}
