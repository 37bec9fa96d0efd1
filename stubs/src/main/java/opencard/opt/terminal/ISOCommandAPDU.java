/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.opt.terminal;

import opencard.core.terminal.CommandAPDU;

/**
 * An ISO 7816-4 command built from its parts: CLA INS P1 P2, then Lc and the data if there is
 * data, then Le if one is given (le &gt;= 0; 0 asks for up to 256 bytes, or 65536 in extended form).
 * The extended form (Lc/Le in two bytes) is used when the data is longer than 255 bytes or more
 * than 256 bytes are expected.
 */
public class ISOCommandAPDU extends CommandAPDU {

	public ISOCommandAPDU(byte cla, byte ins, byte p1, byte p2, int le) {
		this(cla, ins, p1, p2, null, le);
	}

	public ISOCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
		super(4 + (data == null ? 0 : data.length + 3) + 3);
		append(new byte[] { cla, ins, p1, p2 });
		boolean hasData = data != null && data.length > 0;
		boolean extended = (hasData && data.length > 255) || le > 256;
		if (hasData) {
			if (extended) {
				append(new byte[] { 0, (byte) (data.length >> 8), (byte) data.length });
			} else {
				append((byte) data.length);
			}
			append(data);
		}
		if (le >= 0) {
			if (extended) {
				if (!hasData) {
					append((byte) 0);
				}
				append(new byte[] { (byte) (le >> 8), (byte) le });
			} else {
				append((byte) le);
			}
		}
	}
}
