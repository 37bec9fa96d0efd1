/*
 * Presents a signature file and an optional detached content file as SignedData. Each file is
 * wrapped in a FileDocument that opens a new FileInputStream on every getInputStream call. The
 * caller therefore closes each stream, and a document can be read more than once. No hash values,
 * content type or reference resolver are offered.
 */
package de.drariren.csl.uom.core.impl;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.ReferenceResolver;
import de.drariren.csl.uom.SignedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Signature and optional detached content, both in files.
 */
public class SignedFileAccessor implements SignedData
{

  private final Document signature;

  private final List<Document> contents;

  public SignedFileAccessor(File sig, String sigName, File content, String contentName)
  {
    signature = new FileDocument(sig, sigName);
    // Without a content file getContents returns null instead of an empty list;
    // CAdESPlugin.parseDocument treats both alike.
    contents = content == null ? null : Collections.singletonList(new FileDocument(content, contentName));
  }

  @Override
  public Document getSignature()
  {
    return signature;
  }

  @Override
  public List<? extends Document> getContents()
  {
    return contents;
  }

  @Override
  public List<byte[]> getHashValues()
  {
    // The data are offered only as files, never as precomputed hash values.
    return null;
  }

  private static class FileDocument implements Document
  {

    private final File file;

    private final String name;

    FileDocument(File file, String name)
    {
      this.file = file;
      this.name = name;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
      return new FileInputStream(file);
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public String getContentType()
    {
      return null;
    }

    @Override
    public String getId()
    {
      // The given name doubles as the id.
      return name;
    }

    @Override
    public ReferenceResolver getReferenceResolver()
    {
      return null;
    }
  }
}
