/*
 * Tests the CV certificate request flow in two ways: through the dialog's static steps run in a
 * child JVM, and directly through CertificateRequestGenerator for a renewal. The first test writes
 * a self-signed brainpoolP256r1 root CVC and the schema into a temporary directory, starts the
 * child there and waits for it. It then reads the files the child wrote into the holder-named
 * subdirectory, validates both XML files and parses the request. The parsed request is checked for
 * its references, its key and its signature. The second test builds root and old certificates in
 * memory and checks that the renewal raises the holder reference and is signed outside with the
 * old key.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.dalrefen.common.asn1.cvc.SignatureTerminals;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPAUtil;

/**
 * CertificateRequestDialog (under Xvfb, in its own JVM whose working directory holds
 * certificateRequest.xsd, as the program reads it): what its OK button does with the entered data
 * (root CVC, CHR, CAR, CHAT, terms of usage) gives a CV certificate request signed by a new key
 * on the root's curve made by CVCKeyPairBuilder in the simulated HSM, and the input/output XML
 * valid against the schema.
 */
class CertificateRequestDialogTest {

	/**
	 * Holder reference of the new request; the child JVM uses it too, for the text field and the
	 * output folder name.
	 */
	private static final String CHR = "DETESTTERM00001";

	/**
	 * Used as both holder and CA reference of the self-signed root, and as the CA reference
	 * expected in every request.
	 */
	private static final String CAR = "DETESTCVCA00001";

	/**
	 * Per test, and the child JVM's working directory, so the relative names root.cvc and
	 * certificateRequest.xsd resolve there.
	 */
	@TempDir
	Path dir;

	@Test
	void okButtonWritesRequestKeyAndXml() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(ECNamedCurveTable.getParameterSpec("brainpoolP256r1"));
		KeyPair rootKeys = generator.generateKeyPair();
		// Self-signed root: holder and CA reference are both CAR, and the issuer key is the
		// subject key.
		Files.write(dir.resolve("root.cvc"), cvc(rootKeys, CAR, CAR, rootKeys));
		// Copied into the working directory for the child, and used again below to validate the
		// XML output.
		try (InputStream xsd = getClass().getResourceAsStream("/certificateRequest.xsd")) {
			Files.copy(xsd, dir.resolve("certificateRequest.xsd"), StandardCopyOption.REPLACE_EXISTING);
		}

		// Same java binary and class path as this JVM; stderr is merged into stdout and both go to
		// child.log, whose text serves as the failure message.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Child.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("child.log").toFile()).start();
		// waitFor returns false after 120 seconds without the child ending.
		assertTrue(child.waitFor(120, TimeUnit.SECONDS), "child did not end");
		String log = Files.readString(dir.resolve("child.log"));
		assertEquals(0, child.exitValue(), log);
		// The closer thread in the child prints each message box's title and message, so this text
		// in the log shows the dialog reported success.
		assertTrue(log.contains("The request has been successfully created."), log);

		// Output lands in a subdirectory named after the holder reference.
		Path out = dir.resolve(CHR);
		byte[] request = Files.readAllBytes(only(out, "CR_AwT_" + CHR));
		byte[] privateKey = Files.readAllBytes(only(out, "PrivateKey_" + CHR));
		byte[] description = Files.readAllBytes(only(out, "CertDescription_" + CHR));
		// The text area held a bare newline; the written file has CRLF line ends.
		assertEquals("Terms of usage\r\nline 2", Files.readString(only(out, "TermsOfUsage_" + CHR), StandardCharsets.UTF_8));
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		javax.xml.validation.Validator validator = sf.newSchema(dir.resolve("certificateRequest.xsd").toFile()).newValidator();
		validator.validate(new StreamSource(only(out, "crInputData_" + CHR).toFile()));
		validator.validate(new StreamSource(only(out, "crOutputData_" + CHR).toFile()));
		// The output XML carries the request as upper-case hex.
		assertTrue(Files.readString(only(out, "crOutputData_" + CHR)).contains(HexUtil.hexify(request).toUpperCase()));

