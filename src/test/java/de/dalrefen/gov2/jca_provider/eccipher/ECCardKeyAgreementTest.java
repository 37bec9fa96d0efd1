/*
 * Checks that the card's EC decryption key, used through the OCF key store on the simulated
 * reader, gives the same ECDH secret that Bouncy Castle computes on the peer side. The test puts a
 * card image into the shared simulated terminal and waits for a key entry whose certificate allows
 * key agreement. It then compares the peer's secret with the OCF KeyAgreement's result twice, and
 * with the OCF EC Cipher decrypting the peer's point. Last, it compares the key encryption keys
 * that both sides derive through the SHA-256 KDF from the same user keying material, and it puts
 * the earlier card back at the end.
 */
package de.dalrefen.gov2.jca_provider.eccipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * KeyAgreement "ECDH" and Cipher "EC" of the provider with the EC decryption key of a CardOS 6.0
 * card (D-Trust 5.1 Multicard ECC layout) on the simulated reader: the card's shared secret equals
 * the one the peer computes with the card certificate's public key, and the CMS key agreement
 * scheme derives the peer's key encryption key from it.
 */
class ECCardKeyAgreementTest {

	/**
	 * Passed as the key password to getKey for the card's private key.
	 */
	private static final char[] PIN = "123456".toCharArray();

	@Test
	void cardEcdhAndEcDecryptGiveThePeersSecret() throws Exception {
		SimulatedProvider.install();
		// Selects the simulated terminal factory type for javax.smartcardio, and is set before the
		// OCF key store is created and loaded.
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		System.setProperty("PIN_GUI_ENABLED", "false");
		// Remembered so the finally block can put the earlier card back into the shared terminal;
		// if it is null, nothing is put back.
		SimulatedSmartCard previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/cardos60-ec-card.properties"));
		// Security.addProvider ignores a provider whose name is already registered, so repeated
		// runs in one JVM keep the first instance; OCF has to be registered before getInstance
		// names it as provider.
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		KeyStore ks = KeyStore.getInstance("OCF", "OCF");
		try {
			ks.load(null, null);
			String alias = null;
			// Polls for up to 200 rounds with 100 ms pauses, about 20 seconds, for a key entry
			// whose certificate has key usage bit 4 (keyAgreement) set; once a match is found it
			// still sleeps once before the loop ends.
			for (int i = 0; i < 200 && alias == null; i++) {
				for (String a : Collections.list(ks.aliases())) {
					X509Certificate c = (X509Certificate) ks.getCertificate(a);
					if (ks.isKeyEntry(a) && c != null && c.getKeyUsage()[4]) {
						alias = a;
					}
				}
				Thread.sleep(100);
			}
			// The message lists the aliases seen and is built only when the assertion fails.
			assertNotNull(alias, () -> "no EC decryption key: " + aliases(ks));
			ECPublicKey cardPublic = (ECPublicKey) ks.getCertificate(alias).getPublicKey();
			PrivateKey cardKey = (PrivateKey) ks.getKey(alias, PIN);

			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
			// The peer key is made on the card key's own domain parameters so both keys lie on one
			// curve, as ECDH needs.
			generator.initialize(cardPublic.getParams());
			KeyPair peer = generator.generateKeyPair();
			KeyAgreement peerSide = KeyAgreement.getInstance("ECDH", "BC");
			peerSide.init(peer.getPrivate());
			peerSide.doPhase(cardPublic, true);
			// Reference secret from the peer's private key and the public key in the card
			// certificate.
			byte[] expected = peerSide.generateSecret();

			KeyAgreement cardSide = KeyAgreement.getInstance("ECDH", "OCF");
			cardSide.init(cardKey);
			cardSide.doPhase(peer.getPublic(), true);
			assertArrayEquals(expected, cardSide.generateSecret());
			// generateSecret resets the agreement, so the same object takes the next peer key
			cardSide.doPhase(peer.getPublic(), true);
			assertArrayEquals(expected, cardSide.generateSecret());

			Cipher cipher = Cipher.getInstance("EC", "OCF");
			cipher.init(Cipher.DECRYPT_MODE, cardKey);
			// The peer's public point in uncompressed encoding serves as the ciphertext;
			// decrypting it with the card key must give the same secret as the agreement.
			byte[] point = new org.bouncycastle.jce.provider.JCEECPublicKey((ECPublicKey) peer.getPublic()).getQ().getEncoded(false);
			assertArrayEquals(expected, cipher.doFinal(point));

			// CMS (RFC 5753) scheme dhSinglePass-stdDH-sha256kdf: the card's secret through the X9.63 KDF
			// gives the peer's key encryption key
			byte[] ukm = "user keying material".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
			// Both sides ask for a key for this same AES-256 wrap algorithm, so their derived keys
			// can be compared byte for byte.
			String wrap = NISTObjectIdentifiers.id_aes256_wrap.getId();
			KeyAgreement peerCms = KeyAgreement.getInstance("ECDHWITHSHA256KDF", "BC");
			peerCms.init(peer.getPrivate(), new UserKeyingMaterialSpec(ukm));
			peerCms.doPhase(cardPublic, true);
			// The card side is chosen by the scheme OID and the peer side by its Bouncy Castle
			// name; both get the same user keying material, which goes into the KDF.
			KeyAgreement cardCms = KeyAgreement.getInstance(SECObjectIdentifiers.dhSinglePass_stdDH_sha256kdf_scheme.getId(), "OCF");
			cardCms.init(cardKey, new UserKeyingMaterialSpec(ukm));
			cardCms.doPhase(peer.getPublic(), true);
			assertArrayEquals(peerCms.generateSecret(wrap).getEncoded(), cardCms.generateSecret(wrap).getEncoded());
		} finally {
			// Runs even when an assertion fails, so the earlier card goes back into the shared
			// terminal for later tests.
			ks.store(null, null);
			if (previous != null) {
				SimulatedCardTerminal.getTerminal().insertCard(previous);
			}
		}
	}

	private static String aliases(KeyStore ks) {
		try {
			return Collections.list(ks.aliases()).toString();
		} catch (Exception e) {
			return e.toString();
		}
	}
}
