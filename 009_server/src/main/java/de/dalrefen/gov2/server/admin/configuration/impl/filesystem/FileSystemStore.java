/*
 * Keeps versioned XML configuration documents in one directory, writing each version as a pair of
 * files: a document file and a properties file of version details, both named from the component
 * key, the formatted version time and the masked configuration name. Queries list the directory
 * for the info files only, turn each name back into key, version and name, and then read the
 * matching properties. Writing goes through getWriter, which remembers the key and entry in
 * fields, and close(), which uses those fields to write the info file and fire the stored event. A
 * version only becomes visible to queries once close() has run. The directory is fixed once per
 * class load.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.filesystem;

import de.dalrefen.gov2.server.ApplicationServerTools;
import de.dalrefen.gov2.server.AttributeNameTransformer;
import de.dalrefen.gov2.server.CloseableWriter;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.LocalConfigurationEvent;
import de.dalrefen.gov2.server.admin.configuration.impl.AbstractConfigurationStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Each instance holds the state of at most one pending write at a time, so a writer from getWriter
 * must be closed before the next one is requested, otherwise close() records the later entry only.
 */
public final class FileSystemStore extends AbstractConfigurationStore implements ConfigurationStore, Closeable {

	private static final Log LOG = LogFactory.getLog(FileSystemStore.class);

	/**
	 * Every stored version is a pair of files that share a base name and differ only in these two
	 * extensions.
	 */
	private static final String XML_EXTENSION = ".xml";
	private static final String INFO_EXTENSION = ".info";

	/**
	 * Length of a version string formatted with "yyyyMMdd_HHmmss_SSSS".
	 */
	private static final int VERSION_LENGTH = 20;

	/**
	 * Set by getWriter and read by close(); they stay null until the first getWriter call.
	 */
	private ComponentKey aComponentKey;
	private VersionInformationEntry aVersionInformationEntry;
	private CloseableWriter aConfigurationWriter;

	/**
	 * The directory where the configuration files are stored. Falls back to the
	 * working directory if no configuration path is known.
	 */
	static final File CONFIG_DIR;

	static {
		// An explicit configDir system property is used as given, with no prefix stripping.
		String tmpFileName = System.getProperty("configDir");
		if (tmpFileName == null) {
			tmpFileName = ApplicationServerTools.getDefaultConfigPath();

			// remove the file: prefix
			if (tmpFileName != null && !"file:///null/".equals(tmpFileName)) {
				tmpFileName = tmpFileName.substring(tmpFileName.indexOf("file:") + "file:".length());
			}
		}

		// A missing default path, or one equal to that placeholder literal, falls back to the
		// process working directory.
		if (tmpFileName == null || "file:///null/".equals(tmpFileName)) {
			tmpFileName = System.getProperty("user.dir");
		}

		CONFIG_DIR = new File(tmpFileName);
	}
	
	/**
	 * Holds the three parts of a stored file name and derives both file paths from them, so parsed
	 * names and names built from entries use one scheme.
	 */
	static class ComposedFileName {

		private final ComponentKey bComponentKey;
		private final String aVersion;
		private String aConfigName;
		private String aMaskedConfigName;

		/**
		 * The two constructors differ only in parameter order: this one takes the plain
		 * configuration name, the other the masked one, and the missing form is computed lazily on
		 * first use.
		 */
		ComposedFileName(final ComponentKey  inpComponentKey, final String inpVersion, final String inpConfigName) {
			bComponentKey = inpComponentKey;
			aConfigName = inpConfigName;
			aVersion = inpVersion;
		}

		ComposedFileName(final String inpMaskedConfigName, final ComponentKey  inpComponentKey, final String inpVersion) {
			bComponentKey = inpComponentKey;
			aMaskedConfigName = inpMaskedConfigName;
			aVersion = inpVersion;
		}

		public ComponentKey getComponentKey() {
			return bComponentKey;
		}

		public String getVersion() {
			return aVersion;
		}

		public String getConfigName() {
			if (aConfigName == null) {
				aConfigName = AttributeNameTransformer.unMask(aMaskedConfigName);
			}

			return aConfigName;
		}

