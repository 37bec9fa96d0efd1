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
 * Util class for encryption and decryption.
 */
public final class CipherUtil {


   /**
    * Algorithm name AES.
    */
   public static final String ALGORITHM_AES     = "AES";

   /**
    * Length of the initial vector value.
    */
   public static final int AES_IV_LENGTH = 16;

   /**
    * Minimum length for cmac calculation.
    */
   public static final int AES_CMAC_MINIMUM_LENGTH     = 1;

   /**
    * Maximum length for cmac calculation.
    */
   public static final int AES_CMAC_MAXIMUM_LENGTH     = 16;

   /**
    * List with permitted key sizes for AES.
    */
   private static final List<Integer> KEY_SIZES_LIST_AES = Collections.unmodifiableList(Arrays.asList(Integer.valueOf(16), Integer.valueOf(24), Integer.valueOf(32)));

   /**
    * The separator for transformation parts in a simple symmetric
    * transformation.
    */
   public static final String TRANSFORMATION_SEPARATOR                   = "/";

   /**
    * The separator for transformation parts in a signature transformation.
    */
   public static final String SIGNATURE_TRANSFORMATION_SEPARATOR         = "with";

   /**
    * Index in result of {@link #getTransformationParts(String)} for algorithm
    * name.
    */
   public static final int    IDX_TRANSFORMATION_ALGORITHM_NAME          = 0;

   /**
    * Index in result of {@link #getSignatureTransformationParts(String)} for
    * algorithm name.
    */
   public static final int    IDX_SIGNATURE_TRANSFORMATION_HASH_ALGORITHM_NAME          = 0;

   /**
    * Index of in result of {@link #getSignatureTransformationParts(String)} for
    * algorithm name.
    */
   public static final int    IDX_SIGNATURE_TRANSFORMATION_CRYPTO_ALGORITHM_NAME          = 1;

   /**
    * Index in result of {@link #getTransformationParts(String)} for mode of
    * operation.
    */
   public static final int    IDX_TRANSFORMATION_BLOCKMODE               = 1;

   /**
    * Index in result of {@link #getTransformationParts(String)} for padding
    * name.
    */
   public static final int    IDX_TRANSFORMATION_PADDING                 = 2;

   /**
    * Constant for CBC mode.
    */
   public static final String BLOCK_MODE_CBC                             = "CBC";

   /**
    * Constant for ECB mode.
    */
   public static final String BLOCK_MODE_ECB                             = "ECB";

   /**
    * Constant for no padding.
    */
   public static final String PADDING_NO_PADDING                         = "NoPadding";

   /**
    * Default private constructor.
    */
   private CipherUtil() {

      // NOP
   }

   /**
    * Generates a list of keys for DES from an 3DES key.
    *
    * @param tripleDESKeyBytes key bytes
    * @return key
    * @throws IllegalArgumentException
    *             not well formed key bytes, only 3Des key permitted
    */
   public static SecretKey[] getDESKeys(byte[] tripleDESKeyBytes)
         throws IllegalArgumentException {

      // Accepts 16 or 24 key bytes. A 16-byte key is first expanded to 24 bytes by get3DESKey, so
      // the result always holds three 8-byte DES keys.
      SecretKey des3key = get3DESKey(tripleDESKeyBytes);
      return getDESKeys(des3key);
   }

   /**
    * The algorithm for DES keys.
    */
   public static final String ALGORITHM_DES     = "DES";

   /**
    * The length array of a DES key.
    */
   public static final int    DES_KEY_LENGTH    = 8;

   /**
    * The length array of a initialization vector for DES.
    */
   public static final int    DES_IV_LENGTH     = 8;

   /**
    * The key length of a initialization vector for 3DES.
    */
   public static final int    TRIPLE_DES_IV_LENGTH     = 8;

   /**
    * The algorithm for Triple DES keys.
    */
   public static final String ALGORITHM_3DES    = "DESede";

   /**
    * The key length of a short Triple DES key (16 bytes).
    */
   public static final int    TRIPLE_DES_KEY_LENGTH_SHORT = 16;

   /**
    * The key length of a Triple DES key (24 bytes).
    */
   public static final int    TRIPLE_DES_KEY_LENGTH_DEFAULT = 24;

   /**
    * The begin index of the key part A of a Triple DES key in array.
    */
   public static final int    BEGININDEX_DES_KEY_A = 0;

   /**
    * The end index of the key part A of a Triple DES key in array (include DES
    * key A).
    */
   public static final int    ENDINDEX_DES_KEY_A   = DES_KEY_LENGTH * 1;

