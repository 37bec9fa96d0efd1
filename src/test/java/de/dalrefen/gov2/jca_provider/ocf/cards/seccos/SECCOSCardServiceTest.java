package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

/**
 * An HVB bank card on SECCOS on the simulated reader, found by the card service factory from its
 * historical bytes and EF.GDO, then used through its card service: certificates, retry counter from
 * the PIN's record, format 2 PIN blocks, signature of a hash put by PSO HASH, a signature with the
 * authentication key and decryption.
 */
class SECCOSCardServiceTest {

	private static final char[] PIN = "123456".toCharArray();

	@Test
	void recognisedSignsAuthenticatesAndDecrypts() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("seccos-card.properties")) {
			assertInstanceOf(SECCOS_HVB.class, card.service);
			OCFCertificateInfo sig = card.key("SignatureKey");
			OCFCertificateInfo aut = card.key("EncryptionKey/DecryptionKey/AuthenticationKey");

			card.assertWrongPinCountsDown(sig);

			card.assertSigns(sig, PIN, "SHA1", "to be signed");
			// the authentication key through Signature: the card pads the DigestInfo sent with PSO 86 80
			card.assertSigns(aut, PIN, "SHA1withRSA");
			card.assertDecrypts(aut, PIN);
			card.assertCipherRefuses(sig);
		}
	}

	/**
	 * Server environment: a card that refuses the first PUT HASH of an MGF1 signature (6A80) gets the
	 * environment restored and the same PUT HASH again, then signs. The HVB card has no signing MSE
	 * of its own, so none is sent.
	 */
	@Test
	void serverRetriesRefusedPutHashInTheRestoredEnvironment() throws Exception {
		List<String> sent = new ArrayList<>();
		CardChannel channel = new CardChannel(null) {
			@Override
			public ResponseAPDU sendCommandAPDU(CommandAPDU command) {
				sent.add(command == null ? null : HexString.hexify(command.getBytes(), false));
				boolean firstPutHash = sent.size() == 1;
				return new ResponseAPDU(HexString.parseHexString(firstPutHash ? "6a 80" : "01 02 90 00"));
			}
		};
		// the setting that a server installation reads from the provider's jar (see GovCSServerModeTest)
		Field server = OCFProvider.Settings.class.getDeclaredField("serverEnvironmentActive");
		server.setAccessible(true);
		server.setBoolean(OCFProvider.Settings.getInstance(), true);
		try {
			GovCS.ResultObject signed = new SECCOS_HVB().signHash(channel, new OCFCertificateInfo(), new byte[32], "SHA256",
					OCFAlgorithmParameters.getInstance("SHA256withRSAandMGF1",
							new CardExecutionSignAuthenticateParameterSpec("SHA256withRSAandMGF1", null, Boolean.FALSE, null)));
			assertEquals(0x9000, signed.getResultCode());
		} finally {
			server.setBoolean(OCFProvider.Settings.getInstance(), false);
		}
		String putHash = "00 2a 90 a0 22 90 20" + " 00".repeat(32);
		assertEquals(Arrays.asList(putHash, "00 22 f3 01", putHash, "00 2a 9e 9a 00"), sent);
	}
}
