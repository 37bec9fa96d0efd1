package de.drariren.csl.uom.validate.commons;

/**
 * Code of a validation message.
 */
public interface ValidationMessageCode
{

  String getMessageCode();
}
