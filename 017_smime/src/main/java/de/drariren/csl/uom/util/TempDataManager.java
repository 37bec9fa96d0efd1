package de.drariren.csl.uom.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates temporary files and deletes them on close.
 */
public class TempDataManager implements Closeable
{

  private final File dir;

  private final List<File> files = new ArrayList<>();

  public TempDataManager() throws IOException
  {
    dir = Files.createTempDirectory("csl").toFile();
  }

  public synchronized File createTempFile(String prefix, String suffix) throws IOException
  {
    // File.createTempFile needs a prefix of three characters at least
    File f = File.createTempFile("csl" + (prefix == null ? "" : prefix), suffix, dir);
    files.add(f);
    return f;
  }

  @Override
  public synchronized void close()
  {
    for (File f : files)
    {
      f.delete();
    }
    files.clear();
    dir.delete();
  }
}
