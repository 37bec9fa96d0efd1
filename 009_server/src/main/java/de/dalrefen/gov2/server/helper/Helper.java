/*
 * Static helpers that read an input stream fully as UTF-8 text and that close a resource while
 * ignoring any failure.
 */
package de.dalrefen.gov2.server.helper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class Helper {

	private Helper() {
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String readFromStream(final InputStream in) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		// Reads in 4096-byte chunks until end of stream and leaves the stream open for the caller.
		while ((n = in.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		// Decoding once at the end keeps a multi-byte character that spans two chunks intact.
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void closeIfNotNull(final Closeable c) {
		if (c != null) {
			try {
				// An IOException from close is swallowed.
				c.close();
			} catch (final IOException e) {
				// nothing left to do
			}
		}
	}
}
