/*
 * Turns the key references published by a remote sign service into PrivateKeyResource objects
 * whose private keys sign by calling that service. Both public methods fetch the reference list
 * afresh through getResourceReferences. Each reference is then wrapped in a
 * ClientRemoteSignaturePrivateKey bound to the shared signServiceClient. A subclass must set that
 * client before either method is called.
 */
package de.drariren.csl.remote.sign;

import de.drariren.csc.cryptohost.model.ResourceReferencesDTO;
import de.drariren.csc.signservice.client.SignServiceClient;
import de.drariren.csl.remote.sign.exception.RemoteSigningException;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.res.PrivateKeyResourceReference;
import de.drariren.csl.uom.res.ResourceReference;
import de.drariren.csl.uom.res.impl.PrivateKeyResourceImpl;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRemoteSignature
{

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRemoteSignature.class);

    /**
     * This client is shared with every key created here and is null until a subclass constructor
     * assigns it.
     */
    protected SignServiceClient signServiceClient;

    /**
     * Creates PrivateKeyResource object configured for remote signing, based on
     * the first {@link PrivateKeyResourceReference} provided by the sign service.
     * 
     */
    public PrivateKeyResource getPrivateKeyResource() throws RemoteSigningException
    {
        // get remote availaible private keys resource references
        PrivateKeyResourceReference privateKeyResourceReference = (PrivateKeyResourceReference) getResourceReferences().get(0);
        // get(0) cannot hit an empty list because getResourceReferences throws instead; the first
        // reference in service order is chosen and the rest are ignored.
        PrivateKey privateKey = new ClientRemoteSignaturePrivateKey(privateKeyResourceReference, signServiceClient);
        return new PrivateKeyResourceImpl(privateKeyResourceReference, privateKey, true, "BC");
    }

    public List<PrivateKeyResource> getPrivateKeyResources() throws RemoteSigningException
    {
        List<PrivateKeyResource> privateKeyResources = new ArrayList<PrivateKeyResource>();
        // One resource is built per reference, kept in the order the service returned them, and
        // all of them share the same signServiceClient.
        List<ResourceReference> resourceReferences = getResourceReferences();
        for (ResourceReference resourceReference : resourceReferences)
        {
            // Every reference is assumed to be a PrivateKeyResourceReference; any other type makes
            // this cast throw ClassCastException.
            PrivateKeyResourceReference privateKeyResourceReference = (PrivateKeyResourceReference) resourceReference;
            PrivateKey privateKey = new ClientRemoteSignaturePrivateKey(privateKeyResourceReference, signServiceClient);
            privateKeyResources.add(new PrivateKeyResourceImpl(privateKeyResourceReference, privateKey, true, "BC"));
        }
        return privateKeyResources;
    }

    /**
     * get resource references from sign service
     * 
     * @return resource references (never null or empty)
     */
    private List<ResourceReference> getResourceReferences() throws RemoteSigningException
    {
        ResourceReferencesDTO resourceRefs = null;
        try {
        	resourceRefs = signServiceClient.getResourceRefs();
        } catch (IOException e) {
            if (LOG.isErrorEnabled())
            {
            	LOG.error("error while retrieving resourceRefs from sign service ", e);
            }

            // The IOException is logged above and then mapped by createRemoteSigningException to a
            // failure code chosen from what it finds in the exception.
            throw RemoteSigningException.createRemoteSigningException(e);
        }
        List<ResourceReference> rr = resourceRefs.getResourceReferences();

        if (rr == null || rr.isEmpty())
        {
        	LOG.error("could not get resourceRefs from sign service");
            // A null or empty list ends here, so callers never receive an empty result; no message
            // is given, so the code name is what getMessage reports.
            throw new RemoteSigningException(RemoteSigningException.RemoteSigningFailure.KEY_RESOURCEREFS_NOT_FOUND);
        }
        return rr;
    }

   
    
}
