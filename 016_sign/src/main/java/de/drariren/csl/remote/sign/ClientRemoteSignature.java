/*
 * Builds the sign service client that AbstractRemoteSignature relies on, either from a fixed
 * authorization token or from a Keycloak authentication client. Each constructor stores the HTTP
 * client and URL, validates them with checkParams, then runs its init method. The init method
 * parses the URL into a URI and assigns the inherited signServiceClient. Every invalid argument,
 * including a URL that is not a valid URI, surfaces as IllegalArgumentException, so a constructed
 * object always has a client set.
 */
package de.drariren.csl.remote.sign;

import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csc.signservice.client.AuthenticatedSignServiceClient;
import de.drariren.csc.signservice.client.SignServiceClient;
import de.drariren.csl.transport.HttpClient;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRemoteSignature extends AbstractRemoteSignature 
{

    private static final Logger LOG = LoggerFactory.getLogger(ClientRemoteSignature.class);
    private HttpClient httpClientSignService;
    
    private String signServiceUrl;
    
    public ClientRemoteSignature(HttpClient httpClientSignService,
            String signServiceUrl, KeycloakAuthClient keycloakAuthClient) 
    {
        this.httpClientSignService = httpClientSignService;
        this.signServiceUrl = signServiceUrl;
        // checkParams reads the fields, so they must be assigned first, and it runs before the
        // init method so that init never sees a missing URL or HTTP client.
        checkParams();
        authenticationBasedInit(keycloakAuthClient);
                
    }
    
    public ClientRemoteSignature(HttpClient httpClientSignService,
            String signServiceUrl, String token) 
    {
        this.httpClientSignService = httpClientSignService;
        this.signServiceUrl = signServiceUrl;
        checkParams();
        tokenBasedInit(token);
    }

    private void checkParams() 
    { 
        // Because of trim, a whitespace-only URL such as "  " counts as empty and is rejected like
        // null.
        if (signServiceUrl == null || signServiceUrl.trim().isEmpty())
        {
            LOG.error("Missing sign service url, the sign service must not be null or empty");
            throw new IllegalArgumentException("Missing sign service url, the sign service must not be null or empty");
        }
        if (httpClientSignService == null)
        {
            LOG.error("The http client SignService connection must not be null or empty");
            throw new IllegalArgumentException("The http client SignService connection must not be null or empty");
        }
        
    }

    private void tokenBasedInit(String token)
    {
        //Throw Exception if authorization token is null or empty
        if (token != null && !token.trim().isEmpty()) {
        	try {
        		signServiceClient = new SignServiceClient(new URI(signServiceUrl), httpClientSignService);
        		signServiceClient.setAuthToken(token);
        	} catch (URISyntaxException e) {
        		// URISyntaxException is wrapped so that both constructors report bad input only as
        		// IllegalArgumentException.
        		throw new IllegalArgumentException(e);
        	}
        } else {
            LOG.error("Missing authorization, the authorization token must not be null or empty");
            throw new IllegalArgumentException("Missing authorization, the authorization token must not be null or empty");
        }
    	
	}

    /**
     * Unlike the token path, this path creates an AuthenticatedSignServiceClient, which receives
     * the Keycloak client itself rather than a token.
     */
    private void authenticationBasedInit(KeycloakAuthClient keycloakAuthClient)
	{
	    //Throw Exception if keycloakAuthClient is null
	    if (keycloakAuthClient == null)
	    {
	        LOG.error("Missing KeycloakAuthClient, the KeycloakAuthClient must not be null");
	        throw new IllegalArgumentException("Missing KeycloakAuthClient, the KeycloakAuthClient must not be null");
	    }
	    else
	    {
	        try 
	        {
	            signServiceClient = new AuthenticatedSignServiceClient(new URI(signServiceUrl), 
	                    httpClientSignService, keycloakAuthClient);
            } catch (URISyntaxException e) 
            {
                // As on the token path, a URL that cannot be parsed becomes an
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
	    }
	    
	}


}
