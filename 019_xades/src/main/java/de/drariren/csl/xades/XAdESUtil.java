package de.drariren.csl.xades;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.uom.LogHelper;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.CRLReference;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.OCSPReference;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.utils.CryptoProviderUtil;
import de.drariren.csl.validation.CRLReferenceImpl;
import de.drariren.csl.validation.CertificateReferenceImpl;
import de.drariren.csl.validation.OCSPReferenceImpl;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.bouncycastle.asn1.x500.X500Name;
import org.etsi.uri._01903.v1_3.CRLIdentifierType;
import org.etsi.uri._01903.v1_3.CRLRefType;
import org.etsi.uri._01903.v1_3.CertIDType;
import org.etsi.uri._01903.v1_3.CertIDTypeV2;
import org.etsi.uri._01903.v1_3.DigestAlgAndValueType;
import org.etsi.uri._01903.v1_3.OCSPIdentifierType;
import org.etsi.uri._01903.v1_3.OCSPRefType;
import org.etsi.uri._01903.v1_3.ResponderIDType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig.KeyInfoType;
import org.w3._2000._09.xmldsig.X509DataType;
import org.w3._2000._09.xmldsig.X509IssuerSerialType;

/**
 * Utility class to handle JAXB Element.
 *
 */
public class XAdESUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(XAdESUtil.class);

  /**
   * This method compose some boilerplate code to retrieve the instance of a special
   * org.w3._2000._09.xmldsig type from a JAXB element.
   *
   * @param o the object that may be an JAXBElement
   * @param c the class that was expected
   * @param name the name fo the JAXBElement (has no effect for non JAXBElement)
   *
   * @return the instance if {@code o} is or wraps an instance of {@code c}, else null
   */
  public static <T> T getInstanceOf(Object o, Class<T> c, String name) {
    // The name is compared only for JAXBElement wrappers, by local part alone, with the namespace
    // ignored. This matters because certificates and CRLs are both byte[] in X509Data. Asking for
    // "X509Certificate" returns null for an element named "X509CRL".
    if (o instanceof JAXBElement) {
      JAXBElement<?> elem = (JAXBElement<?>) o;
      if (!elem.getName().getLocalPart().equals(name)) {
        return null;
      }
      o = elem.getValue();
    }
    // A null o yields null, since isInstance(null) is false.
    if (c.isInstance(o)) {
      return c.cast(o);
    }
    return null;
  }

  /**
   * Extracts the certificates from the given {@code keyInfo} object.
   *
   * @param keyInfo the key info object instance
   * @return the collection of all extracted certificates
   */
  public static Set<SignatureValidationDataAttachment<X509Certificate>>
    extractCertificatesFromKeyInfo(KeyInfoType keyInfo) {
    // If the factory cannot be created, it is logged as fatal and an empty set is returned. That
    // result looks the same as key info without certificates.
    CertificateFactory certFactory = null;
    try {
      certFactory = CryptoProviderUtil.getCertificateFactoryInstance("X.509");
    } catch (CertificateException | NoSuchProviderException e) {
      LogHelper.fatal("Can't instantiate certificate factory.", e, LOGGER);
      return new HashSet<>();
    }

    return extractCertificatesFromKeyInfo(keyInfo, certFactory);
  }

  /**
   * Extracts the certificates from the given {@code keyInfo} object.
   *
   * @param keyInfo the key info object instance
   * @param certFactory the certificate factory
   *
   * @return the collection of all extracted certificates
   */

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Set<SignatureValidationDataAttachment<X509Certificate>> extractCertificatesFromKeyInfo(KeyInfoType keyInfo,
                                                                                                       CertificateFactory certFactory) {
    // Always returns a new mutable set. A null key info, a null factory or null content gives an
    // empty one.
    Set<SignatureValidationDataAttachment<X509Certificate>> values = new HashSet<>();

    if (keyInfo == null || certFactory == null) {
      return values;
    }

    List<Object> content = keyInfo.getContent();
    if (content == null) {
      return values;
    }

    for (Object c : content) {
      // Only X509Data entries are searched. Other key info children are skipped.
      X509DataType data = getInstanceOf(c, X509DataType.class, "X509Data");
      if (data == null) {
        continue;
      }
      for (Object o : data.getX509IssuerSerialOrX509SKIOrX509SubjectName()) {
        // Only X509Certificate children are used. Issuer serials, SKIs, subject names and CRLs
        // fail the name or type match.
        byte[] bytes = getInstanceOf(o, byte[].class, "X509Certificate");
        // Each parsed certificate is wrapped with fromKeyInfo true, so its
        // unsignedPropertiesPosition stays 0. The raw Set cast bridges the generic types.
        if (bytes == null) {
          continue;
        }
        // Certificate instance
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
          ((Set) values).add(new XAdESValidationData<>((X509Certificate) certFactory.generateCertificate(in), true));
        } catch (Exception e) {
          // An unparseable certificate is logged and skipped. The remaining ones are still
          // extracted.
          LOGGER.warn("Can't extract certificate.", e);
        }
      }
    }

    return values;
  }

  /**
   * Extracts the revocation values from the given {@code keyInfo} object.
   *
   * @param keyInfo the key info object instance
   * @return list of all extracted revocation values as X509CRL objects
   */
  public static List<X509CRL> getRevocationValuesFromKeyInfo(KeyInfoType keyInfo) {
    // If the factory cannot be created, the error is logged and an empty list is returned.
    CertificateFactory certFactory = null;
    try {
      certFactory = CryptoProviderUtil.getCertificateFactoryInstance("X.509");
    } catch (CertificateException | NoSuchProviderException e) {
      LOGGER.error("Can't instantiate certificate factory.", e);
      return new ArrayList<>();
    }
    return getRevocationValuesFromKeyInfo(keyInfo, certFactory);
  }


  /**
  * Extracts the revocation values from the given {@code keyInfo} object.
  *
  * @param keyInfo the key info object instance
  * @param certFactory the certificate factory
  *
  * @return the list of all extracted revocation values as X509CRL objects
  */
  public static List<X509CRL> getRevocationValuesFromKeyInfo(KeyInfoType keyInfo, CertificateFactory certFactory) {
    // Always a new list, in document order, with duplicates kept. A null key info or null content
    // gives an empty list.
    List<X509CRL> values = new ArrayList<>();
    if (keyInfo == null) {
      return values;
    }
    List<Object> content = keyInfo.getContent();
    if (content == null) {
      return values;
    }

    for (Object c : content) {
      X509DataType data = getInstanceOf(c, X509DataType.class, "X509Data");
      if (data == null) {
        continue;
      }
      for (Object o : data.getX509IssuerSerialOrX509SKIOrX509SubjectName()) {
        // Only X509CRL children are used. Certificate bytes are skipped by the name match.
        byte[] bytes = getInstanceOf(o, byte[].class, "X509CRL");
        if (bytes == null) {
          continue;
        }
        // CRL instance
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
          values.add((X509CRL) certFactory.generateCRL(in));
        } catch (Exception e) {
          // An unparseable CRL is logged and skipped without stopping the loop.
          LOGGER.warn("Can't extract revocation value.", e);
        }
      }
    }

    return values;
  }



  /**
   * Creates a {@link CertificateReference} instance for the given cert id.
   *
   * @param cert the certificate id
   * @param algorithmManager the algorithm manager
   *
   * @return the new certificate reference object or null if digest or issuer serial is missing
   */
  public static CertificateReference createCertificateReference(CertIDType cert, AlgorithmManager algorithmManager) {
    // cert must be non-null. A present CertDigest must carry a DigestMethod, since its algorithm
    // is read without a check.
    DigestAlgAndValueType digest = cert.getCertDigest();
    X509IssuerSerialType type = cert.getIssuerSerial();

    if (digest == null || type == null) {
      return null;
    }
    DigestAlgorithm digestAlgorithm = algorithmManager.getDigestAlgorithmByURL(digest.getDigestMethod().getAlgorithm());
    // Issuer name and serial come straight from IssuerSerial. The URI may be null.
    return new CertificateReferenceImpl(digestAlgorithm, digest.getDigestValue(), type.getX509IssuerName(),
                                        type.getX509SerialNumber(), cert.getURI());

  }

  /**
   * Creates a {@link CertificateReference} instance for the given cert id v2.
   *
   * @param cert the certificate id v2
   * @param algorithmManager the algorithm manager
   *
   * @return the new certificate reference object or null if the digest is missing
   */
  public static CertificateReference createCertificateReference(CertIDTypeV2 cert, AlgorithmManager algorithmManager) {
    // Only the digest is required here. Issuer name and serial are passed as null.
    DigestAlgAndValueType digest = cert.getCertDigest();

    if (digest == null) {
      return null;
    }
    DigestAlgorithm digestAlgorithm = algorithmManager.getDigestAlgorithmByURL(digest.getDigestMethod().getAlgorithm());
    return new CertificateReferenceImpl(digestAlgorithm, digest.getDigestValue(), null, null, cert.getURI());
  }

  /**
   * Creates a {@link CRLReference} instance for the given CRL ref.
   *
   * @param ref the CRL ref
   * @param algorithmManager the algorithm manager
   *
   * @return the new CRL reference object or null if digest or CRL identifier is missing
   */
  public static CRLReference createCRLReference(CRLRefType ref, AlgorithmManager algorithmManager) {
    DigestAlgAndValueType digest = ref.getDigestAlgAndValue();
    CRLIdentifierType type = ref.getCRLIdentifier();
    // The CRLIdentifier must be present, but none of its content is passed on. Only the digest is.
    if (digest == null || type == null) {
      return null;
    }
    DigestAlgorithm digestAlgorithm = algorithmManager.getDigestAlgorithmByURL(digest.getDigestMethod().getAlgorithm());
    return new CRLReferenceImpl(digestAlgorithm, digest.getDigestValue());
  }

  /**
   * Creates a {@link OCSPReference} instance for the given OCSP ref.
   *
   * @param ref the OCSP ref
   * @param algorithmManager the algorithm manager
   *
   * @return the new OCSPReference object or null if this combination of parameters are not allow to create
   *         one
   */
  public static OCSPReference createOCSPReference(OCSPRefType ref, AlgorithmManager algorithmManager) {
    DigestAlgAndValueType digest = ref.getDigestAlgAndValue();
    OCSPIdentifierType type = ref.getOCSPIdentifier();
    if (digest == null || type == null) {
      return null;
    }
    DigestAlgorithm digestAlgorithm = algorithmManager.getDigestAlgorithmByURL(digest.getDigestMethod().getAlgorithm());
    // Responder name and production date are each null when absent. The reference is still
    // created.
    return new OCSPReferenceImpl(digestAlgorithm, digest.getDigestValue(), getLdapName(type), getProductionDate(type));
  }

  /**
   * @param type an ocsp identifier type
   *
   * @return the ldap name (subject name) of the responder
   */
  private static X500Name getLdapName(OCSPIdentifierType type) {
    // Only a ByName responder ID yields a name. A ByKey responder gives null.
    X500Name ldapName = null;
    ResponderIDType responderID = type.getResponderID();
    if (responderID != null) {
      String name = responderID.getByName();
      if (name != null) {
        ldapName = new X500Name(name);
      }
    }
    return ldapName;
  }

  /**
   * @param type an ocsp identifier type
   *
   * @return the production date of the response if possible
   */
  private static Date getProductionDate(OCSPIdentifierType type) {
    Date productionDate = null;
    XMLGregorianCalendar producedAt = type.getProducedAt();
    if (producedAt != null) {
      // If the XML value has no timezone, the conversion uses the JVM's default timezone. That can
      // shift the resulting instant.
      productionDate = producedAt.toGregorianCalendar().getTime();
    }
    return productionDate;
  }
}
