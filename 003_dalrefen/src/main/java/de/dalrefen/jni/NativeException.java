package de.dalrefen.jni;

import de.dalrefen.common.StringRepresentable;

/**
 * Base class NativeException.
 *
 * Carries the error codes reported by native methods.
 */
public class NativeException extends Exception implements StringRepresentable {
	
	/**
	 * Only the full constructor sets all three fields. The shorter constructors leave them null,
	 * except that the Class-only constructor sets nativeStepDefinitionClass.
	 */
	private final Class<?> nativeStepDefinitionClass;
	private final Integer nativeStep;
	private final String nativeMessage;
	
	/**
	 *  Returns the nativeStepDefinition-class.
	 */
	public final Class<?> getNativeStepDefinitionClass() {
  	return this.nativeStepDefinitionClass;
  }
	
		
	/**
   * Returns the nativeMessage.
   * 
   * @return nativeMessage
   */
	public String getNativeMessage() {
		return this.nativeMessage;
	}

	
	/**
   * Returns the nativeStep.
   * 
   * @return nativeStep
   */
	public Integer getNativeStep() {
		return this.nativeStep;
	}

	// /////////////////////////////////////////////////////////////////////////
	// implementation of static methods.
	// /////////////////////////////////////////////////////////////////////////
	
	/** Converts a negative error code to its unsigned 32 bit value. */
	public static Long convertCode(Long code) {
    Long result = null;
    // A null input gives null, which convertHexCode turns into "".
    if (code == null) {
    	return result;
    }
    if (code < 0) {
    	// Adds 2^32 in double arithmetic and truncates to long. For example, -1 becomes
    	// 4294967295, which convertHexCode renders as "ffffffff". Codes below -2^32 remain
    	// negative.
    	result = (long)(code + Math.pow(2, 32));
    } else {
      result =  code;
    }
    return result;
	}
 
	/** Implementation to convert a long error code to a hex representation in form of a string */
	public static String convertHexCode(Long code) {
		String result = "";
    if (code == null) {
    	return result;
    }
    // Produces lowercase digits with no "0x" prefix and no padding, so 255 gives "ff". A negative
    // input keeps its minus sign.
    result = Long.toString(code, 16);
    return result;
	}


	// /////////////////////////////////////////////////////////////////////////
	// implementation of constructor and methods.
	// /////////////////////////////////////////////////////////////////////////
		
  /** Constant Default Serial Version UID for Java-Error-Classes. */
  private static final long serialVersionUID = 1L;
  
  private final long code;

  private final String hexCode;
  
  private final String methodName;
  
  private final Long systemCode;

  private final String systemHexCode;
      

  /** Constructor. */
  public NativeException() {
    // The default code -1 gives hexCode "ffffffff". The message is "" rather than null.
    this("", "", -1, null, null, null, null);
  }

  
  /** Constructor. 
   * @param nativeStepDefinitionClass the class with the native steps
   * */
  public NativeException(Class<?> nativeStepDefinitionClass) {
  	this("", "", -1, null, nativeStepDefinitionClass, null, null);
  }

  /** Constructor. 
   * @param aMessage the Java message */
  public NativeException(String aMethodName, String aMessage, long aCode) {
    this(aMethodName, aMessage, aCode, null, null, null, null);
  }
  
  public NativeException(String aMethodName, String aMessage, long aCode, long nativeCode) {
    // A primitive long argument binds here rather than to the Long overload. Both end with the
    // same boxed systemCode.
    this(aMethodName, aMessage, aCode, Long.valueOf(nativeCode), null, null, null);
  }


  /**
   * A null nativeCode leaves systemCode and systemHexCode null.
   */
  public NativeException(String aMethodName, String aMessage, long aCode, Long nativeCode) {
    this(aMethodName, aMessage, aCode, nativeCode, null, null, null);
  }


  /**
   * Constructor.
   * @param aMethodName the native method
   * @param aMessage the Java message
   * @param aCode the Java Errno
   * @param nativeCode the native Errno
   * @param nativeStepDefinitionClass the class with the native steps
   * @param nativeMessage the message from the native code
   * @param nativeStep the step number of the native scenario
   */
	public NativeException(String aMethodName, String aMessage, long aCode, Long nativeCode,
			Class<?> nativeStepDefinitionClass, String nativeMessage, Integer nativeStep) {
		super(aMessage);
		this.methodName = aMethodName;
		this.code = aCode;
		// The hex form is computed once. Since the fields are final, it always matches code.
		this.hexCode = convertHexCode(convertCode(this.code));
		// A missing native code gives a null systemHexCode, not the "" that convertHexCode would
		// return for null.
		if (nativeCode != null) {
			this.systemCode = nativeCode;
			this.systemHexCode = convertHexCode(convertCode(this.systemCode));
		} else {
			this.systemCode = null;
			this.systemHexCode = null;
		}
		this.nativeStepDefinitionClass = nativeStepDefinitionClass;
		this.nativeMessage = nativeMessage;
		this.nativeStep = nativeStep;
	}

  
  /** Nehmt den Fehlercode zurueck. */
  public final long getCode() {
    return this.code;
  }
    
  /** Nehmt den Fehlercode in einer Hex-Dartstellung zurueck. */
  public final String getHexCode() {
    return this.hexCode;
  }
  
  /** Nehmt den Name der Java-Methode zurueck. */
  public final String getMethodName() {
    return this.methodName;
  }

  /** Nehme den nativen Fehlercode zurueck. */
  public final Long getSystemCode() {
    return this.systemCode;
  }
  
  /** Nehme den nativen Fehlercode in einer Hex-Darstellung zurueck. */
  public final String getSystemHexCode() {
    return this.systemHexCode;
  }
    

  /** @see java.lang.Throwable#toString() */ 
  @Override
  public final String toString() {
    // Optional parts appear only when set: the system codes when non-null, the native message when
    // non-empty, and the step definition class only together with a step number.
    return getClass().getName() +
           " (MethodName: " + this.methodName + 
           ", Message: " + super.getMessage() +
           ", ErrorCode (Hex): " + this.hexCode +
           ", ErrorCode: " + this.code+
           (   this.systemCode != null
           	 ? ", System-ErrorCode (Hex): " + this.systemHexCode +
               ", System-ErrorCode: " + this.systemCode
             : ""
           ) +
           (   this.nativeMessage != null && this.nativeMessage.length() > 0
         	 ? ", native message: " + this.nativeMessage
           : ""	 
           ) +

           (   this.nativeStep != null
           	 ? ", native step: " + this.nativeStep
           	 : ""
           ) +		 
           (   this.nativeStep != null && this.nativeStepDefinitionClass!= null
           	 ? ", native step defintions at: " + this.nativeStepDefinitionClass.getName()
           	 : ""	
           ) +
           ")";
  }
  
}
