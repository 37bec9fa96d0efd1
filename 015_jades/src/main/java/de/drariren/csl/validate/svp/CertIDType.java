/*
 * Identifies one certificate by digest algorithm and digest value plus encoded issuer and serial
 * bytes, each null until set.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: CertIDType.
 */
@Getter
@Setter
public class CertIDType implements java.io.Serializable
{

  private DigestAlgorithm digestMethod;

  private byte[] digestValue;

  private byte[] x509IssuerSerial;

}
