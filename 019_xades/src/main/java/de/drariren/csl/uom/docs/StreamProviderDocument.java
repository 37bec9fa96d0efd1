/*
 * Wraps a StreamProvider as a document whose reference resolver can be replaced after
 * construction. Each getInputStream call is handed straight to the provider, so whether repeated
 * reads yield fresh streams depends on that provider.
 */
package de.drariren.csl.uom.docs;

import de.drariren.csl.uom.ChangeableDocument;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.StreamProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Document whose content comes from a stream provider.
 */
public class StreamProviderDocument implements ChangeableDocument
{

  private final StreamProvider provider;

  private ReferenceResolver referenceResolver;

  public StreamProviderDocument(StreamProvider provider)
  {
    this.provider = provider;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    return provider.getInputStream();
  }

  /**
   * Name, content type and id are always null for this kind of document, so callers must cope with
   * unnamed documents.
   */
  @Override
  public String getName()
  {
    return null;
  }

  @Override
  public String getContentType()
  {
    return null;
  }

  @Override
  public String getId()
  {
    return null;
  }

  @Override
  public ReferenceResolver getReferenceResolver()
  {
    return referenceResolver;
  }

  /**
   * Nothing is set by the constructor, so getReferenceResolver returns null until this has been
   * called.
   */
  @Override
  public void setReferenceResolver(ReferenceResolver referenceResolver)
  {
    this.referenceResolver = referenceResolver;
  }
}
