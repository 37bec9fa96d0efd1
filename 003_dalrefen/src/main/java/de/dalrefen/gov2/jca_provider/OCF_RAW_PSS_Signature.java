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
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Signature Service Provider Interface (SPI) for signing data using
 * OCF cards as private key.
 */
public class OCF_RAW_PSS_Signature extends OCFSignatureSpi
{
    private static final Log LOG = LogFactory.getLog(OCF_RAW_PSS_Signature.class);

    /**
     * Implements MD5hashedWithRSAandMGF1 signature algorithm.
     */
    public static class MD5 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an MD5hashedWithRSAandMGF1 signature instance.
         */
        public MD5()
        {
            // The input to this variant is a hash the caller has already computed, not the
            // message. The buffer gets the exact MD5 output size, 16 bytes.
            super("MD5", 16);
        }
    }

    /**
     * Implements SHA1hashedWithRSAandMGF1 signature algorithm.
     */
    public static class SHA1 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an SHA1hashedWithRSAandMGF1 signature instance.
         */
        public SHA1()
        {
            // SHA-1 output is 160 bits, which is 20 bytes.
            super("SHA1", 20);
        }
    }

    /**
     * Implements SHA256hashedWithRSAandMGF1 signature algorithm.
     */
    public static class SHA256 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an SHA256hashedWithRSAandMGF1 signature instance.
         */
        public SHA256()
        {
            // 256 bits / 8 = 32 bytes.
            super("SHA256", 32);
        }
    }

    /**
     * Implements SHA224hashedWithRSAandMGF1 signature algorithm.
     */
    public static class SHA224 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an SHA224hashedWithRSAandMGF1 signature instance.
         */
        public SHA224()
        {
            // 224 bits / 8 = 28 bytes.
            super("SHA224", 28);
        }
    }

    /**
     * Implements SHA384hashedWithRSAandMGF1 signature algorithm.
     */
    public static class SHA384 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an SHA384hashedWithRSAandMGF1 signature instance.
         */
        public SHA384()
        {
            // 384 bits / 8 = 48 bytes.
            super("SHA384", 48);
        }
    }

    /**
     * Implements SHA512hashedWithRSAandMGF1 signature algorithm.
     */
    public static class SHA512 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an SHA512hashedWithRSAandMGF1 signature instance.
         */
        public SHA512()
        {
            // 512 bits / 8 = 64 bytes.
            super("SHA512", 64);
        }
    }

    /**
     * Implements RIPEMD160hashedWithRSAandMGF1 signature algorithm.
     */
    public static class RIPEMD160 extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an RIPEMD160hashedWithRSAandMGF1 signature instance.
         */
        public RIPEMD160()
        {
            // RIPEMD-160 gives 160 bits, the same 20 bytes as SHA-1.
            super("RIPEMD160", 20);
        }
    }

    /**
     * Implements WHIRLPOOLhashedWithRSAandMGF1 signature algorithm.
     */
    public static class WHIRLPOOL extends OCF_RAW_PSS_Signature
    {
        /**
         * Creates an WHIRLPOOLhashedWithRSAandMGF1 signature instance.
         */
        public WHIRLPOOL()
        {
            // WHIRLPOOL gives 512 bits, the same 64 bytes as SHA-512.
            super("WHIRLPOOL", 64);
        }
    }

    /**
     * privateKey is set by engineInitSign and cleared after each signing attempt.
     */
    private OCFPrivateKey privateKey = null;
    /**
     * hash is sized once in the constructor, and length counts the bytes written into it. After
     * each signing attempt, hash is zeroed and length is reset, so the buffer can be filled again.
     */
    private byte[] hash = null;
    private int length = 0;
    private final String hashAlgorithm;
    private final String algorithm;
    private AlgorithmParameters algorithmParameters;

    /**
     * Internal constructor for a concrete instance.
     *
     * @param _hashAlgorithm
     *            the hash algorithm.
     * @param _hashSizeInBytes
     *            the exact size of the hash value in bytes.
     */
    protected OCF_RAW_PSS_Signature(final String _hashAlgorithm, final int _hashSizeInBytes)
    {
        hashAlgorithm = _hashAlgorithm;
        hash = new byte[_hashSizeInBytes];
        // For example, "SHA256" gives "SHA256hashedWithRSAandMGF1", which is used for the
        // parameter lookup.
        algorithm = _hashAlgorithm + "hashedWith" + "RSAandMGF1";
    }

    /**
     * Implements setting parameters.
     *
     * @param param
     *            the parameter name.
     * @param value
     *            the parameter value.
     * @throws UnsupportedOperationException
     *             always.
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // Unlike OCF_PSS_Signature, which ignores this call, this class throws.
        throw new UnsupportedOperationException("Method engineSetParameter() not yet implemented.");
    }

    /**
     * Implements getting parameters.
     *
     * @param param
     *            the parameter name.
     * @throws UnsupportedOperationException
     *             always.
     */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        // Unchecked, so Signature.getParameter callers get this instead of
        // InvalidParameterException.
        throw new UnsupportedOperationException("Method engineGetParameter() not yet implemented.");
    }

    /**
     * Implements initialization of the signature service provider interface using private key.
     *
     * @param _privateKey
     *            OCF private key.
     * @throws InvalidKeyException
     *             if the key is not an OCF private key, has no suitable key usage or
     *             initialization of parameters fails.
     */
    @Override
    protected void engineInitSign(PrivateKey _privateKey) throws InvalidKeyException
    {
        // Only card-backed keys are accepted, because signing is handed to the key's card service.
        if (!(_privateKey instanceof OCFPrivateKey))
            throw new InvalidKeyException("must be an OCF private key");
        privateKey = (OCFPrivateKey) _privateKey;
        X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
        if (c == null)
            throw new InvalidKeyException("no certificate available");
        // A certificate without a key usage extension gives null here and is rejected.
        if (c.getKeyUsage() == null)
            throw new InvalidKeyException("no key usage available");
        // Index 0 is digitalSignature and index 1 is nonRepudiation. No digest is created here
        // because the caller supplies the hash.
        if (c.getKeyUsage()[0] || c.getKeyUsage()[1])
        {
            try{
                // nonRepudiation takes precedence over digitalSignature, the same order
                // engineSignOCF uses to choose signHash or authentify.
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
                // A null result is not an error and is passed on to the card as it is.
                LOG.debug("algorithm parameters found: " + ((algorithmParameters != null)));
            }
            catch (InvalidParameterSpecException e)
            {
                // Every parameter lookup failure becomes InvalidKeyException, as initSign
                // declares.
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
     * Updates data to sign from a data byte update.
     *
     * @param b
     *            the byte to sign.
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException
    {
        // The buffer never grows. For a SHA1 instance, 20 bytes are accepted and the 21st throws.
        // Bytes accepted before the failure stay in the buffer.
        if (length == hash.length)
            throw new SignatureException(hashAlgorithm + " hash value can't exceed " + hash.length
                    + " bytes");
        // Post-increment: the byte is stored at the current count, then the count goes up.
        hash[length++] = b;
    }

    /**
     * Updates data to sign from a byte buffer.
     *
     * @param bytes
     *            the single bytes to sign.
     * @param offset
     *            the starting point for data in the bytes byte array.
     * @param _length
     *            the number of bytes to use.
     */
    @Override
    protected void engineUpdate(byte[] bytes, int offset, int _length) throws SignatureException
    {
        // Bytes are copied one at a time, so an overlong array is partly copied before the
        // exception. An offset or length outside the array gives ArrayIndexOutOfBoundsException.
        for (int i = 0; i < _length; i++)
            engineUpdate(bytes[offset + i]);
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
        // The length must match exactly. A SHA256 instance given 31 bytes fails here, before the
        // card service is called.
        if (length != hash.length)
            throw new SignatureException(hashAlgorithm + " hash value have to be " + hash.length
                    + " bytes long");
        CryptoCardService cs = privateKey.getCardService();
        GovCS.ResultObject ro = null;
        // Key usage is read again from the certificate at sign time. If neither bit is set, ro
        // stays null and engineSign reports that no result was received.
        X509Certificate c = privateKey.getOCFCertificatInfo().getX509Certificate();
        try{
            if (c.getKeyUsage()[1])
            {
                LOG.debug("GovCS.signHash");
                // The raw hash buffer is sent as it is; no hashing happens on the host.
                ro = cs.signHash(privateKey.getOCFCertificatInfo(), hash, privateKey.getPIN(),
                        hashAlgorithm, algorithmParameters);
            }
            else if (c.getKeyUsage()[0])
            {
                LOG.debug("GovCS.authenticate");
                ro = cs.authentify(privateKey.getOCFCertificatInfo(), hash, privateKey.getPIN(),
                        hashAlgorithm, algorithmParameters);
            }
        }
        finally{
            // Cleared even when the card call throws, so a failed attempt cannot be retried on
            // this instance without initSign, and the hash buffer is emptied.
            privateKey = null;
            java.util.Arrays.fill(hash, (byte) 0);
            length = 0;
        }
        return ro;
    }

    /**
     * Returns the algorithm parameters.
     *
     * @return algorithm parameters.
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        // Null before engineInitSign or when no parameters were found. Kept after signing.
        return algorithmParameters;
    }
}
