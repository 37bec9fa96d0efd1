/*
 * Sends GET, POST and PUT requests through the inherited Apache client and hands back the
 * unconsumed CloseableHttpResponse, which the caller must close to release the connection. postIt
 * and putIt attach an optional body and then, like getIt, go through executeIt. executeIt sets the
 * per-request proxy and the headers before executing the request.
 */
package de.dalrefen.ecard.client;

import de.drariren.csl.transport.ApacheHttpClient;
import de.drariren.csl.transport.ApacheHttpEntityFacade;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.TransportFactoryConfiguration;
import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The signer's HTTP client; besides the transport's calls it gives the raw Apache responses that
 * the Keycloak adapter works with.
 */
public class BoreumHttpClient extends ApacheHttpClient
{
	public BoreumHttpClient(TransportFactoryConfiguration config)
	{
		super(config);
	}

	public CloseableHttpResponse getIt(URI uri, HttpHeader[] headers) throws IOException
	{
		return executeIt(new HttpGet(uri), uri, headers);
	}

	public CloseableHttpResponse postIt(URI uri, HttpRequest entity, HttpHeader[] headers) throws IOException
	{
		return executeWithEntity(new HttpPost(uri), uri, entity, headers);
	}

	public CloseableHttpResponse putIt(URI uri, HttpRequest entity, HttpHeader[] headers) throws IOException
	{
		return executeWithEntity(new HttpPut(uri), uri, entity, headers);
	}

	private CloseableHttpResponse executeWithEntity(HttpEntityEnclosingRequestBase request, URI uri, HttpRequest entity, HttpHeader[] headers)
		throws IOException
	{
		// With a null entity, the POST or PUT is sent without a body.
		if (entity != null)
		{
			request.setEntity(new ApacheHttpEntityFacade(entity));
		}
		return executeIt(request, uri, headers);
	}

	private CloseableHttpResponse executeIt(HttpRequestBase request, URI uri, HttpHeader[] headers) throws IOException
	{
		ProxyConfiguration proxy = config.getProxyConfiguration();
		// A proxy is applied only when a proxy host is configured and the target host is not among
		// the proxy exceptions; otherwise the request keeps the client's own configuration.
		if (proxy != null && proxy.getProxyHost() != null && !proxy.getProxyHost().isEmpty()
			&& !proxy.getProxyExceptions().contains(uri.getHost()))
		{
			// The request config built here sets only the proxy; everything else stays at the
			// builder's defaults.
			request.setConfig(RequestConfig.custom().setProxy(new HttpHost(proxy.getProxyHost(), proxy.getProxyPort())).build());
		}
		addHeader(request, headers, uri);
		return httpclient.execute(request);
	}
}
