package de.dalrefen.gov2.server.fastsoap;

import de.dalrefen.gov2.server.helper.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The simple SOAP Servlet is a lightweight SOAP servlet implementation which only handles the SOAP body
 * and ignores the SOAP header.
 *
 * The servlet is normally selected in web.xml of the web application.
 *
 * It delegates the actual work to a {@link ContentProcessor} which is initialized with the servlet.
 *
 * Example of servlet configuration in web.xml:
 * <pre>
 * <!-- Servlets -->
 * <servlet>
 *  <servlet-name>DemoServlet</servlet-name>
 *  <servlet-class>
 *         de.dalrefen.gov2.server.fastsoap.SimpleSoapServlet
 *  </servlet-class>
 *  <init-param>
 *         <param-name>delegate-classname</param-name>
 *         <param-value>
 *                 de.dalrefen.gov2.server.DemoContentProcessor
 *         </param-value>
 *  </init-param>
 *  <init-param>
 *         <param-name>url-pattern</param-name>
 *         <param-value>/demo</param-value>
 *  </init-param>
 * </servlet>
 *
 * <servlet-mapping>
 *  <servlet-name>DemoServlet</servlet-name>
 *  <url-pattern>/demo</url-pattern>
 * </servlet-mapping>
 * </pre>
 *
 * In this example the {@link ContentProcessor} impl is called <code>DemoContentProcessor.java</code>.
 *
 */
@Deprecated
public class SimpleSoapServlet extends HttpServlet {
    /**
     * Serialized form is fixed at version 1.
     */
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(SimpleSoapServlet.class);

    /**
     * Per-service settings, one entry per url-pattern. The status is "OK" unless the WSDL could
     * not be loaded.
     */
    static class ServiceProperties {
    		String wsdl; // the content of the wsdl - null if no wsdl is associated with this service
       	ContentProcessor delegate; // the delegate processor object
    		String status; //  is set if there is an error - is "OK" otherwise
    }
    /**
     * Shared by all instances of this servlet and keyed by the init parameter "url-pattern";
     * requests are matched against these keys by substring.
     */
    static Map<String, ServiceProperties> services = new ConcurrentHashMap<>();
    private static List<String> supportedNamespaces = new ArrayList<>();
	static {
		// The envelope namespace is accepted both with and without the trailing slash.
		supportedNamespaces.add("http://schemas.xmlsoap.org/soap/envelope");
		supportedNamespaces.add("http://schemas.xmlsoap.org/soap/envelope/");
	}
	/**
	 * Responses always use the "soapenv" prefix, whatever prefix the request used.
	 */
	private static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
		+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
		+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n   <soapenv:Body>\n";
	private static final String SOAP_END = "\n   </soapenv:Body>\n</soapenv:Envelope>\n";
	private static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * Requires "url-pattern". If the delegate cannot be created, init throws and no entry is
	 * registered for the URL.
	 */
	public void init() throws ServletException {
			LOG.debug("(start) init()");
			ServiceProperties serviceProps = new ServiceProperties();

			String delegateClassName = getInitParameter("delegate-classname");
			String mappedTo = getInitParameter("url-pattern");
			String wsdlFile = getInitParameter("wsdl-file");
			if (mappedTo == null) throw new ServletException("must provide init parameter \"url-pattern\"");

			initWsdl(serviceProps, wsdlFile);
			initDelegate(serviceProps, delegateClassName);
			// Still null here only when the WSDL was loaded, so a missing WSDL keeps its warning
			// as the status.
			if (serviceProps.status == null) serviceProps.status = "OK";
			services.put(mappedTo, serviceProps);
	}

	private void initWsdl(ServiceProperties serviceProps, String wsdlFile) {
		// Without a "wsdl-file" parameter this is "/WEB-INF/wsdl/default.wsdl".
		String path = "/WEB-INF/wsdl/" + (wsdlFile == null ? "default.wsdl" : wsdlFile);
		try {

			// this should not be a big file
			InputStream ins = getServletContext().getResourceAsStream(path);
			// A missing resource or a read error both leave wsdl null and are handled below.
			if (ins != null) serviceProps.wsdl = Helper.readFromStream(ins);
		} catch (IOException e) {
			// do nothing
		}

		if (serviceProps.wsdl == null) {
			serviceProps.status = "no WSDL file found - service might work but you cannot generate clients";
			LOG.warn(serviceProps.status);
		}
	}

	/**
	 * Any Throwable, including a missing class name, a failing constructor or a class that is not
	 * a ContentProcessor, is turned into a ServletException.
	 */
	private void initDelegate(ServiceProperties serviceProps, String delegateClassName) throws ServletException {
		try {
			serviceProps.delegate = (ContentProcessor) Class.forName(delegateClassName).newInstance();
		} catch (Throwable t) {
			serviceProps.status = "failed to get content processor of type " + delegateClassName;
			LOG.fatal(serviceProps.status, t);
			throw new ServletException(serviceProps.status, t);
		}
	}

