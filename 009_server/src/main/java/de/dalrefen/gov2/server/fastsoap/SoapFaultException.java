/*
 * Carries the values that SimpleSoapServlet writes into a SOAP fault: the code, the string, the
 * actor and the details. Each one is kept in its own final field, apart from the exception's
 * message.
 */
package de.dalrefen.gov2.server.fastsoap;

/**
 * Throwing this exception will lead to a SOAP fault to be sent to the client.
 *
 */
@Deprecated
 public class SoapFaultException extends Exception {
	private static final long serialVersionUID = 8715947228574422929L;

	private final String faultCode;
	private final String faultString;
	private final String faultActor;
	private final String details;
	private final Throwable cause;

	public SoapFaultException(String faultCode, String details, Throwable cause) {
		// A null fault code falls back to "temporary_not_available". The servlet prefixes the code
		// with "soapenv:", so it never writes an empty faultcode element.
		this.faultCode = faultCode == null ? "temporary_not_available" : faultCode;
		this.details = details;
		this.cause = cause;
		// This shorter constructor always uses an empty fault string and the actor "client".
		this.faultString = "";
		this.faultActor = "client";
	}

	public SoapFaultException(String faultCode, String faultString, String faultActor, String details, Throwable cause) {
		this.faultCode = faultCode == null ? "temporary_not_available" : faultCode;
		this.details = details;
		this.cause = cause;
		this.faultString = faultString;
		this.faultActor = faultActor;
	}

	@Override
	public synchronized Throwable getCause() {
		// Neither constructor passes the cause to the superclass, so this override is what exposes
		// it.
		return cause;
	}

	public String getDetails() {
		return details;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultActor() {
		return faultActor;
	}

	public String getFaultString() {
		return faultString;
	}

}
