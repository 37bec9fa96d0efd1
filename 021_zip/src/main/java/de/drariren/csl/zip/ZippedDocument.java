package de.drariren.csl.zip;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.impl.MappingFileReferenceResolver;

import jakarta.activation.FileTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Implementation of Document interface for ZIP files.
 *
 */
public class ZippedDocument implements Document
{

  private File extractedFile;
  private String name;
  private ReferenceResolver referenceResolver;
  private Map<String, String> fileMap;

  /**
   * Document extracted from a ZIP file into the given file, without a file name mapping.
   *
   * @param extractedFile
   * @param name
   */
  public ZippedDocument(File extractedFile, String name)
  {
    this(extractedFile, name, Collections.emptyMap());
  }

  /**
   * Document extracted from a ZIP file, with a map of original to extracted file names.
   *
   * @param extractedFile
   * @param name
   * @param fileMap
   */
  public ZippedDocument(File extractedFile, String name, Map<String, String> fileMap)
  {
    this.extractedFile = extractedFile;
    this.name = name;
    this.fileMap = fileMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(extractedFile);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getContentType()
  {
    return FileTypeMap.getDefaultFileTypeMap().getContentType(extractedFile);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReferenceResolver getReferenceResolver()
  {
    if (referenceResolver == null)
    {
      referenceResolver = new MappingFileReferenceResolver(extractedFile.getParentFile(), fileMap);
    }
    return referenceResolver;
  }

}
