/*
 * Signature attribute carrying encoded revocation data as byte arrays in a list that starts empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RevocationValuesType.
 */
@Getter
@Setter
public class RevocationValuesType extends AttributeBaseType
{

  private java.util.List<byte[]> revocationValue = new java.util.ArrayList<>();

}
