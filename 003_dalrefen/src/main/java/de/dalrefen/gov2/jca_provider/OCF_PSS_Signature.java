package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.UsageRelated;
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
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Signature Service Provider Interface (SPI) for signing data using
 * OCF cards as private key.
 */
public abstract class OCF_PSS_Signature extends OCFSignatureSpi
{
    private static final Log LOG = LogFactory.getLog(OCF_PSS_Signature.class);

    /**
     * Implements MD5withRSAandMGF1 signature algorithm.
     */
    public static class MD5 extends OCF_PSS_Signature
    {
        /**
         * Creates an MD5withRSAandMGF1 signature instance.
         */
        public MD5()
        {
            // The name is used both as the Bouncy Castle digest name and to build
            // "MD5withRSAandMGF1".
            super("MD5");
        }
    }

    /**
     * Implements SHA1withRSAandMGF1 signature algorithm.
     */
    public static class SHA1 extends OCF_PSS_Signature
    {
        /**
         * Creates an SHA1withRSAandMGF1 signature instance.
         */
        public SHA1()
        {
            super("SHA1");
        }
    }

    /**
     * Implements SHA256withRSAandMGF1 signature algorithm.
     */
    public static class SHA256 extends OCF_PSS_Signature
    {
        /**
         * Creates an SHA256withRSAandMGF1 signature instance.
         */
        public SHA256()
        {
            super("SHA256");
        }
    }

    /**
     * Implements SHA224withRSAandMGF1 signature algorithm.
     */
    public static class SHA224 extends OCF_PSS_Signature
    {
        /**
         * Creates an SHA224withRSAandMGF1 signature instance.
         */
        public SHA224()
        {
            super("SHA224");
        }
    }

    /**
     * Implements SHA384withRSAandMGF1 signature algorithm.
     */
    public static class SHA384 extends OCF_PSS_Signature
    {
        /**
         * Creates an SHA384withRSAandMGF1 signature instance.
         */
        public SHA384()
        {
            super("SHA384");
        }
    }

    /**
     * Implements SHA512withRSAandMGF1 signature algorithm.
     */
    public static class SHA512 extends OCF_PSS_Signature
    {
        /**
         * Creates an SHA512withRSAandMGF1 signature instance.
         */
        public SHA512()
        {
            super("SHA512");
        }
    }

    /**
     * Implements RIPEMD160withRSAandMGF1 signature algorithm.
     */
    public static class RIPEMD160 extends OCF_PSS_Signature
    {
        /**
         * Creates an RIPEMD160withRSAandMGF1 signature instance.
         */
        public RIPEMD160()
        {
            super("RIPEMD160");
        }
    }

    /**
     * Implements WHIRLPOOLwithRSAandMGF1 signature algorithm.
     */
    public static class WHIRLPOOL extends OCF_PSS_Signature
    {
        /**
         * Creates an WHIRLPOOLwithRSAandMGF1 signature instance.
         */
        public WHIRLPOOL()
        {
            super("WHIRLPOOL");
        }
    }

    /**
     * privateKey and messageDigest are set only by engineInitSign. They are cleared at the end of
     * every signing attempt, whether it succeeds or fails, so each signature needs a new initSign
     * and the data fed again.
     */
    private OCFPrivateKey privateKey = null;
    private java.security.MessageDigest messageDigest = null;
    /**
     * For example, "SHA256" gives "SHA256withRSAandMGF1". This name is used to look up the key's
     * algorithm and the parameters.
     */
    private final String algorithm;
    private final String hashAlgorithm;
    /**
     * Set in engineInitSign, and unlike the key and digest it is kept after signing. It may be
     * null.
     */
    private AlgorithmParameters algorithmParameters;

    /**
     * Package-private, so only the nested classes and other classes in this package can create
     * instances.
     */
    OCF_PSS_Signature(final String _hashAlgorithm)
    {
        hashAlgorithm = _hashAlgorithm;
        algorithm = _hashAlgorithm + "with" + "RSAandMGF1";
    }

