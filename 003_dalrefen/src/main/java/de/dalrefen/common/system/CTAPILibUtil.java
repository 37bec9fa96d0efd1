package de.dalrefen.common.system;

import de.dalrefen.common.CollectionUtil;
import de.dalrefen.java.ctapi.JCTAPILibraryManager;
import de.dalrefen.jni.JavaSystemBridge;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;

/**
 * Utility for search CTAPI libraries.
 * 
 */
public final class CTAPILibUtil {

    /**
     * Each message already ends in a newline and println appends another, so a blank line follows
     * it in the output.
     */
    public static final String USAGE_ERROR_DIRECTORIES_OPTION_INVALID_DIRECTORY_LIST =
            "Usage Error: directories option used without valid directory list\n";
    public static final String USAGE_ERROR_PATTERN_OPTION_INVALID_PATTERN =
            "Usage Error: pattern option used without valid regular expression\n";
    public static final String USAGE_ERROR_PATTERN_OPTION_NO_PATTERN =
            "Usage Error: pattern option used without pattern\n";
    public static final String USAGE_ERROR_DIRECTORIES_OPTION_NO_DIRECTORIES =
            "Usage Error: directories option used without directories\n";
    public static final String USAGE_ERROR_RECURSIVE_OPTION_NO_DIRECTORIES =
            "Usage Error: recursive option used without specifying additional directories\n";

    /**
     * List of libraries to exclude.
     */
    private static final List<String> EXCLUDE_LIB_LIST;
    static {
        // Entries are compared with the bare file name exactly and case-sensitively, so a name
        // with an extra version suffix is not excluded.
        List<String> tmp = new ArrayList<String>();
        tmp.add("libmemusage.so");
        tmp.add("libSegFault.so");
        EXCLUDE_LIB_LIST = Collections.unmodifiableList(tmp);
    }

    /**
     * Maximal library size that will be examined; larger files are not loaded.
     */
    public static final int MAX_LIBRARY_SIZE = 1024000;

    /**
     * Private Object: CTAPI Manager Instance
     */
    private static JCTAPILibraryManager jclm = null;

    /**
     * Separator for directories.
     */
    public static final String SEPARATOR_DIRECTORIES = ";";
    /**
     * Pattern for command line option.
     */
    public static final String PREFIX_CMD_LINE_OPTION = "-";
    /**
     * Command line option for simple help.
     */
    public static final String CMD_LINE_OPTION_HELP_SIMPLE = PREFIX_CMD_LINE_OPTION + "?";
    /**
     * Command line option for help.
     */
    public static final String CMD_LINE_OPTION_HELP = PREFIX_CMD_LINE_OPTION + "-help";
    /**
     * Command line option for additional directories.
     */
    public static final String CMD_LINE_OPTION_DIRECTORIES = PREFIX_CMD_LINE_OPTION + "d";
    /**
     * Command line option for recursive additional directories.
     */
    public static final String CMD_LINE_OPTION_RECURSIVE = PREFIX_CMD_LINE_OPTION + "r";
    /**
     * Command line option for pattern.
     */
    public static final String CMD_LINE_OPTION_PATTERN = PREFIX_CMD_LINE_OPTION + "p";
    /**
     * Usage line for command.
     */
    public static final String USAGE_LINE =
            "Usage: java -jar mcard.jar de.dalrefen.common.system.CTAPILibUtil [options]\n\nOptions: " + CMD_LINE_OPTION_HELP + " "
                    + CMD_LINE_OPTION_HELP_SIMPLE + " " + CMD_LINE_OPTION_DIRECTORIES + " " + CMD_LINE_OPTION_RECURSIVE + " "
                    + CMD_LINE_OPTION_PATTERN + "\n\n " + CMD_LINE_OPTION_HELP + ":                          for this help\n "
                    + CMD_LINE_OPTION_HELP_SIMPLE + ":                              for this help\n " + CMD_LINE_OPTION_DIRECTORIES
                    + " [<directory>(" + SEPARATOR_DIRECTORIES + "<directory>)*]: optional additional directories for search,\n"
                    + "                                  at least one directory\n " + CMD_LINE_OPTION_RECURSIVE
                    + ":                              for recursive search at additional directories\n "
                    + CMD_LINE_OPTION_PATTERN + " <pattern>:                    optional library search pattern,\n"
                    + "                                  regular expression for finding libraries,\n"
                    + "                                    example: \".*(CT|ct).*\" \n"
                    + "                                    IMPORTANT:\n" + "                                      please always quot the expression with '\"'";

    /**
     * Utility class without public constructor
     */
    private CTAPILibUtil() {
    }

