/*
 * Turns raw bytes into a Certificate by trying several decodings in turn: plain X.509 through each
 * CertificateFactory built in the constructor, then an ASN.1 container whose first child is an
 * OBJECT IDENTIFIER, then a certificate found inside compressed data. Each step runs only if the
 * previous one produced no result. The first factory that parses the bytes wins, and its provider
 * name is logged. If every step fails, the bytes are wrapped in an
 * X509CertificateTransportContainer instead of being rejected. The factory list is filled once in
 * the constructor and only read afterwards.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.Decompressor;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultCertificateLoader implements CertificateLoader {
	
	public static final Log LOGGER = LogFactory.getLog(DefaultCertificateLoader.class);
	
	public static final String CERTIFICATE_FACTORY_TYPE_X_509 = "X.509";

	public final static String DEFAULT_PROVIDER_NAME_JCE_CERTIFICATE_FACTORY = "SUN";
	/*
	 * Providers tried in this order; the default provider is added last.
	 */
	public final static List<String> CERTIFICATE_FACTORY_PROVIDER = Collections.unmodifiableList(
			Arrays.asList("SUN", 
					"BC", 
					"OCF"));

	/**
	 * Filled by the constructor; a provider that is not installed is skipped, so the list may be
	 * shorter or even empty, and with no factories generateCertificate always returns null.
	 */
	private final List<CertificateFactory> listCertificateFactories = new ArrayList<CertificateFactory>();

	public DefaultCertificateLoader() {
		CertificateFactory certificateFactory = null;
		for (String providerName : CERTIFICATE_FACTORY_PROVIDER) {
			try {
				certificateFactory = CertificateFactory.getInstance(CERTIFICATE_FACTORY_TYPE_X_509, providerName);
				listCertificateFactories.add(certificateFactory);
				LOGGER.debug(providerName);
			} catch (Exception e) {
				LOGGER.debug("failed creating CertificateFactory for provider: " + providerName);
			}
		}
		try {
			listCertificateFactories.add(CertificateFactory.getInstance(CERTIFICATE_FACTORY_TYPE_X_509));
		} catch (Exception e) {
			LOGGER.debug("failed creating CertificateFactory for default provider");
		}
	}

	@Override
	public Certificate loadCertificate(byte[] bytes) {
		// Null or empty input yields null rather than a transport container, so callers must
		// handle a null certificate.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		Certificate certificate = null;
		CertificateResult result = null;
		result = generateCertificate(bytes);
		//TeleSec certificate container
		if (result == null) {
			// Reached only when no factory could parse the bytes directly.
			result = generateTeleSecCertificate(bytes);
		}
		//compressed data
		if (result == null) {
			// Decompression is tried only when Decompressor reports compressed content; otherwise
			// the result stays null.
			if (Decompressor.containsCompressed(bytes)) {
				result = generateCertificateFromCompressed(bytes);
			}
		}
		if (result == null) {
			LOGGER.debug("certificate not generated, returning transport container instead");
			// Unparseable bytes are not treated as an error; the caller still receives a
			// Certificate object wrapping the original bytes.
			return new X509CertificateTransportContainer(bytes);
		}
		certificate = result.getCertificate();
		LOGGER.debug("certificate generated using provider '"+result.getProviderName()+"': "+certificate);
		
		return certificate;
	}
	
	private CertificateResult generateCertificateFromCompressed(byte[] bytes) {
		CertificateResult result = null;
		try {
			byte[] certDataBytes = Decompressor.findDecompress("certificate", bytes);
			result = generateCertificate(certDataBytes);
		} catch (Exception e) {
			LOGGER.debug("certificate can not be decompressed or generated from decompressed data");
		}
		return result;
	}
	
	private CertificateResult generateTeleSecCertificate(byte[] bytes) {
		CertificateResult result = null;
		byte[] certDataBytes = bytes;
		try {
			ASN1 asn1 = new ASN1(bytes);
			// Any failure while parsing the container or the inner certificate lands in the catch
			// and yields null, so loadCertificate goes on to the next decoding step.
			if (asn1.getChildElementCount() >= 1) {
				//in some cases, the tags and length of the ObjectIdentifier ('06 09 2b ... ')
				// of the ASN1 structure (certificate data container) may not be removed. This
				//code tries to ignore this data block and extract the certificate within.
				ASN1 firstChild = asn1.getChildElementList().get(0);
				// tag 6: OBJECT IDENTIFIER
			 	if (firstChild.getDTag().intValue() == 6 && asn1.getChildElementCount() >= 2) {
			 		// The second child is re-encoded with its own tag and length, so the factories
			 		// receive a complete certificate encoding.
			 		certDataBytes = asn1.getChildElementList().get(1).getEncoded();
					result = generateCertificate(certDataBytes);
			 	}
			}
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Pairs the parsed certificate with the name of the provider whose factory produced it; the
	 * name is used only in the debug log.
	 */
	private static class CertificateResult {
		
		public CertificateResult(Certificate certificate, String providerName) {
			this.certificate = certificate;
			this.providerName = providerName;
		}
		public Certificate getCertificate() {
			return certificate;
		}
		public String getProviderName() {
			return providerName;
		}
		private Certificate certificate = null;
		private String providerName = null;
	}
	
	/**
	 * Each factory gets a fresh stream over the same bytes. A CertificateException moves on to the
	 * next factory, the first success ends the loop, and other exception types propagate to the
	 * caller.
	 */
	private CertificateResult generateCertificate(byte[] bytes) {
		CertificateResult result = null;
		for (CertificateFactory certificateFactory : listCertificateFactories) {
			try {
				Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
				result = new CertificateResult(certificate, certificateFactory.getProvider().getName());
				break;
			} catch (CertificateException e) {
				continue;
			}
		}
		return result;
	}

}
