/*
 * Lists the commitment kinds a report can name for a signature.
 */
package de.drariren.csl.validate.svp;

/**
 * Report model: commitment types.
 */
public enum CommitmentType
{
  PROOF_OF_ORIGIN, PROOF_OF_RECEIPT, PROOF_OF_DELIVERY, PROOF_OF_SENDER, PROOF_OF_APPROVAL, PROOF_OF_CREATION
}
