package de.dalrefen.gov2.jca_provider.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Singleton locating the mcard.properties file, by default in ~/.drariren/mcard.
 * <p>
 * Creates the directory and the (empty) properties file in the constructor if they do not exist!
 */
public class MCardPropertiesPathManager {

	/**MCard base directory & default*/
	public static final Path DEFAULT_PATH_MCARD_DIR = Paths.get(System.getProperty("user.home"), ".drariren", "mcard");

	/** mcard properties file */
	public static final String FILENAME_MCARD_PROPERTIES = "mcard.properties";
	
	/** instance (lazy-initialized) */
	private static MCardPropertiesPathManager instance;
	
	/** mcard base directory */
	private final Path pathMCardDirectory;
	
	/** Path to the mcard properties file inside <b>pathMCardDirectory</b>*/
	private final Path pathMCardProperties;
	
	/**
	 * @see #getInstance(Path)
	 * @param propertiesPath directory, default directory if <b>null</b>
	 * @throws IOException if the directory or properties file cannot be created
	 */
	MCardPropertiesPathManager(final Path propertiesPath) throws IOException {

		// resolve & cache local filename
		if(Objects.isNull(propertiesPath)) {
			pathMCardDirectory = DEFAULT_PATH_MCARD_DIR;
		} else {
			pathMCardDirectory = propertiesPath;
		}
		pathMCardProperties = pathMCardDirectory.resolve(FILENAME_MCARD_PROPERTIES);

		// prepare filesystem
		prepare();
	}

	/**
	 * @see #getInstance(Path)
	 * @return instance using the default directory if not yet initialized
	 * @throws IOException as stated by {@link #getInstance(Path)}
	 */
	public static MCardPropertiesPathManager getInstance() throws IOException {
		return getInstance(null);
	}

	/**
	 * @param propertiesPath directory of the properties file, default directory if <b>null</b>
	 * @return lazy initialized instance
	 * @throws IOException if the instance cannot be initialized
	 */
	static synchronized MCardPropertiesPathManager getInstance(final Path propertiesPath) throws IOException {

		if (Objects.isNull(instance)) {
			instance = new MCardPropertiesPathManager(propertiesPath);
		}

		return instance;
	}
	
	/**
	 * Resets the singleton instance
	 */
	static synchronized void reset() {
		instance = null;
	}

	/** @return directory containing the properties file */
	public Path getPathMCardDirectory() {
		return pathMCardProperties.getParent();
	}

	/** @return path of the properties file */
	public Path getPathMCardProperties() {
		return pathMCardProperties;
	}

	/**
	 * @throws IOException on directory creation error (by Files.createDirectories)
	 */
	private void checkCreateMCardDirectory() throws IOException {
		if (Files.notExists(pathMCardDirectory)) {
			Files.createDirectories(pathMCardDirectory);
		}
	}
		
	/**
	 * @throws IOException on file creation error (by Files.createFile)
	 */
	private void checkCreateMCardProperties() throws IOException {
		if (Files.notExists(pathMCardProperties, LinkOption.NOFOLLOW_LINKS)) {
			Files.createFile(pathMCardProperties);
		}
	}

	/**
	 * @throws IOException on file system errors (as detailed)
	 */
	private void prepare() throws IOException {
		checkCreateMCardDirectory();
		checkCreateMCardProperties();
	}

}
