/*
 * Signature attribute giving one CommitmentType for the signature; it is null when none is set.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CommitmentTypeIndicationType.
 */
@Getter
@Setter
public class CommitmentTypeIndicationType extends AttributeBaseType
{

  private CommitmentType commitment;

}
