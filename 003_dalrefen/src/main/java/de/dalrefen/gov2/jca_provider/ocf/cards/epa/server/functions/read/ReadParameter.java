package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.read;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionParameter;

/**
 * What to read: offset and length in the current file, or in the file of a short file identifier.
 */
public class ReadParameter implements FunctionParameter {

	private final int offset;

	private final int length;

	private final Byte sfi;

	public ReadParameter(int offset, int length, Byte sfi) {
		this.offset = offset;
		this.length = length;
		this.sfi = sfi;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public Byte getSfi() {
		return sfi;
	}
}
