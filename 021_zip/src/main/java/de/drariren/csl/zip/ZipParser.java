/*
 * Unpacks a ZIP container into temporary files, one per non-directory entry, and returns them as
 * ZippedDocument items inside one object to validate that carries the container's name. The
 * entry-count and inflated-size limits are checked while streaming, so a failing archive throws
 * CoreException partway, after earlier entries are already written. All ZippedDocuments share one
 * map from entry names to temp file names, which keeps growing as later entries are read.
 */
package de.drariren.csl.zip;

import de.drariren.csl.core.impl.BaseObjectToValidate;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.utils.AbstractDocumentParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Parser for ZIP data container and extracting all files from it.
 *
 */
public class ZipParser extends AbstractDocumentParser<ObjectToValidate<Signature>>
{

  /** Most entries an archive may hold. */
  private static final int MAX_ENTRIES = 10000;

  /** Most bytes all entries of an archive may inflate to together (1 GiB). */
  private static final long MAX_TOTAL_SIZE = 1L << 30;

  private TempDataManager tempDataManager;

  /**
   * ZIP parser, extracts the files into temporary files of the given manager.
   */
  public ZipParser(TempDataManager tempDataManager)
  {
    this.tempDataManager = tempDataManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectToValidate<Signature> loadDocument(SignedData sda) throws Exception
  {
    Document d = sda.getSignature();
    String documentName = d.getName();
    if (documentName != null)
    {
      String normalizedName = documentName.toLowerCase(Locale.ENGLISH);
      // A name without any dot passes, "Data.ZIP" passes after lowercasing, and "report.pdf" is
      // rejected; a null name skips the check.
      if (!normalizedName.endsWith(".zip") && normalizedName.contains("."))
      {
        throw new CoreException("Unsupported file extension");
      }
    }
    List<Document> files = new ArrayList<>();
    Map<String, String> fileMap = new HashMap<>();
    try (InputStream is = d.getInputStream())
    {
      File tmpFile = null;
      // Cp437 decodes entry names whose UTF-8 flag is not set.
      ZipInputStream zip = new ZipInputStream(is, Charset.forName("Cp437"));
      ZipEntry zipEntry = zip.getNextEntry();
      boolean isZip = false;
      int entries = 0;
      long totalSize = 0;
      while (zipEntry != null)
      {
        // Directory entries count toward the limit too, so 10000 directories plus one file fail.
        if (++entries > MAX_ENTRIES)
        {
          throw new CoreException("The zip archive holds more than " + MAX_ENTRIES + " entries");
        }
        if (zipEntry.isDirectory())
        {
          zipEntry = zip.getNextEntry();
          continue;
        }
        else
        {
          // Set only by a file entry; for non-ZIP input getNextEntry returns null at once and the
          // flag stays false.
          isZip = true;
        }
        String name = zipEntry.getName();
        tmpFile = tempDataManager.createTempFile("content", null);
        // A repeated entry name overwrites the earlier mapping in the shared map.
        fileMap.put(name, tmpFile.getName());
        try (OutputStream out = Files.newOutputStream(tmpFile.toPath()))
        {
          // Copies at most the remaining budget plus one byte, so an overflow shows up as a total
          // above the limit: with 10 bytes left, an entry of 11 or more bytes copies 11 and fails
          // the check below, while a 10-byte entry fits exactly.
          totalSize += IOUtils.copyLarge(zip, out, 0, MAX_TOTAL_SIZE + 1 - totalSize);
        }
        if (totalSize > MAX_TOTAL_SIZE)
        {
          throw new CoreException("The zip archive inflates to more than " + MAX_TOTAL_SIZE + " bytes");
        }

        // The stream moves on before the document is built; the document refers only to the
        // finished temp file.
        zipEntry = zip.getNextEntry();
        ZippedDocument zippedDocument = new ZippedDocument(tmpFile, name, fileMap);
        files.add(zippedDocument);
      }
      zip.closeEntry();
      zip.close();
      if (!isZip)
      {
        throw new CoreException("The data isn't a zip archive");
      }
    }
    if (files.isEmpty())
    {
      return null;
    }
    BaseObjectToValidate<Signature> res = new BaseObjectToValidate<>();
    res.setIncludedFilesToValidate(files);
    res.setName(documentName);
    return res;
  }
}
