/*
 * Presents an arbitrary value as a DOM Element while keeping up to four views of it: the raw
 * object, a DOM element, a DOM node and a parsed value of type T. The constructor fills in the
 * element and node views from the raw object when they are not passed in. Element methods delegate
 * to the element view and Node methods to the node view. When a view is absent, each method
 * returns null, false or 0, or does nothing, so a wrapper around a non-DOM value acts like an
 * empty node instead of throwing. Accessors expose each view, and getInnerObject picks the most
 * specific one present.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * The type parameter only types the parsed view; none of the DOM delegation depends on it.
 */
public class JAXBWrapperElement<T> implements org.w3c.dom.Element {

    /**
     * Raw value as given to the constructor. It is the source for the element and node views when
     * those are not passed, and the last fallback in toString and getInnerObject.
     */
    private Object object = null;

    @Override
    public String toString() {
        // Order of preference: parsed value, element, node, raw object. The parsed value is
        // skipped when it is itself an Element or Node. For example, a parsed String "x" gives
        // "...(parsed: x)", while a parsed value that is an Element falls through to the element
        // branch.
        String s = super.toString();
        if (parsedType != null && !Element.class.isInstance(parsedType) && !Node.class.isInstance(parsedType)) {
            return s + "(parsed: " + parsedType.toString() + ")";
        } else if (element != null) {
            return s + "(element: " + element.toString() + ")";
        } else if (node != null) {
            return s + "(node: " + node.toString() + ")";
        } else if (object != null) {
            return s + "(object: " + object.toString() + ")";
        } else {
            return s;
        }
    }

    public Object getInnerObject() {
        // Same order as toString, but here the parsed value is returned even when it is a DOM
        // Element or Node. The result is null only when all four views are null.
        if (this.parsedType != null) {
            return parsedType;
        } else if (this.element != null) {
            return this.element;
        } else if (this.node != null) {
            return this.node;
        } else {
            return this.object;
        }
    }

    /**
     * Node view, the target of every Node method. When an element argument was passed to the
     * constructor, this is that same element.
     */
    private Node node = null;
    /**
     * Element view, the target of the Element-only methods below; it may have been taken from the
     * raw object.
     */
    private Element element = null;

    @Override
    public String getTagName() {
        // Every Element method follows this pattern. With no element view, getters return null,
        // has-checks return false, and setters and removers silently do nothing, so a caller
        // cannot tell a missing attribute from a missing element.
        if (this.element == null) {
            return null;
        }
        return this.element.getTagName();
    }

