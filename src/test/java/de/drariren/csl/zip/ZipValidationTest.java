/*
 * Builds ZIP containers in memory and runs them through SignatureValidator. The container gets one
 * included result per entry, and a detached XAdES or CMS signature inside it is checked against
 * the data.txt entry beside it. Changing that entry's content turns the signature's result to
 * failed. Both tests take the test PKI and signed data from XAdESValidationTestAccess, so they
 * share one setup.
 */
package de.drariren.csl.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.SignatureValidator;
import de.drariren.csl.validation.TestPki;
import de.drariren.csl.validation.XAdESValidationTestAccess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A ZIP container whose files are extracted and each validated by the plugin of its format; a detached
 * signature finds its content among the other files of the container.
 */
class ZipValidationTest
{

  /**
   * Entries are written in the map's iteration order, which a HashMap leaves unspecified; the
   * tests look results up by name, so order does not matter. Closing the ZipOutputStream before
   * toByteArray writes the central directory into the bytes.
   */
  static byte[] zip(Map<String, byte[]> files) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(out))
    {
      for (Map.Entry<String, byte[]> e : files.entrySet())
      {
        zos.putNextEntry(new ZipEntry(e.getKey()));
        zos.write(e.getValue());
        zos.closeEntry();
      }
    }
    return out.toByteArray();
  }

  static ObjectValidationResult included(ObjectValidationResult res, String name)
  {
    // When no included result carries that name, orElseThrow throws NoSuchElementException and so
    // fails the test.
    return res.getIncludedObjectValidationResult()
      .stream()
      .filter(r -> name.equals(r.getObjectName()))
      .findFirst()
      .orElseThrow();
  }

  @Test
  void includedFilesAreValidatedByTheirPlugins() throws Exception
  {
    TestPki pki = XAdESValidationTestAccess.pki();
    SignatureValidator validator = new SignatureValidator(pki.configuration());
    Map<String, byte[]> files = new HashMap<>();
    files.put("signature.xml", XAdESValidationTestAccess.detached("Hello ZIP"));
    files.put("data.txt", "Hello ZIP".getBytes(StandardCharsets.UTF_8));
    ByteArrayDocument doc = new ByteArrayDocument(zip(files));
    doc.setName("container.zip");

    ObjectValidationResult res = validator.validate(new SimpleSignedData(doc), null);
    assertEquals("VALIDATE_ZIP", res.getObjectTypeID());
    assertEquals(2, res.getIncludedObjectValidationResult().size());
    ObjectValidationResult sig = included(res, "signature.xml");
    assertEquals("VALIDATE_XADES", sig.getObjectTypeID());
    // The message argument prints the result's messages, so a failing run shows why.
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());
    // data.txt still gets its own included result, but it stays NOT_VALIDATED rather than passed
    // or failed.
    assertEquals(MajorTotalResult.NOT_VALIDATED, included(res, "data.txt").getTotalResult().getMajor());

    // One changed letter alters the signed bytes, so the detached XAdES signature fails. The
    // document is now named without .zip and is still reported as VALIDATE_ZIP, so the type is not
    // chosen by the file name alone.
    files.put("data.txt", "Hello zip".getBytes(StandardCharsets.UTF_8));
    doc = new ByteArrayDocument(zip(files));
    doc.setName("container");
    res = validator.validate(new SimpleSignedData(doc), null);
    assertEquals("VALIDATE_ZIP", res.getObjectTypeID());
    assertEquals(MajorTotalResult.TOTAL_FAILED, included(res, "signature.xml").getTotalResult().getMajor());
  }

  @Test
  void detachedCmsSignatureFindsItsContentInTheContainer() throws Exception
  {
    TestPki pki = XAdESValidationTestAccess.pki();
    SignatureValidator validator = new SignatureValidator(pki.configuration());
    Map<String, byte[]> files = new HashMap<>();
    // The CMS signature lies under META-INF while its content is at the root, so matching it to
    // data.txt does not depend on a shared folder.
    files.put("META-INF/signature.p7s", pki.cms("Hello ZIP".getBytes(StandardCharsets.UTF_8), false));
    files.put("data.txt", "Hello ZIP".getBytes(StandardCharsets.UTF_8));
    ByteArrayDocument doc = new ByteArrayDocument(zip(files));
    doc.setName("container.zip");
    ObjectValidationResult sig = included(validator.validate(new SimpleSignedData(doc), null), "META-INF/signature.p7s");
    assertEquals("VALIDATE_CADES", sig.getObjectTypeID());
    assertEquals(MajorTotalResult.TOTAL_PASSED, sig.getTotalResult().getMajor(), "" + sig.getTotalResult().getMessages());

    files.put("data.txt", "Hello zip".getBytes(StandardCharsets.UTF_8));
    doc = new ByteArrayDocument(zip(files));
    doc.setName("container.zip");
    sig = included(validator.validate(new SimpleSignedData(doc), null), "META-INF/signature.p7s");
    assertEquals(MajorTotalResult.TOTAL_FAILED, sig.getTotalResult().getMajor());
  }
}
