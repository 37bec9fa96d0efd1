/*
 * Implements JCA signature engines whose private-key operation runs on a smart card: the message
 * is hashed locally and only the hash goes to the card, together with the key's PIN.
 * engineInitSign checks the key's certificate, creates the digest and looks up algorithm
 * parameters, and engineUpdate feeds the digest. engineSignOCF then sends the hash to the card to
 * sign or authenticate, depending on the certificate's key usage. Nested subclasses only fix the
 * hash name and the signature scheme, except the X9.62 ECDSA family, which reformats the card's
 * result. Signing and verifying both clear the key and the digest when done, so each operation
 * needs a new init call.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.common.crypto.ECDSASignatureConverter;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.CryptoCardService;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class descibes the usage of a <code>Signature</code>, which is used
 * for the digital signature of data. For this following algorithms are provided:
 * <ul>
 * <li>RSA in combination with MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, WHIRLPOOL</li>
 * <li>RSA DIN in combination with MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, WHIRLPOOL</li>
 * <li>ECDSA in combination with MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, WHIRLPOOL</li>
 * <li>CVC-ECDSA in combination with MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, WHIRLPOOL</li>
 * </ul>
 */
public abstract class OCFSignature extends OCFSignatureSpi {

    private static final Log LOG = LogFactory.getLog(OCFSignature.class);

    /**
     * Uses the ISO 9796-2 scheme name, so for example SHA256DINSIG reports the algorithm string
     * "SHA256withRSA/ISO9796-2rnd".
     */
    public static class RSADINSIG extends OCFSignature {

        public RSADINSIG(String hashAlgorithm) {
            super(hashAlgorithm, "RSA/ISO9796-2rnd");
        }
    }

    public static class MD5DINSIG extends RSADINSIG {

        public MD5DINSIG() {
            super("MD5");
        }
    }

    public static class SHA1DINSIG extends RSADINSIG {

        public SHA1DINSIG() {
            super("SHA1");
        }
    }

    public static class RIPEMD160DINSIG extends RSADINSIG {

        public RIPEMD160DINSIG() {
            super("RIPEMD160");
        }
    }

    public static class SHA224DINSIG extends RSADINSIG {

        public SHA224DINSIG() {
            super("SHA224");
        }
    }

    public static class SHA256DINSIG extends RSADINSIG {

        public SHA256DINSIG() {
            super("SHA256");
        }
    }

    public static class SHA384DINSIG extends RSADINSIG {

        public SHA384DINSIG() {
            super("SHA384");
        }
    }

    public static class SHA512DINSIG extends RSADINSIG {

        public SHA512DINSIG() {
            super("SHA512");
        }
    }

    public static class WHIRLPOOLDINSIG extends RSADINSIG {

        public WHIRLPOOLDINSIG() {
            super("WHIRLPOOL");
        }
    }

    /**
     * Plain RSA family: with SHA1 the combined algorithm string is "SHA1withRSA", which is also
     * the name used to look up the key's parameters.
     */
    public static class RSA extends OCFSignature {

        public RSA(String hashAlgorithm) {
            super(hashAlgorithm, "RSA");
        }
    }

    public static class MD5 extends RSA {

        public MD5() {
            super("MD5");
        }
    }

    public static class SHA1 extends RSA {

        public SHA1() {
            super("SHA1");
        }
    }

    public static class SHA256 extends RSA {

        public SHA256() {
            super("SHA256");
        }
    }

    public static class SHA224 extends RSA {

        public SHA224() {
            super("SHA224");
        }
    }

    public static class SHA384 extends RSA {

        public SHA384() {
            super("SHA384");
        }
    }

    public static class SHA512 extends RSA {

        public SHA512() {
            super("SHA512");
        }
    }

    public static class RIPEMD160 extends RSA {

        public RIPEMD160() {
            super("RIPEMD160");
        }
    }

    public static class WHIRLPOOL extends RSA {