   /**
    * The begin index of the key part B of a Triple DES key in array.
    */
   public static final int    BEGININDEX_DES_KEY_B = DES_KEY_LENGTH * 1;

   /**
    * The end index of the key part B in array (include DES key B).
    */
   public static final int    ENDINDEX_DES_KEY_B   = DES_KEY_LENGTH * 2;

   /**
    * The begin index of the key part C of a Triple DES key in array.
    */
   public static final int    BEGININDEX_DES_KEY_C = DES_KEY_LENGTH * 2;

   /**
    * The end index of the key part C in array (include DES key C).
    */
   public static final int    ENDINDEX_DES_KEY_C   = DES_KEY_LENGTH * 3;

   /**
    * Index of DES key in key array of 3DES keys.
    */
   public static final int    IDX_DES_KEY_A        = 0;

   /**
    * Index of DES key in key array of 3DES keys.
    */
   public static final int    IDX_DES_KEY_B        = 1;

   /**
    * Index of DES key in key array of 3DES keys.
    */
   public static final int    IDX_DES_KEY_C        = 2;

   /**
    * Returns a 3DES key as array of DES keys (each 8 bytes length).
    *
    * @param tripleDESKey
    *           a 3DES key
    * @return a key as array of keys
    * @throws IllegalArgumentException
    *            only DES3 key permitted
    */
   public static SecretKey[] getDESKeys(SecretKey tripleDESKey)
         throws IllegalArgumentException {

      // A null key is rejected before its algorithm is read.
      AssertUtil.notNull(tripleDESKey, "key");

      // The key algorithm must be exactly "DESede". Single DES or AES keys are refused here rather
      // than being split.
      if (!ALGORITHM_3DES.equals(tripleDESKey.getAlgorithm())) {
         throw new IllegalArgumentException("only DES3 key permitted");
      }

      // Always three entries, indexed by IDX_DES_KEY_A, IDX_DES_KEY_B and IDX_DES_KEY_C. They hold
      // encoded bytes 0-8, 8-16 and 16-24 of the 3DES key.
      SecretKey[] result = new SecretKey[3];

      // get key bytes
      byte keyBytes[] = tripleDESKey.getEncoded();

      // create keys
      result[IDX_DES_KEY_A] = getSecretKey(ALGORITHM_DES,
            ByteUtil.subbytes(keyBytes, BEGININDEX_DES_KEY_A, ENDINDEX_DES_KEY_A));
      result[IDX_DES_KEY_B] = getSecretKey(ALGORITHM_DES,
            ByteUtil.subbytes(keyBytes, BEGININDEX_DES_KEY_B, ENDINDEX_DES_KEY_B));
      result[IDX_DES_KEY_C] = getSecretKey(ALGORITHM_DES,
            ByteUtil.subbytes(keyBytes, BEGININDEX_DES_KEY_C, ENDINDEX_DES_KEY_C));

      return result;
   }

   /**
    * Returns a 3DES key built from key bytes.
    *
    * @param bytes
    *           bytes array of 24 bytes key length (or 16 bytes, then key part A
    *           is appended as key part C)
    * @return a 3DES key
    * @throws IllegalArgumentException
    *            not well formed key bytes, only 3DES bytes permitted
    */
   public static SecretKey get3DESKey(byte bytes[]) throws IllegalArgumentException {

      AssertUtil.notNullOrEmpty(bytes, "bytes of key");

      if (bytes.length == TRIPLE_DES_KEY_LENGTH_SHORT) {
         // A short key K1||K2 becomes K1||K2||K1, so key part C equals part A. For example, 16
         // bytes plus the first 8 bytes gives 24 bytes.
         bytes = ByteUtil.combine(bytes, ByteUtil.subbytes(bytes, 0, DES_KEY_LENGTH));
      }

      // After the expansion above, only exactly 24 bytes pass. For example, 8 or 20 bytes fail
      // here and 32 bytes fail below.
      if (bytes.length < TRIPLE_DES_KEY_LENGTH_DEFAULT) {
         throw new IllegalArgumentException("not enough bytes for key available");
      }

      if (bytes.length > TRIPLE_DES_KEY_LENGTH_DEFAULT) {
         throw new IllegalArgumentException("too much bytes for key available");
      }

      return getSecretKey(ALGORITHM_3DES, bytes);
   }

