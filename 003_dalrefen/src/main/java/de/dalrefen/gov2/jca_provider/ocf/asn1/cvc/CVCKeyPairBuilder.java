/*
 * Creates an EC key pair inside the HSM service, using domain parameters taken from a CV
 * certificate. It then wraps the public key so that it carries the certificate's public key OID.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.ECCVCPath;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.misc.impl.KeyHandlerEC;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.KeyHandler;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMException;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMService;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.spec.ECParameterSpec;

public class CVCKeyPairBuilder {

	/**
	 * alias and replace go unchanged to HSMService.generateKeyPair. The private key is returned
	 * exactly as the HSM supplies it.
	 */
	public static KeyPair generateKeyPair(ECCVCertificate cert, String alias,  boolean replace) throws IllegalArgumentException, IOException,
			InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, KeyStoreException,
			CertificateException, HSMException {
		
		KeyHandler kh = null;	
		String algorithm = null;
		AlgorithmParameterSpec spec = null;
		
		// The HSM service lookup runs before the null check on cert, so a failed lookup surfaces
		// even when cert is null.
		HSMService hsm = ServiceRegistry.Util.getServiceRegistry()
				.getService(HSMServiceFactory.class).getHSMService();
		
		if (cert == null) {
			throw new IllegalArgumentException("null not permitted");
		}
		else {
			// The cast assumes the element at PUBLIC_KEY_OID is an OID. A different element type
			// throws ClassCastException.
			OID oid = (OID) cert.getChildElementByPath(ECCVCPath.PUBLIC_KEY_OID);
			// Only the three ECDSA OIDs, with SHA-1, SHA-224 and SHA-256, are accepted. Any other
			// OID ends in UnsupportedOperationException.
			if (oid.equals(OIDConstants.OID_TA_ECDSA_SHA_1) || 
					oid.equals(OIDConstants.OID_TA_ECDSA_SHA_224) ||
					oid.equals(OIDConstants.OID_TA_ECDSA_SHA_256)  ) {
				
				kh = new KeyHandlerEC();
				algorithm = "EC";
				// The curve parameters are read from the certificate as a BouncyCastle
				// ECParameterSpec and used as the key generation spec.
				spec = KeyHandlerEC.<ECParameterSpec>parameterSpecFromCVC(cert, ECParameterSpec.class);
				
				KeyPair kp = hsm.generateKeyPair(algorithm, spec, alias, replace);
				PublicKey pk = new OIDPublicKeyImpl(kp.getPublic(), kh, oid);
				
				return new KeyPair(pk, kp.getPrivate());
			}
			else {
				throw new UnsupportedOperationException(
						"other algorithms not supported at this time");
			}
		}
	}
}
