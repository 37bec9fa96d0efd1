/*
 * Small file helpers: a copy that overwrites its target, and a recursive delete handed to the
 * shared file utility.
 */
package de.dalrefen.ecard.client;

import de.dalrefen.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Utils
{
	private Utils()
	{
	}

	public static void copyFile(File source, File target) throws IOException
	{
		// REPLACE_EXISTING overwrites an existing target file instead of failing.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file or the folder with all it holds.
	 */
	public static boolean deleteRecursive(File file, boolean failWithException)
	{
		return FileUtil.delete(file, failWithException, Boolean.TRUE, null);
	}
}
