package de.dalrefen.jni.ctapi;

import de.dalrefen.jni.JavaSystemBridge;

public final class CTAPIInfo extends JavaSystemBridge {
	
	static {
		// As FileInfo: CTAPIConstants reads the buffer sizes here on its first use, wherever that is.
		JavaSystemBridge.loadLibrary();
	}
	
	private CTAPIInfo() {
		
	}
	
	
	/**
	 * CTAPIConstants reads these two values while it is being initialized.
	 */
	public static native long getMaximumSizeTransmitInputBuffer();
	
	public static native long getMaximumSizeTransmitOutputBuffer();
	
	public static synchronized native int getCMaximumLibraryCount() throws CTAPIException;
	
	public static synchronized native int getMaximumLibraryCount() throws CTAPIException;
	
	/**
	 * 
	 * @throws UnsupportedOperationException if unsupported or does not exists operation on the target platform
	 */
	public static native String getInfo() throws UnsupportedOperationException;
	
	
	/**
	 * Appends only a header; it calls no native method, so it cannot throw
	 * UnsupportedOperationException from getInfo.
	 */
	public static void toString(final StringBuffer output) {
			
			output
			.append("\n==========================================================================")
			.append("\nCT-API informations:")
			;
	}
	
	
	
}
