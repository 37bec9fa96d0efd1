/*
 * Signature attribute holding a list of certificate identifiers; the list starts empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CertIDListType.
 */
@Getter
@Setter
public class CertIDListType extends AttributeBaseType
{

  private java.util.List<CertIDType> certID = new java.util.ArrayList<>();

}
