package de.dalrefen.jni.callback;

/**
 * Native contexts reporting errors through a callback; the ordinal is the number used by the
 * native side (0: all).
 */
public enum ContextEnum {

	ALL("all"), PCSC("PC/SC"), CTAPI("CT-API");

	private final String name;

	private ContextEnum(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