    @Override
    public String getAttribute(String name) {
        if (this.element == null) {
            return null;
        }
        return this.element.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, String value) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.removeAttribute(name);
    }

    @Override
    public Attr getAttributeNode(String name) {
        if (this.element == null) {
            return null;
        }
        return this.element.getAttributeNode(name);
    }

    @Override
    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.setAttributeNode(newAttr);
    }

    @Override
    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.removeAttributeNode(oldAttr);
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        if (this.element == null) {
            return null;
        }
        return this.element.getElementsByTagName(name);
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.getAttributeNS(namespaceURI, localName);
    }

    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.setAttributeNS(namespaceURI, qualifiedName, value);
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.removeAttributeNS(namespaceURI, localName);
    }

    @Override
    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.getAttributeNodeNS(namespaceURI, localName);
    }

    @Override
    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.setAttributeNodeNS(newAttr);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        if (this.element == null) {
            return null;
        }
        return this.element.getElementsByTagNameNS(namespaceURI, localName);
    }

    @Override
    public boolean hasAttribute(String name) {
        if (this.element == null) {
            return false;
        }
        return this.element.hasAttribute(name);
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        if (this.element == null) {
            return false;
        }
        return this.element.hasAttributeNS(namespaceURI, localName);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        // No schema type information exists without an element, so null here is the same answer a
        // parser gives for untyped content.
        if (this.element == null) {
            return null;
        }
        return this.element.getSchemaTypeInfo();
    }

    @Override
    public void setIdAttribute(String name, boolean isId) throws DOMException {
        // The ID flag lives on the inner element, so it affects lookups in the inner element's
        // owner document, not the wrapper.
        if (this.element == null) {
            return;
        }
        this.element.setIdAttribute(name, isId);
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.setIdAttributeNS(namespaceURI, localName, isId);
    }

    @Override
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        if (this.element == null) {
            return;
        }
        this.element.setIdAttributeNode(idAttr, isId);
    }

    public JAXBWrapperElement(Object object, Element element, Node node, T parsedType) {
        this.object = object;
        // With no element argument, a raw object that is an Element serves as the element view; an
        // explicit element argument always takes precedence over the raw object.
        this.element = (element == null && Element.class.isInstance(object)) ? Element.class.cast(object) : element;
        // This tests the element argument, not the derived field. An explicit element becomes the
        // node view and overrides any node argument. Otherwise a non-null node argument is kept,
        // and only a null one is filled from a raw object that is a Node. Example: (obj, null,
        // null, p) with obj an Element gives element = node = obj. (obj, null, otherNode, p) gives
        // element obj but node otherNode.
        this.node = (element != null) ? element : ((node == null && Node.class.isInstance(object)) ? Node.class.cast(object) : node);
        this.parsedType = parsedType;
    }

    /**
     * Returns null when neither the element argument nor the raw object was an Element.
     */
    public Element getInnerElement() {
        return this.element;
    }

    public org.w3c.dom.Node getInnerNode() {
        return this.node;
    }

    @Override
    public String getNodeName() {
        // Every Node method follows this pattern, with no node view yielding null, false or 0.
        // Mutators such as appendChild then return null without changing anything.
        if (this.node == null) {
            return null;
        }
        return this.node.getNodeName();
    }

    @Override
    public String getNodeValue() throws DOMException {
        if (this.node == null) {
            return null;
        }
        return this.node.getNodeValue();
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        if (this.node == null) {
            return;
        }
        this.node.setNodeValue(nodeValue);
    }

    @Override
    public short getNodeType() {
        if (this.node == null) {
            // 0 matches none of the DOM node type constants, which start at 1. When a view is
            // present, the inner node's own type is reported, e.g. TEXT_NODE for a wrapped text
            // node, not ELEMENT_NODE.
            return 0;
        }
        return this.node.getNodeType();
    }

    @Override
    public Node getParentNode() {
        if (this.node == null) {
            return null;
        }
        return this.node.getParentNode();
    }

    @Override
    public NodeList getChildNodes() {
        if (this.node == null) {
            return null;
        }
        return this.node.getChildNodes();
    }

    @Override
    public Node getFirstChild() {
        if (this.node == null) {
            return null;
        }
        return this.node.getFirstChild();
    }

    @Override
    public Node getLastChild() {
        if (this.node == null) {
            return null;
        }
        return this.node.getLastChild();
    }

    @Override
    public Node getPreviousSibling() {
        if (this.node == null) {
            return null;
        }
        return this.node.getPreviousSibling();
    }

    @Override
    public Node getNextSibling() {
        if (this.node == null) {
            return null;
        }
        return this.node.getNextSibling();
    }

    @Override
    public NamedNodeMap getAttributes() {
        if (this.node == null) {
            return null;
        }
        return this.node.getAttributes();
    }

    @Override
    public Document getOwnerDocument() {
        if (this.node == null) {
            return null;
        }
        return this.node.getOwnerDocument();
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        // The child goes into the inner node, not the wrapper, which never appears in the tree.
        // Afterwards the child's parent is the inner node.
        if (this.node == null) {
            return null;
        }
        return this.node.insertBefore(newChild, refChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        if (this.node == null) {
            return null;
        }
        return this.node.replaceChild(newChild, oldChild);
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        if (this.node == null) {
            return null;
        }
        return this.node.removeChild(oldChild);
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        if (this.node == null) {
            return null;
        }
        return this.node.appendChild(newChild);
    }

    @Override
    public boolean hasChildNodes() {
        if (this.node == null) {
            return false;
        }
        return this.node.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The clone copies only the inner node and is returned unwrapped; the raw object and
        // parsed value are not carried over.
        if (this.node == null) {
            return null;
        }
        return this.node.cloneNode(deep);
    }

    @Override
    public void normalize() {
        if (this.node == null) {
            return;
        }
        this.node.normalize();
    }

    @Override
    public boolean isSupported(String feature, String version) {
        if (this.node == null) {
            return false;
        }
        return this.node.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        if (this.node == null) {
            return null;
        }
        return this.node.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        if (this.node == null) {
            return null;
        }
        return this.node.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        if (this.node == null) {
            return;
        }
        this.node.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        if (this.node == null) {
            return null;
        }
        return this.node.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        if (this.node == null) {
            return false;
        }
        return this.node.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        if (this.node == null) {
            return null;
        }
        return this.node.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        if (this.node == null) {
            // 0 means no position flags are set, the same value DOM returns when comparing a node
            // with itself.
            return 0;
        }
        return this.node.compareDocumentPosition(other);
    }

    @Override
    public String getTextContent() throws DOMException {
        if (this.node == null) {
            return null;
        }
        return this.node.getTextContent();
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        if (this.node == null) {
            return;
        }
        this.node.setTextContent(textContent);
    }

    @Override
    public boolean isSameNode(Node other) {
        // Compares identity with the inner node, so wrapper.isSameNode(wrapper) is false whenever
        // the inner node is a different object.
        if (this.node == null) {
            return false;
        }
        return this.node.isSameNode(other);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        if (this.node == null) {
            return null;
        }
        return this.node.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        if (this.node == null) {
            return false;
        }
        return this.node.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        if (this.node == null) {
            return null;
        }
        return this.node.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node arg) {
        if (this.node == null) {
            return false;
        }
        return this.node.isEqualNode(arg);
    }

    @Override
    public Object getFeature(String feature, String version) {
        if (this.node == null) {
            return null;
        }
        return this.node.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // User data is stored on the inner node, so it is shared with every holder of that node
        // rather than kept per wrapper.
        if (this.node == null) {
            return null;
        }
        return this.node.setUserData(key, data, handler);
    }

    @Override
    public Object getUserData(String key) {
        if (this.node == null) {
            return null;
        }
        return this.node.getUserData(key);
    }

    /**
     * Parsed view. It is set only from the constructor argument and never derived from the raw
     * object.
     */
    private T parsedType = null;

    /**
     * Returns the parsed value as given, with no fallback to the other views.
     */
    public T getInnerParsedType() {
        return this.parsedType;
    }
}
