/*
 * Fills a JAdES validation result from a parsed signature in three steps: the generic
 * content-signature data, then the AdES data, then the message digest.
 */
package de.drariren.csl.jades;

import de.drariren.csl.ades.AdESDataExtractor;
import de.drariren.csl.validate.svp.JAdESSignatureValidationResult;
import de.drariren.csl.validation.dataExtractor.DefaultContentSignatureDataExtractor;

/**
 * Processes all extraction of JAdES information necessary for validation.
 */
public class JAdESDataExtractor
  extends DefaultContentSignatureDataExtractor<JAdESSignature, JAdESSignatureValidationResult>
{

  @Override
  public void extractData(JAdESSignature source, JAdESSignatureValidationResult destination)
  {
    super.extractData(source, destination);
    AdESDataExtractor.extractAdESData(source, destination);
    // Copies the SHA3-512 digest of the signing input set by JAdESParser, which stays unset there
    // when that algorithm is unavailable.
    destination.setMessageDigestValue(source.getMessageDigestValue());
  }
}
