package de.dalrefen.gov2.jca_provider.ocf.channel.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.ObjectUtil;
import de.dalrefen.common.StringUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Utility class for cipher functions. Provides cipher methods for DES, 3DES
 * and AES on a higher level mapping to basic cipher methods. See
 * <tt>Cipher</tt> class.<br>
 */

public final class CipherUtil {

    /**
     * A private constructor stops instantiation, so every member is used statically.
     */
    private CipherUtil() {
        super();
    }

    /**
     * Algorithm for 3DES keys - "DESede".
     */
    public static final String ALGORITHM_3DES = "DESede";

    /**
     * Algorithm for DES keys - "DES".
     */
    public static final String ALGORITHM_DES = "DES";

    /**
     * Algorithm for AES keys - "AES".
     */
    public static final String ALGORITHM_AES = "AES";

    /**
     * Length of DES key in bytes = 8.
     */
    public static final int DES_KEY_LENGTH = 8;

    /**
     * Length of DES initialization vector = 8 bytes.
     */
    public static final int DES_IV_LENGTH = 8;

    /**
     * Length of 3DES initialization vector = 8 bytes.
     */
    public static final int TRIPLE_DES_IV_LENGTH = 8;

    /**
     * Length of AES initialization vector = 16 bytes.
     */
    public static final int AES_IV_LENGTH = 16;

    /**
     * Minimum length of AES CMac MAC = 1 bytes.
     */
    public static final int AES_CMAC_MINIMUM_LENGTH = 1;

    /**
     * Maximum length of AES CMac MAC = 16 bytes.
     */
    public static final int AES_CMAC_MAXIMUM_LENGTH = 16;

    /**
     * Short length of 3 DES keys in bytes = 16. 3DES short key: key A used
     * also as key C.
     */
    public static final int TRIPLE_DES_KEY_LENGTH_SHORT = DES_KEY_LENGTH * 2;

    /**
     * Default length of 3 DES keys in bytes = 24. 3DES has 3 8 byte keys.
     */
    public static final int TRIPLE_DES_KEY_LENGTH_DEFAULT = DES_KEY_LENGTH * 3;

    /**
     * Default begin index for 3DES key A = 0.
     */
    public static final int BEGININDEX_DES_KEY_A = 0;

    /**
     * Default end index for 3DES key A = 8.
     */
    public static final int ENDINDEX_DES_KEY_A = DES_KEY_LENGTH + BEGININDEX_DES_KEY_A;

    /**
     * Default begin index for 3DES key B = 8 (see End index for 3DES key A
     * constant value).
     */
    public static final int BEGININDEX_DES_KEY_B = 8;

    /**
     * Default end index for 3DES key B = 16.
     */
    public static final int ENDINDEX_DES_KEY_B = DES_KEY_LENGTH + BEGININDEX_DES_KEY_B;

    /**
     * Default begin index for 3DES key C = 16 (see End index for 3DES key B
     * constant value).
     */
    public static final int BEGININDEX_DES_KEY_C = 16;

    /**
     * Default end index for 3DES key C = 24.
     */
    public static final int ENDINDEX_DES_KEY_C = DES_KEY_LENGTH + BEGININDEX_DES_KEY_C;

    /**
     * Index of 3 DES key Array for key a.
     */
    public static final int IDX_DES_KEY_A = 0;

    /**
     * Index of 3 DES key Array for key b.
     */
    public static final int IDX_DES_KEY_B = 1;

    /**
     * Index of 3 DES key Array for key c.
     */
    public static final int IDX_DES_KEY_C = 2;

    /**
     * Provides 3 DES keys for the given <i>DESede</i> key bytes as <i>DES</i>
     * keys using indexes <tt>IDX_DES_KEY_A</tt>, <tt>IDX_DES_KEY_B</tt> and
     * <tt>IDX_DES_KEY_C</tt>. If 16 bytes are supplied key A is used also as
     * key C.<br>
     * 
     * @param tripleDESKeyBytes
     *            key as 24 byte key data, 16 byte when key A used also as key
     *            C.
     * @return array with 3 DES objects of type <tt>SecretKey</tt>.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public static SecretKey[] getDESKeys(final byte[] tripleDESKeyBytes) throws IllegalArgumentException {

        // A 16-byte input is first widened to A|B|A. In that case the returned key C equals key A.
        final SecretKey des3key = get3DESKey(tripleDESKeyBytes);
        return getDESKeys(des3key);
    }

    /**
     * These are the key lengths in bytes that checkCipherKey accepts for DES operations. The lists
     * are unmodifiable, so callers cannot widen them.
     */
    private static final List<Integer> KEY_SIZES_LIST_DES = Collections.unmodifiableList(Arrays.asList(new Integer[] { DES_KEY_LENGTH }));

    /**
     * Only the 24-byte DESede form is accepted here. A 16-byte key must go through get3DESKey
     * first.
     */
    private static final List<Integer> KEY_SIZES_LIST_3DES = Collections.unmodifiableList(Arrays.asList(new Integer[] { TRIPLE_DES_KEY_LENGTH_DEFAULT }));

    /**
     * AES accepts 16, 24 or 32 bytes, which is AES-128, AES-192 or AES-256.
     */
    private static final List<Integer> KEY_SIZES_LIST_AES = Collections.unmodifiableList(Arrays.asList(new Integer[] { 16, 24, 32 }));

    /**
     * Transformation separator = '/' as known from Java security API for
     * transformation strings, e.g. AES/CBC/NoPadding or DESede/CBC/NoPadding.
     */
    public static final String TRANSFORMATION_SEPARATOR = "/";

