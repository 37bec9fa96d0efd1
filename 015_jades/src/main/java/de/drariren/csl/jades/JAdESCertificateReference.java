/*
 * Reference to a certificate by digest algorithm and digest value that also keeps the name of the
 * header parameter it was read from and, where set, an algorithm name kept as plain text.
 */
package de.drariren.csl.jades;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.validation.CertificateReferenceImpl;

/**
 * Implement {@link de.drariren.csl.uom.validate.commons.CertificateReference}
 */
public class JAdESCertificateReference extends CertificateReferenceImpl
{

  /**
   * Set only by the constructor, with no setter.
   */
  private String headerParamSource;

  // Report message digest algorithm with optional field or null
  private String unknownAlgoName;

  /**
   * @return the unknownAlgoName
   */
  public String getUnknownAlgoName()
  {
    return unknownAlgoName;
  }

  public void setUnknownAlgoName(String unknownAlgoName)
  {
    this.unknownAlgoName = unknownAlgoName;
  }

  /**
   * The three further superclass arguments are all passed as null.
   */
  public JAdESCertificateReference(String headerParamSource, DigestAlgorithm digestAlgorithm, byte[] digestValue)
  {
    super(digestAlgorithm, digestValue, null, null, null);
    this.headerParamSource = headerParamSource;
  }

  /**
   * @return the headerParamSource
   */
  public String getHeaderParamSource()
  {
    return headerParamSource;
  }

}
