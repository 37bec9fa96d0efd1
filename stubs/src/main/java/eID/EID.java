/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package eID;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;

import CryptoServerAPI.CryptoServerException;

/**
 * A session with the (simulated) HSM at a host. Users are announced with one of the
 * prepareAuthentication methods, then {@link #getSessionKeyDH(int)} opens the session; key
 * operations need an open session. Any announced user is accepted: the stand-in keeps no user
 * list, but an RSA key file must exist.
 */
public class EID {

	private final KeyStorage storage;
	private final List<String> users = new ArrayList<String>();
	private volatile boolean session;
	private Thread shutdownHook;

	public EID(String host) throws CryptoServerException {
		if (host == null || host.isEmpty()) {
			throw new CryptoServerException("no HSM address given");
		}
		storage = KeyStorage.forHost(host);
	}

	public synchronized void prepareAuthenticationHMAC(String user, String password)
			throws CryptoServerException {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			throw new CryptoServerException("user and password required");
		}
		users.add(user);
	}

	public synchronized void prepareAuthenticationRSASign(String user, String keyFile,
			String password) throws CryptoServerException {
		if (user == null || user.isEmpty() || keyFile == null || !new File(keyFile).canRead()) {
			throw new CryptoServerException("user and readable key file required");
		}
		users.add(user);
	}

	/**
	 * Opens the session for the announced users.
	 */
	public synchronized void getSessionKeyDH(int bits) throws CryptoServerException {
		if (users.isEmpty()) {
			throw new CryptoServerException("no user authentication prepared");
		}
		session = true;
	}

	/**
	 * A software session does not time out, so nothing needs to be kept alive.
	 */
	public void keepSessionAlive() {
	}

	public synchronized void setEndSessionOnShutdown(boolean end) {
		if (end && shutdownHook == null) {
			shutdownHook = new Thread(() -> session = false, "EID session end");
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		} else if (!end && shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
	}

	public synchronized void endSession() throws CryptoServerException {
		session = false;
	}

	public synchronized void logoff() throws CryptoServerException {
		session = false;
		users.clear();
	}

	private void checkSession() throws CryptoServerException {
		if (!session) {
			throw new CryptoServerException("no open session");
		}
	}

	public byte[] generateRandomBytes(int count) throws CryptoServerException {
		checkSession();
		byte[] result = new byte[count];
		new SecureRandom().nextBytes(result);
		return result;
	}

	public List<KeyAttributes> listKeys() throws CryptoServerException {
		checkSession();
		return storage.list();
	}

	/**
	 * Generates a key: RSA of the given size (2048 if none), or EC on the given curve.
	 */
	public void generateKey(KeyAttributes attributes) throws CryptoServerException {
		checkSession();
		if (attributes.name == null || attributes.name.isEmpty()) {
			throw new CryptoServerException("key name required");
		}
		KeyPair pair;
		try {
			if (attributes.algo == KeyAttributes.ALGO_RSA) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", KeyStorage.BC);
				g.initialize(new RSAKeyGenParameterSpec(attributes.size > 0 ? attributes.size : 2048,
						RSAKeyGenParameterSpec.F4));
				pair = g.generateKeyPair();
			} else if (attributes.algo == KeyAttributes.ALGO_EC) {
				if (attributes.ecCurve == null) {
					throw new CryptoServerException("EC curve required");
				}
				X9ECParameters x9 = X9ECParameters.getInstance(attributes.ecCurve);
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC", KeyStorage.BC);
				g.initialize(new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN(), x9.getH()));
				pair = g.generateKeyPair();
			} else {
				throw new CryptoServerException("unsupported key algorithm " + attributes.algo);
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoServerException("key generation failed: " + e, e);
		}
		storage.add(attributes, pair);
	}

	public void deleteKey(KeyAttributes attributes) throws CryptoServerException {
		checkSession();
		storage.remove(attributes);
	}

	/**
	 * Sets the state of the key to the state in the attributes.
	 */
	public void changeKeyState(KeyAttributes attributes) throws CryptoServerException {
		checkSession();
		storage.setState(attributes, attributes.state);
	}

	/**
	 * @return the public key: an {@link ECDSAPublicKey} or a {@link RSAKeyComponents}.
	 */
	public PublicKey exportPublicKey(KeyAttributes attributes) throws CryptoServerException {
		checkSession();
		PublicKey pub = storage.get(attributes).pair.getPublic();
		if (pub instanceof RSAPublicKey) {
			return new RSAKeyComponents((RSAPublicKey) pub);
		}
		return new ECDSAPublicKey((ECPublicKey) pub);
	}

	/**
	 * Signs a hash with an active key (see {@link MechParams}).
	 */
	public byte[] sign(KeyAttributes attributes, byte[] hash, MechParams mech)
			throws CryptoServerException {
		checkSession();
		KeyStorage.Entry entry = storage.get(attributes);
		if (entry.attributes.state != 1) {
			throw new CryptoServerException("key not active: " + attributes.name);
		}
		if (mech.getMech() != 0) {
			throw new CryptoServerException("unsupported mechanism " + mech.getMech());
		}
		try {
			if (entry.attributes.algo == KeyAttributes.ALGO_RSA) {
				Signature s = Signature.getInstance("NONEwithRSA", KeyStorage.BC);
				s.initSign(entry.pair.getPrivate());
				s.update(digestInfo(hash));
				return s.sign();
			}
			Signature s = Signature.getInstance("NONEwithECDSA", KeyStorage.BC);
			s.initSign(entry.pair.getPrivate());
			s.update(hash);
			ASN1Sequence rs = ASN1Sequence.getInstance(s.sign());
			int len = (((ECPrivateKey) entry.pair.getPrivate()).getParams().getOrder().bitLength()
					+ 7) / 8;
			byte[] plain = new byte[2 * len];
			put(ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), plain, 0, len);
			put(ASN1Integer.getInstance(rs.getObjectAt(1)).getValue(), plain, len, len);
			return plain;
		} catch (GeneralSecurityException | java.io.IOException e) {
			throw new CryptoServerException("signature failed: " + e, e);
		}
	}

	private static void put(BigInteger value, byte[] target, int offset, int len) {
		byte[] b = value.toByteArray();
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, target, offset + len - n, n);
	}

	/**
	 * The DigestInfo for the hash; the hash algorithm follows from the length (SHA-1, SHA-224,
	 * SHA-256, SHA-384, SHA-512).
	 */
	private static byte[] digestInfo(byte[] hash) throws java.io.IOException,
			CryptoServerException {
		ASN1ObjectIdentifier oid;
		switch (hash.length) {
		case 20:
			oid = OIWObjectIdentifiers.idSHA1;
			break;
		case 28:
			oid = NISTObjectIdentifiers.id_sha224;
			break;
		case 32:
			oid = NISTObjectIdentifiers.id_sha256;
			break;
		case 48:
			oid = NISTObjectIdentifiers.id_sha384;
			break;
		case 64:
			oid = NISTObjectIdentifiers.id_sha512;
			break;
		default:
			throw new CryptoServerException("no hash algorithm with " + hash.length + " bytes");
		}
		return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded();
	}
}
