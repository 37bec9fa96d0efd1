package de.dalrefen.ecard.client.webservice.client.service.ports;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The MultiClient service of terminal-server sessions: hands each user session its own port.
 */
@WebService(name = "MultiClient", targetNamespace = "drariren.service")
public interface MultiClient
{
	int getCurrentPort(@WebParam(name = "application") Application application, @WebParam(name = "user") String user,
		@WebParam(name = "clientName") String clientName, @WebParam(name = "sessionName") String sessionName);
}
