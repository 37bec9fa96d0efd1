/*
 * Handles the signed "srAts" header parameter as one step in a chain of signed-parameter parsers;
 * other names are forwarded to the next parser, or logged at trace level when none is set. From
 * the "certified" list it decodes each "x509AttrCert" entry as a base64 DER attribute certificate
 * and stores the resulting set on the signature. Each attribute of each certificate then becomes a
 * role-details entry in one signed SignerRole element, which is appended to the signature's SVP
 * attributes. Entries carrying "otherAttrCert" are skipped with a warning, and entries that cannot
 * be decoded are dropped.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.validate.svp.AttributeBaseType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.RoleDetailsType;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.SignerRoleType;

import jakarta.xml.bind.JAXBElement;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerAttributesParser extends SignedHeaderParameterParser {

  private static final Logger logger = LoggerFactory.getLogger(SignerAttributesParser.class);

  private static final String CERTIFIED = "certified";

  private static final String X509_ATTR_CERT_KEY = "x509AttrCert";

  private static final String OTHER_ATTR_CERT_KEY = "otherAttrCert";

  private static final String ROLE_PARSE_ERR_MSG = "Could not parse role in attribute certificate";

  public SignerAttributesParser(ObjectFactory svpFactory) {
    super(svpFactory);
  }

  @Override
  public void parseHeaderParameter(String parameterName,
                                   Object srAtsObj,
                                   JAdESSignature jadesSignature) {
    // Both the name and a JSON object value are required; a "srAts" whose value is not an object
    // falls through to the next parser.
    if ("srAts".equals(parameterName)
        && srAtsObj instanceof Map) {
      Map<String, Object> srAtsMap = JsonWebSignatureHelper.parseJsonAsMap(srAtsObj);
      processSignerAttributesMap(jadesSignature, srAtsMap);
    } else if (nextParser != null) {
      nextParser.parseHeaderParameter(parameterName, srAtsObj, jadesSignature);
    } else {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  private void processSignerAttributesMap(JAdESSignature jadesSignature, Map<String, Object> srAtsMap) {
    // Only the "certified" member is read here; other keys of the srAts object are ignored.
    if (srAtsMap.containsKey(CERTIFIED)) {
      Object certifiedAttrListObj = srAtsMap.get(CERTIFIED);
      List<Object> certifiedAttrList = JsonWebSignatureHelper.parseJsonAsObjectList(certifiedAttrListObj);
      Set<AttributeCertificate> attrCertSet = getAttributeCertificates(certifiedAttrList);
      // When no certificate could be decoded, nothing is set, so the signature's earlier attribute
      // certificates and SVP attributes stay as they were.
      if (!attrCertSet.isEmpty()) {
        jadesSignature.setAttributeCertificates(attrCertSet);
        addAttrCertsToSvp(jadesSignature, attrCertSet);
      }
    }
  }

  private Set<AttributeCertificate> getAttributeCertificates(List<Object> certifiedAttrList) {
    // Duplicates, as judged by AttributeCertificate.equals, are stored once. HashSet iteration
    // does not follow the JSON order, so the role details come out in set order.
    Set<AttributeCertificate> attrCertSet = new HashSet<>();
    for (Object certifiedAttrsObj : certifiedAttrList) {
      Map<String, Object> certifiedAttrsMap = JsonWebSignatureHelper.parseJsonAsMap(certifiedAttrsObj);
      AttributeCertificate attributeCertificate = readAttributeCertificate(certifiedAttrsMap);
      if (attributeCertificate != null) {
        attrCertSet.add(attributeCertificate);
      }
    }
    return attrCertSet;
  }

  private AttributeCertificate readAttributeCertificate(Map<String, Object> certifiedAttrsMap) {
    // "x509AttrCert" is checked first, so an entry holding both keys is read only as an X.509
    // attribute certificate.
    if (certifiedAttrsMap.containsKey(X509_ATTR_CERT_KEY)) {
      String b64AttrCert = (String)certifiedAttrsMap.get(X509_ATTR_CERT_KEY);
      try {
        // Uses the standard Base64 alphabet, not base64url. Bad base64 or bytes that are not an
        // attribute certificate throw; the exception is caught, null is returned and the entry is
        // skipped.
        byte[] attrCert = Base64.getDecoder().decode(b64AttrCert);
        return AttributeCertificate.getInstance(attrCert);
      } catch (Exception e) {
        logger.debug("Cannot parse attribute certificate in jades header");
      }
    } else if (certifiedAttrsMap.containsKey(OTHER_ATTR_CERT_KEY)) {
      logger.warn("Ignoring non x509 attribute certificate");
    }
    return null;
  }

  private void addAttrCertsToSvp(JAdESSignature jadesSignature, Set<AttributeCertificate> attrCertSet) {
    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
    // Created lazily and attached to the signature before anything is added, so later parsers work
    // on the same container.
    if (signatureAttributes == null) {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributes);
    }

    SignerRoleType signerRoleType = svpFactory.createSignerRoleType();
    // Marked signed because the roles come from the protected srAts header.
    signerRoleType.setSigned(true);
    // Role details are written straight into the list held by signerRoleType.
    processAttrCerts(attrCertSet, signerRoleType.getRoleDetails());

    // The SignerRole element is added only when at least one attribute produced a role detail;
    // certificates with empty attribute sequences add nothing.
    if (!signerRoleType.getRoleDetails().isEmpty()) {
      List<JAXBElement<? extends AttributeBaseType>> signatureAttributesList;
      signatureAttributesList = signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat();
      signatureAttributesList.add(svpFactory.createSignatureAttributesTypeSignerRole(signerRoleType));
    }
  }

  /**
   * Each attribute of each certificate yields exactly one RoleDetailsType. Within an attribute
   * sequence, an OID becomes the endorsement and a value set supplies the role; if several of
   * either occur, the last one wins. For example, an attribute (OID, SET{"admin"}) gives
   * endorsement = the OID's dotted string and role = "admin".
   */
  private void processAttrCerts(Set<AttributeCertificate> attrCertSet, List<RoleDetailsType> roleDetailList) {
    for (AttributeCertificate attrCert : attrCertSet) {
      ASN1Sequence attributes = attrCert.getAcinfo().getAttributes();
      for (int attrIndex = 0; attrIndex < attributes.size(); attrIndex++) {
        ASN1Sequence attrSeq = ASN1Sequence.getInstance(attributes.getObjectAt(attrIndex));
        RoleDetailsType roleDetailsType = svpFactory.createRoleDetailsType();
        for (int valueSetindex = 0; valueSetindex < attrSeq.size(); valueSetindex++) {
          ASN1Encodable seqElem = attrSeq.getObjectAt(valueSetindex);
          if (seqElem instanceof ASN1ObjectIdentifier) {
            roleDetailsType.setEndorsement(seqElem.toString());
          } else if (seqElem instanceof ASN1Set) {
            roleDetailsType.setRole(getStringFromValueSet((ASN1Set)seqElem));
          }
        }
        roleDetailList.add(roleDetailsType);
      }
    }
  }

  /**
   * Reads only the first value of the set. An ASN1String gives its text. A sequence gives the
   * string form of its first element, after unwrapping a tagged object to its base object. Any
   * other value gives the error message text itself as the role, so this method does not return
   * null.
   */
  private String getStringFromValueSet(ASN1Set set) {
    ASN1Encodable value = ASN1Set.getInstance(set).getObjectAt(0);

    if (value instanceof ASN1String) {
      return value.toString();
    } else if (value instanceof ASN1Sequence) {
      ASN1Sequence valueSeq = ASN1Sequence.getInstance(value);
      Object objectAt = valueSeq.getObjectAt(0);
      if (objectAt instanceof ASN1TaggedObject) {
        objectAt = ((ASN1TaggedObject)objectAt).getBaseObject();
      }
      return objectAt.toString();
    } else {
      logger.error(ROLE_PARSE_ERR_MSG);
      return ROLE_PARSE_ERR_MSG;
    }
  }

}
