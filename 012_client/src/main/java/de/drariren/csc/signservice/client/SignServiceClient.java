/*
 * Sign service REST client built on SimpleServiceClient, which handles SignRequest/SignResponse
 * exchanges. The base URI is kept so that extra endpoints can be built as sub-paths of it.
 * getResourceRefs sends a GET to "resourceRefs", checks the response for errors, then parses the
 * JSON body into a ResourceReferencesDTO with Jackson. handleRawSignBatch sends a PUT with the
 * request as a JSON body to "rawsignbatch/keyid/" plus the key id, asks for JSON back, and binds
 * the reply to RawSignBatchResponse.
 */
package de.drariren.csc.signservice.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.drariren.csc.cryptohost.model.ResourceReferencesDTO;
import de.drariren.csc.signservice.model.RawSignBatchRequest;
import de.drariren.csc.signservice.model.RawSignBatchResponse;
import de.drariren.csc.signservice.model.SignRequest;
import de.drariren.csc.signservice.model.SignResponse;
import de.drariren.csc.utils.rest.client.JSONBindingResponseHandler;
import de.drariren.csc.utils.rest.client.JSONEntity;
import de.drariren.csc.utils.rest.client.SimpleServiceClient;
import de.drariren.csc.utils.rest.client.URIBuilder;
import de.drariren.csl.transport.AbstractHttpClient;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignServiceClient extends SimpleServiceClient<SignRequest, SignResponse> implements Serializable
{

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(SignServiceClient.class);

    /**
     * Kept alongside the superclass copy because the sub-paths below are built from it.
     */
    private URI baseURI;

    /**
     * Creates a new instance.
     *
     * @param baseURI the full service URI including path
     * @param httpClient the HTTP client to use
     */
    public SignServiceClient(URI baseURI, HttpClient httpClient)
    {
        super(baseURI, httpClient, SignResponse.class);
        this.baseURI = baseURI;
    }

    public ResourceReferencesDTO getResourceRefs() throws IOException
    {
        // Resolves the "resourceRefs" segment against the configured base path.
        URI uri = new URIBuilder(baseURI).path("resourceRefs").build();

        return super.get(uri, new HttpResponseHandler<ResourceReferencesDTO>()
        {

            @Override
            public ResourceReferencesDTO handleResponse(HttpResponse resp) throws IOException
            {
                // check error code of response and raise exceptions accordingly
                AbstractHttpClient.checkResponseErrors(resp);

                // Logs only the runtime class of the content stream, not its data.
                LOG.debug("content: {}", resp.getContent().getClass());

                // try-with-resources closes the stream once parsing ends, even on a parse error; a
                // new ObjectMapper is created on every call.
                try (InputStream is = resp.getContent())
                {
                    return new ObjectMapper().readValue(is, ResourceReferencesDTO.class);

                }
            }
        });
    }

    /**
     * Signs data using csc signservice.
     *
     * @param rawSignBatchRequest the data to be signed
     * @return a signed batch of hashes
     *
     * @throws IOException for any exceptions occurred while signing.
     */
    public RawSignBatchResponse handleRawSignBatch(RawSignBatchRequest rawSignBatchRequest, String keyid) throws IOException
    {
        // Both arguments are checked before any path is built, so a null input fails right away
        // with a NullPointerException carrying this message.
        Objects.requireNonNull(rawSignBatchRequest, "rawSignBatchRequest cannot be null !");
        Objects.requireNonNull(keyid, "keyid cannot be null !");

        // PUT  https://<server>/rawsignbatch/keyid/Z2Rznfs..==
        String path = "rawsignbatch/keyid";

        // Keeps exactly one separator before the key id: "k1" gives "rawsignbatch/keyid/k1", and
        // "/k1" gives the same path. Other characters in keyid are appended unchanged.
        if (!keyid.startsWith("/"))
        {
            path += "/";
        }
        path += keyid;

        URI uri = new URIBuilder(baseURI).path(path).build();

        // JSONEntity serializes the request body, and the Accept header asks for JSON that
        // JSONBindingResponseHandler maps onto RawSignBatchResponse.
        return client.put(uri, new JSONEntity(rawSignBatchRequest), new JSONBindingResponseHandler<>(RawSignBatchResponse.class), new HttpHeader[]{new HttpHeader("Accept", "application/json")});
    }

}
