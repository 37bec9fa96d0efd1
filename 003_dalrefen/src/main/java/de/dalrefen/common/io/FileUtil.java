package de.dalrefen.common.io;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.JSBRuntimeException;
import de.dalrefen.common.ObjectUtil;
import de.dalrefen.common.system.SystemPropertyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * provide helper methods for file operations
 * 
 */
public final class FileUtil {

    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(FileUtil.class);
    /**
     * 'file' protocol for URL's referencing files
     */
    public static final String URL_PROTOCOL_FILE = "file";
    /**
     * separator between protocol and part for specific protocol
     */
    public static final String URL_PROTOCOL_SEPARATOR = "://";
    /**
     * prefix for URL which references a file
     */
    public static final String URL_PROTOCOL_FILE_PREFIX = URL_PROTOCOL_FILE
            + URL_PROTOCOL_SEPARATOR;
    /**
     * prevent instantiation
     */
    private FileUtil() {
    }

    // delete
    /**
     * <code>true</code> signals that an exception has to be thrown if deleting
     * fails
     */
    public static final boolean DELETE_EXCEPTION = true;
    /**
     * <code>false</code> signals that no exception has to be thrown if deleting
     * fails
     */
    public static final boolean DELETE_NO_EXCEPTION = false;
    /**
     * default if delete should throw an exception if a problem occurs
     */
    public static final boolean DELETE_DEFAULT_FAIL_WITH_EXCEPTION = DELETE_NO_EXCEPTION;
    /**
     * <code>true</code> if directories has to be deleted recursively,
     * <code>false</code> if directories are not deleted recursively
     */
    public static final boolean DELETE_DIRECTORY_RECURSIVE = true;
    /**
     * <code>true</code> if directories has to be deleted recursively,
     * <code>false</code> if directories are not deleted recursively
     */
    public static final boolean DELETE_DIRECTORY_NOT_RECURSIVE = false;
    /**
     * default if directory should be deleted, too
     */
    public static final boolean DELETE_DEFAULT_RECURSIVE = DELETE_DIRECTORY_NOT_RECURSIVE;
    /**
     * number of retries if a file existence is a problem or if delete fails
     */
    public static final int DELETE_DEFAULT_RETRIES = 5;

    /**
     * delete the given file
     * 
     * @param file
     *            the file to delete
     * @throws JSBRuntimeException
     *             - not thrown with the default settings
     * 
     * @return <code>true</code> if file has been deleted successfully, or it
     *         not exists, <code>false</code> if file exists and deleting failed
     */
    public static boolean delete(final File file) throws JSBRuntimeException {
        // Defaults are: no exception on failure, non-empty directories are not removed, and up to
        // 5 retries.
        return FileUtil.delete(file, FileUtil.DELETE_DEFAULT_FAIL_WITH_EXCEPTION, // failWithException
                FileUtil.DELETE_DEFAULT_RECURSIVE, // recursive
                FileUtil.DELETE_DEFAULT_RETRIES);// retries
    }

    /**
     * delete the given file
     * 
     * @param file
     *            the file to delete
     * @param failWithException
     *            if <code>true</code> an exception is thrown if a problem
     *            occurred, if <code>false</code> or <code>null</code> no
     *            exception is thrown
     * @throws JSBRuntimeException
     *             - if failed and fail has to be indicated
     * 
     * @return <code>true</code> if file has been deleted successfully, or it
     *         not exists, <code>false</code> if file exists and deleting failed
     */
    public static boolean delete(final File file,
            final Boolean failWithException) throws JSBRuntimeException {
        // Only the exception flag is taken from the caller. Non-empty directories still fail to
        // delete without an exception.
        return FileUtil.delete(file, failWithException, // failWithException
                FileUtil.DELETE_DEFAULT_RECURSIVE, // recursive
                FileUtil.DELETE_DEFAULT_RETRIES);// retries
    }

