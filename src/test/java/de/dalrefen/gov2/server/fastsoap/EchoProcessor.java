package de.dalrefen.gov2.server.fastsoap;

/**
 * Test delegate: answers &lt;echo&gt; with the request, "fault" with a SOAP fault and "cold" as a
 * component that is not hot.
 */
public class EchoProcessor implements ContentProcessor {

	@Override
	public String processContent(final String request) throws SoapFaultException, SystemNotHotException {
		if (request.contains("fault")) {
			throw new SoapFaultException("Client", "bad request", null);
		}
		if (request.contains("cold")) {
			throw new SystemNotHotException("Echo");
		}
		return "<echo>" + request + "</echo>";
	}
}
