/*
 * Signs a hash the caller has already computed, without hashing anything itself: the caller feeds
 * the hash into a buffer sized for the hash algorithm, and signing hands that buffer, the key's
 * PIN and the algorithm parameters to the card service. Initialising for signing checks that the
 * key is an OCFPrivateKey and reads the certificate's key usage, which picks either signature or
 * authentication parameters; the signing step makes the same choice to call signHash or authentify
 * and then clears the key and the buffer. Calls must go in order: initSign, then updates that add
 * up to exactly the hash size, then sign. The nested classes only fix the hash name, its size and
 * the scheme suffix.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.UsageRelated;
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
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** RAW signature over a precomputed hash value, performed on the card.
 */
public class OCF_RAW_Signature extends OCFSignatureSpi {
	private static final Log LOG = LogFactory.getLog(OCF_RAW_Signature.class);

	/**
	 * Puts the ISO 9796-2 scheme suffix into the algorithm name, so SHA256DINSIG is named
	 * "SHA256hashedWithRSA/ISO9796-2rnd" and has a 32-byte buffer.
	 */
	public static class RSADINSIG extends OCF_RAW_Signature {
		public RSADINSIG(String hashAlgorithm, int length) {
			super(hashAlgorithm, "RSA/ISO9796-2rnd", length);
		}
	}

	public static class MD5DINSIG extends RSADINSIG {
		public MD5DINSIG() {
			super("MD5", 16);
		}
	}

	public static class SHA1DINSIG extends RSADINSIG {
		public SHA1DINSIG() {
			super("SHA1", 20);
		}
	}
	
	public static class RIPEMD160DINSIG extends RSADINSIG {
		public RIPEMD160DINSIG() {
			super("RIPEMD160", 20);
		}
	}	

	public static class SHA224DINSIG extends RSADINSIG {
		public SHA224DINSIG() {
			super("SHA224", 28);
		}
	}
	
	public static class SHA256DINSIG extends RSADINSIG {
		public SHA256DINSIG() {
			super("SHA256", 32);
		}
	}
	
	public static class SHA384DINSIG extends RSADINSIG {
		public SHA384DINSIG() {
			super("SHA384", 48);
		}
	}
	
	public static class SHA512DINSIG extends RSADINSIG {
		public SHA512DINSIG() {
			super("SHA512", 64);
		}
	}
	
	public static class WHIRLPOOLDINSIG extends RSADINSIG {
		public WHIRLPOOLDINSIG() {
			super("WHIRLPOOL", 64);
		}
	}

	/**
	 * Uses the bare "RSA" suffix, so for example SHA1 is named "SHA1hashedWithRSA" and takes
	 * exactly 20 bytes.
	 */
	public static class RSA extends OCF_RAW_Signature {
		public RSA(String hashAlgorithm, int length) {
			super(hashAlgorithm, "RSA", length);
		}
	}

	public static class MD5 extends RSA {
		public MD5() {
			super("MD5", 16);
		}
	}

	public static class SHA1 extends RSA {
		public SHA1() {
			super("SHA1", 20);
		}
	}

	public static class SHA256 extends RSA {
		public SHA256() {
			super("SHA256", 32);
		}
	}
	
	public static class SHA224 extends RSA {
		public SHA224() {
			super("SHA224", 28);
		}
	}

	public static class SHA384 extends RSA {
		public SHA384() {
			super("SHA384", 48);
		}
	}

	public static class SHA512 extends RSA {
		public SHA512() {
			super("SHA512", 64);
		}
	}	
	
	public static class RIPEMD160 extends RSA {
		public RIPEMD160() {
			super("RIPEMD160", 20);
		}
	}

	public static class WHIRLPOOL extends RSA {
		public WHIRLPOOL() {
			super("WHIRLPOOL", 64);
		}
	}
	
	
	
	
	
	
	
	/**
	 * Overrides the signing step and converts the card's plain ECDSA output to X9.62 encoding with
	 * ECDSASignatureConverter. A null result is passed back unchanged.
	 */
	abstract static class X962ECDSASignature extends OCF_RAW_Signature {
		
		X962ECDSASignature(String hashAlgorithm, int hashSize) {
			super(hashAlgorithm, "ECDSA", hashSize);
		}
		
		protected GovCS.ResultObject engineSignOCF() throws java.security.SignatureException,
				InvalidCardChannelException, PinInputTooShortException,
				PinInputTooLongException, PinInputTimeoutException,
				NotYetInitializedException, RetryCounterExpiredException,
				WrongPinException, PinInputCancelledException,
				OperationCancelledException, ResponseCodeException,
				CardTerminalException, IllegalArgumentException {

			GovCS.ResultObject plainSig = super.engineSignOCF();
			
			// card returns PLAIN data as signature -> convert it to X9.62
			if (plainSig == null) return plainSig;
			try {
				// The result data is cast to byte[]. A failed cast or a failed conversion is
				// caught below and rethrown as SignatureException with the cause attached.
				plainSig.setResultData(ECDSASignatureConverter.toX9_62((byte[])plainSig.getResultData()));
				return plainSig;
			} catch (Exception e) {
				throw new java.security.SignatureException(e);
			}
		}
		
