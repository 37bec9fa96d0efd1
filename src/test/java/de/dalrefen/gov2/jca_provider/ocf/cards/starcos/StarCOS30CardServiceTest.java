package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A STARCOS 3.0 card (DGN service layout) on the simulated reader, found by the card service factory
 * from its historical bytes and its issuer data, then used through its card service: certificates,
 * retry counter, PIN, signature, client authentication (INTERNAL AUTHENTICATE) and decryption.
 */
class StarCOS30CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos30-card.properties")) {
			assertInstanceOf(StarCOS30DGNService.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("AuthenticationKey");
			OCFCertificateInfo dec = card.key("EncryptionKey/DecryptionKey");

			card.assertWrongPinCountsDown(sig);
			card.assertSigns(sig, "SHA1withRSA");
			// the algorithm chosen tells the hash: RIPEMD160 and SHA-1 are both 20 bytes, SHA-224 put by PSO HASH
			card.assertSigns(sig, "RIPEMD160withRSA");
			card.assertSigns(sig, "SHA224withRSA");
			card.assertSigns(aut, "SHA1withRSA");
			card.assertDecrypts(dec, SimulatedCardService.PIN);
		}
	}
}
