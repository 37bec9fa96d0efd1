/*
 * Wraps an inner CardChannel and forwards open, close and getCardTerminal to it. sendCommandAPDU
 * goes to a CardChannelMock when one is set and to the inner channel otherwise. The superclass
 * gets the scheduler's slot channel, but every I/O call shown here goes through innerChannel.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class MockableCardChannel extends CardChannel {


	/**
	 * Null means APDUs go to the inner channel.
	 */
	private CardChannelMock cardChannelMock = null;
	
	/**
	 * Gives a non-null mock the inner channel through setCardChannel. Setting null routes
	 * sendCommandAPDU back to the inner channel.
	 */
	public final synchronized void setCardChannelMock(
			CardChannelMock cardChannelMock) {
		this.cardChannelMock = cardChannelMock;
		if (this.cardChannelMock != null) {
			this.cardChannelMock.setCardChannel(innerChannel);
		}
	}

	private CardChannel innerChannel = null;
	
	public MockableCardChannel(CardServiceScheduler scheduler, CardChannel innerChannel) {
		super(scheduler.getSlotChannel());
		this.innerChannel  = innerChannel;
	}

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#close()
	 */
	@Override
	public void close() {
		this.innerChannel.close();

	}

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#getCardTerminal()
	 */
	@Override
	public CardTerminal getCardTerminal() {
		return this.innerChannel.getCardTerminal();
	}

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#open()
	 */
	@Override
	public void open() throws InvalidCardChannelException {
		this.innerChannel.open();
	}

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#sendCommandAPDU(opencard.core.terminal.CommandAPDU)
	 */
	@Override
	public ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU)
			throws InvalidCardChannelException, CardTerminalException {
		// When a mock is set, the inner channel never sees the APDU.
		if (this.cardChannelMock != null) {
			return this.cardChannelMock.sendCommandAPDU(cmdAPDU);
		}
		return this.innerChannel.sendCommandAPDU(cmdAPDU);
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DelegateCardChannel - " + super.toString();
    }

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/* (non-Javadoc)
	 * @see opencard.core.service.CardChannel#closeFinal()
	 */
	@Override
	protected void closeFinal() {
		super.closeFinal();
		// Drops the inner channel reference after the superclass has done its final close.
		this.innerChannel  = null;
	}
	
}
