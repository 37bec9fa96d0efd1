package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import java.io.IOException;

import de.dalrefen.common.asn1.ASN1;

/**
 * A CV certificate request (authentication '67' with the CV certificate '7F21' inside); its
 * elements are read with the paths of {@link CertificateRequestPath}.
 */
public class CertificateRequest extends ASN1
{
	public CertificateRequest(byte[] encoded) throws IOException
	{
		super(encoded);
	}
}
