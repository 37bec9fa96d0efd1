package de.dalrefen.jni.callback;

/**
 * The CT-API functions of the native bridge; the ordinal is the method number of the CT-API
 * context (0: all).
 */
public enum CTAPIMethodEnum {

	ALL("all"),
	CTAPI_LOAD_LIBRARY("loadLibrary"),
	CTAPI_UNLOAD_LIBRARY("unloadLibrary"),
	CTAPI_INIT("CT_init"),
	CTAPI_DATA("CT_data"),
	CTAPI_CLOSE("CT_close");

	private final String name;

	private CTAPIMethodEnum(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