    /**
     * Count per search options found libraries.
     * 
     * @param libraryRegex
     *            library search pattern
     * @param listDirectories
     *            additional directory list
     * @return count of libraries per search
     */
    public static int countLibrary(final String libraryRegex, final List<String> listDirectories) {
        int result = 0;

        // This calls findLibrary, which loads every matching candidate to test it, so counting
        // costs as much as a full search.
        Map<String, List<String>> search = findLibrary(libraryRegex, listDirectories);
        if (!search.isEmpty()) {
            List<String> tmp = null;
            for (Entry<String, List<String>> tmpEntry : search.entrySet()) {
                tmp = tmpEntry.getValue();
                result += (tmp != null ? tmp.size() : 0);
            }
        }
        return result;
    }

    /**
     * Finds libraries per given search options.
     * 
     * @param libraryRegex
     *            pattern for search
     * @param listDirectories
     *            optional additional directories
     * @return map with found directories as key and list with found library file names
     */
    public static Map<String, List<String>> findLibrary(final String libraryRegex, final List<String> listDirectories) {
        // The insertion order follows the order of the searched paths. A path listed twice ends up
        // as a single key holding the result of its last scan.
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();

        List<String> compactPathList = null;
        // A non-empty explicit list replaces the Java library path entirely instead of extending
        // it.
        if (CollectionUtil.notNullOrEmpty(listDirectories)) {
            compactPathList = listDirectories;
        } else {
            compactPathList = LibUtil.getCompactLibraryPathList();
        }
        String path = null;
        File f = null;
        // The extension is expected to start with the dot, which is dropped and re-added escaped.
        // With prefix "lib", pattern ".*", empty suffix and extension ".so" this gives lib.*\.so.
        // Pattern.matches requires the whole file name to match, and prefix and suffix are
        // inserted unquoted.
        final String regex =
                LibUtil.getLibraryPrefix() + libraryRegex + LibUtil.getLibrarySuffix() + "\\." + LibUtil.getLibraryExtension().substring(1);
        for (String tmpPath : compactPathList) {
            path = tmpPath;
            // An empty path entry stands for the current working directory.
            if (path != null && path.length() == 0) {
                path = ".";
            }

            f = new File(path);
            File[] libraries = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    /*
                     * DO NOT FILTER LIBRARY EXTENSION
                     */
                    return Pattern.matches(regex, name);
                }
            });
            // listFiles returns null for a missing, unreadable or non-directory path. Such paths
            // are still recorded with an empty list, so every searched path appears in the result.
            if (libraries == null || libraries.length < 1) {
                result.put(path, new ArrayList<String>());
                continue;
            }

            List<File> listLibraries = new ArrayList<File>();
            for (File tmp : libraries) {
                listLibraries.add(tmp);
            }
            // Sorting by absolute path makes the order in which candidates are loaded and probed
            // the same on every run.
            Collections.sort(listLibraries, new Comparator<File>() {

                @Override
                public int compare(final File f1, final File f2) {
                    return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
                }
            });
            libraries = listLibraries.toArray(new File[0]);

            List<String> tmpList = new ArrayList<String>();
            for (File tmp : libraries) {
                /*
                 * Test, whether this library is CTAPI-interface compatible
                 */
                if (checkCTAPI(tmp)) {
                    tmpList.add(tmp.getName());
                }
            }
            // The reported names are sorted independently of the probing order above.
            Collections.sort(tmpList);
            result.put(path, tmpList);
        }
        return result;
    }

    /**
     * Tests whether the given file is a loadable CTAPI library.
     * 
     * @param file
     *            file to check
     * @return true if the library could be loaded, otherwise false
     * @see #EXCLUDE_LIB_LIST
     */
    public static boolean checkCTAPI(final File file) {
        // The manager is created on first use and then reused. Only search() is synchronized
        // around this lazy assignment.
        if (jclm == null) {
            jclm = JCTAPILibraryManager.getLibraryManager();
        }
        boolean check = false;
        if (file != null && file.exists() && file.isFile()) {
            if (!EXCLUDE_LIB_LIST.contains(file.getName()) && !file.isDirectory()) {
                // Files over MAX_LIBRARY_SIZE bytes, 1024000 or 1000 KiB, are rejected without
                // being loaded.
                if (file.length() > MAX_LIBRARY_SIZE) {
                    return check;
                }

                try {
                    long handle = jclm.loadLibrary(file.getAbsolutePath());
                    // A handle of -1 counts as not loadable. Any other handle is unloaded at once,
                    // so probing leaves no library loaded.
                    if (handle != -1L) {
                        /* immediately unload it */
                        jclm.unloadLibrary(handle);
                        check = true;
                    }
                } catch (Exception e) {
                    /* Do nothing. It seems that the library is not loadable */
                    // the logger is taken here, so main can check for commons-logging first
                    LogFactory.getLog(CTAPILibUtil.class).debug("loading CTAPi-library failed: " + e.getMessage());
                }
            }
        }
        return check;
    }

    /**
     * Tests, whether at given search options library is available.
     * 
     * @param libraryRegex
     *            pattern for search
     * @param listDirectories
     *            options optional additional directories
     * @return found or not
     */
    public static boolean exists(final String libraryRegex, final List<String> listDirectories) {
        return (countLibrary(libraryRegex, listDirectories) > 0);
    }

    /**
     * Main entry for searching libraries.
     * 
     * @param args
     *            options for search
     * @throws ClassNotFoundException
     *             if a required class is not found
     */
    public static void main(final String[] args) throws ClassNotFoundException {
        LibUtilGUI.checkCommonsLoggingAvailable(false);
        // The native bridge is loaded before the search, which loads libraries to probe them.
        JavaSystemBridge.loadLibrary();
        System.out.println(search(args));
    }

    /**
     * Searches CTAPI libraries per search options.
     * 
     * @param args
     *            options for search
     * @return found libraries
     */
    public static synchronized StringBuffer search(final String[] args) {
        // The report is built in memory and returned whole; main prints it in one go.
        StringBuffer result = new StringBuffer();

        List<String> listArgs =
                LibUtil.argsToListString(result, args, USAGE_LINE, CMD_LINE_OPTION_HELP, CMD_LINE_OPTION_HELP_SIMPLE);
        // A null list ends the search. Whatever argsToListString appended to result, such as help
        // or usage text, is returned unchanged.
        if (listArgs == null) {
            return result;
        }

        // Options are found as exact tokens, and each option's value is the next token. For "-d
        // /a;/b -r" the directories are "/a;/b". A value starting with "-" is rejected below, so a
        // directory list or pattern cannot begin with "-".
        int idxOptionDirectories = listArgs.indexOf(CMD_LINE_OPTION_DIRECTORIES);
        int idxOptionRecursive = listArgs.indexOf(CMD_LINE_OPTION_RECURSIVE);
        int idxOptionPattern = listArgs.indexOf(CMD_LINE_OPTION_PATTERN);
        // is there a valid directories option
        String directories =
                idxOptionDirectories >= 0 && idxOptionDirectories + 1 < listArgs.size() ? listArgs.get(idxOptionDirectories + 1) : null;
        // -r only applies to directories given with -d, so using it alone is a usage error.
        if (idxOptionDirectories < 0 && idxOptionRecursive >= 0) {
            // usage error: recursive option used without specifying additional directories
            println(result, USAGE_ERROR_RECURSIVE_OPTION_NO_DIRECTORIES);
            println(result, USAGE_LINE);
            return result;
        }
        if (idxOptionDirectories >= 0 && directories == null) {
            // usage error: directories option used without directories
            println(result, USAGE_ERROR_DIRECTORIES_OPTION_NO_DIRECTORIES);
            println(result, USAGE_LINE);
            return result;
        } else if (idxOptionDirectories >= 0 && directories.startsWith(PREFIX_CMD_LINE_OPTION)) {
            // usage error: directories option used without valid directory list
            println(result, USAGE_ERROR_DIRECTORIES_OPTION_INVALID_DIRECTORY_LIST);
            println(result, USAGE_LINE);
            return result;
        }
        // is there a valid pattern option
        String regex =
                idxOptionPattern >= 0 && idxOptionPattern + 1 < listArgs.size() ? listArgs.get(idxOptionPattern + 1) : null;
        if (idxOptionPattern >= 0 && regex == null) {
            // usage error: pattern option used without pattern
            println(result, USAGE_ERROR_PATTERN_OPTION_NO_PATTERN);
            println(result, USAGE_LINE);
            return result;
        } else if (idxOptionPattern >= 0 && (regex.startsWith(PREFIX_CMD_LINE_OPTION)
                || !LibUtil.isValidLibraryPattern(regex))) {
            // usage error: pattern option used without valid regular expression
            println(result, USAGE_ERROR_PATTERN_OPTION_INVALID_PATTERN);
            println(result, USAGE_LINE);
            return result;
        }
        if (idxOptionDirectories < 0 && idxOptionPattern < 0) {
            println(result, "Search Options:\n" + "  default (all libraries at Java Library Path)\n");
        } else {
            println(result, "Search Options:\n");
            if (idxOptionDirectories >= 0) {
                println(result, "  Directories: " + directories);
                println(result, "  Recursive: " + (idxOptionRecursive >= 0));
            }
            if (idxOptionPattern >= 0) {
                println(result, "  Regular expression: " + LibUtil.getLibraryPrefix() + regex + LibUtil.getLibrarySuffix() + "\\."
                        + LibUtil.getLibraryExtension().substring(1));
            }
            println(result, "");
        }

        // The default pattern is set only after the option summary, so the header shows just what
        // the user supplied.
        if (regex == null) {
            regex = ".*";
        }

        List<String> listDirectories = new ArrayList<String>();
        if (directories != null) {
            List<String> tmpList = new ArrayList<String>();

            // String.split drops trailing empty strings, so "/a;" yields only "/a".
            String[] directoriesTmp = directories.split(SEPARATOR_DIRECTORIES);

            listDirectories.addAll(Arrays.asList(directoriesTmp));
            File tmpFile = null;
            for (String directory : listDirectories) {
                tmpFile = new File(directory);
                // The first entry that is missing or not a directory aborts the whole search with
                // usage text; nothing is searched.
                if (!tmpFile.exists()) {
                    // usage error: directory entry does not exist
                    println(result, "Usage Error: directory entry '" + directory + "' does not exist");
                    println(result, USAGE_LINE);
                    return result;
                }
                if (!tmpFile.isDirectory()) {
                    // usage error: directory entry is not a directory
                    println(result, "Usage Error: directory entry '" + directory + "' specifies not a directory");
                    println(result, USAGE_LINE);
                    return result;
                }
                if (idxOptionRecursive >= 0) {
                    LibUtil.findSubDirectories(tmpFile, tmpList);
                }
            }
            // remove duplicates
            tmpList.removeAll(listDirectories);
            listDirectories.addAll(tmpList);
        }

        println(result, "Java: " + SystemPropertyUtil.getJavaVersion());
        println(result, "Java-Architecture: " + SystemPropertyUtil.getJavaArchitecture());

        println(result, "Java Library Path: ");
        println(result, "  Library-Prefix: " + LibUtil.getLibraryPrefix());
        println(result, "  Library-Suffix: " + LibUtil.getLibrarySuffix());
        println(result, "  Library-Extension: " + LibUtil.getLibraryExtension());
        println(result, "  Raw Path: " + SystemPropertyUtil.getJavaLibraryPath());
        println(result, "  Compact Path: ");

        String libraryPath = null;
        File f;
        List<String> librarySearchPathList = LibUtil.getCompactLibraryPathList();
        // Extra directories already on the library path are removed first so each directory is
        // scanned once. The remaining ones are scanned after the library path.
        listDirectories.removeAll(librarySearchPathList);
        librarySearchPathList.addAll(listDirectories);
        for (String librarySearchPath : librarySearchPathList) {
            libraryPath = librarySearchPath;
            f = new File(libraryPath);
            // Relative entries, such as "." for an empty path, are also shown with their absolute
            // form.
            if (!f.getAbsolutePath().equals(libraryPath)) {
                libraryPath = "'" + libraryPath + "' (" + f.getAbsolutePath() + ")";
            }
            println(result, "    " + libraryPath);
        }
        println(result, "\nLibraries:");

        final String regexTmp =
                LibUtil.getLibraryPrefix() + regex + LibUtil.getLibrarySuffix() + "\\." + LibUtil.getLibraryExtension().substring(1);
        // The first form replaces "\." with "." for readability; the exact expression follows in
        // parentheses.
        println(result,
                "  Searching for: " + regexTmp.replaceAll(Pattern.quote("\\."), ".") + " (Regular expression:" + regexTmp + ")");
        // countLibrary runs its own findLibrary, so every candidate is loaded twice: once for this
        // count and once for the listing below.
        println(result, "  Count of matching libraries: " + countLibrary(regex, librarySearchPathList));

        Map<String, List<String>> search = findLibrary(regex, librarySearchPathList);
        String additional = "";
        for (Entry<String, List<String>> tmp : search.entrySet()) {
            libraryPath = tmp.getKey();
            f = new File(libraryPath);
            additional = "";
            if (!f.getAbsolutePath().equals(libraryPath)) {
                additional = " (" + f.getAbsolutePath() + ")";
            }
            println(result, "    " + libraryPath + additional);
            if (tmp.getValue() == null || tmp.getValue().size() == 0) {
                println(result, "      - no libraries found -");
            } else {
                for (String libname : tmp.getValue()) {
                    // A name that no longer exists reports length 0 and a last-modified time of 0.
                    File lf = new File(libraryPath + "/" + libname);
                    println(result, "      " + libname + "\t -  " + lf.length() + "\t -  " + new Date(lf.lastModified()));
                }
            }
        }
        listArgs.clear();
        listDirectories.clear();
        librarySearchPathList.clear();
        search.clear();
        return result;
    }

    /**
     * Method for writing a line with a trailing line separator.
     * 
     * @param buffer
     *            buffer to be modified
     * @param message
     *            text to be written
     */
    private static void println(final StringBuffer buffer, final String message) {
        // Always appends "\n", never the platform line separator.
        buffer.append(message + "\n");
    }

}
