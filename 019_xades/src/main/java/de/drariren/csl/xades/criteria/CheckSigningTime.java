/*
 * Requires a signing time on XAdES signatures checked against TS_103_171 or EN_319_132_1.
 * isApplicable records a not-validated result for any other format definition. verify repeats the
 * same definition test and, when it passes, records OK if the signature has a signing time and a
 * format failure otherwise.
 */
package de.drariren.csl.xades.criteria;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.XAdESDefinition;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESValidationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSigningTime
  extends AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

  private static final Logger LOGGER = LoggerFactory.getLogger(CheckSigningTime.class);


  @Override
  public void verify(XAdESSignature pSignature,
                     XAdESSignatureValidationResult pResult,
                     XAdESValidationContext pContext)
  {
    LOGGER.debug("Verifying conformance of xades:SigningTime-element");

    // For any other definition verify returns without writing the signing time check.
    if (pContext.getFormatDefinitionToCheck() != XAdESDefinition.TS_103_171
        && pContext.getFormatDefinitionToCheck() != XAdESDefinition.EN_319_132_1)
    {
      return;
    }

    ValidationResult r = null;

    // Only presence is checked; the time value itself is not compared with anything here.
    if (pSignature.getSigningTime() == null)
    {
      r = SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                            MinorResult.FORMAT_FAILURE,
                            "xades_no_signing_time");
    }
    else
    {
      r = SVPFactory.createResultOk();
    }
    pResult.setSigningTimeCheck(r);
  }


  @Override
  public boolean isApplicable(XAdESSignature pSignature,
                              XAdESSignatureValidationResult pResult,
                              XAdESValidationContext pContext)
  {
    if (pContext.getFormatDefinitionToCheck() != XAdESDefinition.TS_103_171
        && pContext.getFormatDefinitionToCheck() != XAdESDefinition.EN_319_132_1)
    {
      // The signing time slot gets a not-validated result rather than none when the definition is
      // out of scope.
      pResult.setSigningTimeCheck(SVPFactory.create(MajorTotalResult.NOT_VALIDATED,
                                                    "not_validated_because_of_policy"));
      return false;
    }
    return true;
  }

}
