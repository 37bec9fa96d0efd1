/*
 * Tests the library search tool. main runs with directory, recursive and pattern options over a
 * temporary tree of fake library files, and its standard output is captured and searched. search
 * is called with wrong options, and the text of its result is checked for the usage errors.
 */
package de.dalrefen.common.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibUtilTest
{
	/**
	 * Builds a tree in which ".*jsb.*" should pick libjsb.so (3 bytes) at the top and
	 * libjsbtool.so (7 bytes) in sub. libother.so does not match, and jsb.txt matches the pattern
	 * but is expected to be left out. The byte counts come back as the sizes printed in the
	 * report.
	 */
	static Path fakeLibraries(Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("libjsb.so"), new byte[3]);
		Files.write(dir.resolve("libother.so"), new byte[1]);
		Files.write(dir.resolve("jsb.txt"), new byte[1]);
		Files.write(dir.resolve("sub").resolve("libjsbtool.so"), new byte[7]);
		return dir;
	}

	@Test
	void mainReportsMatchingLibrariesPerDirectory(@TempDir Path dir) throws Exception
	{
		fakeLibraries(dir);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Swaps System.out for a buffer so that the report can be read. The finally restores it
		// even if main throws; without that, later output would land in this buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			LibUtil.main(new String[] { "-d", dir.toString(), "-r", "-p", ".*jsb.*" });
		}
		finally
		{
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text.contains("Java Library Path:"), text);
		// the two here and the built jsb in target/native, the tests' library path
		assertTrue(text.contains("Count of matching libraries: 3"), text);
		assertTrue(text.contains(dir + File.separator + "sub"), text);
		// Expected report line: the file name, a tab, " -  ", then the size, here the 3 bytes
		// written by fakeLibraries.
		assertTrue(text.contains("libjsb.so\t -  3"), text);
		assertTrue(text.contains("libjsbtool.so\t -  7"), text);
		assertFalse(text.contains("libother.so"), text);
		assertFalse(text.contains("jsb.txt"), text);
	}

	@Test
	void wrongOptionsGiveUsageErrors(@TempDir Path dir)
	{
		// The three cases are -r without -d, -p followed by another option in place of a pattern,
		// and -d naming a directory that was never created.
		assertTrue(LibUtil.search(new String[] { "-r" }).toString().contains(LibUtil.USAGE_ERROR_RECURSIVE_OPTION_NO_DIRECTORIES));
		assertTrue(LibUtil.search(new String[] { "-p", "-d" }).toString().contains("Usage Error"));
		assertTrue(LibUtil.search(new String[] { "-d", dir.resolve("missing").toString() }).toString().contains("does not exist"));
	}

	@Test
	void invalidPatternGivesUsageError()
	{
		// "jsb[" opens a character class that is never closed, so it cannot compile as a regular
		// expression.
		assertTrue(LibUtil.search(new String[] { "-p", "jsb[" }).toString().contains(LibUtil.USAGE_ERROR_PATTERN_OPTION_INVALID_PATTERN));
	}
}
