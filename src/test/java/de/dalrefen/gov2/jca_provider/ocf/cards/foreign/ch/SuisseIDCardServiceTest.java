package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * QuoVadis cards of the SuisseID layout (CardOS 4.3B) on the simulated reader, told apart by their
 * file and application probes and the PKCS#15 token info: the SuisseID card, the multi-sign card (no retry counter asked), and the USB token
 * that the factory registers only with the CH test property set. Certificate read, retry counter,
 * and a signature through the key store.
 */
class SuisseIDCardServiceTest {

	@Test
	void quoVadisSuisseIDReadsCertificateAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("suisseid-quovadis-card.properties")) {
			assertEquals(SuisseIDQuoVadis.class, card.service.getClass());
			OCFCertificateInfo sig = card.key("SignatureKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", sig.getX509Certificate().getSubjectX500Principal().getName());
			card.assertWrongPinCountsDown(sig);
			card.assertSigns(sig, "123456".toCharArray(), "SHA256", "to be signed");
		}
	}

	@Test
	void multiSignCardAsksNoRetryCounterAndSigns() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("quovadis-multisign-card.properties")) {
			assertInstanceOf(MultiSignSuisseIDQuoVadis.class, card.service);
			assertTrue(card.service.isMultiSign());
			OCFCertificateInfo sig = card.key("SignatureKey");
			assertEquals(-1, card.service.getRetryCount(sig));
			card.assertSigns(sig, "123456".toCharArray(), "SHA256", "to be signed");
		}
	}

	@Test
	void quoVadisTokenRecognisedWithTheChTestProperty() throws Exception {
		System.setProperty("SYSTEM_PROPERTY_KEY_TEST_CH", "");
		try (SimulatedCardService card = SimulatedCardService.insert("quovadis-token-card.properties")) {
			assertInstanceOf(QuoVadisToken.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			assertEquals(3, card.service.getRetryCount(sig));
			card.assertSigns(sig, "123456".toCharArray(), "SHA1", "to be signed");
		} finally {
			System.clearProperty("SYSTEM_PROPERTY_KEY_TEST_CH");
		}
	}
}
