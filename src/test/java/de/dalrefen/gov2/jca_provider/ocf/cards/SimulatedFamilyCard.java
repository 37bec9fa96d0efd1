package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFKeyStoreParameterInputStream;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;
import opencard.core.terminal.CardTerminalRegistry;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Test fixture: a card of a family, given as simulated card data, in the simulated reader, found
 * by the OCF key store's load; the card service the factory chose for it, the key store's aliases
 * and the card's certificate infos by key name.
 */
public final class SimulatedFamilyCard implements AutoCloseable {

	public final GovCS cs;

	public final Map<String, OCFCertificateInfo> byKey = new HashMap<>();

	private final List<String> aliases;

	private final KeyStore ks;

	private final SimulatedSmartCard previous;

	private SimulatedFamilyCard(String cardData) throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/" + cardData));
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		Properties p = new Properties();
		p.setProperty("OpenCard.services", GovCSClientFactory.class.getName());
		OCFKeyStoreParameterInputStream parameters = new OCFKeyStoreParameterInputStream();
		parameters.setOCFProperties(p);
		ks = KeyStore.getInstance("OCF", "OCF");
		ks.load(parameters, null);
		// OpenCard polls the reader on its own thread: the card comes after the load, and its
		// certificates then become aliases
		CardTerminalManager ctm = CardTerminalManager.getInstance(p, null, null);
		Vector<GovCS> services = ctm.getConnectedCardServices();
		for (int i = 0; i < 100 && (services.isEmpty() || !ks.aliases().hasMoreElements()); i++) {
			Thread.sleep(100);
			services = ctm.getConnectedCardServices();
		}
		aliases = Collections.list(ks.aliases());
		cs = services.isEmpty() ? null : services.get(0);
		if (cs != null) {
			// the two steps no provider code takes yet: terminal attributes and PIN dialog class
			cs.analizeCardTerminal(CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), true);
			cs.setGovCHVDialog(DefaultGovCHVDialog.class);
			for (OCFCertificateInfo info : cs.getAllCertificates()) {
				if (info.getKey() != null) {
					byKey.put(info.getKey().getName(), info);
				}
			}
		}
	}

	/** Inserts the card of simcard/&lt;cardData&gt; and waits for its card service. */
	public static SimulatedFamilyCard insert(String cardData) throws Exception {
		return new SimulatedFamilyCard(cardData);
	}

	/**
	 * Signs a text through the JCA, as a program does: the card key from the key store (the PIN
	 * verified on the way) in a Signature of the provider "OCF" ("SHA256withRSA" for hash algorithm
	 * "SHA256"); the signature checked with the certificate's key.
	 */
	public void assertSigns(OCFCertificateInfo info, char[] pin, String hashAlgorithm, String text) throws Exception {
		Signature signature = Signature.getInstance(hashAlgorithm + "withRSA", "OCF");
		signature.initSign((PrivateKey) ks.getKey(alias(info), pin));
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		assertTrue(verifies(hashAlgorithm + "withRSA", info.getX509Certificate().getPublicKey(), text.getBytes(StandardCharsets.UTF_8), signature.sign()), text);
	}

	/**
	 * Client authentication over a hash; the card signs what it is given (the hash, or its
	 * DigestInfo where the card service wraps it).
	 */
	public void assertAuthenticates(OCFCertificateInfo info, char[] pin, String hashAlgorithm, boolean digestInfo) throws Exception {
		byte[] challenge = "challenge".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance(hashAlgorithm.replace("SHA", "SHA-")).digest(challenge);
		GovCS.ResultObject authenticated = cs.authentify(info, hash, pin, hashAlgorithm, null);
		assertEquals(0x9000, authenticated.getResultCode());
		assertTrue(verifies(digestInfo ? hashAlgorithm + "withRSA" : "NONEwithRSA", info.getX509Certificate().getPublicKey(),
				digestInfo ? challenge : hash, (byte[]) authenticated.getResultData()));
	}

	/**
	 * Decrypts an RSA PKCS#1 v1.5 cryptogram made for the certificate's key, through the card
	 * service (the JCA Cipher wants an algorithm provider that these cards' keys don't name).
	 */
	public void assertDecrypts(OCFCertificateInfo info, char[] pin) throws Exception {
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		GovCS.ResultObject decrypted = cs.decrypt(info, encrypt(info.getX509Certificate().getPublicKey(), secret), pin,
				OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null, null, null)));
		assertEquals(0x9000, decrypted.getResultCode());
		assertArrayEquals(secret, (byte[]) decrypted.getResultData());
	}

	/** The key store's alias of the card key of a certificate info. */
	private String alias(OCFCertificateInfo info) throws Exception {
		String alias = null;
		for (String a : aliases) {
			if (a.contains(", " + info.getKey().getName() + " (key), ")) {
				alias = a;
			}
		}
		assertTrue(alias != null && ks.isKeyEntry(alias), aliases.toString());
		return alias;
	}

	private static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, "BC");
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	private static byte[] encrypt(PublicKey key, byte[] secret) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(secret);
	}

	@Override
	public void close() throws Exception {
		ks.store(null, null);
		if (previous != null) {
			SimulatedCardTerminal.getTerminal().insertCard(previous);
		}
	}
}
