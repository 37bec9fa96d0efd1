package de.drariren.csl.uom;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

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

  /**
   * @return the URIs this resolver knows, where it can list them (the entries of a container)
   */
  default Collection<String> getResolvableURIs()
  {
    return Collections.emptyList();
  }
}