   /**
    * Returns a secret key for the given algorithm.
    *
    * @param algorithm
    *           algorithm
    * @param bytes
    *           key bytes
    * @return a secret key
    * @throws IllegalArgumentException
    *            not well formed key bytes
    */
   public static SecretKey getSecretKey(String algorithm, byte bytes[])
         throws IllegalArgumentException {

      // An empty algorithm name or empty key bytes are rejected before the spec is built.
      AssertUtil.notNullOrEmpty(algorithm, "key algorithm");
      AssertUtil.notNullOrEmpty(bytes, "bytes of key");

      // build secret key spec
      SecretKeySpec sks = new SecretKeySpec(bytes, algorithm);

      try {
         // AES keys are used without key factory
         if (ALGORITHM_AES.equals(algorithm)) {
            // AES keys are returned as the raw spec without any length check. The permitted AES
            // sizes (16, 24 or 32 bytes) are only enforced later, in cipherAES.
            return sks;
         }

         // The algorithm must be known to a registered SecretKeyFactory. If it is not, the
         // NoSuchAlgorithmException surfaces as IllegalArgumentException below.
         SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
         SecretKey result = skf.translateKey(sks);

         // assert length was correct
         if (result.getEncoded().length != bytes.length) {
            // Rejects input whose length differs from the translated key's encoded length. Callers
            // therefore get back a key of exactly the byte count they passed.
            throw new IllegalArgumentException("too much bytes provided");
         }

         return result;
      } catch (InvalidKeyException e) {
         // Both checked exceptions are turned into IllegalArgumentException, so callers only need
         // to handle unchecked failures.
         throw new IllegalArgumentException("illegal secret key: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalArgumentException("algorithm not supported: " + algorithm, e);
      }
   }

   /**
    * Returns a cipher instance.
    *
    * @param algorithm
    *           algorithm
    * @param key
    *           key
    * @param mode
    *           mode
    * @param iv
    *           initial vector
    * @param provider
    *           optional provider
    * @return a cipher
    * @throws IllegalArgumentException
    *            invalid parameters
    */
   public static Cipher getCipher(String algorithm, SecretKey key, int mode, byte iv[],
         String provider) throws IllegalArgumentException {

      // This overload requires non-empty IV bytes even for ECB transformations. To pass no IV for
      // ECB, use the IvParameterSpec overload.
      AssertUtil.notNullOrEmpty(iv, "array with bytes of initialization vector");

      return getCipher(algorithm, key, mode, new IvParameterSpec(iv), provider);

   }

   /**
    * Returns a cipher instance.
    *
    * @param algorithm
    *           algorithm
    * @param key
    *           key
    * @param mode
    *           mode
    * @param iv
    *           initial vector
    * @param provider
    *           optional provider
    * @return a cipher
    * @throws IllegalArgumentException
    *            invalid parameters
    */
   public static Cipher getCipher(String algorithm, SecretKey key, int mode,
         IvParameterSpec iv, String provider) throws IllegalArgumentException {

      // Both the transformation and the key must be present. The IV is validated further down,
      // depending on the block mode.
      AssertUtil.notNullOrEmpty(algorithm, "algorithm");
      AssertUtil.notNull(key, "key");

      // determine if iv is required
      String[] transformationParts = CipherUtil.getTransformationParts(algorithm);
      // An IV is required unless the block mode part is literally "ECB". A transformation with no
      // mode part, such as "AES", therefore still needs an IV.
      boolean ivRequired = true;
      if (transformationParts.length >= 1) {
         ivRequired = !BLOCK_MODE_ECB.equals(transformationParts[CipherUtil.IDX_TRANSFORMATION_BLOCKMODE]);
      }

      // check iv (if required)
      if (ivRequired) {
         // For ECB the IV may be null, and it is then passed to init as is.
         AssertUtil.notNull(iv, "Initialization Vector");
         AssertUtil.notNullOrEmpty(iv.getIV(), "Initialiation Vector Bytes");
      }

      // check iv length
      String keyAlgorithm = transformationParts[CipherUtil.IDX_TRANSFORMATION_ALGORITHM_NAME];
      // Part 0 of the transformation selects the IV length rule: DES and DESede need 8 bytes and
      // AES needs 16. Any other algorithm gets no IV length check.
      if (ALGORITHM_DES.equals(keyAlgorithm)) { // des

         if (ivRequired && iv.getIV().length != DES_IV_LENGTH) {
            throw new IllegalArgumentException("key and initialization vector length does not match");
         }

      } else if (ALGORITHM_AES.equals(keyAlgorithm)) { // aes

         if (ivRequired && AES_IV_LENGTH != iv.getIV().length) {
            throw new IllegalArgumentException("initialization vector length does not match AES expected length: " + AES_IV_LENGTH);
         }

      } else if (ALGORITHM_3DES.equals(keyAlgorithm)) { // 3des

         if (ivRequired && iv.getIV().length != TRIPLE_DES_IV_LENGTH) {
            throw new IllegalArgumentException("initialization vector length does not match 3DES expected length: " + TRIPLE_DES_IV_LENGTH);
         }

      }

      // check mode
      if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE
            && mode != Cipher.WRAP_MODE && mode != Cipher.UNWRAP_MODE) {
         // Unlike checkCipherMode, WRAP_MODE and UNWRAP_MODE are also accepted here.
         throw new IllegalArgumentException("illegal mode: " + mode
               + ", Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE only permitted");
      }

      // check key algorithm
      if (!algorithm.startsWith(key.getAlgorithm())) {
         // This is a prefix match on the full transformation string. For example, a key with
         // algorithm "AES" passes for "AES/CBC/NoPadding".
         throw new IllegalArgumentException("algorithm and algorithm of key does not match: " + algorithm + ", " + key.getAlgorithm());
      }

      // create cipher
      Cipher c = null;
      try {
         if (null == provider) {
            // A null provider selects the provider named "BC", not the platform default. That
            // provider must be registered, or the lookup fails with IllegalArgumentException.
            c = Cipher.getInstance(algorithm, "BC");
         } else {
            c = Cipher.getInstance(algorithm, provider);
         }
      } catch (NoSuchProviderException e) {
         // Every lookup failure is reported as IllegalArgumentException, with the original
         // exception kept as the cause.
         throw new IllegalArgumentException("no provider available: " + provider, e);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalArgumentException("no algorithm available: " + algorithm, e);
      } catch (NoSuchPaddingException e) {
         throw new IllegalArgumentException("illegal padding: " + algorithm, e);
      }

      // init cipher
      try {
         // The cipher is returned already initialised, so callers can go straight to update or
         // doFinal.
         c.init(mode, key, iv);
      } catch (InvalidKeyException e) {
         throw new IllegalArgumentException("invalid key: " + key + ", message: " + e.getMessage(), e);
      } catch (InvalidAlgorithmParameterException e) {
         throw new IllegalArgumentException("invalid algorithm parameters: " + iv + ", message: " + e.getMessage(), e);
      }

      return c;
   }

