package de.dalrefen.common.system;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.ObjectUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 
 * Tool class for checking installed jni libraries, directly from command line.
 * Example: java -cp . LibUtil -?
 */
public final class LibUtil {
	
	public static final String USAGE_ERROR_DIRECTORIES_OPTION_INVALID_DIRECTORY_LIST = "Usage Error: directories option used without valid directory list\n";
	public static final String USAGE_ERROR_PATTERN_OPTION_INVALID_PATTERN = "Usage Error: pattern option used without valid regular expression\n";
	public static final String USAGE_ERROR_PATTERN_OPTION_NO_PATTERN = "Usage Error: pattern option used without pattern\n";
	public static final String USAGE_ERROR_DIRECTORIES_OPTION_NO_DIRECTORIES = "Usage Error: directories option used without directories\n";
	public static final String USAGE_ERROR_RECURSIVE_OPTION_NO_DIRECTORIES = "Usage Error: recursive option used without specifying additional directories\n";

	public static final String SEPARATOR_DIRECTORIES = ";";

	public static final String PREFIX_CMD_LINE_OPTION = "-";
	public static final String CMD_LINE_OPTION_HELP_SIMPLE = "-?";
	public static final String CMD_LINE_OPTION_HELP = "--help";
	public static final String CMD_LINE_OPTION_DIRECTORIES = "-d";
	public static final String CMD_LINE_OPTION_RECURSIVE = "-r";
	public static final String CMD_LINE_OPTION_PATTERN = "-p";

	public static final String USAGE_LINE =
		"Usage: java -jar mcard.jar de.dalrefen.common.system.LibUtil [options]\n\n" +
		"Options: " +
		CMD_LINE_OPTION_HELP + " " +
		CMD_LINE_OPTION_HELP_SIMPLE + " " +
		CMD_LINE_OPTION_DIRECTORIES + " " +
		CMD_LINE_OPTION_RECURSIVE + " " +
		CMD_LINE_OPTION_PATTERN +
		"\n"+
		"\n" +
		" " + CMD_LINE_OPTION_HELP + ":                          for this help\n" +
		" " + CMD_LINE_OPTION_HELP_SIMPLE +":                              for this help\n" +
		" " + CMD_LINE_OPTION_DIRECTORIES +" [<directory>(" + SEPARATOR_DIRECTORIES + "<directory>)*]: optional additional directories for search,\n" +
		"                                  at least one directory\n" +
		" " + CMD_LINE_OPTION_RECURSIVE +":                              for recursive search at additional directories\n" +
		" " + CMD_LINE_OPTION_PATTERN + " <pattern>:                    optional library search pattern,\n" +
		"                                  regular expression for finding libraries,\n" +
		"                                    example: \".*(JSB|jsb).*\" \n" +
		"                                    IMPORTANT:\n" +
		"                                      please always quot the expression with '\"'";
		
	/** name of the windows operating system */
	public static final String OS_NAME_WINDOWS = "windows";
	/** separator of a file extension */
	public static final String EXTENSION_SEPARATOR = ".";
	/** a dummy lib name used to guess all unknown operating system specific terms relating java libs */
	private static final String TEST_LIB_NAME = "$$$";
	/** the path separator on windows */
	public static final String PATH_SEPARATOR_WINDOWS = ";";
	/** the path separator on linux */
	public static final String PATH_SEPARATOR_LINUX = ":";

	private LibUtil () {
	}

	/**
	 * returns the list of paths, defined in the java.library.path
	 * @return the list of paths, defined in the java.library.path
	 */
	public static List<String> getLibraryPathList () {
		String libraryPath = SystemPropertyUtil.getJavaLibraryPath ();
		// Entries are split on the OS path separator. A leading or inner empty entry (e.g. from
		// "a::b") is kept as "", while trailing empty entries are dropped by split. The returned
		// list is fixed-size.
		return Arrays.asList (libraryPath.split (getPathSeparator ()));
	}

	/**
	 * returns the library prefix depends from the operating system
	 * @return the library prefix depends from the operating system (e.g. "lib" for unix, "" for windows)
	 */
	public static String getLibraryPrefix () {
		// On unix mapLibraryName("$$$") gives "lib$$$.so", so the prefix is "lib"; on windows
		// "$$$.dll" gives "".
		String tmp = System.mapLibraryName (TEST_LIB_NAME);
		int index = tmp.indexOf (TEST_LIB_NAME);
		return tmp.substring (0, index);
	}

