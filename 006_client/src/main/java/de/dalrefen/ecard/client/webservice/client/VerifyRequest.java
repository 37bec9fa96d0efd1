/*
 * Client-side JAXB bean for a verify job, bound field by field to verifyRequest in namespace
 * drariren and sent through SignerIntegratedInstance.verifyRequest.
 */
package de.dalrefen.ecard.client.webservice.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Client view of the integrated signer's verify request.
 */
@XmlType(name = "verifyRequest", namespace = "drariren")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyRequest
{
	/**
	 * No setter: callers add to the live list that getInputFiles returns; it starts empty, not
	 * null.
	 */
	private List<String> inputFiles = new ArrayList<>();

	private TargetFolderType targetFolderType;

	private String outputFolder;

	private ProcessPolicy processPolicy;

	private String licenceXML;

	private String configurationXML;

	public List<String> getInputFiles()
	{
		return inputFiles;
	}

	public TargetFolderType getTargetFolderType()
	{
		return targetFolderType;
	}

	public void setTargetFolderType(TargetFolderType targetFolderType)
	{
		this.targetFolderType = targetFolderType;
	}

	public String getOutputFolder()
	{
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder)
	{
		this.outputFolder = outputFolder;
	}

	public ProcessPolicy getProcessPolicy()
	{
		return processPolicy;
	}

	public void setProcessPolicy(ProcessPolicy processPolicy)
	{
		this.processPolicy = processPolicy;
	}

	public String getLicenceXML()
	{
		return licenceXML;
	}

	public void setLicenceXML(String licenceXML)
	{
		this.licenceXML = licenceXML;
	}

	public String getConfigurationXML()
	{
		return configurationXML;
	}

	public void setConfigurationXML(String configurationXML)
	{
		this.configurationXML = configurationXML;
	}

	@Override
	public String toString()
	{
		// licenceXML and configurationXML are left out, so printing a request does not show those
		// documents.
		return "VerifyRequest [" + "inputFiles=" + inputFiles + ", " + "targetFolderType=" + targetFolderType + ", " + "outputFolder=" + outputFolder + ", " + "processPolicy=" + processPolicy + "]";
	}
}
