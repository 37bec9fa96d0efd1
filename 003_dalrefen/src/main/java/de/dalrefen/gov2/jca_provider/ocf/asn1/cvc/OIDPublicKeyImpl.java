package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import java.security.PublicKey;

import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.KeyHandler;

/**
 * A public key together with the CVC algorithm OID it is used with and the key handler of its
 * kind (EC ...); the key material is that of the key given.
 */
public class OIDPublicKeyImpl implements PublicKey
{
	private static final long serialVersionUID = 1L;

	private final PublicKey publicKey;

	private final transient KeyHandler keyHandler;

	private final OID oid;

	public OIDPublicKeyImpl(PublicKey publicKey, KeyHandler keyHandler, OID oid)
	{
		this.publicKey = publicKey;
		this.keyHandler = keyHandler;
		this.oid = oid;
	}

	@Override
	public String getAlgorithm()
	{
		return publicKey.getAlgorithm();
	}

	@Override
	public String getFormat()
	{
		return publicKey.getFormat();
	}

	@Override
	public byte[] getEncoded()
	{
		return publicKey.getEncoded();
	}

	@Override
	public String toString()
	{
		return "OIDPublicKeyImpl[" + oid.getOIDString() + ", " + keyHandler + ", " + publicKey + "]";
	}
}
