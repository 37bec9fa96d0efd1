/*
 * Wraps an already opened stream together with its id, name and content type, which are all fixed
 * at construction.
 */
package de.drariren.csl.uom.docs;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.ReferenceResolver;

import java.io.InputStream;

/**
 * Document whose content is a stream, to be read once; whoever reads it closes it.
 */
public class StreamDocument implements Document
{

  private final String id;

  private final String name;

  private final InputStream inputStream;

  private final String contentType;

  public StreamDocument(String id, String name, InputStream inputStream, String contentType)
  {
    this.id = id;
    this.name = name;
    this.inputStream = inputStream;
    this.contentType = contentType;
  }

  @Override
  public InputStream getInputStream()
  {
    // Each call returns the same stream object, so a second reader continues where the first one
    // stopped.
    return inputStream;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getContentType()
  {
    return contentType;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public ReferenceResolver getReferenceResolver()
  {
    // Always null, so this document resolves no references.
    return null;
  }
}