    /**
     * Implements setting parameters.
     *
     * @param param
     *            the parameter name.
     * @param value
     *            the parameter value.
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // just ignore it
        LOG.debug("engineSetParameter(String,Object)");
    }

    /**
     * Implements setting parameters.
     *
     * @param param
     *            the parameters.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec param)
            throws InvalidParameterException
    {
        // just ignore it
        LOG.debug("engineSetParameter(AlgorithmParameterSpec)");
    }

    /**
     * Implements getting parameters.
     *
     * @param param
     *            the parameter name.
     * @return null because no parameters.
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        // The per-name parameter API is not supported here; the result is always null.
        return null;
    }

    /**
     * Implements getting parameters.
     *
     * @return the algorithm parameters determined at initialization, may be null.
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        LOG.debug("engineGetParameters()");
        // Null before engineInitSign, or when no parameters were found for the key.
        return algorithmParameters;
    }

    /**
     * Updates data to sign from a data byte update.
     *
     * @param b
     *            the byte to sign.
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException
    {
        // messageDigest is null before engineInitSign and again after each signing, so an update
        // between a sign and the next initSign ends in a NullPointerException.
        messageDigest.update(b);
    }

    /**
     * Updates data to sign from a byte buffer.
     *
     * @param bytes
     *            the single bytes to sign.
     * @param offset
     *            the starting point for data in the bytes byte array.
     * @param length
     *            the number of bytes to use.
     */
    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException
    {
        messageDigest.update(bytes, offset, length);
    }

    /**
     * Implements initialization of the signature service provider interface
     * using private key.
     *
     * @param _privateKey
     *            OCF private key.
     * @throws InvalidKeyException
     *             if the key is not an OCF private key, has no suitable key usage or
     *             initialization of digest or parameters fails.
     */
    @Override
    protected void engineInitSign(PrivateKey _privateKey) throws InvalidKeyException
    {
        // Only card-backed keys are accepted, because signing is handed to the key's own card
        // service.
        if (!(_privateKey instanceof OCFPrivateKey))
            throw new InvalidKeyException("must be an OCF private key");
        privateKey = (OCFPrivateKey) _privateKey;
        X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
        if (c == null)
            throw new InvalidKeyException("no certificate available");
        // getKeyUsage returns null when the certificate has no key usage extension; such keys are
        // rejected.
        if (c.getKeyUsage() == null)
            throw new InvalidKeyException("no key usage available");
        // In the X.509 key usage bits, index 0 is digitalSignature and index 1 is nonRepudiation.
        // The key must have at least one of them.
        if (c.getKeyUsage()[0] || c.getKeyUsage()[1])
        {
            try
            {
                // The hash is computed on the host with the "BC" provider; the card only receives
                // the finished digest. If Bouncy Castle is not registered, this fails with
                // NoSuchProviderException, reported as InvalidKeyException.
                messageDigest = java.security.MessageDigest.getInstance(hashAlgorithm, "BC");
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new InvalidKeyException("can not instantiate message digest for \""
                        + hashAlgorithm + "\"");
            }
            catch (NoSuchProviderException e)
            {
                throw new InvalidKeyException("can not find provider Bouncy Castle");
            }
            try
            {
                // nonRepudiation takes precedence when both bits are set: SIGNATURE parameters
                // here and signHash later. digitalSignature alone selects AUTHENTICATION and
                // authentify. This order must match engineSignOCF.
                if (c.getKeyUsage()[1])
                {
                    LOG.debug("using signature algorithm parameters");
                    algorithmParameters = OCFAlgorithmParameters.getInstance(
                            algorithm,
                            privateKey.getAlgorithm(UsageRelated.Usage.SIGNATURE, algorithm)
                                    .getAlgorithmParameterSpec());
                }
                else if (c.getKeyUsage()[0])
                {
                    LOG.debug("using authentication algorithm parameters");
                    algorithmParameters = OCFAlgorithmParameters.getInstance(
                            algorithm,
                            privateKey.getAlgorithm(UsageRelated.Usage.AUTHENTICATION, algorithm)
                                    .getAlgorithmParameterSpec());
                }
                // A null result is not treated as an error; it is passed on to the card service as
                // it is.
                LOG.debug("algorithm parameters found: " + ((algorithmParameters != null)));
            }
            catch (InvalidParameterSpecException e)
            {
                // All four parameter lookup failures become InvalidKeyException, the only checked
                // exception initSign declares.
                throw new InvalidKeyException("failed initializing parameter spec: "
                        + e.getMessage(), e);
            }
            catch (IllegalArgumentException e)
            {
                throw new InvalidKeyException("failed initializing parameter spec: "
                        + e.getMessage(), e);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new InvalidKeyException("failed initializing parameter spec: "
                        + e.getMessage(), e);
            }
            catch (NoSuchProviderException e)
            {
                throw new InvalidKeyException("failed initializing parameter spec: "
                        + e.getMessage(), e);
            }
        }
        else
            throw new InvalidKeyException("wrong key usage");
    }

