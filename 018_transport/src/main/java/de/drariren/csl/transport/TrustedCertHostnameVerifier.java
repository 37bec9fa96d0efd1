package de.drariren.csl.transport;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link HostnameVerifier} implementation that will use the passed trusted
 * certificate list to find the correct certificate. If the peer's certificate
 * can not be verified using the trusted certificates, the verification will be
 * handled by the {@link DefaultHostnameVerifier}.<br>
 * <br>
 * Please use {@link TrustedCertTrustStrategy} to accept valid certificates
 * independent from hostname matching. e.g.
 * org.apache.http.conn.ssl.NoopHostnameVerifier .
 */
public class TrustedCertHostnameVerifier implements HostnameVerifier
{
	private static final Logger LOG = LoggerFactory.getLogger(TrustedCertHostnameVerifier.class);

	private List<Certificate> trustedServerCerts;

	private HostnameVerifier defaultHostnameVerifier;

	/**
	 * The list must not be null; verify calls contains on it for every handshake.
	 */
	public TrustedCertHostnameVerifier(List<Certificate> trustedServerCerts)
	{
		this.trustedServerCerts = trustedServerCerts;
		defaultHostnameVerifier = new DefaultHostnameVerifier();
	}

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		try
		{
			// The peer's own certificate, if it equals a trusted one, accepts the session without
			// comparing the hostname.
			Certificate[] peerCertificates = session.getPeerCertificates();
			if (peerCertificates.length > 0 && trustedServerCerts.contains(peerCertificates[0]))
			{
				return true;
			}
		}
		catch (SSLPeerUnverifiedException e)
		{
			// An unverified peer is only logged; the default verifier then decides.
			LOG.error("could not verify hostname", e);
		}

		// No trusted certificate matched, so the usual hostname rules apply.
		return defaultHostnameVerifier.verify(hostname, session);
	}
}
