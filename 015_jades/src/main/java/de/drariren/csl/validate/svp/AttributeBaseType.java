/*
 * Base of every signature attribute in the report model; signed is a Boolean, so it is null until
 * set.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: AttributeBaseType.
 */
@Getter
@Setter
public class AttributeBaseType implements java.io.Serializable
{

  private Boolean signed;

}
