/*
 * Operations that Signer implements for the integrated service. There are four flat jobs taking
 * files, target folder, policy, licence and configuration XML. Four request variants carry the
 * same values in one object and delegate to them, and killInstance ends the instance. In Signer
 * each job returns whether its process ended with the OK code.
 */
package de.dalrefen.ecard.client.webservice;

import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;

/**
 * The jobs the integrated signer takes.
 */
public interface SignerFunctionHandler
{
	/**
	 * serialnumber picks the card for the key step; Signer ignores it when null or empty.
	 */
	boolean sign(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, SignatureType signatureType,
		PDFSignatureType pdfSignatureType, String advancedPDFReason, BooleanTriState createTimestamp, ProcessPolicy processPolicy, String licenceXML,
		String configurationXML);

	/**
	 * No serial number: verification is set up without a card setting.
	 */
	boolean verify(String[] inputFile, TargetFolderType targetFolderType, String outputFolder, ProcessPolicy processPolicy, String licenceXML,
		String configurationXML);

	boolean decrypt(String serialnumber, String[] inputFiles, TargetFolderType targetFolderType, String outputFolder, BooleanTriState extractZipArchiv,
		ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	boolean encrypt(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, BooleanTriState createZipArchiv,
		ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	/**
	 * Ends the instance: stops the service endpoint and the card access.
	 */
	void killInstance();

	boolean signRequest(SignRequest signRequest);

	boolean verifyRequest(VerifyRequest verifyRequest);

	boolean encryptRequest(EncryptRequest encryptRequest);

	boolean decryptRequest(DecryptRequest decryptRequest);
}
