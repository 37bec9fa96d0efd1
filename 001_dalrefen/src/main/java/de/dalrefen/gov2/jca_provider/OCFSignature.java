/*
 * Card-backed signature engines for the JCA. Each concrete nested class fixes a hash name and a
 * scheme; the message is hashed locally with a Bouncy Castle digest, and only the finished digest
 * goes to the card. engineInitSign must run first: it accepts only an OCFPrivateKey, checks the
 * certificate's key usage and prepares the digest and the algorithm parameters. Updates feed that
 * digest, and engineSignOCF sends it through the key's card service, choosing signHash or
 * authentify from the same key usage bits, then clears the key and the digest. The inherited
 * engineSign turns the card result into signature bytes or a SignatureException, and the X9.62
 * ECDSA family reformats the card's signature before that happens.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.crypto.ECDSASignatureConverter;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFConstants;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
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
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements OCF-based signatures (RSA, DINSIG, X9.62 ECDSA and CVC ECDSA).
 */
public abstract class OCFSignature extends OCFSignatureSpi implements OCFConstants {

    /**
     * Logs, at debug level, which parameter set and which card operation were chosen.
     */
    private static final Log LOG = LogFactory.getLog(OCFSignature.class);

    /**
     * Pairs the given hash with the card scheme "RSA/ISO9796-2rnd"; subclasses only choose the
     * hash, so SHA256DINSIG gets the algorithm name "SHA256withRSA/ISO9796-2rnd".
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

    /**
     * The hash name must be known to the Bouncy Castle provider, because the digest is requested
     * from "BC" in engineInitSign; an unknown name fails there as InvalidKeyException, not at
     * construction.
     */
    public static class WHIRLPOOLDINSIG extends RSADINSIG {
        public WHIRLPOOLDINSIG() {
            super("WHIRLPOOL");
        }
    }

    /**
     * Plain "RSA" scheme; with SHA1 the name becomes "SHA1withRSA", which is also the name used to
     * look up the key's algorithm and its parameters.
     */
    public static class RSA extends OCFSignature {