    /**
     * Signature Transformation separator = 'with' known from Java security API
     * for transformation algorithm string e.g. SHA1withRSA.
     */
    public static final String SIGNATURE_TRANSFORMATION_SEPARATOR = "with";

    /**
     * Index of algorithm name in transformation.
     */
    public static final int IDX_TRANSFORMATION_ALGORITHM_NAME = 0;

    /**
     * Index of hash algorithm name in signature transformation.
     */
    public static final int IDX_SIGNATURE_TRANSFORMATION_HASH_ALGORITHM_NAME = 0;

    /**
     * Index of crypto algorithm name in signature transformation.
     */
    public static final int IDX_SIGNATURE_TRANSFORMATION_CRYPTO_ALGORITHM_NAME = 1;

    /**
     * Index of block mode in transformation e.g. CBC or ECB.
     */
    public static final int IDX_TRANSFORMATION_BLOCKMODE = 1;

    /**
     * Index of padding in transformation e.g. NoPadding.
     */
    public static final int IDX_TRANSFORMATION_PADDING = 2;

    /**
     * Transformation part for block mode CBC, e.g. DES/{blockmode CBC}/{padding
     * NoPadding}.
     */
    public static final String BLOCK_MODE_CBC = "CBC";

    /**
     * Transformation part for block mode ECB, no initialization vector
     * required.
     */
    public static final String BLOCK_MODE_ECB = "ECB";

    /**
     * Transformation part for padding NoPadding, e.g. DES/{blockmode
     * CBC}/{padding NoPadding}.
     */
    public static final String PADDING_NO_PADDING = "NoPadding";

    /**
     * Default initialization vector for DES and 3DES zero bytes.
     */
    public static final IvParameterSpec DEFAULT_DES_IV;

    /**
     * Default initialization vector for AES zero bytes.
     */
    public static final IvParameterSpec DEFAULT_AES_IV;

    /**
     * Retail MAC algorithm known from secure messaging DES/CBC/NoPadding, see
     * <tt>retailMAC(final byte[] bytes, final SecretKey keyA, final SecretKey keyB, final IvParameterSpec iv, final MacPadding padding)</tt>.
     */
    public static final String RETAIL_MAC_ALGORITHM = ALGORITHM_DES + TRANSFORMATION_SEPARATOR + BLOCK_MODE_CBC + TRANSFORMATION_SEPARATOR
            + PADDING_NO_PADDING;

    static {

        // The all-zero IVs are shared and static. retailMAC passes DEFAULT_DES_IV with single
        // 8-byte blocks, so each of its DES CBC calls acts as plain DES on that one block.
        byte[] tmpIVBytes = new byte[DES_IV_LENGTH];
        Arrays.fill(tmpIVBytes, (byte) 0x00);

        DEFAULT_DES_IV = new IvParameterSpec(tmpIVBytes);

        // This is a new array, so the DES and AES IVs never share backing bytes.
        tmpIVBytes = new byte[AES_IV_LENGTH];
        Arrays.fill(tmpIVBytes, (byte) 0x00);

        DEFAULT_AES_IV = new IvParameterSpec(tmpIVBytes);
    }

