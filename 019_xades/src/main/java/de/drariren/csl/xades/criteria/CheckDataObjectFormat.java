/*
 * Checks that each DataObjectFormat in the signed properties points at a reference of the
 * signature and, where the referenced ds:Object is found, that its MIME type and encoding agree.
 * References are matched by Id among the SignedInfo references and, through manifest-typed
 * references, among the references of a matching ds:Manifest, recursively. Missing qualifying,
 * signed or data object properties fail only under the TS_103_171 baseline definition and pass
 * otherwise. Under that definition the formats must also cover all SignedInfo references but one.
 * Holders are examined in turn: the first failure writes the error and returns, and each passing
 * holder writes an OK result.
 */
package de.drariren.csl.xades.criteria;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.QualifyingPropertiesHolder;
import de.drariren.csl.xades.XAdESDefinition;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESUtil;
import de.drariren.csl.xades.XAdESValidationContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.etsi.uri._01903.v1_3.DataObjectFormatType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.etsi.uri._01903.v1_3.SignedDataObjectPropertiesType;
import org.etsi.uri._01903.v1_3.SignedPropertiesType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig.ManifestType;
import org.w3._2000._09.xmldsig.ObjectType;
import org.w3._2000._09.xmldsig.ReferenceType;

/**
 * Checks conformance to the XADES standard's definition of the DataObjectFormat found in the QualifyingProperties
 */
