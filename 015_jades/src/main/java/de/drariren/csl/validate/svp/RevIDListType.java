/*
 * Signature attribute listing revocation identifiers in one list of Serializable entries that
 * starts empty.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: RevIDListType.
 */
@Getter
@Setter
public class RevIDListType extends AttributeBaseType
{

  private java.util.List<java.io.Serializable> cRLIDOrOCSPID = new java.util.ArrayList<>();

}
