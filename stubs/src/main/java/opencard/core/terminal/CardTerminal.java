/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

/**
 * A card reader with one or more slots. A subclass talks to the device: it reports card presence
 * and identification per slot, sends commands, resets cards and calls {@link #cardInserted(int)}
 * and {@link #cardRemoved(int)} when it sees a card come or go; those send the events to the
 * listeners of the {@link EventGenerator}.
 */
public abstract class CardTerminal {

	private final String name;
	private final String type;
	private final String address;
	private SlotChannel[] slotChannels = new SlotChannel[0];

	protected CardTerminal(String name, String type, String address) throws CardTerminalException {
		this.name = name;
		this.type = type;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Adds slots; slot numbers run from 0.
	 */
	protected synchronized void addSlots(int count) {
		SlotChannel[] larger = new SlotChannel[slotChannels.length + count];
		System.arraycopy(slotChannels, 0, larger, 0, slotChannels.length);
		slotChannels = larger;
	}

	public synchronized int getSlots() {
		return slotChannels.length;
	}

	public abstract boolean isCardPresent(int slotID) throws CardTerminalException;

	/**
	 * @return the identification of the card in the slot, or null if there is none.
	 */
	public abstract CardID getCardID(int slotID) throws CardTerminalException;

	public abstract void open() throws CardTerminalException;

	public abstract void close() throws CardTerminalException;

	/**
	 * Resets the card in the slot and returns its identification.
	 */
	protected abstract CardID internalReset(int slotID, int ms) throws CardTerminalException;

	/**
	 * Sends a command to the card in the slot and returns its answer.
	 */
	protected abstract ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu, int ms)
			throws CardTerminalException;

	/**
	 * The slot channel of the card now in the slot; a new one after each insertion.
	 * @throws CardTerminalException if there is no card in the slot.
	 */
	public synchronized SlotChannel openSlotChannel(int slotID) throws CardTerminalException {
		checkSlot(slotID);
		SlotChannel channel = slotChannels[slotID];
		if (channel == null || !channel.isValid()) {
			if (!isCardPresent(slotID)) {
				throw new CardTerminalException("no card in slot " + slotID, this);
			}
			channel = new SlotChannel(this, slotID);
			slotChannels[slotID] = channel;
		}
		return channel;
	}

	private void checkSlot(int slotID) throws CardTerminalException {
		if (slotID < 0 || slotID >= slotChannels.length) {
			throw new CardTerminalException("no slot " + slotID + " at " + name, this);
		}
	}

	/**
	 * To be called by the subclass when a card was inserted into the slot.
	 */
	protected void cardInserted(int slotID) {
		synchronized (this) {
			if (slotID >= 0 && slotID < slotChannels.length && slotChannels[slotID] != null) {
				slotChannels[slotID].invalidate();
				slotChannels[slotID] = null;
			}
		}
		EventGenerator.getGenerator().cardInserted(
				new CardTerminalEvent(this, CardTerminalEvent.CARD_INSERTED, slotID));
	}

	/**
	 * To be called by the subclass when the card was removed from the slot.
	 */
	protected void cardRemoved(int slotID) {
		synchronized (this) {
			if (slotID >= 0 && slotID < slotChannels.length && slotChannels[slotID] != null) {
				slotChannels[slotID].invalidate();
				slotChannels[slotID] = null;
			}
		}
		EventGenerator.getGenerator().cardRemoved(
				new CardTerminalEvent(this, CardTerminalEvent.CARD_REMOVED, slotID));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", " + type + ", " + address + "]";
	}
}
