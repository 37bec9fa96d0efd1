/*
 * Builds signed mails and CAdES structures in memory from a TestPki and runs each through one
 * SignatureValidator built from that PKI's configuration. multipartSigned and the opaque test
 * embed CMS data from pki.cms, validate wraps the mail bytes as a named document, and
 * cadesSignature checks that the S/MIME result nests one CAdES object with one signature. cadesT
 * rewrites a CMS signer so it carries a signature time-stamp, and outlookMessage wraps a signed
 * MIME entity in an OLE2 compound file. The static pki and validator are created once in setUp.
 * One test reloads the class in its own class loader and calls these helpers through reflection.
 */
package de.drariren.csl.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.SignatureValidator;
import de.drariren.csl.validation.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed mails (multipart/signed and application/pkcs7-mime) made here, validated through the core: the
 * S/MIME plugin hands the CMS signature to the CAdES plugin.
 */
class SMIMEValidationTest
{

  /**
   * MIME lines end with CRLF, and every header, boundary and base64 line built here uses it.
   */
  static final String CRLF = "\r\n";

  /**
   * These are static so the static helpers can reach them, and so the reflective test can fill its
   * own copies in the reloaded class by calling setUp.
   */
  static TestPki pki;

  static SignatureValidator validator;

  @BeforeAll
  static void setUp() throws Exception
  {
    pki = new TestPki();
    validator = new SignatureValidator(pki.configuration());
  }

  static String b64(byte[] data)
  {
    // The MIME encoder wraps base64 at 76 characters per line, separated by CRLF, and adds no
    // trailing separator, so callers append CRLF themselves.
    return Base64.getMimeEncoder(76, CRLF.getBytes(StandardCharsets.US_ASCII)).encodeToString(data);
  }

  /**
   * text is the part that is sent, and signedText is what the detached signature covers; passing
   * different strings gives a mail whose content no longer matches its signature.
   */
  static String multipartSigned(String text, String signedText) throws Exception
  {
    // Both parts use the same layout of header, blank line and text, so equal texts give the
    // signature byte-identical content.
    String part = "Content-Type: text/plain; charset=us-ascii" + CRLF + CRLF + text;
    String signedPart = "Content-Type: text/plain; charset=us-ascii" + CRLF + CRLF + signedText;
    // The BND boundary opens each part and --BND-- closes the body; pki.cms is called with false
    // here but with true for the opaque mail, whose CMS must carry the inner entity.
    return "MIME-Version: 1.0" + CRLF + "From: a@example.org" + CRLF + "To: b@example.org" + CRLF
           + "Subject: signed" + CRLF
           + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"BND\""
           + CRLF + CRLF + "--BND" + CRLF + part + CRLF + "--BND" + CRLF
           + "Content-Type: application/pkcs7-signature; name=smime.p7s" + CRLF
           + "Content-Transfer-Encoding: base64" + CRLF
           + "Content-Disposition: attachment; filename=smime.p7s" + CRLF + CRLF
           + b64(pki.cms(signedPart.getBytes(StandardCharsets.US_ASCII), false)) + CRLF + "--BND--" + CRLF;
  }

  static ObjectValidationResult validate(String mail) throws Exception
  {
    // US-ASCII matches the charset the mails declare; the name differs from the mail.msg and
    // signed.p7m names that other tests give the same validator.
    ByteArrayDocument doc = new ByteArrayDocument(mail.getBytes(StandardCharsets.US_ASCII));
    doc.setName("mail.eml");
    return validator.validate(new SimpleSignedData(doc), null);
  }

  static SignatureValidationResult cadesSignature(ObjectValidationResult res)
  {
    // This enforces the nesting the tests rely on, so any other result shape fails here instead of
    // at a later index lookup.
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
    // The messages serve as the assertion text, so a failure shows why the total did not pass.
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
    assertEquals(MajorTotalResult.TOTAL_PASSED, res.getTotalResult().getMajor());

    // The sent part reads "Hello S/MIME!" but the signature covers "Hello S/MIME", so the
    // signed-content check is asserted to fail.
    sig = cadesSignature(validate(multipartSigned("Hello S/MIME!", "Hello S/MIME")));
    assertEquals(MajorTotalResult.TOTAL_FAILED, sig.getSignedContentCheck().getMajor());
  }

  @Test
  void opaqueSignedMailValidates() throws Exception
  {
    // In opaque form the whole inner entity, headers included, sits inside the CMS, which is the
    // mail's only body.
    String mail = "MIME-Version: 1.0" + CRLF + "From: a@example.org" + CRLF + "Subject: opaque" + CRLF
                  + "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m" + CRLF
                  + "Content-Transfer-Encoding: base64" + CRLF
                  + "Content-Disposition: attachment; filename=smime.p7m" + CRLF + CRLF
                  + b64(pki.cms(("Content-Type: text/plain" + CRLF + CRLF + "Hello").getBytes(StandardCharsets.US_ASCII),
                            true))
                  + CRLF;
    ObjectValidationResult res = validate(mail);
    SignatureValidationResult sig = cadesSignature(res);
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
  }

