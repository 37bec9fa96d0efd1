/*
 * Resolves encryption certificates for an STS-side callback handler from one map that subclasses
 * supply, keyed by alias. Alias lookups are a direct map get, while public-key lookups scan the
 * map's values and compare keys with equals. Subclasses must also supply the transport signature
 * certificate and private key, and the parent handler takes all constructor arguments. Both
 * lookups log their outcome and return null when nothing matches.
 */
package de.dalrefen.gov2.server.metro;

import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.EncryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractStsCallbackHandler extends AbstractServiceCallbackHandler {

    /**
     * Variant that also passes a SAML validator class up to the parent handler.
     */
    public AbstractStsCallbackHandler (String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties, Class<? extends AbstractSAMLValidator> inpSAMLValidatorClass) throws XWSSecurityException {
        super(inpLogSuffix, inpDefaultCallbackHandlerProperties, inpSAMLValidatorClass);
    }

    public AbstractStsCallbackHandler (String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties) throws XWSSecurityException {
        super(inpLogSuffix, inpDefaultCallbackHandlerProperties);
    }

/*---------------------------------*
 * abstract methods                *
 *---------------------------------*/

    protected abstract Map<String,X509Certificate> getEncryptionCertificates ();

    /**
     * Redeclared abstract so every concrete STS handler must supply its own transport signing
     * certificate and key.
     */
    @Override
    protected abstract X509Certificate getTransportSignatureCertificate (SignatureKeyCallback inpCallback);

    @Override
    protected abstract PrivateKey getTransportSignatureKey (SignatureKeyCallback inpCallback);


    /**
     * Looks up the encryption certificate by its public key.
     */
    @Override
    public X509Certificate getEncryptionCertificate (PublicKey inpPublicKey, EncryptionKeyCallback inpCallback) {

        // The map is fetched again on every call, and the first match in its iteration order wins
        // if two certificates share a public key.
        for (X509Certificate tmpCertificate : getEncryptionCertificates().values()) {

            PublicKey tmpPublicKey = tmpCertificate.getPublicKey();

            // A null input key never matches under the equals contract, so it ends in the
            // not-found branch.
            if (tmpPublicKey.equals(inpPublicKey)) {
                log.debug("getEncryptionCertificate() returning certificate: " + getSubjectName(tmpCertificate) + " for public key: " + inpPublicKey);
                return tmpCertificate;
            }
        }

        log.debug("getEncryptionCertificate() no certificate found for public key: " + inpPublicKey);
        // Null tells the caller that no configured certificate fits this key.
        return null;
    }

    /**
     * Looks up the encryption certificate by its alias.
     */
    @Override
    public X509Certificate getEncryptionCertificate(String inpAlias, EncryptionKeyCallback inpCallback) {

        X509Certificate tmpCertificate = getEncryptionCertificates().get(inpAlias);
        if (tmpCertificate != null) {
            log.debug("getEncryptionCertificate() returning certificate: " + getSubjectName(tmpCertificate) + " for alias: " + inpAlias);
            return tmpCertificate;
        }

        log.debug("getEncryptionCertificate() no certificate found for alias: " + inpAlias);
        return null;
    }
}
