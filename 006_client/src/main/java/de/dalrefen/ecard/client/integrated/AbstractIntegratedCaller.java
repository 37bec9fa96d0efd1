/*
 * Command-line side of the integrated signer. run takes the WSDL URL from the params, or from
 * PortUtils when none is given, and gets a port through getSigner with retries. It lets the
 * subclass's callDrarirenSigner make the call and maps the outcome to an ErrorCode: no port, or a
 * WebServiceException, gives WEBSERVICE_NOT_REACHABLE, and a false result gives PROCESS_FAILED. A
 * start line and an end line go to log4j and are appended to the params' log file.
 */
package de.dalrefen.ecard.client.integrated;

import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.PortUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the command-line callers of the integrated signer: finds the signer's service, hands it
 * the job and turns the outcome into an error code. Each run is noted in the caller's log file.
 */
public abstract class AbstractIntegratedCaller
{
	private static final Logger LOG = LogManager.getLogger(AbstractIntegratedCaller.class);

	/**
	 * Pause between two port lookup attempts.
	 */
	private static final long RETRY_PAUSE_MS = 100;

	/**
	 * @return the error code's return code, -1 if the job was done without error
	 */
	public int run(AbstractIntegratedParams params)
	{
		URL wsdl = params.getWebServiceURL();
		if (wsdl == null)
		{
			wsdl = PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, false);
		}
		log(params, "start " + getClass().getSimpleName() + " " + wsdl);
		ErrorCode result;
		SignerIntegratedInstance signer = getSigner(wsdl, params.getMaxGetWebserviceRetryCount());
		if (signer == null)
		{
			result = ErrorCode.WEBSERVICE_NOT_REACHABLE;
		}
		else
		{
			try
			{
				// Only a WebServiceException is caught; other exceptions from the subclass leave
				// run without an end line.
				result = callDrarirenSigner(params, signer) ? ErrorCode.OK : ErrorCode.PROCESS_FAILED;
			}
			catch (WebServiceException e)
			{
				LOG.error("", e);
				result = ErrorCode.WEBSERVICE_NOT_REACHABLE;
			}
		}
		log(params, "end " + result.getReturnCode() + " " + result.name() + " : " + result.getDescription());
		// OK maps to -1. Every other result gives its own return code, for example the code of
		// PROCESS_FAILED when the signer answered false.
		return result == ErrorCode.OK ? -1 : result.getReturnCode();
	}

	private static SignerIntegratedInstance getSigner(URL wsdl, int retries)
	{
		// Math.max makes a count of zero or less still try once. The params' default of 200 allows
		// up to 200 attempts with 100 ms pauses between them.
		for (int i = 0; i < Math.max(1, retries); i++)
		{
			try
			{
				// Returns on the first attempt that builds the port.
				return Service.create(wsdl, SignerIntegratedInstance.SERVICE).getPort(SignerIntegratedInstance.PORT, SignerIntegratedInstance.class);
			}
			catch (WebServiceException e)
			{
				LOG.debug("signer service {} not reachable: {}", wsdl, e.getMessage());
			}
			try
			{
				Thread.sleep(RETRY_PAUSE_MS);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag set for the caller and gives up with no port.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		LOG.error("signer service {} not reachable", wsdl);
		return null;
	}

	private static void log(AbstractIntegratedParams params, String line)
	{
		LOG.info(line);
		try
		{
			// CREATE and APPEND: the file is made on first use and then grows by one timestamped
			// line per entry.
			Files.write(Paths.get(params.getLogFileName()), (LocalDateTime.now() + " " + line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			// A failed write is only logged; the run goes on.
			LOG.error("log file {} can't be written", params.getLogFileName(), e);
		}
	}

	/**
	 * Subclasses make their call on the port and return the signer's boolean answer.
	 */
	protected abstract boolean callDrarirenSigner(AbstractIntegratedParams params, SignerIntegratedInstance signerInstance)
		throws IllegalArgumentException;

	protected abstract boolean couldHideAfterProcess();
}