        public WHIRLPOOL() {
            super("WHIRLPOOL");
        }
    }

    /**
     * ECDSA family whose signatures are returned in X9.62 encoding rather than in the form the
     * card produced them.
     */
    static abstract class X962ECDSASignature extends OCFSignature {

        protected X962ECDSASignature(String hashAlgorithm) {
            super(hashAlgorithm, "ECDSA");
        }

        /**
         * Overrides only the signing step; hashing, key checks and the card call are inherited
         * unchanged.
         */
        @Override
        protected GovCS.ResultObject engineSignOCF()
                throws java.security.SignatureException,
                InvalidCardChannelException,
                PinInputTooShortException,
                PinInputTooLongException,
                PinInputTimeoutException,
                NotYetInitializedException,
                RetryCounterExpiredException,
                WrongPinException, PinInputCancelledException,
                OperationCancelledException, ResponseCodeException,
                CardTerminalException, IllegalArgumentException {

            GovCS.ResultObject plainSig = super.engineSignOCF();
            // A null result, as from a key whose certificate marks neither usage bit, is passed
            // through unchanged instead of being converted.
            if (plainSig == null) {
                return plainSig;
            }
            try {
                // The card's bytes are cast to byte[] and replaced inside the same ResultObject,
                // so callers see only the converted signature; any conversion error is rethrown as
                // a SignatureException with its cause.
                plainSig.setResultData(ECDSASignatureConverter.toX9_62((byte[]) plainSig.getResultData()));
            } catch (Exception e) {
                throw new java.security.SignatureException(e);
            }
            return plainSig;
        }

        public static class MD5 extends X962ECDSASignature {

            public MD5() throws NoSuchAlgorithmException, NoSuchProviderException {
                super("MD5");
            }
        }

        public static class SHA1 extends X962ECDSASignature {

            public SHA1() {
                super("SHA1");
            }
        }

        public static class SHA256 extends X962ECDSASignature {

            public SHA256() {
                super("SHA256");
            }
        }

        public static class SHA224 extends X962ECDSASignature {

            public SHA224() {
                super("SHA224");
            }
        }

        public static class SHA384 extends X962ECDSASignature {

            public SHA384() {
                super("SHA384");
            }
        }

        public static class SHA512 extends X962ECDSASignature {

            public SHA512() {
                super("SHA512");
            }
        }

        public static class RIPEMD160 extends X962ECDSASignature {

            public RIPEMD160() {
                super("RIPEMD160");
            }
        }

        public static class WHIRLPOOL extends X962ECDSASignature {

            public WHIRLPOOL() {
                super("WHIRLPOOL");
            }
        }
    }

    /**
     * Does not override engineSignOCF, so the card's result is returned exactly as produced,
     * unlike the X9.62 family.
     */
    static abstract class CVCECDSASignature extends OCFSignature {

        protected CVCECDSASignature(String hashAlgorithm) {
            super(hashAlgorithm, "CVC-ECDSA");
        }

        public static class MD5 extends CVCECDSASignature {

            public MD5() {
                super("MD5");
            }
        }

        public static class SHA1 extends CVCECDSASignature {

            public SHA1() {
                super("SHA1");
            }
        }

        public static class SHA256 extends CVCECDSASignature {

            public SHA256() {
                super("SHA256");
            }
        }

        public static class SHA224 extends CVCECDSASignature {

            public SHA224() {
                super("SHA224");
            }
        }

        public static class SHA384 extends CVCECDSASignature {

            public SHA384() {
                super("SHA384");
            }
        }

        public static class SHA512 extends CVCECDSASignature {

            public SHA512() {
                super("SHA512");
            }
        }

        public static class RIPEMD160 extends CVCECDSASignature {

            public RIPEMD160() {
                super("RIPEMD160");
            }
        }

        public static class WHIRLPOOL extends CVCECDSASignature {