		public String getMaskedConfigName() {
			if (aMaskedConfigName == null) {
				aMaskedConfigName = AttributeNameTransformer.mask(aConfigName);
			}

			return aMaskedConfigName;
		}

		public File getDocumentFile() {
			// Builds key_version_maskedName plus the extension, the same layout that getFileName
			// produces from an entry, so a parsed name leads back to the exact files written.
			return new File(CONFIG_DIR, bComponentKey.name() + "_" + aVersion + "_" + getMaskedConfigName() + XML_EXTENSION);
		}

		public File getInfoFile() {
			return new File(CONFIG_DIR, bComponentKey.name() + "_" + aVersion + "_" + getMaskedConfigName() + INFO_EXTENSION);
		}
	}

	/**
	 * Factory method.
	 *
	 * @return the newly constructed file system store
	 */
	public static FileSystemStore createFileSystemStore() {
		return new FileSystemStore();
	}

	private FileSystemStore() {
	}

	/**
	 * @see ConfigurationStore#getConfigHistory(de.dalrefen.gov2.server.admin.configuration.ComponentKey)
	 */
	@Override
	public SortedSet<VersionInformationEntry> getConfigHistory(final ComponentKey inpComponentKey)
			throws ConfigurationStoreException {

		// A TreeSet with no comparator orders entries by their own natural ordering and drops any
		// that compare equal.
		final SortedSet<VersionInformationEntry> retConfigHistory = new TreeSet<VersionInformationEntry>();

		for (final ComposedFileName tmpComposedFileName : getComposedFileNames(inpComponentKey)) {

			final File tmpFile = tmpComposedFileName.getInfoFile();
			final VersionInformationEntry tmpLoadVersionInformationEntry = loadVersionInformationEntry(inpComponentKey, tmpFile);
			
			// Every returned entry has its change list replaced by an empty string, so the full
			// change list is only present on entries read through the single-version lookups.
			tmpLoadVersionInformationEntry.setChangeList("");
			
			retConfigHistory.add(tmpLoadVersionInformationEntry);
		}

		return retConfigHistory;
	}
	
