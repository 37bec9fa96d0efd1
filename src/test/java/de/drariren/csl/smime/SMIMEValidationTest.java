package de.drariren.csl.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.SignatureValidator;
import de.drariren.csl.validation.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed mails (multipart/signed and application/pkcs7-mime) made here, validated through the core: the
 * S/MIME plugin hands the CMS signature to the CAdES plugin.
 */
class SMIMEValidationTest
{

  static final String CRLF = "\r\n";

  static TestPki pki;

  static SignatureValidator validator;

  @BeforeAll
  static void setUp() throws Exception
  {
    pki = new TestPki();
    validator = new SignatureValidator(pki.configuration());
  }

  static byte[] cms(byte[] content, boolean encapsulate) throws Exception
  {
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.signerKey.getPrivate()), pki.signerCert));
    gen.addCertificates(new JcaCertStore(java.util.List.of(pki.signerCert)));
    return gen.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
  }

  static String b64(byte[] data)
  {
    return Base64.getMimeEncoder(76, CRLF.getBytes(StandardCharsets.US_ASCII)).encodeToString(data);
  }

  static String multipartSigned(String text, String signedText) throws Exception
  {
    String part = "Content-Type: text/plain; charset=us-ascii" + CRLF + CRLF + text;
    String signedPart = "Content-Type: text/plain; charset=us-ascii" + CRLF + CRLF + signedText;
    return "MIME-Version: 1.0" + CRLF + "From: a@example.org" + CRLF + "To: b@example.org" + CRLF
           + "Subject: signed" + CRLF
           + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"BND\""
           + CRLF + CRLF + "--BND" + CRLF + part + CRLF + "--BND" + CRLF
           + "Content-Type: application/pkcs7-signature; name=smime.p7s" + CRLF
           + "Content-Transfer-Encoding: base64" + CRLF
           + "Content-Disposition: attachment; filename=smime.p7s" + CRLF + CRLF
           + b64(cms(signedPart.getBytes(StandardCharsets.US_ASCII), false)) + CRLF + "--BND--" + CRLF;
  }

  static ObjectValidationResult validate(String mail) throws Exception
  {
    ByteArrayDocument doc = new ByteArrayDocument(mail.getBytes(StandardCharsets.US_ASCII));
    doc.setName("mail.eml");
    return validator.validate(new SimpleSignedData(doc), null);
  }

  static SignatureValidationResult cadesSignature(ObjectValidationResult res)
  {
    assertEquals("VALIDATE_SMIME", res.getObjectTypeID());
    assertEquals(1, res.getIncludedObjectValidationResult().size());
    ObjectValidationResult cades = res.getIncludedObjectValidationResult().get(0);
    assertEquals("VALIDATE_CADES", cades.getObjectTypeID());
    assertEquals(1, cades.getSignatureValidationResult().size());
    return cades.getSignatureValidationResult().get(0);
  }

  @Test
  void multipartSignedMailValidates() throws Exception
  {
    ObjectValidationResult res = validate(multipartSigned("Hello S/MIME", "Hello S/MIME"));
    SignatureValidationResult sig = cadesSignature(res);
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getSignatureValueCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getSignedContentCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
    assertEquals(MajorTotalResult.TOTAL_PASSED, res.getTotalResult().getMajor());

    sig = cadesSignature(validate(multipartSigned("Hello S/MIME!", "Hello S/MIME")));
    assertEquals(MajorTotalResult.TOTAL_FAILED, sig.getSignedContentCheck().getMajor());
  }

  @Test
  void opaqueSignedMailValidates() throws Exception
  {
    String mail = "MIME-Version: 1.0" + CRLF + "From: a@example.org" + CRLF + "Subject: opaque" + CRLF
                  + "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m" + CRLF
                  + "Content-Transfer-Encoding: base64" + CRLF
                  + "Content-Disposition: attachment; filename=smime.p7m" + CRLF + CRLF
                  + b64(cms(("Content-Type: text/plain" + CRLF + CRLF + "Hello").getBytes(StandardCharsets.US_ASCII),
                            true))
                  + CRLF;
    ObjectValidationResult res = validate(mail);
    SignatureValidationResult sig = cadesSignature(res);
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
  }

  @Test
  void encryptedAndCertsOnlyMailsAreIndeterminate() throws Exception
  {
    for (String type : new String[] { "enveloped-data", "certs-only" })
    {
      String mail = "MIME-Version: 1.0" + CRLF + "Subject: " + type + CRLF
                    + "Content-Type: application/pkcs7-mime; smime-type=" + type + "; name=smime.p7m" + CRLF
                    + "Content-Transfer-Encoding: base64" + CRLF + CRLF + b64(new byte[] { 0x30, 0x00 }) + CRLF;
      ObjectValidationResult res = validate(mail);
      assertEquals("VALIDATE_SMIME", res.getObjectTypeID(), type);
      assertEquals(MajorTotalResult.INDETERMINATE, res.getTotalResult().getMajor(), type);
      assertEquals(0, res.getIncludedObjectValidationResult().size(), type);
    }
  }

  /**
   * An Outlook message (OLE2 compound file) whose single attachment smime.p7m holds the signed MIME
   * entity, as Outlook stores signed mails.
   */
  static byte[] outlookMessage(String signedMime) throws Exception
  {
    try (POIFSFileSystem fs = new POIFSFileSystem())
    {
      fs.createDocument(new ByteArrayInputStream("IPM.Note.SMIME.MultipartSigned".getBytes(StandardCharsets.UTF_16LE)),
                        "__substg1.0_001A001F");
      fs.createDocument(new ByteArrayInputStream("signed".getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_0037001F");
      DirectoryEntry attachment = fs.createDirectory("__attach_version1.0_#00000000");
      attachment.createDocument("__substg1.0_3704001F",
                                new ByteArrayInputStream("smime.p7m".getBytes(StandardCharsets.UTF_16LE)));
      attachment.createDocument("__substg1.0_370E001F",
                                new ByteArrayInputStream("multipart/signed".getBytes(StandardCharsets.UTF_16LE)));
      attachment.createDocument("__substg1.0_37010102",
                                new ByteArrayInputStream(signedMime.getBytes(StandardCharsets.US_ASCII)));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      fs.writeFilesystem(out);
      return out.toByteArray();
    }
  }

  @Test
  void outlookMessageValidates() throws Exception
  {
    ByteArrayDocument doc = new ByteArrayDocument(outlookMessage(multipartSigned("Hello Outlook", "Hello Outlook")));
    doc.setName("mail.msg");
    ObjectValidationResult res = validator.validate(new SimpleSignedData(doc), null);
    SignatureValidationResult sig = cadesSignature(res);
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
  }
}
