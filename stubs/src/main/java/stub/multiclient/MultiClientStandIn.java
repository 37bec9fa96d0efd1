// Stand-in for the MultiClient program of terminal-server installations: a SOAP service that hands
// each user session its own port for the integrated signer.
package stub.multiclient;

import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.MultiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

@WebService(endpointInterface = "de.dalrefen.ecard.client.webservice.client.service.ports.MultiClient", targetNamespace = "drariren.service",
	serviceName = "MultiClientService", portName = "MultiClientPort")
public class MultiClientStandIn implements MultiClient
{
	private final int firstPort;

	private final Map<String, Integer> ports = new ConcurrentHashMap<>();

	/**
	 * @param firstPort the port of the first session; each further session gets the next one
	 */
	public MultiClientStandIn(int firstPort)
	{
		this.firstPort = firstPort;
	}

	@Override
	public int getCurrentPort(Application application, String user, String clientName, String sessionName)
	{
		String session = application + "|" + user + "|" + clientName + "|" + sessionName;
		synchronized (ports)
		{
			return ports.computeIfAbsent(session, s -> firstPort + ports.size());
		}
	}
}
