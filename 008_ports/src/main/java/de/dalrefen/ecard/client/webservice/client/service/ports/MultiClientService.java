/*
 * Builds a JAX-WS client for the MultiClient web service whose WSDL is served on this machine. A
 * static initializer reads the port from the SERVICEPORT system property or environment variable,
 * falls back to 8086, adds the local IP address and fixes the WSDL URL once per class load. The
 * no-argument constructor binds to that URL and the service QName, which is how
 * PortUtils.getMultiClientService creates it. Both getters then return a MultiClient proxy for the
 * port in the same namespace.
 */
package de.dalrefen.ecard.client.webservice.client.service.ports;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service fuer MultiClient.
 */
@WebServiceClient(name = MultiClientService.MULTI_CLIENT_SERVICE_NAME, targetNamespace = MultiClientService.SERVICE_NAMESPACE, wsdlLocation = "http://127.0.0.1:8086/servicePorts?wsdl")
public class MultiClientService extends Service {

    private static final Logger LOG = LogManager.getLogger(MultiClientService.class);
    private static final URL MULTI_CLIENT_SERVICE_WSDL_LOCATION;
    static final String MULTI_CLIENT_SERVICE_NAME = "MultiClientService"; //$NON-NLS-1$
    static final String SERVICE_NAMESPACE = "drariren.service"; //$NON-NLS-1$
    private static final String MULTI_CLIENT_SERVICE_PORT = "MultiClientPort"; //$NON-NLS-1$

    static {
        // The system property wins over the environment variable of the same name; if both are
        // missing the result is null.
        String servicePortString = System.getProperty("SERVICEPORT", System.getenv("SERVICEPORT"));
        LOG.info("System env SERVICEPORT = {}", servicePortString);
        if (servicePortString == null) {
            servicePortString = "8086";
        }
        LOG.info("Try to get ServicePort SERVICEPORT {} ...", servicePortString);
        // Starting at 8086, the same as the null fallback, means a non-numeric value such as "abc"
        // also ends at 8086 instead of failing class loading.
        int port = 8086;
        try {
            port = Integer.parseInt(servicePortString);
            LOG.info("The SERVICEPORT is used : {}", port);
        } catch (NumberFormatException ex) {
            LOG.info("System env SERVICEPORT don't found. The default SERVICEPORT ist used : 8086");
            port = 8086;
        }
        String localHost = "localhost";
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error(e, e);
        }
        // Stays null if URL construction throws, and the constant then holds that null.
        URL url = null;
        try {
            url = new URL("http://" + localHost + ":" + port + "/servicePorts?wsdl");
        } catch (MalformedURLException e) {
            LOG.error(e, e);
        }
        LOG.info("Multi Client Service URL soll: {}", url);
        // Computed only once per class load, so later changes to SERVICEPORT are not seen by new
        // instances.
        MULTI_CLIENT_SERVICE_WSDL_LOCATION = url;
    }

    /**
     * Lets a caller supply its own WSDL location and service name instead of the computed URL.
     */
    public MultiClientService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MultiClientService() {
        super(MULTI_CLIENT_SERVICE_WSDL_LOCATION, new QName(SERVICE_NAMESPACE, MULTI_CLIENT_SERVICE_NAME));
        LOG.info("MultiClientService ist erstellt : {}", MULTI_CLIENT_SERVICE_WSDL_LOCATION);
    }

    /**
     * @return returns MultiClient
     */
    @WebEndpoint(name = "MultiClientServicePort")
    public MultiClient getMultiClientServicePort() {
        return super.getPort(new QName(SERVICE_NAMESPACE, "MultiClientPort"), MultiClient.class); //$NON-NLS-1$
    }

    /**
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in
     *            the <code>features</code> parameter will have their default values.
     * @return returns MultiClient
     */
    @WebEndpoint(name = "MultiClientServicePort")
    public MultiClient getMultiClientServicePort(WebServiceFeature... features) {
        // Uses the same port QName as the no-argument getter and passes the features on to the
        // proxy.
        return super.getPort(new QName(SERVICE_NAMESPACE, MULTI_CLIENT_SERVICE_PORT), MultiClient.class, features);
    }

}
