package de.drariren.csc.utils.rest.client;

import de.drariren.csl.transport.AbstractHttpClient;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseStream;
import de.drariren.csl.transport.entity.InputStreamRequest;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.docs.StreamDocument;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a remote service under a fixed base URI in two ways. handleProfile PUTs a document's raw
 * bytes to handle/<profile> and returns the reply body as a stream-backed document. handleComplex
 * PUTs an input object as JSON to complex/<key> and binds the JSON reply to the output class.
 * Registered header listeners see each header of the profile response before it is checked for
 * errors.
 */
public class SimpleServiceClient<I, O> extends SimpleRESTClient  {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleServiceClient.class);

	private URIBuilder baseUriBuilder;

	private final List<ResponseHeaderListener> responseHeaderListeners = new LinkedList<>();
	
	private Class<O> outputClass;

	public SimpleServiceClient(URI baseURI, HttpClient client, Class<O> outputClass) {
		super(client);
		this.baseUriBuilder = new URIBuilder(baseURI);
		this.outputClass = outputClass;
	}

	public Document handleProfile(Document document, String profileID) throws IOException {
		String path = "handle/";
		if (profileID != null)
			path += profileID;
		URI uri = baseUriBuilder.clone().path(path).build();

		try (InputStream is = document.getInputStream();
				){
			HttpResponse httpResponse = client
					.put(uri, new InputStreamRequest(is, "application/octet-stream",null), new HttpHeader("Accept", "application/octet-stream")); // TODO: keep content type...
			try {
				// Headers go to the listeners before the error check, so listeners also see the
				// headers of error responses.
				handleResponseHeaders(httpResponse);
				AbstractHttpClient.checkResponseErrors(httpResponse);
			} catch (IOException | RuntimeException e) {
				// No stream reaches the caller, so the response is closed here.
				httpResponse.close();
				throw e;
			}

			InputStream result = new HttpResponseStream(httpResponse, httpResponse.getContent());

			return new StreamDocument("1", "signature", result, "application/octet-stream"); // TODO: handle id + contenttype

		}

	}

	private void handleResponseHeaders(HttpResponse response) {
		List<HttpHeader> headers = response.getHeader();
		// Every listener is asked about every header in turn, so a listener added twice receives a
		// matching header twice.
		for (HttpHeader header : headers) {
			for (ResponseHeaderListener listener : responseHeaderListeners) {
				if (listener.willHandle(header.getName()))
					listener.onHeader(header.getName(), header.getValue());
			}
		}
	}

	public O handleComplex(I input) throws IOException {
		return handleComplex(input, null);
	}

	public O handleComplex(I input, String keyid) throws IOException {
		String path = "complex";
		// A slash is added only when keyid lacks one, so "k1" and "/k1" both give complex/k1, and
		// a null keyid gives just complex.
		if (keyid != null) {
			if (!keyid.startsWith("/"))
				path += "/";
			path += keyid;
		}
		URI uri = baseUriBuilder.clone().path(path).build();

		return client
				.put(uri, new JSONEntity(input), new JSONBindingResponseHandler<>(outputClass), new HttpHeader("Accept", "application/json")); // TODO: keep content type...
	}

	public void addResponseHeaderListener(ResponseHeaderListener rhl) {
		responseHeaderListeners.add(rhl);
	}

	public void removeResponseHeaderListener(ResponseHeaderListener rhl) {
		responseHeaderListeners.remove(rhl);
	}
}
