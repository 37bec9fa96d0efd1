package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.MessageDigest;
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
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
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
 * steps the card tests share. Closing stops the key store's card services and puts the former card
 * back.
 */
public final class SimulatedCardService implements AutoCloseable {

	public static final char[] PIN = "123456".toCharArray();

	public final GovCS service;
	private final KeyStore keyStore;
	private final Map<String, OCFCertificateInfo> byKey = new HashMap<>();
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
		// OpenCard reads the card on its own thread and then adds all its entries at once
		for (int i = 0; i < 200 && keyEntries().isEmpty(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
		GovCS cs = null;
		for (String alias : keyEntries()) {
			OCFPrivateKey key = (OCFPrivateKey) keyStore.getKey(alias, null);
			OCFCertificateInfo info = key.getOCFCertificatInfo();
			if (info.getKey() != null) {
				byKey.put(info.getKey().getName(), info);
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

	/** A staple-sign card: no retry counter is read (-1), and a wrong PIN is refused. */
	public void assertStapleCardRefusesWrongPin(OCFCertificateInfo info) throws Exception {
		assertEquals(-1, service.getRetryCount(info));
		assertThrows(WrongPinException.class, () -> service.verifyPassword(info, "654321".toCharArray()));
	}

	/**
	 * Signs the hash (hashAlgorithm as the card services name it: SHA1, SHA256) of a text with the
	 * key (algorithm name and card algorithm id as the algorithm provider names them) and checks the
	 * signature with the key's certificate (verifyAlgorithm, a JCA signature name).
	 */
	public void assertSigns(OCFCertificateInfo info, String hashAlgorithm, String algorithm, Boolean digestInfo, String algorithmId,
			String verifyAlgorithm) throws Exception {
		byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance(hashAlgorithm.replace("SHA", "SHA-")).digest(data);
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance(algorithm,
				new CardExecutionSignAuthenticateParameterSpec(algorithm, null, digestInfo, algorithmId == null ? null : HexUtil.parse(algorithmId)));
		// in a card transaction, as the host signs (a staple-sign card keeps it until its end)
		boolean started = service.beginTransaction();
		GovCS.ResultObject signed;
		try {
			signed = service.signHash(info, hash, PIN, hashAlgorithm, parameters);
		} finally {
			service.endTransaction(started);
		}
		assertEquals(0x9000, signed.getResultCode());
		assertNotNull(signed.getResultData());
		Signature verifier = Signature.getInstance(verifyAlgorithm);
		verifier.initVerify(info.getX509Certificate());
		verifier.update(data);
		assertTrue(verifier.verify((byte[]) signed.getResultData()));
	}

	/**
	 * Client authentication: the key signs the hash (SHA1, SHA256) of a text, checked with the key's
	 * certificate (verifyAlgorithm, a JCA signature name).
	 */
	public void assertAuthenticates(OCFCertificateInfo info, String hashAlgorithm, String verifyAlgorithm) throws Exception {
		byte[] data = "client authentication".getBytes(StandardCharsets.UTF_8);
		byte[] hash = MessageDigest.getInstance(hashAlgorithm.replace("SHA", "SHA-")).digest(data);
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance(verifyAlgorithm,
				new CardExecutionSignAuthenticateParameterSpec(verifyAlgorithm, null, Boolean.TRUE, null));
		GovCS.ResultObject authenticated = service.authentify(info, hash, PIN, hashAlgorithm, parameters);
		assertEquals(0x9000, authenticated.getResultCode());
		Signature verifier = Signature.getInstance(verifyAlgorithm);
		verifier.initVerify(info.getX509Certificate());
		verifier.update(data);
		assertTrue(verifier.verify((byte[]) authenticated.getResultData()));
	}

	/** Decrypts a secret encrypted with RSA PKCS#1 v1.5 for the key's certificate (padding indicator 81). */
	public void assertDecryptsRSA(OCFCertificateInfo info, String algorithmId) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, info.getX509Certificate().getPublicKey());
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance("RSA", new CardExecutionDecryptRSAParameterSpec("RSA", null, null,
				HexUtil.parse("81"), algorithmId == null ? null : HexUtil.parse(algorithmId)));
		GovCS.ResultObject decrypted = service.decrypt(info, cipher.doFinal(secret), PIN, parameters);
		assertEquals(0x9000, decrypted.getResultCode());
		assertArrayEquals(secret, (byte[]) decrypted.getResultData());
	}

	@Override
	public void close() throws Exception {
		keyStore.store(null, null);
		if (previous != null) {
			SimulatedCardTerminal.getTerminal().insertCard(previous);
		}
	}
}
