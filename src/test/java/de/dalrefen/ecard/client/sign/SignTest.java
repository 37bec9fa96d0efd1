/*
 * Runs the Sign process over settings held in a SignerProperties object: one source file in a
 * temporary folder, a target folder and a key provider, with Config initialised without a licence
 * before each test. Each test hands Sign.run the list of licensed process keys, and the return
 * code is compared with ErrorCode codes. Results are checked with Bouncy Castle CMS verification
 * against the expected certificate, with PDFBox for PDF signatures and with the validation core's
 * SignatureValidator. Keys come from a PKCS#12 file, the debug card, simulated cards loaded from
 * classpath properties, or a sign service opened through SignServiceLogin.
 */
package de.dalrefen.ecard.client.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.DebugCard;
import de.dalrefen.ecard.client.SignServiceLogin;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.SignatureValidator;
import de.drariren.csl.validation.TestPki;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The sign process behind the licence check (the test hands it the licensed key providers): the
 * documents of the settings signed with the chosen key, the results in the target folder.
 */
class SignTest
{
	/**
	 * The content of the source file, which assertSignedBy compares with the content embedded in
	 * each .p7m result.
	 */
	static final byte[] TEXT = "to be signed".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	/**
	 * JUnit 5 creates a new test object for each test method by default, so every test starts from
	 * fresh settings.
	 */
	SignerProperties props = new SignerProperties();

	@BeforeEach
	void settings() throws Exception
	{
		System.clearProperty(Config.LICENCE_PROPERTY);
		Config.init(null, false);
		Files.write(dir.resolve("a.txt"), TEXT);
		// The trailing _0 numbers the entry of a list setting, and key providers use _0 for the
		// key store file and _1 for the card.
		props.setProperty("selectfiles/file/_0", dir.resolve("a.txt").toString());
		// "oneSpecial" sends results into targetFolder, and without it the results land next to
		// the source, as the PDF and sign-service tests show.
		props.setProperty("selecttargetfolder/targetFolderType", "oneSpecial");
		props.setProperty("selecttargetfolder/targetFolder", dir.resolve("out").toString());
	}

	/** the sign process, given the password or PIN the user would type */
	Sign sign(String password)
	{
		// askPassword is overridden so that the same fixed characters answer every prompt, whether
		// the key store password or the card PIN.
		return new Sign(props)
		{
			@Override
			protected char[] askPassword(String prompt)
			{
				return password.toCharArray();
			}
		};
	}

