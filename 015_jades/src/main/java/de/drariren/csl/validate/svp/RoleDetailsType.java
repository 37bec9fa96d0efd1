/*
 * One signer role as text, with an endorsement string beside it.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RoleDetailsType.
 */
@Getter
@Setter
public class RoleDetailsType implements java.io.Serializable
{

  private String role;

  private String endorsement;

}
