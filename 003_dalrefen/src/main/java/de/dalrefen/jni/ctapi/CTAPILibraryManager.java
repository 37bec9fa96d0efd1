package de.dalrefen.jni.ctapi;

/**
 * Handles returned by loadLibrary are the keys accepted by unloadLibrary and getLibraryName.
 */
public interface CTAPILibraryManager {
	
	
	
	/**
	 * Loading a name that is already loaded throws IllegalStateException and does not return the
	 * existing handle.
	 */
	public long loadLibrary(final String library) throws IllegalArgumentException, IllegalStateException, CTAPIException;
	
	public void unloadLibrary(final long libraryHandle) throws IllegalArgumentException, CTAPIException;
	
	public int getLibraryCount() throws CTAPIException;
	
	public int getFreeLibraryCount() throws CTAPIException;
	
	public int getMaximumLibraryCount() throws CTAPIException;
	
	
	
	
	
	/**
	 * gets the library name from logical handle.
	 * 
	 * @param handle logical handle
	 * 
	 * @return the library name
	 */
	public String getLibraryName(final long handle) throws IllegalArgumentException;
	
	
	
	
	
}
