/*
 * Checks the time order of a XAdES signature's timestamps. It takes the latest generation time
 * among the signature timestamps and the signed-data timestamps. Every SigAndRefs and RefsOnly
 * timestamp must then be strictly later than that time. The first one that is not later records a
 * format failure and ends the check. Otherwise an OK result is recorded. Each path stores exactly
 * one result through setResult.
 */
package de.drariren.csl.xades.criteria;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESTimestamp;
import de.drariren.csl.xades.XAdESValidationContext;

import java.util.Date;
import java.util.List;

public class CheckTimestampDates extends AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

  /**
   * Neither list of timestamps is changed; only the timestamp-order field of xadesResult is
   * written.
   */
  @Override
  public void verify(XAdESSignature xadesSig,
                     XAdESSignatureValidationResult xadesResult,
                     XAdESValidationContext context)
  {
    // Signature timestamps
    Date maxDate = null;
    List<? extends Timestamp> timestamps = xadesSig.getSignatureTimestamps();
    if (timestamps != null)
    {
      for (Timestamp ts : timestamps)
      {
        Date date = ts.getGenerationTime();
        // The first date always becomes maxDate, and an equal date does not replace it. For
        // example, times 10:00 and 10:05 leave maxDate at 10:05.
        if (maxDate == null || date.compareTo(maxDate) > 0)
        {
          maxDate = date;
        }
      }
    }

    // Signed data timestamps
    timestamps = xadesSig.getSignedDataTimestamps();
    if (timestamps != null)
    {
      for (Timestamp ts : timestamps)
      {
        Date date = ts.getGenerationTime();
        if (maxDate == null || date.compareTo(maxDate) > 0)
        {
          maxDate = date;
        }
      }
    }
    List<XAdESTimestamp> sigAndRefsTimestamps = xadesSig.getSigAndRefsTimestamps();
    List<XAdESTimestamp> refsOnlyTimestamps = xadesSig.getRefsOnlyTimestamps();
    // With no signature or signed-data timestamps, maxDate stays null, so nothing is compared and
    // the method falls through to the OK result.
    if (maxDate != null && (sigAndRefsTimestamps != null || refsOnlyTimestamps != null))
    {
      // These timestamps must be strictly later than the latest timestamp found above

      // SigAndRefsTimestamps
      if (sigAndRefsTimestamps != null)
      {
        for (WritableTimestamp<BaseSignature> to : sigAndRefsTimestamps)
        {
          Date date = to.getGenerationTime();
          // Using <= 0 makes an equal time fail too. With maxDate 10:05, a SigAndRefs timestamp at
          // 10:05 fails.
          if (date.compareTo(maxDate) <= 0)
          {
            setResult(xadesResult,
                      SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                        MinorResult.FORMAT_FAILURE,
                                        new String[]
                                        { "xades_sig_and_refs_ts_prior_to_signature_ts" }));
            // Returning here skips the RefsOnly list and keeps the final OK from overwriting the
            // failure.
            return;
          }
        }
      }
      // RefsOnlyTimestamps
      if (refsOnlyTimestamps != null)
      {
        for (WritableTimestamp<BaseSignature> to : refsOnlyTimestamps)
        {
          Date date = to.getGenerationTime();
          if (date.compareTo(maxDate) <= 0)
          {
            setResult(xadesResult,
                      SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                        MinorResult.FORMAT_FAILURE,
                                        new String[]
                                        { "xades_refs_only_ts_prior_to_signature_ts" }));
            return;
          }
        }
      }
    }

    // This is reached only when no later timestamp was at or before maxDate.
    setResult(xadesResult, SVPFactory.createResultOk());
  }

  /**
   * Every outcome of verify is routed through this method into the same result field.
   */
  private void setResult(XAdESSignatureValidationResult result, ValidationResult vr)
  {
    result.setXadesTimestampOrderCheck(vr);
  }

}
