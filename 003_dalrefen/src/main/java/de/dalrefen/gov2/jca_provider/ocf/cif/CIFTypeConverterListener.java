/*
 * After each JAXB unmarshal step, this listener takes the untyped any-content of every
 * DIDAbstractMarkerType and replaces it in place with JAXBWrapperElement objects. It builds them
 * with JAXBUtil.parseAny, using the schema document and a second unmarshaller. A cache per marker
 * class maps each element name to the inner type that parsing produced. Node is recorded for a
 * name when parsing produced no inner type, and later elements with that name are wrapped as raw
 * nodes without being parsed.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import iso.std.iso_iec._24727.tech.schema.DIDAbstractMarkerType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CIFTypeConverterListener extends Unmarshaller.Listener{

	private final Document xsd;
	/**
	 * Keyed by the concrete marker class, then by element node name. The listener holds one map
	 * for its whole life, so entries persist across unmarshal calls.
	 */
	private Map<Class<?>, Map<String, Class<?>>> didAbstractMarkerTypeClassCache = new HashMap<Class<?>, Map<String,Class<?>>>();
	private Unmarshaller unmarshaller = null;

	public CIFTypeConverterListener(Document xsd, Unmarshaller unmarshaller) {
		this.xsd = xsd;
		this.unmarshaller = unmarshaller;
	}
	
	public void afterUnmarshal(Object target, Object parent){
		super.afterUnmarshal(target, parent);
		if(DIDAbstractMarkerType.class.isInstance(target)){
			DIDAbstractMarkerType damt = DIDAbstractMarkerType.class.cast(target);
			Class<?> damtClass = damt.getClass();
			if(!didAbstractMarkerTypeClassCache.containsKey(damtClass)){
				didAbstractMarkerTypeClassCache.put(damtClass, new HashMap<String, Class<?>>());
			}
			Map<String, Class<?>> damtClassCache = didAbstractMarkerTypeClassCache.get(damtClass);
			for(Object o : damt.getAny()){
				Node n = null;
				Class<?> c = Object.class;
				// Entries that are already wrapped, and entries that are not nodes, skip the cache
				// and reach parseAny with Object as the type hint.
				if(!JAXBWrapperElement.class.isInstance(o) && Node.class.isInstance(o)){
					//handling of only not wrapped elements
					n = Node.class.cast(o);
					Element e = Element.class.isInstance(n)?Element.class.cast(n):null;
					if(damtClassCache.containsKey(n.getNodeName())){
						c = damtClassCache.get(n.getNodeName());
					}
					if(Node.class.equals(c)){
						damt.getAny().set(damt.getAny().indexOf(o), new JAXBWrapperElement<Node>(o, e, n, null));
						continue;
					}
				}
				JAXBWrapperElement<?> jwe = JAXBUtil.parseAny("iso.std.iso_iec._24727.tech.schema", xsd, damtClass, o, c, unmarshaller);
				// Only the first node seen with a given name fills the cache. Entries without a
				// node never add to it.
				if(n != null && !damtClassCache.containsKey(n.getNodeName())){
					if(jwe.getInnerParsedType() == null){
						damtClassCache.put(n.getNodeName(), Node.class);
					}else{
						damtClassCache.put(n.getNodeName(), jwe.getInnerParsedType().getClass());
					}
				}
				damt.getAny().set(damt.getAny().indexOf(o), jwe);
			}
		}
	}
}
