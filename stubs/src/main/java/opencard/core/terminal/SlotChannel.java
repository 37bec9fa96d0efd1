/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * The path to one slot of a terminal, held by the card service scheduler of that slot. It becomes
 * invalid when the card is removed.
 */
public class SlotChannel {

	private final CardTerminal terminal;
	private final int slotID;
	private volatile boolean valid = true;

	SlotChannel(CardTerminal terminal, int slotID) {
		this.terminal = terminal;
		this.slotID = slotID;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public int getSlotNumber() {
		return slotID;
	}

	public boolean isValid() {
		return valid;
	}

	void invalidate() {
		valid = false;
	}

	/**
	 * Sends a command to the card in this slot through the terminal.
	 */
	public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
		if (!valid) {
			throw new CardTerminalException("slot channel closed: card removed", terminal);
		}
		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}
		synchronized (terminal) {
			return terminal.internalSendAPDU(slotID, command, 0);
		}
	}

	/**
	 * Hands a command to a terminal that takes the PIN itself ({@link VerifiedAPDUInterface}).
	 */
	public ResponseAPDU sendVerifiedAPDU(CommandAPDU command, CHVControl control)
			throws CardTerminalException {
		if (!valid) {
			throw new CardTerminalException("slot channel closed: card removed", terminal);
		}
		synchronized (terminal) {
			return ((VerifiedAPDUInterface) terminal).sendVerifiedCommandAPDU(slotID, command, control);
		}
	}

	@Override
	public String toString() {
		return "SlotChannel[" + terminal.getName() + ", slot " + slotID + (valid ? "" : ", closed")
				+ "]";
	}
}
