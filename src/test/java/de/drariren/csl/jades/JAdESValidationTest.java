/*
 * Builds JAdES signatures by hand with the test PKI's signer key and runs them through
 * SignatureValidator, checking each result. sign assembles a protected header with alg RS256, the
 * certificate (x5c by default or a given member such as x5u), its SHA-256 thumbprint, the current
 * signing time marked critical and any extra members, then signs base64url(header) "."
 * base64url(payload). validate wraps the text in a document named signature.json and requires it
 * to be handled as a JAdES object; validateWith builds a flattened form with a given unprotected
 * etsiU array. Several tests feed malformed members and expect them skipped while the signature
 * still passes.
 */
package de.drariren.csl.jades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.JAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.OCSPIDType;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.RevIDListType;
import de.drariren.csl.validation.SignatureValidator;
import de.drariren.csl.validation.TestPki;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JAdES signatures in compact, flattened and general JSON serialisation made here, validated through the
 * core with their header checks.
 */
class JAdESValidationTest
{

  /**
   * Built once in BeforeAll and shared by every test.
   */
  static TestPki pki;

  static SignatureValidator validator;

  @BeforeAll
  static void setUp() throws Exception
  {
    pki = new TestPki();
    validator = new SignatureValidator(pki.configuration());
  }

  /**
   * Base64url without padding, the encoding of every JWS part built here.
   */
  static String b64u(byte[] data)
  {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  /**
   * @return protected header (base64url), payload (base64url) and signature value (base64url)
   */
  static String[] sign(String payload, String extraHeader) throws Exception
  {
    // x5c takes standard base64 with padding, unlike the base64url parts.
    return sign(payload, "\"x5c\":[\"" + Base64.getEncoder().encodeToString(pki.signerCert.getEncoded()) + "\"]",
                extraHeader);
  }

  static String[] sign(String payload, String certHeader, String extraHeader) throws Exception
  {
    // sigT is cut to whole seconds and listed in crit; extraHeader must start with a comma, as it
    // is appended after crit, and an empty one adds nothing.
    String header = "{\"alg\":\"RS256\",\"typ\":\"jose\"," + certHeader + ",\"x5t#S256\":\""
                    + b64u(MessageDigest.getInstance("SHA-256").digest(pki.signerCert.getEncoded())) + "\",\"sigT\":\""
                    + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",\"crit\":[\"sigT\"]" + extraHeader + "}";
    String h = b64u(header.getBytes(StandardCharsets.UTF_8));
    String p = b64u(payload.getBytes(StandardCharsets.UTF_8));
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(pki.signerKey.getPrivate());
    // The signing input is the ASCII text h.p, which the validator has to rebuild byte for byte
    // for the value to match.
    s.update((h + "." + p).getBytes(StandardCharsets.US_ASCII));
    return new String[] { h, p, b64u(s.sign()) };
  }

  static ObjectValidationResult validate(String jws) throws Exception
  {
    ByteArrayDocument doc = new ByteArrayDocument(jws.getBytes(StandardCharsets.UTF_8));
    doc.setName("signature.json");
    ObjectValidationResult res = validator.validate(new SimpleSignedData(doc), null);
    // The total result becomes the failure message, to show why the object type differs.
    assertEquals("VALIDATE_JADES", res.getObjectTypeID(), "" + res.getTotalResult());
    return res;
  }

  /**
   * Requires the value, certificate, header and total checks passed, plus a message digest and
   * signing time reported.
   */
  static void assertPassed(JAdESSignatureValidationResult r)
  {
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningCertificateCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getJWSHeadersCheck().getMajor(), "" + r.getJWSHeadersCheck());
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getTotalResult().getMajor(), "" + r.getTotalResult());
    assertNotNull(r.getMessageDigestValue());
    assertNotNull(r.getSigningTime());
  }

  @Test
  void allSerialisationsValidate() throws Exception
  {
    // One signature serves the compact and the flattened form, since both carry the same three
    // parts.
    String[] a = sign("{\"msg\":\"Hello JAdES\"}", "");
    ObjectValidationResult compact = validate(a[0] + "." + a[1] + "." + a[2]);
    assertPassed((JAdESSignatureValidationResult)compact.getSignatureValidationResult().get(0));

    ObjectValidationResult flattened = validate("{\"payload\":\"" + a[1] + "\",\"protected\":\"" + a[0]
                                                + "\",\"signature\":\"" + a[2] + "\"}");
    assertPassed((JAdESSignatureValidationResult)flattened.getSignatureValidationResult().get(0));

    // b carries cty and c does not; both sign the same payload, whose base64url equals a[1], so
    // the general form shares one payload across two signatures.
    String[] b = sign("{\"msg\":\"Hello JAdES\"}", ",\"cty\":\"json\"");
    String[] c = sign("{\"msg\":\"Hello JAdES\"}", "");
    ObjectValidationResult general = validate("{\"payload\":\"" + a[1] + "\",\"signatures\":[{\"protected\":\"" + b[0]
                                              + "\",\"signature\":\"" + b[2] + "\"},{\"protected\":\"" + c[0]
                                              + "\",\"signature\":\"" + c[2] + "\"}]}");
    assertEquals(2, general.getSignatureValidationResult().size());
    assertPassed((JAdESSignatureValidationResult)general.getSignatureValidationResult().get(0));
    assertPassed((JAdESSignatureValidationResult)general.getSignatureValidationResult().get(1));
  }

  @Test
  void changedPayloadAndWrongHeadersFail() throws Exception
  {
    String[] a = sign("{\"msg\":\"Hello JAdES\"}", "");
    // One letter of the payload changed, so the signature value check must fail.
    String changed = b64u("{\"msg\":\"Hello JADES\"}".getBytes(StandardCharsets.UTF_8));
    JAdESSignatureValidationResult r = (JAdESSignatureValidationResult)validate(a[0] + "." + changed + "." + a[2])
      .getSignatureValidationResult()
      .get(0);
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getSignatureValueCheck().getMajor());

    // An extra kid member; the value still verifies, while the header check is expected to end
    // INDETERMINATE.
    String[] wrongCrit = sign("{}", ",\"kid\":\"k2\"");
    r = (JAdESSignatureValidationResult)validate(wrongCrit[0] + "." + wrongCrit[1] + "." + wrongCrit[2])
      .getSignatureValidationResult()
      .get(0);
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor());
    assertEquals(MajorTotalResult.INDETERMINATE, r.getJWSHeadersCheck().getMajor(), "" + r.getJWSHeadersCheck());
  }

  @Test
  void signingCertificateFromX5uUrl() throws Exception
  {
    // Port 0 lets the system pick a free port, read back through getAddress for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] cert = pki.signerCert.getEncoded();
    server.createContext("/signer.cer", ex -> {
      // Serves the DER signer certificate with its exact length.
      ex.sendResponseHeaders(200, cert.length);
      ex.getResponseBody().write(cert);
      ex.close();
    });
    server.start();
    try
    {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/signer.cer";
      // x5u takes the place of x5c, so the validator has to fetch the certificate from this server
      // to pass.
      String[] a = sign("{\"msg\":\"x5u\"}", "\"x5u\":\"" + url + "\"", "");
      JAdESSignatureValidationResult r = (JAdESSignatureValidationResult)validate(a[0] + "." + a[1] + "." + a[2])
        .getSignatureValidationResult()
        .get(0);
      assertPassed(r);
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  void counterSignatureInEtsiUHeaderValidates() throws Exception
  {
    String[] a = sign("{\"msg\":\"countersigned\"}", "");
    // Only cs's protected header is used for the valid counter signature; its own value over
    // payload x serves as the wrong one below.
    String[] cs = sign("x", "");
    // the counter signature signs the parent's signature value as its detached payload
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(pki.signerKey.getPrivate());
    s.update((cs[0] + "." + a[2]).getBytes(StandardCharsets.US_ASCII));
    // Detached form: the payload between the two dots is empty.
    String cSig = cs[0] + ".." + b64u(s.sign());
    ObjectValidationResult res = validate("{\"payload\":\"" + a[1] + "\",\"protected\":\"" + a[0]
                                          + "\",\"header\":{\"etsiU\":[{\"cSig\":\"" + cSig + "\"}]},\"signature\":\""
                                          + a[2] + "\"}");
    JAdESSignatureValidationResult r = (JAdESSignatureValidationResult)res.getSignatureValidationResult().get(0);
    assertEquals(1, r.getCounterSignatureValidationResults().size());
    assertEquals(MajorTotalResult.TOTAL_PASSED,
                 r.getCounterSignatureValidationResults().get(0).getSignatureValueCheck().getMajor());
    assertPassed(r);

    // cs[2] signs payload x, not the parent's signature value, so the counter signatures check
    // must fail.
    String wrong = cs[0] + ".." + cs[2];
    r = (JAdESSignatureValidationResult)validate("{\"payload\":\"" + a[1] + "\",\"protected\":\"" + a[0]
                                                 + "\",\"header\":{\"etsiU\":[{\"cSig\":\"" + wrong
                                                 + "\"}]},\"signature\":\"" + a[2] + "\"}")
      .getSignatureValidationResult()
      .get(0);
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getCounterSignaturesCheck().getMajor());
  }

  /**
   * @return the result of a flattened JAdES signature with the extra protected header parameters and the
   *         given etsiU members (comma-separated, may be empty)
   */
  static JAdESSignatureValidationResult validateWith(String extraHeader, String etsiU) throws Exception
  {
    String[] a = sign("{\"msg\":\"etsiU\"}", extraHeader);
    return (JAdESSignatureValidationResult)validate("{\"payload\":\"" + a[1] + "\",\"protected\":\"" + a[0]
                                                    + "\",\"header\":{\"etsiU\":[" + etsiU + "]},\"signature\":\""
                                                    + a[2] + "\"}")
      .getSignatureValidationResult()
      .get(0);
  }

  @Test
  void archiveTimestampWithoutSignedDataContentIsDropped() throws Exception
  {
    // A ContentInfo of type signedData carrying no content.
    String token = Base64.getEncoder()
      .encodeToString(new ContentInfo(CMSObjectIdentifiers.signedData, null).getEncoded());
    JAdESSignatureValidationResult r = validateWith("", "{\"arcTst\":{\"tstTokens\":[{\"val\":\"" + token + "\"}]}}");
    // The token yields no timestamp result, while the signature itself still passes.
    assertEquals(0, r.getTimestampValidationResults().size());
    assertPassed(r);
  }

  @Test
  void etsiUMemberThatIsNoJsonObjectIsSkipped() throws Exception
  {
    // A base64url string whose decoded text is a JSON array, placed as an etsiU entry.
    String noObject = "\"" + b64u("[1]".getBytes(StandardCharsets.UTF_8)) + "\"";
    assertPassed(validateWith("", noObject));
    String arcTst = "{\"arcTst\":{\"tstTokens\":[{\"val\":\"" + Base64.getEncoder()
      .encodeToString(TestPki.timestampToken(new byte[] { 1 }, pki.tsaCert, pki.tsaKey.getPrivate())) + "\"}]}}";
    // A timestamp entry follows the skipped one; this call only has to complete without throwing.
    validateWith("", noObject + ",\"" + b64u(arcTst.getBytes(StandardCharsets.UTF_8)) + "\"");
  }

  @Test
  void x5cEntryThatIsNoBase64IsSkipped() throws Exception
  {
    // The second x5c entry is not base64, and the first still supplies the signing certificate.
    assertPassed(validateWith(",\"x5c\":[\"" + Base64.getEncoder().encodeToString(pki.signerCert.getEncoded())
                              + "\",\"not base64!\"]", ""));
  }

  @Test
  void x5uServerThatNeverAnswersTimesOut() throws Exception
  {
    // A listening socket on loopback that is never read from, so an HTTP request to it gets no
    // reply.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      String url = "http://127.0.0.1:" + silent.getLocalPort() + "/signer.cer";
      String[] a = sign("{\"msg\":\"x5u\"}", "\"x5u\":\"" + url + "\"", "");
      // Fails the test if validation runs past 60 seconds, so the validator has to give up on the
      // fetch by itself.
      ObjectValidationResult res = assertTimeoutPreemptively(Duration.ofSeconds(60),
                                                             () -> validate(a[0] + "." + a[1] + "." + a[2]));
      JAdESSignatureValidationResult r = (JAdESSignatureValidationResult)res.getSignatureValidationResult().get(0);
      // Without the certificate the signing certificate check must not end as passed.
      assertNotEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningCertificateCheck().getMajor());
    }
  }

  @Test
  void commitmentWithoutIdIsSkipped() throws Exception
  {
    // A commitment with a description but no id; only the signature value check is asserted.
    JAdESSignatureValidationResult r = validateWith(",\"srCms\":[{\"commId\":{\"desc\":\"no id\"}}]", "");
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor());
  }

  @Test
  void certificateReferenceWithoutDigestValueIsSkipped() throws Exception
  {
    // An xRefs entry with an algorithm but no digest value.
    assertPassed(validateWith("", "{\"xRefs\":[{\"digAlg\":\"S256\"}]}"));
  }

  @Test
  void ocspReferenceProducedAtNoonKeepsItsHour() throws Exception
  {
    JAdESSignatureValidationResult r = validateWith("",
                                                    "{\"rRefs\":{\"ocspRefs\":[{\"ocspId\":{\"producedAt\":\"2024-05-01T12:30:00Z\"}}]}}");
    OCSPIDType ocspId = r.getSignatureAttributes()
      .getSigningTimeOrSigningCertificateOrDataObjectFormat()
      .stream()
      .filter(e -> e.getValue() instanceof RevIDListType)
      .map(e -> (OCSPIDType)((RevIDListType)e.getValue()).getCRLIDOrOCSPID().get(0))
      .findFirst()
      .orElseThrow();
    // The same instant must come back, 12:30 UTC with the hour unchanged.
    assertEquals(Instant.parse("2024-05-01T12:30:00Z"), ocspId.getProducedAt().toInstant());
  }

  @Test
  void certificateValueWithoutValIsSkipped() throws Exception
  {
    // An x509Cert entry with no val member.
    assertPassed(validateWith("", "{\"xVals\":[{\"x509Cert\":{}}]}"));
  }

  @Test
  void timestampTokenThatIsNoBase64IsSkipped() throws Exception
  {
    // A non-base64 token is skipped in sigTst and in arcTst alike.
    assertPassed(validateWith("", "{\"sigTst\":{\"tstTokens\":[{\"val\":\"not base64!\"}]}}"));
    assertPassed(validateWith("", "{\"arcTst\":{\"tstTokens\":[{\"val\":\"not base64!\"}]}}"));
  }
}
