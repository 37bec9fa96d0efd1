/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.terminal.VerifiedAPDUInterface;

/**
 * The channel through which card services talk to the card in one slot. The
 * {@link CardServiceScheduler} of the slot opens it when it hands it out and closes it when it is
 * given back; once the card is gone it is closed for good. A channel also carries a state object
 * that its users keep there between commands.
 */
public class CardChannel {

	private final SlotChannel slotChannel;
	private volatile boolean open;
	private volatile boolean closedFinal;
	private Object state;

	public CardChannel(SlotChannel slotChannel) {
		this.slotChannel = slotChannel;
	}

	public void open() throws InvalidCardChannelException {
		if (closedFinal) {
			throw new InvalidCardChannelException("card channel closed for good: " + this);
		}
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open && !closedFinal;
	}

	/**
	 * Closes the channel for good (the card is gone).
	 */
	protected void closeFinal() {
		open = false;
		closedFinal = true;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}

	public CardTerminal getCardTerminal() {
		return slotChannel.getCardTerminal();
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}

	/**
	 * Sends the command to the card and returns its answer.
	 * @throws InvalidCardChannelException if the channel is not open.
	 */
	public ResponseAPDU sendCommandAPDU(CommandAPDU command)
			throws InvalidCardChannelException, CardTerminalException {
		if (!isOpen()) {
			throw new InvalidCardChannelException("card channel not open: " + this);
		}
		return slotChannel.sendAPDU(command);
	}

	/**
	 * A terminal taking the PIN itself ({@link VerifiedAPDUInterface}) gets the command and control.
	 * Otherwise this asks the dialog for the PIN number {@link CHVControl#chvNumber()}, writes it
	 * encoded as the control says into a copy of the command at {@link CHVControl#passwordOffset()} and sends that.
	 * @throws CardTerminalException if the holder gave no PIN, the encoding is unknown or the PIN
	 *             does not fit into the command.
	 */
	public ResponseAPDU sendVerifiedAPDU(CommandAPDU command, CHVControl control, CHVDialog dialog)
			throws InvalidCardChannelException, CardTerminalException {
		if (getCardTerminal() instanceof VerifiedAPDUInterface) {
			if (!isOpen()) {
				throw new InvalidCardChannelException("card channel not open: " + this);
			}
			return slotChannel.sendVerifiedAPDU(command, control);
		}
		char[] pin = dialog == null ? null : dialog.getCHV(control.chvNumber());
		if (pin == null) {
			throw new CardTerminalException("no PIN given", getCardTerminal());
		}
		byte[] encoded;
		try {
			encoded = encodePin(pin, control.passwordEncoding());
		} finally {
			java.util.Arrays.fill(pin, '\0');
		}
		byte[] bytes = command.getBytes();
		int offset = control.passwordOffset();
		if (offset < 0 || offset + encoded.length > bytes.length) {
			throw new CardTerminalException("PIN does not fit into the command", getCardTerminal());
		}
		System.arraycopy(encoded, 0, bytes, offset, encoded.length);
		try {
			return sendCommandAPDU(new CommandAPDU(bytes));
		} finally {
			java.util.Arrays.fill(bytes, (byte) 0);
			java.util.Arrays.fill(encoded, (byte) 0);
		}
	}

	private byte[] encodePin(char[] pin, String encoding) throws CardTerminalException {
		if (CHVControl.T50_ENCODING.equals(encoding)) {
			byte[] result = new byte[pin.length];
			for (int i = 0; i < pin.length; i++) {
				result[i] = (byte) pin[i];
			}
			return result;
		}
		if (CHVControl.FORMAT2_PIN_BLOCK_ENCODING.equals(encoding)) {
			if (pin.length < 4 || pin.length > 14) {
				throw new CardTerminalException("PIN length " + pin.length
						+ " not possible in a format 2 PIN block", getCardTerminal());
			}
			byte[] block = new byte[8];
			java.util.Arrays.fill(block, (byte) 0xFF);
			block[0] = (byte) (0x20 | pin.length);
			for (int i = 0; i < pin.length; i++) {
				int digit = Character.digit(pin[i], 10);
				if (digit < 0) {
					throw new CardTerminalException("PIN must be numeric for a format 2 PIN block",
							getCardTerminal());
				}
				int index = 1 + i / 2;
				if (i % 2 == 0) {
					block[index] = (byte) ((digit << 4) | (block[index] & 0x0F));
				} else {
					block[index] = (byte) ((block[index] & 0xF0) | digit);
				}
			}
			return block;
		}
		throw new CardTerminalException("unknown PIN encoding: " + encoding, getCardTerminal());
	}

	@Override
	public String toString() {
		return "CardChannel[" + slotChannel + (isOpen() ? ", open" : ", closed") + "]";
	}
}
