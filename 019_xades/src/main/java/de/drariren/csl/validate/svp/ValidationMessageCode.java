/*
 * Report bean for one message: a message code plus its string parameters, which start as an empty
 * mutable list. It also implements the commons message interface, and SignalAggregateUtil.messages
 * keeps only entries of this class.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Report model: ValidationMessageCode.
 */
@Getter
@Setter
@ToString
public class ValidationMessageCode implements java.io.Serializable, de.drariren.csl.uom.validate.commons.ValidationMessageCode
{

  private String messageCode;

  private java.util.List<String> parameters = new java.util.ArrayList<>();

}