   /**
    * Encipher data with DES.
    * @param algorithm
    *           DES transformation
    * @param key
    *           DES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return encrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] encipherDES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Through cipherDES, the key must be a DES key of exactly 8 bytes and the data a non-empty
      // multiple of 8 bytes.
      return cipherDES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
   }

   /**
    * Decrypt data with DES.
    * @param algorithm
    *           DES transformation
    * @param key
    *           DES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return decrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] decipherDES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Same rules as encipherDES. The data length must already be a multiple of 8, because no
      // padding is added here.
      return cipherDES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
   }

   /**
    * Encrypt or decrypt data with DES.
    * @param algorithm
    *           DES transformation
    * @param key
    *           DES key
    * @param mode
    *           Cipher.ENCRYPT_MODE (encrypt) or Cipher.DECRYPT_MODE (decrypt)
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return crypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not supported padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] cipherDES(String algorithm, SecretKey key, int mode, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // check key
      checkCipherKey(key, ALGORITHM_DES, KEY_SIZES_LIST_DES);
      // check mode
      checkCipherMode(mode);
      // check data
      checkCipherData(data, ALGORITHM_DES, DES_KEY_LENGTH);

      // get cipher
      Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

      // crypt data
      return cipher.doFinal(data);
   }

   /**
    * List with permitted key sizes for des.
    */
   private static final List<Integer> KEY_SIZES_LIST_DES     = Collections.unmodifiableList(Arrays.asList(Integer.valueOf(DES_KEY_LENGTH)));

   /**
    * List with permitted key sizes for 3des.
    */
   private static final List<Integer> KEY_SIZES_LIST_3DES     = Collections.unmodifiableList(Arrays.asList(Integer.valueOf(24)));

   /**
    * Check cipher key - algorithm and key sizes.
    * @param key
    *           key
    * @param algorithm
    *           algorithm
    * @param keySizeList
    *           permitted array sizes of keys (or null if any).
    * @throws IllegalArgumentException
    *            permitted size check failed
    */
   private static void checkCipherKey(SecretKey key, String algorithm, List<Integer> keySizeList) throws IllegalArgumentException {

      // assert not null
      AssertUtil.notNull(key, "key");

      // assert algorithm
      if (!algorithm.equals(key.getAlgorithm())) {
         // The key's algorithm must equal the expected name exactly. For example, a "DESede" key
         // is refused where "DES" is expected.
         throw new IllegalArgumentException("illegal algorithm, key for " + algorithm + " permitted only");
      }

      // assert key sizes permitted:
      if (keySizeList!=null && !keySizeList.contains(Integer.valueOf(key.getEncoded().length))) {
         // The check uses the encoded key length in bytes. A null list skips the size check.
         throw new IllegalArgumentException("illegal size of, key of size " + keySizeList + " permitted only");
      }
   }

