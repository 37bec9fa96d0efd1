package de.drariren.csl.uom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves the URIs a signature refers to.
 */
public interface ReferenceResolver
{

  boolean canResolve(String uri);

  /**
   * @return the referenced data or null if not found
   */
  InputStream getReference(String uri) throws IOException;
}
