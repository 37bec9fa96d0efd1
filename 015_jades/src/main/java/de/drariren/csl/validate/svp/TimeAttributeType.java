/*
 * Signature attribute carrying one point in time, shared by the signing time and every time-stamp
 * element.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: TimeAttributeType.
 */
@Getter
@Setter
public class TimeAttributeType extends AttributeBaseType
{

  private java.util.Date time;

}
