/*
 * Resolves reference URIs to files in one directory. Each name is looked up in a map from
 * reference names to stored file names, and the map's keys are the URIs it reports.
 */
package de.drariren.csl.uom.impl;

import de.drariren.csl.uom.ReferenceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Resolves relative URIs to files of a directory, through a map of original to stored file names.
 */
public class MappingFileReferenceResolver implements ReferenceResolver
{

  private final File dir;

  private final Map<String, String> fileMap;

  public MappingFileReferenceResolver(File dir, Map<String, String> fileMap)
  {
    this.dir = dir;
    this.fileMap = fileMap;
  }

  private File find(String uri)
  {
    // Same-document references starting with # and null or empty URIs never map to a file.
    if (uri == null || uri.isEmpty() || uri.startsWith("#"))
    {
      return null;
    }
    String name = uri.startsWith("./") ? uri.substring(2) : uri;
    String mapped = fileMap.get(name);
    if (mapped == null)
    {
      // Falls back to the percent-decoded name. For example, "./a%20b.xml" becomes "a%20b.xml",
      // misses, and is then looked up as "a b.xml".
      mapped = fileMap.get(java.net.URLDecoder.decode(name, java.nio.charset.StandardCharsets.UTF_8));
    }
    if (mapped == null)
    {
      return null;
    }
    File f = new File(dir, mapped);
    // A mapping to a missing file or to a directory counts as unresolvable.
    return f.isFile() ? f : null;
  }

  @Override
  public boolean canResolve(String uri)
  {
    return find(uri) != null;
  }

  @Override
  public InputStream getReference(String uri) throws IOException
  {
    File f = find(uri);
    // Unresolvable URIs give null, not an exception; the caller closes the returned stream.
    return f == null ? null : new FileInputStream(f);
  }

  @Override
  public Collection<String> getResolvableURIs()
  {
    return fileMap.keySet();
  }
}
