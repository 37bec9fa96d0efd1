/*
 * Rejects a signature checked against the TS_103_171 baseline definition when its unsigned
 * signature properties contain any of six elements: complete or attribute certificate refs,
 * complete or attribute revocation refs, SigAndRefsTimeStamp or RefsOnlyTimeStamp. isApplicable
 * gates on the format definition and records a not-validated result for every other definition.
 * verify walks the qualifying property holders in order, stops at the first holder holding a
 * listed element and reports each listed element found in that holder. Every outcome is written
 * through setResult into the baseline prohibited elements slot of the result.
 */
package de.drariren.csl.xades.criteria;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.QualifyingPropertiesHolder;
import de.drariren.csl.xades.XAdESDefinition;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESValidationContext;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.List;

import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedSignaturePropertiesType;

public class CheckBannedElements
  extends
  AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

  @Override
  public void verify(XAdESSignature pSignature,
                     XAdESSignatureValidationResult pResult,
                     XAdESValidationContext pContext)
  {
    List<QualifyingPropertiesHolder> qualifyingPropertiesHolder = pSignature.getRawQualifyingProperties();
    // Without qualifying properties there are no unsigned properties either, so the check passes.
    if (qualifyingPropertiesHolder == null || qualifyingPropertiesHolder.isEmpty())
    {
      setResult(pResult, SVPFactory.createResultOk());
      return;
    }
    for (QualifyingPropertiesHolder qph : qualifyingPropertiesHolder)
    {
      QualifyingPropertiesType qualifyingProperties = qph.getProperties();
      UnsignedPropertiesType unsignedProperties = qualifyingProperties.getUnsignedProperties();
      // A holder without unsigned property, unsigned signature property or element list has
      // nothing banned; the holders after it are still examined.
      if (unsignedProperties == null)
      {
        continue;
      }
      UnsignedSignaturePropertiesType unsignedSignatureProperties = unsignedProperties.getUnsignedSignatureProperties();
      if (unsignedSignatureProperties == null)
      {
        continue;
      }

      List<Object> refs = unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs();
      if (refs == null)
      {
        continue;
      }

      // Codes are collected per holder, so one failure can name several elements; a holder with
      // CompleteCertificateRefs and RefsOnlyTimeStamp yields both codes in one result.
      List<String> errorCodes = new ArrayList<>();
      for (Object ref : refs)
      {
        // Only JAXB-wrapped entries are inspected; entries of any other type are passed over
        // without a code.
        if (ref instanceof JAXBElement<?>)
        {
          JAXBElement<?> elem = (JAXBElement<?>)ref;
          String name = elem.getName().getLocalPart();
          // The local name is lowercased before matching, so case and namespace do not matter;
          // names not listed add no code.
          switch (name.toLowerCase())
          {
            case "completecertificaterefs":
              errorCodes.add("xades_baseline_contains_cert_refs");
              break;
            case "completerevocationrefs":
              errorCodes.add("xades_baseline_contains_revocation_refs");
              break;
            case "attributecertificaterefs":
              errorCodes.add("xades_baseline_contains_attr_cert_refs");
              break;
            case "attributerevocationrefs":
              errorCodes.add("xades_baseline_contains_attr_revocation_refs");
              break;
            case "sigandrefstimestamp":
              errorCodes.add("xades_baseline_contains_sig_refs_ts");
              break;
            case "refsonlytimestamp":
              errorCodes.add("xades_baseline_contains_refs_only_ts");
              break;
          }
        }
      }

      // The first holder with a banned element ends the scan, and later holders are not examined.
      if (!errorCodes.isEmpty())
      {
        setResult(pResult, SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                             MinorResult.FORMAT_FAILURE,
                                             errorCodes));
        return;
      }
    }
    // Reached only when no holder contained a listed element.
    setResult(pResult, SVPFactory.createResultOk());
  }


  @Override
  public boolean isApplicable(XAdESSignature pSignature,
                              XAdESSignatureValidationResult pResult,
                              XAdESValidationContext pContext)
  {
    // Other format definitions are outside this rule; the slot gets a not-validated result and
    // false is returned.
    if (pContext.getFormatDefinitionToCheck() != XAdESDefinition.TS_103_171)
    {
      setResult(pResult, SVPFactory.create(MajorTotalResult.NOT_VALIDATED, "not_validated_because_of_policy"));
      return false;
    }
    return true;
  }


  protected void setResult(XAdESSignatureValidationResult pResult, ValidationResult pVr)
  {
    // Single place where this criterion stores its outcome.
    pResult.setBaselineProhibitedElementsCheck(pVr);

  }

}
