package de.dalrefen.gov2.server.fastsoap;

import javax.servlet.http.HttpServletRequest;

/**
 * The same as {@link ContentProcessor} - but this interface allows access to the HttpServletRequest. Implement this interface
 * if you need to access the servlet request which contains the SOAP body. To do so - just implement <code>processContent(HttpServletRequest, String)</code>
 * instead of <code>processContent(String)</code>.
 *
 *
 */
public interface RequestAwareContentProcessor extends ContentProcessor {
	/**
	 * see interface doc.
	 *
	 * @param httpRequest
	 * @param soapBody
	 * @return
	 * @throws SoapFaultException
	 * @throws SystemNotHotException
	 */
	public String processContent(final HttpServletRequest httpRequest, final String soapBody)
		 	throws SoapFaultException, SystemNotHotException;
}
