package de.dalrefen.ecard.client.webservice.client.service.ports;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortUtils {

    private static final Logger LOG = LogManager.getLogger(PortUtils.class);

    // private Constructor
    private PortUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * <p>
     * Generates the WSDL with either a dynamic port obtained by the MultiClient (Terminal Server) or the port given
     * by the SERVICEPORT setting depending on the running environment.
     * However if useNullBinding is set to true the local hostname will be 0.0.0.0 instead of the IP address.
     * </p>
     *
     * @return URL of the WSDL document of the Application.DRARIREN_INTEGRATED_SIGNER WebService
     */
    public static URL generateSignerServiceWSDL(Application application, boolean useNullBinding) {
        // A null application is only logged. The signer application is used in any case.
        if (application == null) {
            LOG.error("Application darf nicht null sein : Application.DRARIREN_INTEGRATED_SIGNER wird verwendet..");
        }
        String localHost = "0.0.0.0";
        if (!useNullBinding) {
            try {
                localHost = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                LOG.error(e, e);
            }
        }
        LOG.debug("localhost = {}", localHost);
        // Dynamic port lookup is always requested from this entry point.
        return generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, localHost, true);
    }

    /**
     * <p>
     * Generates the WSDL with either a dynamic port obtained by the MultiClient (Terminal Server) or the port given
     * by the SERVICEPORT setting (default 8088) depending on the running environment and if the dynamic port is
     * wished.
     * </p>
     * 
     * @param application
     *            only checked for null, the signer Application is always used.
     * @param host
     *            the hostname.
     * @param dynamicPorts
     *            if false only use the SERVICEPORT setting or the default port.
     * @return URL of the WSDL document of the Application.DRARIREN_INTEGRATED_SIGNER WebService
     */
    private static URL generateSignerServiceWSDL(Application application, String host, boolean dynamicPorts) {
        LOG.debug("Application={}{}{}{}{}", application, " host=", host, " dynamicPorts=", dynamicPorts);
        if (application == null) {
            LOG.error("Application darf nicht null sein : Application.DRARIREN_INTEGRATED_SIGNER wird verwendet");
        }
        // This default differs from the MultiClient default of 8086.
        int port = 8088;
        // The system property takes precedence over the environment variable. Unlike in
        // MultiClientService, a non-numeric value is not caught, so the NumberFormatException
        // reaches the caller.
        String servicePortString = System.getProperty("SERVICEPORT", System.getenv("SERVICEPORT"));
        LOG.debug("Try System env SERVICEPORT = {}", servicePortString);
        if (servicePortString != null) {
            port = Integer.parseInt(servicePortString);
        }
        if (dynamicPorts) {
            Map<String, String> enviroment = System.getenv();
            String clientName = System.getProperty("CLIENTNAME", enviroment.get("CLIENTNAME"));
            String sessionName = System.getProperty("SESSIONNAME", enviroment.get("SESSIONNAME"));
            String username = System.getProperty("user.name");
            LOG.info("CLIENTNAME={}{}{}{}{}", clientName, " SESSIONNAME=", sessionName, " userName=", username);
            // A terminal session is assumed only when CLIENTNAME and SESSIONNAME are both
            // non-empty and the session is not "Console". Local sessions keep the SERVICEPORT or
            // default port.
            if (clientName != null && !clientName.isEmpty() && sessionName != null && !sessionName.isEmpty()
                    && !"Console".equals(sessionName)) {
                LOG.info("Try to get MultiClient ...");
                // Fails at once if the MultiClient cannot be reached on the first attempt.
                MultiClient multiService = getMultiClientService();
                if (multiService == null) {
                    String errorMessage = "\nIE requires the MultiClient Service in RDP and terminal server environments.\n"
                            + "IE cannot connect MultiClient Service.\n"
                            + "Start Drariren DATA Boreum MultiClient.exe";
                    LOG.error(errorMessage);
                    throw new RuntimeException(errorMessage, new ConnectException());
                } else {
                    // After a successful first lookup, waits 500 ms and looks up again. This
                    // repeats every 500 ms until a proxy is returned, with no retry limit.
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            LOG.info(e, e);
                            Thread.currentThread().interrupt();
                        }
                        multiService = getMultiClientService();
                    } while (multiService == null);
                    // Replaces any SERVICEPORT value with the port the MultiClient assigns to this
                    // user, client and session.
                    port = multiService.getCurrentPort(Application.DRARIREN_INTEGRATED_SIGNER, username, clientName,
                            sessionName);
                    LOG.info("Terminal server. IE port = {}", port);
                }
            } else {
                LOG.info("IE local.");
            }
        }
        // Null is returned if the host makes the URL invalid.
        URL url = null;
        try {
            url = new URL("http://" + host + ":" + port + "/signer?wsdl");
        } catch (MalformedURLException e) {
            LOG.error(e, e);
        }
        LOG.info("IE WebServiceURL {}", url);
        return url;
    }

    /**
     * @return MultiClient, or null if the service cannot be reached
     */
    public static MultiClient getMultiClientService() {
        MultiClientService service = null;
        MultiClient multiClientInstance = null;
        try {
            service = new MultiClientService();
            LOG.info("MultiClientService wird ausgefuert: {}", service.getWSDLDocumentLocation());
            multiClientInstance = service.getMultiClientServicePort();
        } catch (RuntimeException ex) {
            // service is null only when the MultiClientService constructor threw. Only in that
            // case is the start hint logged.
            if (service == null) {
                LOG.error("Drariren DATA Boreum MultiClient Dienst wird nicht ausgefuert : {}", ex.getMessage());
                LOG.info("Starten Sie : Drariren DATA Boreum MultiClient.exe in "
                        + "C:/Program Files (x86)/Drariren KG/DATA Boreum MultiClient/");
            }
            LOG.debug(ex, ex);
        }
        return multiClientInstance;
    }

}
