package de.dalrefen.common.system;

import de.dalrefen.common.AssertUtil;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for system stuff.
 * 
 */
public final class SystemUtil {
    
    /** log. */
	private static final Log LOG = LogFactory.getLog(SystemUtil.class);
	
	/**
	 * private constructor for utility class.
	 */
	private SystemUtil() {
		// nothing to do
	}
	
	/**
	 * Loads the native library with the given name.<br/>
	 * <br/>
	 * If {@link System#loadLibrary(String)} fails, this method tries to load the library
	 * by its absolute path from each directory of the system property {@code java.library.path}.<br/> 
	 * 
	 * @param libname Name of the native library.
	 */
	public static void loadLibrary(String libname) {
		AssertUtil.notNullOrEmpty(libname, "library name");
		
		// The standard lookup is tried first, and the directory scan only runs if it fails.
		try {
			System.loadLibrary(libname);
	    } catch (SecurityException e) {
	    	// If the fallback also fails, the caller gets the first error, not the later
	    	// per-directory ones.
	    	if(!SystemUtil.tryLoadLib(libname, e)) {
	    		throw e;
	    	}
	    } catch (UnsatisfiedLinkError e) {
	    	if(!SystemUtil.tryLoadLib(libname, e)) {
	    		throw e;
	    	}
	    }
	}
	
	private static boolean tryLoadLib(String libName, Throwable ex) {
		LOG.debug("error loading library try alternative way, normal loading library failed: " + ex.getMessage());
		
		// Gives the platform file name, e.g. "foo" becomes "libfoo.so" on Linux and "foo.dll" on
		// Windows.
		final String systemLibName = System.mapLibraryName(libName);
		final String path = System.getProperty(SystemPropertyUtil.SYSTEM_PROPERTY_JAVA_LIBRARY_PATH);
		final SystemEnum currentSystem = SystemEnum.getCurrentSystem();
		// default initalization for *nix systems
		final String delimiter = currentSystem != null && currentSystem.getGroup() == SystemEnum.SystemGroup.WINDOWS ? ";" : ":";
		// StringTokenizer skips empty entries, so "a::b" yields two directories.
		final StringTokenizer tokenizer = new StringTokenizer(path, delimiter);
		String fullPath = null; 
		
		while(tokenizer.hasMoreTokens()) {
			fullPath = tokenizer.nextToken() + "/" + systemLibName;
			
			try {
				// The first directory whose file loads wins, and the rest are not tried.
				System.load(fullPath);
				LOG.debug("library loaded from successful: " + fullPath);
				return true;
			} catch (UnsatisfiedLinkError e) {
				LOG.debug("failed loading library", e);
			} catch (SecurityException e) {
				LOG.debug("failed loading library", e);
			}
		}
		
		LOG.debug("loading library alternative way failed");
		return false;
	}
	
}
