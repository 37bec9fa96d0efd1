package de.dalrefen.jni.ctapi;

import de.dalrefen.jni.JavaSystemBridge;

public final class CTAPI extends JavaSystemBridge implements CTAPIConstants {
	
	static {
		// As FileInfo: the library manager and the JCTAPI calls reach the native methods through here.
		JavaSystemBridge.loadLibrary();
	}
	
	private CTAPI() {
		
	}
	
	
	
	/**
	 * <p>finds the instance of the implementation
	 * of the CTAPILibraryManager.</p>
	 * 
	 * @return instance of the implementation
	 */
	public static CTAPILibraryManager getLibraryManager() {
		
		// Always the same shared manager instance.
		return CTAPILibraryManagerImpl.getInstance();
	}
	
	
	
	/**
	 * These static synchronized methods all lock CTAPI.class, so library loads, unloads and counts
	 * never overlap; ctInit, ctData and ctClose take no lock.
	 */
	static synchronized native long loadLibrary(String library) throws CTAPIException;
	
	static synchronized native void unloadLibrary(long libraryHandle) throws CTAPIException;
	
	static synchronized native int getLibraryCount() throws CTAPIException;
	
	static synchronized native int getFreeLibraryCount() throws CTAPIException;
	
	static synchronized native int getMaximumLibraryCount() throws CTAPIException;
	
	
	
	
	public static native void ctInit(long handle, int terminalNo, int port) throws CTAPIException;
	
	/**
	 * sends the input buffer from source to destination and fills the output buffer with the response.
	 * 
	 * @throws CTAPIException
	 */
	public static native int ctData(long handle, int terminalNo,
			  					    int source,      int destination,
			  					    byte[] inputBuffer, byte[] outputBuffer) throws CTAPIException;
	
	public static native void ctClose(long handle, int terminalNo) throws CTAPIException;
}
