package de.dalrefen.ci;

/**
 * A run of encoded bytes that an ASN.1 type is parsed from.
 */
public final class Run {

	private final byte[] bytes;

	private Run(final byte[] bytes) {
		this.bytes = bytes;
	}

	public static Run create(final BSource source) {
		return new Run(source.getBytes());
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
