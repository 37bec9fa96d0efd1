package de.dalrefen.common.asn1.cvc;

/**
 * A named bit of a bit field with the number of the byte it belongs to.
 */
public class BitIdentifierImpl implements BitIdentifier {

	private final String name;

	private final int byteIndex;

	private final int bitIndex;

	public BitIdentifierImpl(final String name, final int byteIndex, final int bitIndex) {
		this.name = name;
		this.byteIndex = byteIndex;
		this.bitIndex = bitIndex;
	}

	@Override
	public int getBitIndex() {
		return bitIndex;
	}

	@Override
	public String toString() {
		return name + " (byte " + byteIndex + ", bit " + bitIndex + ")";
	}
}