   /**
    * Check cipher mode / throws illegal argument exception if mode is not valid.
    * @param mode
    *           mode
    */
   private static void checkCipherMode(int mode) {
      // Only plain encryption and decryption are allowed for the data ciphers; wrap and unwrap are
      // refused.
      if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
         throw new IllegalArgumentException("illegal mode: " + mode
               + ", Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE only permitted");
      }
   }

   /**
    * Check cipher data data.
    * @param data
    *           data
    * @param algorithm
    *           algorithm (for exception)
    * @param blockLength
    *           length of one cipher block in bytes
    * @throws IllegalArgumentException
    *            data null or not multiple of key length
    */
   private static void checkCipherData(byte[] data, String algorithm, int blockLength) throws IllegalArgumentException {

      // check data availability
      AssertUtil.notNullOrEmpty(data, "data");

      // assert multiple of block size of DES is used
      if ((data.length % blockLength) != 0) {
         // The divisor is the 8-byte DES block length. For example, 16 bytes pass and 20 bytes
         // fail, and empty data was already refused above.
         throw new IllegalArgumentException("only padded data to multiple of " + algorithm + " key size " + blockLength + " permitted, length of data: " + data.length);
      }
   }

   /**
    * Get transformation parts and check integrity of transformation.
    *
    * @param transformation
    *           transformation
    * @return array with the parts, null where a part is not present
    * @throws IllegalArgumentException
    *            illegal transformation syntax
    */
   public static String[] getTransformationParts(String transformation)
         throws IllegalArgumentException {

      // An empty transformation is rejected. The result always has exactly three slots.
      AssertUtil.notNullOrEmpty(transformation, "transformation");

      // split() drops trailing empty strings. For example, "AES/CBC/" yields two parts, so the
      // padding slot stays null.
      String[] parts = transformation.split(TRANSFORMATION_SEPARATOR);
      String[] result = new String[3];

      // More than three parts is an error, e.g. "AES/CBC/NoPadding/X". Fewer parts are allowed and
      // leave the remaining slots null.
      if (parts.length > result.length) {
         throw new IllegalArgumentException("transformation contains more parts as expected, maximum of parts is" + result.length);
      }

      System.arraycopy(parts, 0, result, 0, parts.length);

      // Empty inner parts become null too. For example, "AES//NoPadding" gives {"AES", null,
      // "NoPadding"}.
      for (int i = 0; i < result.length; i++) {
         if (StringUtil.isNullOrEmpty(result[i])) {
            result[i] = null;
         }
      }

      return result;
   }

   /**
    * Get transformation parts and check integrity of signature transformation.
    *
    * @param signatureTransformation
    *           transformation
    * @return array with 2 transformation strings (one for hash and one for
    *         signature validity check only!)
    * @throws IllegalArgumentException
    *            illegal transformation syntax
    */
   public static String[] getSignatureTransformationParts(String signatureTransformation)
         throws IllegalArgumentException {

      // The split is case-sensitive on "with". For example, "SHA256withECDSA" gives {"SHA256",
      // "ECDSA"}, while "SHA256WithECDSA" gives one part and is rejected.
      AssertUtil.notNullOrEmpty(signatureTransformation, "signatureTransformation");

      String[] parts = signatureTransformation.split(SIGNATURE_TRANSFORMATION_SEPARATOR);
      String[] result = new String[2];

      // Exactly two parts are required. Unlike getTransformationParts, empty parts are not turned
      // into null.
      if (parts.length != result.length) {
         throw new IllegalArgumentException("signature transformation does not consist out of "+result.length);
      }

      System.arraycopy(parts, 0, result, 0, parts.length);

      return result;
   }

   /**
    * Encipher data with 3DES.
    *
    * @param algorithm
    *           3DES transformation
    * @param key
    *           3DES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return encrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] encipher3DES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Through cipher3DES, the key must be "DESede" with exactly 24 encoded bytes, and the data a
      // non-empty multiple of 8 bytes.
      return cipher3DES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
   }

   /**
    * Decrypt data with 3DES.
    *
    * @param algorithm
    *           3DES transformation
    * @param key
    *           3DES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return decrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] decipher3DES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Same rules as encipher3DES. No padding is added, so the data length must already be a
      // multiple of 8.
      return cipher3DES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
   }

   /**
    * Encipher data with AES.
    *
    * @param algorithm
    *           AES transformation
    * @param key
    *           AES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return encrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] encipherAES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Through cipherAES, the key must be AES with 16, 24 or 32 bytes. The data length is not
      // checked here; it is left to the cipher and its padding.
      return cipherAES(algorithm, key, Cipher.ENCRYPT_MODE, iv, data, provider);
   }

   /**
    * Decrypt data with AES.
    *
    * @param algorithm
    *           AES transformation
    * @param key
    *           AES key
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return decrypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not advised on padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] decipherAES(String algorithm, SecretKey key, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // Same rules as encipherAES. A wrong data length surfaces from doFinal as
      // IllegalBlockSizeException or BadPaddingException.
      return cipherAES(algorithm, key, Cipher.DECRYPT_MODE, iv, data, provider);
   }


   /**
    * Encrypt or decrypt data with 3DES.
    *
    * @param algorithm
    *           3DES transformation
    * @param key
    *           3DES key
    * @param mode
    *           Cipher.ENCRYPT_MODE (encrypt) or Cipher.DECRYPT_MODE (decrypt)
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return crypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not supported padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] cipher3DES(String algorithm, SecretKey key, int mode, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // check key
      checkCipherKey(key, ALGORITHM_3DES, KEY_SIZES_LIST_3DES);
      // check mode
      checkCipherMode(mode);
      // check data
      checkCipherData(data, algorithm, DES_KEY_LENGTH);

      // get cipher
      Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

      // crypt data
      return cipher.doFinal(data);
   }

   /**
    * Encrypt or decrypt data with AES.
    *
    * @param algorithm
    *           AES transformation
    * @param key
    *           AES key
    * @param mode
    *           Cipher.ENCRYPT_MODE (encrypt) or Cipher.DECRYPT_MODE (decrypt)
    * @param iv
    *           initial vector
    * @param data
    *           data
    * @param provider
    *           optional crypto provider (null = default)
    * @return crypted data
    * @throws IllegalArgumentException
    *            illegal parameters
    * @throws IllegalBlockSizeException
    *            not supported padding
    * @throws BadPaddingException
    *            not supported padding
    */
   public static byte[] cipherAES(String algorithm, SecretKey key, int mode, IvParameterSpec iv,
         byte data[], String provider) throws IllegalArgumentException, IllegalBlockSizeException,
         BadPaddingException {

      // check key
      checkCipherKey(key, ALGORITHM_AES, KEY_SIZES_LIST_AES);
      // check mode
      checkCipherMode(mode);
      // no data length check for AES

      // get cipher
      Cipher cipher = getCipher(algorithm, key, mode, iv, provider);

      // crypt data
      return cipher.doFinal(data);
   }


   /**
    * Generates an asymmetric key pair (private, public key)
    *
    * @param algorithm
    *           key algorithm - example: EC
    * @param keysize
    *           key size - example: 256
    * @param provider
    *           optional crypto provider (null = default)
    * @return generated key pair (private and public key)
    * @throws IllegalArgumentException
    *            illegal parameters
    */
   public static KeyPair getKeyPair(String algorithm, int keysize, String provider)
         throws IllegalArgumentException {

      // A null provider uses the default provider lookup here, unlike getCipher, which falls back
      // to "BC".
      KeyPair keyPair = null;
      try {
         KeyPairGenerator keyPairGenerator = null;
         if (null == provider) {
            keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
         } else {
            keyPairGenerator = KeyPairGenerator.getInstance(algorithm, provider);
         }
         // A key size the generator does not support raises InvalidParameterException. That
         // exception is unchecked and is not wrapped by this method.
         keyPairGenerator.initialize(keysize);
         keyPair = keyPairGenerator.generateKeyPair();
      } catch (NoSuchProviderException e) {
         throw new IllegalArgumentException("no provider available: " + provider, e);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalArgumentException("no algorithm available: " + algorithm, e);
      }

      return keyPair;
   }

   /** DES/CBC/NoPadding tranformation for cipher. */
   public static final String RETAIL_MAC_ALGORITHM = "DES/CBC/NoPadding";

   /** IvParamaterSpec with all values set to 0 of length DES_IV_LENGTH. */
   public static final IvParameterSpec DEFAULT_DES_IV = new IvParameterSpec(new byte[DES_IV_LENGTH]);
   static {
      Arrays.fill(DEFAULT_DES_IV.getIV(), (byte) 0);
   }

   /** IvParamaterSpec with all values set to 0 of length AES_IV_LENGTH. */
   public static final IvParameterSpec DEFAULT_AES_IV = new IvParameterSpec(new byte[AES_IV_LENGTH]);
   static {
      Arrays.fill(DEFAULT_AES_IV.getIV(), (byte) 0);
   }

   /**
    * Generate retail MAC (double DES) from bytes.
    *
    * @param bytes
    *           bytes
    * @param des3Key
    *           3des key
    * @param iv
    *           initialization vector
    * @param padding
    *           optional padding of data for block size or null for no padding
    * @return mac mac result of 8 bytes
    */
   public static byte[] retailMAC(byte[] bytes, SecretKey des3Key, IvParameterSpec iv,
         MacPadding padding) {

      // Only key parts A and B are used for the MAC; part C is ignored. For a 16-byte input key,
      // part C equals A anyway.
      SecretKey[] desKeys = getDESKeys(des3Key);

      return retailMAC(bytes, desKeys[IDX_DES_KEY_A], desKeys[IDX_DES_KEY_B], iv, padding);
   }

   /**
    * Calculates a CMAC (AES, cipher mode) signature for data.
    *
    * @param bytes
    *           data for signature
    * @param macKey
    *           AES mac key
    * @param iv
    *           initialization vector (increased about counter)
    * @param outputLength
    *           length of mac result or null (max)
    *
    * @return mac mac result
    */
   public static byte[] cMAC(byte[] bytes, SecretKey macKey, IvParameterSpec iv,
         Integer outputLength) throws IllegalArgumentException {

      // The data may be empty here, but it must not be null. The key's algorithm must be exactly
      // "AES".
      AssertUtil.notNull(bytes, "data");
      AssertUtil.notNull(macKey, "key");
      AssertUtil.notNull(iv, "initialization vector");
      if (!ALGORITHM_AES.equals(macKey.getAlgorithm())) {
         throw new IllegalArgumentException("only AES key permitted for MAC calculation");
      }

      // increase ssc
      if (SSCIvParameterSpec.class.isInstance(iv)) {
         ((SSCIvParameterSpec) iv).increaseSSC();
      }

      // get iv as bytes
      byte[] ivBytes = iv.getIV();
      // The IV bytes are read after the counter step above. That step also runs on calls that then
      // fail this length check.
      AssertUtil.notNullOrEmpty(ivBytes, "initialization vector bytes");
      // The IV must be exactly 16 bytes, which is one AES block.
      if (ivBytes.length != AES_IV_LENGTH) {
         throw new IllegalArgumentException("initialization vector length not as expected: " + AES_IV_LENGTH + ", length found is " + ivBytes.length);
      }

      // concatenate iv and data for signing
      byte[] macData = ByteUtil.combine(ivBytes, bytes);

      // The MAC covers IV || data. For example, a 16-byte IV and 10 data bytes give 26 MAC input
      // bytes.
      return cMAC(macData, macKey, outputLength);
   }

   /**
    * Calculates a CMAC (AES, cipher mode) signature for data.
    *
    * @param bytes
    *           data for signature
    * @param macKey
    *           AES mac key
    * @param outputLength
    *           length of mac result or null (max)
    *
    * @return mac mac result
    */
   public static byte[] cMAC(byte[] bytes, SecretKey macKey, Integer outputLength)
         throws IllegalArgumentException {

      AssertUtil.notNull(bytes, "data");
      AssertUtil.notNull(macKey, "key");
      // Only the algorithm name is checked here. The key bytes go to the AES engine unchanged.
      if (!ALGORITHM_AES.equals(macKey.getAlgorithm())) {
         throw new IllegalArgumentException("only AES key permitted for MAC calculation");
      }

      // header: create cipher
      BlockCipher bc = new AESFastEngine();
      Mac cmac = null;

      // output length:
      if (ObjectUtil.isNull(outputLength)) {
         // With no length given, the full 16-byte AES block is returned.
         outputLength = AES_CMAC_MAXIMUM_LENGTH;
      } else {

         // The permitted output length is 1 to 16 bytes. Anything outside that range is rejected
         // before the MAC is built.
         if (outputLength.intValue() < AES_CMAC_MINIMUM_LENGTH) {
            throw new IllegalArgumentException("output length exceeds minimum of " + AES_CMAC_MINIMUM_LENGTH + " bytes");
         }

         if (outputLength.intValue() > AES_CMAC_MAXIMUM_LENGTH) {
            throw new IllegalArgumentException("output length exceeds maximum of " + AES_CMAC_MAXIMUM_LENGTH + " bytes");
         }
      }

      // header: create mac (mac size in bits)
      cmac = new CMac(bc, outputLength.intValue() * 8);

      // header: init parameters
      cmac.init(new KeyParameter(macKey.getEncoded()));

      // crypt: update mac with data
      cmac.update(bytes, 0, bytes.length);

      // footer: do final
      byte[] result = new byte[outputLength.intValue()];
      // CMac is sized in bits as outputLength * 8, so the result is the truncated MAC. For
      // example, 8 bytes means a 64-bit MAC.
      cmac.doFinal(result, 0);

      return result;
   }

   /**
    * Generate retail MAC (double DES) from bytes.
    *
    * @param bytes
    *           bytes
    * @param keyA
    *           key a for double DES cryption
    * @param keyB
    *           key b for double DES decryption
    * @param iv
    *           initialization vector
    * @param padding
    *           optional padding of data for block size or null for no padding
    * @return mac mac result of 8 bytes
    */
   public static byte[] retailMAC(byte[] bytes, SecretKey keyA, SecretKey keyB,
         IvParameterSpec iv, MacPadding padding) throws IllegalArgumentException, RuntimeException {

      /*
       * -- 1.  J1 is first 8 bytes of the input Y
       * -- 2.  Oi is encryption of Ji with key KA
       * -- 3.  Ji is result of XOR between Oi-1(previously generated)
       *         and Yi(i-th block of input Y)
       * -- 4.  O0 is the enciphered initialization vector
       * -- Last block O* is generated in the following way:
       * -- 5.  IT is decyphering Oi-1 by KB (according key B)
       * -- 6.  O* is encyphering IT by KA (according key A)
       */

      AssertUtil.notNullOrEmpty(bytes, "data");
      // The data must be non-empty and the IV non-null. The keys are checked later, when each DES
      // step runs.
      AssertUtil.notNull(iv, "initialization vector");
      // Each DES call encrypts one 8-byte block with a zero IV and NoPadding, which amounts to raw
      // single-block DES. The chaining XOR is done by hand below.
      try {

         // padding data
         byte[] paddedData = bytes;

         // pad
         if ((bytes.length % DES_KEY_LENGTH != 0) && padding==null) {
            // Unaligned data needs a padding. When a padding is given, it is applied even to data
            // that is already aligned.
            throw new IllegalArgumentException("data not multiple of DES blocksize so padding not permitted as null");
         }
         // The padding's output is checked again below, because an alignment that is not a
         // multiple of 8 is refused.
         if (padding!=null) {
            paddedData = padding.pad(bytes);
         }

         // check data to be multiple of blocksize
         if (paddedData.length % DES_KEY_LENGTH != 0) {
            // From here on, paddedData splits into whole 8-byte blocks. For example, 16 bytes give
            // 2 blocks, and the MAC then takes 1 IV encryption, 2 block encryptions, 1 decryption
            // and 1 encryption.
            throw new IllegalArgumentException("padded data not multiple of DES blocksize");
         }

         // increase ssc
         if (SSCIvParameterSpec.class.isInstance(iv)) {
            ((SSCIvParameterSpec) iv).increaseSSC();
         }

         // get iv as bytes
         byte[] ivBytes = iv.getIV();
         // The IV must be exactly 8 bytes. It is enciphered with key A to form O0, the value
         // chained into the first block.
         AssertUtil.notNullOrEmpty(ivBytes, "initialization vector bytes");
         if (ivBytes.length!=DES_IV_LENGTH) {
           throw new IllegalArgumentException("initialization vector length not as expected: "+DES_IV_LENGTH+", length found is "+ivBytes.length);
         }

         // encipher iv with key A
         byte[] lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, ivBytes, null);

         // get blocks for subsequent crypting
         byte[][] blocks = ByteUtil.split(paddedData, DES_KEY_LENGTH);

         // encipher all blocks
         for (byte[] dataBlock : blocks) {

            // xor
            byte[] block = ByteUtil.xorBits(dataBlock, lastCryptedBlock);

            // crypt
            lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, block, null);
         }

         // decrypt
         lastCryptedBlock = decipherDES(RETAIL_MAC_ALGORITHM, keyB, DEFAULT_DES_IV, lastCryptedBlock, null);

         // encrypt
         lastCryptedBlock = encipherDES(RETAIL_MAC_ALGORITHM, keyA, DEFAULT_DES_IV, lastCryptedBlock, null);

         // The result is always 8 bytes: the final chained block decrypted with key B and then
         // encrypted with key A.
         return lastCryptedBlock;

      } catch (BadPaddingException e) {
         // With NoPadding and whole 8-byte blocks, these checked exceptions are not expected. They
         // are therefore rethrown as unchecked exceptions.
         throw new RuntimeException("implementation fault, check tests, etc.: BadPaddingException occured", e);
      } catch (IllegalBlockSizeException e) {
         throw new RuntimeException("implementation fault, check tests, etc.: IllegalBlockSizeException occured", e);
      }
   }
}
