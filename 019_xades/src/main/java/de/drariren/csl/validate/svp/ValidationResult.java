/*
 * Report bean for a single check: major result, minor result and a message list that starts empty.
 * SignalAggregateUtil reads these three values, and any getter returning this type is gathered
 * into a signature's total.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Report model: ValidationResult.
 */
@Getter
@Setter
@ToString
public class ValidationResult implements java.io.Serializable
{

  private de.drariren.csl.uom.validate.commons.MajorTotalResult major;

  private de.drariren.csl.uom.validate.commons.MinorResult minor;

  private java.util.List<ValidationMessageCode> messages = new java.util.ArrayList<>();

}