	/**
	 * Returns the first key contained anywhere in the request URI, or null. Map order is
	 * unspecified, so for keys like "/demo" and "/demo2" a URI containing "/demo2" can match
	 * either.
	 */
	private ServiceProperties getServiceProperties(HttpServletRequest req) {
		// depending on the container, the url part of the servlet is not always in reqUri.getPath
		// so we use full URI instead (contains much more than the service...)
		String url = req.getRequestURI();
		for (Map.Entry<String, ServiceProperties> entry : services.entrySet()) {
			if (url.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		boolean isHttps = req.getRequestURL().toString().toLowerCase(Locale.ENGLISH).startsWith("https");
		String currentURL = (isHttps ? "https://": "http://") +  req.getLocalName() + ":"
				+ req.getLocalPort() + "/" + req.getRequestURI().substring(1);
		ServiceProperties props = getServiceProperties(req);

		PrintWriter out = null;
		try {
			// The WSDL is served only if the service exists and its WSDL was loaded; otherwise a
			// debug request is answered, or nothing is written.
			if (isParameterGiven(req, "wsdl") && (props != null) && (props.wsdl != null)) {
				res.setCharacterEncoding("utf-8");
				res.setContentType("text/xml; charset=utf-8");
				out = res.getWriter();

				// replace the url location according to the urls base in this specific container
				out.print(props.wsdl.replaceAll("<soap:address location=\".*\"", Matcher.quoteReplacement("<soap:address location=\"" + currentURL + "\"")));
			} else if (isParameterGiven(req, "debug")) {
					res.setContentType("text/html");
					out = res.getWriter();
					out.println("<html><body>");
					out.println("<h2>Drariren SOAP Servlet</h2>");
					if (props == null) {
						out.println("<p>There is no web service configured for the current URL.</p>");
					} else {
						out.println("<p> Try to invoke   the service using the POST method. </p>");
						out.println("<p> Learn more about how to invoke this service reading the <a href=\"" + currentURL + "?wsdl=true\">"
								+ " WSDL </a> file.</p>");
						out.println("<p> Status is: " + props.status + "</p>");
						// delegate is non-null for any registered service, because init throws
						// otherwise.
						out.println("<p> Calls are delegated to class " + props.delegate.getClass().getName() + "</p>");
					}
					out.println("<p> Current URL is " + currentURL + "</p>");
					out.println("</body></html>");
			}
		} finally {
			Helper.closeIfNotNull(out);
		}
	}

	/**
	 * Also true when the query string merely ends with the name, so "?wsdl" and "?x=wsdl" both
	 * count.
	 */
	private boolean isParameterGiven(HttpServletRequest req, String name) {
		return (req.getParameter(name) != null) || ((req.getQueryString() != null) && (req.getQueryString().endsWith(name)));
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		ServiceProperties props = getServiceProperties(req);
		// An unknown URL gets 404 with an empty body.
		if (props == null) {
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// get the request and call the delegate
		InputStream in = req.getInputStream();
		// this one must be enough memory to get the whole request at once
		// otherwiese the implementation does not scale
		String request = Helper.readFromStream(in);

		// The envelope start is written before processing, so faults below are written inside this
		// same envelope.
		res.setCharacterEncoding("utf-8");
		res.setContentType("text/xml; charset=utf-8");
		OutputStream out = res.getOutputStream();
		out.write(SOAP_START.getBytes(ENCODING));

		try {
			String prefix = XmlTagExtractor.getNamespacePrefix(request, supportedNamespaces);
			// The prefix includes its colon, e.g. "soap:". If the namespace is not found,
			// "soapenv:" is assumed.
			if (prefix == null) prefix = "soapenv:";

			try {
			      // extract the body tag (may have any prefix) - if successful this indicates that there is a body,
					// even if it is empty
				  request = XmlTagExtractor.extract(request, prefix + "Body", 0).content;
			} catch (IllegalArgumentException e) {
				  throw new SoapFaultException("TODO", e.getMessage(), e);
			}

            	LOG.debug("request is: " + request);

            	String response = null;
            	// Request-aware delegates also receive the servlet request.
            	if (props.delegate instanceof RequestAwareContentProcessor)
            		response = ((RequestAwareContentProcessor)props.delegate).processContent(req, request);
            	else
            		response = props.delegate.processContent(request);

            	LOG.debug("response is: " + response);

            	// if the response contains the <?xml tag, we remove it
            	if (response.trim().startsWith("<?")) {
            		response = response.substring(response.indexOf("<", response.indexOf("<") + 1));
            	}
            	out.write(response.getBytes(ENCODING));
			out.write(SOAP_END.getBytes(ENCODING));
			out.close();
		} catch (SoapFaultException e) {
            	LOG.debug("doPost() SoapFaultException: ", e);
            	// SOAP 1.1: a fault goes out with status 500, in a Fault element with unqualified children.
            	res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            	out.write("      <soapenv:Fault>\n".getBytes(ENCODING));
            	out.write(("         <faultcode>soapenv:" + e.getFaultCode() + "</faultcode>\n").getBytes(ENCODING));
            	out.write(("         <faultstring>" + e.getFaultString() + "</faultstring>\n").getBytes(ENCODING));
            	out.write(("         <faultactor>" + e.getFaultActor() + "</faultactor>\n").getBytes(ENCODING));
            	out.write(("         <detail>" + e.getDetails() + "</detail>\n").getBytes(ENCODING));
            	out.write("      </soapenv:Fault>".getBytes(ENCODING));
			out.write(SOAP_END.getBytes(ENCODING));
			out.close();
		} catch (SystemNotHotException e) {
	       	// Reported as HTTP 503 carrying the exception message, not as a SOAP fault.
	       	LOG.error("The system is not hot: " + e.getMessage());
	       	res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
		}
	}
}
