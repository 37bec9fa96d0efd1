/*
 * Names the steps a native library can report, pairing each constant with a string name returned
 * by getName. ALL comes first, so its ordinal is 0, and STEP1 to STEP9 follow at ordinals 1 to 9.
 */
package de.dalrefen.jni.callback;

/**
 * 
 * Step names used by custom JNI libraries.<br>
 * May not be used by all JNI libraries.<br>
 * 
 *
 */
public enum StepEnum {

	ALL("all"), STEP1("step1"), STEP2("step2"), STEP3("strp3"), STEP4(
			"step4"), STEP5("step5"), STEP6("step6"), STEP7("step7"), STEP8(
			"step8"), STEP9("step9");

	/**
	 * Ordinals as int constants, for comparing against the plain int step numbers that the
	 * callback methods pass around.
	 */
	public static final int ORDINAL_ALL = ALL.ordinal();
	public static final int ORDINAL_STEP1 = STEP1.ordinal();
	public static final int ORDINAL_STEP2 = STEP2.ordinal();
	public static final int ORDINAL_STEP3 = STEP3.ordinal();
	public static final int ORDINAL_STEP4 = STEP4.ordinal();
	public static final int ORDINAL_STEP5 = STEP5.ordinal();
	public static final int ORDINAL_STEP6 = STEP6.ordinal();
	public static final int ORDINAL_STEP7 = STEP7.ordinal();
	public static final int ORDINAL_STEP8 = STEP8.ordinal();
	public static final int ORDINAL_STEP9 = STEP9.ordinal();

	private String name = null;

	private StepEnum(String name) {
		this.name = name;

	}

	public final String getName() {
		return name;
	}

}