		public static class MD5 extends X962ECDSASignature {
			public MD5() {
				super("MD5", 16);
			}
		}

		public static class SHA1 extends X962ECDSASignature {
			public SHA1() {
				super("SHA1", 20);
			}
		}

		public static class SHA256 extends X962ECDSASignature {
			public SHA256() {
				super("SHA256", 32);
			}
		}

		public static class SHA224 extends X962ECDSASignature {
			public SHA224() {
				super("SHA224", 28);
			}
		}

		public static class SHA384 extends X962ECDSASignature {
			public SHA384() {
				super("SHA384", 48);
			}
		}

		public static class SHA512 extends X962ECDSASignature {
			public SHA512() {
				super("SHA512", 64);
			}
		}
		
		public static class RIPEMD160 extends X962ECDSASignature {
			public RIPEMD160() {
				super("RIPEMD160", 20);
			}
		}

		public static class WHIRLPOOL extends X962ECDSASignature {
			public WHIRLPOOL() {
				super("WHIRLPOOL", 64);
			}
		}
	}
	
	/**
	 * Differs from the X9.62 variant only in not overriding the signing step, so the card's
	 * signature bytes are returned unchanged.
	 */
	abstract static class CVCECDSASignature extends OCF_RAW_Signature {
		
		CVCECDSASignature(String hashAlgorithm, int hashSize) {
			super(hashAlgorithm, "ECDSA", hashSize);
		}
		
		public static class MD5 extends CVCECDSASignature {
			public MD5() {
				super("MD5", 16);
			}
		}

		public static class SHA1 extends CVCECDSASignature {
			public SHA1() {
				super("SHA1", 20);
			}
		}

		public static class SHA256 extends CVCECDSASignature {
			public SHA256() {
				super("SHA256", 32);
			}
		}

		public static class SHA224 extends CVCECDSASignature {
			public SHA224() {
				super("SHA224", 28);
			}
		}

		public static class SHA384 extends CVCECDSASignature {
			public SHA384() {
				super("SHA384", 48);
			}
		}

		public static class SHA512 extends CVCECDSASignature {
			public SHA512() {
				super("SHA512", 64);
			}
		}
		
		public static class RIPEMD160 extends CVCECDSASignature {
			public RIPEMD160() {
				super("RIPEMD160", 20);
			}
		}

		public static class WHIRLPOOL extends CVCECDSASignature {
			public WHIRLPOOL() {
				super("WHIRLPOOL", 64);
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Set by engineInitSign and set back to null after each signing attempt, so each signature
	 * needs a fresh init.
	 */
	private OCFPrivateKey privateKey = null;
	/**
	 * Fixed-size buffer for the precomputed hash. Its size is set once in the constructor and kept
	 * when the buffer is replaced.
	 */
	private byte[] hash = null;
	/**
	 * Number of hash bytes filled so far. It ranges from 0 to hash.length.
	 */
	private int length = 0;
	private final String hashAlgorithm;
	private final String algorithm;
	/**
	 * Stays set after signing, because only key, buffer and count are reset.
	 */
	private AlgorithmParameters algorithmParameters;

	protected OCF_RAW_Signature(String _hashAlgorithm, String algorithm,
			int _hashSizeInBytes) {
		this.hashAlgorithm = _hashAlgorithm;
		this.hash = new byte[_hashSizeInBytes];

		// The composed name is the lookup key for OCFAlgorithmParameters, e.g. "SHA384" and
		// "ECDSA" give "SHA384hashedWithECDSA".
		this.algorithm = _hashAlgorithm + "hashedWith" + algorithm;
	}

	/**
	 * Neither parameter accessor is supported. Both throw the unchecked
	 * UnsupportedOperationException rather than InvalidParameterException.
	 */
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(
				"Method engineSetParameter() not yet implemented.");
	}

	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(
				"Method engineGetParameter() not yet implemented.");
	}

