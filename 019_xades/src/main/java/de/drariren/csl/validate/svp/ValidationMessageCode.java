package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: ValidationMessageCode.
 */
@Getter
@Setter
public class ValidationMessageCode implements java.io.Serializable, de.drariren.csl.uom.validate.commons.ValidationMessageCode
{

  private String messageCode;

  private java.util.List<String> parameters = new java.util.ArrayList<>();

}
