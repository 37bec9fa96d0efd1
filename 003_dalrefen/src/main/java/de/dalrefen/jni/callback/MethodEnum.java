package de.dalrefen.jni.callback;

/**
 * Generic names of the native methods of a context, used for messages; the ordinal is the
 * method number (0: all).
 */
public enum MethodEnum {

	ALL("all"), METHOD1("method1"), METHOD2("method2"), METHOD3("method3"), METHOD4("method4"), METHOD5("method5"), METHOD6(
			"method6"), METHOD7("method7"), METHOD8("method8"), METHOD9("method9"), METHOD10("method10"), METHOD11(
			"method11"), METHOD12("method12"), METHOD13("method13"), METHOD14("method14"), METHOD15("method15"), METHOD16(
			"method16"), METHOD17("method17");

	private final String name;

	private MethodEnum(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
