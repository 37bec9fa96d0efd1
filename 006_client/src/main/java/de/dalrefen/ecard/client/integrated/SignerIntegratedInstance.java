/*
 * JAX-WS client interface for the integrated signer's RPC-style SOAP service. SERVICE and PORT, in
 * namespace drariren, are the names that AbstractIntegratedCaller passes to Service.create and
 * getPort.
 */
package de.dalrefen.ecard.client.integrated;

import de.dalrefen.ecard.client.webservice.client.VerifyRequest;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.namespace.QName;

/**
 * Client view (port) of the integrated signer's SOAP service.
 */
@WebService(name = "SignerIntegratedInstance", targetNamespace = "drariren")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface SignerIntegratedInstance
{
	QName SERVICE = new QName("drariren", "SignerIntegratedInstanceService");

	QName PORT = new QName("drariren", "SignerIntegratedInstancePort");

	String getVersion();

	/**
	 * Sends the client-side VerifyRequest under the part name verifyRequest.
	 */
	boolean verifyRequest(@WebParam(name = "verifyRequest") VerifyRequest verifyRequest);
}
