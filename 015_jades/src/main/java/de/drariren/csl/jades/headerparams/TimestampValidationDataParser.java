/*
 * Handles the unsigned "tstVD" parameter, which carries validation data for time-stamp tokens, as
 * one step in a chain of unsigned-parameter parsers. Certificates come from "xVals", and OCSP and
 * CRL values come from the "ocspVals" and "crlVals" lists inside "rVals"; decoding is delegated to
 * JAdESLongTermValidationDataUtil. When anything is found, a TimestampValidationData tagged with
 * the element's etsiU index is appended to the signature's list. Every entry after the first is
 * constructed with the previous last entry, so the order in which tstVD elements are parsed
 * matters.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.JAdESLongTermValidationDataUtil;
import de.drariren.csl.jades.util.TimestampValidationData;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampValidationDataParser extends UnsignedHeaderParameterParser {

  private static final Logger logger = LoggerFactory.getLogger(TimestampValidationDataParser.class);

  public TimestampValidationDataParser(ObjectFactory svpFactory) {
    super(svpFactory);
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature) {
    // Null means the element's parameter map is empty or absent; the method then returns without
    // consulting the rest of the chain.
    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    if (parameterMapEntry == null) {
      return;
    }
    String parameterName = parameterMapEntry.getKey();

    Object tstVdObj = parameterMapEntry.getValue();
    if ("tstVD".equals(parameterName)
        && tstVdObj instanceof Map) {
      Map<String, Object> tstVdMap = JsonWebSignatureHelper.parseJsonAsMap(tstVdObj);
      // OCSP and CRL stay null when "rVals" is missing; addToSignaturesTstVdList accepts null for
      // any of the three.
      Set<SignatureValidationDataAttachment<X509Certificate>> attachedCerts = null;
      List<SignatureValidationDataAttachment<OCSPResp>> attachedOcsps = null;
      List<SignatureValidationDataAttachment<CRL>> attachedCrls = null;

      // Never null: a missing "xVals" gives an empty set.
      attachedCerts = getCertAttachments(tstVdMap);
      // An "rVals" object without "ocspVals" or "crlVals" gives empty lists rather than null.
      if (tstVdMap.containsKey("rVals")) {
        Map<String, Object> rValsMap = JsonWebSignatureHelper.parseJsonAsMap(tstVdMap.get("rVals"));
        attachedOcsps = getOcspValueAttachments(rValsMap);
        attachedCrls = getCrlAttachments(rValsMap);
      }

      // The etsiU index ties this validation data to the element's position in the unsigned
      // header.
      addToSignaturesTstVdList(parameterElement.getEtsiUIndex(), jadesSignature, attachedCerts, attachedOcsps,
                               attachedCrls);
    } else if (nextParser != null) {
      nextParser.parseHeaderParameter(parameterElement, jadesSignature);
    } else {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  private Set<SignatureValidationDataAttachment<X509Certificate>> getCertAttachments(Map<String, Object> tstVdMap) {
    Set<SignatureValidationDataAttachment<X509Certificate>> attachedCerts = new HashSet<>();
    if (tstVdMap.containsKey("xVals")) {
      List<Object> certAttachmentsList = JsonWebSignatureHelper.parseJsonAsObjectList(tstVdMap.get("xVals"));
      attachedCerts = JAdESLongTermValidationDataUtil.parseCertificates(certAttachmentsList);
    }
    return attachedCerts;
  }

  private List<SignatureValidationDataAttachment<OCSPResp>> getOcspValueAttachments(Map<String, Object> rValsMap) {
    List<SignatureValidationDataAttachment<OCSPResp>> attachedOcsps = new ArrayList<>();
    if (rValsMap.containsKey("ocspVals")) {
      Object ocspValsListObj = rValsMap.get("ocspVals");
      // The value must be a JSON array; any other type is ignored and an empty list is returned.
      if (ocspValsListObj instanceof List) {
        List<Object> ocspValueAttachmentsList = JsonWebSignatureHelper.parseJsonAsObjectList(ocspValsListObj);
        attachedOcsps = JAdESLongTermValidationDataUtil.parseOcspRevocationValues(ocspValueAttachmentsList);
      }
    }
    return attachedOcsps;
  }

  private List<SignatureValidationDataAttachment<CRL>> getCrlAttachments(Map<String, Object> rValsMap) {
    List<SignatureValidationDataAttachment<CRL>> attachedCrls = new ArrayList<>();
    if (rValsMap.containsKey("crlVals")) {
      Object crlValsListObj = rValsMap.get("crlVals");
      if (crlValsListObj instanceof List) {
        List<Object> crlAttachmentsList = JsonWebSignatureHelper.parseJsonAsObjectList(crlValsListObj);
        attachedCrls = JAdESLongTermValidationDataUtil.parseCrlRevocationValues(crlAttachmentsList);
      }
    }
    return attachedCrls;
  }

  private void addToSignaturesTstVdList(int tstVDEtsiUIndex,
                                        JAdESSignature jadesSignature,
                                        Set<SignatureValidationDataAttachment<X509Certificate>> attachedCerts,
                                        List<SignatureValidationDataAttachment<OCSPResp>> attachedOcsps,
                                        List<SignatureValidationDataAttachment<CRL>> attachedCrls) {
    // only add an entry if any validation data was found
    if ((attachedCerts != null && !attachedCerts.isEmpty())
        || (attachedOcsps != null && !attachedOcsps.isEmpty())
        || (attachedCrls != null && !attachedCrls.isEmpty())) {
      List<TimestampValidationData> timestampValidationDataList = jadesSignature.getTimestampValidationDataList();
      TimestampValidationData newTimestampValidationData;
      // The first entry has no predecessor to build on, so it carries only this element's data.
      if (timestampValidationDataList.isEmpty()) {
        newTimestampValidationData = new TimestampValidationData(
            tstVDEtsiUIndex, attachedCerts, attachedOcsps, attachedCrls);
      } else {
        // build on the previously collected validation data
        TimestampValidationData lastTimestampValidationData = timestampValidationDataList.get(
            timestampValidationDataList.size() - 1);
        newTimestampValidationData = new TimestampValidationData(
            tstVDEtsiUIndex, lastTimestampValidationData, attachedCerts, attachedOcsps, attachedCrls);
      }

      // Appending at the end matters because the next tstVD element builds on the last entry of
      // this list. A tstVD with only empty data adds no entry, so list positions need not match
      // etsiU indexes; each entry keeps its own index.
      timestampValidationDataList.add(newTimestampValidationData);
    }
  }
}
