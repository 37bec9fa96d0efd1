package de.dalrefen.gov2.jca_provider.ocf.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.TransmitParameter;
import de.dalrefen.gov2.jca_provider.ocf.TransmitResult;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;

/**
 * The card operations the provider uses (certificates, PIN check with the retries left, cancelled PIN entry) on an EPO card
 * (simcard/epo-card.properties) in the simulated reader, through the CardTerminalManager.
 */
class GovCSCardOperationsTest {

	private static final char[] PIN = "123456".toCharArray();

	private static SimulatedReader reader;

	@BeforeAll
	static void start() throws Exception {
		reader = new SimulatedReader();
	}

	@AfterAll
	static void stop() throws Exception {
		reader.close();
	}

	@Test
	void certificatesAndPinCheck() throws Exception {
		GovCS cs = insertEpoCard();

		OCFCertificateInfo[] infos = cs.getAllCertificates();
		assertEquals(1, infos.length);
		assertNotNull(infos[0].getX509Certificate());
		assertTrue(infos[0].getX509Certificate().getSubjectX500Principal().getName().contains("Simulated Card RSA"));

		// the card answers a wrong PIN with 63C2: two tries left
		WrongPinException wrong = assertThrows(WrongPinException.class, () -> cs.verifyPassword(infos[0], "111111".toCharArray()));
		assertEquals(2, wrong.getRetries());
		assertEquals(0x9000, cs.verifyPassword(infos[0], "123456".toCharArray()));

		// without a PIN the dialog set for the card service asks; a cancel ends the check
		cs.setGovCHVDialog(CancellingDialog.class);
		assertThrows(PinInputCancelledException.class, () -> cs.verifyPassword(infos[0], null));
	}

	@Test
	void signAuthentifyAndDecryptWithThePin() throws Exception {
		OCFCertificateInfo info = insertEpoCard().getAllCertificates()[0];
		GovCS cs = service;
		X509Certificate certificate = info.getX509Certificate();

		// signature over a SHA-1 hash (the card's own sign command, with the DigestInfo built by the service)
		byte[] document = "document".getBytes(StandardCharsets.UTF_8);
		GovCS.ResultObject signed = cs.signHash(info, MessageDigest.getInstance("SHA-1").digest(document), PIN, "SHA1", null);
		assertEquals(0x9000, signed.getResultCode());
		Signature documentVerifier = Signature.getInstance("SHA1withRSA");
		documentVerifier.initVerify(certificate);
		documentVerifier.update(document);
		assertTrue(documentVerifier.verify((byte[]) signed.getResultData()));

		// client authentication: the card signs the DigestInfo it is given (PKCS#1 type 1)
		byte[] data = "challenge".getBytes(StandardCharsets.UTF_8);
		byte[] digestInfo = ByteUtil.combine(HexUtil.parse("3021300906052B0E03021A05000414"), MessageDigest.getInstance("SHA-1").digest(data));
		GovCS.ResultObject auth = cs.authentify(info, digestInfo, PIN, "SHA1", null);
		assertEquals(0x9000, auth.getResultCode());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate);
		verifier.update(data);
		assertTrue(verifier.verify((byte[]) auth.getResultData()));

		// a wrong PIN stops the authentication before the key is used
		assertThrows(WrongPinException.class, () -> cs.authentify(info, digestInfo, "999999".toCharArray(), "SHA1", null));

		// decryption of a session key enciphered with the certificate's key
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
		byte[] secret = "session key".getBytes(StandardCharsets.UTF_8);
		GovCS.ResultObject plain = cs.decrypt(info, cipher.doFinal(secret), PIN, null);
		assertEquals(0x9000, plain.getResultCode());
		assertArrayEquals(secret, (byte[]) plain.getResultData());
	}

	@Test
	void changeAndInitPassword() throws Exception {
		OCFCertificateInfo info = insertEpoCard().getAllCertificates()[0];
		GovCS cs = service;

		// a wrong current PIN changes nothing and counts down
		assertThrows(WrongPinException.class, () -> cs.changePassword(info, "000000".toCharArray(), "654321".toCharArray()));
		assertEquals(0x9000, cs.changePassword(info, PIN, "654321".toCharArray()));
		assertThrows(WrongPinException.class, () -> cs.verifyPassword(info, PIN));
		assertEquals(0x9000, cs.verifyPassword(info, "654321".toCharArray()));

		// init through the card's PIN object: the old PIN plays the transport PIN
		CardPin pin = info.getPin();
		assertNotNull(pin);
		assertEquals(0x9000, cs.initPassword(pin, "654321".toCharArray(), "112233".toCharArray()));
		assertEquals(0x9000, cs.verifyPassword(info, "112233".toCharArray()));
	}

	@Test
	void randomAndTransmit() throws Exception {
		insertEpoCard();
		GovCS cs = service;

		byte[] random = cs.getRandom();
		assertEquals(24, random.length);
		assertFalse(Arrays.equals(random, cs.getRandom()));

		// the application and its certificate file, each answer accepted only with 9000
		List<ResponseAPDU> ok = List.of(new ResponseAPDU(HexUtil.parse("9000")));
		List<TransmitCommand> commands = new ArrayList<>();
		commands.addAll(TransmitCommand.create(new CommandAPDU(HexUtil.parse("00A4040C0CA0000000180A000001634200")), ok));
		commands.addAll(TransmitCommand.create(new CommandAPDU(HexUtil.parse("00A4020C020004")), ok));
		commands.addAll(TransmitCommand.create(new CommandAPDU(HexUtil.parse("00B0000004")), ok));
		TransmitResult result = cs.transmit(new TransmitParameter(commands));
		assertNull(result.getThrowable());
		assertEquals(3, result.getResponseList().size());
		assertArrayEquals(Arrays.copyOf(insertedCertificate(), 4), result.getResponseList().get(2).data());

		// an answer outside the accepted list ends the transmission after it
		commands.set(1, TransmitCommand.create(new CommandAPDU(HexUtil.parse("00A4020C027777")), ok).get(0));
		result = cs.transmit(new TransmitParameter(commands));
		assertNotNull(result.getThrowable());
		assertEquals(2, result.getResponseList().size());
		assertEquals(0x6A82, result.getResponseList().get(1).sw());
	}

	private static GovCS service;

	private static byte[] insertedCertificate() throws Exception {
		return service.getAllCertificates()[0].getX509Certificate().getEncoded();
	}

	private static GovCS insertEpoCard() throws Exception {
		service = reader.insert("epo-card.properties");
		assertTrue(service instanceof EPO, String.valueOf(service));
		return service;
	}

	/** A PIN window whose user presses Cancel (result 2). */
	public static class CancellingDialog implements GovCHVDialog {
		public void setConfiguration(GovCHVConfiguration configuration) {
		}

		public String getPrompt(OCFCertificateInfo.Usage usage, BTerminalDialog.Type type) {
			return "";
		}

		public void setParentWindow(Object window) {
		}

		public void show() {
		}

		public int getResult() {
			return 2;
		}

		public char[] getPIN() {
			return "#cancelled#".toCharArray();
		}

		public char[] getNewPIN() {
			return getPIN();
		}

		public String getPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getPinPrompt(int type) {
			return "";
		}

		public String getOldPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getOldPinPrompt(int type) {
			return "";
		}

		public String getNewPinPrompt(boolean[] keyUsage) {
			return "";
		}

		public String getNewPinPrompt(int type) {
			return "";
		}

		public Object showReaderMessage() {
			return null;
		}

		public void hideReaderMessage(Object monitor) {
		}

		public void pseudoDisplay(int digits) {
		}
	}
}
