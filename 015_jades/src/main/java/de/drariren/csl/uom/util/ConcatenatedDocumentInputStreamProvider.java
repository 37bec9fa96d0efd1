/*
 * Joins the contents of a list of documents into one stream that yields each document's bytes in
 * list order, so several documents can be read or digested as one.
 */
package de.drariren.csl.uom.util;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.StreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the concatenation of the contents of the documents.
 */
public class ConcatenatedDocumentInputStreamProvider implements StreamProvider
{

  private final List<? extends Document> documents;

  public ConcatenatedDocumentInputStreamProvider(List<? extends Document> documents)
  {
    this.documents = documents;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    // Every document's stream is opened here, before any byte is read.
    List<InputStream> streams = new ArrayList<>();
    for (Document d : documents)
    {
      streams.add(d.getInputStream());
    }
    // An empty list gives a stream that reports end of data at once.
    return new SequenceInputStream(Collections.enumeration(streams));
  }
}
