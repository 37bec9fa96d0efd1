/*
 * Report bean pairing a recomputed digest value with its order, given as a BigInteger.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RecomputedDigestValueType.
 */
@Getter
@Setter
public class RecomputedDigestValueType implements java.io.Serializable
{

  private java.math.BigInteger order;

  private byte[] value;

}
