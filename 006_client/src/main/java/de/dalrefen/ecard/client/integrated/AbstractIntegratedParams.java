/*
 * Holds the options that the integrated signer's command-line callers parse. Subclasses read
 * option values with fetchNextParam, then call loadLicenceXML and loadConfigurationXML to turn the
 * named files into strings that the getters hand to the call. Defaults: run the whole process,
 * write beside the source files, and try 200 times to reach the service.
 */
package de.dalrefen.ecard.client.integrated;

import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.webservice.client.ProcessPolicy;
import de.dalrefen.ecard.client.webservice.client.TargetFolderType;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Options shared by the integrated signer's command-line callers.
 */
public abstract class AbstractIntegratedParams
{
	protected String helpPath;

	/** the signer's WSDL URL; null: the one PortUtils gives */
	protected URL webServiceURL;

	/**
	 * Default policy when no option sets one.
	 */
	protected ProcessPolicy processPolicy = ProcessPolicy.runProcess;

	protected TargetFolderType targetFolderType = TargetFolderType.sameAsSourceFolder;

	protected String dest;

	protected String logFileName;

	protected String licenceFileName;

	protected String configurationFileName;

	protected Collection<String> source = new ArrayList<>();

	private String licenceXML;

	private String configurationXML;

	/**
	 * Read by AbstractIntegratedCaller.getSigner as its number of lookup attempts.
	 */
	private int maxGetWebserviceRetryCount = 200;

	private int maxStartSignerRetryCount = 100;

	/**
	 * @return the value at index i
	 * @throws SignerException MISSING_PARAM if the option's value is missing
	 */
	protected String fetchNextParam(String[] args, int i) throws SignerException
	{
		// Expects i to be the index just after an option name. For args {"-dest"} and i = 1, it
		// throws MISSING_PARAM naming "-dest"; with i = 0 on empty args, args[i - 1] would itself
		// be out of range.
		if (i >= args.length)
		{
			throw new SignerException(ErrorCode.MISSING_PARAM, args[i - 1], new Exception("missing value of " + args[i - 1]));
		}
		return args[i];
	}

	public void setDest(String dest)
	{
		this.dest = dest;
	}

	public String getDest()
	{
		return dest;
	}

	public void setSourceFiles(List<String> sourceFiles)
	{
		// Copied, so later changes to the caller's list do not reach these params.
		source = new ArrayList<>(sourceFiles);
	}

	public Collection<String> getSource()
	{
		// Returns the stored collection itself, not a copy.
		return source;
	}

	public ProcessPolicy getProcessPolicy()
	{
		return processPolicy;
	}

	public TargetFolderType getTargetFolderType()
	{
		return targetFolderType;
	}

	public URL getWebServiceURL()
	{
		return webServiceURL;
	}

	public String getLogFileName()
	{
		return logFileName;
	}

	public String getLicenceXML()
	{
		return licenceXML;
	}

	public String getConfigurationXML()
	{
		return configurationXML;
	}

	/**
	 * Reads the licence file named by licenceFileName (none if unset).
	 */
	protected void loadLicenceXML() throws SignerException
	{
		// Call after licenceFileName is set; until then getLicenceXML returns null.
		licenceXML = read(licenceFileName);
	}

	/**
	 * Reads the configuration file named by configurationFileName (none if unset).
	 */
	protected void loadConfigurationXML() throws SignerException
	{
		configurationXML = read(configurationFileName);
	}

	private static String read(String fileName) throws SignerException
	{
		// A null or empty name means no file and gives null.
		if (fileName == null || fileName.isEmpty())
		{
			return null;
		}
		try
		{
			// The whole file is read as UTF-8; an IOException becomes FILE_ERROR carrying the file
			// name.
			return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new SignerException(ErrorCode.FILE_ERROR, fileName, e);
		}
	}

	public int getMaxGetWebserviceRetryCount()
	{
		return maxGetWebserviceRetryCount;
	}

	public void setMaxGetWebserviceRetryCount(int count)
	{
		maxGetWebserviceRetryCount = count;
	}

	public int getMaxStartSignerRetryCount()
	{
		return maxStartSignerRetryCount;
	}

	public void setMaxStartSignerRetryCount(int count)
	{
		maxStartSignerRetryCount = count;
	}
}
