package de.drariren.csl.uom.jce;

import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * XML-Security signature algorithms that are registered by the plugins.
 */
public final class XMLSecSignatureAlgorithmSpi
{

  private XMLSecSignatureAlgorithmSpi()
  {
  }

  /**
   * RSASSA-PSS with SHA3-256 and MGF1.
   */
  public static class XML_SHA3_256withRSAandMGF1 extends SignatureBaseRSA.SignatureRSASHA3_256MGF1
  {

    public XML_SHA3_256withRSAandMGF1() throws XMLSignatureException
    {
      super();
    }
  }
}
