/*
 * Builds JAdES compact signatures with the test PKI and runs the Validate process over a source
 * folder named in the settings. The test CA certificate is the trust anchor and a special folder
 * is the target. The run must return OK, and each file gets a "<name>.verify.txt" whose text
 * starts with the file name, the object type and the total result. A signature over the payload it
 * shows passes and one over a different payload fails, while a source that does not exist gives
 * FILE_ERROR.
 */
package de.dalrefen.ecard.client.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.drariren.csl.validation.TestPki;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The verify process behind its licence check (entered from here, the licence grants nothing): the
 * files of a source folder of the settings validated through the validation core under the trust
 * anchors of the settings, each result written to the target folder.
 */
class ValidateTest
{
	@TempDir
	Path dir;

	/**
	 * JWS encodes header, payload and signature as Base64url without padding.
	 */
	static String b64u(byte[] data)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** a JAdES compact signature by the test PKI's signer, its payload replaced by another if given */
	static String jades(TestPki pki, String payload, String shownPayload) throws Exception
	{
		// The header declares RS256, carries the signer certificate in x5c in standard Base64 (not
		// URL form) and holds a signing time sigT cut to whole seconds, and "crit" lists sigT as a
		// header the verifier must understand.
		String header = "{\"alg\":\"RS256\",\"typ\":\"jose\",\"x5c\":[\"" + Base64.getEncoder().encodeToString(pki.signerCert.getEncoded())
			+ "\"],\"sigT\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",\"crit\":[\"sigT\"]}";
		String h = b64u(header.getBytes(StandardCharsets.UTF_8));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(pki.signerKey.getPrivate());
		// The signature covers the ASCII text "header.payload" built from payload, while the token
		// carries shownPayload, so signing {"a":1} and showing {"a":2} yields a token whose
		// signature does not match its content.
		s.update((h + "." + b64u(payload.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII));
		return h + "." + b64u(shownPayload.getBytes(StandardCharsets.UTF_8)) + "." + b64u(s.sign());
	}

	@Test
	void sourceFolderValidatedAndResultsWritten() throws Exception
	{
		TestPki pki = new TestPki();
		Path source = Files.createDirectories(dir.resolve("in"));
		Files.writeString(source.resolve("good.json"), jades(pki, "{\"a\":1}", "{\"a\":1}"));
		Files.writeString(source.resolve("changed.json"), jades(pki, "{\"a\":1}", "{\"a\":2}"));
		Path out = dir.resolve("out");
		Path anchor = Files.write(dir.resolve("ca.cer"), pki.caCert.getEncoded());
		SignerProperties props = new SignerProperties();
		// The file entry names the source folder, and each of its two files gets its own result.
		props.setProperty("selectfiles/file/_0", source.toString());
		// The anchor file holds the DER encoding of the CA certificate as returned by getEncoded.
		props.setProperty("addTrustedCertificate/certificate/_0", anchor.toString());
		props.setProperty("selecttargetfolder/targetFolderType", "oneSpecial");
		props.setProperty("selecttargetfolder/targetFolder", out.toString());
		Validate validate = new Validate(props);

		assertEquals(ErrorCode.OK.getReturnCode(), validate.run(List.of("process/verify/sourcefolder")));
		String good = Files.readString(out.resolve("good.json.verify.txt"));
		String changed = Files.readString(out.resolve("changed.json.verify.txt"));
		// Besides its first line, each result must contain a line with "value" followed by the
		// same total result.
		assertTrue(good.startsWith("good.json VALIDATE_JADES TOTAL_PASSED") && good.contains("value TOTAL_PASSED"), good);
		assertTrue(changed.startsWith("changed.json VALIDATE_JADES TOTAL_FAILED") && changed.contains("value TOTAL_FAILED"), changed);
	}

	@Test
	void missingSourceIsAFileError() throws Exception
	{
		SignerProperties props = new SignerProperties();
		// The source names a file that does not exist, and the run returns FILE_ERROR.
		props.setProperty("selectfiles/file/_0", dir.resolve("none.json").toString());
		Validate validate = new Validate(props);
		assertEquals(ErrorCode.FILE_ERROR.getReturnCode(), validate.run(List.of("process/verify/sourcefolder")));
	}
}
