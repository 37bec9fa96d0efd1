package de.drariren.csl.transport;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.http.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link TrustStrategy} implementation that will use the passed trusted
 * certificate list to find the correct certificate. This is important if you
 * want to use a certificate that will not match a HTTP request.
 * 
 * Please use TrustedCertHostnameVerifier to accept valid certificates
 * independent from hostname matching. e.g.
 * org.apache.http.conn.ssl.NoopHostnameVerifier .
 */
public class TrustedCertTrustStrategy implements TrustStrategy
{
	private static final Logger LOG = LoggerFactory.getLogger(TrustedCertTrustStrategy.class);

	private List<Certificate> trustedServerCerts;

	/**
	 * The list must not be null; isTrusted calls contains on it.
	 */
	public TrustedCertTrustStrategy(List<Certificate> trustedServerCerts)
	{
		this.trustedServerCerts = trustedServerCerts;
	}

	/**
	 * if one of the trusted certificates matches the passed certificate chain
	 * the connection will be accepted.
	 */
	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Every chain entry is checked, so a trusted CA certificate accepts every certificate it
		// issued as well as the leaf.
		for (int i = 0; i < chain.length; i++)
		{
			X509Certificate x509Certificate = chain[i];
			// Certificate.equals compares encoded forms, so only an identical certificate matches.
			if (trustedServerCerts.contains(x509Certificate) && isSignedUpTo(chain, i))
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("matched certificate: {}", x509Certificate);
				}
				return true;
			}
		}
		// In Apache HttpClient, false is not a rejection: the default trust manager then checks
		// the chain as usual.
		return false;
	}

	/**
	 * Checks that each chain entry below the given index is signed by the next one and that
	 * every intermediate entry is a CA certificate.
	 */
	private static boolean isSignedUpTo(X509Certificate[] chain, int index)
	{
		for (int k = 0; k < index; k++)
		{
			if (k + 1 < index && chain[k + 1].getBasicConstraints() < 0)
			{
				return false;
			}
			try
			{
				chain[k].verify(chain[k + 1].getPublicKey());
			}
			catch (GeneralSecurityException e)
			{
				return false;
			}
		}
		return true;
	}

}
