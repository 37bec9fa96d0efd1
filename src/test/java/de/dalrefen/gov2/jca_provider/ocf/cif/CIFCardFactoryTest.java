package de.dalrefen.gov2.jca_provider.ocf.cif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.Security;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The CIF card service factory as OpenCard's card service factory: it reads the card information
 * file against CardInfo.xsd, recognises the simulated card by the CIF's ATR masks and characteristic
 * card call, and the CIF card service builds the card's objects from the CIF and reads the key's
 * certificate with the CIF's templates.
 */
class CIFCardFactoryTest {

	@Test
	void cardDescribedByTheCifIsRecognisedAndBuiltFromIt() throws Exception {
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedSmartCard previous = SimulatedCardTerminal.getTerminal().getCard();
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/cif-card.properties"));
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
		Properties p = new Properties();
		p.setProperty("OpenCard.services", CIFCardFactory.class.getName());
		CardTerminalManager ctm = CardTerminalManager.getInstance(p, null, null);
		try {
			Vector<GovCS> services = ctm.getConnectedCardServices();
			for (int i = 0; i < 100 && services.isEmpty(); i++) {
				Thread.sleep(100);
				services = ctm.getConnectedCardServices();
			}
			CIFCard cs = assertInstanceOf(CIFCard.class, services.get(0));
			assertEquals("CIFCard: STARCOS 3.2 signature card", cs.getDisplayName());
			Card card = cs.getCardObject();
			// key and PIN of the CIF's crypto and PIN compare markers, local references with bit 8 set
			CardKey key = card.get(CardKey.class, "SK.SIG", CardObjectManager.SCOPE_GLOBAL);
			assertNotNull(key, card.toString());
			assertEquals("82", HexUtil.hexify(key.getKeyID().getID()));
			CardPin pin = card.get(CardPin.class, "PIN.SIG", CardObjectManager.SCOPE_GLOBAL);
			assertNotNull(pin, card.toString());
			assertEquals((byte) 0x81, pin.getPinID());
			// the certificate of the key's data set, read through the CIF's templates
			OCFCertificateInfo[] certificates = cs.getAllCertificates();
			assertEquals(1, certificates.length);
			assertEquals("O=Simulated Card,CN=Simulated Card RSA", certificates[0].getX509Certificate().getSubjectX500Principal().getName());
			assertEquals(OCFCertificateInfo.Usage.SIG, certificates[0].getUsage());
		} finally {
			ctm.stopSmartCardServices();
			if (previous != null) {
				SimulatedCardTerminal.getTerminal().insertCard(previous);
			}
		}
	}

	/**
	 * Through the JCA: the key store's CIF card gives the PIN's retry counter by the CIF's PIN states
	 * (a wrong PIN takes one), and its key signs with the hash and the commands of the CIF's
	 * algorithm info.
	 */
	@Test
	void cifCardSignsThroughTheJca() throws Exception {
		System.setProperty("OpenCard.services", CIFCardFactory.class.getName());
		try (SimulatedCardService card = SimulatedCardService.insert("cif-card.properties")) {
			OCFCertificateInfo key = card.key("SK.SIG");
			card.assertWrongPinCountsDown(key);
			card.assertSigns(key, SimulatedCardService.PIN, "SHA256", "to be signed");
		} finally {
			System.clearProperty("OpenCard.services");
		}
	}
}
