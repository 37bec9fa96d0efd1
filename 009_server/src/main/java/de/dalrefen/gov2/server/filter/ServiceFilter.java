package de.dalrefen.gov2.server.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet Filter implementation class ServiceFilter.
 * 
 * Analyzes the incoming XML request stream for signature related attacks while
 * it is read by the following filters and servlets.
 * 
 */
public class ServiceFilter implements Filter {
	/**
	 * Read once in init; a new XMLAttackFinder is built from these values for each request.
	 */
	static class HandlerParams {
		List<String> requireSignedElements = new ArrayList<String>();
		List<String> searchSignatureIn = new ArrayList<String>();
		boolean rejectSignedUnsigendQName = true;
	}
	
	private static final Log LOG = LogFactory.getLog(ServiceFilter.class);
	private boolean checkSwitchedOff = false;
	private HandlerParams handlerParams;
    /**
     * Default constructor. 
     */
    public ServiceFilter() {
    }

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		LOG.debug("destroy()");
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// The system property read in init bypasses all analysis.
		if (checkSwitchedOff) {
		    chain.doFilter(request, response);
		    return;
		}

		XMLAttackFinder handler = new XMLAttackFinder();

		for (String requireSigned : handlerParams.requireSignedElements) {
		    handler.addRequiredSignedElement(requireSigned);
		}
		if (handlerParams.searchSignatureIn.isEmpty()) {
        	// Without searchSignatureIn parameters, the signature is looked for in the SOAP
        	// header's Security element, in local-name xpath form.
        	handler.addXpathSearchedForSignature("/Envelope/Header[1]/Security[1]");
		} else {
		    for (String searchSigIn : handlerParams.searchSignatureIn) {
		        handler.addXpathSearchedForSignature(searchSigIn);
            }
		}
		handler.setRejectDuplicateQNames(handlerParams.rejectSignedUnsigendQName);
		LOG.debug("Filtering request with parameters: " 
		            + "rejectSignedUnsigned=" + handlerParams.rejectSignedUnsigendQName 
		            + ", requireSigned=" + handlerParams.requireSignedElements
		            + ", searchSignatureIn=" + handlerParams.searchSignatureIn
		            );
        
        // Analysis happens only while downstream code reads the wrapped input stream; a body that
        // is never read is never analyzed.
        chain.doFilter(new RequestWrapper((HttpServletRequest) request, handler), response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
	    handlerParams = new HandlerParams();

	    Enumeration<String> e = config.getInitParameterNames();
	    while (e.hasMoreElements()) {
	        String paramName = e.nextElement();
	        // Matches "requireSignedElement" followed by any digits, e.g. "requireSignedElement2".
	        // Order follows the container's enumeration.
	        if (paramName.matches("requireSignedElement[0-9]*")) {
	            handlerParams.requireSignedElements.add(config.getInitParameter(paramName));
	        }
	        if (paramName.matches("searchSignatureIn[0-9]*")) {
	            handlerParams.searchSignatureIn.add(config.getInitParameter(paramName));
	        }
	    }

	    // by default, duplicate QNames in signed and unsigned parts are rejected.
	    // If that collides with a given application, it can be switched off.
        String rejectPartially = config.getInitParameter("rejectSignedUnsignedQName");
        // Only "false", in any case, switches this off; an absent or any other value keeps
        // rejection on.
        handlerParams.rejectSignedUnsigendQName = !"false".equalsIgnoreCase(rejectPartially);

        // checks can be switched off using a system property
	    checkSwitchedOff = Boolean.getBoolean("drariren.xmlfilter.switchOff");
	}


}
