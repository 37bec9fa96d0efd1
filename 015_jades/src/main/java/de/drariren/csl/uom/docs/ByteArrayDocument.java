/*
 * In-memory document: the bytes and id are fixed at construction, while name, content type and
 * reference resolver can be set later and are null until then.
 */
package de.drariren.csl.uom.docs;

import de.drariren.csl.uom.ChangeableDocument;
import de.drariren.csl.uom.ReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Document held in memory.
 */
public class ByteArrayDocument implements ChangeableDocument
{

  private final byte[] data;

  private final String id;

  private String name;

  private String contentType;

  private ReferenceResolver referenceResolver;

  public ByteArrayDocument(byte[] data)
  {
    // Without an id, getId returns null.
    this(data, null);
  }

  public ByteArrayDocument(byte[] data, String id)
  {
    // The array is kept as passed, not copied, so later changes to it show in every stream.
    this.data = data;
    this.id = id;
  }

  @Override
  public InputStream getInputStream()
  {
    // Each call gives a fresh stream from the first byte, so the content can be read any number of
    // times.
    return new ByteArrayInputStream(data);
  }

  @Override
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public String getContentType()
  {
    return contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public ReferenceResolver getReferenceResolver()
  {
    return referenceResolver;
  }

  @Override
  public void setReferenceResolver(ReferenceResolver referenceResolver)
  {
    this.referenceResolver = referenceResolver;
  }
}
