package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.it.infocert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * An InfoCert signature card (GPK, as the Certinomis cards) on the simulated reader, told from a
 * Certinomis card by the issuer in its PKCS#15 token info, then used through its card service: the
 * certificate found in the file read in chunks, retry counter, 16-byte PIN blocks and a signature
 * over the hash put by PSO HASH, with the key taken from the key store (its PIN verified there, so
 * that the card answers the signature's PIN check with 9000).
 */
class InfoCertCardServiceTest {

	@Test
	void recognisedByTokenInfoReadsCertificateAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("infocert-card.properties")) {
			GovCS cs = assertInstanceOf(InfoCert.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", sig.getX509Certificate().getSubjectX500Principal().getName());

			assertEquals(3, cs.getRetryCount(sig));
			WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(sig, "654321".toCharArray()));
			assertEquals(2, wrong.getRetries());

			card.assertSigns(sig, "123456".toCharArray(), "SHA1", "to be signed");
			// the family's only key is a signature key: no Cipher takes it
			card.assertCipherRefuses(sig);
		}
	}
}
