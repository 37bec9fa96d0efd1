package de.drariren.csl.uom;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document: content with a name, an id, a content type and a resolver for the references it makes.
 */
public interface Document
{

  InputStream getInputStream() throws IOException;

  String getName();

  String getContentType();

  String getId();

  ReferenceResolver getReferenceResolver();
}
