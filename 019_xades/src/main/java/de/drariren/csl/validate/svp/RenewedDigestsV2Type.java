/*
 * Report bean for renewed digests with a canonicalization method string next to the digest
 * algorithm. Its recomputed values start as an empty list.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RenewedDigestsV2Type.
 */
@Getter
@Setter
public class RenewedDigestsV2Type extends AttributeBaseType
{

  private DigestAlgorithm digestMethod;

  private String canonicalizationMethod;

  private java.util.List<RecomputedDigestValueV2Type> recomputedDigestValue = new java.util.ArrayList<>();

}
