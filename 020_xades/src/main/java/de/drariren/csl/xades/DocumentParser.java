package de.drariren.csl.xades;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.SignedData;
import de.drariren.utils.secutils.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides methods to parse XML-documents.
 */
public class DocumentParser
{
	/**
	 * Parses the XML-document from the given input stream.
	 * 
	 * @param is
	 * @return the parsed document
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws CoreException 
	 */
	public Document parse(InputStream is) throws SAXException, IOException, XPathExpressionException, CoreException
	{
		// Get a document builder
		DocumentBuilder documentBuilder = newNamespaceAwareDocumentBuilder(true);
		documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());
		
		// markIds must run on the finished tree: it registers the Id attributes so that
		// same-document references such as URI="#x" can be resolved through getElementById.
		Document doc = documentBuilder.parse(is);
		
		// Set the Id-Attributes
		markIds(doc.getDocumentElement());

		return doc;
	}
	
	/**
	 * Parses the given {@link de.drariren.csl.uom.Document}.
	 * 
	 * @param document
	 * @return the parsed XML {@link Document}
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 * @throws CoreException 
	 */
	public Document parse(de.drariren.csl.uom.Document document) throws IOException, SAXException, XPathExpressionException, CoreException
	{
		// try-with-resources closes the content stream once parsing ends, whether it succeeds or
		// throws.
		try (InputStream is = document.getInputStream())
		{
			return parse(is);
		}
	}
	/**
	 * Parses the signature {@link Document} within the given {@link SignedData}.
	 * 
	 * @param signedData
	 * @return the parsed XML {@link Document}
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 * @throws CoreException 
	 */
	public Document parse(SignedData signedData) throws IOException, SAXException, XPathExpressionException, CoreException
	{
		// Only the signature document is parsed, not the signed content.
		return parse(signedData.getSignature());
	}
	
	/**
	 * XXE protection is applied to the factory before the builder is created, so the builder
	 * inherits it. A configuration failure is rethrown unchecked.
	 */
	private DocumentBuilder newNamespaceAwareDocumentBuilder(boolean namespaceAware)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			SecurityUtils.protectFactoryAgainstXXE(factory);
			factory.setNamespaceAware(namespaceAware);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The Id attributes of the XMLDSIG are marked as IdAttributeNode.
	 * @param node
	 * @throws XPathExpressionException
	 * @throws CoreException 
	 */
	public static void markIds(Node node) throws XPathExpressionException, CoreException
	{
		NamedNodeMap attributesNodeMap = node.getAttributes();
		if (attributesNodeMap != null)
		{
			Node idNode = attributesNodeMap.getNamedItem("Id");
			if (idNode != null && idNode.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				Attr idAttr = (Attr) idNode;
				Element elem = idAttr.getOwnerElement();
				elem.setIdAttributeNode(idAttr, true);
			}
		}
		NodeList childNodes = node.getChildNodes();
		// Guards against an implementation returning no list. An empty list simply ends this
		// branch.
		if (childNodes == null)
		{
			return;
		}
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node c = childNodes.item(i);
			markIds(c);
		}
	}

}
