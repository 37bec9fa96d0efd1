package de.dalrefen.gov2.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers.
 */
public final class Helper {

	private Helper() {
	}

	/**
	 * @return the SHA-1 thumbprint of the encoded certificate
	 */
	public static byte[] getFingerprintBinary(final X509Certificate cert)
			throws CertificateEncodingException, NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
	}

	/**
	 * @param lineLength bytes per line, 0 for one line
	 * @return the bytes as upper-case hex pairs joined by the separator
	 */
	public static String toHexString(final byte[] data, final String separator, final int lineLength) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(lineLength > 0 && i % lineLength == 0 ? "\n" : separator);
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
