package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionParameterSpec;
import de.dalrefen.basecard.common.crypto.DelegatingAlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represent a JCA compatible visualisation of an <code>OCFPrivateKey</code>.
 */
public class OCFPrivateKey implements RSAPrivateKey, DelegatingAlgorithmProvider<OCFPrivateKey> {

	/**
	 * The card service and certificate info are transient and the PIN is mutable, so a key object
	 * is tied to the card session it was created for.
	 */
	private static final Log LOG = LogFactory.getLog(OCFPrivateKey.class);
    /** Serial UID. */
    static final long serialVersionUID = -4298100515446427749L;
    /** Card. */
    private final transient GovCS cs;
    /** The used algorithm. */
    private final String algorithm;
    /** The used PIN. */
    private char[] pin = null;
    /** Certificate of the key. */
    private final transient OCFCertificateInfo info;
    /** The modulus */
    private final BigInteger modulus;

    /**
     * Creates a new representation of the key which is assigned to the
     * provided certificate.
     * @param _cs Card to use.
     * @param _info Certificate to use.
     * @param _modulus the modulus of the key
     */
    public OCFPrivateKey(final GovCS _cs,
            final OCFCertificateInfo _info, BigInteger _modulus) {
        cs = _cs;
        info = _info;
        // The algorithm name is taken from the certificate's public key when both are present.
        // Otherwise it defaults to "RSA".
        if (_info.getX509Certificate() != null &&
                _info.getX509Certificate().getPublicKey() != null) {
            algorithm = _info.getX509Certificate().getPublicKey().getAlgorithm();
        } else {
            algorithm = "RSA";
        }
        modulus = _modulus;
        LOG.debug("MODULUS : " + getModulus());
    }

    /**
     * Creates a new representation of the key which is assigned to the
     * provided certificate.
     * @param _cs Card to use.
     * @param _info Certificate to use.
     */
    public OCFPrivateKey(final GovCS _cs,
            final OCFCertificateInfo _info) {
		// With no modulus given, getModulus() returns null.
		this(_cs,_info,null);
	}

    /**
     * Sets the PIN for the later usage on the card.
     * @param _pin The PIN.
     */
    void setPIN(final char[] _pin) {
        // A null PIN is ignored, so it leaves any previously stored PIN in place rather than
        // clearing it.
        if (_pin == null) {
            return;
        }
        // The PIN is copied, so the caller may wipe its own array straight after this call.
        pin = new char[_pin.length];
        System.arraycopy(_pin, 0, pin, 0, pin.length);
    }

    /**
     * Obtains the PIN for later usage.
     * @return The PIN.
     */
    char[] getPIN() {
        // Returns null when no PIN has been set or after resetPIN().
        if (pin == null) {
            return null;
        }
        // Each call hands out a fresh copy owned by the caller. Wiping that copy does not affect
        // the stored PIN.
        char[] result = new char[pin.length];
        System.arraycopy(pin, 0, result, 0, result.length);
        return result;
    }
    
    /**
     * Resets PIN, should be called after calling the jca operation.
     */
    public void resetPIN() {
	if (pin != null) {
	    // The characters are zeroed before the reference is dropped, so the PIN does not stay
	    // readable in this array.
	    for (int i = 0; i<pin.length; i++) {
		pin[i] = 0;
	    }
	    pin = null;
	}
	LOG.debug("cs : " + cs);
	// The card service is reset even when no PIN was stored.
	if (cs != null) {
	    cs.reset();
	}
    }
    
    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        // Format and encoding are both null because key operations are delegated to the card.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * Obtains the current retry count for the currently used key on
     * the card.
     * @return The retry count.
     * @throws NotYetInitializedException If the card is not initialized.
     * @throws RetryCounterExpiredException If the retry counter expired.
     * @throws PinDeactivatedException If the PIN is deactivated.
     */
    public int getRetryCount() throws NotYetInitializedException,
            RetryCounterExpiredException, PinDeactivatedException {
        // The counter is read from the card for the key described by info. A card service is
        // required here, because it is not null-checked.
        return cs.getRetryCount(info);
    }

    /**
     * Obtains the information for this private key's certificate.
     * @return The informaiton.
     */
    public OCFCertificateInfo getOCFCertificatInfo() {
        return info;
    }

