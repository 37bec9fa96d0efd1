/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.SlotChannel;

/**
 * Shares the one card channel of a slot among the card services of the card in it. The channel
 * belongs to one thread at a time; that thread may allocate it again (nested), other threads wait
 * until it is given back as often as it was taken, or at most {@value #MAX_WAIT_MS} ms.
 */
public class CardServiceScheduler {

	static final long MAX_WAIT_MS = 30000;

	private final SlotChannel slotChannel;
	private CardChannel channel;
	private Object owner;
	private Thread ownerThread;
	private int depth;

	/** The card in the slot, created once by {@link SmartCard#getSmartCard}. */
	SmartCard smartCard;

	CardServiceScheduler(SlotChannel slotChannel) {
		this.slotChannel = slotChannel;
		this.channel = new CardChannel(slotChannel);
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}

	/**
	 * Hands out the card channel of the slot, opened.
	 * @param applicant who takes it (may be null).
	 * @param block whether to wait while another thread holds the channel.
	 * @throws CardTerminalException if the card is gone, or the channel stays in use.
	 */
	public synchronized CardChannel allocateCardChannel(Object applicant, boolean block)
			throws CardTerminalException {
		Thread me = Thread.currentThread();
		long end = System.currentTimeMillis() + MAX_WAIT_MS;
		while (depth > 0 && ownerThread != me) {
			long left = end - System.currentTimeMillis();
			if (!block || left <= 0) {
				throw new CardTerminalException("card channel in use by " + owner,
						slotChannel.getCardTerminal());
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CardTerminalException("interrupted while waiting for the card channel",
						slotChannel.getCardTerminal());
			}
		}
		if (!slotChannel.isValid()) {
			throw new CardTerminalException("card removed", slotChannel.getCardTerminal());
		}
		if (depth == 0) {
			owner = applicant;
			ownerThread = me;
			channel.open();
		}
		depth++;
		return channel;
	}

	/**
	 * Gives the channel back. It is closed when given back as often as it was taken.
	 * @throws InvalidCardChannelException if the channel is not one of this slot or not handed out.
	 */
	public synchronized void releaseCardChannel(CardChannel cardChannel)
			throws InvalidCardChannelException {
		if (cardChannel == null || depth == 0
				|| (cardChannel != channel && cardChannel.getSlotChannel() != slotChannel)) {
			throw new InvalidCardChannelException("card channel not allocated here: " + cardChannel);
		}
		depth--;
		if (depth == 0) {
			owner = null;
			ownerThread = null;
			channel.close();
			notifyAll();
		}
	}

	/**
	 * A card came into (or left) the slot: the channel and its state belong to the card before,
	 * so it is closed for good and a new one is used from now on; waiting threads go on.
	 */
	public synchronized void cardInserted(CardTerminalEvent event) {
		channel.closeFinal();
		channel = new CardChannel(slotChannel);
		owner = null;
		ownerThread = null;
		depth = 0;
		notifyAll();
	}

	/**
	 * The card left the slot: as on insertion, the channel of the card before is closed for good.
	 */
	public synchronized void cardRemoved(CardTerminalEvent event) {
		cardInserted(event);
	}

	@Override
	public String toString() {
		return "CardServiceScheduler[" + slotChannel + "]";
	}
}
