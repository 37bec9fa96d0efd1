package de.dalrefen.ci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of an encoded object, taken from an array or read from a stream to its end.
 */
public class BSource {

	private final byte[] bytes;

	public BSource(final byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes not permitted as null");
		}
		this.bytes = bytes.clone();
	}

	public BSource(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.read(in, out);
		this.bytes = out.toByteArray();
	}

	byte[] getBytes() {
		return bytes;
	}
}
