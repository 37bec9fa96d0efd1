package de.drariren.csl.utils;

import de.drariren.csl.uom.SignedData;

/**
 * Parser of a document format.
 */
public abstract class AbstractDocumentParser<D>
{

  public abstract D loadDocument(SignedData signedData) throws Exception;
}
