/*
 * Parses XML signature documents into XAdESDocument models. loadDocument turns the signature
 * document into a DOM and picks every top-level ds:Signature element, and parseSignature builds an
 * XAdESSignature from each one. It checks references with the Apache XML security library, binds
 * the element to JAXB types, and then walks the signed and unsigned qualifying properties. Signed
 * properties become entries in the signature's attribute list and its signing-certificate
 * references. Unsigned properties attach timestamps with the bytes they cover, certificates, CRLs,
 * OCSP responses and counter signatures, which recurse into parseSignature. Fields such as
 * signedData, references, signedProperties, keyInfo and includedData carry state between these
 * steps, so one instance serves one load at a time and the call order matters.
 */
package de.drariren.csl.xades;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.dalrefen.algorithm_identifier.SignatureAlgorithm;
import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.tsp.SignatureTimeStampToken;
import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.ChangeableDocument;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.docs.StreamProviderDocument;
import de.drariren.csl.uom.impl.ByteArrayStreamProvider;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.DateType;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.WritableSignature;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.utils.AbstractDocumentParser;
import de.drariren.csl.utils.CryptoProviderUtil;
import de.drariren.csl.validate.svp.CRLIDType;
import de.drariren.csl.validate.svp.CommitmentType;
import de.drariren.csl.validate.svp.OCSPIDType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.RevIDListType;
import de.drariren.csl.validate.svp.SigPolicyIdentifierType;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.SignerLocationType;
import de.drariren.csl.validate.svp.TimeAttributeType;
import de.drariren.csl.validation.tsp.TSPParser;
import de.drariren.csl.validation.tsp.TimestampFactory;
import de.drariren.csl.validation.tsp.TimestampedObject;
import de.drariren.csl.xades.ats.ArchiveTimestampMessageDigestProvider;
import de.drariren.csl.xades.ats.XAdESArchiveTimestamp;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.IOUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.jce.provider.X509CRLParser;
import org.bouncycastle.x509.util.StreamParsingException;
import org.etsi.uri._01903.v1_3.CRLRefType;
import org.etsi.uri._01903.v1_3.CRLRefsType;
import org.etsi.uri._01903.v1_3.CRLValuesType;
import org.etsi.uri._01903.v1_3.CertIDListType;
import org.etsi.uri._01903.v1_3.CertIDListV2Type;
import org.etsi.uri._01903.v1_3.CertIDType;
import org.etsi.uri._01903.v1_3.CertIDTypeV2;
import org.etsi.uri._01903.v1_3.CertificateValuesType;
import org.etsi.uri._01903.v1_3.CertifiedRoleTypeV2;
import org.etsi.uri._01903.v1_3.CertifiedRolesListType;
import org.etsi.uri._01903.v1_3.CertifiedRolesListTypeV2;
import org.etsi.uri._01903.v1_3.CommitmentTypeIndicationType;
import org.etsi.uri._01903.v1_3.CompleteCertificateRefsType;
import org.etsi.uri._01903.v1_3.CompleteRevocationRefsType;
import org.etsi.uri._01903.v1_3.CounterSignatureType;
import org.etsi.uri._01903.v1_3.DataObjectFormatType;
import org.etsi.uri._01903.v1_3.DigestAlgAndValueType;
import org.etsi.uri._01903.v1_3.EncapsulatedPKIDataType;
import org.etsi.uri._01903.v1_3.IdentifierType;
import org.etsi.uri._01903.v1_3.OCSPIdentifierType;
import org.etsi.uri._01903.v1_3.OCSPRefType;
import org.etsi.uri._01903.v1_3.OCSPRefsType;
import org.etsi.uri._01903.v1_3.OCSPValuesType;
import org.etsi.uri._01903.v1_3.ObjectIdentifierType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesReferenceType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.etsi.uri._01903.v1_3.RevocationValuesType;
import org.etsi.uri._01903.v1_3.SignaturePolicyIdType;
import org.etsi.uri._01903.v1_3.SignaturePolicyIdentifierType;
import org.etsi.uri._01903.v1_3.SignatureProductionPlaceType;
import org.etsi.uri._01903.v1_3.SignatureProductionPlaceV2Type;
import org.etsi.uri._01903.v1_3.SignedDataObjectPropertiesType;
import org.etsi.uri._01903.v1_3.SignedPropertiesType;
import org.etsi.uri._01903.v1_3.SignedSignaturePropertiesType;
import org.etsi.uri._01903.v1_3.SignerRoleType;
import org.etsi.uri._01903.v1_3.SignerRoleV2Type;
import org.etsi.uri._01903.v1_3.UnsignedDataObjectPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedSignaturePropertiesType;
import org.etsi.uri._01903.v1_3.XAdESTimeStampType;
import org.etsi.uri._01903.v1_4.RecomputedDigestValueType;
import org.etsi.uri._01903.v1_4.RecomputedDigestValueV2Type;
import org.etsi.uri._01903.v1_4.RenewedDigestsType;
import org.etsi.uri._01903.v1_4.RenewedDigestsV2Type;
import org.etsi.uri._01903.v1_4.ValidationDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig.CanonicalizationMethodType;
import org.w3._2000._09.xmldsig.DigestMethodType;
import org.w3._2000._09.xmldsig.KeyInfoType;
import org.w3._2000._09.xmldsig.ObjectType;
import org.w3._2000._09.xmldsig.SignatureType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The mutable fields below are rewritten during every load, so one instance must not parse two
 * documents at the same time.
 */
public class XAdESParser2 extends AbstractDocumentParser<XAdESDocument> {

  /**
   * This is the Type attribute of a ds:Reference that points at SignedProperties. Such references
   * are left out of the bytes covered by all-data-objects timestamps, and
   * addReferenceToIncludedFiles skips them.
   */
  private static final String URI_ETSI_01903_SIGNED_PROPERTIES =
      "http://uri.etsi.org/01903#SignedProperties";

  private static final Logger LOGGER = LoggerFactory.getLogger(XAdESParser2.class);

  /**
   * getType classifies a signature as ENVELOPED when one of a reference's transforms has this
   * algorithm URI.
   */
  private static final String ENVELOPED_ALGO_URI =
      "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

  /**
   * Creates the validation report types, such as attribute entries, locations and revocation ids,
   * that the parsed XAdES properties are converted into.
   */
  private final ObjectFactory svpFactory = new ObjectFactory();

  /**
   * Decodes the DER bytes of certificates found in CertificateValues and in
   * TimeStampValidationData.
   */
  private CertificateFactory certFactory;

  /**
   * A JAXB Binder is used instead of a plain unmarshaller because it remembers which DOM node each
   * JAXB object came from. processCounterSignature and processRefsOnlyTimestamp rely on
   * binder.getXMLNode to get back to the DOM.
   */
  private Binder<Node> binder;

  /**
   * Maps digest and signature algorithm URIs and JCA names to algorithm descriptions. It is shared
   * with XAdESUtil and the timestamp parser.
   */
  private AlgorithmManager algorithmManager;

  /**
   * Set by loadDocument(SignedData). processSignature reads its detached contents and hash values
   * when a reference can't be dereferenced, and parseArchiveTimestamp passes its contents to the
   * archive timestamp provider. The three-argument loadDocument therefore depends on an earlier
   * call having set it.
   */
  private SignedData signedData;

  /**
   * Collects referenced contents across all top-level signatures of one load. loadDocument resets
   * it to null, and addReferenceToIncludedFiles creates the list on the first document it adds, so
   * it stays null when no reference qualifies.
   */
  private List<Document> includedData;

  /**
   * The content parts of the signature processed last. processSignature replaces it for every
   * signature, counter signatures included, and loadDocument sets it back before it selects
   * included data.
   */
  private List<XAdESReference> references;

  /**
   * The signed properties of the signature being worked on. addReferenceToIncludedFiles skips
   * same-document references to its Id.
   */
  private SignedPropertiesType signedProperties;

  /**
   * The KeyInfo of the signature being worked on. addReferenceToIncludedFiles also skips
   * same-document references to its Id.
   */
  private KeyInfoType keyInfo;

  static {
    // The XML security library has to be initialised before any XMLSignature is built. Doing it in
    // the static initialiser runs it once per class load.
    Init.init();
    // Registers the fragment resolver so that same-document "#id" reference URIs can be
    // dereferenced.
    ResourceResolver.register(new ResolverFragment(), true);
  }

  public XAdESParser2(AlgorithmManager algorithmManager) throws JAXBException, CertificateException,
                                                         NoSuchProviderException {
    // The context spans the xmldsig package and both XAdES packages, v1_3 and v1_4. Unmarshalling
    // can then yield the version 1.4 types handled below, such as ValidationDataType and
    // RenewedDigestsType, next to the 1.3 ones.
    JAXBContext context = JAXBContext.newInstance(new Class[] {
                                                                org.w3._2000._09.xmldsig.ObjectFactory.class,
                                                                org.etsi.uri._01903.v1_3.ObjectFactory.class,
                                                                org.etsi.uri._01903.v1_4.ObjectFactory.class });
    binder = context.createBinder();
    // Gets an X.509 factory from the project's provider helper. It throws at construction if the
    // type or provider is not available, so a parser never exists without one.
    certFactory = CryptoProviderUtil.getCertificateFactoryInstance("X.509");
    this.algorithmManager = algorithmManager;
  }

  @Override
  public XAdESDocument loadDocument(SignedData sda) throws Exception {
    signedData = sda;
    DocumentParser docParser = new DocumentParser();
    de.drariren.csl.uom.Document signature = sda.getSignature();
    org.w3c.dom.Document doc = docParser.parse(signature);
    ReferenceResolver refResolver = sda.getSignature().getReferenceResolver();
    XAdESDocument result = new XAdESDocument();
    result.setName(signature.getName());
    loadDocument(doc, result, refResolver);
    return result;
  }

  @SuppressWarnings("unchecked")
  public void loadDocument(org.w3c.dom.Document doc, XAdESDocument result,
                           ReferenceResolver refResolver) throws Exception {
    result.setDocument(doc);
    // Reset so that a second load on the same instance does not carry over the previous document's
    // included files.
    includedData = null;
    List<Element> nodes = getSignatureNodes(doc);
    List<XAdESSignature> signatures = new ArrayList<>();

    for (Element node : nodes) {
      XAdESSignature signature = parseSignature(node, doc, refResolver);
      signatures.add(signature);
      // The fields may hold the data of a counter signature parsed last, so they are set to this
      // signature's before its references are looked at.
      references = (List<XAdESReference>) signature.getSignedContentParts();
      keyInfo = signature.getRawSignedData().getKeyInfo();
      // When a signature has several qualifying-properties holders, the last one that carries
      // SignedProperties decides which Id addReferenceToIncludedFiles excludes.
      for (QualifyingPropertiesHolder qph : signature.getRawQualifyingProperties()) {
        if (qph.getProperties().getSignedProperties() != null) {
          signedProperties = qph.getProperties().getSignedProperties();
        }
      }
      // Runs once per top-level signature, so includedData collects the qualifying references of
      // all signatures in document order.
      selectIncludedData(refResolver);
    }
    // Stays null when no reference of any signature counted as included data.
    result.setIncludedFilesToValidate(includedData);
    result.setSignatures(signatures);
  }

