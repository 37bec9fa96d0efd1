/*
 * Signature attribute with the signer's address lines, country and locality; address starts as an
 * empty list and the others are null.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SignerLocationType.
 */
@Getter
@Setter
public class SignerLocationType extends AttributeBaseType
{

  private java.util.List<String> address = new java.util.ArrayList<>();

  private String countryName;

  private String localityName;

}
