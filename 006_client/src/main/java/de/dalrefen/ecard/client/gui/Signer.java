/*
 * Serves the integrated signer's SOAP jobs. publish starts a JAX-WS endpoint around this object.
 * Each sign, verify, decrypt or encrypt call turns its arguments into SignerProperties through
 * settings, builds the matching process and hands it to run. run is synchronized, so jobs on one
 * Signer go one after another, and it holds the volatile state at running until the process
 * returns; getStatus reports that state. The request variants unpack their object into the flat
 * calls, card queries first load the card key store through Config, and killInstance stops the
 * endpoint and the card access.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.WebSigner;
import de.dalrefen.ecard.client.WebSignerAbstractParameter;
import de.dalrefen.ecard.client.decrypt.Decrypt;
import de.dalrefen.ecard.client.encrypt.Encrypt;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.sign.Sign;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.Validate;
import de.dalrefen.ecard.client.webservice.SignerFunctionHandler;
import de.dalrefen.ecard.client.webservice.SignerIntegratedInstance;
import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.PortUtils;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Endpoint;

import opencard.core.terminal.CardTerminalException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The integrated signer: runs the jobs of the SOAP service through the signer's processes, one at a
 * time. {@link #main} publishes the service at the address PortUtils gives.
 */
public class Signer implements SignerFunctionHandler
{
	private static final Logger LOG = LogManager.getLogger(Signer.class);

	/**
	 * Volatile so that getStatus, which does not take the lock, sees running while another thread
	 * is inside run.
	 */
	private volatile FrameworkStatus.FrameworkState state = FrameworkStatus.FrameworkState.ready;

	/**
	 * Set only by publish; a Signer built any other way keeps null, which killInstance checks.
	 */
	private Endpoint endpoint;

