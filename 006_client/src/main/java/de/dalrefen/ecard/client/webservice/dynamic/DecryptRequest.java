/*
 * JAXB bean the integrated signer receives for a decrypt job, bound by field access to
 * decryptRequest in namespace drariren. Signer.decryptRequest turns inputFiles into an array and
 * passes each field to its flat decrypt call.
 */
package de.dalrefen.ecard.client.webservice.dynamic;

import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.TargetFolderType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the integrated signer's decrypt operation, with the same values as the flat operation.
 */
@XmlType(name = "decryptRequest", namespace = "drariren")
@XmlAccessorType(XmlAccessType.FIELD)
public class DecryptRequest
{
	/**
	 * Serial number of the card to use; Signer.settings stores it only when not empty.
	 */
	private String serialNumber;

	/**
	 * No setter: the list is filled through getInputFiles or by JAXB; it starts empty.
	 */
	private List<String> inputFiles = new ArrayList<>();

	private TargetFolderType targetFolderType;

	private String outputFolder;

	/**
	 * TRUE, FALSE or DEFAULT; null when the element is absent.
	 */
	private BooleanTriState extractZipArchiv;

	private ProcessPolicy processPolicy;

	/**
	 * Only used in Signer.run when not empty.
	 */
	private String licenceXML;

	/**
	 * Passed on to WebSigner.setConfiguration as it is, even when null.
	 */
	private String configurationXML;

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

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

	public BooleanTriState getExtractZipArchiv()
	{
		return extractZipArchiv;
	}

	public void setExtractZipArchiv(BooleanTriState extractZipArchiv)
	{
		this.extractZipArchiv = extractZipArchiv;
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
		// licenceXML and configurationXML are left out of the text.
		return "DecryptRequest [" + "serialNumber=" + serialNumber + ", " + "inputFiles=" + inputFiles + ", " + "targetFolderType=" + targetFolderType + ", " + "outputFolder=" + outputFolder + ", " + "extractZipArchiv=" + extractZipArchiv + ", " + "processPolicy=" + processPolicy + "]";
	}
}
