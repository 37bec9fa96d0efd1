package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A TCOS 3.0 SC 2.0 multicard (contact) on the simulated reader, found by the card service factory
 * from its historical bytes and EF 2F00, then used through its card service: certificates, PIN,
 * staple signatures in one transaction, client authentication and decryption.
 */
class TCOS30CardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void multicardRecognisedSignsStapledAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("tcos30sc20m-card.properties")) {
			GovCS cs = assertInstanceOf(TCOS30SC20M.class, card.service);
			OCFCertificateInfo qes = card.key("QualifiedSignatureKey");
			OCFCertificateInfo aut = card.key("AuthenticationKey");
			OCFCertificateInfo dec = card.key("EncryptionKey/DecryptionKey 1");

			// signature PIN: a wrong PIN counts down, the card's counter comes with the exception
			// (a staple card reads no counter of its own accord)
			card.assertWrongPinLeaves(qes, 2);

			// staple signing: two signatures in one transaction, the PIN verified once by the
			// multicard's re-verify loop
			assertTrue(cs.isStapleSign());
			boolean tx = cs.beginTransaction();
			try {
				card.assertSigns(qes, PIN, "SHA256", "first document");
				card.assertSigns(qes, PIN, "SHA256", "second document");
			} finally {
				cs.endTransaction(tx);
			}

			// client authentication: the card signs the hash as given (no DigestInfo)
			card.assertAuthenticates(aut, PIN, "SHA256", false);
			card.assertDecrypts(dec, PIN);
			// a NetKey key signs with the NetKey application's signature key
			card.assertSigns(aut, PIN, "SHA256", "netkey");
		}
	}
}
