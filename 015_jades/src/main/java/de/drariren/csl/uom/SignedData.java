package de.drariren.csl.uom;

import java.util.List;

/**
 * A signature with its detached contents (in reference order) or their hash values.
 */
public interface SignedData
{

  Document getSignature();

  List<? extends Document> getContents();

  List<byte[]> getHashValues();
}
