/*
 * Report bean for a signature result that also records the time-stamp's generation time.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: TimestampValidationResult.
 */
@Getter
@Setter
public class TimestampValidationResult extends SignatureValidationResult
{

  private java.util.Date generationTime;

}
