/*
 * Reads long-term validation data from JSON-decoded JAdES structures: certificate entries
 * ("xVals", each with "x509Cert" holding a base64 "val") and revocation entries ("rVals" with
 * "ocspVals" and "crlVals" lists). The parse methods decode each entry independently, log and skip
 * the ones that fail, and return what succeeded. The matching add methods also append those
 * results to the collections held on a BaseSignature, creating and storing each collection on
 * first use. addAttachmentsFromTstVDContainer is the entry point for a whole container and runs
 * the certificate path before the revocation path.
 */
package de.drariren.csl.jades.util;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to add certificates, OCSP values and revocation lists to
 * the jades signature to support long term validation
 */
public class JAdESLongTermValidationDataUtil {

  private static final Logger LOG = LoggerFactory.getLogger(JAdESLongTermValidationDataUtil.class);

  /**
   * Shared decoder for the base64 "val" strings of certificates, OCSP responses and CRLs.
   */
  private static Base64Util base64Util = new Base64Util();

  /**
   * Converts BouncyCastle CRL holders into JCA X509CRL objects, so callers receive the standard
   * java.security.cert type.
   */
  private static final JcaX509CRLConverter jcaX509CRLConverter = new JcaX509CRLConverter();

  /**
   * Stays null if the X.509 factory could not be obtained; generateX509Certificate then returns
   * null and certificate entries are dropped instead of throwing.
   */
  private static CertificateFactory cf;
  static {
    try {
      cf = CertificateFactory.getInstance("X.509");
    }
    catch (CertificateException e) {
      LOG.error("Could not set up CertificateFactory", e);
    }
  }

  private JAdESLongTermValidationDataUtil()
  {}

  public static Set<SignatureValidationDataAttachment<X509Certificate>> addCertificates(BaseSignature signature, List<Object> xVals)
  {
    // When the signature has no set yet, a new one is created and stored on it, so this call and
    // later calls all add to the set the signature holds.
    Set<SignatureValidationDataAttachment<X509Certificate>> allAttachedCertificates = signature.getAttachedCertificates();
    if (allAttachedCertificates == null)
    {
      allAttachedCertificates = new HashSet<>();
      signature.setAttachedCertificates(allAttachedCertificates);
    }

    Set<SignatureValidationDataAttachment<X509Certificate>> newAttachedCertificates = parseCertificates(xVals);

    allAttachedCertificates.addAll(newAttachedCertificates);

    // Only the certificates parsed in this call are returned, not the signature's full set.
    return newAttachedCertificates;
  }

  public static Set<SignatureValidationDataAttachment<X509Certificate>> parseCertificates(List<Object> xVals)
  {
    Set<SignatureValidationDataAttachment<X509Certificate>> certificates = new HashSet<>();

    // Entries that are not maps, or that lack "x509Cert", are skipped without logging.
    for (Object xValObject : xVals)
    {
      if (xValObject instanceof Map)
      {
        @SuppressWarnings("unchecked")
        Map<String, Object> xVal = JsonWebSignatureHelper.parseJsonAsMap(xValObject);
        if (xVal instanceof Map && xVal.containsKey("x509Cert"))
        {
          Map<String, Object> x509Cert = JsonWebSignatureHelper.parseJsonAsMap(xVal.get("x509Cert"));

          Object certVal = x509Cert.get("val");
          // A missing "val" is logged and skipped, so one bad entry does not stop the remaining
          // ones.
          if (certVal == null)
          {
            LOG.debug("Could not decode attached certificate, no value present");
            continue;
          }
          try
          {
            byte[] decodedCertBytes = base64Util.decode(certVal.toString());
            X509Certificate certificate = generateX509Certificate(decodedCertBytes);
            if (certificate != null)
            {
              certificates.add(new SignatureValidationDataAttachmentImpl<>(certificate));
            }
          }
          catch (IOException | GeneralSecurityException e)
          {
            LOG.debug("Could not decode attached certificate", e);
          }
        }
      }
    }

    return certificates;
  }

