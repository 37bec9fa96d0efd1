/*
 * Identifies a CRL in the report by digest algorithm and digest value, both null until set.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CRLIDType.
 */
@Getter
@Setter
public class CRLIDType implements java.io.Serializable
{

  private DigestAlgorithm digestMethod;

  private byte[] digestValue;

}
