package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFKeyStoreParameterInputStream;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;
import opencard.core.terminal.CardTerminalRegistry;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Test fixture: a simulated card (data file in simcard/) in the simulated reader, the key store "OCF"
 * loaded with it, and the card service that the client card service factory chose for it, with the
 * steps the card tests share: through the card service, or through the JCA as a program does. Closing stops the key store's card services and puts the former card
 * back.
 */
public final class SimulatedCardService implements AutoCloseable {

	public static final char[] PIN = "123456".toCharArray();

	public final GovCS service;
	private final KeyStore keyStore;
	private final Map<String, OCFCertificateInfo> byKey = new HashMap<>();
	private final Map<String, String> aliasByKey = new HashMap<>();
	private final SimulatedSmartCard previous;

	private SimulatedCardService(String cardData) throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/" + cardData));
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		keyStore = KeyStore.getInstance("OCF", "OCF");
		keyStore.load(new OCFKeyStoreParameterInputStream(), null);
		GovCS cs = null;
		for (String alias : keyEntries()) {
			OCFPrivateKey key = (OCFPrivateKey) keyStore.getKey(alias, null);
			OCFCertificateInfo info = key.getOCFCertificatInfo();
			if (info.getKey() != null) {
				byKey.put(info.getKey().getName(), info);
				aliasByKey.put(info.getKey().getName(), alias);
				cs = key.getCardService();
			}
		}
		assertNotNull(cs, "no card key in the key store for " + cardData);
		service = cs;
		// the two steps no provider code takes yet: terminal attributes and PIN dialog class
		service.analizeCardTerminal(CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), true);
		service.setGovCHVDialog(DefaultGovCHVDialog.class);
	}

	private List<String> keyEntries() throws Exception {
		List<String> keys = new ArrayList<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				keys.add(alias);
			}
		}
		return keys;
	}

	/** Loads the key store "OCF" with the card of the data file simcard/{cardData} in the simulated reader. */
	public static SimulatedCardService insert(String cardData) throws Exception {
		return new SimulatedCardService(cardData);
	}

	/** The certificate info of the card's key of that name in the key store. */
	public OCFCertificateInfo key(String name) {
		OCFCertificateInfo info = byKey.get(name);
		assertNotNull(info, name + " not among " + byKey.keySet());
		return info;
	}

	/** The PIN of the key has 3 tries left, and a wrong PIN takes one. */
	public void assertWrongPinCountsDown(OCFCertificateInfo info) throws Exception {
		assertEquals(3, service.getRetryCount(info));
		assertThrows(WrongPinException.class, () -> service.verifyPassword(info, "654321".toCharArray()));
		assertEquals(2, service.getRetryCount(info));
	}

	/** A wrong PIN is refused with the retries left that the card reports. */
	public void assertWrongPinLeaves(OCFCertificateInfo info, int retries) {
		WrongPinException wrong = assertThrows(WrongPinException.class, () -> service.verifyPassword(info, "654321".toCharArray()));
		assertEquals(retries, wrong.getRetries());
	}

	/** A staple-sign card: no retry counter is read (-1), and a wrong PIN is refused. */
	public void assertStapleCardRefusesWrongPin(OCFCertificateInfo info) throws Exception {
		assertEquals(-1, service.getRetryCount(info));
		assertThrows(WrongPinException.class, () -> service.verifyPassword(info, "654321".toCharArray()));
	}

	/** Decrypts a secret encrypted with RSA PKCS#1 v1.5 for the key's certificate (padding indicator 81). */
	public void assertDecryptsRSA(OCFCertificateInfo info, String algorithmId) throws Exception {
		assertDecryptsRSA(info, PIN, algorithmId);
	}

	/** The same with the PIN given. */
	public void assertDecryptsRSA(OCFCertificateInfo info, char[] pin, String algorithmId) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, info.getX509Certificate().getPublicKey());
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null,
				HexUtil.parse("81"), algorithmId == null ? null : HexUtil.parse(algorithmId)));
		GovCS.ResultObject decrypted = service.decrypt(info, cipher.doFinal(secret), pin, parameters);
		assertEquals(0x9000, decrypted.getResultCode());
		assertArrayEquals(secret, (byte[]) decrypted.getResultData());
	}

	/**
	 * Signs a text through the JCA, as a program does: the card key from the key store (the PIN
	 * verified on the way) in a Signature of the provider "OCF" ("SHA256withRSA" for hash algorithm
	 * "SHA256"); the signature checked with the certificate's key.
	 */
	public void assertSigns(OCFCertificateInfo info, char[] pin, String hashAlgorithm, String text) throws Exception {
		assertSigns(info, pin, hashAlgorithm + "withRSA", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Signs through the JCA with the PIN 123456 and the signature algorithm given ("SHA256withRSA",
	 * "SHA256withRSAandMGF1", "SHA384withECDSA"), checked with the certificate's key.
	 */
	public void assertSigns(OCFCertificateInfo info, String algorithm) throws Exception {
		assertSigns(info, PIN, algorithm);
	}

	/** Signs through the JCA with the PIN given (null: none) and the signature algorithm given. */
	public void assertSigns(OCFCertificateInfo info, char[] pin, String algorithm) throws Exception {
		assertSigns(info, pin, algorithm, "to be signed".getBytes(StandardCharsets.UTF_8));
	}

	private void assertSigns(OCFCertificateInfo info, char[] pin, String algorithm, byte[] data) throws Exception {
		Signature signature = Signature.getInstance(algorithm, "OCF");
		signature.initSign(privateKey(info, pin));
		signature.update(data);
		assertTrue(verifies(algorithm, info.getX509Certificate().getPublicKey(), data, signature.sign()), algorithm);
	}

	/**
	 * Client authentication over a hash; the card signs what it is given (the hash, or its
	 * DigestInfo where the card service wraps it).
	 */
	public void assertAuthenticates(OCFCertificateInfo info, char[] pin, String hashAlgorithm, boolean digestInfo) throws Exception {
		byte[] challenge = "challenge".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance(hashAlgorithm.replace("SHA", "SHA-")).digest(challenge);
		GovCS.ResultObject authenticated = service.authentify(info, hash, pin, hashAlgorithm, null);
		assertEquals(0x9000, authenticated.getResultCode());
		assertTrue(verifies(digestInfo ? hashAlgorithm + "withRSA" : "NONEwithRSA", info.getX509Certificate().getPublicKey(),
				digestInfo ? challenge : hash, (byte[]) authenticated.getResultData()));
	}

	/**
	 * Decrypts an RSA PKCS#1 v1.5 cryptogram made for the certificate's key through the JCA, as a
	 * program does: the card key from the key store in a Cipher "RSA" of the provider "OCF".
	 */
	public void assertDecrypts(OCFCertificateInfo info, char[] pin) throws Exception {
		assertDecrypts(info, pin, "RSA/ECB/PKCS1Padding", "RSA");
	}

	/** The same with a cryptogram made by BC's Cipher {encryption} and decrypted by the Cipher {transformation} of "OCF" (OAEP). */
	public void assertDecrypts(OCFCertificateInfo info, char[] pin, String encryption, String transformation) throws Exception {
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		Cipher encrypt = Cipher.getInstance(encryption, "BC");
		encrypt.init(Cipher.ENCRYPT_MODE, info.getX509Certificate().getPublicKey());
		Cipher decrypt = Cipher.getInstance(transformation, "OCF");
		decrypt.init(Cipher.DECRYPT_MODE, privateKey(info, pin));
		assertArrayEquals(secret, decrypt.doFinal(encrypt.doFinal(secret)));
	}

	/** A key whose certificate has no encipherment key usage (a QES key) is refused by a Cipher "RSA" of "OCF". */
	public void assertCipherRefuses(OCFCertificateInfo info) throws Exception {
		Cipher decrypt = Cipher.getInstance("RSA", "OCF");
		PrivateKey key = privateKey(info, PIN);
		assertThrows(InvalidKeyException.class, () -> decrypt.init(Cipher.DECRYPT_MODE, key));
	}

	/** The card key of a certificate info from the key store, with the PIN given. */
	private PrivateKey privateKey(OCFCertificateInfo info, char[] pin) throws Exception {
		String alias = aliasByKey.get(info.getKey().getName());
		assertNotNull(alias, info.getKey().getName() + " not among " + aliasByKey.keySet());
		return (PrivateKey) keyStore.getKey(alias, pin);
	}

	private static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, "BC");
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	@Override
	public void close() throws Exception {
		keyStore.store(null, null);
		if (previous != null) {
			SimulatedCardTerminal.getTerminal().insertCard(previous);
		}
	}
}
