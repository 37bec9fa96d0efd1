package de.drariren.csl.remote.sign;

import de.drariren.csc.config.xml.sign.SignOptionsType;
import de.drariren.csc.config.xml.sign.SignParametersType;
import de.drariren.csc.signservice.client.SignServiceClient;
import de.drariren.csc.signservice.model.SignRequest;
import de.drariren.csc.signservice.model.SignResponse;
import de.drariren.csc.signservice.model.SignatureFormat;
import de.drariren.csl.raw.sign.RAWSignPlugin;
import de.drariren.csl.remote.sign.exception.RemoteSigningException;
import de.drariren.csl.uom.jce.remote.CSLJCERemoteSignatureException;
import de.drariren.csl.uom.jce.remote.RemoteSignaturePrivateKey;
import de.drariren.csl.uom.res.PrivateKeyResourceReference;
import de.drariren.csl.uom.sign.SignatureType;
import de.drariren.csl.uom.util.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a specific portion of the logic of a long-lived private key.
 * <p>
 * In the present implementation, such particular logic is the remote signature provisioning.
 * 
 */
public class ClientRemoteSignaturePrivateKey implements RemoteSignaturePrivateKey
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(ClientRemoteSignaturePrivateKey.class);
    private SignServiceClient signServiceClient;
    private PrivateKeyResourceReference keyRef;

    /**
     * Package-private, so only classes in this package, such as AbstractRemoteSignature, can
     * create these keys.
     */
    ClientRemoteSignaturePrivateKey(PrivateKeyResourceReference keyRef,
                                    SignServiceClient signServiceClient)
    {
        this.keyRef = keyRef;
        this.signServiceClient = signServiceClient;
    }

    /**
     * Computes the signature of the digested data, based on content parameters.
     * 
     * @param signatureAlgorithmURI
     *            XML signature algorithm URI.
     * @param digestAlgorithmURI
     *            XML digest algorithm URI.
     * @param digestValue
     *            byte array of the digested data.
     * @param environment
     *            the environment, currently not used.
     * @return
     *         a byte array representing the digsig value.
     */
	public byte[] sign(String signatureAlgorithmURI, String digestAlgorithmURI, byte[] digestValue,
			Environment environment) throws CSLJCERemoteSignatureException 
    {
        // All checks run before a request is built, so a missing algorithm or client never
        // produces a call to the sign service.
        if (signatureAlgorithmURI == null || signatureAlgorithmURI.trim().isEmpty()) 
        {
            LOG.error("Missing signature algorithm, the signature algorithm must not be null or empty");
            throw new CSLJCERemoteSignatureException("Missing signature algorithm, the signature algorithm must not be null or empty");
        }
        
        if (digestAlgorithmURI == null || digestAlgorithmURI.trim().isEmpty()) 
        {
            LOG.error("Missing digest algorithm, the digest algorithm must not be null or empty");
            throw new CSLJCERemoteSignatureException("Missing digest algorithm, the digest algorithm must not be null or empty");
        }
        
        // The constructor accepts null, so the client is checked here. A missing client then
        // surfaces as CSLJCERemoteSignatureException rather than NullPointerException.
        if (signServiceClient == null)
        {
        	LOG.error("Missing signServiceClient, the signServiceClient must not be null");
        	throw new CSLJCERemoteSignatureException("Missing signServiceClient, the signServiceClient must not be null");
        }
        // The digest is sent as the only data item of a detached RAW request under the RAW plugin
        // policy, so the response carries just the signature value.
        SignRequest request = createRawRequest(digestValue, SignatureType.DETACHED, SignatureFormat.RAW, signatureAlgorithmURI, digestAlgorithmURI, RAWSignPlugin.POLICY.getId());
        try
        {
            // The key is addressed by "keyid/" plus the reference id, e.g. id "k1" gives
            // "keyid/k1".
            SignResponse signResponse = signServiceClient.handleComplex(request, "keyid/" + keyRef.getId());

			return signResponse.getSignedData();
		} catch (Exception e)
		{
			// Every failure is mapped to a
			// RemoteSigningException carrying a failure code.
			throw RemoteSigningException.createRemoteSigningException(e);
		} 
    }
    
    /**
     * creates RAW sign request object from content parameters
     * @param dataToBeSigned data to be signed
     * @param signatureType signature type 
     * @param signatureFormat signature format
     * @param signatureAlgorithm signature algorithm URI
     * @param digestAlgorithm digest algorithm URI
     * @param signPolicyURI cscid policy URI
     * @return the sign request
     */
    private static SignRequest createRawRequest(byte[] dataToBeSigned, SignatureType signatureType, SignatureFormat signatureFormat,
    		String signatureAlgorithm, String digestAlgorithm, 
    		String signPolicyURI)
    {
        SignRequest signRequest = new SignRequest();
        signRequest.getDataToBeSigned().add(dataToBeSigned);
        
        //create SignOptionsType with policy and sign parameters
        SignOptionsType signOptions = new SignOptionsType();
        signOptions.setPolicy(signPolicyURI);
        
        SignParametersType signParams  = new SignParametersType();
        // The signature type is sent by enum constant name, e.g. "DETACHED", while the output
        // format uses value().
        signParams.setSignatureType(signatureType.name());
        signParams.setOutputFormat(signatureFormat.value());
        signParams.setDigestAlgorithmURI(digestAlgorithm);
        signParams.setSignatureAlgorithmURI(signatureAlgorithm);
        signOptions.setSignParameters(signParams);
        signRequest.setSignOptions(signOptions);

        return signRequest;
    }
    

    /**
     * Returns the algorithm name of the referenced remote key.
     * 
     * @return the algorithm name as a String.
     */
    @Override
    public String getAlgorithm()
    {
        return keyRef.getAlgorithm();
    }

    /**
     * Returns the format of the referenced remote key.
     * 
     * @return the key format
     */
    @Override
    public String getFormat()
    {
        return keyRef.getFormat();
    }

    /**
     * Remote keys do not support encoding.
     * 
     * @throws UnsupportedOperationException
     *             always, RemoteSignaturePrivateKey handle states which are not exportable.
     */
    @Override
    public byte[] getEncoded()
    {
        throw new UnsupportedOperationException("methode not implemented");
    }

    public PrivateKeyResourceReference getPrivateKeyResourceReference()
    {
        return keyRef;
    }
}
