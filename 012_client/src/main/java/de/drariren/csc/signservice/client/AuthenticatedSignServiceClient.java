/*
 * Adds a Keycloak access token to every sign service call by fetching it and passing it to
 * setAuthToken, then delegating to the inherited method. The token is fetched again on each call,
 * so a request always goes out after the matching setAuthToken. A JWSInputException from token
 * retrieval becomes an IOException in three of the overrides. handleComplex instead returns a
 * SignResponse holding the failure message.
 */
package de.drariren.csc.signservice.client;

import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csc.cryptohost.model.ResourceReferencesDTO;
import de.drariren.csc.signservice.model.RawSignBatchRequest;
import de.drariren.csc.signservice.model.RawSignBatchResponse;
import de.drariren.csc.signservice.model.SignRequest;
import de.drariren.csc.signservice.model.SignResponse;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.uom.Document;

import java.io.IOException;
import java.net.URI;

import org.keycloak.jose.jws.JWSInputException;

public class AuthenticatedSignServiceClient extends SignServiceClient
{

    private static final long serialVersionUID = 1L;

    /**
     * Package-private source of access tokens used by every override here; it is taken as given
     * from the constructor and not checked for null.
     */
    KeycloakAuthClient keycloakAuthClient;

    public AuthenticatedSignServiceClient(URI baseURI, HttpClient httpClient, KeycloakAuthClient keycloakAuthClient)
    {
        super(baseURI, httpClient);
        this.keycloakAuthClient = keycloakAuthClient;
    }

    @Override
    public Document handleProfile(Document dataToBeSigned, String profileID) throws IOException
    {
        try
        {
            // The token must be set before calling super, because the inherited method sends the
            // request.
            setAuthToken(keycloakAuthClient.getAccessToken());
        }
        catch (JWSInputException e)
        {
            throw new IOException("authentication failed", e);
        }

        return super.handleProfile(dataToBeSigned, profileID);
    }

    @Override
    public SignResponse handleComplex(SignRequest input, String keyid) throws IOException
    {
        try
        {
            setAuthToken(keycloakAuthClient.getAccessToken());
        }
        catch (JWSInputException e)
        {
            // Unlike the other overrides, a token failure here does not throw; callers must
            // inspect the failure data of the returned SignResponse to detect it.
            SignResponse signResponse = new SignResponse();
            signResponse.setFailureData(e.getMessage());
            return signResponse;
        }

        return super.handleComplex(input, keyid);
    }

    @Override
    public ResourceReferencesDTO getResourceRefs() throws IOException
    {
        try
        {
            setAuthToken(keycloakAuthClient.getAccessToken());
        }
        catch (JWSInputException e)
        {
            // The exception text names ResourceRefs even though the cause is token retrieval, not
            // the request itself.
            throw new IOException("error while retrieving ResourceRefs from sign service", e);
        }

        return super.getResourceRefs();
    }

    @Override
    public RawSignBatchResponse handleRawSignBatch(RawSignBatchRequest rawSignBatchRequest, String keyid) throws IOException
    {
        try
        {
            setAuthToken(keycloakAuthClient.getAccessToken());
        }
        catch (JWSInputException e)
        {
            throw new IOException("authentication failed", e);
        }

        return super.handleRawSignBatch(rawSignBatchRequest, keyid);
    }
}
