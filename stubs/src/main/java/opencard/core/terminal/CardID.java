/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

import opencard.core.util.HexString;

/**
 * Identifies the card in a terminal slot by its answer to reset (ATR).
 */
public class CardID {

	private final CardTerminal terminal;
	private final int slotID;
	private final byte[] atr;

	public CardID(CardTerminal terminal, int slotID, byte[] atr) {
		if (atr == null) {
			throw new IllegalArgumentException("ATR must not be null");
		}
		this.terminal = terminal;
		this.slotID = slotID;
		this.atr = atr.clone();
	}

	public byte[] getATR() {
		return atr.clone();
	}

	/**
	 * The historical bytes of the ATR (ISO 7816-3): their number is the low nibble of T0, and they
	 * follow the interface bytes, whose presence T0 and each TDi announce.
	 * @return the historical bytes; empty if the ATR holds none.
	 */
	public byte[] getHistoricals() {
		if (atr.length < 2) {
			return new byte[0];
		}
		int count = atr[1] & 0x0F;
		int indicator = (atr[1] >> 4) & 0x0F;
		int pos = 2;
		while (true) {
			int td = -1;
			for (int bit = 0; bit < 4; bit++) {
				if ((indicator & (1 << bit)) != 0) {
					if (bit == 3 && pos < atr.length) {
						td = atr[pos] & 0xFF;
					}
					pos++;
				}
			}
			if (td < 0) {
				break;
			}
			indicator = (td >> 4) & 0x0F;
		}
		int available = Math.max(0, Math.min(count, atr.length - pos));
		byte[] result = new byte[available];
		if (available > 0) {
			System.arraycopy(atr, pos, result, 0, available);
		}
		return result;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public int getSlotID() {
		return slotID;
	}

	@Override
	public String toString() {
		return "CardID[" + (terminal == null ? "-" : terminal.getName()) + ", slot " + slotID
				+ ", ATR " + HexString.hexify(atr) + "]";
	}
}
