package de.drariren.csl.transport;

import de.drariren.csl.jeebackend.trace.TraceContext;

import java.net.URI;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds W3C traceparent and tracestate headers to each request unless the caller already supplies a
 * traceparent.
 */
public class TracingApacheHttpClient extends ApacheHttpClient
{

	private static final Logger LOG = LoggerFactory.getLogger(TracingApacheHttpClient.class);

	/**
	 * Keeps the span from the TraceContext, if keepSpan is set to true in the configuration
	 * otherwise a new span ID is generated
	 *
	 * @param config component specific config
	 */
	public TracingApacheHttpClient(TransportFactoryConfiguration config)
	{
		super(config);
	}

	/**
	* 
	* Keeps the span from the TraceContext, if keepSpan is set to true
	* otherwise a new span ID is generated
	* 
	* @param config component specific config
	* @param keepSpan config flag informing if we should keep or reset span ID
	*/
	public TracingApacheHttpClient(TransportFactoryConfiguration config, boolean keepSpan)
	{
		super(config);
		// Changes the caller's configuration object itself, not a copy.
		config.setKeepSpan(keepSpan);
	}

	@Override
	protected void addHeader(HttpUriRequest request, HttpHeader[] headers, URI uri)
	{
		boolean hasTraceparent = false;
		if (headers != null)
		{
			for (HttpHeader header : headers)
			{
				String name = header.getName();
				request.addHeader(name, header.getValue());
				// Header names compare case-insensitively, so "TraceParent" also counts as a
				// custom header.
				if ("traceparent".equalsIgnoreCase(name))
				{
					hasTraceparent = true;
				}
			}
		}
		// addHeader appends, so a name given both per request and by default is sent twice.
		if (defaultHeader != null)
		{
			for (Map.Entry<String, String> entry : defaultHeader.entrySet())
			{
				String name = entry.getKey();
				request.addHeader(name, entry.getValue());
				if ("traceparent".equalsIgnoreCase(name))
				{
					hasTraceparent = true;
				}
			}
		}
		// Only set trace headers, if no custom traceparent headers were set.
		if (!hasTraceparent)
		{
			addTraceHeaders(request, uri);
		}
	}


	/**
	 * Adds tracing headers based on the {@link TraceContext}.
	 * 
	 * @param request Outgoing request.
	 * @param uri Outgoing endpoint.
	 */
	private void addTraceHeaders(HttpUriRequest request, URI uri)
	{
		TraceContext traceContext = TraceContext.restore();
		String traceId = traceContext.getTraceId();
		boolean restoreFail = false;
		// The assignment records that no trace ID was restored; only the log branch below uses it.
		if (restoreFail = (traceId == null))
		{
			// new trace context
			traceContext = new TraceContext();
			traceId = traceContext.traceId;
			LOG.trace("Generated new trace context for request to {}", uri);
		}
		String spanId = traceContext.spanId;

		// Without keepSpan each request gets a fresh span ID under the same trace ID.
		if (!config.isKeepSpan())
		{
			spanId = TraceContext.generateRandomSpanId();
			LOG.trace("Opening new span {}-{} to {}", traceId, spanId, uri);
		}
		else if (!restoreFail)
		{
			LOG.trace("Extending span {}-{} to {}", traceId, spanId, uri);
		}
		else
		{
			// keepSpan without a restored trace falls back to the span ID of the new context.
			LOG.trace("Fallback to openening new span {}-{} to {}", traceId, spanId, uri);
		}

		request.addHeader("traceparent", TraceContext.generateTraceparent(traceId, spanId));
		String tracestate = traceContext.getTracestate();
		if (tracestate != null)
		{
			request.addHeader("tracestate", tracestate);
		}
	}

}
