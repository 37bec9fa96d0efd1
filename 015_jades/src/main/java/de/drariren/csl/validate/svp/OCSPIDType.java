/*
 * Identifies an OCSP response by its production time and by its responder, given as key bytes or
 * as a name.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: OCSPIDType.
 */
@Getter
@Setter
public class OCSPIDType implements java.io.Serializable
{

  private java.util.Date producedAt;

  private byte[] responderIDByKey;

  private String responderIDByName;

}