	/**
	 * returns the library suffix depends from the operating system
	 * @return the library suffix depends from the operating system (the part between library name and extension)
	 */
	public static String getLibrarySuffix () {
		String tmp = System.mapLibraryName (TEST_LIB_NAME);
		// The suffix is whatever sits between the dummy name and the extension; for "lib$$$.so"
		// this is "".
		int index = tmp.indexOf (TEST_LIB_NAME) + TEST_LIB_NAME.length (); 
		return tmp.substring (index, tmp.length () - getLibraryExtension ().length ());
	}

	/**
	 * returns the library extension depends from the operating system
	 * @return the library extension depends from the operating system, including the separator (e.g. ".so" for unix, ".dll" for windows)
	 */
	public static String getLibraryExtension () {
		String tmp = System.mapLibraryName (TEST_LIB_NAME);
		// Takes everything from the last dot on, including the dot, e.g. ".so" or ".dll".
		int index = tmp.lastIndexOf (EXTENSION_SEPARATOR);
		return tmp.substring (index);
	}

	/**
	 * return the compact list of paths, defined in the java.library.path as list
	 * without any duplicate entries of paths
	 * @return the compact list of paths, defined in the java.library.path as list
	 */
	public static List<String> getCompactLibraryPathList () {
		// Keeps the first occurrence of each entry and the original order. Entries are compared as
		// plain strings, so "a" and "a/" stay distinct. The result is a new ArrayList, so callers
		// may append to it.
		List<String> libraryPathList = getLibraryPathList ();
		List<String> pathList = new ArrayList<String> ();
		for (String tmp : libraryPathList) {
			if (!pathList.contains (tmp)) {
				pathList.add (tmp);
			}
		}
		return pathList;
	}

	/**
	 * returns the path separator depends from the operating system
	 * @return the path separator depends from the operating system (e.g. ":" for unix, ";" for windows)
	 */
	public static String getPathSeparator () {
		// Any OS name without "windows" in it, ignoring case, gets ":".
		return SystemPropertyUtil.getOSName ().toLowerCase ().contains (OS_NAME_WINDOWS) ?
				PATH_SEPARATOR_WINDOWS :
				PATH_SEPARATOR_LINUX;
	}

	/**
	 * counts all libraries, which matches the given regular expression definition.
	 * The given regular expression have to contain only the unique part of the library name.
	 * The operating system specific terms for a library (as prefix, extension, suffix, ...) will be added automatically.
	 * @param regex the regular expression definition; only the unique part of the library name inclusive wild-cards!
	 * @param listDirectories the list of given directories for the search; if null or empty, 0 is returned
	 * @return count of all libraries, which matches the given regular expression definition
	 */
	public static int countLibrary (String regex, List<String> listDirectories) {
		int result = 0;
		if (CollectionUtil.notNullOrEmpty (listDirectories)) {
			Map<String,List<String>> search = findLibrary (regex, listDirectories);
			if (!search.isEmpty ()) {
				for (List<String> tmp : search.values ()) {
					// findLibrary stores null for directories without matches, so those count as
					// 0.
					result += tmp != null ? tmp.size () : 0;
				}
			}
		}
		return result;
	}

