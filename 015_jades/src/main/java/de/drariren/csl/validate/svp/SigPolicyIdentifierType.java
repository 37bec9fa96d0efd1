/*
 * Signature attribute naming the signature policy by its identifier string.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SigPolicyIdentifierType.
 */
@Getter
@Setter
public class SigPolicyIdentifierType extends AttributeBaseType
{

  private String sigPolicyId;

}
