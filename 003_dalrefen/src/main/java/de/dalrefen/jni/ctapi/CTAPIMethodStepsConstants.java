/*
 * Numbers the checks and stages inside each native CTAPI method, which a CTAPIException reports as
 * its native step. Each method's list restarts at 0, so one number means different stages in
 * different methods and a step is only meaningful with the exception's method name; in every list
 * the handle check comes first and the execution error last.
 */
package de.dalrefen.jni.ctapi;

public interface CTAPIMethodStepsConstants {
	
	public static final int STEP_LOAD_LIBRARY_CHECK_FULL = 0;
	public static final int STEP_LOAD_LIBRARY_CHECK_LIBRARY_NAME = 1;
	public static final int STEP_LOAD_LIBRARY_LOAD_FAILED = 2;
	public static final int STEP_LOAD_LIBRARY_CHECK_FUNCTIONS = 3;
	public static final int STEP_LOAD_LIBRARY_CREATE_HANDLE = 4;
	
	public static final int STEP_UNLOAD_LIBRARY_CHECK_HANDLE = 0;
	public static final int STEP_UNLOAD_LIBRARY_CHECK_INITIALIZATIONS = 1;
	public static final int STEP_UNLOAD_LIBRARY_EXCECUTE_ERROR = 2;
	
	public static final int STEP_CT_INIT_CHECK_HANDLE = 0;
	public static final int STEP_CT_INIT_CHECK_TERMINAL_NO = 1;
	public static final int STEP_CT_INIT_CHECK_PORT = 2;
	public static final int STEP_CT_INIT_EXECUTE_ERROR = 3;
	
	public static final int STEP_CT_DATA_CHECK_HANDLE = 0;
	public static final int STEP_CT_DATA_CHECK_TERMINAL_NO = 1;
	public static final int STEP_CT_DATA_CHECK_SOURCE = 2;
	public static final int STEP_CT_DATA_CHECK_DESTINATION = 3;
	/**
	 * Two separate steps for the pairing of source and destination, one for each direction.
	 */
	public static final int STEP_CT_DATA_CHECK_COMBINATION_SOURCE_DESTINATION = 4;
	public static final int STEP_CT_DATA_CHECK_COMBINATION_DESTINATION_SOURCE = 5;
	public static final int STEP_CT_DATA_CHECK_INPUT_BUFFER = 6;
	public static final int STEP_CT_DATA_CHECK_OUTPUT_BUFFER = 7;
	public static final int STEP_CT_DATA_CHECK_INITIALIZATIONS = 8;
	public static final int STEP_CT_DATA_EXECUTE_ERROR = 9;
	
	public static final int STEP_CT_CLOSE_CHECK_HANDLE = 0;
	public static final int STEP_CT_CLOSE_CHECK_TERMINAL_NO = 1;
	public static final int STEP_CT_CLOSE_CHECK_INITIALIZATIONS = 2;
	public static final int STEP_CT_CLOSE_EXECUTE_ERROR = 3;
	
	public String toString();
}
