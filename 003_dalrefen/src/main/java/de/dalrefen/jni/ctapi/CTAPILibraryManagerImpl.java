/*
 * Keeps one registry of loaded CT-API libraries and forwards loading, unloading and counting to
 * CTAPI's native methods. Two maps mirror each other, name to handle and handle to name, and
 * change only after the native call succeeds, so a failed load or unload leaves them as they were.
 * Every public method is synchronized on the single instance, keeping both maps consistent.
 */
package de.dalrefen.jni.ctapi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CTAPILibraryManagerImpl implements CTAPILibraryManager {
	
	
	
	
	private CTAPILibraryManagerImpl() {
		
		this.libraryNameHandleMap = new LinkedHashMap<String, Long>();
		this.handleLibraryNameMap = new LinkedHashMap<Long, String>();
	}
	
	
	
	
	/*
	 *  ================= SINGLETON
	 */
	
	private static CTAPILibraryManager singleton = null;
	
	
	/**
	 * Builds the instance lazily on the first call; the class lock stops two threads from each
	 * creating one.
	 */
	public static synchronized CTAPILibraryManager getInstance() {
		
		if (singleton == null) {
			
			singleton = new CTAPILibraryManagerImpl();
		}
		
		return singleton;
	}
	
	
	
	private Map<String, Long> libraryNameHandleMap = null;
	
	private Map<Long, String> handleLibraryNameMap = null;
	
	
	
	@Override
	public synchronized long loadLibrary(final String library) throws IllegalArgumentException, IllegalStateException, CTAPIException {
		
		
		
		if (library == null || library.length() == 0) {
			throw new IllegalArgumentException("no valid library name: null or empty String not permitted");
		}
		
		
		// A name is loaded at most once; a second load of the same string fails here, before any
		// native call.
		if (this.libraryNameHandleMap.containsKey(library)) {
			
			throw new IllegalStateException("library '" + library + "' already loaded, handle: " + this.libraryNameHandleMap.get(library));
		}
		
		
		
		long handle = -1;
		
		//	ctapi exception
		try {
			// On failure the native exception is rebuilt with the library name appended to its
			// message, keeping code, system code, native message and step.
			handle = CTAPI.loadLibrary(library);
		}
		catch (CTAPIException e) {
			
			//	exception enhancement
			
			final CTAPIException xe = new CTAPIException(
					e.getMethodName(),
					e.getMessage() + " (library: " + library + ")",
					e.getCode(), e.getSystemCode(), e.getNativeMessage(), e.getNativeStep()
					);
			
			throw xe;
		}
		
		
		
		this.libraryNameHandleMap.put(library, handle);
		this.handleLibraryNameMap.put(handle, library);
		
		
		return handle;
	}
	
	
	
	
	@Override
	public synchronized void unloadLibrary(final long libraryHandle) throws IllegalArgumentException, CTAPIException {
		
		
		
		if (!this.handleLibraryNameMap.containsKey(libraryHandle)) {
			
			throw new IllegalArgumentException("library handle '" + libraryHandle + "' unknown");
		}
		
		CTAPI.unloadLibrary(libraryHandle);
		
		
		
		// The name is looked up through the handle map before the handle entry is removed;
		// reversed, the lookup would give null and the name entry would remain.
		this.libraryNameHandleMap.remove(this.handleLibraryNameMap.get(libraryHandle));
		this.handleLibraryNameMap.remove(libraryHandle);
	}
	
	
	
	
	@Override
	public synchronized int getLibraryCount() throws CTAPIException {
		
		return CTAPI.getLibraryCount();
	}
	
	
	@Override
	public synchronized int getFreeLibraryCount() throws CTAPIException {
		
		return CTAPI.getFreeLibraryCount();
	}
	
	@Override
	public synchronized int getMaximumLibraryCount() throws CTAPIException {
		
		return CTAPI.getMaximumLibraryCount();
	}
	
	
	
	
	/**
	 * gets the library name from logical handle.
	 * 
	 * @param libraryHandle logical handle
	 * 
	 * @return the library name
	 */
	@Override
	public synchronized String getLibraryName(final long libraryHandle) throws IllegalArgumentException {
		
		
		
		if (!this.handleLibraryNameMap.containsKey(libraryHandle)) {
			
			throw new IllegalArgumentException("library handle '" + libraryHandle + "' unknown");
		}
		
		return this.handleLibraryNameMap.get(libraryHandle);
	}
	

}
