package de.dalrefen.gov2.server.fastsoap;

/**
 * Interface for web service implementations.
 *
 * This is the interface you have to implement in order to get your web service running using
 * the {@link SimpleSoapServlet}.
 *
 */
public interface ContentProcessor {

    /**
     * process the request and return the response string to be sent to the client.
     *
     * @param request the request to be processed.
     * @return result of the processing.
     * @throws SoapFaultException if the processing reveals that the request is semantically not
     * ok or some serious error occured.
     * @throws SystemNotHotException if the system is unable to process the request (e.g. component
     * failure or overload)
     */
	public String processContent(String request) throws SoapFaultException, SystemNotHotException;
}
