package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;

/**
 * A file on the card named by its directory (DF) and the file itself (EF).
 */
public class FileEntry
{
	private final FileReference directory;

	private final FileReference file;

	public FileEntry(FileReference directory, FileReference file)
	{
		this.directory = directory;
		this.file = file;
	}

	public FileReference getDirectory()
	{
		return directory;
	}

	public FileReference getFile()
	{
		return file;
	}
}
