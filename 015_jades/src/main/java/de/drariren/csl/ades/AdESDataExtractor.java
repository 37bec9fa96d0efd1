/*
 * Extends the default data extraction by also copying the signature attributes from the AdES
 * signature to the validation result.
 */
package de.drariren.csl.ades;

import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.dataExtractor.DefaultContentSignatureDataExtractor;

/**
 * Copies the generic data and the signature attributes of an AdES signature.
 */
public class AdESDataExtractor extends DefaultContentSignatureDataExtractor<AdESSignature, SignatureValidationResult>
{

  @Override
  public void extractData(AdESSignature source, SignatureValidationResult destination)
  {
    // The generic data is copied first, then the AdES attributes.
    super.extractData(source, destination);
    extractAdESData(source, destination);
  }

  /**
   * Static, so it can be called without an extractor instance; the attributes object is passed on
   * as is, null included.
   */
  public static void extractAdESData(AdESSignature source, SignatureValidationResult destination)
  {
    destination.setSignatureAttributes(source.getSignatureAttributes());
  }
}
