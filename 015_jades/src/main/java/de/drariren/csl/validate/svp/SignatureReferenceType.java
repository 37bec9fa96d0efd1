/*
 * Points at a signature by digest algorithm and digest value; countersignature lists are built
 * from it.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SignatureReferenceType.
 */
@Getter
@Setter
public class SignatureReferenceType implements java.io.Serializable
{

  private DigestAlgorithm digestMethod;

  private byte[] digestValue;

}
