/*
 * Pairs a signature document with the list of documents it covers, plus hash values that are set
 * only after construction.
 */
package de.drariren.csl.uom.core.impl;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.SignedData;

import java.util.List;

/**
 * A signature with its detached contents.
 */
public class SimpleSignedData implements SignedData
{

  private final Document signature;

  private final List<Document> contents;

  /**
   * The only non-final field, which stays null until setHashValues is called.
   */
  private List<byte[]> hashValues;

  public SimpleSignedData(Document signature)
  {
    // Without contents the list is null, not empty.
    this(null, signature);
  }

  public SimpleSignedData(List<Document> contents, Document signature)
  {
    this.contents = contents;
    this.signature = signature;
  }

  @Override
  public Document getSignature()
  {
    return signature;
  }

  @Override
  public List<? extends Document> getContents()
  {
    // Returns the list passed to the constructor, not a copy.
    return contents;
  }

  @Override
  public List<byte[]> getHashValues()
  {
    return hashValues;
  }

  public void setHashValues(List<byte[]> hashValues)
  {
    this.hashValues = hashValues;
  }
}
