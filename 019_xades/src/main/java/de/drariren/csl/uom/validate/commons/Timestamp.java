package de.drariren.csl.uom.validate.commons;

import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;

import java.util.Date;
import java.util.List;

/**
 * A time-stamp token over some content.
 */
public interface Timestamp extends Signature
{

  Date getGenerationTime();

  /**
   * @return criteria special to this kind of time-stamp
   */
  List<ValidationCriterion<? super Timestamp, ? super TimestampValidationResult, ? super SignatureValidationContext>> getCustomPlugins();
}