  /**
   * Collects the referenced contents that may be treated as included data.
   */
  private void selectIncludedData(ReferenceResolver refResolver) {
    // Nothing is selected when the signature has no content parts list.
    if (references == null) {
      return;
    }
    for (XAdESReference ref : references) {
      // Placeholder parts that processSignature creates for references it can't resolve have this
      // flag cleared, so they never reach the included files.
      if (!ref.isReferencingPossibleIncludedData()) {
        continue;
      }
      addReferenceToIncludedFiles(ref, refResolver);
    }
  }

  private XAdESSignature parseSignature(Element e, org.w3c.dom.Document doc,
                                        ReferenceResolver refResolver) throws JAXBException,
                                                                       XMLSecurityException,
                                                                       CertificateException,
                                                                       NoSuchProviderException {
    // getAttribute returns an empty string when the attribute is absent. Both a missing and an
    // empty Id therefore end up as a null signature ID.
    String id = e.getAttribute("Id");
    if (id.isEmpty()) {
      id = null;
    }
    // The same element is read twice: through the XML security view here, for references and
    // canonical bytes, and through the JAXB view further down, for typed access to the properties.
    XMLSignature aSig = new XMLSignature(e, "");
    if (refResolver != null) {
      // The resolver has to be registered before processSignature, because that method
      // dereferences every reference in SignedInfo.
      addResourceResolverToSignature(refResolver, aSig);
    }
    XAdESSignature signature = processSignature(aSig, refResolver);
    signature.setID(id);

    SignatureType signatureType = parse(e);
    signature.setRawSignedData(signatureType);
    // Assigning the field here as well keeps keyInfo pointing at this signature while its
    // properties are processed. The certificates taken from it serve as fallback candidates in
    // processSigningCertificate.
    keyInfo = signatureType.getKeyInfo();
    Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts =
                                                                         XAdESUtil.extractCertificatesFromKeyInfo(keyInfo,
                                                                                                                  certFactory);
    // A null or empty set is not attached. This leaves the attached certificates unset, so
    // processCertificateValues later creates the set instead of adding to one.
    if (keyInfoCerts != null && !keyInfoCerts.isEmpty()) {
      signature.setAttachedCertificates(keyInfoCerts);
    }
    // Holders come from ds:Object content, either as inline QualifyingProperties or through
    // resolved references. Each holder is processed in turn, so several holders add up on one
    // signature.
    List<QualifyingPropertiesHolder> qphl = tryToFindQualifyingProperties(signatureType, doc);
    signature.setRawQualifyingProperties(qphl);
    for (QualifyingPropertiesHolder qph : qphl) {
      final QualifyingPropertiesType qp = qph.getProperties();

      // The field is assigned for each holder. A holder without SignedProperties sets it to null,
      // and loadDocument later picks the right value again.
      signedProperties = qp.getSignedProperties();
      if (signedProperties != null) {
        processSignedProperties(signedProperties, signature, aSig, keyInfoCerts);
      }

      UnsignedPropertiesType unsignedProperties = qp.getUnsignedProperties();
      if (unsignedProperties != null) {
        // The DOM document and the resolver are passed on because counter signatures found among
        // the unsigned properties are parsed against the same document.
        processUnsignedProperties(unsignedProperties, signature, aSig, doc, refResolver);
      }
    }
    signature.setDocument(doc);
    return signature;
  }

  private void addResourceResolverToSignature(ReferenceResolver refResolver, XMLSignature aSig) {
    // Adapts the project's ReferenceResolver to the library's resolver SPI. A URI is claimed
    // whenever canResolve accepts it, and the whole referenced stream is read into memory.
    aSig.addResourceResolver(new ResourceResolverSpi() {

      @Override
      public XMLSignatureInput engineResolveURI(ResourceResolverContext context)
          throws ResourceResolverException {
        try (InputStream fis = refResolver.getReference(context.uriToResolve)) {
          if (fis == null) {
            // A null stream or an IOException both give null rather than an exception. The
            // reference then fails later in processSignature, where the detached-content fallback
            // takes over.
            return null;
          }
          byte[] data = IOUtils.toByteArray(fis);
          return new XMLSignatureInput(data);
        }
        catch (IOException e) {
          LOGGER.error("Error while resolving URI.", e);
        }
        return null;
      }

      @Override
      public boolean engineCanResolveURI(ResourceResolverContext context) {
        return refResolver.canResolve(context.uriToResolve);
      }
    });
  }

  /**
   * Signed signature properties are processed before signed data object properties, so their
   * entries come first in the shared attribute list. Attribute certificates from the signer roles
   * are gathered right after them.
   */
  private void processSignedProperties(SignedPropertiesType spt, XAdESSignature signature,
                                       XMLSignature aSig,
                                       Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts) {
    SignedSignaturePropertiesType sspt = spt.getSignedSignatureProperties();
    if (sspt != null) {
      processSignedSignatureProperties(sspt, signature, keyInfoCerts);
      processAttributeCertificates(signature, sspt);
    }
    SignedDataObjectPropertiesType sdopt = spt.getSignedDataObjectProperties();
    if (sdopt != null) {
      processSignedDataObjectProperties(signature, aSig, sspt, sdopt);
    }
  }

  private void processSignedDataObjectProperties(XAdESSignature signature, XMLSignature aSig,
                                                 SignedSignaturePropertiesType sspt,
                                                 SignedDataObjectPropertiesType sdopt) {
    // Reuses an attribute container made by an earlier holder or step, so all properties of one
    // signature end up in a single list.
    SignatureAttributesType signatureAttributes;
    if (signature.getSignatureAttributes() == null) {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      signature.setSignatureAttributes(signatureAttributes);
    } else {
      signatureAttributes = signature.getSignatureAttributes();
    }
    // The order of these calls fixes the order of entries in the list: data object formats, then
    // commitment types, then individual timestamps. All-data timestamps go on the signature
    // itself, not into the list.
    processDataObjectFormat(sdopt, signatureAttributes);

    processCommitmentTypeIndication(sdopt, signatureAttributes);

    processAllDataObjectsTimestamp(sdopt, signature, aSig);

    processIndividualDataObjectsTimeStamp(sdopt, signatureAttributes);
  }

  private void processDataObjectFormat(SignedDataObjectPropertiesType sdopt,
                                       SignatureAttributesType signatureAttributes) {
    List<DataObjectFormatType> dataObjectFormatTypeList = sdopt.getDataObjectFormat();
    if (dataObjectFormatTypeList != null) {
      // Each DataObjectFormat becomes one entry marked as signed. Optional fields that are absent
      // are left unset, and the content type is the identifier value inside ObjectIdentifier, when
      // there is one.
      for (DataObjectFormatType dataObjectFormatType : dataObjectFormatTypeList) {
        final de.drariren.csl.validate.svp.DataObjectFormatType doft =
                                                                       svpFactory.createDataObjectFormatType();
        Optional.ofNullable(dataObjectFormatType.getDescription())
                .ifPresent(doft::setDescription);
        Optional.ofNullable(dataObjectFormatType.getObjectIdentifier())
                .map(ObjectIdentifierType::getIdentifier)
                .map(IdentifierType::getValue)
                .ifPresent(doft::setContentType);
        Optional.ofNullable(dataObjectFormatType.getMimeType()).ifPresent(doft::setMimeType);

        Optional.ofNullable(dataObjectFormatType.getObjectReference())
                .ifPresent(doft::setObjectReference);
        doft.setSigned(true);

        JAXBElement<de.drariren.csl.validate.svp.DataObjectFormatType> signatureAttributesTypeDataObjectFormat =
                                                                                                                svpFactory.createSignatureAttributesTypeDataObjectFormat(doft);

        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                           .add(signatureAttributesTypeDataObjectFormat);
      }
    }
  }

  private void processCommitmentTypeIndication(SignedDataObjectPropertiesType sdopt,
                                               SignatureAttributesType signatureAttributes) {
    List<CommitmentTypeIndicationType> commitmentTypeIndication =
                                                                sdopt.getCommitmentTypeIndication();
    if (commitmentTypeIndication != null && !commitmentTypeIndication.isEmpty()) {
      List<de.drariren.csl.validate.svp.CommitmentTypeIndicationType> commitmentTypes =
                                                                                         new ArrayList<>();
      // Commitment indications without a CommitmentTypeId or without its Identifier are skipped
      // without a log entry. getCommitmentType drops unknown URIs after logging a warning.
      for (CommitmentTypeIndicationType c : commitmentTypeIndication) {
        ObjectIdentifierType commitmentTypeId = c.getCommitmentTypeId();
        if (commitmentTypeId == null)
          continue;
        IdentifierType identifier = commitmentTypeId.getIdentifier();
        if (identifier == null) {
          continue;
        }
        String value = identifier.getValue();
        de.drariren.csl.validate.svp.CommitmentTypeIndicationType ct = getCommitmentType(value);
        if (ct != null) {
          commitmentTypes.add(ct);
        }
      }

      // Entries are added only after every identifier has been mapped, so the commitment entries
      // sit next to each other in the list.
      for (de.drariren.csl.validate.svp.CommitmentTypeIndicationType commitment : commitmentTypes) {
        JAXBElement<de.drariren.csl.validate.svp.CommitmentTypeIndicationType> commitmentElem =
                                                                                                svpFactory.createSignatureAttributesTypeCommitmentTypeIndication(commitment);
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                           .add(commitmentElem);
      }
    }
  }

  private void processAllDataObjectsTimestamp(SignedDataObjectPropertiesType sdopt,
                                              XAdESSignature signature, XMLSignature aSig) {
    // A null list leaves the signed-data timestamps unset. A present but empty list sets an empty
    // list, and in that case the covered bytes are still computed.
    List<XAdESTimeStampType> allDataTimestamps = sdopt.getAllDataObjectsTimeStamp();
    if (allDataTimestamps != null) {
      // The bytes are computed once and shared by every all-data timestamp through a single
      // provider, since they all cover the same concatenation of referenced contents.
      byte[] concatenatedBytes = concatenateReferencedSignedInfoBytes(aSig);
      ByteArrayStreamProvider contentProvider = new ByteArrayStreamProvider(concatenatedBytes);
      List<WritableTimestamp<BaseSignature>> signedDataTimestamps = new ArrayList<>();
      for (XAdESTimeStampType ts : allDataTimestamps) {
        // One XAdES timestamp element can hold several encapsulated tokens, and each token may
        // yield more than one timestamp, so the lists are flattened.
        List<XAdESTimestamp> timestamps = parseTimestamp(ts);
        for (TimestampedObject to : timestamps) {
          to.setTimestampedContent(contentProvider);
        }
        signedDataTimestamps.addAll(timestamps);
      }
      signature.setSignedDataTimestamps(signedDataTimestamps);
    }
  }

