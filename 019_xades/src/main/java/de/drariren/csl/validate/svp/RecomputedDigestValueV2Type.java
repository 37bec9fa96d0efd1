/*
 * Report bean holding a new digest value of the signed data object next to the original reference
 * digest.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RecomputedDigestValueV2Type.
 */
@Getter
@Setter
public class RecomputedDigestValueV2Type implements java.io.Serializable
{

  private byte[] newSDODigestValue;

  private byte[] originalRefDigest;

}
