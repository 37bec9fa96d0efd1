/*
 * Prepares RSA blocks on the host for cards that compute raw RSA: PKCS#1 v1.5 and PSS blocks
 * before signing, and OAEP stripping after decryption. Each builder sizes its block from the
 * modulus bit count. The private mgf1 and xor helpers do the masking shared by PSS and OAEP.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.MGF1BytesGenerator;
import org.bouncycastle.crypto.params.MGFParameters;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * Builds and strips the RSA paddings on the host for cards that compute raw RSA (PKCS#1 v2.2).
 */
final class RSAHelper {

	/**
	 * One generator supplies every PSS salt.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private RSAHelper() {
	}

	/**
	 * Length of the modulus in bits.
	 */
	static int getKeySize(PublicKey publicKey) {
		return ((RSAPublicKey) publicKey).getModulus().bitLength();
	}

	/**
	 * EMSA-PKCS1-v1_5: 00 01 FF..FF 00 DigestInfo. A hash of 20/32/48/64 bytes is wrapped into the
	 * DigestInfo of SHA-1/SHA-256/SHA-384/SHA-512; any other input is taken as an encoded DigestInfo.
	 */
	static byte[] buildSignatureInputPKCS1v15(byte[] hash, int keySizeBits) throws Exception {
		final byte[] t;
		// Only the length picks the DigestInfo, so the caller must pass a hash whose length
		// matches the algorithm meant.
		switch (hash.length) {
			case 20:
				t = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), hash).getEncoded();
				break;
			case 32:
				t = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
				break;
			case 48:
				t = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE), hash).getEncoded();
				break;
			case 64:
				t = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE), hash).getEncoded();
				break;
			default:
				t = hash;
		}
		// Example: a 2048-bit key with SHA-256 gives k = 256 and a 51-byte DigestInfo. The FF run
		// fills indices 2 to 203, em[204] stays 00 as separator, and T starts at 205. The 11
		// reserves room for 00 01, eight FF and the 00.
		final int k = (keySizeBits + 7) / 8;
		if (t.length + 11 > k)
			throw new IllegalArgumentException("key too short for the DigestInfo");
		final byte[] em = new byte[k];
		em[1] = 0x01;
		Arrays.fill(em, 2, k - t.length - 1, (byte) 0xff);
		System.arraycopy(t, 0, em, k - t.length, t.length);
		return em;
	}

	/**
	 * EMSA-PSS encoding of a precomputed hash, MGF1 with the same digest, salt as long as the hash,
	 * trailer BC. The result has the length of the modulus.
	 */
	static byte[] buildSignatureInputPKCS1pss(byte[] hash, Digest digest, int keySizeBits) throws Exception {
		final int hLen = digest.getDigestSize();
		if (hash.length != hLen)
			throw new IllegalArgumentException("hash length does not fit the digest");
		// emBits is one less than the modulus bits so the block stays below the modulus. Example:
		// 2048 bits with SHA-256 give emLen 256 and a 223-byte db, with 0x01 at index 190, the
		// salt from 191 to 222, and a top mask of 0x7F.
		final int emBits = keySizeBits - 1;
		final int emLen = (emBits + 7) / 8;
		if (emLen < 2 * hLen + 2)
			throw new IllegalArgumentException("key too short for PSS");
		final byte[] salt = new byte[hLen];
		RANDOM.nextBytes(salt);
		// H is the hash of eight zero bytes, mHash and salt; the reset drops any input already in
		// the caller's digest.
		digest.reset();
		digest.update(new byte[8], 0, 8);
		digest.update(hash, 0, hash.length);
		digest.update(salt, 0, salt.length);
		final byte[] h = new byte[hLen];
		digest.doFinal(h, 0);
		final byte[] db = new byte[emLen - hLen - 1];
		db[db.length - hLen - 1] = 0x01;
		System.arraycopy(salt, 0, db, db.length - hLen, hLen);
		xor(db, mgf1(digest, h, db.length));
		db[0] &= (byte) (0xff >>> (8 * emLen - emBits));
		// At 2049 bits em has 257 bytes and emLen 256, so off leaves a zero first byte.
		final byte[] em = new byte[(keySizeBits + 7) / 8];
		final int off = em.length - emLen;
		System.arraycopy(db, 0, em, off, db.length);
		System.arraycopy(h, 0, em, off + db.length, hLen);
		em[em.length - 1] = (byte) 0xbc;
		return em;
	}

	/**
	 * EME-OAEP decoding (empty label, MGF1 with the same digest) of the raw RSA result.
	 */
	static byte[] unpadOAEP(String digestName, byte[] paddedBlock) throws Exception {
		final Digest digest = DigestFactory.getDigest(digestName);
		if (digest == null)
			throw new IllegalArgumentException("unknown digest " + digestName);
		final int hLen = digest.getDigestSize();
		// Needs room for the leading 00, an hLen seed, the label hash and the 0x01.
		if (paddedBlock.length < 2 * hLen + 2 || paddedBlock[0] != 0)
			throw new IllegalArgumentException("no OAEP block");
		final byte[] seed = Arrays.copyOfRange(paddedBlock, 1, 1 + hLen);
		final byte[] db = Arrays.copyOfRange(paddedBlock, 1 + hLen, paddedBlock.length);
		// Decoding reverses encoding: the masked data block unmasks the seed, then that seed
		// unmasks the data block.
		xor(seed, mgf1(digest, db, hLen));
		xor(db, mgf1(digest, seed, db.length));
		final byte[] lHash = new byte[hLen];
		digest.reset();
		digest.doFinal(lHash, 0);
		if (!Arrays.equals(lHash, Arrays.copyOf(db, hLen)))
			throw new IllegalArgumentException("OAEP label hash mismatch");
		// Zero padding may follow lHash; the first nonzero byte must be 0x01, and the message,
		// which may be empty, follows it.
		int i = hLen;
		while (i < db.length && db[i] == 0)
			i++;
		if (i == db.length || db[i] != 0x01)
			throw new IllegalArgumentException("OAEP separator missing");
		return Arrays.copyOfRange(db, i + 1, db.length);
	}

	private static byte[] mgf1(Digest digest, byte[] seed, int length) {
		final MGF1BytesGenerator generator = new MGF1BytesGenerator(digest);
		generator.init(new MGFParameters(seed));
		final byte[] mask = new byte[length];
		generator.generateBytes(mask, 0, length);
		return mask;
	}

	/**
	 * Works in place; mgf1 supplies a mask exactly as long as the target.
	 */
	private static void xor(byte[] target, byte[] mask) {
		for (int i = 0; i < target.length; i++)
			target[i] ^= mask[i];
	}
}