  @SuppressWarnings("unchecked")
  public static List<SignatureValidationDataAttachment<?>> addRevocationValues(BaseSignature signature, Map<String, Object> rVals)
  {
    // Stays null when "ocspVals" is absent or not a list; getCombinedLists treats null the same as
    // an empty list.
    List<SignatureValidationDataAttachment<OCSPResp>> newAttachedOCSPValues = null;
    if (rVals.containsKey("ocspVals"))
    {
      Object ocspValsListObj = rVals.get("ocspVals");
      if (ocspValsListObj instanceof List)
      {
        newAttachedOCSPValues = addOcspRevocationValues(signature, JsonWebSignatureHelper.parseJsonAsObjectList(ocspValsListObj));
      }
    }

    List<SignatureValidationDataAttachment<CRL>> newAttachedCRLs = null;
    if (rVals.containsKey("crlVals"))
    {
      Object crlValsListObj = rVals.get("crlVals");
      if (crlValsListObj instanceof List)
      {
        newAttachedCRLs = addCrlRevocationValues(signature, JsonWebSignatureHelper.parseJsonAsObjectList(crlValsListObj));
      }
    }

    // "otherVals" is only reported with a warning; its content is never parsed or attached.
    if (rVals.containsKey("otherVals"))
    {
      LOG.warn("Ignoring '{}' list in '{}', not supported.", "otherVals", "rVals");
    }

    // The result lists the OCSP attachments first, then the CRLs, and holds only values added by
    // this call.
    return getCombinedLists(newAttachedOCSPValues, newAttachedCRLs);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static List<SignatureValidationDataAttachment<?>> getCombinedLists(List<SignatureValidationDataAttachment<OCSPResp>> newAttachedOCSPValues,
                                                                             List<SignatureValidationDataAttachment<CRL>> newAttachedCRLs)
  {
    List<SignatureValidationDataAttachment<?>> combined = new ArrayList<>();

    if (newAttachedOCSPValues != null && !newAttachedOCSPValues.isEmpty())
    {
      // The raw cast lets OCSP and CRL attachments share one wildcard-typed list.
      combined.addAll((List)newAttachedOCSPValues);
    }

    if (newAttachedCRLs != null && !newAttachedCRLs.isEmpty())
    {
      combined.addAll((List) newAttachedCRLs);
    }

    return combined;
  }

  public static List<SignatureValidationDataAttachment<OCSPResp>> addOcspRevocationValues(BaseSignature signature, List<Object> ocspVals)
  {
    // Created and stored lazily, like the certificate set, so repeated calls append to the same
    // list held by the signature.
    List<SignatureValidationDataAttachment<OCSPResp>> allAttachedOCSPValues = signature.getAttachedOCSPValues();
    if (allAttachedOCSPValues == null)
    {
      allAttachedOCSPValues = new ArrayList<>();
      signature.setAttachedOCSPValues(allAttachedOCSPValues);
    }

    List<SignatureValidationDataAttachment<OCSPResp>> newAttachedOCSPValues = parseOcspRevocationValues(ocspVals);

    if (!newAttachedOCSPValues.isEmpty())
    {
      allAttachedOCSPValues.addAll(newAttachedOCSPValues);
    }

    return newAttachedOCSPValues;
  }

  public static List<SignatureValidationDataAttachment<OCSPResp>> parseOcspRevocationValues(List<Object> ocspVals)
  {
    List<SignatureValidationDataAttachment<OCSPResp>> ocspValues = new ArrayList<>();

    for (Object ocspValObject : ocspVals)
    {
      try
      {
        // The broad catch below covers a missing "val", which throws NullPointerException on
        // toString, as well as invalid base64 and bytes that are not an OCSP response; each such
        // entry is skipped.
        Map<String, Object> ocspVal = JsonWebSignatureHelper.parseJsonAsMap(ocspValObject);

        String ocspB64ValStr = ocspVal.get("val").toString();
        byte[] ocspValBytes = base64Util.decode(ocspB64ValStr);
        OCSPResp ocspResp = new OCSPResp(ocspValBytes);
        SignatureValidationDataAttachmentImpl<OCSPResp> ocspAtt = new SignatureValidationDataAttachmentImpl<>(ocspResp);
        ocspValues.add(ocspAtt);
      }
      catch (Exception e)
      {
        LOG.debug("Could not decode attached OCSP value", e);
      }
    }

    return ocspValues;
  }

  public static List<SignatureValidationDataAttachment<CRL>> addCrlRevocationValues(BaseSignature signature, List<Object> crlVals)
  {
    List<SignatureValidationDataAttachment<CRL>> allAttachedCRLValues = signature.getAttachedCRLs();
    if (allAttachedCRLValues == null)
    {
      allAttachedCRLValues = new ArrayList<>();
      signature.setAttachedCRLs(allAttachedCRLValues);
    }

    List<SignatureValidationDataAttachment<CRL>> newAttachedCRLValues = parseCrlRevocationValues(crlVals);

    if (!newAttachedCRLValues.isEmpty())
    {
      allAttachedCRLValues.addAll(newAttachedCRLValues);
    }

    return newAttachedCRLValues;
  }

  public static List<SignatureValidationDataAttachment<CRL>> parseCrlRevocationValues(List<Object> crlVals)
  {
    List<SignatureValidationDataAttachment<CRL>> crlValues = new ArrayList<>();

    for (Object crlValObject : crlVals)
    {
      try
      {
        Map<String, Object> crlValMap = JsonWebSignatureHelper.parseJsonAsMap(crlValObject);

        // As with OCSP, a missing "val", invalid base64 or an invalid CRL encoding throws and is
        // caught below, so only that entry is lost.
        String crlValB64Str = crlValMap.get("val").toString();
        byte[] crlValBytes = base64Util.decode(crlValB64Str);
        // X509CRLHolder parses the DER bytes, and the converter turns the holder into a JCA
        // X509CRL.
        X509CRL crlVal = jcaX509CRLConverter.getCRL((new X509CRLHolder(crlValBytes)));
        SignatureValidationDataAttachmentImpl<CRL> crlAtt = new SignatureValidationDataAttachmentImpl<>(crlVal);
        crlValues.add(crlAtt);
      }
      catch (Exception e)
      {
        LOG.debug("Could not decode attached CRL value", e);
      }
    }

    return crlValues;
  }

  public static void addAttachmentsFromTstVDContainer(BaseSignature signature, Map<String, Object> tstVD)
  {
    // A null container adds nothing. The results of both add calls are discarded; the data ends up
    // only on the signature.
    if (tstVD != null && tstVD.containsKey("xVals"))
    {
      addCertificates(signature, JsonWebSignatureHelper.parseJsonAsObjectList(tstVD.get("xVals")));
    }

    if (tstVD != null && tstVD.containsKey("rVals"))
    {
      addRevocationValues(signature, JsonWebSignatureHelper.parseJsonAsMap(tstVD.get("rVals")));
    }
  }

  /**
   * Returns null when no factory is available; a CertificateException from malformed bytes
   * propagates as a GeneralSecurityException.
   */
  private static X509Certificate generateX509Certificate(byte[] encode) throws GeneralSecurityException, IOException
  {
    if (cf != null)
    {
      try (ByteArrayInputStream bais = new ByteArrayInputStream(encode))
      {
        return (X509Certificate)cf.generateCertificate(bais);
      }
    }
    return null;
  }
}
