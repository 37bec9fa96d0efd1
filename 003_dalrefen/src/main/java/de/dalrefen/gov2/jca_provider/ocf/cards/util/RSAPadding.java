package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.MGF1BytesGenerator;
import org.bouncycastle.crypto.params.MGFParameters;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * Helper class for padding of RSA keys
 */
public final class RSAPadding {

  /**
   * Holds static helpers only and is never instantiated.
   */
  private RSAPadding() {}

  /**
   * Pads the RSA input data using PKCS#1 PSS padding (EMSA-PSS, MGF1 with the same hash, salt as long as the
   * hash, trailer BC).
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
    if (!RSAPublicKey.class.isInstance(publicKey)) {
      throw new IllegalArgumentException("only RSAPublicKey's are supported");
    }
    HashAlgorithm.Algorithm algorithm = HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm);
    AssertUtil.equals(algorithm.getHashLength(), hashValue.length, "hash length");
    Digest digest = DigestFactory.getDigest(hashAlgorithm);
    int hLen = hashValue.length;
    int modBits = ((RSAPublicKey) publicKey).getModulus().bitLength();
    int emBits = modBits - 1;
    int emLen = (emBits + 7) / 8;
    byte[] salt = new byte[hLen];
    new SecureRandom().nextBytes(salt);
    // H = Hash(00 00 00 00 00 00 00 00 || mHash || salt)
    byte[] h = new byte[hLen];
    digest.update(new byte[8], 0, 8);
    digest.update(hashValue, 0, hLen);
    digest.update(salt, 0, hLen);
    digest.doFinal(h, 0);
    // DB = PS || 01 || salt, masked with MGF1(H)
    byte[] db = new byte[emLen - hLen - 1];
    db[db.length - hLen - 1] = 1;
    System.arraycopy(salt, 0, db, db.length - hLen, hLen);
    byte[] mask = new byte[db.length];
    MGF1BytesGenerator mgf1 = new MGF1BytesGenerator(digest);
    mgf1.init(new MGFParameters(h));
    mgf1.generateBytes(mask, 0, mask.length);
    for (int i = 0; i < db.length; i++) {
      db[i] ^= mask[i];
    }
    db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
    byte[] em = ByteUtil.combine(ByteUtil.combine(db, h), new byte[] { (byte) 0xBC });
    // the block has the length of the modulus in bytes, as the PKCS#1 v1.5 block
    return emLen < modBits / 8 ? ByteUtil.combine(new byte[1], em) : em;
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
    int paddingLength = (RSAPublicKey.class.cast(publicKey).getModulus().bitLength() / 8) - digestInfo.length;
    byte[] padding = new byte[paddingLength];
    Arrays.fill(padding, (byte) 0xFF);
    padding[0] = 0;
    padding[1] = 1;
    padding[padding.length - 1] = 0;

    return ByteUtil.combine(padding, digestInfo);
  }
}