  private void processIndividualDataObjectsTimeStamp(SignedDataObjectPropertiesType sdopt,
                                                     SignatureAttributesType signatureAttributes) {
    // Individual data object timestamps are not linked to content here. Only their generation time
    // is recorded, as one signed time attribute per timestamp, and timestamps without a generation
    // time leave no trace.
    List<XAdESTimeStampType> individualDataObjectsTimeStamp =
                                                            sdopt.getIndividualDataObjectsTimeStamp();
    if (individualDataObjectsTimeStamp != null) {
      for (XAdESTimeStampType xAdESTimeStampType : individualDataObjectsTimeStamp) {
        List<XAdESTimestamp> parsedTimestampList = parseTimestamp(xAdESTimeStampType);
        for (TimestampedObject xAdESTimestamp : parsedTimestampList) {
          Date generationTime = xAdESTimestamp.getGenerationTime();
          if (generationTime != null) {
            TimeAttributeType timeAttributeType = svpFactory.createTimeAttributeType();
            timeAttributeType.setTime(generationTime);
            timeAttributeType.setSigned(true);
            JAXBElement<TimeAttributeType> timeAttributeElem =
                                                                                                       svpFactory.createSignatureAttributesTypeIndividualDataObjectsTimeStamp(timeAttributeType);
            signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                               .add(timeAttributeElem);
          }
        }
      }
    }
  }

