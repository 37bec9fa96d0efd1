/*
 * Drives the signature validator with XAdES signatures built here with Apache Santuario and with
 * time-stamps produced through TestPki. sign assembles an enveloped, enveloping or detached
 * signature with signed properties. Helpers then alter the serialized XML by adding time-stamps,
 * counter signatures, a second qualifying-properties holder or a duplicate Id. validate and
 * validateTimestamp feed the bytes to the shared validator and unwrap the single result. setUp
 * must run first, because it initializes the library and creates the key material and validator
 * that every test and helper reads from static fields.
 */
package de.drariren.csl.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * XAdES signatures (enveloped, enveloping, detached) made here and validated through the core.
 */
class XAdESValidationTest
{

  /**
   * XAdES namespace used by add for every qualifying-properties element.
   */
  static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

  /**
   * Digest algorithm URI for every reference and for the signing certificate digest.
   */
  static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

  /**
   * Created once for the class; every signature here chains to its CA unless a test builds its own
   * certificates.
   */
  static TestPki pki;

  /**
   * Trusts only the CA of pki; tests needing other trust build their own validator.
   */
  static SignatureValidator validator;

  @BeforeAll
  static void setUp() throws Exception
  {
    // Santuario must be initialized before XMLSignature, Transforms or Canonicalizer are used.
    Init.init();
    pki = new TestPki();
    validator = new SignatureValidator(pki.configuration());
  }

  /**
   * Constant names are compared against the name of the signature type the validator reports, so
   * they must match it.
   */
  enum Kind
  {
    ENVELOPED, ENVELOPING, DETACHED
  }

  /**
   * Builds a XAdES-B signature over the data with signing time, signing certificate and data object
   * format.
   */
  static byte[] sign(Kind kind, String data) throws Exception
  {
    // Signs as the CA-issued signer, with only the signer certificate in KeyInfo.
    return sign(kind, data, pki.signerKey.getPrivate(), pki.signerCert);
  }