    /**
     * Signs data using OCF without converting OCF specific exceptions to {@link SignatureException}s.
     *
     * @return signature bytes.
     * @throws SignatureException
     *             if the hash value have wrong length for signature method adjustment is not possible.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException
     *             if the user entered a PIN which was too short.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException
     *             if the user entered a PIN which was too long.
     * @throws de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException
     *             if the operation was cancelled by the user.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException
     *             if entering PIN timeouts.
     * @throws de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException
     *             if offered signature algorithm is not supported.
     * @throws de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException
     *             if retry counter for PIN is expired.
     * @throws de.dalrefen.gov2.jca_provider.ocf.WrongPinException
     *             if PIN is wrong.
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException
     *             if entering PIN is cancelled by user.
     * @throws InvalidCardChannelException
     *             if OCF service was not initialized.
     * @throws de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException
     *             if unsupported card response code received when executing GET HASH status message.
     * @throws opencard.core.terminal.CardTerminalException
     *             if a problem reading response form terminal occurred.
     * @throws IllegalArgumentException
     *             if OCF service was not initialized.
     */
    @Override
    protected GovCS.ResultObject engineSignOCF() throws SignatureException, InvalidCardChannelException,
            PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
            NotYetInitializedException, RetryCounterExpiredException, WrongPinException,
            PinInputCancelledException, OperationCancelledException, ResponseCodeException,
            CardTerminalException, IllegalArgumentException
    {
        GovCS.ResultObject ro = null;
        try
        {
            // digest() finishes the hash over all data fed since init and resets the digest.
            byte[] digest = messageDigest.digest();
            CryptoCardService cs = privateKey.getCardService();
            // Key usage is read again from the certificate, with the same precedence as in
            // engineInitSign. If neither bit is set, ro stays null and engineSign reports that no
            // result was received.
            X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
            if (c.getKeyUsage()[1])
            {
                LOG.debug("GovCS.signHash");
                // The PIN comes from the key object. The card service gets the host-computed
                // digest, the hash name and the parameters found at init.
                ro = cs.signHash(privateKey.getOCFCertificatInfo(), digest,
                        privateKey.getPIN(), hashAlgorithm, algorithmParameters);
            }
            else if (c.getKeyUsage()[0])
            {
                LOG.debug("GovCS.authenticate");
                ro = cs.authentify(privateKey.getOCFCertificatInfo(), digest,
                        privateKey.getPIN(), hashAlgorithm, algorithmParameters);
            }
        }
        finally
        {
            // Cleared even when the card call throws, for example on a wrong PIN or a cancel. A
            // retry must start again with initSign and feed the data again. algorithmParameters is
            // not cleared.
            privateKey = null;
            messageDigest = null;
        }
        return ro;
    }
}