  /**
   * Concatenates, in SignedInfo order, the referenced bytes of every reference that does not point
   * at SignedProperties. A reference whose bytes can't be obtained is logged and skipped. For
   * example, with parts of 3 and 5 bytes where the second fails, the result is 3 bytes long.
   */
  private byte[] concatenateReferencedSignedInfoBytes(XMLSignature aSig) {
    SignedInfo si = aSig.getSignedInfo();
    int length = si.getLength();
    List<byte[]> data = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      try {
        Reference r = si.item(i);
        if (!URI_ETSI_01903_SIGNED_PROPERTIES.equals(r.getType())) {
          byte[] b = r.getReferencedBytes();
          data.add(b);
        }
      }
      catch (Exception e) {
        LOGGER.info("Can't get referenced data: {}", e.getMessage());
      }

    }
    // The first pass adds up the lengths so the array is allocated once. For example, parts of 10
    // and 4 bytes give a 14-byte array, with the second part starting at index 10.
    int size = 0;
    for (byte[] d : data) {
      size += d.length;
    }
    byte[] ba = new byte[size];
    int ctr = 0;
    for (byte[] d : data) {
      for (byte b : d) {
        ba[ctr] = b;
        ctr++;
      }
    }
    return ba;
  }

  private void processSignedSignatureProperties(SignedSignaturePropertiesType signatureProperties,
                                                XAdESSignature signature,
                                                Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts) {
    // Creates the attribute container if no earlier step did. The steps below other than signing
    // time and signing certificate write into it.
    SignatureAttributesType signatureAttributes;
    if (signature.getSignatureAttributes() == null) {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      signature.setSignatureAttributes(signatureAttributes);
    } else {
      signatureAttributes = signature.getSignatureAttributes();
    }

    // Signing time and signing certificate go on the signature object. Policy and production place
    // become entries in the attribute list, after any that are already there.
    processSigningTime(signatureProperties, signature);

    processSigningCertificate(signatureProperties, signature, keyInfoCerts);

    processSignaturePolicyIdentifier(signatureProperties, signatureAttributes);

    processSignatureProductionPlace(signatureProperties, signatureAttributes);
  }

  private void processSignatureProductionPlace(SignedSignaturePropertiesType signatureProperties,
                                               SignatureAttributesType signatureAttributes) {
    // Both the v1 and the v2 production place elements are read. When both are present, two
    // location entries are added. v1 has no street address, so null is passed for it.
    SignatureProductionPlaceType spp = signatureProperties.getSignatureProductionPlace();
    if (spp != null) {
      SignerLocationType location = createSignerLocation(null, spp.getPostalCode(), spp.getCity(),
                                                         spp.getStateOrProvince(),
                                                         spp.getCountryName());
      JAXBElement<SignerLocationType> locationElem = svpFactory.createSignatureAttributesTypeSignerLocation(location);
      signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                         .add(locationElem);
    }
    SignatureProductionPlaceV2Type sppV2 = signatureProperties.getSignatureProductionPlaceV2();
    if (sppV2 != null) {
      SignerLocationType location = createSignerLocation(sppV2.getStreetAddress(),
                                                         sppV2.getPostalCode(), sppV2.getCity(),
                                                         sppV2.getStateOrProvince(),
                                                         sppV2.getCountryName());
      JAXBElement<SignerLocationType> locationElem = svpFactory.createSignatureAttributesTypeSignerLocation(location);
      signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                         .add(locationElem);
    }
  }

  private void processSignaturePolicyIdentifier(SignedSignaturePropertiesType signatureProperties,
                                                SignatureAttributesType signatureAttributes) {
    // Only an explicit SignaturePolicyId is recorded. An implied policy leaves signaturePolicyId
    // null and adds no entry. The identifier's value becomes the policy id of the entry.
    if (signatureProperties.getSignaturePolicyIdentifier() != null) {
      SignaturePolicyIdentifierType sigPolicyType =
                                                  signatureProperties.getSignaturePolicyIdentifier();
      SignaturePolicyIdType signaturePolicyId = sigPolicyType.getSignaturePolicyId();
      if (signaturePolicyId != null) {
        ObjectIdentifierType sigPolicyId = signaturePolicyId.getSigPolicyId();
        IdentifierType identifier = sigPolicyId.getIdentifier();
        SigPolicyIdentifierType sigPolicyIdentifier = svpFactory.createSigPolicyIdentifierType();
        sigPolicyIdentifier.setSigned(true);
        sigPolicyIdentifier.setSigPolicyId(identifier.getValue());
        JAXBElement<SigPolicyIdentifierType> sigPolicyElem = svpFactory.createSignatureAttributesTypeSignaturePolicyIdentifier(sigPolicyIdentifier);
        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                           .add(sigPolicyElem);
      }
    }
  }

  private void processSigningCertificate(SignedSignaturePropertiesType signatureProperties,
                                         XAdESSignature signature,
                                         Set<SignatureValidationDataAttachment<X509Certificate>> certset) {
    // The list holds v1 references first and then v2 ones. Only its first element is compared with
    // the signing certificate from KeyInfo.
    List<CertificateReference> certReferences = getCertReferences(signatureProperties);
    X509CertificateImpl signingCertificate = signature.getSigningCertificate();
    // Nothing is compared when no reference could be built or when processSignature found no
    // KeyInfo certificate. The reference list is still stored on the signature in every case.
    if (!certReferences.isEmpty() && signingCertificate != null) {
      CertificateReference reference = certReferences.get(0);
      Certificate cert = (Certificate) signingCertificate.getWrappedCertificate();
      if (reference.isReferenced(cert)) {
        // the signing certificate from the key info is already the referenced one
      }
      else { // look for the referenced certificate among the key info certificates
        // Takes the first KeyInfo certificate that matches the reference as the signing
        // certificate. If none matches, the certificate from KeyInfo resolution stays in place.
        for (SignatureValidationDataAttachment<X509Certificate> possibleSigningCertificate :
                                                                                           certset) {
          X509Certificate value = possibleSigningCertificate.getValue();
          if (reference.isReferenced(value)) {
            signature.setSigningCertificate(new X509CertificateImpl(value));
            break;
          }

        }
      }
    }

    signature.setSigningCertificateReferences(certReferences);
  }

  private void processSigningTime(SignedSignaturePropertiesType signatureProperties,
                                  XAdESSignature signature) {
    XMLGregorianCalendar signingTime = signatureProperties.getSigningTime();
    if (signingTime != null) {
      // Stored as a claimed signing time because the signer asserts it. The conversion goes
      // through GregorianCalendar to a Date, which keeps the instant, including any time zone
      // given in the XML.
      signature.setSigningTime(SVPFactory.createTypedDate(signingTime.toGregorianCalendar()
                                                                     .getTime(),
                                                          DateType.CLAIMED_SIGNING_TIME));
    }
  }

  private List<CertificateReference>
          getCertReferences(SignedSignaturePropertiesType signatureProperties) {
    // Collects references from SigningCertificate and then from SigningCertificateV2. Entries that
    // XAdESUtil can't turn into a reference come back as null and are dropped.
    List<CertificateReference> certReferences = new ArrayList<>();

    CertIDListType certificates = signatureProperties.getSigningCertificate();
    if (certificates != null) {
      for (CertIDType cert : certificates.getCert()) {
        CertificateReference reference =
                                       XAdESUtil.createCertificateReference(cert, algorithmManager);
        if (reference != null) {
          certReferences.add(reference);
        }
      }
    }
    CertIDListV2Type certificatesV2 = signatureProperties.getSigningCertificateV2();
    if (certificatesV2 != null) {
      for (CertIDTypeV2 cert : certificatesV2.getCert()) {
        CertificateReference reference =
                                       XAdESUtil.createCertificateReference(cert, algorithmManager);
        if (reference != null) {
          certReferences.add(reference);
        }
      }
    }

    return certReferences;
  }

  private de.drariren.csl.validate.svp.CommitmentTypeIndicationType
          getCommitmentType(String commitmentTypeURI) {
    // The entry is created and marked as signed before the switch. Only the six ETSI v1.2.2 proof
    // URIs map to a commitment, and any other URI returns null after a warning.
    de.drariren.csl.validate.svp.CommitmentTypeIndicationType commitment =
                                                                           svpFactory.createCommitmentTypeIndicationType();
    commitment.setSigned(true);
    switch (commitmentTypeURI) {
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin":
        commitment.setCommitment(CommitmentType.PROOF_OF_ORIGIN);
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt":
        commitment.setCommitment(CommitmentType.PROOF_OF_RECEIPT);
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery":
        commitment.setCommitment(CommitmentType.PROOF_OF_DELIVERY);
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfSender":
        commitment.setCommitment(CommitmentType.PROOF_OF_SENDER);
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfApproval":
        commitment.setCommitment(CommitmentType.PROOF_OF_APPROVAL);
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfCreation":
        commitment.setCommitment(CommitmentType.PROOF_OF_CREATION);
        break;
      default:
        LOGGER.warn("Unknown CommitmentType URI found. Creation of internal representation is skipped. [commitmentTypeURI={}]",
                    commitmentTypeURI);
        return null;
    }
    return commitment;
  }

  private SignerLocationType createSignerLocation(String streetAddress, String postalCode,
                                                  String city, String stateOrProvince,
                                                  String countryName) {
    // Locality and country are set in every case. Address lines are built only when a street
    // address, postal code or state is present, and only then is the location marked as signed.
    SignerLocationType location = new SignerLocationType();
    location.setCountryName(countryName);
    location.setLocalityName(city);

    if (streetAddress != null || postalCode != null || stateOrProvince != null) {
      List<String> address = location.getAddress();
      if (streetAddress != null) {
        address.add(streetAddress);
      }
      // A postal code and city are joined on one line. For example, street "Main St 1", postal
      // code "12345", city "Town", no state and country "DE" give the address lines "Main St 1",
      // "12345 Town", "DE".
      if (postalCode != null && city != null) {
        address.add(postalCode + " " + city);
      }
      else {
        if (postalCode != null) {
          address.add(postalCode);
        }
        if (city != null) {
          address.add(city);
        }
      }
      if (stateOrProvince != null) {
        address.add(stateOrProvince);
      }
      if (countryName != null) {
        address.add(countryName);
      }
      location.setSigned(true);
    }
    return location;
  }

  private void processAttributeCertificates(XAdESSignature signature,
                                            SignedSignaturePropertiesType sspt) {
    // The LinkedHashSet keeps first-seen order and drops certificates that compare equal. v1 roles
    // are added before v2 roles, and the set is attached only when it is not empty.
    final Set<AttributeCertificate> attributeCertificates = new LinkedHashSet<>();
    addAttributeCertificatesFromSignerRole(sspt, attributeCertificates);
    addAttributeCertificatesFromSignerRoleV2(sspt, attributeCertificates);
    if (!attributeCertificates.isEmpty()) {
      signature.setAttributeCertificates(attributeCertificates);
    }
  }

  private void addAttributeCertificatesFromSignerRole(SignedSignaturePropertiesType sspt,
                                                      Set<AttributeCertificate> attributeCertificates) {
    SignerRoleType signerRole = sspt.getSignerRole();
    // v1 certified roles are EncapsulatedPKIDataType values themselves, while v2 wraps each one in
    // CertifiedRoleTypeV2. This is why there are two addAttributeCertificate overloads.
    Optional.ofNullable(signerRole)
            .map(SignerRoleType::getCertifiedRoles)
            .map(CertifiedRolesListType::getCertifiedRole)
            .ifPresent(x -> x.forEach(c -> addAttributeCertificate(attributeCertificates, c)));
  }

  private void addAttributeCertificatesFromSignerRoleV2(SignedSignaturePropertiesType sspt,
                                                        Set<AttributeCertificate> attributeCertificates) {
    SignerRoleV2Type signerRole = sspt.getSignerRoleV2();
    Optional.ofNullable(signerRole)
            .map(SignerRoleV2Type::getCertifiedRolesV2)
            .map(CertifiedRolesListTypeV2::getCertifiedRole)
            .ifPresent(l -> l.forEach(x -> addAttributeCertificate(attributeCertificates, x)));
  }

  private void addAttributeCertificate(Set<AttributeCertificate> attributeCertificates,
                                       EncapsulatedPKIDataType attributeCert) {
    if (attributeCert != null) {
      // The encoded bytes are parsed here. A parse failure is not caught in this class and
      // propagates up through parseSignature.
      attributeCertificates.add(AttributeCertificate.getInstance(attributeCert.getValue()));
    }
  }

  private void addAttributeCertificate(Set<AttributeCertificate> attributeCertificates,
                                       CertifiedRoleTypeV2 certifiedRole) {
    if (certifiedRole != null) {
      EncapsulatedPKIDataType x509AttributeCertificate =
                                                      certifiedRole.getX509AttributeCertificate();
      addAttributeCertificate(attributeCertificates, x509AttributeCertificate);
    }
  }

  private void processUnsignedProperties(UnsignedPropertiesType unsignedProperties,
                                         XAdESSignature signature, XMLSignature aSig,
                                         org.w3c.dom.Document doc, ReferenceResolver refResolver)
          throws CertificateException,
          NoSuchProviderException {
    // The container must exist before the unsigned properties are read, because
    // processRenewedDigests, processRenewedDigestsV2 and processCompleteRevocationRefs add to it
    // without checking for null.
    if (signature.getSignatureAttributes() == null) {
      SignatureAttributesType signatureAttributes = svpFactory.createSignatureAttributesType();
      signature.setSignatureAttributes(signatureAttributes);
    }
    UnsignedSignaturePropertiesType unsignedSignatureProperties =
                                                                unsignedProperties.getUnsignedSignatureProperties();
    if (unsignedSignatureProperties != null) {
      processUnsignedSignatureProperties(signature, aSig, doc, refResolver, unsignedSignatureProperties);
    }
    UnsignedDataObjectPropertiesType unsignedDataObjectProperties =
                                                                  unsignedProperties.getUnsignedDataObjectProperties();
    if (unsignedDataObjectProperties != null) {
      processUnsignedDataObjectProperties(unsignedDataObjectProperties);
    }
  }

  // unsigned data object properties are not evaluated
  private void processUnsignedDataObjectProperties(UnsignedDataObjectPropertiesType unsignedDataObjectProperties) {
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void processUnsignedSignatureProperties(XAdESSignature signature, XMLSignature aSig,
                                                  org.w3c.dom.Document doc, ReferenceResolver refResolver,
                                                  UnsignedSignaturePropertiesType unsignedSignatureProperties)
          throws CertificateException,
          NoSuchProviderException {
    // The list keeps the document order of the unsigned signature properties, and positions are
    // counted over it.
    List<Object> counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs =
                                                                               unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs();
    // the timestamp validation data shall be added to all signature timestamps
    Set<SignatureValidationDataAttachment<X509Certificate>> timestampValidationCertificates =
                                                                                            new HashSet<>();
    List<SignatureValidationDataAttachment<OCSPResp>> timestampValidationOCSPs = new ArrayList<>();
    List<SignatureValidationDataAttachment<CRL>> timestampValidationCRLs = new ArrayList<>();

    List<TimestampedObject> signatureTimestamps = new ArrayList<>();
    List<XAdESArchiveTimestamp> archiveTimestamps = new ArrayList<>();

    // Counts only the ArchiveTimeStamp elements seen before the current one, starting at 0. The
    // archive timestamp provider uses it to tell which unsigned properties precede that timestamp.
    int archiveTimestampPos = 0;

    // Counts every entry starting at 1, including entries of types not handled below. It is stored
    // on timestamps and validation data so that later code can order them relative to each other.
    int unsignedPropsPos = 0;
    for (Object o : counterSignatureOrSignatureTimeStampOrCompleteCertificateRefs) {
      unsignedPropsPos++;
      final int pos = unsignedPropsPos;
      String name = null;
      // Choice entries arrive wrapped in JAXBElement. Their local name is what tells apart
      // timestamp kinds that share XAdESTimeStampType, and it separates TimeStampValidationData
      // from other uses of ValidationDataType.
      if (o instanceof JAXBElement) {
        JAXBElement jaxB = (JAXBElement) o;
        o = jaxB.getValue();
        name = jaxB.getName().getLocalPart();
      }
      if (o instanceof XAdESTimeStampType) {
        XAdESTimeStampType tst = (XAdESTimeStampType) o;
        processUnsignedXAdESTimeStampProperties(signature, aSig, unsignedSignatureProperties,
                                                signatureTimestamps, archiveTimestamps,
                                                archiveTimestampPos, pos, name, tst);
        // Incremented after the call, so the first archive timestamp gets position 0 and the
        // second gets 1.
        if ("ArchiveTimeStamp".equals(name)) {
          archiveTimestampPos++;
        }
      }
      else if (o instanceof CertificateValuesType) {
        CertificateValuesType cvt = (CertificateValuesType) o;
        processCertificateValues(signature, pos, name, cvt);
      }
      else if (o instanceof RevocationValuesType) {
        RevocationValuesType rvt = (RevocationValuesType) o;
        processRevocationValues(signature, pos, rvt);
      }
      else if (o instanceof CounterSignatureType) {
        CounterSignatureType counterSignatureType = (CounterSignatureType) o;
        processCounterSignature(signature, doc, refResolver, counterSignatureType);
      }
      else if (o instanceof ValidationDataType) {
        ValidationDataType validationData = (ValidationDataType) o;

        // will be applied to all signature timestamps
        if ("TimeStampValidationData".equals(name)) {
          CertificateValuesType cvt = validationData.getCertificateValues();
          processTimeStampValidationData(timestampValidationCertificates, timestampValidationOCSPs,
                                         timestampValidationCRLs, pos, validationData, cvt);
        }
      }
      else if (o instanceof CompleteCertificateRefsType) {
        CompleteCertificateRefsType ccrt = (CompleteCertificateRefsType) o;
        processCompleteCertificateRefs(signature, ccrt);
      }
      else if (o instanceof CompleteRevocationRefsType) {
        CompleteRevocationRefsType crrt = (CompleteRevocationRefsType) o;
        processCompleteRevocationRefs(signature, crrt);
      }
      else if (o instanceof RenewedDigestsType) {
        RenewedDigestsType rdt = (RenewedDigestsType) o;
        processRenewedDigests(signature, rdt);
      }
      else if (o instanceof RenewedDigestsV2Type) {
        RenewedDigestsV2Type rdt = (RenewedDigestsV2Type) o;
        processRenewedDigestsV2(signature, rdt);
      }
    }

    // Each list is set only when it is not empty, so a signature without these timestamps keeps
    // whatever value it had before.
    if (!archiveTimestamps.isEmpty()) {
      signature.setArchiveTimestamps(archiveTimestamps);
    }

    // Timestamp validation data is applied after the loop, so a TimeStampValidationData element
    // placed after a SignatureTimeStamp still reaches it. Certificates are merged into each
    // timestamp's own set. CRL and OCSP lists are assigned by reference when a timestamp has none,
    // so those timestamps share one list object.
    if (!signatureTimestamps.isEmpty()) {
      signature.setSignatureTimestamps(signatureTimestamps);
      for (TimestampedObject to : signatureTimestamps) {
        if (!timestampValidationCertificates.isEmpty()) {
          Set<SignatureValidationDataAttachment<X509Certificate>> timestampCerts =
                                                                                 to.getAttachedCertificates();
          if (timestampCerts == null) {
            timestampCerts = new HashSet<>();
            to.setAttachedCertificates(timestampCerts);
          }
          timestampCerts.addAll(timestampValidationCertificates);
        }
        if (!timestampValidationCRLs.isEmpty()) {
          List<SignatureValidationDataAttachment<CRL>> timestampCRLs = to.getAttachedCRLs();
          if (timestampCRLs == null) {
            to.setAttachedCRLs(timestampValidationCRLs);
          }
          else {
            timestampCRLs.addAll(timestampValidationCRLs);
          }
        }
        if (!timestampValidationOCSPs.isEmpty()) {
          List<SignatureValidationDataAttachment<OCSPResp>> timestampOCSPs =
                                                                           to.getAttachedOCSPValues();
          if (timestampOCSPs == null) {
            to.setAttachedOCSPValues(timestampValidationOCSPs);
          }
          else {
            timestampOCSPs.addAll(timestampValidationOCSPs);
          }
        }
      }
    }
  }

  private void processRenewedDigests(XAdESSignature signature, RenewedDigestsType rdt) {
    de.drariren.csl.validate.svp.RenewedDigestsType renewedDigestsType =
                                                                         svpFactory.createRenewedDigestsType();
    // The algorithm URI is passed as the JCA name, the OID and the URL alike, so the lookup
    // matches whichever of these forms it is.
    DigestMethodType digestMethod = rdt.getDigestMethod();
    String algorithm = digestMethod.getAlgorithm();
    DigestAlgorithm digestAlgorithmByJcaOidOrUrl =
                                                 algorithmManager.getDigestAlgorithmByJcaOidOrUrl(algorithm,
                                                                                                  algorithm,
                                                                                                  algorithm);
    de.drariren.csl.validate.svp.DigestAlgorithm digestAlgorithm =
                                                                   SVPFactory.createDigestAlgorithm(digestAlgorithmByJcaOidOrUrl);
    renewedDigestsType.setDigestMethod(digestAlgorithm);
    // RenewedDigestsType.RecomputedDigestValue to
    // svp.RenewedDigestsType.RecomputedDigestValue
    // same names, different package
    List<RecomputedDigestValueType> recomputedDigestValues = rdt.getRecomputedDigestValue();
    // Recomputed digest values without an Order are dropped. The others are copied with their
    // order and value into one RenewedDigests entry, which is appended to the attribute list.
    for (RecomputedDigestValueType reComDigVal : recomputedDigestValues) {
      BigInteger order = reComDigVal.getOrder();
      if (order != null) {
        de.drariren.csl.validate.svp.RecomputedDigestValueType recomputedDigestValueType =
                                                                                           svpFactory.createRecomputedDigestValueType();

        recomputedDigestValueType.setOrder(order);
        recomputedDigestValueType.setValue(reComDigVal.getValue());
        renewedDigestsType.getRecomputedDigestValue().add(recomputedDigestValueType);
      }
    }

    JAXBElement<de.drariren.csl.validate.svp.RenewedDigestsType> signatureAttributesTypeRenewedDigest =
                                                                                                        svpFactory.createSignatureAttributesTypeRenewedDigests(renewedDigestsType);
    signature.getSignatureAttributes()
             .getSigningTimeOrSigningCertificateOrDataObjectFormat()
             .add(signatureAttributesTypeRenewedDigest);
  }

  private void processRenewedDigestsV2(XAdESSignature signature, RenewedDigestsV2Type rdt) {
    de.drariren.csl.validate.svp.RenewedDigestsV2Type renewedDigestsV2Type =
                                                                             svpFactory.createRenewedDigestsV2Type();

    // Unlike v1, both the canonicalization method and the digest method are optional here. When
    // either is absent, the report entry simply leaves that field unset.
    CanonicalizationMethodType canonicalizationMethodType = rdt.getCanonicalizationMethod();
    if (canonicalizationMethodType != null) {
      renewedDigestsV2Type.setCanonicalizationMethod(canonicalizationMethodType.getAlgorithm());
    }

    DigestMethodType digestMethodType = rdt.getDigestMethod();
    if (digestMethodType != null) {
      String algorithm = digestMethodType.getAlgorithm();
      DigestAlgorithm digestAlgorithmByJcaOidOrUrl =
                                                   algorithmManager.getDigestAlgorithmByJcaOidOrUrl(algorithm,
                                                                                                    algorithm,
                                                                                                    algorithm);
      de.drariren.csl.validate.svp.DigestAlgorithm digestAlgorithm =
                                                                     SVPFactory.createDigestAlgorithm(digestAlgorithmByJcaOidOrUrl);
      renewedDigestsV2Type.setDigestMethod(digestAlgorithm);
    }

    // RenewedDigestsType.RecomputedDigestValue to
    // svp.RenewedDigestsType.RecomputedDigestValue
    // same names, different package
    List<RecomputedDigestValueV2Type> recomputedDigestValues = rdt.getRecomputedDigestValue();
    // Every recomputed value becomes an entry, even when both of its digest fields are absent.
    for (RecomputedDigestValueV2Type reComDigVal : recomputedDigestValues) {
      de.drariren.csl.validate.svp.RecomputedDigestValueV2Type recomputedDigestValueV2Type =
                                                                                             svpFactory.createRecomputedDigestValueV2Type();
      byte[] newSDODigestValue = reComDigVal.getNewSDODigestValue();
      if (newSDODigestValue != null) {
        recomputedDigestValueV2Type.setNewSDODigestValue(newSDODigestValue);
      }

      byte[] originalRefDigest = reComDigVal.getOriginalRefDigest();
      if (originalRefDigest != null) {
        recomputedDigestValueV2Type.setOriginalRefDigest(originalRefDigest);
      }

      renewedDigestsV2Type.getRecomputedDigestValue().add(recomputedDigestValueV2Type);
    }

    JAXBElement<de.drariren.csl.validate.svp.RenewedDigestsV2Type> signatureAttributesTypeRenewedDigestsV2 =
                                                                                                             svpFactory.createSignatureAttributesTypeRenewedDigestsV2(renewedDigestsV2Type);
    signature.getSignatureAttributes()
             .getSigningTimeOrSigningCertificateOrDataObjectFormat()
             .add(signatureAttributesTypeRenewedDigestsV2);
  }

  private void processCompleteRevocationRefs(XAdESSignature signature,
                                             CompleteRevocationRefsType crrt) {

    // create RevIDListType -> SignatureAttributes -> Signature -> add RevIDListType
    RevIDListType revIDListType = svpFactory.createRevIDListType();

    // CRL ids are added before OCSP ids. The combined list becomes an attribute entry only when at
    // least one id was produced.
    processCRLRefs(crrt, revIDListType);
    processOCSPRefs(crrt, revIDListType);

    if (!revIDListType.getCRLIDOrOCSPID().isEmpty()) {
      JAXBElement<RevIDListType> signatureAttributesTypeCompleteRevocationRefs =
                                                                               svpFactory.createSignatureAttributesTypeCompleteRevocationRefs(revIDListType);
      signature.getSignatureAttributes()
               .getSigningTimeOrSigningCertificateOrDataObjectFormat()
               .add(signatureAttributesTypeCompleteRevocationRefs);
    }

  }

  /**
   * Only CRL references with both a DigestAlgAndValue and a DigestMethod are kept. The algorithm
   * found by the lookup is copied field by field into the report's digest algorithm type, together
   * with the digest value.
   */
  private void processCRLRefs(CompleteRevocationRefsType crrt, RevIDListType revIDListType) {
    CRLRefsType crlRefsType = crrt.getCRLRefs();
    if (crlRefsType == null) {
      return;
    }
    List<CRLRefType> crlRefs = crlRefsType.getCRLRef();
    for (CRLRefType crlRef : crlRefs) {
      DigestAlgAndValueType digestAlgAndValue = crlRef.getDigestAlgAndValue();
      if (digestAlgAndValue != null) {
        DigestMethodType digestMethod = digestAlgAndValue.getDigestMethod();
        if (digestMethod != null) {
          String algorithm = digestMethod.getAlgorithm();
          CRLIDType crlIDType = svpFactory.createCRLIDType();
          DigestAlgorithm digestAlgorithmByJcaOidOrUrl =
                                                       algorithmManager.getDigestAlgorithmByJcaOidOrUrl(algorithm,
                                                                                                        algorithm,
                                                                                                        algorithm);
          de.drariren.csl.validate.svp.DigestAlgorithm digestAlgorithm =
                                                                               svpFactory.createDigestAlgorithm();
          digestAlgorithm.setDigestSize(digestAlgorithmByJcaOidOrUrl.getDigestSize());
          digestAlgorithm.setJCAName(digestAlgorithmByJcaOidOrUrl.getJCAName());
          digestAlgorithm.setName(digestAlgorithmByJcaOidOrUrl.getName());
          digestAlgorithm.setOID(digestAlgorithmByJcaOidOrUrl.getOID());
          digestAlgorithm.setURI(digestAlgorithmByJcaOidOrUrl.getURI());
          crlIDType.setDigestMethod(digestAlgorithm);

          crlIDType.setDigestValue(digestAlgAndValue.getDigestValue());
          revIDListType.getCRLIDOrOCSPID().add(crlIDType);
        }
      }
    }
  }

  /**
   * OCSP references also need a digest method to be kept, even though the OCSP id stores no
   * digest. Produced-at and responder id are copied when present. The responder id's by-key and
   * by-name forms are both copied, and either may be null.
   */
  private void processOCSPRefs(CompleteRevocationRefsType crrt, RevIDListType revIDListType) {
    OCSPRefsType ocspRefsType = crrt.getOCSPRefs();
    if (ocspRefsType == null) {
      return;
    }
    List<OCSPRefType> ocspRefs = ocspRefsType.getOCSPRef();
    for (OCSPRefType ocspRef : ocspRefs) {
      DigestAlgAndValueType digestAlgAndValue = ocspRef.getDigestAlgAndValue();
      if (digestAlgAndValue != null) {
        DigestMethodType digestMethod = digestAlgAndValue.getDigestMethod();
        if (digestMethod != null) {
          OCSPIDType ocspIDType = svpFactory.createOCSPIDType();
          OCSPIdentifierType ocspIdentifier = ocspRef.getOCSPIdentifier();
          Optional.ofNullable(ocspIdentifier)
                  .map(OCSPIdentifierType::getProducedAt)
                  .map(XMLGregorianCalendar::toGregorianCalendar)
                  .map(Calendar::getTime)
                  .ifPresent(ocspIDType::setProducedAt);
          Optional.ofNullable(ocspIdentifier)
                  .map(OCSPIdentifierType::getResponderID)
                  .ifPresent(y -> ocspIDType.setResponderIDByKey(y.getByKey()));
          Optional.ofNullable(ocspIdentifier)
                  .map(OCSPIdentifierType::getResponderID)
                  .ifPresent(y -> ocspIDType.setResponderIDByName(y.getByName()));
          revIDListType.getCRLIDOrOCSPID().add(ocspIDType);
        }
      }
    }
  }

  private void processCompleteCertificateRefs(XAdESSignature signature, CompleteCertificateRefsType ccrt) {
    // New references are appended to any list already on the signature, so several
    // CompleteCertificateRefs elements add up. A new list is created when there is none.
    List<CertificateReference> certReferences = signature.getCompleteCertificateReferences();
    if (certReferences == null) {
      certReferences = new ArrayList<>();
    }

    CertIDListType certRefs = ccrt.getCertRefs();
    List<CertIDType> certList = certRefs.getCert();
    for (CertIDType cert : certList) {
      CertificateReference certRef = XAdESUtil.createCertificateReference(cert, algorithmManager);
      certReferences.add(certRef);
    }
    signature.setCompleteCertificateReferences(certReferences);

  }

  /**
   * Certificates, CRLs and OCSP responses are tagged with the position of their
   * TimeStampValidationData element. They add up across several such elements and are attached to
   * the signature timestamps after the loop.
   */
  private void processTimeStampValidationData(Set<SignatureValidationDataAttachment<X509Certificate>> timestampValidationCertificates,
                                              List<SignatureValidationDataAttachment<OCSPResp>> timestampValidationOCSPs,
                                              List<SignatureValidationDataAttachment<CRL>> timestampValidationCRLs, int pos,
                                              ValidationDataType validationData,
                                              CertificateValuesType cvt) throws CertificateException {
    if (cvt != null) {
      Set<SignatureValidationDataAttachment<X509Certificate>> certs = parseCertificateValue(cvt,
                                                                                            pos);
      if (!certs.isEmpty()) {
        timestampValidationCertificates.addAll(certs);
      }
    }
    RevocationValuesType revocationValues = validationData.getRevocationValues();
    if (revocationValues != null) {
      RevocationValuesBundle revocs = parseRevocationValue(revocationValues);
      // Null fields mean the CRL or OCSP element was absent. An element whose entries all failed
      // to parse gives an empty list and adds nothing.
      if (revocs.crls != null) {
        timestampValidationCRLs.addAll(revocs.crls.stream()
                                                  .map(x -> new XAdESValidationData<>(x, pos))
                                                  .collect(Collectors.toList()));
      }
      if (revocs.ocsp != null) {
        timestampValidationOCSPs.addAll(revocs.ocsp.stream()
                                                   .map(x -> new XAdESValidationData<>(x, pos))
                                                   .collect(Collectors.toList()));
      }
    }
  }

  private void processCounterSignature(XAdESSignature signature, org.w3c.dom.Document doc,
                                       ReferenceResolver refResolver,
                                       CounterSignatureType counterSignatureType) throws CertificateException,
                                                                                  NoSuchProviderException {
    // Counter signatures are parsed through their own DOM element, with the same document and
    // resolver. The recursive parseSignature overwrites the references, keyInfo and
    // signedProperties fields, and loadDocument restores them afterwards.
    SignatureType sig = counterSignatureType.getSignature();
    String id = sig.getId();
    if (id == null || id.isEmpty()) {
      // counter signatures without id can't be resolved in the document
    }
    else {
      // getElementById only finds elements whose id attribute is registered as an ID in the DOM.
      // If that lookup finds nothing, the DOM node bound to the counter signature is used instead.
      Element counterSig = doc.getElementById(id);
      if (counterSig == null) {
        Node boundNode = binder.getXMLNode(sig);
        if (boundNode instanceof Element) {
          counterSig = (Element) boundNode;
        }
      }
      if (counterSig == null) {
        LOGGER.warn("Can't find counter signature element with id {}.", id);
        return;
      }
      try {
        // A JAXB or XML security failure is logged and leaves out only this counter signature. A
        // CertificateException still aborts the outer signature.
        XAdESSignature counterSignature = parseSignature(counterSig, doc, refResolver);
        List<AdESSignature> childs = signature.getCounterSignatures();
        if (childs == null) {
          childs = new ArrayList<>();
          signature.setCounterSignatures(childs);
        }
        childs.add(counterSignature);
      }
      catch (JAXBException | XMLSecurityException e) {
        LOGGER.warn("Can't parse counter signature.", e);
      }
    }
  }

  private void processRevocationValues(XAdESSignature signature, int unsignedPropertiesPosition,
                                       RevocationValuesType rvt) {
    // Each call sets the signature's CRL and OCSP lists anew. With several RevocationValues
    // elements, the lists from the last one remain on the signature.
    RevocationValuesBundle revocs = parseRevocationValue(rvt);
    if (revocs.crls != null) {
      signature.setAttachedCRLs(revocs.crls.stream()
                                           .map(x -> new XAdESValidationData<>(x,
                                                                               unsignedPropertiesPosition))
                                           .collect(Collectors.toList()));
    }
    if (revocs.ocsp != null) {
      signature.setAttachedOCSPValues(revocs.ocsp.stream()
                                                 .map(x -> new XAdESValidationData<>(x,
                                                                                     unsignedPropertiesPosition))
                                                 .collect(Collectors.toList()));
    }
  }

  private void processCertificateValues(XAdESSignature signature, int pos, String name,
                                        CertificateValuesType cvt) throws CertificateException {
    // Elements are parsed whatever their name, but only ones named CertificateValues, compared
    // without regard to case, are attached. They are merged into an existing set, for example the
    // KeyInfo certificates, or become the set themselves.
    Set<SignatureValidationDataAttachment<X509Certificate>> certs = parseCertificateValue(cvt, pos);
    if ("CertificateValues".equalsIgnoreCase(name) && !certs.isEmpty()) {
      Set<SignatureValidationDataAttachment<X509Certificate>> attachedCerts =
                                                                             signature.getAttachedCertificates();
      if (attachedCerts != null) {
        attachedCerts.addAll(certs);
      }
      else {
        signature.setAttachedCertificates(certs);
      }
    }
  }

  private void processUnsignedXAdESTimeStampProperties(XAdESSignature signature,
                                                       XMLSignature aSig,
                                                       UnsignedSignaturePropertiesType sigProps,
                                                       List<TimestampedObject> signatureTimestamps,
                                                       List<XAdESArchiveTimestamp> archiveTimestamps,
                                                       int archiveTimestampPos,
                                                       int unsignedPropertiesPosition, String name,
                                                       XAdESTimeStampType tst) {
    // Dispatches on the element name. Only signature and archive timestamps record their
    // unsigned-properties position, and only they reach the lists that the caller later stores on
    // the signature.
    if ("SignatureTimeStamp".equals(name)) {
      List<XAdESTimestamp> parsedSignatureTimestamps = parseSignatureTimestamp(tst, aSig);
      if (!parsedSignatureTimestamps.isEmpty()) {
        parsedSignatureTimestamps.forEach(x -> x.setUnsignedPropertiesPosition(unsignedPropertiesPosition));
        signatureTimestamps.addAll(parsedSignatureTimestamps);
      }
    }
    else if ("SigAndRefsTimeStamp".equals(name)) {
      processSigAndRefsTimestamp(tst, signature, aSig);
    }
    else if ("RefsOnlyTimeStamp".equals(name)) {
      processRefsOnlyTimestamp(tst, signature, sigProps);
    }
    else if ("ArchiveTimeStamp".equals(name)) {
      List<XAdESArchiveTimestamp> parsedArchiveTimestamps = parseArchiveTimestamp(tst, aSig,
                                                                                archiveTimestampPos);
      parsedArchiveTimestamps.forEach(x -> x.setUnsignedPropertiesPosition(unsignedPropertiesPosition));
      archiveTimestamps.addAll(parsedArchiveTimestamps);
    }
  }

  private void processRefsOnlyTimestamp(XAdESTimeStampType tst, XAdESSignature signature,
                                        UnsignedSignaturePropertiesType sigProps) {
    // Refs-only timestamps cover the canonicalized certificate and revocation reference elements
    // of the unsigned signature properties, concatenated in document order.
    List<XAdESTimestamp> timestamps = parseTimestamp(tst);
    // Works because sigProps was unmarshalled through the binder in parse, so the binder still
    // knows its DOM node.
    Node unsignedSignaturePropertiesElement = binder.getXMLNode(sigProps);
    if (!timestamps.isEmpty()) {
      signature.setRefsOnlyTimestamps(timestamps);
      // Canonical XML 1.1 without comments is the default when the timestamp names no
      // canonicalization method.
      String canonicalizerAlgorithm = Transforms.TRANSFORM_C14N11_OMIT_COMMENTS;
      CanonicalizationMethodType cmt = tst.getCanonicalizationMethod();
      if (cmt != null) {
        canonicalizerAlgorithm = cmt.getAlgorithm();
      }
      try {
        List<byte[]> datas = new ArrayList<>();
        byte[] signedContent = null;
        int length = 0;
        NodeList childs = unsignedSignaturePropertiesElement.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
          Node child = childs.item(i);
          String name = child.getNodeName();

          // Matching on the name suffix accepts the elements whatever namespace prefix they carry.
          if (name.endsWith("CompleteCertificateRefs") ||
              name.endsWith("CompleteRevocationRefs") ||
              name.endsWith("AttributeCertificateRefs") ||
              name.endsWith("AttributeRevocationRefs")) {
            // A new canonicalizer and stream are used for each child, so each chunk holds exactly
            // one element. For example, chunks of 100 and 40 bytes make a 140-byte covered
            // content.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
              Canonicalizer canon = Canonicalizer.getInstance(canonicalizerAlgorithm);
              canon.canonicalizeSubtree(child, baos);
              signedContent = baos.toByteArray();
              datas.add(signedContent);
              length += signedContent.length;
            }
          }
        }

        // concat all data given by the list of elements from the unsigned signature
        // properties
        signedContent = new byte[length];
        int pos = 0;
        for (byte[] d : datas) {
          System.arraycopy(d, 0, signedContent, pos, d.length);
          pos += d.length;
        }
        // finally set the bytes to the timestamp
        for (WritableTimestamp<BaseSignature> to : timestamps) {
          to.setTimestampedContent(new ByteArrayStreamProvider(signedContent));
        }
      }
      catch (Exception e) {
        // Any failure is logged. The refs-only timestamps stay on the signature, but without
        // covered content.
        LOGGER.error("Error while parsing refs only timestamp.", e);
      }
    }
  }

  private void processSigAndRefsTimestamp(XAdESTimeStampType tst, XAdESSignature signature,
                                          XMLSignature aSig) {
    // Sig-and-refs timestamps cover the canonicalized SignatureValue followed by the signature
    // timestamps and the reference elements of the unsigned signature properties, in document
    // order.
    List<XAdESTimestamp> timestamps = parseTimestamp(tst);
    if (!timestamps.isEmpty()) {
      signature.setSigAndRefsTimestamps(timestamps);

      String canonicalizerAlgorithm = Transforms.TRANSFORM_C14N11_OMIT_COMMENTS;
      CanonicalizationMethodType cmt = tst.getCanonicalizationMethod();
      if (cmt != null) {
        canonicalizerAlgorithm = cmt.getAlgorithm();
      }
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        Canonicalizer canon = Canonicalizer.getInstance(canonicalizerAlgorithm);
        Element elem = aSig.getElement();
        // Looks up UnsignedSignatureProperties by the XAdES 1.3.2 namespace inside this
        // signature's element and takes the first match in document order.
        NodeList nl1 =
                     elem.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#",
                                                 "UnsignedSignatureProperties");
        Node unsignedSignaturePropertiesElement = nl1.item(0);

        // write the signature value first, then the selected unsigned signature properties
        NodeList sigValue =
                          elem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                      "SignatureValue");
        List<byte[]> datas = new ArrayList<>();
        canon.canonicalizeSubtree(sigValue.item(0), baos);
        byte[] signedContent = baos.toByteArray();
        // The stream is reset after each copy so that the next chunk starts empty. length adds up
        // the chunk sizes for the exact-size buffer below.
        baos.reset();
        int length = signedContent.length;
        datas.add(signedContent);

        NodeList childs = unsignedSignaturePropertiesElement.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
          Node child = childs.item(i);
          String name = child.getNodeName();
          // The suffix test also picks up signature timestamps, unlike the refs-only case, and
          // again ignores namespace prefixes.
          if (name.endsWith("SignatureTimeStamp") ||
              name.endsWith("CompleteCertificateRefs") ||
              name.endsWith("CompleteRevocationRefs") ||
              name.endsWith("AttributeCertificateRefs") ||
              name.endsWith("AttributeRevocationRefs")) {
            canon = Canonicalizer.getInstance(canonicalizerAlgorithm);
            canon.canonicalizeSubtree(child, baos);
            signedContent = baos.toByteArray();
            baos.reset();
            datas.add(signedContent);
            length += signedContent.length;
          }
        }
        // concat all data given by the list of elements from the unsigned signature
        // properties
        ByteBuffer bb = ByteBuffer.allocate(length);
        for (byte[] d : datas) {
          bb.put(d);
        }
        signedContent = bb.array();

        // finally set the bytes to the timestamp
        for (WritableTimestamp<BaseSignature> to : timestamps) {
          to.setTimestampedContent(new ByteArrayStreamProvider(signedContent));
        }
      }
      catch (Exception e) {
        LOGGER.error("Error while parsing sig and refs timestamp.", e);
      }
    }
  }

  private RevocationValuesBundle parseRevocationValue(RevocationValuesType rvt) {
    // One parser is reinitialised for each encapsulated value. A value can hold more than one CRL,
    // and each one is added. Values that fail to parse are logged and skipped.
    X509CRLParser parser = new X509CRLParser();
    CRLValuesType cvt = rvt.getCRLValues();
    RevocationValuesBundle result = new RevocationValuesBundle();
    if (cvt != null) {
      List<CRL> crlValues = new ArrayList<>();

      for (EncapsulatedPKIDataType epdt : cvt.getEncapsulatedCRLValue()) {
        byte[] bytes = epdt.getValue();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
          parser.engineInit(bais);
          Collection<?> c = parser.engineReadAll();
          for (Object o : c) {
            CRL crl = (CRL) o;
            crlValues.add(crl);
          }
        }
        catch (IOException | StreamParsingException e) {
          LOGGER.error("Error while processing revocation value.", e);
        }
      }
      // crls and ocsp stay null when their element is absent, which callers use to tell a missing
      // element from an empty one.
      result.crls = crlValues;
    }
    OCSPValuesType ocspValues = rvt.getOCSPValues();
    if (ocspValues != null) {
      List<OCSPResp> ocspResponses = new ArrayList<>();
      for (EncapsulatedPKIDataType epdt : ocspValues.getEncapsulatedOCSPValue()) {
        byte[] bytes = epdt.getValue();
        try {
          // Each response is decoded from its DER bytes. Undecodable responses are logged and left
          // out of the list.
          OCSPResp ocsp = new OCSPResp(bytes);
          ocspResponses.add(ocsp);
        }
        catch (IOException e) {
          LOGGER.error("Error while processing revocation value.", e);
        }
      }
      result.ocsp = ocspResponses;
    }
    return result;
  }

  private Set<SignatureValidationDataAttachment<X509Certificate>> parseCertificateValue(CertificateValuesType cvt,
                                                                                        int unsignedPropertyPosition) throws CertificateException {
    Set<SignatureValidationDataAttachment<X509Certificate>> certs = new HashSet<>();
    // Only encapsulated X.509 certificates are read, and other certificate kinds are ignored.
    // Bytes that fail to decode are logged and skipped, so the set may be smaller than the element
    // list or empty.
    for (Object o : cvt.getEncapsulatedX509CertificateOrOtherCertificate()) {
      if (o instanceof EncapsulatedPKIDataType) {
        EncapsulatedPKIDataType pki = (EncapsulatedPKIDataType) o;
        byte[] bytes = pki.getValue();
        try {
          X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
          certs.add(new XAdESValidationData<>(cert, unsignedPropertyPosition));
        }
        catch (CertificateException e) {
          LOGGER.error("Error while parsing certificate.", e);
        }
      }
    }
    return certs;
  }

  private List<XAdESTimestamp> parseTimestamp(XAdESTimeStampType tst) {
    // Uses the XAdESTimestamp constructor as the factory, which makes the generic parser return
    // plain XAdES timestamps.
    return parseTimestamp(tst, XAdESTimestamp::new);
  }

  private <T extends WritableTimestamp<S>, S extends WritableSignature> List<T>
          parseTimestamp(XAdESTimeStampType tst, TimestampFactory<T, S> factory) {
    List<T> timestamps = new ArrayList<>();
    // Only encapsulated tokens are parsed, and XML timestamps in the same list are ignored. A new
    // TSPParser handles each token's signed data. Tokens that fail to parse are logged and
    // dropped, so the result may be empty.
    for (Object o : tst.getEncapsulatedTimeStampOrXMLTimeStamp()) {
      if (o instanceof EncapsulatedPKIDataType) {
        EncapsulatedPKIDataType pki = (EncapsulatedPKIDataType) o;
        byte[] bytes = pki.getValue();
        try {
          SignatureTimeStampToken stst = new SignatureTimeStampToken(new BSource(bytes));
          TSPParser tspParser = new TSPParser(algorithmManager);
          timestamps.addAll(tspParser.parse(stst.getSignedData(), null, factory));
        }
        catch (ParseException e) {
          LOGGER.error("Error while parsing timestamp.", e);
        }
      }
    }
    return timestamps;
  }

  private List<XAdESTimestamp>
          parseSignatureTimestamp(XAdESTimeStampType tst, XMLSignature aSig) {
    // Signature timestamps cover the canonicalized SignatureValue element, the first one in
    // document order under this signature's element. Every timestamp gets its own provider over
    // the same byte array.
    List<XAdESTimestamp> timestamps = parseTimestamp(tst);
    if (!timestamps.isEmpty()) {
      String canonicalizerAlgorithm = Transforms.TRANSFORM_C14N11_OMIT_COMMENTS;
      CanonicalizationMethodType cmt = tst.getCanonicalizationMethod();
      if (cmt != null) {
        canonicalizerAlgorithm = cmt.getAlgorithm();
      }
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        Canonicalizer canon = Canonicalizer.getInstance(canonicalizerAlgorithm);
        Element elem = aSig.getElement();
        NodeList sigValue =
                          elem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                      "SignatureValue");
        canon.canonicalizeSubtree(sigValue.item(0), baos);
        byte[] signedContent = baos.toByteArray();
        for (WritableTimestamp<BaseSignature> to : timestamps) {
          to.setTimestampedContent(new ByteArrayStreamProvider(signedContent));
        }
      }
      catch (Exception e) {
        // A failure is logged, and the timestamps are still returned, without covered content.
        LOGGER.error("Error while parsing signature timestamp.", e);
      }
    }
    return timestamps;
  }

  private List<XAdESArchiveTimestamp> parseArchiveTimestamp(XAdESTimeStampType tst,
                                                            XMLSignature aSig,
                                                            int archiveTimestampPos) {
    // Archive timestamps get a provider that derives their covered data from the XML signature,
    // the canonicalization method, the timestamp's position among archive timestamps and the
    // detached contents, rather than a fixed byte array.
    List<XAdESArchiveTimestamp> timestamps = parseTimestamp(tst,
                                                            new XAdESArchiveTimestampFactory());
    if (!timestamps.isEmpty()) {
      try {

        String canonicalizationMethod = aSig.getSignedInfo().getCanonicalizationMethodURI();
        CanonicalizationMethodType canonicalizationMethodTst =
                                                             tst.getCanonicalizationMethod();
        // A missing or empty canonicalization method on the timestamp falls back to the one in
        // SignedInfo, with a warning.
        if (canonicalizationMethodTst == null || canonicalizationMethodTst.getAlgorithm().isEmpty()) {
          LOGGER.warn("ArchiveTimestamp misses the canonicalization method. Using canonicalization method of SignedInfo in the Signature object. "
                      + "[archiveTimestampId={}, canonicalizationMethodSignedInfo={}]",
                      tst.getId(), canonicalizationMethod);
        }
        else {
          canonicalizationMethod = canonicalizationMethodTst.getAlgorithm();
        }

        for (WritableTimestamp<BaseSignature> to : timestamps) {
          to.setTimestampedContent(new ArchiveTimestampMessageDigestProvider(aSig,
                                                                             canonicalizationMethod,
                                                                             archiveTimestampPos,
                                                                             signedData.getContents()));
        }
      }
      catch (Exception e) {
        LOGGER.error("Error while parsing signature timestamp.", e);
      }
    }
    return timestamps;
  }

  private SignatureType parse(Element e) throws JAXBException {
    // Unmarshalling through the binder records the link between node and object that the later
    // getXMLNode calls rely on.
    JAXBElement<SignatureType> jaxbSig = binder.unmarshal(e,
                                                                                       SignatureType.class);
    return jaxbSig.getValue();
  }

  private List<QualifyingPropertiesHolder>
          tryToFindQualifyingProperties(SignatureType signature, org.w3c.dom.Document doc) {
    // Holders keep the enclosing ds:Object and, for referenced properties, the reference too. The
    // reference URI is passed unchanged to getElementById, and references that can't be resolved
    // or parsed are logged and skipped.
    List<QualifyingPropertiesHolder> result = new ArrayList<QualifyingPropertiesHolder>();
    List<ObjectType> objectTypes = signature.getObject();
    for (ObjectType objectType : objectTypes) {
      List<Object> objects = objectType.getContent();
      for (Object o : objects) {
        if (o instanceof JAXBElement) {
          JAXBElement jaxB = (JAXBElement) o;
          o = jaxB.getValue();
        }
        if (o instanceof QualifyingPropertiesType) {
          QualifyingPropertiesType qualifyingProperties = (QualifyingPropertiesType) o;
          result.add(new QualifyingPropertiesHolder(qualifyingProperties, objectType));
        }
        else if (o instanceof QualifyingPropertiesReferenceType) {
          QualifyingPropertiesReferenceType reference = (QualifyingPropertiesReferenceType) o;
          String uri = reference.getURI();
          Element elementById = doc.getElementById(uri);
          if (elementById != null) {
            QualifyingPropertiesType properties = parseQualifyingProperties(elementById);
            if (properties == null) {
              LOGGER.info("Can't parse resolved qualifying properties reference");
            }
            else {
              result.add(new QualifyingPropertiesHolder(properties, objectType, reference));
            }
          }
          else {
            LOGGER.info("Can't resolve qualifying properties reference");
          }
        }
      }

    }
    return result;
  }

  /**
   * Returns null when unmarshalling fails, so the caller can log the problem and skip this
   * reference.
   */
  private QualifyingPropertiesType parseQualifyingProperties(Element e) {
    try {
      JAXBElement<QualifyingPropertiesType> jaxbProperties = binder.unmarshal(e,
                                                                                                               QualifyingPropertiesType.class);
      return jaxbProperties.getValue();
    }
    catch (JAXBException e1) {
      return null;
    }
  }

  private XAdESSignature processSignature(XMLSignature aSig, ReferenceResolver refResolver) {
    // Fills in the signature value, the signing certificate from KeyInfo, the algorithm, the
    // canonicalized SignedInfo as signed content, and one content part for each reference.
    // Failures in the first steps are logged and leave only that field unset.
    XAdESSignature result = new XAdESSignature();

    try {
      result.setSignatureValue(aSig.getSignatureValue());
    }
    catch (XMLSignatureException e2) {
      LOGGER.warn("Can't get signature value.", e2);
    }

    KeyInfo key = aSig.getKeyInfo();
    if (key != null) {
      // The project's X.509 resolver is registered on this KeyInfo before the certificate is
      // requested, so it takes part in resolving the signing certificate.
      key.registerInternalKeyResolver(new CSLX509CertificateResolver());
      try {
        result.setSigningCertificate(new X509CertificateImpl(key.getX509Certificate()));
      }
      catch (KeyResolverException e1) {
        LOGGER.warn("Can't get signing certificate.", e1);
      }
    }

    SignedInfo si = aSig.getSignedInfo();

    SignatureAlgorithm signatureAlgorithm =
                                          algorithmManager.getSignatureAlgorithmByURI(si.getSignatureAlgorithm()
                                                                                        .getAlgorithmURI());

    result.setSignatureAlgorithm(signatureAlgorithm);

    try {
      result.setSignedContent(new ByteArrayDocument(si.getCanonicalizedOctetStream()));
    }
    catch (XMLSecurityException | IOException e1) {
      LOGGER.warn("Can't get signed content.", e1);
    }

    // The references list is replaced for every parsed signature, counter signatures included;
    // loadDocument sets it back to each top-level signature's list before selecting included data.
    references = new ArrayList<>();
    result.setSignedContentParts(references);
    int length = si.getLength();
    // detCtr is one index shared by the contents list and the hash value list. It advances once
    // for every reference bound to an entry of either list.
    int detCtr = 0;
    for (int i = 0; i < length; i++) {
      Reference ref = null;
      try {
        ref = si.item(i);
        String uri = ref.getURI();

        // try to detect what kind of signature this is,
        // enveloping is used if nothing else could be detected
        if (result.getSignatureType() == null) {
          // The type is decided by the first reference for which getType returns a value. Later
          // references are not checked once a type is set.
          de.drariren.csl.uom.sign.SignatureType type = getType(uri, refResolver, ref);
          if (type != null) {
            result.setSignatureType(type);
          }
        }

        // A reference that can't be dereferenced or transformed throws an XMLSecurityException
        // here. It is then matched against detached contents in the catch block.
        ref.verify();

        byte[] digest = ref.getDigestValue();

        byte[] content = ref.getReferencedBytes();

        DigestAlgorithm digestAlgorithm = algorithmManager.getDigestAlgorithmByJCAName(ref.getMessageDigestAlgorithm()
                                                                                          .getJCEAlgorithmString());

        ByteArrayDocument referencedDocument = new ByteArrayDocument(content, uri);

        referencedDocument.setName(uri);

        XAdESReference xadesRef = new XAdESReference(referencedDocument, digest, digestAlgorithm, ref);
        // External references, those whose URI does not start with '#', also use the URI as the
        // content name of the part.
        if (isExternalReferenceUri(uri)) {
          xadesRef.setContentName(uri);
        }

        references.add(xadesRef);
      }
      catch (XMLSecurityException e) {
        // Failing references are paired in order with detached contents and hash values through
        // detCtr. For example, with one failing reference and two contents, it gets contents[0]. A
        // reference that finds neither a content nor a hash value becomes a placeholder part
        // instead.
        List<? extends de.drariren.csl.uom.Document> contents = signedData.getContents();
        List<byte[]> hashValues = signedData.getHashValues();
        boolean createErrorCondition = true;
        if ((contents != null && !contents.isEmpty()) ||
            (hashValues != null && !hashValues.isEmpty()) && ref != null) {
          try {
            byte[] digest = ref.getDigestValue();
            DigestAlgorithm digestAlgorithm =
                                            algorithmManager.getDigestAlgorithmByJCAName(ref.getMessageDigestAlgorithm()
                                                                                            .getJCEAlgorithmString());
            de.drariren.csl.uom.Document detachedDocument = null;

            if (contents != null && contents.size() > detCtr) {
              detachedDocument = contents.get(detCtr);
              createErrorCondition = false;
              // if we have an transform, we should apply this one before
              StreamProviderDocument transformedContent = getTransformedContent(detachedDocument, ref);
              if (transformedContent != null) {
                // if we could transform this document, we should make this the detached document
                detachedDocument = transformedContent;
              }
            }
            XAdESReference contentPart = new XAdESReference(detachedDocument, digest, digestAlgorithm, ref);
            if (detachedDocument != null) {
              contentPart.setContentName(detachedDocument.getName());
            }
            if (hashValues != null && hashValues.size() > detCtr) {
              byte[] hashValue = hashValues.get(detCtr);
              createErrorCondition = false;
              contentPart.setCalculatedDigest(hashValue);
            }
            if (!createErrorCondition) {
              references.add(contentPart);
              detCtr++;
            }
          }
          catch (Exception e1) {
            LOGGER.info("Can't attach detached document/hash value to signature", e);
          }
        }
        // The placeholder has no content or digest, uses a SHA-1 digest algorithm description, and
        // is flagged so that it never counts as included data.
        if (createErrorCondition) {
          // in this case we have an invalid reference, so we can not validate it correctly
          XAdESReference xadesRef =
                                  new XAdESReference(null, null,
                                                     algorithmManager.getDigestAlgorithmByJCAName("SHA-1"),
                                                     ref);
          xadesRef.setReferencingPossibleIncludedData(false);
          xadesRef.setReference(ref);

          references.add(xadesRef);
          LOGGER.info("Generating invalid signed content parts due to the following exception: {} ",
                      e.getMessage());
        }
      }
    }
    if (result.getSignatureType() == null) {
      // ENVELOPING is the fallback when no reference pointed to detached content or used an
      // enveloped transform.
      result.setSignatureType(de.drariren.csl.uom.sign.SignatureType.ENVELOPING);
    }
    return result;
  }

  private StreamProviderDocument getTransformedContent(de.drariren.csl.uom.Document content,
                                                       Reference ref) {
    // Returns null when the reference has no transforms or they can't be read or applied. The
    // caller then keeps the original content.
    Transforms transforms;
    try {
      transforms = ref.getTransforms();
    }
    catch (XMLSecurityException e1) {
      // no usable transforms, so no transformed content
      return null;
    }
    if (transforms != null) {
      try (InputStream contentStream = content.getInputStream()) {
        // The whole content is read into memory before the transforms run on it.
        InputStream transformedStream = transforms.performTransforms(new XMLSignatureInput(IOUtils.toByteArray(contentStream)))
                                                  .getOctetStream();
        return new StreamProviderDocument(() -> transformedStream);
      }
      catch (TransformationException e) {
        String contentName = content.getName();
        if (contentName == null || contentName.isEmpty()) {
          contentName = "unknown";
        }
        List<String> transformAlgos = getTransformAlgos(transforms);

        LOGGER.debug("Can't apply the following transform(s) to signed content {}: {}", contentName,
                     transformAlgos, e);
      }
      catch (IOException e) {
        LOGGER.debug("Cannot read signed content");

      }
    }
    return null;
  }

  /**
   * Collects the non-empty Algorithm attributes of the transform child elements, for the debug
   * message only. Text nodes have no attributes and are skipped.
   */
  private List<String> getTransformAlgos(Transforms transforms) {
    List<String> transformAlgos = new ArrayList<>();
    Element element = transforms.getElement();
    NodeList childNodes = element.getChildNodes();
    int length = childNodes.getLength();
    for (int i = 0; i < length; i++) {
      Node item = childNodes.item(i);
      NamedNodeMap attributes = item.getAttributes();
      if (attributes != null) {
        Node namedItem = attributes.getNamedItem("Algorithm");
        if (namedItem != null) {
          String textContent = namedItem.getTextContent();
          if (textContent != null && !textContent.isEmpty()) {
            transformAlgos.add(textContent);
          }
        }
      }
    }
    return transformAlgos;
  }

  private de.drariren.csl.uom.sign.SignatureType getType(String uri, ReferenceResolver refResolver,
                                                           Reference ref) {
    // Detached when a resolver is given and the URI is non-empty and either resolvable or not a
    // '#' fragment. For example, "doc.xml" counts even if canResolve says no, while "#obj" counts
    // only if it can be resolved.
    if (refResolver != null &&
        uri != null &&
        !uri.isEmpty() &&
        (refResolver.canResolve(uri) || !uri.startsWith("#"))) {
      return de.drariren.csl.uom.sign.SignatureType.DETACHED;
    }
    // find enveloped transform type, but only for the case, when the content can't be resolved
    try {
      // Otherwise the reference's transforms are searched for the enveloped-signature transform.
      // Any exception while reading them ends the search with null.
      Transforms transforms = ref.getTransforms();
      int transformIndex = 0;
      do {
        if (transformIndex > transforms.getLength()) {
          break; // found no enveloped transform
        }

        Transform transform = transforms.item(transformIndex++);
        String algoUri = transform.getURI();
        if (algoUri != null && !algoUri.isEmpty() &&
            ENVELOPED_ALGO_URI.equals(algoUri)) {
          return de.drariren.csl.uom.sign.SignatureType.ENVELOPED; // could detect enveloped transform
        }
      }
      while (true);
    }
    catch (Exception e) {
      // intentional empty, will return null
    }
    // nothing to return here, we did not detect anything
    return null;
  }

  private boolean isExternalReferenceUri(String referenceUri) {
    // Leading whitespace is trimmed before the first character is checked, so " #id" counts as an
    // internal reference.
    return referenceUri != null &&
           !referenceUri.isEmpty() &&
           referenceUri.trim().charAt(0) != '#';
  }

  /**
   * Skips SignedProperties references and same-document references to the signature's
   * SignedProperties or KeyInfo ids. Only the rest count as included data.
   */
  private void addReferenceToIncludedFiles(XAdESReference ref, ReferenceResolver refResolver) {
    Reference reference = ref.getReference();
    String type = reference.getType();
    if (URI_ETSI_01903_SIGNED_PROPERTIES.equals(type)) {
      return;
    }
    String uri = reference.getURI();
    if (uri != null && uri.startsWith("#")) {
      uri = uri.substring(1); // gets internal reference node ID
      if (signedProperties != null) {
        String id = signedProperties.getId();
        if (id != null && id.equals(uri)) {
          return;
        }
      }
      if (keyInfo != null) {
        String id = keyInfo.getId();
        if (id != null && id.equals(uri)) {
          return;
        }
      }
    }

    if (includedData == null) {
      includedData = new ArrayList<>();
    }

    Document referencedContent = ref.getReferencedContent();
    // changeable documents get the reference resolver
    if (referencedContent instanceof ChangeableDocument && refResolver != null) {
      ChangeableDocument document = (ChangeableDocument) referencedContent;
      document.setReferenceResolver(refResolver);
    }

    includedData.add(referencedContent);
  }

  /**
   * Returns every ds:Signature element in document order that is not nested in another one (nested
   * ones are counter signatures).
   */
  private List<Element> getSignatureNodes(org.w3c.dom.Document document) throws Exception {
    List<Element> signatureElements = new ArrayList<>();
    NodeList signatureNodes =
                            document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                            "Signature");
    // An empty document, or one without signatures, gives an empty list, and loadDocument then
    // stores no signatures.
    if (signatureNodes.getLength() == 0) {
      return signatureElements;
    }

    for (int i = 0; i < signatureNodes.getLength(); i++) {
      Node item = signatureNodes.item(i);
      if (!(item instanceof Element)) {
        throw new RuntimeException("Signature is not an Element");
      }
      if (isInsideSignature(item)) {
        // counter signatures are parsed with the signature they counter-sign
        continue;
      }
      signatureElements.add((Element) item);
    }
    return signatureElements;
  }

  private static boolean isInsideSignature(Node node) {
    // Walks every ancestor up to the document, so a signature nested at any depth below another
    // ds:Signature counts as nested.
    for (Node p = node.getParentNode(); p != null; p = p.getParentNode()) {
      if ("Signature".equals(p.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(p.getNamespaceURI())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null fields mean the matching element was absent. A non-null list may be empty when every
   * entry failed to parse.
   */
  private static class RevocationValuesBundle {

    private List<OCSPResp> ocsp;

    private List<CRL> crls;
  }

  /**
   * Lets the generic parseTimestamp create XAdESArchiveTimestamp instances, which can then carry
   * the archive timestamp provider.
   */
  private static class XAdESArchiveTimestampFactory implements
                                                   TimestampFactory<XAdESArchiveTimestamp, BaseSignature> {

    @Override
    public XAdESArchiveTimestamp createNewTimestamp() {
      return new XAdESArchiveTimestamp();
    }
  }
}