  /**
   * @param certs the signing certificate, then further certificates for the KeyInfo
   */
  static byte[] sign(Kind kind, String data, PrivateKey key, X509Certificate... certs) throws Exception
  {
    // A namespace-aware builder is needed so XAdES and XMLDSig elements are created and later
    // found by namespace.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    org.w3c.dom.Document doc = dbf.newDocumentBuilder().newDocument();
    // Empty base URI, and an RSA-SHA256 signature over a SignedInfo canonicalized with exclusive
    // C14N.
    XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                                        Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    // Matched by the Target of QualifyingProperties and checked by the tests as the signature ID.
    sig.setId("sig-1");
    // A plain exclusive C14N transform, shared by the enveloping data reference and the
    // SignedProperties reference.
    Transforms c14n = new Transforms(doc);
    c14n.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
    if (kind == Kind.ENVELOPED)
    {
      // Enveloped: the tree becomes doc holding data and then the signature, so the signature sits
      // inside the document it signs.
      Element root = doc.createElementNS(null, "doc");
      root.appendChild(doc.createElementNS(null, "data")).setTextContent(data);
      doc.appendChild(root);
      root.appendChild(sig.getElement());
      Transforms t = new Transforms(doc);
      t.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
      t.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
      // URI "" covers the whole document; the enveloped-signature transform removes the signature
      // element first, so the digest does not depend on the signature itself.
      sig.addDocument("", t, SHA256, "ref-data", null);
    }
    else if (kind == Kind.ENVELOPING)
    {
      // Enveloping: the signature is the document element, and the data is a text node in a
      // ds:Object with Id obj-1.
      doc.appendChild(sig.getElement());
      ObjectContainer obj = new ObjectContainer(doc);
      obj.setId("obj-1");
      obj.appendChild(doc.createTextNode(data));
      sig.appendObject(obj);
      sig.addDocument("#obj-1", c14n, SHA256, "ref-data", null);
    }
    else
    {
      doc.appendChild(sig.getElement());
      // Detached: the reference "data.txt" is resolved by this resolver, which returns the UTF-8
      // bytes of data and declines any other URI.
      sig.addResourceResolver(new org.apache.xml.security.utils.resolver.ResourceResolverSpi()
      {

        @Override
        public org.apache.xml.security.signature.XMLSignatureInput engineResolveURI(org.apache.xml.security.utils.resolver.ResourceResolverContext c)
        {
          return new org.apache.xml.security.signature.XMLSignatureInput(data.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean engineCanResolveURI(org.apache.xml.security.utils.resolver.ResourceResolverContext c)
        {
          return "data.txt".equals(c.uriToResolve);
        }
      });
      // No transforms, so the digest is over the raw bytes; like the other kinds, the reference
      // has Id ref-data, which DataObjectFormat points to.
      sig.addDocument("data.txt", null, SHA256, "ref-data", null);
    }
    // The qualifying properties go into a separate ds:Object; only SignedProperties is covered,
    // through the typed reference to #sp-1.
    ObjectContainer qpObj = new ObjectContainer(doc);
    qpObj.appendChild(qualifyingProperties(doc, certs[0]));
    sig.appendObject(qpObj);
    sig.addDocument("#sp-1", c14n, SHA256, null, "http://uri.etsi.org/01903#SignedProperties");
    // certs[0] was digested into SigningCertificateV2 above; all certs, signing certificate first,
    // go into KeyInfo.
    for (X509Certificate cert : certs)
    {
      sig.addKeyInfo(cert);
    }
    // Signing comes last because it computes every reference digest, so all content, objects and
    // references must already be in place.
    sig.sign(key);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An identity transformer serializes the DOM to bytes.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  /**
   * Builds the QualifyingProperties for the signature with Id sig-1: signed signature properties
   * with a signing time and SigningCertificateV2 for cert, plus a DataObjectFormat for the data
   * reference.
   */
  private static Element qualifyingProperties(org.w3c.dom.Document doc, X509Certificate cert) throws Exception
  {
    Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
    qp.setAttributeNS(null, "Target", "#sig-1");
    Element sp = add(qp, "SignedProperties");
    sp.setAttributeNS(null, "Id", "sp-1");
    // Marking Id as an ID attribute lets the #sp-1 reference find this element during signing; a
    // DOM built in memory has no schema telling it which attributes are IDs.
    sp.setIdAttributeNS(null, "Id", true);
    Element ssp = add(sp, "SignedSignatureProperties");
    // Signing time in UTC with second precision and a literal Z suffix.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    add(ssp, "SigningTime").setTextContent(f.format(new Date()));
    // CertDigest holds ds:DigestMethod and the Base64 SHA-256 of the DER-encoded certificate, so
    // the validator can match the KeyInfo certificate against it.
    Element certDigest = add(add(add(ssp, "SigningCertificateV2"), "Cert"), "CertDigest");
    Element dm = (Element)certDigest.appendChild(doc.createElementNS(Constants.SignatureSpecNS, "ds:DigestMethod"));
    dm.setAttributeNS(null, "Algorithm", SHA256);
    certDigest.appendChild(doc.createElementNS(Constants.SignatureSpecNS, "ds:DigestValue"))
      .setTextContent(Base64.getEncoder()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
    // Ties the MIME type text/plain to the data reference through its Id.
    Element dof = add(add(sp, "SignedDataObjectProperties"), "DataObjectFormat");
    dof.setAttributeNS(null, "ObjectReference", "#ref-data");
    add(dof, "MimeType").setTextContent("text/plain");
    return qp;
  }

  /**
   * Creates a child in the XAdES namespace with prefix xades and returns the child rather than the
   * parent, so nested calls build element paths.
   */
  private static Element add(Element parent, String name)
  {
    return (Element)parent.appendChild(parent.getOwnerDocument().createElementNS(XADES, "xades:" + name));
  }

  /**
   * Validates the signature; a detached content is found by its name through the resolver of the
   * signature document.
   */
  static XAdESSignatureValidationResult validate(byte[] xml, Document... contents) throws Exception
  {
    // The name and resolver are what the validator uses for detached references: a URI is
    // resolvable only if some content has exactly that name.
    ByteArrayDocument sigDoc = new ByteArrayDocument(xml);
    sigDoc.setName("signature.xml");
    sigDoc.setReferenceResolver(new ReferenceResolver()
    {

      @Override
      public boolean canResolve(String uri)
      {
        return Arrays.stream(contents).anyMatch(c -> c.getName().equals(uri));
      }

      @Override
      public InputStream getReference(String uri) throws IOException
      {
        // Returns the stream of the first content with that name, or null if none has it.
        for (Document c : contents)
        {
          if (c.getName().equals(uri))
          {
            return c.getInputStream();
          }
        }
        return null;
      }
    });
    // Asserts that the result is an XAdES object with exactly one signature before casting it to
    // the XAdES result type.
    ObjectValidationResult res = validator.validate(new SimpleSignedData(sigDoc), null);
    assertEquals("VALIDATE_XADES", res.getObjectTypeID());
    assertEquals(1, res.getSignatureValidationResult().size());
    return (XAdESSignatureValidationResult)res.getSignatureValidationResult().get(0);
  }

  @Test
  void validSignaturesOfEachKindPass() throws Exception
  {
    // Each kind is signed over the same text; only the detached one gets the content, named
    // data.txt like the reference URI.
    for (Kind kind : Kind.values())
    {
      byte[] xml = sign(kind, "Hello XAdES");
      ByteArrayDocument content = new ByteArrayDocument("Hello XAdES".getBytes(StandardCharsets.UTF_8));
      content.setName("data.txt");
      XAdESSignatureValidationResult r = kind == Kind.DETACHED ? validate(xml, content) : validate(xml);
      // Each assertion message names the kind, and the total check also lists the validator's
      // messages.
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor(), kind.name());
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignedContentCheck().getMajor(), kind.name());
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningCertificateCheck().getMajor(), kind.name());
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningCertificateReferencesCheck().getMajor(), kind.name());
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningTimeCheck().getMajor(), kind.name());
      assertEquals(MajorTotalResult.TOTAL_PASSED, r.getTotalResult().getMajor(), kind + " " + r.getTotalResult().getMessages());
      assertEquals("sig-1", r.getSignatureID());
      // The reported signature type must be the constant with the same name as the kind.
      assertEquals(kind.name(), r.getSignatureType().name());
    }
  }

  @Test
  void changedDocumentFails() throws Exception
  {
    byte[] xml = sign(Kind.ENVELOPED, "Hello XAdES");
    // Changing the case of one letter in the serialized data means the digest of the
    // whole-document reference no longer matches.
    byte[] changed = new String(xml, StandardCharsets.UTF_8).replace("Hello XAdES", "Hello XAdeS")
      .getBytes(StandardCharsets.UTF_8);
    SignatureValidationResult r = validate(changed);
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getSignedContentCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getTotalResult().getMajor());

    // Detached case: the resolver supplies different bytes under the expected name, so the data
    // digest does not match.
    ByteArrayDocument other = new ByteArrayDocument("other".getBytes(StandardCharsets.UTF_8));
    other.setName("data.txt");
    r = validate(sign(Kind.DETACHED, "Hello XAdES"), other);
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getSignedContentCheck().getMajor());
  }

  @Test
  void untrustedSignerIsIndeterminate() throws Exception
  {
    // With nothing trusted, the test expects the value check to pass while the certificate check
    // stays indeterminate.
    SignatureValidator untrusting = new SignatureValidator(new Configuration());
    // Enveloping needs no resolver, so the document is used without a name or resolver.
    ByteArrayDocument sigDoc = new ByteArrayDocument(sign(Kind.ENVELOPING, "x"));
    SignatureValidationResult r = untrusting.validate(new SimpleSignedData(sigDoc), null)
      .getSignatureValidationResult()
      .get(0);
    assertEquals(MajorTotalResult.INDETERMINATE, r.getSigningCertificateCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor());
  }

  @Test
  void certificateIssuedByEndEntityIsIndeterminate() throws Exception
  {
    KeyPair malloryKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // A certificate issued by the signer, whose basic constraints mark it as no CA. KeyInfo holds
    // it followed by the signer certificate, so a path up to the trusted CA exists, yet the test
    // expects an indeterminate certificate check.
    X509Certificate mallory = TestPki.issue("CN=Mallory", malloryKey.getPublic(), "CN=Test Signer",
                                            pki.signerKey.getPrivate(), false, false);
    SignatureValidationResult r = validate(sign(Kind.ENVELOPING, "x", malloryKey.getPrivate(), mallory,
                                                pki.signerCert));
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSignatureValueCheck().getMajor());
    assertEquals(MajorTotalResult.INDETERMINATE, r.getSigningCertificateCheck().getMajor());

    // a trusted version 1 root (no extensions) issues
    KeyPair rootKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    long now = System.currentTimeMillis();
    // Version 1 certificates have no extensions, so this trusted root has no basic constraints at
    // all; a certificate it issues for the same key pair is expected to pass the certificate
    // check.
    X509Certificate root = new JcaX509CertificateConverter()
      .getCertificate(new JcaX509v1CertificateBuilder(new X500Name("CN=V1 Root"), BigInteger.ONE,
                                                      new Date(now - 3600_000L), new Date(now + 86400_000L),
                                                      new X500Name("CN=V1 Root"), rootKey.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
    X509Certificate signer = TestPki.issue("CN=Signer", malloryKey.getPublic(), "CN=V1 Root", rootKey.getPrivate(),
                                           false, false);
    Configuration c = new Configuration();
    c.getTrustedCertificates().add(root);
    r = new SignatureValidator(c).validate(new SimpleSignedData(new ByteArrayDocument(sign(Kind.ENVELOPING, "x",
                                                                                          malloryKey.getPrivate(),
                                                                                          signer))), null)
      .getSignatureValidationResult()
      .get(0);
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getSigningCertificateCheck().getMajor(),
                 "" + r.getSigningCertificateCheck());
  }

  /**
   * Validates a time-stamp token or reply standing alone, with the time-stamped data if given.
   */
  static SignatureValidationResult validateTimestamp(byte[] token, String data) throws Exception
  {
    // The token or reply is the signed document; the optional data becomes a separate document for
    // the imprint to be compared with.
    ByteArrayDocument doc = new ByteArrayDocument(token);
    doc.setName("timestamp");
    ObjectValidationResult res = validator.validate(data == null ? new SimpleSignedData(doc)
      : new SimpleSignedData(List.of(new ByteArrayDocument(data.getBytes(StandardCharsets.UTF_8))), doc), null);
    // The input must be recognised as a time-stamp object; the total result serves as the
    // assertion message.
    assertEquals("VALIDATE_TSP", res.getObjectTypeID(), "" + res.getTotalResult());
    return res.getSignatureValidationResult().get(0);
  }

  @Test
  void timestampOfCertificateWithoutTimeStampingUsageFails() throws Exception
  {
    byte[] data = "stamped".getBytes(StandardCharsets.UTF_8);
    // Stamped with the TSA certificate, which has the time-stamping usage, the token passes;
    // stamped with the signer certificate, which lacks it, the certificate check and the total
    // fail.
    SignatureValidationResult r = validateTimestamp(TestPki.timestampToken(data, pki.tsaCert, pki.tsaKey.getPrivate()),
                                                    "stamped");
    assertEquals(MajorTotalResult.TOTAL_PASSED, r.getTotalResult().getMajor(), "" + r.getTotalResult());
    r = validateTimestamp(TestPki.timestampToken(data, pki.signerCert, pki.signerKey.getPrivate()), "stamped");
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getSigningCertificateCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getTotalResult().getMajor());
  }

  @Test
  void timestampWithoutItsDataIsIndeterminate() throws Exception
  {
    byte[] token = TestPki.timestampToken("stamped".getBytes(StandardCharsets.UTF_8), pki.tsaCert, pki.tsaKey.getPrivate());
    // Without data the imprint cannot be compared, and the test expects indeterminate rather than
    // failed.
    SignatureValidationResult r = validateTimestamp(token, null);
    assertEquals(MajorTotalResult.INDETERMINATE, r.getSignedContentCheck().getMajor());
    assertEquals(MajorTotalResult.INDETERMINATE, r.getTotalResult().getMajor());
  }

  @Test
  void timestampReplyIsValidated() throws Exception
  {
    byte[] token = TestPki.timestampToken("stamped".getBytes(StandardCharsets.UTF_8), pki.tsaCert, pki.tsaKey.getPrivate());
    // Wraps the same token in a granted TimeStampResp; the reply form must validate like the bare
    // token.
    byte[] reply = new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), ContentInfo.getInstance(token)).getEncoded();
    assertEquals(MajorTotalResult.TOTAL_PASSED, validateTimestamp(reply, "stamped").getTotalResult().getMajor());
  }

  /**
   * Adds a signature time-stamp (made here in the role of the TSA) and a counter signature to the
   * unsigned properties of an enveloping signature.
   */
  static byte[] addTimestampAndCounterSignature(byte[] xml, boolean timestampOverOtherData) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Parses the serialized enveloping signature; at this point the only SignatureValue is the
    // main signature's.
    org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    Element sigValue = (Element)doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "SignatureValue").item(0);
    // The Id and its ID marking make #sigval-1 resolvable for the counter signature reference.
    sigValue.setAttributeNS(null, "Id", "sigval-1");
    sigValue.setIdAttributeNS(null, "Id", true);
    ByteArrayOutputStream c14n = new ByteArrayOutputStream();
    // The time-stamp imprint covers the C14N 1.1 form of the SignatureValue element; the
    // CanonicalizationMethod below names the same algorithm so the bytes can be recomputed. With
    // timestampOverOtherData the token covers the single byte 1 instead, so its imprint no longer
    // matches.
    Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS).canonicalizeSubtree(sigValue, c14n);
    byte[] token = TestPki.timestampToken(timestampOverOtherData ? new byte[] { 1 } : c14n.toByteArray(), pki.tsaCert,
                                  pki.tsaKey.getPrivate());

    // UnsignedProperties go into the existing QualifyingProperties beside SignedProperties,
    // outside the #sp-1 reference, so the main signature's digests stay unchanged.
    Element qp = (Element)doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
    Element usp = add(add(qp, "UnsignedProperties"), "UnsignedSignatureProperties");
    Element sts = add(usp, "SignatureTimeStamp");
    ((Element)sts.appendChild(doc.createElementNS(Constants.SignatureSpecNS, "ds:CanonicalizationMethod")))
      .setAttributeNS(null, "Algorithm", Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS);
    add(sts, "EncapsulatedTimeStamp").setTextContent(Base64.getEncoder().encodeToString(token));

    // The counter signature is a full ds:Signature nested in CounterSignature; it references the
    // main SignatureValue with the CountersignedSignature type and is signed by the signer key.
    Element cs = add(usp, "CounterSignature");
    XMLSignature counter = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                                            Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    counter.setId("counter-1");
    cs.appendChild(counter.getElement());
    Transforms t = new Transforms(doc);
    t.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
    counter.addDocument("#sigval-1", t, SHA256, null, "http://uri.etsi.org/01903#CountersignedSignature");
    counter.addKeyInfo(pki.signerCert);
    counter.sign(pki.signerKey.getPrivate());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  @Test
  void signatureTimestampAndCounterSignatureAreValidated() throws Exception
  {
    // Valid case: one time-stamp that passes and has a generation time, and one counter signature
    // with Id counter-1 whose value and content pass.
    XAdESSignatureValidationResult r = validate(addTimestampAndCounterSignature(sign(Kind.ENVELOPING, "ts"), false));
    assertEquals(1, r.getTimestampValidationResults().size());
    TimestampValidationResult ts = r.getTimestampValidationResults().get(0);
    assertEquals(MajorTotalResult.TOTAL_PASSED, ts.getTotalResult().getMajor(), "" + ts.getTotalResult());
    assertNotNull(ts.getGenerationTime());
    assertEquals(1, r.getCounterSignatureValidationResults().size());
    SignatureValidationResult counter = r.getCounterSignatureValidationResults().get(0);
    assertEquals("counter-1", counter.getSignatureID());
    assertEquals(MajorTotalResult.TOTAL_PASSED, counter.getSignatureValueCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_PASSED, counter.getSignedContentCheck().getMajor());

    // Time-stamp over other bytes: its content check fails and pulls the signature's total result
    // down to failed.
    r = validate(addTimestampAndCounterSignature(sign(Kind.ENVELOPING, "ts"), true));
    ts = r.getTimestampValidationResults().get(0);
    assertEquals(MajorTotalResult.TOTAL_FAILED, ts.getSignedContentCheck().getMajor());
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getTotalResult().getMajor());
  }

  /**
   * Adds a second qualifying properties holder (a ds:Object of its own) to an enveloping signature;
   * the prohibited CompleteCertificateRefs goes into the first holder or into the second.
   */
  static byte[] addSecondQualifyingProperties(byte[] xml, boolean prohibitedInFirst) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    // The existing holder is the first QualifyingProperties; the new one targets the same
    // signature and sits in a new ds:Object appended to the Signature element.
    Element first = (Element)doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
    Element second = doc.createElementNS(XADES, "xades:QualifyingProperties");
    second.setAttributeNS(null, "Target", "#sig-1");
    Element obj = doc.createElementNS(Constants.SignatureSpecNS, "ds:Object");
    obj.appendChild(second);
    // The new Object is added after signing and is not referenced, so the signature digests are
    // unaffected.
    doc.getDocumentElement().appendChild(obj);
    // CompleteCertificateRefs with CertRefs goes into UnsignedSignatureProperties of the holder
    // chosen by prohibitedInFirst.
    add(add(add(add(prohibitedInFirst ? first : second, "UnsignedProperties"), "UnsignedSignatureProperties"),
            "CompleteCertificateRefs"), "CertRefs");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  @Test
  void prohibitedElementInAnyQualifyingPropertiesFailsBaseline() throws Exception
  {
    // Both placements must fail the baseline check, so every QualifyingProperties holder has to be
    // inspected, not only the first.
    for (boolean inFirst : new boolean[] { true, false })
    {
      XAdESSignatureValidationResult r = validate(addSecondQualifyingProperties(sign(Kind.ENVELOPING, "x"), inFirst));
      assertEquals(MajorTotalResult.TOTAL_FAILED, r.getBaselineProhibitedElementsCheck().getMajor(), "first " + inFirst);
    }
  }

  @Test
  void referencedIdOnRootElementAndDescendantIsAmbiguous() throws Exception
  {
    // the root element of an enveloped signature gets the Id of the referenced SignedProperties
    String xml = new String(sign(Kind.ENVELOPED, "x"), StandardCharsets.UTF_8).replaceFirst("<doc>", "<doc Id=\"sp-1\">");
    // Two elements now carry Id sp-1, the document root and SignedProperties, so #sp-1 no longer
    // points to a single element; the test expects the ambiguity check to be present and failed.
    XAdESSignatureValidationResult r = validate(xml.getBytes(StandardCharsets.UTF_8));
    assertNotNull(r.getSignatureReferencesAmbiguous());
    assertEquals(MajorTotalResult.TOTAL_FAILED, r.getSignatureReferencesAmbiguous().getMajor());
  }
}