            public WHIRLPOOL() {
                super("WHIRLPOOL");
            }
        }
    }
    /** Used key. */
    private OCFPrivateKey privateKey = null;
    /** Current digest. */
    private MessageDigest messageDigest = null;
    /** Hash algorithm. */
    private final String hashAlgorithm;
    /** The current algorithm. */
    private final String algorithm;
    /**
     * Set by engineInitSign, returned by engineGetParameters and passed to the card. Unlike the
     * key and the digest, it is not cleared after signing, so it keeps the value from the most
     * recent init.
     */
    private AlgorithmParameters algorithmParameters;

    /**
     * Creates a new signature instance.
     */
    protected OCFSignature(String _hashAlgorithm, String algorithm) {
        // The full name joins the hash and the scheme, so "SHA256" and "ECDSA" give
        // "SHA256withECDSA". The bare hash name is kept separately for the digest and the card
        // call.
        hashAlgorithm = _hashAlgorithm;
        this.algorithm = _hashAlgorithm + "with" + algorithm;
    }

    /////////////////////////////////////////////////////////////////
    // JCA implementation
    /////////////////////////////////////////////////////////////////
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Null until the first init has run.
        return algorithmParameters;
    }

	/**
	 * Both setters ignore every parameter without throwing, so callers get no signal that a value
	 * was not applied.
	 */
	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// no parameter can be set
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec param)
			throws InvalidParameterException {
		// no additional parameters can be set
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(final String param)
			throws InvalidParameterException {
		// Always null, whatever name is asked for.
		return null;
	}
    /////////////////////////////////////////////////////////////////
    // JCA Signature implementation
    /////////////////////////////////////////////////////////////////
    /** Public key. */
    private PublicKey publicKey = null;

    /**
     * Hashes the data fed so far and decrypts the signature with the public key through a Bouncy
     * Castle cipher in ECB mode with PKCS#1 padding. It then compares the result byte for byte
     * with an ASN.1 DigestInfo encoding of the hash.
     */
    @Override
    protected synchronized boolean engineVerify(final byte[] signature)
            throws java.security.SignatureException {

        boolean result = false;

        try {

            // obtain the hash value
            byte[] hashValue = messageDigest.digest();

            // create the cipher for the public key
            Cipher cipher = Cipher.getInstance(
                    publicKey.getAlgorithm() + "/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            // get the hash in the signature and decrypt it for comparison
            byte[] decSig = cipher.doFinal(signature);

            // build up the ASN.1 encoded hash
            byte[] digestInfo = new DigestInfo(HashAlgorithm.Algorithm.WHIRLPOOL,
                    hashValue).getEncoded();

            // does it match?
            result = Arrays.equals(decSig, digestInfo);
        } catch (Exception e) {
            // Any failure yields false rather than an exception, including a missing key or
            // digest, bad padding or a wrong length.
            result = false;
        } finally {
            // Cleared even on failure, so the next verify needs fresh initialisation.
            publicKey = null;
            messageDigest = null;
        }
        return result;
    }

    @Override
    protected void engineUpdate(byte b) throws java.security.SignatureException {
        // The digest exists only between engineInitSign and the end of signing or verifying. An
        // update outside that window fails with a NullPointerException.
        messageDigest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length)
            throws java.security.SignatureException {
        // Same precondition as the single-byte update; MessageDigest itself rejects an offset and
        // length that do not fit the array.
        messageDigest.update(bytes, offset, length);
    }

    @Override
    protected void engineInitSign(final PrivateKey _privateKey)
            throws InvalidKeyException {
        // Only keys that live on the card are accepted, so a software RSA key is rejected here.
        if (!(_privateKey instanceof OCFPrivateKey)) {
            throw new InvalidKeyException("must be an OCF private key");
        }
        privateKey = (OCFPrivateKey) _privateKey;
        // check the key usage
        X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
        if (c == null) {
            throw new InvalidKeyException("no certificate available");
        }
        if (c.getKeyUsage() == null) {
            throw new InvalidKeyException("no key usage available");
        }
        // Index 0 and index 1 of the X.509 KeyUsage array are digitalSignature and nonRepudiation.
        // A certificate with neither bit, such as one that allows only encryption, cannot be used
        // here.
        if (!c.getKeyUsage()[0] && !c.getKeyUsage()[1]) {
            throw new InvalidKeyException("wrong key usage");
        }
        // initialize the message digest
        try {
            // The digest comes from the Bouncy Castle provider by the bare hash name. A name it
            // does not know, or an unregistered provider, ends init with InvalidKeyException.
            messageDigest = MessageDigest.getInstance(hashAlgorithm, "BC");
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(
                    "can not instantiate message digest for \"" + hashAlgorithm + "\"");
        } catch (NoSuchProviderException ex) {
            throw new InvalidKeyException(
                    "can not find JCA provider Bouncy Castle");
        }
        try {
            // nonRepudiation takes precedence over digitalSignature: with both bits set, the
            // signature-usage parameters are chosen, which matches the card call chosen in
            // engineSignOCF.
            if (c.getKeyUsage()[1]) {
                LOG.debug("using signature algorithm parameters");
                algorithmParameters = OCFAlgorithmParameters.getInstance(algorithm,
                		privateKey.getAlgorithm(UsageRelated.Usage.SIGNATURE, algorithm).getAlgorithmParameterSpec());
            } else if (c.getKeyUsage()[0]) {
                LOG.debug("using authentication algorithm parameters");
                algorithmParameters = OCFAlgorithmParameters.getInstance(algorithm,
                		privateKey.getAlgorithm(UsageRelated.Usage.AUTHENTICATION, algorithm).getAlgorithmParameterSpec());
            }
            LOG.debug("algorithm parameters found: " + (algorithmParameters != null));
		} catch (InvalidParameterSpecException e) {
			// Each lookup failure is wrapped in InvalidKeyException with the original cause, so
			// init reports a single exception type.
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(),e);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(),e);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(),e);
		} catch (NoSuchProviderException e) {
			throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(),e);
		} 
    }

    @Override
    protected GovCS.ResultObject engineSignOCF()
            throws java.security.SignatureException,
            InvalidCardChannelException,
            PinInputTooShortException,
            PinInputTooLongException,
            PinInputTimeoutException,
            NotYetInitializedException,
            RetryCounterExpiredException,
            WrongPinException,
            PinInputCancelledException,
            OperationCancelledException,
            ResponseCodeException,
            CardTerminalException,
            IllegalArgumentException {
        // Stays null when neither usage bit is set. The digest() call below also finishes and
        // resets the hash, so the data fed since init is signed once.
        GovCS.ResultObject ro = null;
        // get the digest
        byte[] digest = messageDigest.digest();
        // get the card
        CryptoCardService cs = privateKey.getCardService();
        try {
            //determine, if we use the signature or authentication key
            X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
            // Same precedence as in engineInitSign: bit 1 (nonRepudiation) sends the hash to
            // signHash, and otherwise bit 0 (digitalSignature) sends it to authentify. Both calls
            // get the certificate info, the hash, a copy of the key's PIN, the hash name and the
            // stored parameters.
            if (c.getKeyUsage()[1]) {
                // sign the hash
                LOG.debug("GovCS.signHash");
                ro = cs.signHash(
                        privateKey.getOCFCertificatInfo(),
                        digest,
                        privateKey.getPIN(), hashAlgorithm,algorithmParameters);
            } else if (c.getKeyUsage()[0]) {
                // authenticate with the hash
                LOG.debug("GovCS.authenticate");
                ro = cs.authentify(
                        privateKey.getOCFCertificatInfo(),
                        digest,
                        privateKey.getPIN(), hashAlgorithm,algorithmParameters);
            }
        } finally {
            // Runs even when the card call throws, so after any attempt the engine must be
            // initialised again before the next update or sign.
            privateKey = null;
            messageDigest = null;
        }
        return ro;
    }
}
