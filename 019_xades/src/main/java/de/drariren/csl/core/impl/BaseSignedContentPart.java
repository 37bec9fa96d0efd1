package de.drariren.csl.core.impl;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.uom.Document;

/**
 * A part of the signed content with the digest the signature gives for it.
 */
public class BaseSignedContentPart
{

  private final Document document;

  private final byte[] digest;

  private final DigestAlgorithm digestAlgorithm;

  private String contentName;

  private byte[] calculatedDigest;

  public BaseSignedContentPart(Document document, byte[] digest, DigestAlgorithm digestAlgorithm)
  {
    this.document = document;
    this.digest = digest;
    this.digestAlgorithm = digestAlgorithm;
  }

  public Document getDocument()
  {
    return document;
  }

  public byte[] getDigest()
  {
    return digest;
  }

  public DigestAlgorithm getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  public String getContentName()
  {
    return contentName;
  }

  public void setContentName(String contentName)
  {
    this.contentName = contentName;
  }

  /**
   * @return the digest computed over the content when only the hash value was given, else null
   */
  public byte[] getCalculatedDigest()
  {
    return calculatedDigest;
  }

  public void setCalculatedDigest(byte[] calculatedDigest)
  {
    this.calculatedDigest = calculatedDigest;
  }
}
