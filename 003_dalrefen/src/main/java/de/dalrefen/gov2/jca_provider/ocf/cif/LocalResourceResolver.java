/*
 * Resolves resources requested during XML processing to copies under a local base URL, optionally
 * renaming them through a name mapping. When the local copy cannot be opened for an HTTP system
 * id, it falls back to fetching that id remotely. Each HTTP system id served from a local copy is
 * recorded as a uri entry in an in-memory XML catalog document, which getCatalogDocument exposes.
 * The constructor prepares the DOM LS implementation that creates the inputs and the catalog root,
 * swallowing any failure and leaving the affected field null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class LocalResourceResolver implements LSResourceResolver {

    private DOMImplementationLS domImplLS = null;
    private URL localResourceBaseURL = null;
    /**
     * Maps local resource names to replacement names. The constructor copies the caller's map, so
     * later changes to that map are not seen here.
     */
    private Map<String, String> xsdMappingMap = new HashMap<String, String>();
    private Document catalogDocument = null;

    public LocalResourceResolver(URL localResourceBaseURL, Map<String, String> xsdMappingMap) {
        this.localResourceBaseURL = localResourceBaseURL;
        this.xsdMappingMap = new HashMap<String, String>();
        if (xsdMappingMap != null) {
            this.xsdMappingMap.putAll(xsdMappingMap);
        }
        try {
            DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
            DOMImplementation domImpl = reg.getDOMImplementation("LS 3.0");
            this.domImplLS = (DOMImplementationLS) domImpl;
        } catch (Exception ex) {
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            this.catalogDocument = db.newDocument();
            Element rootElement = this.catalogDocument.createElement("catalog");
            // The namespace is declared as a plain attribute on an element created without a
            // namespace.
            rootElement.setAttribute("xmlns", "urn:oasis:names:tc:entity:xmlns:xml:catalog");
            this.catalogDocument.appendChild(rootElement);
        } catch (Exception ex) {
        }
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        LSInput input = this.domImplLS.createLSInput();
        String localName = JAXBUtil.getLocalResourceName(systemId);
        // Example: with mapping "a.xsd" to "b.xsd" and base "file:/schemas/", a request whose
        // local name is "a.xsd" opens "file:/schemas/b.xsd". Because base and name are
        // concatenated directly, the base URL must end with a separator.
        if (this.xsdMappingMap != null && this.xsdMappingMap.containsKey(localName)) {
            localName = this.xsdMappingMap.get(localName);
        }
        localName = this.localResourceBaseURL.toString() + localName;
        URL localURL = null;
        try {
            localURL = new URL(localName);
        } catch (Exception ex) {
            // Per LSResourceResolver, null tells the parser to open the system id itself.
            return null;
        }
        try {
            input.setByteStream(localURL.openStream());
            // An entry is recorded only after the local stream opened, since a throwing openStream
            // skips this block. Resolving the same id again appends a duplicate entry.
            if (JAXBUtil.isHTTPResource(systemId) && this.catalogDocument != null && this.catalogDocument.getDocumentElement() != null) {
                try {
                    Element catalogEntry = catalogDocument.createElement("uri");
                    catalogEntry.setAttribute("name", systemId);
                    catalogEntry.setAttribute("uri", localURL.toString());
                    catalogDocument.getDocumentElement().appendChild(catalogEntry);
                } catch (Exception ex) {
                }
            }
        } catch (IOException ex) {
            // local copy not readable: fall back to the remote resource for HTTP system ids
            if (!JAXBUtil.isHTTPResource(systemId)) {
                // A local miss for a non-HTTP id has no remote fallback, so the parser's default
                // resolution takes over.
                return null;
            }
            try {
                input.setByteStream(new URL(systemId).openStream());
            } catch (MalformedURLException ex1) {
                return null;
            } catch (IOException ex1) {
                return null;
            }
        }
        // The original system id is reported rather than the local URL, so the parser still
        // attributes the content to its requested location.
        input.setSystemId(systemId);
        input.setBaseURI(baseURI);
        return input;
    }

    public final Document getCatalogDocument() {
        return this.catalogDocument;
    }
}
