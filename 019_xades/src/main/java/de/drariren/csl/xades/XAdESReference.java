package de.drariren.csl.xades;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.core.impl.BaseSignedContentPart;
import de.drariren.csl.uom.Document;

import org.apache.xml.security.signature.Reference;

/**
 * Represents a content part of a signature.
 *
 */
public class XAdESReference extends BaseSignedContentPart {

  /**
   * Flag wether the return value of {@link #isReferencingPossibleIncludedData()}  is set.
   *
   * @see #isReferencingPossibleIncludedData()
   */
  private boolean   referencingPossibleIncludedData = true;
  private Reference reference;
  private Document  referencedContent;

  /**
   * Creates an instance of this class.
   *
   * @param contentPart the content part that is signed
   * @param digest the digest of the @{code contentPart}
   * @param digestMethod the digest method that was used to create {@code digest}
   * @param reference the reference
   */
  public XAdESReference(Document contentPart, byte[] digest, DigestAlgorithm digestMethod, Reference reference) {
    // referencedContent starts as the same Document handed to the base class. setReferencedContent
    // can later point it elsewhere.
    super(contentPart, digest, digestMethod);
    referencedContent = contentPart;
    this.reference = reference;
  }

  /**
   * @return the reference
   */
  public Reference getReference() {
    return reference;
  }

  /**
   * @param reference the reference to set
   */
  public void setReference(Reference reference) {
    this.reference = reference;
  }

  /**
   * Checks whether the referenced element is included within the SignedInfo element.
   *
   * @return {@code true} if the referenced data is included within the signed info
   */
  public boolean isReferencingPossibleIncludedData() {
    // This is true until setReferencingPossibleIncludedData(false) is called.
    return referencingPossibleIncludedData;
  }

  /**
   * @param referencingPossibleIncludedData true if the referenced data is included within the signed info
   */
  public void setReferencingPossibleIncludedData(boolean referencingPossibleIncludedData) {
    this.referencingPossibleIncludedData = referencingPossibleIncludedData;
  }

  /**
   * @return the referencedContent
   */
  public Document getReferencedContent() {
    return referencedContent;
  }

  /**
   * @param referencedContent the referencedContent to set
   */
  public void setReferencedContent(Document referencedContent) {
    this.referencedContent = referencedContent;
  }
}