	public static void main(String[] args)
	{
		// Called only for its effect before the service is published; its result is dropped.
		Config.getSecurityProvider();
		publish(PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, false));
	}

	/**
	 * Publishes a new signer's SOAP service.
	 *
	 * @param wsdl the service's WSDL URL (ending in ?wsdl)
	 * @return the signer behind the service
	 */
	public static Signer publish(URL wsdl)
	{
		// The endpoint address is the WSDL URL with every "?wsdl" text removed.
		String address = wsdl.toString().replace("?wsdl", "");
		Signer signer = new Signer();
		// The endpoint is stored before the signer is returned, so killInstance on the returned
		// object can stop it.
		signer.endpoint = Endpoint.publish(address, new SignerIntegratedInstance(signer));
		LOG.info("integrated signer published at {}", address);
		return signer;
	}

	public FrameworkStatus getStatus()
	{
		return new FrameworkStatus(state);
	}

	public String getVersion()
	{
		return WebSigner.getComponentVersion();
	}

	/**
	 * @return whether a card with this serial number (ICCSN, hex) is in a reader
	 */
	public boolean checkCard(String serialNumber)
	{
		// If the card key store cannot be loaded, the answer is no card rather than an exception.
		if (!loadCards())
		{
			return false;
		}
		for (Card card : CardObjectRegistryImpl.getInstance().getCards())
		{
			// Compared ignoring case, so an upper- or lower-case hex serial number matches; a null
			// serialNumber never matches, because equalsIgnoreCase returns false for null.
			if (card.getICCSNAsHexString().equalsIgnoreCase(serialNumber))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the card readers of the card key store, each with whether a card is in it
	 */
	public List<CardReader> getAvailableCardReader()
	{
		List<CardReader> result = new ArrayList<>();
		if (loadCards())
		{
			for (Terminal terminal : CardObjectRegistryImpl.getInstance().getTerminals())
			{
				boolean cardPresent;
				try
				{
					// Asks the terminal about slot 0 only.
					cardPresent = terminal.getCardTerminal().isCardPresent(0);
				}
				catch (CardTerminalException e)
				{
					LOG.warn("reader {}: {}", terminal.getName(), e.getMessage());
					// A reader whose query fails is still listed, shown without a card, instead of
					// failing the whole call.
					cardPresent = false;
				}
				result.add(new CardReader(terminal.getName(), cardPresent));
			}
		}
		return result;
	}

	/**
	 * Reads the cards again.
	 */
	public boolean reinitCards()
	{
		try
		{
			// Errors are logged and mapped to false, so the SOAP caller gets a result and no
			// fault.
			return Config.reinitCards();
		}
		catch (GeneralSecurityException | IOException e)
		{
			LOG.error("cards can't be read again: {}", e.getMessage(), e);
			return false;
		}
	}

	private static boolean loadCards()
	{
		try
		{
			// Called only to load the store; success means no exception, and the returned store is
			// not used here.
			Config.getCardKeyStore();
			return true;
		}
		catch (GeneralSecurityException | IOException e)
		{
			LOG.error("card key store can't be loaded: {}", e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean sign(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, SignatureType signatureType,
		PDFSignatureType pdfSignatureType, String advancedPDFReason, BooleanTriState createTimestamp, ProcessPolicy processPolicy, String licenceXML,
		String configurationXML)
	{
		SignerProperties props = settings(serialnumber, inputFile, targetFolderType, outputFolder);
		// Only set when given; otherwise the process keeps its default signature type.
		if (signatureType != null)
		{
			props.setProperty(Sign.SIGNATURE_TYPE, signatureType.name());
		}
		if (advancedPDFReason != null)
		{
			props.setProperty(Sign.PDF_REASON, advancedPDFReason);
		}
		// True only if the process returns the OK return code.
		return run(new Sign(props), licenceXML, configurationXML);
	}

	@Override
	public boolean verify(String[] inputFile, TargetFolderType targetFolderType, String outputFolder, ProcessPolicy processPolicy, String licenceXML,
		String configurationXML)
	{
		// A null serial number, so no card setting for the key step is made.
		return run(new Validate(settings(null, inputFile, targetFolderType, outputFolder)), licenceXML, configurationXML);
	}

	@Override
	public boolean decrypt(String serialnumber, String[] inputFiles, TargetFolderType targetFolderType, String outputFolder,
		BooleanTriState extractZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML)
	{
		return run(new Decrypt(settings(serialnumber, inputFiles, targetFolderType, outputFolder)), licenceXML, configurationXML);
	}

	@Override
	public boolean encrypt(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder,
		BooleanTriState createZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML)
	{
		return run(new Encrypt(settings(serialnumber, inputFile, targetFolderType, outputFolder)), licenceXML, configurationXML);
	}

	@Override
	public boolean signRequest(SignRequest r)
	{
		// The request's file list becomes the array that the flat call expects.
		return sign(r.getSerialNumber(), r.getInputFiles().toArray(new String[0]), r.getTargetFolderType(), r.getOutputFolder(), r.getSignatureFormat(),
			r.getPdfSignatureType(), r.getAdvancedPDFReason(), r.getCreateTimestamp(), r.getProcessPolicy(), r.getLicenceXML(), r.getConfigurationXML());
	}

	@Override
	public boolean verifyRequest(VerifyRequest r)
	{
		return verify(r.getInputFiles().toArray(new String[0]), r.getTargetFolderType(), r.getOutputFolder(), r.getProcessPolicy(), r.getLicenceXML(),
			r.getConfigurationXML());
	}

	@Override
	public boolean encryptRequest(EncryptRequest r)
	{
		return encrypt(r.getSerialNumber(), r.getInputFiles().toArray(new String[0]), r.getTargetFolderType(), r.getOutputFolder(),
			r.getCreateZipArchivBeforeEncrypt(), r.getProcessPolicy(), r.getLicenceXML(), r.getConfigurationXML());
	}

	@Override
	public boolean decryptRequest(DecryptRequest r)
	{
		return decrypt(r.getSerialNumber(), r.getInputFiles().toArray(new String[0]), r.getTargetFolderType(), r.getOutputFolder(),
			r.getExtractZipArchiv(), r.getProcessPolicy(), r.getLicenceXML(), r.getConfigurationXML());
	}

	/**
	 * Stops the SOAP service and the card access, so that the signer ends.
	 */
	@Override
	public void killInstance()
	{
		// Null when this Signer was not created by publish.
		if (endpoint != null)
		{
			endpoint.stop();
		}
		try
		{
			// Card access is stopped even when there was no endpoint; a failure here is only
			// logged.
			Config.stopCards();
		}
		catch (GeneralSecurityException | IOException e)
		{
			LOG.error("card access can't be stopped: {}", e.getMessage(), e);
		}
	}

	/**
	 * @return the process settings of a call: its documents, target folder and the card's serial
	 *         number for the key step
	 */
	private static SignerProperties settings(String serialnumber, String[] inputFiles, TargetFolderType targetFolderType, String outputFolder)
	{
		SignerProperties props = new SignerProperties();
		// A null array adds no files. Keys are numbered from 0: two files give FILES/_0 and
		// FILES/_1.
		for (int i = 0; inputFiles != null && i < inputFiles.length; i++)
		{
			props.setProperty(AbstractWebProcess.FILES + "/_" + i, inputFiles[i]);
		}
		if (targetFolderType != null)
		{
			props.setProperty(AbstractWebProcess.TARGET_FOLDER_TYPE, targetFolderType.name());
		}
		if (outputFolder != null)
		{
			props.setProperty(AbstractWebProcess.TARGET_FOLDER, outputFolder);
		}
		// A null or empty serial number leaves the key step's card setting unset.
		if (serialnumber != null && !serialnumber.isEmpty())
		{
			props.setProperty(AbstractWebProcess.SELECT_KEYS + "/keyprovider/_1/cardKP/serialnumber", serialnumber);
		}
		return props;
	}

	/**
	 * Runs the process with the caller's licence and configuration, if given.
	 */
	protected synchronized boolean run(AbstractWebProcess process, String licenceXML, final String configurationXML)
	{
		// Set while holding the lock, so running covers exactly one job at a time.
		state = FrameworkStatus.FrameworkState.running;
		try
		{
			// Without a licence, setProductFunctions is not called for this job.
			if (licenceXML != null && !licenceXML.isEmpty())
			{
				XMLProperties licence = new XMLProperties();
				try
				{
					licence.loadFromXML(new ByteArrayInputStream(licenceXML.getBytes(StandardCharsets.UTF_8)));
				}
				catch (IOException e)
				{
					// After a read error the properties loaded so far, possibly none, still go
					// into ProductFunctions.
					LOG.error("licence can't be read: {}", e.getMessage());
				}
				Config.getInstance().setProductFunctions(new ProductFunctions(licence));
			}
			// Handed over on every job, even when configurationXML is null, replacing what an
			// earlier job set.
			WebSigner.setConfiguration(new WebSignerAbstractParameter()
			{
				@Override
				public String getConfigurationXML()
				{
					return configurationXML;
				}
			});
			// Example: a process returning any code other than ErrorCode.OK's gives false.
			return process.process() == ErrorCode.OK.getReturnCode();
		}
		finally
		{
			// In finally, so state returns to ready even when the process throws.
			state = FrameworkStatus.FrameworkState.ready;
		}
	}
}