    /**
     * delete the given file
     * 
     * @param file
     *            the file to delete
     * @param failWithException
     *            if <code>true</code> an exception is thrown if a problem
     *            occurred, if <code>false</code> no exception is thrown (may be
     *            null - no exception is thrown)
     * @param recursive
     *            if <code>true</code> deleting is recursive for directories
     *            (means all files and directories within deleted as well),
     *            deleting is done only for empty directories if
     *            <code>false</code> (may be null - no recursive delete is done)
     * @param retries
     *            number of retries if a file existence is a problem or if
     *            delete fails (may be null - default retries are used)
     * @return <code>true</code> if file has been deleted successfully, or it
     *         not exists, <code>false</code> if file exists and deleting failed
     * @throws IllegalArgumentException
     *             - if retries is not null but not positive
     */
    public static boolean delete(final File file,
            final Boolean failWithException, final Boolean recursive,
            final Integer retries) throws IllegalArgumentException,
            JSBRuntimeException {
        // Retries are checked before the file is looked at, so a non-positive value throws even
        // for a null or missing file.
        if (ObjectUtil.notNull(retries)) {
            AssertUtil.positive(retries, "retries");
        }
        Boolean lFailWithException = failWithException;
        Boolean lRecursive = recursive;
        Integer lRetries = retries;
        // A null or missing file counts as deleted. Nothing is attempted and the flags are never
        // read.
        boolean result = true;
        // if file exists do something
        if ((file != null) && file.exists()) {
            // From here on, only an actual successful delete sets true.
            result = false;
            if (ObjectUtil.isNull(lFailWithException)) {
                lFailWithException = FileUtil.DELETE_NO_EXCEPTION;
            }
            if (ObjectUtil.isNull(lRecursive)) {
                lRecursive = FileUtil.DELETE_DIRECTORY_NOT_RECURSIVE;
            }
            if (ObjectUtil.isNull(lRetries)) {
                lRetries =  FileUtil.DELETE_DEFAULT_RETRIES;
            }
            // try to delete
            final boolean empty = FileUtil.isEmpty(file);
            if (file.isFile() || empty) {
                result = FileUtil.delete(file, lRetries);
            } else if (lRecursive) {
                // delete all elements recursively
                final File[] files = file.listFiles();
                if (!ArrayUtil.isNullOrEmpty(files)) {
                    // delete in sorted order (directories before files)
                    final List<File> listFiles = new ArrayList<File>();
                    listFiles.addAll(Arrays.asList(files));
                    // Sort so that directories come ahead of plain files. Children keep their
                    // listing order otherwise.
                    Collections.sort(listFiles, new Comparator<File>() {
                       @Override
                       public int compare(File o1, File o2) {
                            final int result;
                            if (o1.isDirectory() == o2.isDirectory()) {
                                result = 0;
                            } else if (!o1.isDirectory()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                            return result;
                       }
                    });
                    // Each child is deleted with the same settings, so the whole tree is walked
                    // depth first. The first failure stops the loop. With failWithException set,
                    // the nested call throws before returning.
                    for (File f : listFiles) {
                        result = FileUtil.delete(f, lFailWithException,
                                lRecursive, lRetries);
                        if (!result) {
                            break;
                        }
                    }
                }
                // If listFiles returned null or no entries after the emptiness check, result is
                // still false here. In that case the directory itself is not deleted.
                if (result) {
                    // all children deleted, now delete directory itself
                    result = FileUtil.delete(file, lRetries);
                }
            } else {
                // not empty direcory and not recursive
                result = false;
            }
            // The exception is raised only after all attempts at this level. A failing child has
            // already thrown from its own call.
            if (lFailWithException && !result) {
                throw new JSBRuntimeException("deleting " + file + " failed");
            }
        }
        return result;
    }

    /**
     * delete a file, but not a not empty directory
     * 
     * @param file
     *            the file to delete
     * @param retries
     *            number of retries if a file existence is a problem or if
     *            delete fails (may be null - default retries are used)
     * @return <code>true</code> if file has been deleted successfully, or it
     *         not exists, <code>false</code> if file exists and deleted failed
     */
    public static boolean delete(final File file, final Integer retries)
            throws IllegalArgumentException {
        // Same rule as the main overload: a non-positive retries value throws even when there is
        // nothing to delete.
        if (ObjectUtil.notNull(retries)) {
            AssertUtil.positive(retries, "retries");
        }
        Integer lRetries = retries;
        boolean result = true;
        // if file exists and is a file or a deletable directory
        if ((file != null) && file.exists()) {
            if (ObjectUtil.isNull(lRetries)) {
                lRetries = FileUtil.DELETE_DEFAULT_RETRIES;
            }
            result = false;
            // A non-empty directory, or something that is neither file nor directory, returns
            // false without any attempt.
            if (file.isFile() || (file.isDirectory() && FileUtil.isEmpty(file))) {
                boolean fdeleted = false;
                int retry = lRetries;
                // The counter runs from retries down to 0 inclusive, so the default of 5 allows up
                // to 6 attempts with no pause between them. If the file disappears without this
                // call deleting it, fdeleted stays false and false is returned.
                while (file.exists() && !fdeleted && (retry >= 0)) {
                    try {
                        fdeleted = file.delete();
                    } catch (Throwable t) {
                        LOG.debug("ignored delete failed", t);
                    }
                    --retry;
                }
                result = fdeleted;
            }
        }
        return result;
    }

    /**
     * checks if the file has no content, a given directory is assumed to be
     * empty if there are no sub elements in the directory
     * 
     * @param file
     *            the file to check
     * @return <code>true</code> if no file is given or if file is empty, a
     *         given directory is assumed to be emtpy if there are no child
     *         objects, <code>false</code> if not empty
     */
    public static boolean isEmpty(final File file) {
        // A null or missing file is reported as empty.
        boolean result = true;
        if ((file != null) && file.exists()) {
            if (file.isDirectory()) {
                final File[] subs = file.listFiles();
                // listFiles returns null on an I/O error, and that is treated the same as no
                // children.
                result = (subs == null) || (subs.length == 0);
            } else {
                // A regular file is empty only at length 0.
                result = file.length() == 0;
            }
        }
        return result;
    }

    /**
     * read the content of a file into a byte array
     * 
     * @param file
     *            The File object to be used.
     * @return the bytes of the file
     * @throws IllegalArgumentException
     *             - if file is null or a directory
     * @throws FileNotFoundException
     *             - if file does not exist
     * @throws IOException
     *             - if reading the file fails
     */
    public static byte[] readBytesOfFile(final File file)
            throws IllegalArgumentException, FileNotFoundException, IOException {
        AssertUtil.notNull(file, "file");
        if (file.isDirectory()) {
            throw new IllegalArgumentException("directory not permitted");
        }
        // A missing file makes the FileInputStream constructor throw FileNotFoundException.
        // StreamUtil.read closes the stream by default.
        return StreamUtil.read(new FileInputStream(file));
    }

    /**
     * read the content of a file into a byte array
     * 
     * @param filename
     *            The filename to be used.
     * @return the bytes of the file
     * @throws IllegalArgumentException
     *             - if filename is null or empty or names a directory
     * @throws FileNotFoundException
     *             - if file does not exist
     * @throws IOException
     *             - if reading the file fails
     */
    public static byte[] readBytesOfFile(final String filename)
            throws IllegalArgumentException, FileNotFoundException, IOException {
        AssertUtil.notNullOrEmpty(filename, "filename");
        final File file = new File(filename);
        // isDirectory already implies exists. A missing path is left to FileInputStream, which
        // throws FileNotFoundException.
        if (file.exists() && file.isDirectory()) {
            throw new IllegalArgumentException("directory not permitted");
        }
        return StreamUtil.read(new FileInputStream(file));
    }

    /**
     * create a file from a URL using protocol 'file' only
     * 
     * @param fileURL
     *            the URL referring a file
     * @return associated file object
     * @throws IllegalArgumentException
     *             - if fileURL is null or protocol of fileURL does not equal
     *             {@link #URL_PROTOCOL_FILE} ("file")
     */
    public static File to(final URL fileURL) throws IllegalArgumentException {
        AssertUtil.notNull(fileURL, "URL");
        AssertUtil
                .equals(fileURL.getProtocol(), FileUtil.URL_PROTOCOL_FILE, "protocol");
        // Percent-escapes in the path are decoded, so "file:/a%20b" gives a File named "/a b".
        // If the URL is not a valid URI, the path from URL.getFile is taken literally.
        String filename = fileURL.getFile();
        try {
            final String path = fileURL.toURI().getPath();
            if (path != null) {
                filename = path;
            }
        } catch (URISyntaxException use) {
            LOG.debug("URL not convertible to URI", use);
        }
        return new File(filename);
    }

    /**
     * create an URL from the description of a file
     * 
     * @param file
     *            the file to create its URL from
     * @return URL representing an absolute path of file or <code>null</code> if
     *         problem occurred
     * @throws IllegalArgumentException
     *             - if file is null
     */
    public static URL to(final File file) {
        AssertUtil.notNull(file, "file");
        URL result;
        try {
            // File.toURI resolves to an absolute path and appends "/" for an existing directory.
            result = file.toURI().toURL();
        } catch (MalformedURLException murle) {
            LOG.debug("URL for file malformed", murle);
            result = null;
        }
        return result;
    }

    /**
     * returns java.io.File with user.home property as argument (can be used as
     * shortcut for new File(SystemPropertyUtil.getUserHome())
     * 
     * @return the file object representing the directory of the home directory
     *         of the current OS user
     */
    public static File getUserDirectory() {
        return new File(SystemPropertyUtil.getUserHome());
    }
}
