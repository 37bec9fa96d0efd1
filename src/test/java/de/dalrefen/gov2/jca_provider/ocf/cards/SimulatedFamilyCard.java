package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;
import opencard.core.terminal.CardTerminalRegistry;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * Test fixture: a card of a family, given as simulated card data, in the simulated reader; the
 * card service the factory chose for it, and its certificate infos by key name.
 */
public final class SimulatedFamilyCard implements AutoCloseable {

	public final GovCS cs;

	public final Map<String, OCFCertificateInfo> byKey = new HashMap<>();

	private final CardTerminalManager ctm;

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
		ctm = CardTerminalManager.getInstance(p, null, null);
		Vector<GovCS> services = ctm.getConnectedCardServices();
		for (int i = 0; i < 100 && services.isEmpty(); i++) {
			Thread.sleep(100);
			services = ctm.getConnectedCardServices();
		}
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
	 * Signs the hash of a text (hash algorithm as the card services name it, e.g. "SHA256") and
	 * checks the signature with the certificate's key.
	 */
	public void assertSigns(OCFCertificateInfo info, char[] pin, String hashAlgorithm, String text) throws Exception {
		String algorithm = hashAlgorithm + "withRSA";
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		GovCS.ResultObject signed = cs.signHash(info, MessageDigest.getInstance(hashAlgorithm.replace("SHA", "SHA-")).digest(data), pin,
				hashAlgorithm, OCFAlgorithmParameters.getInstance(algorithm, new CardExecutionSignAuthenticateParameterSpec(algorithm, null, Boolean.TRUE, null)));
		assertEquals(0x9000, signed.getResultCode());
		assertTrue(verifies(algorithm, info.getX509Certificate().getPublicKey(), data, (byte[]) signed.getResultData()), text);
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

	/** Decrypts an RSA PKCS#1 v1.5 cryptogram made for the certificate's key. */
	public void assertDecrypts(OCFCertificateInfo info, char[] pin) throws Exception {
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		GovCS.ResultObject decrypted = cs.decrypt(info, encrypt(info.getX509Certificate().getPublicKey(), secret), pin,
				OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null, null, null)));
		assertEquals(0x9000, decrypted.getResultCode());
		assertArrayEquals(secret, (byte[]) decrypted.getResultData());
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
		ctm.stopSmartCardServices();
		if (previous != null) {
			SimulatedCardTerminal.getTerminal().insertCard(previous);
		}
	}
}
