package de.dalrefen.jni;

/**
 * Information about the processor, read by the native bridge library.
 */
public final class SystemInfo extends JavaSystemBridge {

	/**
	 * @param key e.g. ProcessorName, ProcessorRevision, ProcessorType, ProcessorArchitecture,
	 *            ProcessorLevel, ProcessorL1CacheSize, ProcessorL2CacheSize, ProcessorCPUCount,
	 *            ProcessorFeatures
	 * @return the value, or null if unknown
	 */
	public static native String getInfo(String key);

	private SystemInfo() {
	}
}
