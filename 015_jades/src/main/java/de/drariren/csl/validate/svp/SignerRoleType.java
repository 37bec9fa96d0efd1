/*
 * Signature attribute listing the signer's roles as RoleDetailsType entries in a list that starts
 * empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SignerRoleType.
 */
@Getter
@Setter
public class SignerRoleType extends AttributeBaseType
{

  private java.util.List<RoleDetailsType> roleDetails = new java.util.ArrayList<>();

}