	/**
	 * returns a map with entries of all libraries, which matches the given regular expression definition.
	 * The given regular expression have to contain only the unique part of the library name.
	 * The operating system specific terms for a library (as prefix, extension, suffix, ...) will be added automatically.
	 * @param libraryRegex the regular expression definition; only the unique part of the library name inclusive wild-cards!
	 * @param listDirectories the list of given directories for the search; if null or empty, an empty map is returned
	 * @return a map with entries of all libraries, which matches the given regular expression definition
	 */
	public static Map<String,List<String>> findLibrary (String libraryRegex, List<String> listDirectories) {
		Map<String,List<String>> result = new LinkedHashMap<String,List<String>> (); 
		if (CollectionUtil.isNullOrEmpty (listDirectories)) {
			return result;
		}
		
		// set the file extension filter -> add: prefix, suffix, extension, regular expression
		final String regex = getLibraryPrefix () + libraryRegex + getLibrarySuffix () + "\\." + getLibraryExtension ().substring (1);
		for (final String directory : listDirectories) {
			// An empty entry means the current working directory.
			String path = directory != null && directory.length () == 0 ? "." : directory;
			File f = new File (path);
			File[] libraries = f.listFiles (new FilenameFilter () {
				public boolean accept (File dir, String name) {
					return Pattern.matches (regex, name);
				}
			});
			// listFiles returns null for a missing or unreadable directory; that case and a
			// directory without matches both end in a null map value.
			if (libraries != null && libraries.length >= 1) {
				List<String> tmpList = new ArrayList<String> ();
				for (File tmp : libraries) {
					tmpList.add (tmp.getName ());
				}
				Collections.sort (tmpList);
				tmpList = Collections.unmodifiableList (tmpList);
				// Keyed by path, so a directory listed twice keeps one entry at its first position
				// with the later listing's value.
				result.put (path, tmpList);
			}
			else {
				// set null; mark not existing entry
				result.put (path, null);
			}
		}
		return Collections.unmodifiableMap (result);
	}


	/**
	 * returns true if a library, which matches the given regular expression definition exists or not.
	 * The given regular expression have to contain only the unique part of the library name.
	 * The operating system specific terms for a library (as prefix, extension, suffix, ...) will be added automatically.
	 * @param libraryRegex the regular expression definition; only the unique part of the library name inclusive wild-cards!
	 * @param listDirectories the list of given directories for the search; if null or empty, false is returned
	 * @return true if at least one matching library was found
	 */
	public static boolean exists (String libraryRegex, List<String> listDirectories) {
		return LibUtil.countLibrary (libraryRegex, listDirectories) > 0;
	}

	/**
	 * Main method for direct console call.<br>
	 * Calls from shell e.g.:<br>
	 * java -jar target/mcard.jar de.dalrefen.common.system.LibUtil <br>
	 * @param args optional parameters
	 * @throws ClassNotFoundException if the commons-logging not available
	 */
	public static void main (String[] args) throws ClassNotFoundException {
		LibUtilGUI.checkCommonsLoggingAvailable (false);
		System.out.println (search (args));
	}

	/**
	 * find recursive all existing subdirectories of a given directory
	 * @param dirFile the directory to search on
	 * @param listDirectories the result list of subdirectories, excluding the given directory
	 */
	public static void findSubDirectories (File dirFile, List<String> listDirectories) {
		if (ObjectUtil.isNull (dirFile) || CollectionUtil.isNull (listDirectories)) {
			return;
		}
		// Only directories are collected; files are filtered out before recursion.
		File[] subDirectories = dirFile.listFiles (new FileFilter () {
			public boolean accept (File pathname) {
				return pathname.isDirectory ();
			}
		});
		if (subDirectories != null && subDirectories.length > 0) {
			for (File subDirectory : subDirectories) {
				// Each subdirectory is added before descending, giving depth-first pre-order.
				// Absolute paths already present are not visited again.
				if (!listDirectories.contains (subDirectory.getAbsolutePath ())) {
					listDirectories.add (subDirectory.getAbsolutePath ());
					findSubDirectories (subDirectory, listDirectories);
				}
			}
		}
	}

	/**
	 * converts the args parameter into a list; appends the usage line to the given result, if help was requested
	 * @param result the message buffer
	 * @param args string array of command line arguments, to convert into list of strings
	 * @param usageLine the message to print, if help was requested
	 * @param helpOptions the options of help requests, optional
	 * @return list of command line arguments; null if args is null or help was requested
	 */
	public static List<String> argsToListString (StringBuffer result, String[] args, String usageLine, String... helpOptions) {
		// Only a null array prints usage; an empty array, as from a bare command line, leads to
		// the default search.
		if (ArrayUtil.isNull (args)) {
			println (result, usageLine);
			return null;
		}
		List<String> listArgs = new ArrayList<String> ();
		listArgs.addAll (Arrays.asList (args));
		if (helpOptions != null) {
			for (String helpOption : helpOptions) {
				// Any help option anywhere among the arguments wins over all other options.
				if (listArgs.contains (helpOption)) {
					println (result, usageLine);
					return null;
				}
			}
		}
		return listArgs;
	}