        public RSA(final String hashAlgorithm) {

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
     * ECDSA on the card with the result rewritten to X9.62 form; the nested classes differ only in
     * the hash they pass up.
     */
    abstract static class X962ECDSASignature extends OCFSignature {

        protected X962ECDSASignature(String hashAlgorithm) {
            super(hashAlgorithm, "ECDSA");
        }

        @Override
        protected GovCS.ResultObject engineSignOCF() throws SignatureException, InvalidCardChannelException, NotYetInitializedException, RetryCounterExpiredException, WrongPinException, OperationCancelledException, ResponseCodeException, CardTerminalException, IllegalArgumentException {
            // The base call computes the digest, asks the card and clears the key and digest, so
            // the conversion below works only on the returned bytes.
            GovCS.ResultObject plainSig = super.engineSignOCF();
            // A null result is passed on untouched, and engineSign then reports it as no result
            // received.
            if(plainSig == null) {
                return plainSig;
            }

            try {
                // Only the result data is replaced; the result code stays as the card returned it
                // and is checked later against 0x9000.
                plainSig.setResultData(ECDSASignatureConverter.toX9_62((byte[]) plainSig.getResultData()));
            } catch (Exception e) {
                // Any conversion failure, checked or unchecked, is wrapped so that callers of sign
                // see a SignatureException.
                throw new SignatureException(e);
            }
            return plainSig;
        }

        public static class MD5 extends X962ECDSASignature {
            public MD5() {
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

        /**
         * SHA-3 names carry a hyphen, so the composed algorithm name is for example
         * "SHA3-256withECDSA".
         */
        public static class SHA3256 extends X962ECDSASignature {
            public SHA3256() {
                super("SHA3-256");
            }
        }

        public static class SHA3224 extends X962ECDSASignature {
            public SHA3224() {
                super("SHA3-224");
            }
        }

        public static class SHA3384 extends X962ECDSASignature {
            public SHA3384() {
                super("SHA3-384");
            }
        }

        public static class SHA3512 extends X962ECDSASignature {
            public SHA3512() {
                super("SHA3-512");
            }
        }

    }

    /**
     * ECDSA variant named "CVC-ECDSA"; it does not override engineSignOCF, so the card's signature
     * bytes are returned as they come.
     */
    abstract static class CVCECDSASignature extends OCFSignature {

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

        public static class SHA3256 extends CVCECDSASignature {
            public SHA3256() {
                super("SHA3-256");
            }
        }

        public static class SHA3224 extends CVCECDSASignature {
            public SHA3224() {
                super("SHA3-224");
            }
        }

        public static class SHA3384 extends CVCECDSASignature {
            public SHA3384() {
                super("SHA3-384");
            }
        }

        public static class SHA3512 extends CVCECDSASignature {
            public SHA3512() {
                super("SHA3-512");
            }
        }

    }

    /**
     * Set by engineInitSign and cleared after each signing attempt; it supplies the certificate,
     * the PIN and the card service.
     */
    private OCFPrivateKey privateKey = null;

    /**
     * Hashes all update data locally; a new instance is created at each init, so data fed before
     * init is not carried over.
     */
    private MessageDigest messageDigest = null;

    /**
     * Hash name as passed to the digest lookup and to the card operation, for example "SHA256".
     */
    private final String hashAlgorithm;
    /**
     * Full name, hash plus "with" plus scheme, used to select the key's algorithm and the
     * parameters.
     */
    private final String algorithm;

    /**
     * Filled in engineInitSign from the key usage and null before that.
     */
    private AlgorithmParameters algorithmParameters;

    protected OCFSignature(final String hashAlgorithm, final String algorithm) {

        this.hashAlgorithm = hashAlgorithm;
        // Example: ("RIPEMD160", "ECDSA") gives "RIPEMD160withECDSA".
        this.algorithm = hashAlgorithm + "with" + algorithm;

    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Returns whatever engineInitSign derived, so it reflects the key's parameters, not
        // anything a caller set.
        return algorithmParameters;
    }

    /**
     * Parameters come only from the key's algorithm during init, so values passed here are ignored
     * without error.
     */
    @Override
    protected void engineSetParameter(final String param, final Object value)
            throws InvalidParameterException {

        // no-op

    }

    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec param)
            throws InvalidParameterException {

        // no-op

    }

    /**
     * Always returns null, because no named parameters are exposed.
     */
    @Override
    @Deprecated(since = "1.0")
    protected Object engineGetParameter(final String param) throws InvalidParameterException {

        return null;

    }

    @Override
    protected void engineUpdate(final byte b) throws SignatureException {

        // Needs a prior initSign: the digest is null before init and again after each sign.
        messageDigest.update(b);

    }

    @Override
    protected void engineUpdate(final byte[] bytes, final int offset, final int length)
            throws SignatureException {

        messageDigest.update(bytes, offset, length);

    }

    @Override
    protected void engineInitSign(final PrivateKey initPrivateKey) throws InvalidKeyException {

        // Only card-resident keys are accepted, since signing runs through the key's card service
        // and PIN.
        if(!(initPrivateKey instanceof OCFPrivateKey)) {
            throw new InvalidKeyException("must be an OCF private key");
        }

        privateKey = (OCFPrivateKey)initPrivateKey;

        final X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();

        // A certificate without a key usage extension is refused, because the usage bits decide
        // which card operation runs.
        if(c.getKeyUsage() == null) {
            throw new InvalidKeyException("no key usage available");
        }

        // check if certificate has valid usages
        if(c.getKeyUsage()[0] || c.getKeyUsage()[1]) {

            // continue

        } else {
            // In X.509 key usage order, index 0 is digitalSignature and index 1 is nonRepudiation;
            // a certificate with neither bit set cannot be used here.
            throw new InvalidKeyException("wrong key usage");
        }

        try {
            // A new digest per init restarts hashing, and requesting it from "BC" limits the
            // usable hash names to those Bouncy Castle provides.
            messageDigest = MessageDigest.getInstance(hashAlgorithm, "BC");
        } catch(final NoSuchAlgorithmException ex) {
            throw new InvalidKeyException("can not instantiate message digest for " + "\"" + hashAlgorithm
                    + "\"");
        } catch(final NoSuchProviderException ex) {
            throw new InvalidKeyException("can not find JCA provider Bouncy Castle");
        }

        try {
            // nonRepudiation is tested first, so a certificate with both bits uses the signature
            // parameters; engineSignOCF tests in the same order, which keeps the parameters
            // matched to the card operation.
            if(c.getKeyUsage()[1]) {
                LOG.debug("using signature algorithm parameters");
                algorithmParameters = OCFAlgorithmParameters.getInstance(algorithm,
                                                                         privateKey.getAlgorithm(UsageRelated.Usage.SIGNATURE,
                                                                                                 algorithm).getAlgorithmParameterSpec());
            } else if(c.getKeyUsage()[0]) {
                LOG.debug("using authentication algorithm parameters");
                algorithmParameters = OCFAlgorithmParameters.getInstance(algorithm,
                                                                         privateKey.getAlgorithm(UsageRelated.Usage.AUTHENTICATION,
                                                                                                 algorithm).getAlgorithmParameterSpec());
            }
            LOG.debug("algorithm parameters found: " + (algorithmParameters != null));
        } catch (InvalidParameterSpecException | IllegalArgumentException | NoSuchAlgorithmException | NoSuchProviderException e) {
            // Failures of the parameter lookup leave initSign as InvalidKeyException, with the
            // original exception attached as cause.
            throw new InvalidKeyException("failed initializing parameter spec: " + e.getMessage(), e);
        }
    }

    @Override
    protected GovCS.ResultObject engineSignOCF() throws SignatureException, InvalidCardChannelException,
                                                 NotYetInitializedException, RetryCounterExpiredException,
                                                 WrongPinException, OperationCancelledException,
                                                 ResponseCodeException, CardTerminalException,
                                                 IllegalArgumentException {

        GovCS.ResultObject ro = null;

        // The digest is taken before the card is contacted; digest() also resets it, though the
        // reference is dropped below anyway.
        final byte[] digest = messageDigest.digest();

        CryptoCardService cs = privateKey.getCardService();

        try {
            // the key usage of the certificate decides between signing and authentication
            final X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();

            // Example: usage flags [true, true, ...] take this branch and call signHash, while
            // [true, false, ...] go on to authentify.
            if(c.getKeyUsage()[1]) {
                LOG.debug("GovCS.signHash");
                ro = cs.signHash(privateKey.getOCFCertificatInfo(), digest, privateKey.getPIN(),
                                      hashAlgorithm,
                                      algorithmParameters);

            } else if(c.getKeyUsage()[0]) {
                LOG.debug("GovCS.authenticate");
                ro = cs.authentify(privateKey.getOCFCertificatInfo(),
                                             digest, privateKey.getPIN(),
                                             hashAlgorithm,
                                             algorithmParameters);
            }
        } finally {
            // invalidate all state, PIN etc.

            privateKey = null;

            // The finally block runs on success and on every card exception, so each initSign
            // allows exactly one sign attempt, and further update or sign calls need a new
            // initSign.
            messageDigest = null;

        }

        // Null only if neither usage bit was set, which engineSign treats as a failure.
        return ro;

    }

}
