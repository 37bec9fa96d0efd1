/*
 * Thin wrapper over an HttpClient that subclasses use to send GET, PUT, POST and DELETE requests,
 * either decoding the reply through an HttpResponseHandler or handing back its body as a stream.
 * Each stream-returning method runs the same sequence: send the request, check the response for
 * errors, then wrap the response and its content together. If an IOException comes from the check
 * or the content call, the response is closed before the exception propagates. The body-less put
 * and delete close the response themselves right after the check.
 */
package de.drariren.csc.utils.rest.client;

import de.drariren.csl.transport.AbstractHttpClient;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseHandler;
import de.drariren.csl.transport.HttpResponseStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

public class SimpleRESTClient {

	/**
	 * Shared by every request method and by setAuthToken. Subclasses built with the no-argument
	 * constructor must set it through setHttpClient before any request, or the calls dereference
	 * null.
	 */
	protected HttpClient client;

	public SimpleRESTClient(HttpClient client) {
		this.client = Objects.requireNonNull(client,
				"");
	}
	
	protected SimpleRESTClient() {
		// for subclasses only
	}
	
	protected void setHttpClient(HttpClient client){
		this.client = client;
	}

	protected <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers)
			throws IOException {
		return client.get(uri, handler, headers);
	}

	protected InputStream getAsStream(URI uri, HttpHeader... headers) throws IOException {
		HttpResponse httpResponse = null;
		try {
			httpResponse = client.get(uri, headers);
			AbstractHttpClient.checkResponseErrors(httpResponse);
			// On success the response stays open: it is passed into the returned stream along with
			// its content, so the caller holding that stream holds the response too.
			return new HttpResponseStream(httpResponse, httpResponse.getContent());
		} catch(IOException e) {
			if (httpResponse != null) {
				httpResponse.close();
			}
			throw e;
		}
	}



	protected InputStream putAsStream(URI uri, HttpRequest entity, HttpHeader... headers) throws IOException {
		HttpResponse httpResponse = null;
		try {
			httpResponse = client.put(uri, entity, headers);
			AbstractHttpClient.checkResponseErrors(httpResponse);
			return new HttpResponseStream(httpResponse, httpResponse.getContent());
		} catch(IOException e) {
			if (httpResponse != null) {
				httpResponse.close();
			}
			throw e;
		}
	}

	protected void put(URI uri, HttpRequest entity, HttpHeader... headers) throws IOException {
		try(HttpResponse response = client.put(uri, entity, headers)) {
			AbstractHttpClient.checkResponseErrors(response);
		}
	}

	protected <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
			throws IOException {
		return client.put(uri, entity, handler, headers);
	}

	protected <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
			throws IOException {
		return client.post(uri, entity, handler, headers);
	}

	protected InputStream postAsStream(URI uri, HttpRequest entity, HttpHeader... headers) throws IOException {
		HttpResponse httpResponse = null;
		try {
			httpResponse = client.post(uri, entity, headers);
			AbstractHttpClient.checkResponseErrors(httpResponse);
			return new HttpResponseStream(httpResponse, httpResponse.getContent());
		} catch(IOException e) {
			if (httpResponse != null) {
				httpResponse.close();
			}
			throw e;
		}
	}

	protected void delete(URI uri, HttpHeader... headers) throws IOException {
		// we don't expect a body here, so we close the response immediately
		try(HttpResponse response = client.delete(uri, headers)) {
			AbstractHttpClient.checkResponseErrors(response);
		}
	}

	/**
	 * Passes the header to the shared client as a default header, the value being the token after
	 * "Bearer ", so "abc" becomes "Bearer abc".
	 */
	public void setAuthToken(String token) {
		client.addDefaultHeader("Authorization", "Bearer " + token);
	}
}