	/**
	 * the core search request method for native jni library search
	 * @param args optional, array of jni library search parameters; use CMD_LINE_OPTION_HELP_SIMPLE or CMD_LINE_OPTION_HELP for message about usage help
	 * @return message String buffer
	 */
	public static StringBuffer search (String[] args) {
		StringBuffer result = new StringBuffer ();
		List<String> listArgs = argsToListString (
				result,
				args,
				USAGE_LINE,
				CMD_LINE_OPTION_HELP,
				CMD_LINE_OPTION_HELP_SIMPLE);
		if (listArgs == null) {
			return result;
		}

		int idxOptionDirectories = listArgs.indexOf (CMD_LINE_OPTION_DIRECTORIES);
		int idxOptionRecursive = listArgs.indexOf (CMD_LINE_OPTION_RECURSIVE);
		int idxOptionPattern = listArgs.indexOf (CMD_LINE_OPTION_PATTERN);
		// The directory list is the argument directly after -d; if -d is last, it is null.
		String directories = (
				idxOptionDirectories >= 0 && idxOptionDirectories + 1 < listArgs.size () ?
						listArgs.get (idxOptionDirectories + 1) :
							null);

		// -r only applies to directories given with -d.
		if (idxOptionDirectories < 0 && idxOptionRecursive >= 0) {
			println (result, USAGE_ERROR_RECURSIVE_OPTION_NO_DIRECTORIES);
			println (result, USAGE_LINE);
			return result;
		}
		else if (idxOptionDirectories >= 0 && directories == null ) {
			println (result, USAGE_ERROR_DIRECTORIES_OPTION_NO_DIRECTORIES);
			println (result, USAGE_LINE);
			return result;
		}
		else if (idxOptionDirectories >= 0 && directories.startsWith (PREFIX_CMD_LINE_OPTION) ) {
			println (result, USAGE_ERROR_DIRECTORIES_OPTION_INVALID_DIRECTORY_LIST);
			println (result, USAGE_LINE);
			return result;
		}
		String regex = (
				idxOptionPattern >= 0 && idxOptionPattern + 1 < listArgs.size () ?
						listArgs.get (idxOptionPattern + 1) :
							null);
		if (idxOptionPattern >= 0 && regex == null ) {
			println (result, USAGE_ERROR_PATTERN_OPTION_NO_PATTERN);
			println (result, USAGE_LINE);
			return result;
		}
		else if (idxOptionPattern >= 0 && (regex.startsWith (PREFIX_CMD_LINE_OPTION)
				|| !isValidLibraryPattern (regex))) {
			println (result, USAGE_ERROR_PATTERN_OPTION_INVALID_PATTERN);
			println (result, USAGE_LINE);
			return result;
		}

		if (idxOptionDirectories < 0 && idxOptionPattern < 0) {
			println (result, "Search Options:\n  default (all libraries at Java Library Path)\n");
		}
		else {
			println (result, "Search Options:\n");
			if (idxOptionDirectories >= 0) {
				println (result, "  Directories: " + directories);
				println (result, "  Recursive: " + (idxOptionRecursive >= 0));
			}
			if (idxOptionPattern >= 0) {
				println (result, "  Regular expression: " + getLibraryPrefix () + regex + getLibrarySuffix () + "\\." + getLibraryExtension ().substring (1));
			}
			println (result, "");
		}

		// The default pattern ".*" matches every library name for this OS.
		regex = (regex == null ? ".*" : regex);
		List<String> listDirectories = new ArrayList<String> ();
		if (directories != null) {
			List<String> tmpList = new ArrayList<String> ();
			// Directories are always split on ";", on every OS.
			String[] directoriesTmp = directories.split (SEPARATOR_DIRECTORIES);
			listDirectories.addAll (Arrays.asList (directoriesTmp));
			File tmpFile = null;
			// Validation stops the whole search at the first entry that is missing or not a
			// directory.
			for (String directory : listDirectories) {
				tmpFile = new File (directory);
				if (!tmpFile.exists ()) {
					println (result, "Usage Error: directory entry '" + directory + "' does not exist");
					println (result, USAGE_LINE);
					return result;
				}
				if (!tmpFile.isDirectory ()) {
					println (result, "Usage Error: directory entry '" + directory + "' specifies not a directory");
					println (result, USAGE_LINE);
					return result;
				}
				if (idxOptionRecursive >= 0) {
					findSubDirectories (tmpFile, tmpList);
				}
			}
			// Drops subdirectories that were also given explicitly, so each appears once, with
			// found subdirectories after the given ones.
			tmpList.removeAll (listDirectories);
			listDirectories.addAll (tmpList);
		}
		println (result, "Java: " + SystemPropertyUtil.getJavaVersion ());
		println (result, "Java-Architecture: " + SystemPropertyUtil.getJavaArchitecture ());
		println (result, "Java Library Path: ");
		println (result, "  Library-Prefix: " + LibUtil.getLibraryPrefix ());
		println (result, "  Library-Suffix: " + LibUtil.getLibrarySuffix ());
		println (result, "  Library-Extension: " + LibUtil.getLibraryExtension ());
		println (result, "  Raw Path: " + SystemPropertyUtil.getJavaLibraryPath ());
		println (result, "  Compact Path: ");
		List<String> librarySearchPathList = LibUtil.getCompactLibraryPathList ();
		// Extra directories already on java.library.path are removed so each path is searched and
		// printed once. Appending works because the compact list is a modifiable ArrayList.
		listDirectories.removeAll (librarySearchPathList);
		// append the additional directories not already contained in the library path
		librarySearchPathList.addAll (listDirectories);
		for (String librarySearchPath : librarySearchPathList) {
			String libraryPath = librarySearchPath;
			File f = new File (libraryPath);
			// Relative entries, e.g. ".", are shown with their absolute form as well.
			if (!f.getAbsolutePath ().equals (libraryPath)) {
				libraryPath = "'" + libraryPath + "' (" + f.getAbsolutePath () + ")";
			}
			println (result, "    " + libraryPath );
		}

		println (result, "\nLibraries:");

		String regexTmp = getLibraryPrefix () + regex + getLibrarySuffix () + "\\." + getLibraryExtension ().substring (1);
		// Turns the escaped "\\." back into "." for display, e.g. "lib.*\\.so" is shown as
		// "lib.*.so".
		println (result, "  Searching for: " + regexTmp.replaceAll (Pattern.quote ("\\."), EXTENSION_SEPARATOR) + " (Regular expression:" + regexTmp + ")");
		// Counting and listing each scan the directories separately.
		println (result, "  Count of matching libraries: " + LibUtil.countLibrary (regex, librarySearchPathList));

		Map<String, List<String>> search = findLibrary (regex, librarySearchPathList);
		String path = null;
		File f = null;
		String additional = "";
		File lf = null;
		for (Map.Entry<String, List<String>> tmp : search.entrySet ()) {
			path = tmp.getKey ();
			f = new File (path);
			additional = "";
			if (!f.getAbsolutePath ().equals (path)) {
				additional = " (" + f.getAbsolutePath () + ")";
			}
			println (result, "    " + path + additional);

			// A null value marks a missing or unreadable directory or one without matches; both
			// print the same line.
			if (tmp.getValue () == null || tmp.getValue ().size () == 0) {
				println (result, "      - no libraries found -");
			}
			else {
				for (String libname : tmp.getValue ()) {
					// If the file has gone since the listing, File reports length 0 and
					// lastModified 0, which prints as the epoch date.
					lf = new File (path + "/" + libname);
					println (
							result,
							"      " + libname + "\t - " + " " + lf.length () + "\t - " + " " + new Date (lf.lastModified ())
					);
				}
			}
		}
		return result;
	}
	
	/**
	 * checks whether the library pattern built from the given regular expression (prefix, regex,
	 * suffix and extension, as the search uses it) compiles; CTAPILibUtil uses it too
	 * @param regex the regular expression given with the pattern option
	 * @return true if the library pattern is valid
	 */
	static boolean isValidLibraryPattern (String regex) {
		try {
			Pattern.compile (getLibraryPrefix () + regex + getLibrarySuffix () + "\\." + getLibraryExtension ().substring (1));
			return true;
		}
		catch (PatternSyntaxException e) {
			return false;
		}
	}

	/**
	 * private method, appends the given message as new line to the buffer
	 * @param buffer the StringBuffer, which will be extended with the given message as new line
	 * @param message the given message to print into result buffer
	 */
	private static void println (StringBuffer buffer, String message) {
		// Every message ends with one newline, so messages that already end in "\n" leave a blank
		// line.
		buffer.append (message + "\n");
	}
}