  /**
   * A javax.mail implementation ahead of the jakarta one on the class path (as a listing of target/lib may
   * give them): activation still takes the jakarta handlers, so the multipart mail is read.
   */
  @Test
  void multipartSignedMailValidatesWithJavaxMailFirstOnTheClassPath() throws Exception
  {
    // Every class-path entry containing javax.mail- is inserted at index 0, and all others are
    // appended in order, which puts the javax jars ahead of the jakarta ones.
    List<URL> urls = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      urls.add(entry.contains("javax.mail-") ? 0 : urls.size(), new File(entry).toURI().toURL());
    }
    // The current context loader is saved so the finally block can restore it for later tests.
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    // The parent is the platform loader, not the application loader, so this class and all
    // libraries load anew from the reordered URLs instead of being delegated to the copies already
    // loaded.
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()))
    {
      // Code that looks things up through the context class loader then sees the reordered path.
      Thread.currentThread().setContextClassLoader(loader);
      Class<?> test = loader.loadClass(SMIMEValidationTest.class.getName());
      Method multipartSigned = test.getDeclaredMethod("multipartSigned", String.class, String.class);
      Method validate = test.getDeclaredMethod("validate", String.class);
      Method setUp = test.getDeclaredMethod("setUp");
      // The helpers are package-private, and the reloaded class lives in a different runtime
      // package, so setAccessible is needed to invoke them.
      for (Method m : new Method[] { multipartSigned, validate, setUp })
      {
        m.setAccessible(true);
      }
      // setUp runs first so the reloaded class has its own pki and validator, separate from the
      // statics of the class running this test.
      setUp.invoke(null);
      Object res = validate.invoke(null, multipartSigned.invoke(null, "Hello", "Hello"));
      // The result types come from the other loader and are distinct from the imported ones, so
      // methods are looked up by name and the enum is compared through String.valueOf.
      Object total = res.getClass().getMethod("getTotalResult").invoke(res);
      assertEquals("TOTAL_PASSED", String.valueOf(total.getClass().getMethod("getMajor").invoke(total)), "" + total);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(context);
    }
  }

  /**
   * CAdES-T: a signature whose unsigned attributes hold a signature time-stamp over its value (or over other
   * data), validated through the core; the time-stamp is validated by the TSP plugin.
   */
  static SignatureValidationResult cadesT(boolean timestampOverOtherData) throws Exception
  {
    // The signed data is parsed here so its first signer can be taken out and rewritten.
    CMSSignedData cms = new CMSSignedData(pki.cms("Hello CAdES-T".getBytes(StandardCharsets.US_ASCII), true));
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    // The token covers either the signer's own signature value or a single byte that makes it
    // cover other data, and it is issued with the PKI's TSA certificate and key.
    byte[] token = TestPki.timestampToken(timestampOverOtherData ? new byte[] { 1 } : signer.getSignature(),
                                          pki.tsaCert, pki.tsaKey.getPrivate());
    // As an attribute value, the token is wrapped in a set holding its parsed ASN.1 form.
    Attribute tst = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                                  new DERSet(ASN1Primitive.fromByteArray(token)));
    // The unsigned attributes are replaced, not extended, so this time-stamp becomes the only one;
    // the signature value stays valid because unsigned attributes are outside what it signs.
    signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(tst));
    // replaceSigners returns new signed data holding the rewritten signer, and its encoding is
    // what gets validated.
    ByteArrayDocument doc = new ByteArrayDocument(CMSSignedData.replaceSigners(cms, new SignerInformationStore(signer))
      .getEncoded());
    doc.setName("signed.p7m");
    ObjectValidationResult res = validator.validate(new SimpleSignedData(doc), null);
    // This is raw CMS, not a mail, so the top-level object is CAdES with no S/MIME wrapper.
    assertEquals("VALIDATE_CADES", res.getObjectTypeID());
    SignatureValidationResult sig = res.getSignatureValidationResult().get(0);
    assertEquals(1, sig.getTimestampValidationResults().size());
    return sig;
  }

  @Test
  void signatureTimestampIsValidated() throws Exception
  {
    SignatureValidationResult sig = cadesT(false);
    TimestampValidationResult ts = sig.getTimestampValidationResults().get(0);
    assertEquals(MajorTotalResult.TOTAL_PASSED, ts.getTotalResult().getMajor(), "" + ts.getTotalResult().getMessages());
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor());

    // Over other data, the time-stamp's signed-content check fails, and the test asserts that this
    // failure makes the signature total fail.
    sig = cadesT(true);
    TimestampValidationResult other = sig.getTimestampValidationResults().get(0);
    assertEquals(MajorTotalResult.TOTAL_FAILED, other.getSignedContentCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_FAILED, sig.getTotalResult().getMajor());
  }

  @Test
  void encryptedAndCertsOnlyMailsAreIndeterminate() throws Exception
  {
    // Both smime-types are expected to give an INDETERMINATE S/MIME result with no included
    // objects, so no CAdES validation takes place.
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
    // The compound file is built in memory; each string stream is written as UTF-16LE, and only
    // the attachment data stream holds the raw ASCII mail.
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
      // The whole compound file is written to the buffer before try-with-resources closes fs.
      fs.writeFilesystem(out);
      return out.toByteArray();
    }
  }

  @Test
  void outlookMessageValidates() throws Exception
  {
    // This is the same multipart mail as the first test, now wrapped, and cadesSignature requires
    // the same nesting as for a plain mail.
    ByteArrayDocument doc = new ByteArrayDocument(outlookMessage(multipartSigned("Hello Outlook", "Hello Outlook")));
    doc.setName("mail.msg");
    ObjectValidationResult res = validator.validate(new SimpleSignedData(doc), null);
    SignatureValidationResult sig = cadesSignature(res);
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
  }
}
