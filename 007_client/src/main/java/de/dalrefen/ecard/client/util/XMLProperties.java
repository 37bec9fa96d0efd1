/*
 * Keeps properties whose slash-separated keys mirror nested XML elements. loadFromXML parses a
 * document with DOCTYPE declarations refused and walks it recursively, turning each leaf element
 * into one entry. storeToXML rebuilds the element tree from the sorted keys and writes it indented
 * as UTF-8. addAll, getPropertiesForNode and extractPropertiesForNode move entries between a
 * node's subtree and another instance by adding or stripping the prefix node + "/". Every public
 * method is synchronized on the instance, like the Properties it extends.
 */
package de.dalrefen.ecard.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Properties kept as nested XML elements: the key "a/b/c" is the text of element c in b in a below
 * the root element (the root's name is not part of the keys).
 */
public class XMLProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	private static final String ROOT = "properties";

	@Override
	public synchronized void loadFromXML(InputStream in) throws IOException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE fails to parse, so no DTD or entity declarations are read;
			// the SAXException reaches the caller as an IOException.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(in);
			// Starting with an empty path keeps the root's own name out of the keys.
			read(doc.getDocumentElement(), "");
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Depth-first: only an element without child elements becomes an entry, with its trimmed text
	 * as the value, so text beside child elements is dropped. Example: <properties><a><b> x
	 * </b></a><c>y</c></properties> gives a/b=x and c=y. When sibling elements share a name, each
	 * sets the same path again and the last one wins.
	 */
	private void read(Element element, String path)
	{
		boolean hasChild = false;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				hasChild = true;
				read((Element) child, path + (path.isEmpty() ? "" : "/") + child.getNodeName());
			}
		}
		if (!hasChild && !path.isEmpty())
		{
			setProperty(path, element.getTextContent().trim());
		}
	}

	public synchronized void storeToXML(OutputStream out) throws IOException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			List<String> keys = new ArrayList<>(stringPropertyNames());
			// Sorting fixes the output order from call to call.
			Collections.sort(keys);
			for (String key : keys)
			{
				Element element = root;
				for (String name : key.split("/"))
				{
					Element child = null;
					// The scan keeps the last element of that name, so keys with a shared prefix
					// reuse the branch already built, e.g. a/b and a/c end up under one element a.
					for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
					{
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
						{
							child = (Element) n;
						}
					}
					if (child == null)
					{
						child = doc.createElement(name);
						element.appendChild(child);
					}
					element = child;
				}
				element.setTextContent(getProperty(key));
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
		}
		catch (ParserConfigurationException | TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Adds each entry of the properties under the node.
	 */
	public synchronized void addAll(String node, Properties props)
	{
		for (Map.Entry<Object, Object> e : props.entrySet())
		{
			put(node + "/" + e.getKey(), e.getValue());
		}
	}

	/**
	 * @return a copy of the entries below the node, keys relative to it
	 */
	public synchronized XMLProperties getPropertiesForNode(String node)
	{
		XMLProperties result = new XMLProperties();
		String prefix = node + "/";
		for (Map.Entry<Object, Object> e : entrySet())
		{
			String key = e.getKey().toString();
			if (key.startsWith(prefix))
			{
				result.put(key.substring(prefix.length()), e.getValue());
			}
		}
		return result;
	}

	/**
	 * Removes the entries below the node from these properties.
	 *
	 * @return the removed entries, keys relative to the node
	 */
	public synchronized XMLProperties extractPropertiesForNode(String node)
	{
		XMLProperties result = getPropertiesForNode(node);
		for (Object key : result.keySet())
		{
			// Keys of the copy are relative, so the node prefix is added back to remove the
			// originals.
			remove(node + "/" + key);
		}
		return result;
	}
}