    /////// derived from the RSAPrivateKey interface ///////////////////////////////////////
    /**
     * Not supported, because the key operations are delegated to the card.
     * 
     * @throws UnsupportedOperationException always.
     */
    @Override
    public BigInteger getPrivateExponent() {
	throw new UnsupportedOperationException("private key not available at the moment!");
    }

    @Override
    public BigInteger getModulus() {
	return modulus;
    }

    /////// extensions ////////////////////////////////////////////////////////////
    /**
     * Obtains the card that the key is assigned to.
     * @return The card.
     */
    public GovCS getCardService() {
        return cs;
    }
    
    /**
     * Returns the identifier which is related to the ocf card implementations.
     * @return Identifier e.g. ceID
     */
    public String getIndentifier() {
	return cs.getIndentifier();
    }

    /**
     * Returns the usage of the key. This is determined from the X.509
     * certificate which is assigned to the key. The meaning of the
     * key depends on the ASN.1 key definitions for X.509 keys.
     * Please refer to the specifications if you want to know more
     * about the values and their meaning.
     * @return The usage or <code>0</code> if there is no such usage.
     * @deprecated please use {@link #getUsageList()} instead to get the enum list of usage related information.
     */
	@Deprecated
	public int getKeyUsage() {
        // Falls back to 0 when no certificate info is present.
        if (info == null) {
            return 0;
        } else {
            return info.getCardUsage();
        }
    }

    @Override
    public String toString() {
        // Shows only the card and the algorithm, never the PIN.
        return "OCFPrivateKey[cs= " + cs + ", alg=" + algorithm + "]";
    }

	@Override
	public List<Algorithm<OCFPrivateKey, ?>> getAlgorithms() {
		// This method and the other AlgorithmProvider methods below delegate to the card key held
		// by the certificate info. That info and its key must therefore be non-null.
		return getOCFCertificatInfo().getKey().getAlgorithms();
	}

	@Override
	public List<Algorithm<OCFPrivateKey, ?>> getAlgorithms(
			UsageRelated.Usage usage) throws IllegalArgumentException {
		return getOCFCertificatInfo().getKey().getAlgorithms(usage);
	}

	@Override
	public Algorithm<OCFPrivateKey, ?> getRecommendedAlgorithm(
			UsageRelated.Usage usage) throws IllegalArgumentException {
		return getOCFCertificatInfo().getKey().getRecommendedAlgorithm(usage);
	}

	@Override
	public <S extends CardExecutionParameterSpec> Algorithm<OCFPrivateKey, S> getRecommendedAlgorithm(
			UsageRelated.Usage usage, Class<S> specClass)
			throws IllegalArgumentException {
		return getOCFCertificatInfo().getKey().getRecommendedAlgorithm(usage,specClass);
	}

	@Override
	public String getRelatedProviderName() {
		return getOCFCertificatInfo().getKey().getRelatedProviderName();
	}

	@Override
	public boolean isSignatureRelated() {
		return getOCFCertificatInfo().getKey().isSignatureRelated();
	}

	@Override
	public boolean isAuthenticationRelated() {
		return getOCFCertificatInfo().getKey().isAuthenticationRelated();
	}

	@Override
	public boolean isDecryptionRelated() {
		return getOCFCertificatInfo().getKey().isDecryptionRelated();
	}

	@Override
	public List<UsageRelated.Usage> getUsageList() {
		return getOCFCertificatInfo().getKey().getUsageList();
	}

	@Override
	public AlgorithmProvider<OCFPrivateKey> getAlgorithmProvider() {
		return getOCFCertificatInfo().getKey();
	}

	@Override
	public void setAlgorithmProvider(
			AlgorithmProvider<OCFPrivateKey> provider)
			throws IllegalStateException, IllegalArgumentException {
		// Always throws, because the provider is fixed by the certificate info's key.
		throw new IllegalStateException("set impossible, provided internally by initializated CardKey");
	}

	@Override
	public Algorithm<OCFPrivateKey, ?> getAlgorithm(UsageRelated.Usage usage,
			String algName) throws IllegalArgumentException {
		return getOCFCertificatInfo().getKey().getAlgorithm(usage, algName);
	}
	
	 @Override
	public boolean isKeyAgreementRelated(){
		 return getOCFCertificatInfo().getKey().isKeyAgreementRelated();
	 }

	@Override
	public boolean isAlgorithmProviderSet() {
		return getOCFCertificatInfo().getKey().isAlgorithmProviderSet();
	}
}