	protected void engineInitSign(PrivateKey _privateKey)
			throws InvalidKeyException {
		if ((_privateKey instanceof OCFPrivateKey) == false)
			throw new InvalidKeyException("must be an OCF private key");
		this.privateKey = (OCFPrivateKey) _privateKey;
		// Resetting the count discards bytes fed before this init. Old bytes stay in the buffer
		// but are overwritten by the next updates.
		this.length = 0;

		X509Certificate c = this.privateKey.getOCFCertificatInfo()
				.getX509Certificate();
		// getKeyUsage returns null when the certificate has no key usage extension.
		if (c.getKeyUsage() == null)
			throw new InvalidKeyException("no key usage available");
		// In X.509, index 0 is digitalSignature and index 1 is nonRepudiation, and at least one of
		// them must be set here. This guarantees that one of the branches below assigns the
		// parameters.
		if ((c.getKeyUsage()[0] == false) && (c.getKeyUsage()[1] == false))
			throw new InvalidKeyException("wrong key usage");

		try {
			// If both bits are set, the signature branch wins. engineSignOCF tests the bits in the
			// same order, so the parameters always match the card operation it picks.
			if (c.getKeyUsage()[1]) { // key can be used for signing
				LOG.debug("using signature algorithm parameters");
				this.algorithmParameters = OCFAlgorithmParameters.getInstance(
						this.algorithm, this.privateKey.getAlgorithm(
								UsageRelated.Usage.SIGNATURE, algorithm)
								.getAlgorithmParameterSpec());
			} else if (c.getKeyUsage()[0]) { // key can be used for
				// authentication
				LOG.debug("using authentication algorithm parameters");
				this.algorithmParameters = OCFAlgorithmParameters
						.getInstance(this.algorithm,
								this.privateKey.getAlgorithm(
										UsageRelated.Usage.AUTHENTICATION, algorithm)
										.getAlgorithmParameterSpec());
			}
			LOG.debug("algorithm parameters found: " + (this.algorithmParameters != null));
		} catch (InvalidParameterSpecException e) {
			throw new InvalidKeyException("failed initializing parameter spec: "
					+ e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("failed initializing parameter spec: "
					+ e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException("failed initializing parameter spec: "
					+ e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new InvalidKeyException("failed initializing parameter spec: "
					+ e.getMessage(), e);
		}
		
		
	}

	/**
	 * Refuses bytes once the buffer is full. For SHA1 the 21st byte throws, and the 20 bytes
	 * already stored stay in place.
	 */
	protected void engineUpdate(byte b) throws java.security.SignatureException {
		if (this.length == this.hash.length) {
			throw new java.security.SignatureException(this.hashAlgorithm
					+ " hash value can't exceed " + this.hash.length + " bytes");
		}
		this.hash[this.length++] = b;
	}

	/**
	 * Delegates byte by byte, so an oversized array fills the buffer first and then throws.
	 * Passing 25 bytes to a 20-byte buffer stores 20 bytes and then fails.
	 */
	protected void engineUpdate(byte[] bytes, int offset, int _length)
			throws java.security.SignatureException {
		for (int i = 0; i < _length; i++)
			engineUpdate(bytes[offset + i]);
	}

	protected GovCS.ResultObject engineSignOCF() throws java.security.SignatureException,
			InvalidCardChannelException, PinInputTooShortException,
			PinInputTooLongException, PinInputTimeoutException,
			NotYetInitializedException, RetryCounterExpiredException,
			WrongPinException, PinInputCancelledException,
			OperationCancelledException, ResponseCodeException,
			CardTerminalException,  IllegalArgumentException  {
		// The hash must be exactly the right length. 19 bytes for SHA1 throws before the try
		// block, so key and buffer are kept and the caller may still add the missing byte.
		if (this.length != this.hash.length)
			throw new java.security.SignatureException(this.hashAlgorithm
					+ " hash value have to be " + this.hash.length + " bytes long");

		CryptoCardService cs = this.privateKey.getCardService();
		GovCS.ResultObject ro = null;
		try {

			// Re-reads the key usage from the certificate instead of storing the choice made at
			// init, using the same order of bits.
			X509Certificate c = this.privateKey.getOCFCertificatInfo()
					.getX509Certificate();
			if (c.getKeyUsage()[1]) { // key can be used for signing
				LOG.debug("GovCS.signHash");
				ro = cs.signHash(this.privateKey.getOCFCertificatInfo(),
						this.hash, this.privateKey.getPIN(),
						this.hashAlgorithm, this.algorithmParameters);
			} else if (c.getKeyUsage()[0]) { // key can be used for
				// authentication
				LOG.debug("GovCS.authenticate");
				ro = cs.authentify(this.privateKey.getOCFCertificatInfo(),
						this.hash, this.privateKey.getPIN(),
						this.hashAlgorithm, this.algorithmParameters);
			}
		} finally {
			// Key and hash are cleared whether the card call returns or throws; a fresh buffer
			// lets the instance take the next hash after a new initSign.
			this.privateKey = null;
			this.hash = new byte[this.hash.length];
			this.length = 0;
		}
		return ro;
	}

	/**
	 * Returns what the last engineInitSign found, which is null before any init. The value is kept
	 * after signing.
	 */
	protected AlgorithmParameters engineGetParameters() {
		return this.algorithmParameters;
	}
}
