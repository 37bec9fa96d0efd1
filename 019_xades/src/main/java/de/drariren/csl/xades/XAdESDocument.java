package de.drariren.csl.xades;

import de.drariren.csl.core.impl.BaseObjectToValidate;

import org.w3c.dom.Document;

/**
 * A parsed XML document with its XAdES signatures.
 */
public class XAdESDocument extends BaseObjectToValidate<XAdESSignature> {

  private Document document;

  public Document getDocument() {
    return document;
  }

  public void setDocument(Document document) {
    this.document = document;
  }
}
