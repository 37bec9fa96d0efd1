/*
 * Pairs a date with a DateType saying whether it is a claimed signing time or a time-stamp
 * generation time.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: TypedDate.
 */
@Getter
@Setter
public class TypedDate implements java.io.Serializable
{

  private java.util.Date date;

  private de.drariren.csl.uom.validate.DateType type;

}