public class CheckDataObjectFormat
  extends AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

  private static final Logger LOGGER = LoggerFactory.getLogger(CheckDataObjectFormat.class);


  @SuppressWarnings("null")
  @Override
  public void verify(XAdESSignature pSignature,
                     XAdESSignatureValidationResult pResult,
                     XAdESValidationContext pContext)
  {
    LOGGER.debug("Verifying conformance of xades:DataObjectFormat-elements");
    List<QualifyingPropertiesHolder> qualifyingPropertiesHolder = pSignature.getRawQualifyingProperties();
    if (qualifyingPropertiesHolder == null || qualifyingPropertiesHolder.isEmpty())
    {
      // The flag is false for any definition other than TS_103_171, so the absence is reported as
      // OK there.
      setResult(pResult, pContext.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171, "xades_no_qualifying_properties");
      return;
    }
    for (QualifyingPropertiesHolder qph : qualifyingPropertiesHolder)
    {
      QualifyingPropertiesType qualifyingProperties = qph.getProperties();
      SignedPropertiesType signedProperties = qualifyingProperties.getSignedProperties();
      if (signedProperties == null)
      {
        setResult(pResult, pContext.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171, "xades_no_signed_properties");
        return;
      }
      SignedDataObjectPropertiesType signedDataObjectProperties = signedProperties.getSignedDataObjectProperties();
      if (signedDataObjectProperties == null)
      {
        setResult(pResult, pContext.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171, "xades_no_signed_data_object_properties");
        return;
      }
      List<DataObjectFormatType> dataFormats = signedDataObjectProperties.getDataObjectFormat();
      if (dataFormats == null)
      {
        setResult(pResult, pContext.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171, "xades_no_data_object_format");
        return;
      }
      // Only SignedInfo references are iterated here; manifest references are reached through
      // getMatchingReference.
      List<ReferenceType> references = pSignature.getRawSignedData().getSignedInfo().getReference();
      // Ids of matched references, collected per holder for the coverage count; being a set, a
      // reference matched by two formats counts once.
      Set<String> referenceIDsFound = new HashSet<>();
      // Check that each dataObjectFormat belongs to a reference
      for (DataObjectFormatType doft : dataFormats)
      {
        String doftMimeType = doft.getMimeType();
        String doftEncoding = doft.getEncoding();
        String ref = doft.getObjectReference();
        // ObjectReference is written as a same-document URI; dropping the hash makes it comparable
        // with plain Id values.
        if (ref.startsWith("#"))
        {
          ref = ref.substring(1);
        }
        boolean refFound = false;
        for (ReferenceType reference : references)
        {
          // The loop variable is replaced by the match, which for a manifest reference is the
          // nested reference, so its Id and URI are used below.
          reference = getMatchingReference(reference, ref, pSignature);
          if (reference == null)
          {
            continue;
          }
          String uri = reference.getURI();
          if (uri != null && uri.startsWith("#"))
          {
            uri = uri.substring(1);
          }
          referenceIDsFound.add(reference.getId());
          refFound = true;
          // A format with neither MIME type nor encoding has nothing to compare, so the first
          // matching reference settles it.
          if (doftEncoding == null && doftMimeType == null)
          {
            break;
          }
          // The ds:Object whose Id equals the reference URI; for a URI naming anything else none
          // is found and both content checks are skipped.
          ObjectType dsObject = getObject(pSignature, uri);
          if (dsObject != null)
          {
            String refMimeType = dsObject.getMimeType();
            String refEncoding = dsObject.getEncoding();
            // checkString passes when either side is null, so only two declared, differing values
            // fail, for example text/xml against application/xml.
            if (!checkString(doftMimeType, refMimeType))
            {
              setErrorResult(pResult, "xades_data_object_format_wrong_mime_type");
              return;
            }
            if (!checkString(doftEncoding, refEncoding))
            {
              setErrorResult(pResult, "xades_data_object_format_wrong_encoding");
              return;
            }
          }
          // Only the first matching reference is used for each format.
          break;
        }
        if (!refFound)
        {
          setErrorResult(pResult, "xades_data_object_format_no_reference");
          return;
        }
      }
      // For baseline signatures all references except one must be covered by a DataObjectFormat
      if (pContext.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171 && references.size() - 1 > referenceIDsFound.size())
      {
        // Example: four SignedInfo references with formats matching two of them gives 3 > 2 and
        // fails; matching three gives 3 > 3 and passes.
        setErrorResult(pResult, "xades_baseline_references_not_covered_by_dataobjectformat");
        return;
      }
      // Written per holder, so a later holder that fails replaces this OK result before returning.
      pResult.setDataFormatCheck(SVPFactory.createResultOk());
    }
  }


  /**
   * Returns the reference itself when its Id equals ref; otherwise, for a manifest-typed
   * reference, searches all ds:Object content for a Manifest whose Id equals the reference URI
   * without its hash and recurses into its references, returning the first match. Returns null
   * when nothing matches.
   */
  private ReferenceType getMatchingReference(ReferenceType reference, String ref, XAdESSignature pSignature)
  {
    String uri = reference.getURI();
    if (uri != null && uri.startsWith("#"))
    {
      uri = uri.substring(1);
    }
    String id = reference.getId();
    if (id != null && ref.equals(id))
    {
      return reference;
    }
    if (reference.getType() != null && reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Manifest"))
    {
      List<ObjectType> objects = pSignature.getRawSignedData().getObject();
      for (ObjectType ot : objects)
      {
        List<Object> content = ot.getContent();
        for (Object o : content)
        {
          // Content that getInstanceOf does not return as a Manifest comes back null and is
          // skipped.
          ManifestType manifest = XAdESUtil.getInstanceOf(o, ManifestType.class, "Manifest");
          if (manifest == null || manifest.getId() == null || !manifest.getId().equals(uri))
          {
            continue;
          }
          List<ReferenceType> manifestReferences = manifest.getReference();
          for (ReferenceType rt : manifestReferences)
          {
            rt = getMatchingReference(rt, ref, pSignature);
            if (rt != null)
            {
              return rt;
            }
          }
        }
      }
    }
    return null;
  }


  private ObjectType getObject(XAdESSignature pSignature, String uri)
  {
    // Linear scan: the first ds:Object whose Id equals uri wins, and objects without an Id are
    // skipped.
    for (ObjectType s : pSignature.getRawSignedData().getObject())
    {
      if (s.getId() == null || !s.getId().equals(uri))
      {
        continue;
      }
      return s;
    }
    return null;
  }


  /**
   * pError chooses between a failure carrying pStrMessage and an OK result; both land in the data
   * format slot.
   */
  private void setResult(XAdESSignatureValidationResult pResult, boolean pError, String pStrMessage)
  {
    if (pError)
    {
      setErrorResult(pResult, pStrMessage);
      return;
    }
    pResult.setDataFormatCheck(SVPFactory.createResultOk());

  }


  // the check is applicable to all xades signatures, so there is no check in isApplicable
  private void setErrorResult(XAdESSignatureValidationResult pResult, String pStrMessage)
  {
    // Every failure of this criterion is a total failure with a format failure and one message
    // code.
    pResult.setDataFormatCheck(SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                                 MinorResult.FORMAT_FAILURE,
                                                 pStrMessage));
  }


  /**
   * Example: ("text/xml", null) gives true, ("a", "a") true, ("a", "b") false.
   */
  private boolean checkString(String pString1, String pString2)
  {
    // if anything is null, we do not know and thus at least do not throw an error
    return pString1 == null || pString2 == null ? true : pString1.equals(pString2);
  }

}
