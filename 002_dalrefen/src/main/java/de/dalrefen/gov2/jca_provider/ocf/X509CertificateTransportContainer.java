/*
 * Holds certificate bytes that could not be decoded as a JCA Certificate of type X.509, so they
 * can pass through code that expects certificates. getEncoded returns copies, verification always
 * throws and getPublicKey returns null.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.HexFormat;

/**
 * Holds the raw bytes of a certificate file that no certificate factory could decode, so that
 * the bytes are handed on unchanged.
 */
public class X509CertificateTransportContainer extends Certificate
{
	private static final long serialVersionUID = 1L;

	private final byte[] encoded;

	public X509CertificateTransportContainer(byte[] encoded)
	{
		super("X.509");
		// The bytes are cloned here and in getEncoded, so neither the giver nor a reader can
		// change the stored copy; null input throws NullPointerException.
		this.encoded = encoded.clone();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException
	{
		return encoded.clone();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException
	{
		throw new CertificateException("certificate data could not be decoded, can't verify");
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException
	{
		// The provider name is ignored; verification fails the same way as without it.
		verify(key);
	}

	@Override
	public PublicKey getPublicKey()
	{
		return null;
	}

	@Override
	public String toString()
	{
		// Prints every stored byte as two lower-case hex digits.
		return "X509CertificateTransportContainer[" + HexFormat.of().formatHex(encoded) + "]";
	}
}
