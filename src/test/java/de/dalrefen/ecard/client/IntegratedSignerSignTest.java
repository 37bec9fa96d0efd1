package de.dalrefen.ecard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.integrated.SignerIntegratedInstance;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The integrated signer's sign operation over SOAP, entered behind the licence check (here the test
 * hands the process its licensed key provider, the sign service): the call's documents signed
 * through the sign process into the call's output folder.
 */
class IntegratedSignerSignTest
{
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; the input document and
	 * the out folder both live here.
	 */
	@TempDir
	Path dir;

	/** the sign operation of the service, as a SOAP caller sees it */
	@WebService(name = "SignerIntegratedInstance", targetNamespace = "drariren")
	@SOAPBinding(style = SOAPBinding.Style.RPC)
	public interface SignPort
	{
		/**
		 * The proxy maps calls by these parameter names, by the RPC style and by the service name
		 * and namespace, so they must match the published WSDL.
		 */
		boolean sign(@WebParam(name = "serialNumber") String serialnumber, @WebParam(name = "inputFiles") String[] inputFile,
			@WebParam(name = "targetFolderType") TargetFolderType targetFolderType, @WebParam(name = "outputFolder") String outputFolder,
			@WebParam(name = "signatureFormat") SignatureType signatureType, @WebParam(name = "pdfSignatureType") PDFSignatureType pdfSignatureType,
			@WebParam(name = "advancedPDFReason") String advancedPDFReason, @WebParam(name = "createTimestamp") BooleanTriState createTimestamp,
			@WebParam(name = "processPolicy") ProcessPolicy processPolicy, @WebParam(name = "licenceXML") String licenceXML,
			@WebParam(name = "configuration") String configurationXML);
	}

	/** the signer, its processes entered behind the licence check with the sign service licensed */
	static class SignerBehindLicence extends Signer
	{
		@Override
		protected synchronized boolean run(AbstractWebProcess process, String licenceXML, String configurationXML)
		{
			// The list holds one entry, the sign-service key provider. The call counts as a
			// success only when the process returns the OK code.
			return process.run(List.of("process/sign/key/signservice")) == ErrorCode.OK.getReturnCode();
		}
	}

	@Test
	void signedThroughTheSignProcess() throws Exception
	{
		// Initialises the global Config before the endpoint is published and the process reads it.
		Config.init(null, false);
		int port;
		// Port 0 lets the system choose a free port. The socket is closed again so that the
		// endpoint can bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		String address = "http://127.0.0.1:" + port + "/signer";
		// The web service class has the same simple name as the imported SignerIntegratedInstance,
		// so its full name is used. It wraps the overriding signer.
		Endpoint endpoint = Endpoint.publish(address, new de.dalrefen.ecard.client.webservice.SignerIntegratedInstance(new SignerBehindLicence()));
		try (SignServiceLogin login = new SignServiceLogin())
		{
			byte[] text = "to be signed".getBytes(StandardCharsets.UTF_8);
			Path document = Files.write(dir.resolve("a.txt"), text);
			SignPort signer = Service.create(new URL(address + "?wsdl"), SignerIntegratedInstance.SERVICE)
				.getPort(SignerIntegratedInstance.PORT, SignPort.class);

			// With oneSpecial the result goes to the given out folder. With PKCS7 the output file
			// is named after the input plus ".p7m", the name read below.
			assertTrue(signer.sign("", new String[] { document.toString() }, TargetFolderType.oneSpecial, dir.resolve("out").toString(),
				SignatureType.PKCS7, PDFSignatureType.DEFAULT, "", BooleanTriState.DEFAULT, ProcessPolicy.runProcess, "", ""));
			CMSSignedData signed = new CMSSignedData(Files.readAllBytes(dir.resolve("out/a.txt.p7m")));
			// Takes the first signer info from the signature.
			SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
			assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(login.pki.certificate)));
			// getSignedContent returns the encapsulated data, so this checks that the document
			// itself is carried inside the signature.
			assertEquals(new String(text, StandardCharsets.UTF_8), new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
		}
		finally
		{
			// Stops the endpoint even when an assertion fails, freeing the port.
			endpoint.stop();
		}
	}
}