	/**
	 * Orders names newest first by comparing the version strings in reverse; the format is fixed
	 * width and zero padded, so string order matches time order.
	 */
	static class FilenameComparator implements Comparator<ComposedFileName>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final ComposedFileName inpFileName1, final ComposedFileName inpFileName2) {
			final String tmpDateString1 = inpFileName1.getVersion();
			final String tmpDateString2 = inpFileName2.getVersion();
			return tmpDateString2.compareTo(tmpDateString1);
		}
		
	}

	/**
	 * @see ConfigurationStore#getConfigHistory(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      int, int)
	 */
	@Override
	public SortedSet<VersionInformationEntry> getConfigHistory(
			final ComponentKey inpComponentKey, final int inpOffset, final int inpAmount)
			throws ConfigurationStoreException {

		// The list is copied into an ArrayList so it can be sorted and accessed by index.
		final ArrayList<ComposedFileName> tmpComposedFileNames = new ArrayList<ComposedFileName>(getComposedFileNames(inpComponentKey));
		Collections.sort(tmpComposedFileNames, new FilenameComparator());

		final SortedSet<VersionInformationEntry> retConfigHistory = new TreeSet<VersionInformationEntry>();
		
		// Takes the window [offset, offset + amount) of the newest-first list; with five versions,
		// offset 2 and amount 2 read the third and fourth newest. The offset must not be negative,
		// and the result is re-sorted by the TreeSet's natural ordering.
		for (int i = inpOffset; i < tmpComposedFileNames.size() && i < inpOffset + inpAmount; i++) {
			final ComposedFileName tmpComposedFileName = tmpComposedFileNames.get(i);
			final File tmpFile = tmpComposedFileName.getInfoFile();
			final VersionInformationEntry tmpLoadVersionInformationEntry = loadVersionInformationEntry(inpComponentKey, tmpFile);
				
			tmpLoadVersionInformationEntry.setChangeList("");
			
			retConfigHistory.add(tmpLoadVersionInformationEntry);
		}

		return retConfigHistory;
	}

	/**
	 * @see ConfigurationStore#getConfigNames(de.dalrefen.gov2.server.admin.configuration.ComponentKey)
	 */
	@Override
	public SortedSet<String> getConfigNames(final ComponentKey inpComponentKey)
			throws ConfigurationStoreException {

		// Names are unmasked from the file names, and versions sharing a name collapse to one set
		// element.
		final SortedSet<String> retConfigNames = new TreeSet<String>();

		for (final ComposedFileName tmpComposedFileName : getComposedFileNames(inpComponentKey)) {
			retConfigNames.add(tmpComposedFileName.getConfigName());
		}

		return retConfigNames;
	}

	/**
	 * @see ConfigurationStore#getLatestVersion(de.dalrefen.gov2.server.admin.configuration.ComponentKey)
	 */
	@Override
	public VersionInformationEntry getLatestVersion(final ComponentKey inpComponentKey)
			throws ConfigurationStoreException {

		// A null name makes the filter accept every info file of the component, so this is the
		// newest version across all configuration names.
		return getLatestVersionByName(inpComponentKey, null);
	}

	/**
	 * @see ConfigurationStore#getLatestVersionByName(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 * 	   java.lang.String)
	 */
	@Override
	public VersionInformationEntry getLatestVersionByName(final ComponentKey inpComponentKey, final String inpConfigName)
			throws ConfigurationStoreException {

		// Keeps the greatest parsed version time; because the comparison is strict, the first
		// listed file wins when two versions have the same time.
		long tmpMaxDate = 0;
		ComposedFileName tmpMaxFileName = null;

		for (final ComposedFileName tmpComposedFileName : getComposedFileNames(inpComponentKey, inpConfigName)) {
			try {
				final Date tmpVersion = getDateFormatter().parse(tmpComposedFileName.getVersion());
				if (tmpVersion.getTime() > tmpMaxDate) {
					tmpMaxDate = tmpVersion.getTime();
					tmpMaxFileName = tmpComposedFileName;
				}
			} catch (final ParseException e) {
				throw new ConfigurationStoreException("illegal date in file name " + tmpComposedFileName, e);
			}
		}

		// A version counts only if its document file exists as well; an info file without its
		// document is an error rather than being skipped.
		if (tmpMaxFileName != null
				&& ! tmpMaxFileName.getDocumentFile().exists()) {
			throw new ConfigurationStoreException("version information exist, but Document is missing: " + tmpMaxFileName.getDocumentFile().getAbsolutePath());
		} else if (tmpMaxFileName != null) {
			return loadVersionInformationEntry(inpComponentKey, tmpMaxFileName.getInfoFile());
		}

		// Null means the component has no info file matching the filter.
		return null;
	}

	/**
	 * @see ConfigurationStore#getVersionInformationByDate(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      java.util.Date)
	 */
	@Override
	public VersionInformationEntry getVersionInformationByDate(final ComponentKey inpComponentKey, final Date inpDate)
			throws ConfigurationStoreException {

		// Same scan as getLatestVersionByName, but versions later than the given date are ignored,
		// so the result is the newest version at or before that moment, over all configuration
		// names.
		long tmpMaxDate = 0;
		ComposedFileName tmpMaxFileName = null;

		for (final ComposedFileName tmpComposedFileName : getComposedFileNames(inpComponentKey)) {
			try {
				final Date tmpVersion = getDateFormatter().parse(tmpComposedFileName.getVersion());
				if (tmpVersion.getTime() > tmpMaxDate
						&& tmpVersion.getTime() <= inpDate.getTime()) {
					tmpMaxDate = tmpVersion.getTime();
					tmpMaxFileName = tmpComposedFileName;
				}
			} catch (final ParseException e) {
				throw new ConfigurationStoreException("illegal date in file name " + tmpComposedFileName, e);
			}
		}

		if (tmpMaxFileName != null
				&& ! tmpMaxFileName.getDocumentFile().exists()) {
			throw new ConfigurationStoreException("version information exist, but Document is missing: " + tmpMaxFileName.getDocumentFile().getAbsolutePath());
		} else if (tmpMaxFileName != null) {
			return loadVersionInformationEntry(inpComponentKey, tmpMaxFileName.getInfoFile());
		}

		return null;
	}

	/**
	 * @see ConfigurationStore#getVersionInformationByNameAndDate(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      java.lang.String, java.util.Date)
	 */
	@Override
	public VersionInformationEntry getVersionInformationByNameAndDate(final ComponentKey inpComponentKey,
			final String inpConfigName, final Date inpDate)
					throws ConfigurationStoreException {

		// Like getVersionInformationByDate, but only versions whose file name ends in the masked
		// form of the given name are considered.
		long tmpMaxDate = 0;
		ComposedFileName tmpMaxFileName = null;

		for (final ComposedFileName tmpComposedFileName : getComposedFileNames(inpComponentKey, inpConfigName)) {
			try {
				final Date tmpVersion = getDateFormatter().parse(tmpComposedFileName.getVersion());
				if (tmpVersion.getTime() > tmpMaxDate
						&& tmpVersion.getTime() <= inpDate.getTime()) {
					tmpMaxDate = tmpVersion.getTime();
					tmpMaxFileName = tmpComposedFileName;
				}
			} catch (final ParseException e) {
				throw new ConfigurationStoreException("illegal date in file name " + tmpComposedFileName, e);
			}
		}

		if (tmpMaxFileName != null
				&& ! tmpMaxFileName.getDocumentFile().exists()) {
			throw new ConfigurationStoreException("version information exist, but Document is missing: " + tmpMaxFileName.getDocumentFile().getAbsolutePath());
		} else if (tmpMaxFileName != null) {
			return loadVersionInformationEntry(inpComponentKey, tmpMaxFileName.getInfoFile());
		}

		return null;
	}

	/**
	 * @see ConfigurationStore#load(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      de.dalrefen.gov2.server.admin.VersionInformationEntry,
	 *      javax.xml.parsers.DocumentBuilderFactory)
	 */
	@Override
	public Document load(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry,
			final DocumentBuilderFactory inpDocumentBuilderFactory)
					throws ConfigurationStoreException {

		// The file name is rebuilt from the entry's version and configuration name, so the entry
		// must carry the same values that were used when it was stored.
		final File tmpFile = getDocumentFile(inpComponentKey, inpVersionInformationEntry);
		final DocumentBuilderFactory tmpDocumentBuilderFactory = (inpDocumentBuilderFactory == null) ?
				DocumentBuilderFactory.newInstance() : inpDocumentBuilderFactory;
		try {
			// A caller-supplied factory is used without changes; only the factory created here
			// gets the three features turned off.
			if (inpDocumentBuilderFactory == null) {
				// the default parser resolves no external entities
				tmpDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				tmpDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				tmpDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			final DocumentBuilder tmpDocumentBuilder = tmpDocumentBuilderFactory.newDocumentBuilder();
			return tmpDocumentBuilder.parse(tmpFile);
		} catch (final ParserConfigurationException | SAXException | IOException e) {
			throw new ConfigurationStoreException(e);
		}
	}


	/**
	 * @see ConfigurationStore#load(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      de.dalrefen.gov2.server.admin.VersionInformationEntry)
	 */
	@Override
	public Document load(final ComponentKey inpComponentKey, final VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException {

		return load(inpComponentKey, inpVersionInformationEntry, null);
	}

	/**
	 * @see ConfigurationStore#store(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      de.dalrefen.gov2.server.admin.VersionInformationEntry,
	 *      org.w3c.dom.Document)
	 */
	@Override
	public void store(final ComponentKey inpComponentKey, final VersionInformationEntry inpVersionInformationEntry,
			final Document inpConfig) throws ConfigurationStoreException {

		// serialize the configuration to a file (actually its via writers)
		final Source tmpSource = new DOMSource(inpConfig);
		// getWriter fails if the document file already exists, so the same version and name can be
		// stored only once.
		final Writer tmpWriter = getWriter(inpComponentKey, inpVersionInformationEntry);

		final Result tmpResult = new StreamResult(tmpWriter);

		try {
			// Write the DOM document to the file
			final Transformer tmpTransformer = TransformerFactory.newInstance().newTransformer();
			// Indentation only changes layout; the document content is written unchanged.
			tmpTransformer.setOutputProperty(OutputKeys.INDENT, "yes");

			tmpTransformer.transform(tmpSource, tmpResult);
			// The info file is written only after the transform succeeds, so on a failure no info
			// file exists and the version is not listed, but the partly written document file
			// stays and blocks a retry with the same entry.
			tmpWriter.close(); // and trigger storeVersionInformationEntry()

		} catch (final TransformerFactoryConfigurationError | TransformerException | IOException e) {
			throw new ConfigurationStoreException(e);
		}
	}

	/**
	 * @see ConfigurationStore#getWriter(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      de.dalrefen.gov2.server.admin.VersionInformationEntry)
	 */
	@Override
	public Writer getWriter(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException {

		// Refusing an existing file keeps stored versions immutable; a new version needs a new
		// time or name.
		final File tmpFile = getDocumentFile(inpComponentKey, inpVersionInformationEntry);
		if (tmpFile.exists()) {
			throw new ConfigurationStoreException("Configuration file already exists " + tmpFile.getAbsolutePath());
		} else {
			try {
				// Written as UTF-8, which getReader uses when reading back.
				final BufferedWriter tmpBufferedWriter = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8));

				aComponentKey = inpComponentKey;
				aVersionInformationEntry = inpVersionInformationEntry;
				// The writer is handed this store, and the version details are only saved when it
				// is closed.
				aConfigurationWriter = new CloseableWriter(tmpBufferedWriter, this);

				return aConfigurationWriter;

			} catch (final IOException e) {
				throw new ConfigurationStoreException(e);
			}
		}
	}

	/**
	 * @see ConfigurationStore#getReader(de.dalrefen.gov2.server.admin.configuration.ComponentKey,
	 *      de.dalrefen.gov2.server.admin.VersionInformationEntry)
	 */
	@Override
	public Reader getReader(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
			throws ConfigurationStoreException {

		final File tmpFile = getDocumentFile(inpComponentKey, inpVersionInformationEntry);
		// Unlike load, the absence of the file is checked before opening, so the error names the
		// missing path.
		if (!tmpFile.exists()) {
			throw new ConfigurationStoreException("Configuration file does not exist " + tmpFile.getAbsolutePath());
		} else {
			try {
				return new BufferedReader(
						new InputStreamReader(new FileInputStream(tmpFile), StandardCharsets.UTF_8));
			} catch (final FileNotFoundException e) {
				throw new ConfigurationStoreException(e);
			}
		}
	}

	/**
	 * getDocumentFile and getVersionInformationFile differ only in the extension added to the same
	 * base name.
	 */
	private File getDocumentFile(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry) throws ConfigurationStoreException {
		final String tmpFileName = getFileName(inpComponentKey, inpVersionInformationEntry) + XML_EXTENSION;
		return new File(CONFIG_DIR, tmpFileName);
	}

	private File getVersionInformationFile(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
					throws ConfigurationStoreException {

		final String tmpFileName = getFileName(inpComponentKey, inpVersionInformationEntry) + INFO_EXTENSION;
		return new File(CONFIG_DIR, tmpFileName);
	}

	private String getFileName(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
					throws ConfigurationStoreException {

		// The entry is checked before its version and name are used.
		checkVersionInformationEntry(inpVersionInformationEntry);

		// The key name, the formatted version (twenty characters) and the masked name are joined
		// by underscores; getComposedFileNames relies on this layout to cut names apart by
		// position.
		return inpComponentKey.name() + "_"
				+ getDateFormatter().format(inpVersionInformationEntry.getVersion())
				+ "_" + AttributeNameTransformer.mask(inpVersionInformationEntry.getConfigurationName());
	}

	/**
	 * Reads the properties that storeVersionInformationEntry wrote, using the same keys, and
	 * parses the version string back with the same pattern.
	 */
	private VersionInformationEntry loadVersionInformationEntry(final ComponentKey inpComponentKey, final File inpFile) throws ConfigurationStoreException {
		InputStream tmpInputStream = null;
		try {
			tmpInputStream = new FileInputStream(inpFile);

			final Properties tmpProperties = new Properties();
			tmpProperties.load(tmpInputStream);

			final String tmpConfigurationName = tmpProperties.getProperty("configurationName");
			final String tmpVersion = tmpProperties.getProperty("version");
			final String tmpComment = tmpProperties.getProperty("comment");
			final String tmpRole = tmpProperties.getProperty("role");
			final String tmpUser = tmpProperties.getProperty("user");
			final String tmpChangeList = tmpProperties.getProperty("changeList");
			final String tmpSchemaVersion = tmpProperties.getProperty("schemaVersion");
			final VersionInformationEntry retEntry = new VersionInformationEntry(
					getDateFormatter().parse(tmpVersion), tmpConfigurationName, tmpUser, tmpRole, tmpComment);
			retEntry.setChangeList(tmpChangeList);
			retEntry.setSchemaVersion(tmpSchemaVersion);

			return retEntry;
		} catch (final FileNotFoundException e) {
			dumpFiles(inpComponentKey);
			throw new ConfigurationStoreException(e);
		} catch (final IOException | ParseException e) {
			throw new ConfigurationStoreException(e);
		} finally {
			try {
				if (tmpInputStream != null) {
					tmpInputStream.close();
				}
			} catch (final IOException e) {
				/* shall not happen */
			}
		}
	}

	/**
	 * Properties.setProperty rejects null values with a NullPointerException, so every field of
	 * the entry, including change list and schema version, must be non-null here.
	 */
	private void storeVersionInformationEntry(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
					throws ConfigurationStoreException {

		final Properties tmpProperties = new Properties();
		tmpProperties.setProperty("configurationName", inpVersionInformationEntry.getConfigurationName());
		// The version is stored in the same format used in the file name, so
		// loadVersionInformationEntry can parse it back.
		tmpProperties.setProperty("version", getDateFormatter().format(inpVersionInformationEntry.getVersion()));
		tmpProperties.setProperty("comment", inpVersionInformationEntry.getComment());
		tmpProperties.setProperty("role", inpVersionInformationEntry.getRole());
		tmpProperties.setProperty("user", inpVersionInformationEntry.getUser());
		tmpProperties.setProperty("changeList", inpVersionInformationEntry.getChangeList());
		tmpProperties.setProperty("schemaVersion", inpVersionInformationEntry.getSchemaVersion());

		FileOutputStream tmpOutputStream = null;

		// Runs from close(), after the document file is written, so the info file is always
		// created after its document.
		final File tmpVersionInformationFile = getVersionInformationFile(inpComponentKey, inpVersionInformationEntry);
		try {
			tmpOutputStream = new FileOutputStream(tmpVersionInformationFile);
			tmpProperties.store(tmpOutputStream, "stored at "
					+ DateFormat.getDateTimeInstance().format(new Date())
					+ " from FileSystemStore");
			LOG.debug("storeVersionInformationEntry() configuration stored");
		} catch (final IOException e) {
			LOG.fatal("storeVersionInformationEntry() store failed", e);
			throw new ConfigurationStoreException(e);
		} finally {
			try {
				if (tmpOutputStream != null) {
					tmpOutputStream.close();
				}
			} catch (final IOException e) {
				/* just ignore - the data is already written */
			}
		}

		// An empty info file is only logged; no exception is thrown, and a later load of it would
		// not find a version value.
		if (tmpVersionInformationFile.length() == 0) {
			LOG.fatal("storeVersionInformationEntry() VersionInformationFile is empty");
		}
	}

	private List<ComposedFileName> getComposedFileNames (final ComponentKey inpComponentKey, final String inpConfigName) {

		// File.list returns null when the directory is missing or cannot be read; that case yields
		// an empty list.
		final String[] tmpFileNames = CONFIG_DIR.list(new ConfigurationStoreFilenameFilter(inpComponentKey, inpConfigName));

		final List<ComposedFileName> retComposedFileNames = new LinkedList<ComposedFileName>();
		if (tmpFileNames == null) {
			return retComposedFileNames;
		}

		// Names are cut by position: for a key name of length 3, the version is characters 4 to 23
		// and the masked name runs from index 25 up to five characters before the end, which
		// strips ".info".
		final int tmpComponentNameLength = inpComponentKey.name().length();

		for (final String tmpFileName : tmpFileNames) {
			// Only info files pass the filter, so subtracting the length of ".info" is enough to
			// strip the extension.
			final String tmpMaskedConfigName =
					tmpFileName.substring(
							tmpComponentNameLength + 1 + VERSION_LENGTH + 1, 
							tmpFileName.length() - INFO_EXTENSION.length());

			retComposedFileNames.add(
					new ComposedFileName(
							tmpMaskedConfigName,
							inpComponentKey,
							tmpFileName.substring(
									tmpComponentNameLength + 1,
									tmpComponentNameLength + 1 + VERSION_LENGTH)));
		}

		return retComposedFileNames;
	}

	/**
	 * With no name every configuration of the component is listed.
	 */
	private List<ComposedFileName> getComposedFileNames (final ComponentKey inpComponentKey) {
		return getComposedFileNames(inpComponentKey, null);
	}

	/**
	 * Delete the given entry file.
	 *
	 * @param inpComponentKey
	 * @param inpVersionInformationEntry
	 * @throws ConfigurationStoreException
	 */
	void deleteEntry(final ComponentKey inpComponentKey,
			final VersionInformationEntry inpVersionInformationEntry)
					throws ConfigurationStoreException {

		// The document file is deleted first; if that fails the info file stays, so the version
		// still appears in listings.
		final File tmpDocumentFile = getDocumentFile(inpComponentKey, inpVersionInformationEntry);
		if (!tmpDocumentFile.delete()) {
			throw new ConfigurationStoreException("document file not deleted: " + tmpDocumentFile.getAbsolutePath());
		}
		final File tmpVersionInformationFile = getVersionInformationFile(inpComponentKey, inpVersionInformationEntry);
		// A failure here leaves an info file without a document, which the latest-version and
		// by-date lookups then report as an error.
		if (!tmpVersionInformationFile.delete()) {
			throw new ConfigurationStoreException("info file not deleted: " + tmpVersionInformationFile.getAbsolutePath());
		}
	}

	/**
	 * Accept only files with ".info".
	 */
	static class ConfigurationStoreFilenameFilter implements FilenameFilter {

		private final ComponentKey bComponentKey;
		private final String aMaskedConfigName;

		public ConfigurationStoreFilenameFilter(final ComponentKey inpComponentKey, final String inpConfigName) {
			bComponentKey = inpComponentKey;
			// The name is masked once here so accept can compare it with the masked part of each
			// file name.
			aMaskedConfigName = AttributeNameTransformer.mask(inpConfigName);
		}

		public ConfigurationStoreFilenameFilter(final ComponentKey inpComponentKey) {
			this(inpComponentKey, null);
		}

		@Override
		public boolean accept(final File inpDir, final String inpName) {
			// Only info files match, so each stored version is counted once and not again for its
			// document. Without a config name, every info file of the component matches; with one,
			// the whole masked name after the last separator must match.
			if (inpName.startsWith(bComponentKey.name())
					&& ((aMaskedConfigName == null && inpName.endsWith(INFO_EXTENSION))
							|| (aMaskedConfigName != null && inpName.endsWith("_" + aMaskedConfigName + INFO_EXTENSION)))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close()
			throws IOException {

		try {
			// Uses the key and entry remembered by the last getWriter call; the stored event is
			// fired only if the info file was written.
			storeVersionInformationEntry(aComponentKey, aVersionInformationEntry);
			fireConfigurationStored(aComponentKey, aVersionInformationEntry, new LocalConfigurationEvent(this));
		} catch (final ConfigurationStoreException e) {
			// Wrapped because Closeable.close may only throw IOException.
			throw new IOException("Cannot write VersionInformationEntry", e);
		}
	}

	/**
	 * A new instance on each call means no SimpleDateFormat is shared between threads, since that
	 * class keeps mutable state while parsing and formatting.
	 */
	private static DateFormat getDateFormatter() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSSS");
	}

	/**
	 * Only logs; it changes nothing on disk and returns quietly if the directory cannot be listed.
	 */
	private void dumpFiles(final ComponentKey inpComponentKey) {
		final String[] tmpFileNames = CONFIG_DIR.list(new ConfigurationStoreFilenameFilter(inpComponentKey));
		if (tmpFileNames == null) {
			return;
		}
		for (String tmpFileName : tmpFileNames) {
			LOG.debug("dumpFiles() " + tmpFileName);
		}
	}
}
