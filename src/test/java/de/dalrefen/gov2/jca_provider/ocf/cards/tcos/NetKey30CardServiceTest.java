package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * A TeleSec NetKey 3.0 multicard on the simulated reader, found by the card service factory from
 * its historical bytes, EF.GDO, its applications and EF 2F00, then used through its card service
 * with the keys of the NetKey application: PIN, signature, client authentication (a block padded
 * by the host and sent with PSO DECIPHER) and decryption.
 */
class NetKey30CardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void multicardRecognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("netkey30m-card.properties")) {
			assertInstanceOf(NetKey30M.class, card.service);
			OCFCertificateInfo sig = card.key("AdvancedSignatureKey");
			OCFCertificateInfo aut = card.key("AuthenticationKey");
			OCFCertificateInfo dec = card.key("EncryptionKey/E4DecryptionKey");

			card.assertWrongPinLeaves(sig, 2);

			card.assertSigns(sig, PIN, "SHA256", "to be signed");
			card.assertDecrypts(dec, PIN);
			card.assertAuthenticates(aut, PIN, "SHA256", true);
			// the authentication key has its own certificate: a Signature authenticates with it
			card.assertSigns(aut, PIN, "SHA256", "client authentication");
		}
	}

	@Test
	void hessenPkiBosKeysReadTheirOwnCertificates() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("hessenpki-bos-card.properties")) {
			assertInstanceOf(HessenPKIBOSNetKey30.class, card.service);
			// the second application: key 83 with its certificate in EF 4352, key 84 with its own in EF 4353
			assertEquals("O=Simulated Card,CN=Simulated Card RSA Encryption",
					card.key("HessenPKIDecrpytionKey2").getX509Certificate().getSubjectX500Principal().getName());
			assertEquals("O=Simulated Card,CN=Simulated Card RSA Authentication and Encryption",
					card.key("HessenPKIDecrpytionKey3").getX509Certificate().getSubjectX500Principal().getName());
		}
	}
}
