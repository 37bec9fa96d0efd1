package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Helper class for padding of RSA keys
 */
public final class RSAPadding {

  /**
   * Holds static helpers only and is never instantiated.
   */
  private RSAPadding() {}

  /**
   * Pads the RSA input data using PKCS#1v1.5 padding.
   *
   * @param publicKey
   *          The public key
   * @param hashAlgorithm
   *          The name of the used hash algorithm of the input data
   * @param hashValue
   *          The hash itself
   * @return The hash value including the padding
   * @throws IllegalArgumentException
   *           If the hash algorithm is not defined or the given data is no RSA public key.
   */
  public static byte[] padPKCS1PSS(PublicKey publicKey, String hashAlgorithm, byte[] hashValue) throws IllegalArgumentException { // NOSONAR
    // uses exactly the same padding as PKCS1v1.5
    return padPKCS1V15(publicKey, hashAlgorithm, hashValue);
  }

  /**
   * Pads the RSA input data using PKCS#1v1.5 padding.
   *
   * @param publicKey
   *          The public key
   * @param hashAlgorithm
   *          The name of the used hash algorithm of the input data
   * @param hashValue
   *          The hash itself
   * @return The hash value including the padding
   * @throws IllegalArgumentException
   *           If the hash algorithm is not defined or the given data is no RSA public key.
   */
  public static byte[] padPKCS1V15(PublicKey publicKey, String hashAlgorithm, byte[] hashValue) throws IllegalArgumentException { // NOSONAR
    // isInstance is false for null, so a null key also gets IllegalArgumentException.
    if (!RSAPublicKey.class.isInstance(publicKey)) {
      throw new IllegalArgumentException("only RSAPublicKey's are supported");
    }

    HashAlgorithm.Algorithm algorithm = HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm);
    // The hash must have exactly the digest length of the named algorithm.
    AssertUtil.equals(algorithm.getHashLength(), hashValue.length, "hash length");

    byte[] digestInfo = new DigestInfo(algorithm, hashValue).getEncoded();
    // The padding fills the block to the modulus byte length. For example, a 2048-bit key gives
    // 256 bytes, and a SHA-256 DigestInfo of 51 bytes leaves 205 bytes of 00 01 FF..FF 00. A key
    // too short for three padding bytes makes the allocation or indexing below throw.
    int paddingLength = (((RSAPublicKey) RSAPublicKey.class.cast(publicKey)).getModulus().bitLength() / 8) - digestInfo.length;
    byte[] padding = new byte[paddingLength];
    Arrays.fill(padding, (byte) 0xFF);
    padding[0] = 0;
    padding[1] = 1;
    padding[padding.length - 1] = 0;

    return ByteUtil.combine(padding, digestInfo);
  }
}
