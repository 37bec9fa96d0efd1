/*
 * Turns XSD files into DOM documents with their include and import references replaced by the
 * referenced schemas, and maps xs:any children onto generated JAXB classes by looking their types
 * up in such a document. readSchemaAsDocument parses with a locked-down factory, then
 * resolveIncludesAndImports and insertImportInclude recurse: each referenced schema is parsed and
 * expanded first, then copied over its reference node. A per-thread set of normalized locations
 * stops a schema that is already being expanded higher up the chain from being expanded again.
 * parseAny uses getClassname on such a document to choose the class to unmarshal into, and falls
 * back to a plain cast.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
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

   /**
    * Only static helpers; no instances are made.
    */
   private JAXBUtil() {
   }

   // The normalized location, so that a schema reached again through another relative path
   // (e.g. "sub/../a.xsd") is still known.
   private static String resolvingKey(URL url) {
      try {
         // toURI rejects text that is not a legal URI, such as an unescaped space; the raw text is
         // then used, which still matches repeats of the exact same string.
         return url.toURI().normalize().toString();
      } catch (URISyntaxException e) {
         return url.toString();
      }
   }

   // Locations of the schemas whose includes and imports are being resolved on this thread.
   private static final ThreadLocal<Set<String>> SCHEMAS_IN_PROGRESS = new ThreadLocal<Set<String>>() {
      @Override
      protected Set<String> initialValue() {
         // Each thread gets its own empty set on first use, so resolutions running on different
         // threads do not see each other's entries.
         return new HashSet<String>();
      }
   };

   /**
    * For a DOM child with a schema given, the class is typeClass itself or, when typeClass is
    * Object, the one getClassname finds inside the complexType named after anyClass's simple name.
    * Any unmarshalling failure is swallowed and leaves parsedNode null.
    */
   public static <T> JAXBWrapperElement<T> parseAny(String packageName, Document xsd, Class<?> anyClass, Object childNode, Class<T> typeClass, Unmarshaller unmarshaller) {
      Object objectNode = childNode;
      Node node = null;
      Element element = null;
      T parsedNode = null;

      //convert child to Node and Element
      if ((xsd != null) && (childNode != null) && Node.class.isInstance(childNode)) {
         node = (Node) childNode;

         if (Element.class.isInstance(childNode)) {
            element = Element.class.cast(childNode);
         }

         // A DOM child is carried in the wrapper only as node and element, never as the plain
         // object.
         objectNode = null;

         //find correct type via reflection on schema --> Bsp.: BlobValue.class
         String classname = Object.class.equals(typeClass) ? getClassname(packageName, xsd, anyClass.getSimpleName(), node) : typeClass.getName();

         if (classname != null) {
            try {
               //try to parse anyType at correct class type
               if (unmarshaller == null) {
                  // Without a supplied unmarshaller a new JAXBContext is built on every call;
                  // callers handling many nodes can pass one in to reuse it.
                  JAXBContext context = JAXBContext.newInstance(packageName);

                  //get the unmarshaller for context
                  unmarshaller = context.createUnmarshaller();
               }

               JAXBElement<?> jaxbElement = unmarshaller.unmarshal(node, Class.forName(classname));

               Object value = jaxbElement.getValue();

               //test if value is of correct type
               if (typeClass.isInstance(value)) {
                  parsedNode = typeClass.cast(value);
               }

            } catch (Exception e) {
               //cast not possible
            }
         }
      }

      //try to parse node with the typeClass
      if ((parsedNode == null) && typeClass.isInstance(childNode)) {
         // Covers children that are already typeClass instances; with typeClass Object, a failed
         // mapping thus yields the raw child itself.
         parsedNode = typeClass.cast(childNode);
      }

      //store child and its representations in internal fields
      return new JAXBWrapperElement<T>(objectNode, element, node, parsedNode);
   }

   /**
    * Returns null whenever no element, type or loadable class is found; every such failure,
    * including the NullPointerException from an empty match, ends in the catch below.
    */
   public static String getClassname(String packageName, Document xsd, String anyType, Node node) {
      String classname;
      try {
         XPathFactory xpf = XPathFactory.newInstance();
         XPath xp = xpf.newXPath();
         XPathExpression xpe = null;

         String nodeName = node.getLocalName();

         if (anyType != null) {
            xpe = xp.compile("//complexType[@name=\"" + anyType + "\"]//element[@name=\"" + nodeName + "\"]");
         } else {
            xpe = xp.compile("//element[@name=\"" + nodeName + "\"]");
         }

         Object result = xpe.evaluate(xsd, XPathConstants.NODESET);
         NodeList nl = (NodeList) result;

         if (nl.getLength() == 0) {
            xpe = xp.compile("//complexType[@name=\"" + anyType + "\"]//element[@ref=\"" + node.getNodeName() + "\"]");
            result = xpe.evaluate(xsd, XPathConstants.NODESET);
            nl = (NodeList) result;

            // With no match inside the complexType, any element of that name anywhere in the
            // schema is used.
            xpe = xp.compile("//element[@name=\"" + nodeName + "\"]");
            result = xpe.evaluate(xsd, XPathConstants.NODESET);
            nl = (NodeList) result;
         }

         // item(0) is null when nothing matched, and getNamedItem is null without a type
         // attribute; both end in the catch below.
         String typeName = nl.item(0)
                 .getAttributes().getNamedItem("type").getNodeValue();

         // Example: type "iso:CVCertificate" gives prefix "iso" and the filter
         // @name="iso:CVCertificate" or @name="CVCertificate", so the local name also matches.
         String typeFilter = "@name=\"" + typeName + "\"";

         String prefix = "";
         if (typeFilter.contains(":")) {
            prefix = typeName.substring(0, typeName.lastIndexOf(":"));

            typeFilter += " or @name=\"" + typeName.substring(typeName.lastIndexOf(":") + 1) + "\"";
         }

         xpe = xp.compile("//complexType[" + typeFilter + "]");
         result = xpe.evaluate(xsd, XPathConstants.NODESET);
         nl = (NodeList) result;

         String pkgName = packageName;

         try {
            //Bsp.: iso.std.iso_iec._24727.tech.schema.CVCertificate --> iso.std.iso_iec._24727.tech.schema.ISOCVCertificate
            classname = pkgName + "." + prefix.toUpperCase() + nl.item(0)
                    .getAttributes().getNamedItem("name").getNodeValue();

            // forName only checks that the candidate loads, such as package plus
            // "ISOCVCertificate"; if it does not, the unprefixed name is tried.
            Class.forName(classname);
         } catch (ClassNotFoundException e1) {
            try {
               //using direct type (and ignoring prefix if it exists)
               classname = pkgName + "." + nl.item(0)
                       .getAttributes().getNamedItem("name").getNodeValue();
               Class.forName(classname);
            } catch (ClassNotFoundException e2) {
               //do not set any classname (mapping not possible)
               classname = null;
            }
         }

         //return classname
         return classname;
      } catch (Exception e) {
      }

      return null;
   }

   public static URL getParentURL(URL url) throws MalformedURLException {
      // Keeps everything up to and including the last slash, e.g. "file:/s/a.xsd" gives
      // "file:/s/"; text with no slash gives an empty string and a MalformedURLException.
      return new URL(url.toString().substring(0, url.toString().lastIndexOf("/") + 1));
   }

   /**
    * Returns null on any failure, including errors while parsing or expanding any nested schema;
    * xsdMappingMap, if given, renames reference locations before they are loaded.
    */
   public static Document readSchemaAsDocument(URL schemaURL, Map<String, String> xsdMappingMap) {
      Document d;
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         secureDocumentBuilderFactory(dbf);

         DocumentBuilder db = dbf.newDocumentBuilder();
         d = db.parse(schemaURL.toString());

         resolveIncludesAndImports(getParentURL(schemaURL), d, dbf, xsdMappingMap);
      } catch (Exception e) {
         d = null;
      }
      return d;
   }

   /**
    * Each setting sits in its own try, so a parser lacking one feature or attribute still gets all
    * the others. An empty ACCESS_EXTERNAL value allows no protocol for external DTD or schema
    * access during parsing, so referenced schemas are loaded only by the explicit parse calls
    * below.
    */
   private static void secureDocumentBuilderFactory(DocumentBuilderFactory dbf) {
      dbf.setXIncludeAware(false);
      dbf.setExpandEntityReferences(false);
      try {
         dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
      } catch (ParserConfigurationException e) {

      }
      try {
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      } catch (ParserConfigurationException e) {
      }
      try {
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
      }
      try {
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
      }
      try {
         dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      } catch (IllegalArgumentException e) {
      }
      try {
         dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      } catch (IllegalArgumentException e) {
      }

   }

   public static boolean isHTTPResource(URL resourceId) {
      return isHTTPResource(resourceId.toString());
   }

   public static boolean isHTTPResource(String resourceURI) {
      // Only an "http:" prefix counts; "https:" and "file:" locations do not.
      return resourceURI != null && resourceURI.startsWith("http:") && resourceURI.contains("/");
   }

   public static String getLocalResourceName(String resourceURI) {
      if (!isHTTPResource(resourceURI)) {
         return resourceURI;
      }
      // An http: location keeps only the text after its last slash, so a remote reference is
      // looked for next to the local schema.
      return resourceURI.substring(resourceURI.lastIndexOf("/") + 1);
   }

   /**
    * Includes are replaced before imports; both queries run on the whole document, so nested
    * references anywhere are found.
    */
   private static void resolveIncludesAndImports(URL resourcesURL, Document schemaDocument, DocumentBuilderFactory dbf, Map<String, String> xsdMappingMap) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
      XPathFactory xpf = XPathFactory.newInstance();
      XPath xp = xpf.newXPath();
      XPathExpression xpe = xp.compile("//include");

      //replace include and import statements by the referenced schema documents
      Object result = xpe.evaluate(schemaDocument, XPathConstants.NODESET);
      if (NodeList.class.isInstance(result)) {
         insertImportInclude(NodeList.class.cast(result), resourcesURL, schemaDocument, dbf, xsdMappingMap);
      }

      xpe = xp.compile("//import");
      result = xpe.evaluate(schemaDocument, XPathConstants.NODESET);
      if (NodeList.class.isInstance(result)) {
         insertImportInclude(NodeList.class.cast(result), resourcesURL, schemaDocument, dbf, xsdMappingMap);
      }
   }

   private static void insertImportInclude(NodeList nodeList, URL resourcesURL, Document schemaDocument, DocumentBuilderFactory dbf, Map<String, String> xsdMappingMap) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
      if (nodeList != null && nodeList.getLength() != 0) {
         for (int i = 0; i < nodeList.getLength(); i++) {

            // This tests the base directory, not the referenced location.
            final boolean isHTTP = isHTTPResource(resourcesURL);

            Node node = nodeList.item(i);

            String location = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();

            location = isHTTP ? location : getLocalResourceName(location);

            // Mapping happens after shortening, so for a local base the keys are the shortened
            // file names.
            if (xsdMappingMap != null && xsdMappingMap.containsKey(location)) {
               location = xsdMappingMap.get(location);
            }

            // The location is appended to the base text, e.g. base "file:/s/" and "b.xsd" give
            // "file:/s/b.xsd".
            URL docURL = new URL(resourcesURL.toString() + location);
            String docKey = resolvingKey(docURL);

            // A schema already being expanded further up this chain is not expanded again.
            if (!SCHEMAS_IN_PROGRESS.get().add(docKey)) {
               continue;
            }

            // Settings are applied again before each nested parse.
            secureDocumentBuilderFactory(dbf);

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document includedDocument;
            try {
               includedDocument = db.parse(docURL.toString());
               // The included document is expanded first, so nested includes and imports are
               // resolved before it is copied in; an HTTP schema's own references are relative to
               // its own directory.
               resolveIncludesAndImports(isHTTP ? getParentURL(docURL) : resourcesURL, includedDocument, dbf, xsdMappingMap);
            } finally {
               // Runs even when parsing fails, so only cycles along the current chain are cut and
               // a sibling branch may still include the same schema.
               SCHEMAS_IN_PROGRESS.get().remove(docKey);
            }

            // Nodes from another Document must be imported (deep copy) before insertion;
            // replaceChild requires the reference to be a direct child of the root element,
            // otherwise a DOMException reaches readSchemaAsDocument, which returns null.
            Node importedNode = schemaDocument.importNode(includedDocument.getDocumentElement(), true);

            schemaDocument.getDocumentElement().replaceChild(importedNode, node);
         }
      }
   }

}
