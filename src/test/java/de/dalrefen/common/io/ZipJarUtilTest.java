/*
 * Checks that a zip URL built from the ZipJarUtil constants opens the named entry of an archive,
 * and that a name absent from the archive gives FileNotFoundException.
 */
package de.dalrefen.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipJarUtilTest
{
	@Test
	void zipUrlOpensItsEntryAndAMissingEntryIsNotFound(@TempDir Path dir) throws Exception
	{
		Path zip = dir.resolve("a.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("x.txt"));
			out.write(new byte[] { 1, 2, 3 });
		}
		// the handler itself, so no URL stream handler factory is set for the whole JVM
		ZipJarUtil.ZipHandler handler = new ZipJarUtil.ZipHandler();
		// The URL is the zip protocol, the protocol separator, the archive's file URI and the
		// entry separator, with the entry name appended below.
		String archive = ZipJarUtil.PROTOCOL_ZIP + ZipJarUtil.PROTOCOL_SEPARATOR + zip.toUri() + ZipJarUtil.JARZIP_ENTRY_SEPARATOR;
		try (InputStream in = new URL(null, archive + "x.txt", handler).openStream())
		{
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		// y.txt was never written to the archive.
		assertThrows(FileNotFoundException.class, () -> new URL(null, archive + "y.txt", handler).openStream());
	}
}
