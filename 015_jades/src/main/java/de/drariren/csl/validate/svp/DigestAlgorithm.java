/*
 * Report-model description of a digest algorithm. CertificateReferenceImpl resolves it through its
 * JCA name only, so jCAName must be set for a match.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: DigestAlgorithm.
 */
@Getter
@Setter
public class DigestAlgorithm implements java.io.Serializable
{

  private int digestSize;

  private String jCAName;

  private String name;

  private String oID;

  private String uRI;

}
