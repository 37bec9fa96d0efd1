package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

/**
 * A STARCOS 3.4 card (D-Trust Card 3.0 standard layout) on the simulated reader, found by the card
 * service factory from its historical bytes and the PKCS#15 token label, then used through its card
 * service: certificates, retry counter, PIN, QES signature and decryption.
 */
class StarCOS34CardServiceTest {

	@Test
	void recognisedReadsCertificatesVerifiesPinSignsAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("starcos34-card.properties")) {
			assertInstanceOf(StarCOS34DTrust30Standard.class, card.service);
			OCFCertificateInfo qes = card.key("QESSignatureKey");
			OCFCertificateInfo aut = card.key("AutDecKey");
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", qes.getX509Certificate().getSubjectX500Principal().getName());

			card.assertWrongPinCountsDown(qes);
			card.assertSigns(qes, "SHA256withRSA");
			card.assertSigns(qes, "SHA256withRSAandMGF1");
			card.assertDecrypts(aut, SimulatedCardService.PIN);
		}
	}

	/**
	 * A hash that the base STARCOS 3.4 card service offers is set with its algorithm byte (MSE SET of
	 * the hash template AA, sent at once), and the key with that byte plus 2 (MSE SET of B6, returned).
	 */
	@ParameterizedTest
	@CsvSource({ "SHA224, 30, 32", "SHA384, 50, 52", "SHA512, 60, 62" })
	void offeredHashGetsItsAlgorithmBytes(String hash, String hashAlgorithm, String keyAlgorithm) throws Exception {
		List<CommandAPDU> sent = new ArrayList<>();
		CardChannel channel = new CardChannel(null) {
			@Override
			public ResponseAPDU sendCommandAPDU(CommandAPDU command) {
				sent.add(command);
				return new ResponseAPDU(HexString.parseHexString("90 00"));
			}
		};
		StarCOS34 service = new StarCOS34() {
		};
		OCFCertificateInfo info = new OCFCertificateInfo(null, null, new KeyID("84"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER);
		assertTrue(service.getAvailableHashAlgorithmNames(info).contains(hash));

		CommandAPDU keyCommand = service.createMSECommand(channel, info, GovCS.SE_SIGN_HASH, hash, null);
		assertEquals("00 22 41 aa 03 80 01 " + hashAlgorithm, HexString.hexify(sent.get(0).getBytes(), false));
		assertEquals("00 22 41 b6 06 84 01 84 80 01 " + keyAlgorithm, HexString.hexify(keyCommand.getBytes(), false));
	}
}
