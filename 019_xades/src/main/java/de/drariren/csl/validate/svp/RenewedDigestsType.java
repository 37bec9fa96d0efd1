/*
 * Report bean for renewed digests: one digest algorithm and a list of recomputed values, which
 * starts out empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RenewedDigestsType.
 */
@Getter
@Setter
public class RenewedDigestsType extends AttributeBaseType
{

  private DigestAlgorithm digestMethod;

  private java.util.List<RecomputedDigestValueType> recomputedDigestValue = new java.util.ArrayList<>();

}