    /**
     * Provides 3 DES keys for <i>key</i> of type <i>DESede</i> as <i>DES</i>
     * keys using indexes <tt>IDX_DES_KEY_A</tt>, <tt>IDX_DES_KEY_B</tt> and
     * <tt>IDX_DES_KEY_C</tt>.<br>
     * 
     * @param tripleDESKey
     *            key to convert.
     * @return array with 3 DES objects of type <tt>SecretKey</tt>.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public static SecretKey[] getDESKeys(final SecretKey tripleDESKey) throws IllegalArgumentException {

        // Only a DESede key is split. A DES or AES key is rejected before getEncoded is read.
        AssertUtil.notNull(tripleDESKey, "key");
        if (!ALGORITHM_3DES.equals(tripleDESKey.getAlgorithm())) {

            throw new IllegalArgumentException("only DES3 key permitted");
        }
        final SecretKey[] result = new SecretKey[3];

        // The encoded key is expected to hold 24 bytes, laid out as A at 0..8, B at 8..16 and C at
        // 16..24.
        final byte[] bytes = tripleDESKey.getEncoded();

        // Each 8-byte slice becomes a separate DES key through the DES SecretKeyFactory, so each
        // slice is checked on its own.
        result[IDX_DES_KEY_A] = getSecretKey(ALGORITHM_DES, ByteUtil.subbytes(bytes, BEGININDEX_DES_KEY_A, ENDINDEX_DES_KEY_A));
        result[IDX_DES_KEY_B] = getSecretKey(ALGORITHM_DES, ByteUtil.subbytes(bytes, BEGININDEX_DES_KEY_B, ENDINDEX_DES_KEY_B));
        result[IDX_DES_KEY_C] = getSecretKey(ALGORITHM_DES, ByteUtil.subbytes(bytes, BEGININDEX_DES_KEY_C, ENDINDEX_DES_KEY_C));

        return result;
    }

    /**
     * Based on <tt>getSecretKey(final String algorithm, final byte[] bytes)</tt>
     * implementation. A 16 byte key is extended by key A to 24 bytes.<br>
     * 
     * @param bytes
     *            array with byte data for creation of 24 byte DESede key.
     * @return key of algorithm <tt>ALGORITHM_3DES</tt>.
     * @see <tt>getSecretKey(final String algorithm, final byte[] bytes)</tt>
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public final static SecretKey get3DESKey(byte[] bytes) throws IllegalArgumentException {

        // A null or empty array fails here, before the length checks can report it.
        AssertUtil.notNullOrEmpty(bytes, "bytes of key");
        // A 16-byte key A|B is extended with its first 8 bytes to A|B|A. For example, 16 bytes
        // plus 8 gives 24.
        if (bytes.length == TRIPLE_DES_KEY_LENGTH_SHORT) {

            bytes = ByteUtil.combine(bytes, ByteUtil.subbytes(bytes, BEGININDEX_DES_KEY_A, ENDINDEX_DES_KEY_A));
        }
        // After the extension, 24 bytes is the only length that passes. For example, 8, 20 or 32
        // bytes are rejected.
        if (bytes.length < TRIPLE_DES_KEY_LENGTH_DEFAULT) {

            throw new IllegalArgumentException("not enough bytes for key available");
        }
        if (bytes.length > TRIPLE_DES_KEY_LENGTH_DEFAULT) {

            throw new IllegalArgumentException("too much bytes for key available");
        }
        // The 24 bytes go through the DESede factory, so the returned key may differ from the
        // input bytes in encoding but not in length.
        return getSecretKey(ALGORITHM_3DES, bytes);
    }

    /**
     * Converts byte array to secret key of the given algorithm, e.g.
     * ALGORITHM_DES, ALGORITHM_3DES or ALGORITHM_AES. Keys other than AES are
     * translated by the <tt>SecretKeyFactory</tt> of the algorithm.
     * 
     * @param algorithm algorithm of key.
     * @param bytes     key data.
     * @return key as <tt>SecretKey</tt> instance.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public final static SecretKey getSecretKey(final String algorithm, final byte[] bytes) throws IllegalArgumentException {

        AssertUtil.notNullOrEmpty(algorithm, "key algorithm");
        AssertUtil.notNullOrEmpty(bytes, "bytes of key");
        // SecretKeySpec only wraps the bytes. Any real validation for non-AES keys comes from the
        // factory below.
        final SecretKeySpec sks = new SecretKeySpec(bytes, algorithm);
        try {

            // AES keys skip the factory, so their length is checked only later by checkCipherKey,
            // against 16, 24 or 32.
            if (ALGORITHM_AES.equals(algorithm)) {
                // AES keys are returned without factory translation
                return sks;
            }
            // The default provider order is used here, not "BC", unlike getCipher.
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);

            final SecretKey result = skf.translateKey(sks);

            // A translated key whose encoding length differs from the input is rejected. This
            // keeps the key the caller passed in matching the key that is used.
            if (result.getEncoded().length != bytes.length) {
                throw new IllegalArgumentException("too much bytes provided");
            }
            return result;

        } catch (final InvalidKeyException e) {
            // Checked key exceptions are turned into IllegalArgumentException, so callers handle a
            // single unchecked type.
            throw new IllegalArgumentException("illegal secret key: " + e.getMessage(), e);
        } catch (final java.security.NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("algorithm not supported: " + algorithm, e);
        }
    }

    /**
     * Creates cipher object for cipher operations, explicitly generates an
     * object of type <tt>IvParameterSpec</tt> before calling
     * <tt>getCipher(final String algorithm, final SecretKey key, final int
     * mode, final IvParameterSpec iv, final String provider)</tt>. The
     * initialization vector bytes must not be empty.
     * 
     * @param algorithm algorithm or transformation e.g. AES/CBC/NoPadding.
     * @param key       key for cryprographic operations.
     * @param mode      mode is either <i>ENCRYPT_MODE</i>, <i>WRAP_MODE</i> for
     *                  encryption and <i>DECRYPT_MODE</i>, <i>UNWRAP_MODE</i>
     *                  for decryption.
     * @param iv        initialization vector bytes.
     * @param provider  name of cryptographic provider selected.
     * @return cipher object.
     * @see <tt>getCipher(final String algorithm, final SecretKey key, final int mode, final IvParameterSpec iv, final String provider)</tt>
     * @see <i>Cipher</i>
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public final static Cipher getCipher(final String algorithm, final SecretKey key, final int mode, final byte[] iv, final String provider) throws IllegalArgumentException {

        // An empty array is rejected here. A null or empty IV is never wrapped into an
        // IvParameterSpec.
        AssertUtil.notNullOrEmpty(iv, "array with bytes of initialization vector");
        return getCipher(algorithm, key, mode, new IvParameterSpec(iv), provider);
    }

    /**
     * Creates cipher object for cipher operations from cipher transformation,
     * key of type <tt>SecretKey</tt>, mode to select function (cipher,
     * decipher, wrap, unwrap), initialization vector and provider to
     * explicitly use or null for the BC provider.
     * 
     * @param algorithm  algorithm e.g. AES/CBC/NoPadding.
     * @param key        key for cryprographic operations.
     * @param mode       mode is either <i>ENCRYPT_MODE</i>, <i>WRAP_MODE</i> for
     *                   encryption and <i>DECRYPT_MODE</i>, <i>UNWRAP_MODE</i>
     *                   for decryption.
     * @param iv         initialization vector used for cryptographic operations
     *                   of type CBC or for ECB null allowed.
     * @param provider   name of cryptographic provider selected or null.
     * @return cipher object.
     * @see <tt>ALGORITHM_AES</tt>
     * @see <i>Cipher</i>
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    public final static Cipher getCipher(final String algorithm, final SecretKey key, final int mode, final IvParameterSpec iv, final String provider)
            throws IllegalArgumentException {

        AssertUtil.notNullOrEmpty(algorithm, "algorithm");
        AssertUtil.notNull(key, "key");
        // The parts array always has 3 entries, and missing or empty parts are null.
        final String[] transformationParts = getTransformationParts(algorithm);

        // The IV is required by default. Only an explicit ECB block mode clears this, so a bare
        // "AES" with no block mode still needs an IV.
        boolean ivRequired = true;

        // Index 1 always exists in the 3-entry array. Its value is null when the transformation
        // has no block mode.
        if (transformationParts.length >= CipherUtil.IDX_TRANSFORMATION_BLOCKMODE) {

            // block mode ECB needs no initialization vector
            if (CipherUtil.BLOCK_MODE_ECB.equals(transformationParts[CipherUtil.IDX_TRANSFORMATION_BLOCKMODE])) {

                ivRequired = false;
            }
        }
        // For ECB, iv may be null and is passed through to Cipher.init unchanged.
        if (ivRequired) {

            AssertUtil.notNull(iv, "Initialization Vector");
            AssertUtil.notNullOrEmpty(iv.getIV(), "Initialiation Vector Bytes");
        }

        // The IV length is checked against the algorithm named in the transformation. Algorithms
        // other than DES, AES and DESede get no IV length check.
        final String keyAlgorithm = transformationParts[CipherUtil.IDX_TRANSFORMATION_ALGORITHM_NAME];
        if (ALGORITHM_DES.equals(keyAlgorithm)) {

            // DES and DESede both need an 8-byte IV, and AES needs 16 bytes.
            if (ivRequired && iv.getIV().length != CipherUtil.DES_IV_LENGTH) {

                throw new IllegalArgumentException("key and initialization vector length does not match");
            }
        } else if (ALGORITHM_AES.equals(keyAlgorithm)) {

            if (ivRequired && iv.getIV().length != AES_IV_LENGTH) {

                throw new IllegalArgumentException("initialization vector length does not match AES expected length: " + AES_IV_LENGTH);
            }
        } else if (CipherUtil.ALGORITHM_3DES.equals(keyAlgorithm)) {

            if (ivRequired && iv.getIV().length != CipherUtil.TRIPLE_DES_IV_LENGTH) {

                throw new IllegalArgumentException("initialization vector length does not match 3DES expected length: " + CipherUtil.TRIPLE_DES_IV_LENGTH);
            }
        }

        // WRAP_MODE and UNWRAP_MODE are accepted here. The cipherDES, cipher3DES and cipherAES
        // helpers narrow this to encrypt and decrypt only.
        if (!(mode == Cipher.ENCRYPT_MODE || mode == Cipher.DECRYPT_MODE || mode == Cipher.WRAP_MODE || mode == Cipher.UNWRAP_MODE)) {

            throw new IllegalArgumentException("illegal mode: " + mode + ", " + "Cipher.ENCRYPT_MODE, Cipher." + "DECRYPT_MODE, Cipher.WRAP_MODE or Cipher."
                    + "UNWRAP_MODE only permitted");

        }

        // The transformation must begin with the key's algorithm name. For example, an "AES" key
        // fits "AES/CBC/NoPadding".
        if (!algorithm.startsWith(key.getAlgorithm())) {

            throw new IllegalArgumentException("algorithm and algorithm of key does not match: " + algorithm + ", " + key.getAlgorithm());
        }

        Cipher c = null;
        try {

            // A null provider means the "BC" provider. It must already be registered, otherwise
            // the NoSuchProviderException below becomes an IllegalArgumentException.
            if (provider == null) {

                c = Cipher.getInstance(algorithm, "BC");
            } else {

                c = Cipher.getInstance(algorithm, provider);
            }

        } catch (final NoSuchProviderException e) {
            throw new IllegalArgumentException("no provider available: " + provider, e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("no algorithm available: " + algorithm, e);
        } catch (final NoSuchPaddingException e) {
            throw new IllegalArgumentException("illegal padding: " + algorithm, e);
        }

        try {
            // The cipher is returned already initialised, so callers can call doFinal directly.
            c.init(mode, key, iv);

        } catch (InvalidKeyException e) {

            throw new IllegalArgumentException("invalid key: " + key + ", message: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {

            throw new IllegalArgumentException("invalid algorithm parameters: " + iv + ", message: " + e.getMessage(), e);
        }
        return c;
    }

    /**
     * Operates like cipherDES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for encryption - mode is <tt>Cipher.ENCRYPT_MODE</tt>.
     * 
     * @see <i>cipherDES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       encryption key.
     * @param iv        optional initialization vector.
     * @param data      data to encrypt of length multiple of block size 8 bytes.
     * @param provider  provider string or null.
     * @return byte array of encrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] encipherDES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipherDES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
    }

    /**
     * Operates like cipherDES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for decryption - mode is <tt>Cipher.DECRYPT_MODE</tt>.
     * 
     * @see <i>cipherDES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       encryption key.
     * @param iv        optional initialization vector.
     * @param data      data to decrypt of length multiple of block size 8 bytes.
     * @param provider  provider string or null.
     * @return byte array of decrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] decipherDES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipherDES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
    }

    /**
     * Cipher with DES key (<i>DES</i> algorithm type).<br>
     * 
     * @param algorithm cipher algorithm or transformation - e.g.
     *                  DES/CBC/NoPadding.
     * @param key       DES key.
     * @param mode      mode to select encryption or decryption.
     * @param iv        initialization vector or null in case of ECB mode.
     * @param data      data to act upon.
     * @param provider  provider for cryptographic operations.
     * @return processed data.
     * @throws IllegalArgumentException
     *             when invalid data was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] cipherDES(final String algorithm, final SecretKey key, final int mode, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        // The checks run from cheapest to most expensive: key type and size, then mode, then data
        // length, and only then is the Cipher created.
        CipherUtil.checkCipherKey(key, ALGORITHM_DES, KEY_SIZES_LIST_DES);

        checkCipherMode(mode);

        // DES data must be a non-empty multiple of 8 bytes. For example, 16 bytes passes and 12
        // fails. With NoPadding, the cipher would reject other lengths anyway.
        checkCipherData(data, ALGORITHM_DES, DES_KEY_LENGTH);

        final Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

        // doFinal returns a new array. The input data is not changed.
        return cipher.doFinal(data);
    }

    /**
     * Cipher check on key: the key algorithm must match <i>algorithm</i> and,
     * if a list is given, the key length must be one of the permitted sizes.
     * 
     * @param key        key to be checked.
     * @param algorithm  name of cipher algorithm as defined in
     *                   <i>ALGORITHM_...</i> constants.
     * @param keySizeList List containing permitted keySizes of the key.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    private final static void checkCipherKey(final SecretKey key, final String algorithm, final List<Integer> keySizeList) throws IllegalArgumentException {

        AssertUtil.notNull(key, "key");
        // The key algorithm must match exactly, so a DES key is rejected where DESede is required.
        if (!algorithm.equals(key.getAlgorithm())) {

            throw new IllegalArgumentException("illegal algorithm, key for " + algorithm + " permitted only");
        }

        // A null list skips the size check. The size is the length of the encoded key in bytes.
        if ((keySizeList != null) && (!keySizeList.contains(key.getEncoded().length))) {

            throw new IllegalArgumentException("illegal size of, key of size " + keySizeList + " permitted only");
        }
    }

    /**
     * Mode check for symmetric ciphers supporting modes ENCRYPT_MODE and
     * DECRYPT_MODE only.
     * 
     * @param mode mode to be checked.
     * @throws IllegalArgumentException
     *             when invalid key mode was provided.
     */
    private final static void checkCipherMode(final int mode) {

        // Only encrypt and decrypt are allowed. The wrap modes that getCipher would accept are
        // refused here.
        if (!(mode == Cipher.ENCRYPT_MODE || mode == Cipher.DECRYPT_MODE)) {

            throw new IllegalArgumentException("illegal mode: " + mode + ", Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE only permitted");

        }
    }