	/**
	 * The .p7m must embed its content, which is compared byte for byte with TEXT, and the first
	 * signer info must verify with the public key of the given certificate.
	 */
	static void assertSignedBy(Path p7m, X509Certificate certificate) throws Exception
	{
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(p7m));
		assertArrayEquals(TEXT, (byte[]) signed.getSignedContent().getContent());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}

	/** a key store file with the signer key of the test PKI, password "secret" */
	Path keyStore(TestPki pki) throws Exception
	{
		// load(null, null) gives an empty PKCS#12 store that can take entries, and the one key
		// entry carries the chain signer then CA under the same password as the file.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("key", pki.signerKey.getPrivate(), "secret".toCharArray(), new X509Certificate[] { pki.signerCert, pki.caCert });
		Path p12 = dir.resolve("signer.p12");
		try (OutputStream out = Files.newOutputStream(p12))
		{
			keyStore.store(out, "secret".toCharArray());
		}
		return p12;
	}

	@Test
	void documentsAreSignedWithTheKeyStoreOfTheSettingsAndValidate() throws Exception
	{
		TestPki pki = new TestPki();
		Path p12 = keyStore(pki);
		props.setProperty("selectkeys/keyprovider/_0/softwareKP", p12.toString());
		Sign sign = sign("secret");

		// The same settings fail with NO_LICENCE and write nothing while only "process/sign/key"
		// is licensed, and succeed once "process/sign/key/software" is licensed.
		assertEquals(ErrorCode.NO_LICENCE.getReturnCode(), sign.run(List.of("process/sign/key")), "the card licence is not the software licence");
		assertFalse(Files.exists(dir.resolve("out/a.txt.p7m")));

		assertEquals(ErrorCode.OK.getReturnCode(), sign.run(List.of("process/sign/key/software")));
		assertSignedBy(dir.resolve("out/a.txt.p7m"), pki.signerCert);
		// After a successful run the settings used are stored in the process properties under the
		// prefix "sign/", including the alias "key", which is the store's only key entry.
		assertEquals(p12.toString(), Config.getInstance().getProcessProperties().getProperty("sign/selectkeys/keyprovider/_0/softwareKP"));
		assertEquals("key", Config.getInstance().getProcessProperties().getProperty("sign/selectkeys/keyprovider/_0/alias"));

		// the validation core reads the result as a CAdES signature
		ByteArrayDocument doc = new ByteArrayDocument(Files.readAllBytes(dir.resolve("out/a.txt.p7m")));
		doc.setName("a.txt.p7m");
		// The validator is built from the test PKI's configuration, must type the result as CAdES
		// and must pass its first signature, showing the result messages on failure.
		ObjectValidationResult result = new SignatureValidator(pki.configuration()).validate(new SimpleSignedData(doc), null);
		assertEquals("VALIDATE_CADES", result.getObjectTypeID());
		assertEquals(MajorTotalResult.TOTAL_PASSED, result.getSignatureValidationResult().get(0).getTotalResult().getMajor(),
			"" + result.getSignatureValidationResult().get(0).getTotalResult().getMessages());
	}

	@Test
	void pdfDocumentsGetAPdfSignatureWithTheReasonOfTheSettings() throws Exception
	{
		TestPki pki = new TestPki();
		props.setProperty("selectkeys/keyprovider/_0/softwareKP", keyStore(pki).toString());
		try (PDDocument pdf = new PDDocument())
		{
			pdf.addPage(new PDPage());
			pdf.save(dir.resolve("a.pdf").toFile());
		}
		props.setProperty("selectfiles/file/_0", dir.resolve("a.pdf").toString());
		// With signatureType PDF the signature is embedded in the PDF, which keeps its own name in
		// the target folder, and pdfReason becomes the signature's reason.
		props.setProperty("options/signatureType", "PDF");
		props.setProperty("options/pdfReason", "approved");

		assertEquals(ErrorCode.OK.getReturnCode(), sign("secret").run(List.of("process/sign/key/software")));
		byte[] signed = Files.readAllBytes(dir.resolve("out/a.pdf"));
		try (PDDocument pdf = PDDocument.load(signed))
		{
			assertEquals(1, pdf.getSignatureFields().size());
			PDSignature signature = pdf.getLastSignatureDictionary();
			assertEquals("approved", signature.getReason());
			// The PDF's CMS is detached: getSignedContent returns the bytes covered by the
			// signature's byte range, getContents returns the CMS, and both are verified against
			// the signer certificate.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)), signature.getContents(signed));
			assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.signerCert)));
		}

		// in the source's folder the source is kept
		props.remove("selecttargetfolder/targetFolderType");
		// Once targetFolderType is removed, the result goes into the source's folder, where it is
		// named a_signed.pdf so that it does not overwrite a.pdf.
		assertEquals(ErrorCode.OK.getReturnCode(), sign("secret").run(List.of("process/sign/key/software")));
		assertTrue(Files.exists(dir.resolve("a_signed.pdf")));
	}

	@Test
	void documentsAreSignedWithTheCardKeyOfTheSettings() throws Exception
	{
		DebugCard card = new DebugCard(dir);
		DebugCard.awaitKeys();
		// Entry _1 selects the card key provider and picks the key by alias, and the run is given
		// DebugCard.PIN as its answer to every prompt.
		props.setProperty("selectkeys/keyprovider/_1/cardKP/alias", "sig");
		Sign sign = sign(DebugCard.PIN);

		assertEquals(ErrorCode.OK.getReturnCode(), sign.run(List.of("process/sign/key")));
		assertSignedBy(dir.resolve("out/a.txt.p7m"), card.signatureCertificate);
		assertEquals("sig", Config.getInstance().getProcessProperties().getProperty("sign/selectkeys/keyprovider/_1/cardKP/alias"));

		// a key that can't sign ends in the run's return code
		props.setProperty("selectkeys/keyprovider/_1/cardKP/alias", "enc");
		// The source becomes card.cer in the folder given to DebugCard, so the failing run has a
		// result name of its own to check for absence.
		props.setProperty("selectfiles/file/_0", dir.resolve("card.cer").toString());
		assertEquals(ErrorCode.PROCESS_FAILED.getReturnCode(), sign.run(List.of("process/sign/key")));
		assertFalse(Files.exists(dir.resolve("out/card.cer.p7m")));
	}

	/**
	 * Cards whose keys offer other hashes (EPO: SHA-1, MICARDO: SHA-224 first): the key signs with
	 * an algorithm of its own list.
	 */
	@ParameterizedTest
	@CsvSource({ "epo, A0000000180A000001634200", "micardo, D27600006601" })
	void documentsAreSignedWithAnAlgorithmOfTheCardKey(String family, String application) throws Exception
	{
		// The PIN dialog is turned off, and smartcardio's default terminal factory type is set to
		// the Simulated one that SimulatedProvider.install registers next.
		System.setProperty("PIN_GUI_ENABLED", "false");
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		SimulatedProvider.install();
		// the reader's poll (500 ms) sees it empty before the card goes in
		SimulatedCardTerminal.getTerminal().removeCard();
		// 1500 ms covers three polls of 500 ms.
		Thread.sleep(1500);
		SimulatedCardTerminal.getTerminal().insertCard(SimulatedSmartCard.load("classpath:/simcard/" + family + "-card.properties"));
		String alias = null;
		// Polls every 200 ms, at most 100 times or about 20 s, for the signature key whose alias
		// contains the row's application identifier, and alias stays null if none shows.
		for (int i = 0; i < 100 && alias == null; i++)
		{
			Thread.sleep(200);
			alias = Collections.list(Config.getCardKeyStore().aliases()).stream().filter(a -> a.contains("SignatureKey (key), (" + application))
				.findFirst().orElse(null);
		}
		props.setProperty("selectkeys/keyprovider/_1/cardKP/alias", alias);
		try
		{
			// The result must verify with the certificate that the card key store holds for the
			// chosen alias, whatever hash the key picked from its list.
			assertEquals(ErrorCode.OK.getReturnCode(), sign("123456").run(List.of("process/sign/key")));
			assertSignedBy(dir.resolve("out/a.txt.p7m"), (X509Certificate) Config.getCardKeyStore().getCertificate(alias));
		}
		finally
		{
			// The card is taken out and the reader's poll is given time to see it, even when the
			// test fails, so later tests find an empty reader.
			SimulatedCardTerminal.getTerminal().removeCard();
			Thread.sleep(1500);
		}
	}

	@Test
	void documentsAreSignedThroughTheSignService() throws Exception
	{
		// SignServiceLogin is closed after the block, and the plain Sign, without the askPassword
		// override, signs under the "process/sign/key/signservice" licence, with the result placed
		// next to the source.
		try (SignServiceLogin login = new SignServiceLogin())
		{
			props.remove("selecttargetfolder/targetFolderType");

			assertEquals(ErrorCode.OK.getReturnCode(), new Sign(props).run(List.of("process/sign/key/signservice")));
			assertSignedBy(dir.resolve("a.txt.p7m"), login.pki.certificate);
		}
	}

	@Test
	void missingOrUnmadeSettingsAreReported()
	{
		List<String> licensed = List.of("process/sign/key/software");
		props.setProperty("options/signatureType", "XADES");
		// The settings changes add up: XADES gives ILLEGAL_PARAM, then PKCS7 with no target folder
		// and a missing key store gives FILE_ERROR, then removing the only source gives
		// MISSING_PARAM.
		assertEquals(ErrorCode.ILLEGAL_PARAM.getReturnCode(), sign("secret").run(licensed));
		props.setProperty("options/signatureType", "PKCS7");
		props.remove("selecttargetfolder/targetFolder");
		props.setProperty("selectkeys/keyprovider/_0/softwareKP", dir.resolve("none.p12").toString());
		assertEquals(ErrorCode.FILE_ERROR.getReturnCode(), sign("secret").run(licensed));
		props.remove("selectfiles/file/_0");
		assertEquals(ErrorCode.MISSING_PARAM.getReturnCode(), sign("secret").run(licensed));
	}
}
