/*
 * Signature attribute listing countersignatures, each referenced by digest algorithm and value
 * through SignatureReferenceType; the list starts empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CounterSignatureType.
 */
@Getter
@Setter
public class CounterSignatureType extends AttributeBaseType
{

  private java.util.List<SignatureReferenceType> counterSignature = new java.util.ArrayList<>();

}
