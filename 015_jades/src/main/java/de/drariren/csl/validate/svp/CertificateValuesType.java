/*
 * Signature attribute carrying certificates as raw byte arrays in a list that starts empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CertificateValuesType.
 */
@Getter
@Setter
public class CertificateValuesType extends AttributeBaseType
{

  private java.util.List<byte[]> certificateValue = new java.util.ArrayList<>();

}