		CertificateRequest cr = new CertificateRequest(request);
		assertEquals(CHR, new String(cr.getChildElementByPath(CertificateRequestPath.HOLDER_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		assertEquals(CAR, new String(cr.getChildElementByPath(CertificateRequestPath.CA_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		assertEquals(OIDConstants.OID_TA_ECDSA_SHA_256, (OID) cr.getChildElementByPath(CertificateRequestPath.PUBLIC_KEY_OID));
		// The request's certificate description hash extension must equal the SHA-256 of the
		// written description file.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(description),
				cr.getChildElementByPath(CertificateRequestPath.EXTENSIONS_DISCRETIONARY_DATA_CERTIFICATE_DESCRIPTION_HASH).getValue());
		// No old certificate was given, so the request has no outer signature.
		assertNull(cr.getChildElementByPath(CertificateRequestPath.OUTER_SIGNATURE));

		// the new key lies on the root's curve; the request is signed with it
		ECParameterSpec rootParams = ((org.bouncycastle.jce.interfaces.ECPublicKey) rootKeys.getPublic()).getParameters();
		ECPrivateKey newKey = (ECPrivateKey) KeyFactory.getInstance("EC", "BC").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(privateKey));
		assertEquals(rootParams.getCurve(), newKey.getParameters().getCurve());
		byte[] point = cr.getChildElementByPath(CertificateRequestPath.PUBLIC_KEY_PUBLIC_POINT_Y).getValue();
		// The point in the request must equal d times G for the written private key; both points
		// are normalized to affine form, since projective coordinates of one point can differ.
		assertEquals(rootParams.getG().multiply(newKey.getD()).normalize(), rootParams.getCurve().decodePoint(point).normalize());
		// Plain ECDSA carries r and s as fixed-length concatenated values rather than a DER
		// sequence, matching how the signatures here are produced.
		Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		verifier.initVerify(KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(rootParams.getCurve().decodePoint(point), rootParams)));
		// The inner signature covers the encoded certificate body and is made with the new key
		// itself.
		verifier.update(cr.getChildElementByPath(CertificateRequestPath.CV_CERTIFICATE_BODY).getEncoded());
		assertTrue(verifier.verify(cr.getChildElementByPath(CertificateRequestPath.SIGNATURE).getValue()));
	}

	@Test
	void renewalCountsTheHolderReferenceUpAndIsSignedWithTheOldKey() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(ECNamedCurveTable.getParameterSpec("brainpoolP256r1"));
		KeyPair rootKeys = generator.generateKeyPair();
		// The old key pair is made on the same curve as the root.
		KeyPair oldKeys = generator.generateKeyPair();
		de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType crit = new de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType();
		crit.setRootCVC(cvc(rootKeys, CAR, CAR, rootKeys));
		// Old certificate with holder reference DETESTTERM00007, issued under CAR and signed by
		// the root key.
		crit.setOldCVC(cvc(oldKeys, CAR, "DETESTTERM00007", rootKeys));
		// getEncoded gives the PKCS#8 form of the private key.
		crit.setOldPrivateKey(oldKeys.getPrivate().getEncoded());

		CertificateRequest cr = new CertificateRequest(CertificateRequestGenerator.generateRequest(crit).getRequest());
		// The trailing number of the old holder reference goes up by one: 00007 becomes 00008.
		assertEquals("DETESTTERM00008", new String(cr.getChildElementByPath(CertificateRequestPath.HOLDER_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		assertEquals(CAR, new String(cr.getChildElementByPath(CertificateRequestPath.CA_REFERENCE).getValue(), StandardCharsets.US_ASCII));
		// The outer CA reference names the old certificate's holder, 00007.
		ASN1 outerCar = cr.getChildElementByPath(CertificateRequestPath.OUTER_CA_REFERENCE);
		assertEquals("DETESTTERM00007", new String(outerCar.getValue(), StandardCharsets.US_ASCII));
		Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		verifier.initVerify(oldKeys.getPublic());
		// The outer signature covers the encoded inner CV certificate followed by the encoded
		// outer CA reference, in that order, made with the old private key.
		verifier.update(cr.getChildElementByPath(CertificateRequestPath.CV_CERTIFICATE).getEncoded());
		verifier.update(outerCar.getEncoded());
		assertTrue(verifier.verify(cr.getChildElementByPath(CertificateRequestPath.OUTER_SIGNATURE).getValue()));
	}

	/** A CV certificate with the domain parameters of the key, signed by the issuer's key. */
	private static byte[] cvc(KeyPair subject, String car, String chr, KeyPair issuer) throws Exception {
		// Body in this order: a one-byte zero element, the CA reference, the subject public key
		// with the TA ECDSA SHA-256 OID, then the holder reference; the whole body is wrapped in
		// one tagged element.
		byte[] body = new ASN1(0x7F4E, concat(new ASN1(0x5F29, new byte[] { 0 }).getEncoded(), new ASN1(0x42, bytes(car)).getEncoded(),
				EPAUtil.convertPublicKey(new JCEECPublicKey((java.security.interfaces.ECPublicKey) subject.getPublic()), OIDConstants.OID_TA_ECDSA_SHA_256.getValue())
						.getEncoded(),
				new ASN1(0x5F20, bytes(chr)).getEncoded())).getEncoded();
		// The issuer signs the encoded body, and the body and the signature are wrapped together
		// as the certificate.
		return new ASN1(0x7F21, concat(body, new ASN1(0x5F37, sign(issuer, body)).getEncoded())).getEncoded();
	}

	/**
	 * Returns the single file in dir whose name starts with prefix; zero or several matches fail
	 * the assertion, which names the prefix and directory.
	 */
	private static Path only(Path dir, String prefix) throws Exception {
		List<Path> found = new ArrayList<>();
		try (var files = Files.list(dir)) {
			files.filter(p -> p.getFileName().toString().startsWith(prefix)).forEach(found::add);
		}
		assertEquals(1, found.size(), () -> prefix + " in " + dir);
		return found.get(0);
	}

	/**
	 * Same plain ECDSA with SHA-256 that the tests use to verify.
	 */
	private static byte[] sign(KeyPair keys, byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		s.initSign(keys.getPrivate());
		s.update(data);
		return s.sign();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Concatenates the parts in argument order.
	 */
	private static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/**
	 * The dialog's OK branch with the fields filled in, run in the working directory; the message
	 * boxes it shows are logged and closed.
	 */
	public static final class Child {
		/**
		 * Steps of the dialog's OK branch called in order on a fresh input object, so no window or
		 * button is needed; success ends in System.exit(0).
		 */
		public static void main(String[] args) throws Exception {
			Security.addProvider(new BouncyCastleProvider());
			// Every 100 ms, on the event thread, logs and disposes each showing dialog, so modal
			// message boxes from the steps cannot block this thread; any exception, such as an
			// interrupt, ends the loop.
			Thread closer = new Thread(() -> {
				while (true) {
					try {
						SwingUtilities.invokeAndWait(() -> {
							for (Window w : Window.getWindows()) {
								if (w instanceof JDialog && w.isShowing()) {
									JOptionPane pane = find((JDialog) w);
									System.out.println(((JDialog) w).getTitle() + ": " + (pane != null ? pane.getMessage() : ""));
									w.dispose();
								}
							}
						});
						Thread.sleep(100);
					} catch (Exception e) {
						return;
					}
				}
			});
			// Daemon, so this endless loop does not by itself keep the JVM running.
			closer.setDaemon(true);
			closer.start();

			JPanel mainPanel = new JPanel();
			// Relative path, resolved against the working directory where the test wrote root.cvc.
			List<File> rootCertFile = new ArrayList<>(List.of(new File("root.cvc")));
			List<File> oldCertFile = new ArrayList<>();
			List<File> oldKeyFile = new ArrayList<>();
			// CHAT for the signature terminals OID with a one-byte matrix, given to the dialog as
			// hex text.
			JTextField chatMatrix = new JTextField(HexUtil.hexify(CertificateHolderAuthorizationTemplate
					.createFromOIDAndChatMatrix(SignatureTerminals.OID_SIGNATURE_TERMINALS, new byte[] { 0x02 }).getEncoded()));
			// Throwing makes the child end without printing the success message, so the parent's
			// log assertion fails.
			if (!CertificateRequestDialog.checkSetup(mainPanel, rootCertFile, oldCertFile, chatMatrix, false, CHR, CAR)) {
				throw new IllegalStateException("setup check failed");
			}
			de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType crit = new de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType();
			CertificateRequestDialog.processAdditonalData(chatMatrix, crit, CHR, CAR);
			CertificateRequestDialog.readSetRootCertFile(rootCertFile, crit);
			CertificateRequestDialog.processCommonCerts(new JTextField("Test Service"), new JTextField("https://service.example"),
					new JTextArea("Terms of usage\nline 2"), new JTextField(""), new ArrayList<>(), crit);
			// The old certificate and old key lists are empty, so this produces a first request
			// rather than a renewal.
			CertificateRequestDialog.processCertificateRequest(new JTextField(), oldCertFile, new JTextField(), oldKeyFile, new JTextField(CHR),
					new JTextField(), new ArrayList<>(), crit);
			// Ends the JVM even while AWT threads are still running.
			System.exit(0);
		}

		/**
		 * Depth-first search of the component tree; returns the first JOptionPane found, or null
		 * if there is none.
		 */
		private static JOptionPane find(java.awt.Container c) {
			for (java.awt.Component child : c.getComponents()) {
				if (child instanceof JOptionPane) {
					return (JOptionPane) child;
				}
				if (child instanceof java.awt.Container) {
					JOptionPane p = find((java.awt.Container) child);
					if (p != null) {
						return p;
					}
				}
			}
			return null;
		}
	}
}