    /**
     * Check for cipher data, the length of the data bytes provided need to be
     * multiple of the block length <i>blockLength</i>.
     * 
     * @param data      data with bytes of length multiple of blockLength.
     * @param algorithm name of cipher algorithm used in the error message.
     * @param blockLength length of one cipher block in bytes.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     */
    private static void checkCipherData(final byte[] data, final String algorithm, final int blockLength) throws IllegalArgumentException {

        // Null or empty data is rejected, so an empty input never reaches doFinal.
        AssertUtil.notNullOrEmpty(data, "data");
        // The length must divide evenly by the given length. For example, 24 bytes with length 8
        // passes, and 20 fails.
        if (data.length % blockLength != 0) {

            throw new IllegalArgumentException("only padded data to multiple of " + algorithm + " key size " + blockLength + " permitted, length of data: "
                    + data.length);
        }
    }

    /**
     * Returns transformation parts of transformation string, so this string is
     * split into parts defined by separator
     * <tt>CipherUtil.TRANSFORMATION_SEPARATOR</tt>. It returns a
     * <tt>String</tt> array of length 3, index 0 = algorithm (AES or DES...),
     * index 1 blockmode (CBC or ECB or other) and index 2 padding (e.g.
     * NoPadding).
     * 
     * @param transformation cipher transformation string.
     * @return string array with 3 elements where all elements not set or empty
     *         are null.
     * @throws IllegalArgumentException
     *             when invalid transformation was provided.
     */
    public static final String[] getTransformationParts(final String transformation) throws IllegalArgumentException {

        AssertUtil.notNullOrEmpty(transformation, "transformation");
        // String.split drops trailing empty strings. For example, "AES/CBC/" gives 2 parts, and
        // "AES//NoPadding" gives "AES", "" and "NoPadding".
        final String[] parts = transformation.split(TRANSFORMATION_SEPARATOR);
        final String[] result = new String[3];
        // Up to 3 parts are copied. Unfilled entries stay null, so "AES" gives {"AES", null,
        // null}.
        if (parts.length <= 3) {

            System.arraycopy(parts, 0, result, 0, parts.length);
        } else {

            throw new IllegalArgumentException("transformation contains more parts as expected, maximum of parts is" + result.length);
        }
        for (int i = 0; i < result.length; i++) {

            // Empty parts are normalised to null, so callers only need to test for null.
            if (StringUtil.isNullOrEmpty(result[i])) {

                result[i] = null;
            }
        }
        return result;
    }

