package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFAlgorithmParameters;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard;

/**
 * Staple signatures (the provider's default settings: staple signatures on, no server environment) with a
 * multi-signature card (simcard/cardos60-multi-card.properties): the card service takes the staple path with the
 * staple sign counter, and inside one terminal transaction one PIN entry serves the following signatures.
 */
class GovCSStapleModeTest {

	private static SimulatedReader reader;

	@BeforeAll
	static void start() {
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		reader = new SimulatedReader();
	}

	@AfterAll
	static void stop() throws Exception {
		reader.close();
	}

	@Test
	void onePinServesTheSignaturesOfATransaction() throws Exception {
		GovCS cs = reader.insert("cardos60-multi-card.properties");
		assertTrue(cs instanceof CardOS60DTrust51Multicard, String.valueOf(cs));
		assertTrue(cs.isStapleSign());
		assertEquals(GovCS.MAXIMUM_COUNT_OF_STAPLE_SIGNATURES, cs.getStapleSignCounter());
		// a PIN window whose user cancels: any PIN request ends the signature
		cs.setGovCHVDialog(GovCSCardOperationsTest.CancellingDialog.class);
		OCFCertificateInfo qes = null;
		for (OCFCertificateInfo info : cs.getAllCertificates()) {
			if (info.getKey() != null && "QES SignatureKey".equals(info.getKey().getName())) {
				qes = info;
			}
		}
		assertNotNull(qes);
		byte[] hash = MessageDigest.getInstance("SHA-384").digest("staple".getBytes(StandardCharsets.UTF_8));
		AlgorithmParameters parameters = OCFAlgorithmParameters.getInstance("SHA384withECDSA",
				new CardExecutionSignAuthenticateParameterSpec("SHA384withECDSA", null, Boolean.FALSE, HexUtil.parse("22")));

		// one PIN, then signatures without one while the transaction lasts
		boolean started = cs.beginTransaction();
		assertTrue(started);
		assertEquals(0x9000, cs.signHash(qes, hash, "123456".toCharArray(), "SHA384", parameters).getResultCode());
		assertEquals(0x9000, cs.signHash(qes, hash, null, "SHA384", parameters).getResultCode());
		cs.endTransaction(started);
	}
}
