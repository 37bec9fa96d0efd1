/*
 * Checks that ArchiveTimestampMessageDigestStream joins its providers' streams into one without
 * losing bytes. Delegates may return fewer bytes than asked, and an empty delegate may sit between
 * others. Closing the joined stream early also closes the delegate it is reading.
 */
package de.drariren.csl.xades.ats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.csl.uom.StreamProvider;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The concatenated stream of the archive time-stamp imprint loses no bytes when a delegate reads short.
 */
class ArchiveTimestampMessageDigestStreamTest
{

  private static StreamProvider shortReading(String s)
  {
    return () -> new FilterInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)))
    {

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        // Caps every bulk read at two bytes, so "abcde" arrives as ab, cd and e; a reader that
        // took a short read for the end would lose the rest.
        return super.read(b, off, Math.min(len, 2));
      }
    };
  }

  @Test
  void shortReadsKeepAllBytes() throws IOException
  {
    // The empty middle provider checks that passing a delegate with no bytes does not end the
    // whole stream.
    List<StreamProvider> delegates = Arrays.asList(shortReading("abcde"), shortReading(""), shortReading("fgh"));
    try (InputStream in = new ArchiveTimestampMessageDigestStream(delegates))
    {
      assertEquals("abcdefgh", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
  }

  @Test
  void closeBeforeTheEndClosesTheOpenDelegate() throws IOException
  {
    // A one-element array lets the anonymous stream set the flag, since a captured local must be
    // effectively final.
    boolean[] closed = new boolean[1];
    StreamProvider tracked = () -> new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }))
    {

      @Override
      public void close() throws IOException
      {
        closed[0] = true;
        super.close();
      }
    };
    try (InputStream in = new ArchiveTimestampMessageDigestStream(Arrays.asList(tracked)))
    {
      assertEquals(1, in.read());
    }
    assertTrue(closed[0]);
  }
}