    /**
     * Returns transformation parts of signature transformation string, so this
     * string is split into parts defined by separator
     * <tt>CipherUtil.SIGNATURE_TRANSFORMATION_SEPARATOR</tt>, e.g.
     * SHA256withRSA. Index 0 = hash algorithm, index 1 = crypto algorithm.
     * 
     * @param signatureTransformation signature transformation string.
     * @return string array with exactly 2 elements.
     * @throws IllegalArgumentException
     *             when invalid transformation was provided.
     */
    public static final String[] getSignatureTransformationParts(final String signatureTransformation) throws IllegalArgumentException {

        AssertUtil.notNullOrEmpty(signatureTransformation, "signatureTransformation");
        // The string is split on the literal "with". For example, "SHA256withRSA" gives {"SHA256",
        // "RSA"}.
        final String[] parts = signatureTransformation.split(SIGNATURE_TRANSFORMATION_SEPARATOR);
        final String[] result = new String[2];
        // Exactly two parts are required. A string with no "with", or with more than one, is
        // rejected.
        if (parts.length == result.length) {

            System.arraycopy(parts, 0, result, 0, parts.length);
        } else {

            throw new IllegalArgumentException("signature transformation does not consist out of " + result.length);
        }
        return result;
    }

    /**
     * Operates like cipher3DES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for encryption - mode is <tt>Cipher.ENCRYPT_MODE</tt>.
     * 
     * @see <i>cipher3DES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       encryption 3 DES key.
     * @param iv        optional initialization vector.
     * @param data      data to encrypt of length multiple of block size 8 bytes.
     * @param provider  provider string or null.
     * @return byte array of encrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] encipher3DES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipher3DES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
    }

    /**
     * Operates like cipher3DES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for decryption - mode is <tt>Cipher.DECRYPT_MODE</tt>.
     * 
     * @see <i>cipher3DES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       3 DES encryption key.
     * @param iv        optional initialization vector.
     * @param data      encrypted 3 DES data to decrypt of length multiple of
     *                  block size 8 bytes.
     * @param provider  provider string or null.
     * @return byte array of decrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] decipher3DES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipher3DES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
    }

    /**
     * Operates like cipherAES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for encryption - mode is <tt>Cipher.ENCRYPT_MODE</tt>.
     * 
     * @see <i>cipherAES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       encryption key.
     * @param iv        optional initialization vector.
     * @param data      data to encrypt of length multiple of block size 16 bytes.
     * @param provider  provider string or null.
     * @return byte array of encrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] encipherAES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipherAES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
    }

    /**
     * Operates like cipherAES(final String algorithm, final SecretKey key,
     * final int mode, final IvParameterSpec iv, final byte[] data, final String
     * provider), but for decryption - mode is <tt>Cipher.DECRYPT_MODE</tt>.<br>
     * 
     * @see <i>cipherAES(final String algorithm, final SecretKey key, final int
     *      mode, final IvParameterSpec iv, final byte[] data, final String
     *      provider)</i>
     * @param algorithm cipher algorithm or transformation.
     * @param key       encryption key.
     * @param iv        optional initialization vector.
     * @param data      data to decrypt of length multiple of block size 16 bytes.
     * @param provider  provider string or null.
     * @return byte array of decrypted data.
     * @throws IllegalArgumentException
     *             when invalid key was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes.
     */
    public final static byte[] decipherAES(final String algorithm, final SecretKey key, final IvParameterSpec iv, final byte[] data, final String provider)
            throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        return cipherAES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
    }

    /**
     * Cipher with 3DES key (<i>DESede</i> algorithm type). Use
     * <tt>get3DESKey</tt> methods for converting the key.
     * 
     * @param algorithm cipher algorithm or transformation - e.g.
     *                  DESede/CBC/NoPadding.
     * @param key       triple DES key.
     * @param mode      mode to select encryption or decryption.
     * @param iv        initialization vector or null in case of ECB mode.
     * @param data      data to act upon.
     * @param provider  provider for cryptographic operations.
     * @return processed data.
     * @throws IllegalArgumentException
     *             when invalid data was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes.
     */
    public final static byte[] cipher3DES(final String algorithm, final SecretKey key, final int mode, final IvParameterSpec iv, final byte[] data,
            final String provider) throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        CipherUtil.checkCipherKey(key, ALGORITHM_3DES, KEY_SIZES_LIST_3DES);

        checkCipherMode(mode);

        // 3DES data must be a multiple of the 8-byte DES block size, not of the 24-byte key
        // length.
        checkCipherData(data, algorithm, DES_KEY_LENGTH);

        final Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

        return cipher.doFinal(data);
    }

    /**
     * Cipher with AES key (<i>AES</i> algorithm type) of length 16, 24 or 32
     * bytes.
     * 
     * @param algorithm cipher algorithm or transformation - e.g.
     *                  AES/CBC/NoPadding.
     * @param key       AES specific key.
     * @param mode      mode to select encryption or decryption.
     * @param iv        initialization vector or null in case of ECB mode.
     * @param data      data to act upon, length multiple of block size 16 bytes.
     * @param provider  provider for cryptographic operations.
     * @return processed data.
     * @throws IllegalArgumentException
     *             when invalid data was provided.
     * @throws IllegalBlockSizeException
     *             if this <tt>Cipher</tt> is a block cipher, no padding has
     *             been requested (only in encryption mode), and the total
     *             input length of the data processed by this cipher is not a
     *             multiple of block size; or if this encryption algorithm is
     *             unable to process the input data provided.
     * @throws BadPaddingException
     *             if this <tt>Cipher</tt> is in decryption mode, and (un)padding
     *             has been requested, but the decrypted data is not bounded by
     *             the appropriate padding bytes
     */
    public final static byte[] cipherAES(final String algorithm, final SecretKey key, final int mode, final IvParameterSpec iv, final byte[] data,
            final String provider) throws IllegalArgumentException, IllegalBlockSizeException, BadPaddingException {

        // The AES key must be 16, 24 or 32 bytes.
        CipherUtil.checkCipherKey(key, ALGORITHM_AES, KEY_SIZES_LIST_AES);

        checkCipherMode(mode);

        // AES data length is checked against the 16-byte AES block size, whatever the key length.
        // For example, 48 bytes of data passes and 40 fails.
        checkCipherData(data, ALGORITHM_AES, AES_IV_LENGTH);

        final Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

        return cipher.doFinal(data);
    }

    /**
     * Returns asymmetric key pair.
     * 
     * @param algorithm algorithm for generation in {@link KeyPairGenerator}.
     * @param keysize   key size in {@link KeyPairGenerator}.
     * @param provider  provider to create {@link KeyPairGenerator} with or null.
     * @return {@link KeyPair} object.
     * @throws IllegalArgumentException
     *             wraps other exceptions occurred in case of invalid arguments.
     */
    public final static KeyPair getKeyPair(final String algorithm, final int keysize, final String provider) throws IllegalArgumentException {

        try {

            KeyPairGenerator keyPairGenerator = null;
            // A null provider uses the default provider order here, not "BC" as getCipher does.
            if (provider == null) {

                keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
            } else {

                keyPairGenerator = KeyPairGenerator.getInstance(algorithm, provider);
            }
            // Only the key size is set, so the generator uses its default source of randomness.
            keyPairGenerator.initialize(keysize);
            return keyPairGenerator.generateKeyPair();

        } catch (final NoSuchProviderException e) {
            throw new IllegalArgumentException("no provider available: " + provider, e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("no algorithm available: " + algorithm, e);
        }
    }

    /**
     * Retail MAC with a 3DES key, split into DES keys a and b by
     * <tt>getDESKeys(final SecretKey tripleDESKey)</tt>.
     * 
     * @see <tt>retailMAC(final byte[] bytes, final SecretKey keyA, final SecretKey keyB, final IvParameterSpec iv, final MacPadding padding)</tt>
     * @param bytes   data for which the MAC will be calculated.
     * @param des3Key 3DES key.
     * @param iv      start vector.
     * @param padding padding if needed - if data is not multiple of 8 bytes.
     * @return 8 bytes with MAC.
     */
    public final static byte[] retailMAC(final byte[] bytes, final SecretKey des3Key, final IvParameterSpec iv, final MacPadding padding) {

        // Only keys A and B are used. For a key built from 16 bytes, C equals A anyway.
        final SecretKey[] desKeys = getDESKeys(des3Key);
        return retailMAC(bytes, desKeys[IDX_DES_KEY_A], desKeys[IDX_DES_KEY_B], iv, padding);
    }

    /**
     * AES CMac of the initialization vector bytes followed by the data. If
     * <i>iv</i> is an <tt>SSCIvParameterSpec</tt> its SSC is increased before
     * use, so the method modifies the <i>iv</i> provided.<br>
     * 
     * @see <tt>cMAC(final byte[] bytes, final SecretKey macKey, final Integer outputLength)</tt>
     * @param bytes        data bytes.
     * @param macKey       key for AES Mac calculation.
     * @param iv           start vector of 16 bytes prepended to the data.
     * @param outputLength limit maximum number of bytes used for output or null for
     *                     default.
     * @return MAC bytes.
     * @throws IllegalArgumentException
     *             when length of initialization vector or key are invalid.
     */
    public final static byte[] cMAC(final byte[] bytes, final SecretKey macKey, final IvParameterSpec iv, final Integer outputLength) throws IllegalArgumentException {
        AssertUtil.notNull(bytes, "data");
        AssertUtil.notNull(macKey, "key");
        AssertUtil.notNull(iv, "initialization vector");
        // Only AES keys are accepted, because the CMac below is built on the AES engine.
        if (!ALGORITHM_AES.equals(macKey.getAlgorithm())) {
            throw new IllegalArgumentException("only AES key permitted for MAC calculation");
        }

        // The SSC is increased before getIV is read, so the MAC covers the new counter value. Two
        // calls with the same spec give different IV bytes.
        if (SSCIvParameterSpec.class.isInstance(iv)) {
            ((SSCIvParameterSpec) iv).increaseSSC();
        }

        final byte[] ivBytes = iv.getIV();
        AssertUtil.notNullOrEmpty(ivBytes, "initialization vector bytes");
        // The IV must be exactly one AES block of 16 bytes.
        if (ivBytes.length != AES_IV_LENGTH) {
            throw new IllegalArgumentException("initialization vector length not as expected: " + AES_IV_LENGTH + ", length found is " + ivBytes.length);
        }
        // The MAC input is the IV followed by the data. For example, 16 IV bytes and 10 data bytes
        // give 26 bytes.
        final byte[] macData = ByteUtil.combine(new byte[][] { ivBytes, bytes });

        return cMAC(macData, macKey, outputLength);
    }

    /**
     * Processing with CMac with key initialized within method.<br>
     * 
     * @see <tt>retailMAC(final byte[] bytes, final SecretKey keyA, final SecretKey keyB, final IvParameterSpec iv, final MacPadding padding)</tt>
     * @param bytes        data bytes.
     * @param macKey       key for AES Mac calculation.
     * @param outputLength limit maximum number of bytes used for output or null for
     *                     default.
     * @return MAC bytes.
     * @throws IllegalArgumentException
     *             when key or output length are invalid.
     */
    public final static byte[] cMAC(final byte[] bytes, final SecretKey macKey, final Integer outputLength) throws IllegalArgumentException {
        AssertUtil.notNull(bytes, "data");
        AssertUtil.notNull(macKey, "key");
        if (!ALGORITHM_AES.equals(macKey.getAlgorithm())) {
            throw new IllegalArgumentException("only AES key permitted for MAC calculation");
        }

        // A new engine is created on every call, so no MAC state is shared between calls or
        // threads.
        BlockCipher bc = new AESFastEngine();
        Integer macLength = outputLength;
        // A null output length means the full AES block size of 16 bytes.
        if (ObjectUtil.isNull(macLength)) {
            macLength = bc.getBlockSize();
        } else {
            // Any output length outside 1 to 16 bytes is rejected before CMac is built.
            if (macLength < AES_CMAC_MINIMUM_LENGTH) {
                throw new IllegalArgumentException("output length exceeds minimum of 1 bytes");
            }
            if (macLength > AES_CMAC_MAXIMUM_LENGTH) {
                throw new IllegalArgumentException("output length exceeds maximum of 16 bytes");
            }
        }
        // CMac takes the MAC size in bits. For example, 8 bytes gives 64 bits.
        final Mac cmac = new CMac(bc, macLength * 8);
        cmac.init(new KeyParameter(macKey.getEncoded()));
        cmac.update(bytes, 0, bytes.length);
        // The result array matches the chosen length, so doFinal writes exactly that many bytes.
        final byte[] result = new byte[macLength];
        cmac.doFinal(result, 0);
        return result;
    }

    /**
     * Retail MAC: the encrypted start vector is chained with the padded data
     * blocks by DES CBC with key a, the last block is then deciphered with
     * key b and enciphered with key a. See <i>RETAIL_MAC_ALGORITHM</i>. If
     * <i>iv</i> is an <tt>SSCIvParameterSpec</tt> its SSC is increased before
     * use, so the method modifies the <i>iv</i> provided.<br>
     * 
     * @param bytes            data for which the MAC will be calculated.
     * @param keyA             DES key a see description of
     *                         <tt>getDESKeys(final SecretKey tripleDESKey)</tt> .
     * @param keyB             DES key b.
     * @param iv               start vector of 8 bytes.
     * @param padding          padding if needed - if data is not multiple of 8 bytes.
     * @return 8 bytes with MAC.
     * @throws RuntimeException
     *             wrapping IllegalBlockSizeException/BadPaddingException
     *             occurance avoided by implementation of the method.
     * @throws IllegalArgumentException
     *             when invalid parameters of key data to encrypt or padding mode
     *             were given.
     */
    public final static byte[] retailMAC(final byte[] bytes, final SecretKey keyA, final SecretKey keyB, final IvParameterSpec iv, final MacPadding padding)
            throws IllegalArgumentException, RuntimeException {
        // Empty data is rejected, so at least one block is always chained.
        AssertUtil.notNullOrEmpty(bytes, "data");
        AssertUtil.notNull(iv, "initialization vector");

        try {

            byte[] paddedData = bytes;

            // Unpadded data is allowed only if it is already a multiple of 8 bytes. If padding is
            // given, it is always applied, even to aligned data.
            if (bytes.length % DES_KEY_LENGTH != 0 && padding == null) {

                throw new IllegalArgumentException("data not multiple of DES blocksize so padding not permitted as null");
            }
            if (padding != null) {

                paddedData = padding.pad(bytes);
            }
            // The padding output must itself be a multiple of 8. For example, padding 13 bytes
            // must give 16 or 24.
            if (paddedData.length % DES_KEY_LENGTH != 0) {

                throw new IllegalArgumentException("padded data not multiple of DES blocksize");
            }

            // The SSC is increased before the IV bytes are read, so the MAC uses the new counter
            // value. This changes the spec the caller passed in.
            if (SSCIvParameterSpec.class.isInstance(iv)) {
                ((SSCIvParameterSpec) iv).increaseSSC();
            }

            final byte[] ivBytes = iv.getIV();
            AssertUtil.notNullOrEmpty(ivBytes, "initialization vector bytes");
            // The start vector must be exactly one 8-byte DES block.
            if (ivBytes.length != DES_IV_LENGTH) {
                throw new IllegalArgumentException("initialization vector length not as expected: " + DES_IV_LENGTH + ", length found is " + ivBytes.length);
            }
            // The start vector is first encrypted with key A. That result is the chaining value
            // for the first data block.
            byte[] lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, ivBytes, null);

            // The data is cut into 8-byte blocks. For example, 24 bytes gives 3 blocks.
            byte[][] blocks = ByteUtil.split(paddedData, DES_KEY_LENGTH);
            for (byte[] block : blocks) {

                // CBC chaining is done by hand: each block is XORed with the previous ciphertext
                // and then encrypted with key A.
                block = ByteUtil.xorBits(block, lastCryptedBlock);
                lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, block, null);
            }
            // The last block is decrypted with key B and then encrypted with key A, which is the
            // retail MAC final step.
            lastCryptedBlock = decipherDES(RETAIL_MAC_ALGORITHM, keyB, DEFAULT_DES_IV, lastCryptedBlock, null);

            lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, lastCryptedBlock, null);
            return lastCryptedBlock;

        } catch (BadPaddingException e) {

            // All inputs were already checked to be multiples of 8 under NoPadding, so these
            // exceptions are wrapped as unchecked.
            throw new RuntimeException("implementation fault, check tests, etc.: BadPaddingException occured", e);
        } catch (IllegalBlockSizeException e) {

            throw new RuntimeException("implementation fault, check tests, etc.: IllegalBlockSizeException occured", e);
        }
    }
}
