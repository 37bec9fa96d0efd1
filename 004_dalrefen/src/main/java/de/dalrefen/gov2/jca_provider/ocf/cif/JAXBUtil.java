package de.dalrefen.gov2.jca_provider.ocf.cif;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JAXBUtil {

    // The normalized location, so that a schema reached again through another relative path
    // (e.g. "sub/../a.xsd") is still known.
    private static String resolvingKey(URL url) {
        try {
            return url.toURI().normalize().toString();
        } catch (URISyntaxException e) {
            return url.toString();
        }
    }

    // Locations of the schemas whose includes and imports are being resolved on this thread.
    private static final ThreadLocal<Set<String>> SCHEMAS_IN_PROGRESS = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new HashSet<String>();
        }
    };

    private JAXBUtil() {

    }

    /**
     * A DOM Node is unmarshalled only when a schema is given. Otherwise childNode is passed on as
     * the object node, and it is used directly when it is already a typeClass instance.
     */
    public static <T> JAXBWrapperElement<T> parseAny(String packageName, Document xsd,
            Class<?> anyClass, Object childNode, Class<T> typeClass, Unmarshaller unmarshaller) {
        Object objectNode = childNode;
        Node node = null;
        Element element = null;
        T parsedNode = null;

        if (xsd != null && childNode != null && Node.class.isInstance(childNode)) {
            node = (Node) childNode;
            element = assertElement(childNode);
            // Once the node is handled as DOM, the raw object slot stays empty.
            objectNode = null;

            parsedNode = getParsedNodeWithUnmarshaller(packageName, typeClass, unmarshaller,
                    node, xsd, anyClass);
        }
        // Falls back to a plain cast when unmarshalling yielded nothing.
        parsedNode = assertParsedNode(childNode, typeClass, parsedNode);
        return new JAXBWrapperElement<T>(objectNode, element, node, parsedNode);
    }

    private static Element assertElement(Object childNode) {
        Element result = null;
        if (Element.class.isInstance(childNode)) {
            result = Element.class.cast(childNode);
        }
        return result;
    }

    private static <T> T assertParsedNode(Object childNode, Class<T> typeClass, T parsedNode) {
        T result = parsedNode;
        if ((parsedNode == null) && (typeClass.isInstance(childNode))) {
            result = typeClass.cast(childNode);
        }
        return result;
    }

    private static <T> T getParsedNodeWithUnmarshaller(String packageName, Class<T> typeClass,
            Unmarshaller unmarshaller, Node node, Document xsd, Class<?> anyClass) {
        // With typeClass Object, the target class is looked up in the schema by element name.
        // Otherwise typeClass itself is the target.
        String classname = Object.class.equals(typeClass) ? getClassname(packageName, xsd,
                anyClass.getSimpleName(), node) : typeClass.getName();
        T parsedNode = null;
        if (classname != null) {
            try {
                // Without a supplied unmarshaller, one is built per call from the package's JAXB
                // context.
                if (unmarshaller == null) {
                    JAXBContext jc = JAXBContext.newInstance(packageName);
                    unmarshaller = jc.createUnmarshaller();
                }
                // Any failure here leaves the result null, as does a value that is not a typeClass
                // instance.
                JAXBElement<?> je = unmarshaller.unmarshal(node, Class.forName(classname));
                Object v = je.getValue();
                if (typeClass.isInstance(v)) {
                    parsedNode = typeClass.cast(v);
                }
            } catch (Exception e) {

            }
        }
        return parsedNode;
    }

    public static String getClassname(String packageName, Document xsd, String anyType, Node node) {
        String classname = null;
        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            XPathExpression xpe = null;
            String nodeName = node.getLocalName();
            if (anyType != null) {
                // Lookup order: an element with this name inside the complexType named anyType,
                // then an element referring to it by qualified name there, then any element with
                // this name in the whole schema.
                xpe = xp.compile("//complexType[@name=\"" + anyType + "\"]//element[@name=\""
                        + nodeName + "\"]");
            } else {
                xpe = xp.compile("//element[@name=\"" + nodeName + "\"]");
            }
            Object result = xpe.evaluate(xsd, XPathConstants.NODESET);
            NodeList nl = (NodeList) result;

            // there is a multi value scenario for a specified <any> element:
            // <element:{type description} ref> is also allowed.
            if (nl.getLength() == 0) {
                xpe = xp.compile("//complexType[@name=\"" + anyType + "\"]//element[@ref=\""
                        + node.getNodeName() + "\"]");
                result = xpe.evaluate(xsd, XPathConstants.NODESET);
                nl = (NodeList) result;
                if ((nl == null) || (nl.getLength() == 0)) {
                    xpe = xp.compile("//element[@name=\"" + nodeName + "\"]");
                    result = xpe.evaluate(xsd, XPathConstants.NODESET);
                    nl = (NodeList) result;
                }
            }
            String sn = nl.item(0).getAttributes().getNamedItem("type").getNodeValue();

            // A prefixed type such as "iso:FooType" matches a complexType named either
            // "iso:FooType" or "FooType".
            String s = "@name=\"" + sn + "\"";
            String prefix = "";
            if (s.contains(":")) {
                prefix = sn.substring(0, sn.lastIndexOf(":"));
                s += " or @name=\"" + sn.substring(sn.lastIndexOf(":") + 1) + "\"";
            }
            xpe = xp.compile("//complexType[" + s + "]");

            result = xpe.evaluate(xsd, XPathConstants.NODESET);
            nl = (NodeList) result;

            // Class names tried: package plus upper-cased prefix plus type name, e.g.
            // "pkg.ISOFooType", then package plus type name alone.
            String pkgName = packageName;
            // first try namespace prefix 
            classname = assertClass(pkgName + "." + prefix.toUpperCase(Locale.ENGLISH)
                    + nl.item(0).getAttributes().getNamedItem("name").getNodeValue());
            // second without namespace prefix
            if (classname == null) {
                classname = assertClass(pkgName + "."
                        + nl.item(0).getAttributes().getNamedItem("name").getNodeValue());
            }
        } catch (Exception e) {
            // Missing nodes or attributes throw and end here as null.
            classname = null;
        }
        return classname;
    }

    /**
     * Returns the name only if the class loads, otherwise null.
     */
    private static String assertClass(String classname) {
        String result = classname;
        try {
            @SuppressWarnings("unused")
            Class<?> check = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            result = null;
        }
        return result;
    }

    public static URL getParentURL(URL url) throws MalformedURLException {
        // Keeps everything up to and including the last slash, e.g. "file:/x/y/z.xsd" becomes
        // "file:/x/y/".
        return new URL(url.toString().substring(0, url.toString().lastIndexOf("/") + 1));
    }

    public static Document readSchemaAsDocument(URL schemaURL, Map<String, String> xsdMappingMap) {
        Document d = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            secureDocumentBuilderFactory(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            d = db.parse(schemaURL.toString());
            // References are resolved relative to the schema's own directory.
            resolveIncludesAndImports(getParentURL(schemaURL), d, dbf, xsdMappingMap);
        } catch (Exception e) {
            // Any failure, also in a referenced schema, makes the result null.
            d = null;
        }
        return d;
    }

    /**
     * Secure the given document builder factory item.
     * 
     * @param dbf
     *            The factory to configure.
     */
    private static void secureDocumentBuilderFactory(DocumentBuilderFactory dbf) {
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(true);

        // Each option is set in its own try, so a factory lacking one still gets the others.
        try {
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            // ignore this exception
        }
        try {
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // ignore this exception
        }
        try {
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (IllegalArgumentException e) {
            // ignore this exception
        }
    }

    /**
     * Checks if the given resourceURI describes a resource accessible via http.
     * 
     * @param resourceId
     *            The resource identifier (either an URL or a document name
     *            without path).
     * @return true if the resource is located on a webpage.
     * @see #isHTTPResource(String)
     */
    public static boolean isHTTPResource(URL resourceId) {
        return isHTTPResource(resourceId.toString());
    }

    /**
     * Checks if the given resourceURI describes a resource accessible via http.
     * 
     * @param resourceURI
     *            The resource identifier (either an URL or a document name
     *            without path).
     * @return true if the resource is located on a webpage.
     * @see #getLocalResourceName(String)
     */
    public static boolean isHTTPResource(String resourceURI) {
        // Only the "http:" scheme counts; "https:" and file URLs are treated as local.
        return ((resourceURI != null) && resourceURI.startsWith("http:") && resourceURI
                .contains("/"));
    }

    /**
     * Computes a file name for the given resource. This method splits a HTTP
     * address at the final / and extracts the final string element as the
     * filename. If the resourceURI does not describe a HTTP address, the method
     * simply returns the resourceURI.
     * 
     * @param resourceURI
     *            The resource identifier (either an URL or a document name
     *            without path).
     * @return The name for a local file identifying the resource.
     * @see #isHTTPResource(String)
     */
    public static String getLocalResourceName(String resourceURI) {
        if (!isHTTPResource(resourceURI)) {
            return resourceURI;
        }
        // e.g. "http:/a/b.xsd" gives "b.xsd".
        return resourceURI.substring(resourceURI.lastIndexOf("/") + 1);
    }

    private static void resolveIncludesAndImports(URL resourcesURL, Document schemaDocument,
            DocumentBuilderFactory dbf, Map<String, String> xsdMappingMap)
            throws XPathExpressionException, ParserConfigurationException, SAXException,
            IOException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xp = xpf.newXPath();

        // 1. resolve xsd:include
        XPathExpression xpe = xp.compile("//include");
        // Includes are spliced in before imports are searched, and each spliced document has
        // already had its own references resolved.
        Object result = xpe.evaluate(schemaDocument, XPathConstants.NODESET);
        if (NodeList.class.isInstance(result)) {
            insertImportInclude(NodeList.class.cast(result), resourcesURL, schemaDocument, dbf,
                    xsdMappingMap);
        }

        // 2. resolve xsd:import
        xpe = xp.compile("//import");
        result = xpe.evaluate(schemaDocument, XPathConstants.NODESET);
        if (NodeList.class.isInstance(result)) {
            insertImportInclude(NodeList.class.cast(result), resourcesURL, schemaDocument, dbf,
                    xsdMappingMap);
        }
    }

    /**
     * Replaces nodes identifying xsd:import/xsd:include statements with the
     * referenced XML snippet.
     * 
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     */
    private static void insertImportInclude(NodeList nodeList, URL resourcesURL,
            Document schemaDocument, DocumentBuilderFactory dbf, Map<String, String> xsdMappingMap)
            throws ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {
        if ((nodeList == null) || (nodeList.getLength() == 0)) {
            return;
        }

        for (int i = 0; i < nodeList.getLength(); i++) {
            boolean isHTTP = isHTTPResource(resourcesURL);
            Node node = nodeList.item(i);
            String location = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();
            // For a non-HTTP base only the file name of schemaLocation is kept, so referenced
            // schemas must lie in the base directory. The mapping map can then redirect that name.
            location = isHTTP ? location : getLocalResourceName(location);
            if ((xsdMappingMap != null) && xsdMappingMap.containsKey(location)) {
                location = xsdMappingMap.get(location);
            }
            // The base must end with a slash, as getParentURL produces.
            URL docURL = new URL(resourcesURL.toString() + location);
            String docKey = resolvingKey(docURL);
            // A schema already being expanded further up this chain is not expanded again.
            if (!SCHEMAS_IN_PROGRESS.get().add(docKey)) {
                continue;
            }

            // parse xsd
            secureDocumentBuilderFactory(dbf);
            // The same factory is reconfigured and reused for every referenced schema.
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document di;
            try {
                di = db.parse(docURL.toString());
                // Resolved depth-first before splicing; an HTTP schema's own references are
                // relative to its own directory.
                resolveIncludesAndImports(isHTTP ? getParentURL(docURL) : resourcesURL, di, dbf,
                        xsdMappingMap);
            } finally {
                SCHEMAS_IN_PROGRESS.get().remove(docKey);
            }

            // importNode is needed because a node of another document cannot be inserted directly.
            // The include or import must be a direct child of the root element for replaceChild to
            // succeed.
            Node ni = schemaDocument.importNode(di.getDocumentElement(), true);
            schemaDocument.getDocumentElement().replaceChild(ni, node);
        }
    }

}
