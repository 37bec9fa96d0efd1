package de.dalrefen.gov2.server.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abgleich der Struktur mit der Signatur.
 */
public class XMLAttackFinder implements AnalyzingHandler {

	private static final Log LOG = LogFactory.getLog(XMLAttackFinder.class);
	private boolean started;
	/**
	 * Maps each id attribute value to the path of the element carrying it, so endDocument can turn
	 * "#id" references into element paths.
	 */
	private final Map<String, String> xPathById = new HashMap<String, String>();
	private final Map<String, QName> qNameByXPath = new HashMap<String, QName>();
	/**
	 * Every id value seen anywhere in the document; a second element with the same value is
	 * rejected, so an id resolves to exactly one path.
	 */
	private final Set<String> knownIds = new HashSet<String>();
	private static final QName REFERENCE = new QName("http://www.w3.org/2000/09/xmldsig#", "Reference");
	/**
	 * Targets of the checked Reference elements: either an id without its leading '#', a path
	 * matching REGEX_SAFE_XPATH, or the empty string for the whole document.
	 */
	private final Set<String> coveredRefs = new HashSet<String>();
	/*
	 * To avoid injections attacks in xpath constructions the xpath is
	 * constructed in a manner which only contains simple elements (no
	 * wildcards/expressions)
	 */
	private static final String REGEX_SAFE_XPATH = "/[a-z|A-Z][a-z|A-Z|_|0-9]*(/[a-z|A-Z][a-z|A-Z|_|0-9]*\\[[1-9][0-9]*\\])*";
	private final List<String> requiredSignedElements = new ArrayList<String>();
	private final List<String> xPathSearchedForSignature = new ArrayList<String>();
	private boolean rejectDuplicateQNames = false;
	private boolean strictIdAttribute = false;

	/**
	 * Fuegt einen Pfad als 'muss signiert sein' hinzu. Der uebergebene Pfad
	 * (XPath) muss von der Signatur abgedeckten werden.
	 * 
	 * @param xPath
	 *            notwendiges Element
	 */
	public void addRequiredSignedElement(final String xPath) {
		requiredSignedElements.add(xPath);
	}

	/**
	 * fuegt den Pfad (Value) zu dem Xpath der Liste hinzu, welche vom der
	 * Signatur auf abgedeckte Teile geprueft wird. Es wird keine 'muss
	 * signiert' Pruefung auf Knoten durchgefuehrt, welche nicht Subknoten
	 * mindestens eines iprer Subpfade im Xpath ist. Standardmaessig gibt es
	 * keine Pfade, so dass diese Pruefung standardmaessig nicht durchgefuehrt
	 * wird. Beispiel fuer einen Pfad ist "/soap:Envelop/soap:Body".
	 * 
	 * @param value
	 *            Xpath als String
	 */
	public void addXpathSearchedForSignature(final String value) {
		xPathSearchedForSignature.add(value);
	}

	/**
	 * Legt fest, ob als Id-Attribut nur "id" in Kleinschreibung erkannt wird.
	 * 
	 * @param value
	 *            true fuer strikte Pruefung, false um die Gross-/Kleinschreibung
	 *            zu ignorieren
	 */
	public void setStrictIdAttribute(final boolean value) {
		strictIdAttribute = value;
	}

	/**
	 * Wenn ein Elementname sowohl bei einem signierten als auch bei einem
	 * nicht signierten Element auftritt, wird bei value=true eine Exception
	 * geworfen.
	 * 
	 * @param value
	 *            true fuer strikte Pruefung
	 */
	public void setRejectDuplicateQNames(final boolean value) {
		this.rejectDuplicateQNames = value;
	}

	@Override
	public void startDocument() throws XMLAttackException {
		// One instance handles one document only; none of the collected state is ever cleared.
		if (started) {
			throw new XMLAttackException("document starts twice");
		}
		started = true;
	}

	@Override
	public void startElement(final StartElement element, final String xPath)
			throws XMLAttackException {
		LOG.debug("reading " + xPath);
		// Recorded for every element so endDocument can compare the names of signed and unsigned
		// elements.
		qNameByXPath.put(xPath, element.getName());
		// Only dsig Reference elements under one of the configured prefixes have their URI
		// collected; with no prefixes configured, none are.
		boolean wantUri = isCheckedSignaturesReference(xPath, element.getName());
		Iterator<Attribute> iter = element.getAttributes();
		String uriValue = null;
		while (iter.hasNext()) {
			Attribute attrib = iter.next();
			String localName = attrib.getName().getLocalPart();
			// if strictIdAttribute is true, only lowercase "id" is 
			// allowed, otherwise id attributes in any case are accepted here
			if (!strictIdAttribute ? "id".equalsIgnoreCase(localName) : "id"
					.equals(localName)) {
				String idValue = attrib.getValue();
				if (knownIds.contains(idValue)) {
					throw new XMLAttackException("found two elements with id "
							+ idValue);
				}
				knownIds.add(idValue);
				xPathById.put(idValue, xPath);
			}
			if ("URI".equals(localName) && wantUri) {
				// More than one URI attribute on a Reference is rejected, so each checked
				// Reference yields at most one target.
				if (uriValue != null) {
					throw new XMLAttackException("potential fraud detected: "
							+ "reference has more than one URI attribute");
				}
				uriValue = attrib.getValue();
			}
		}
		if (uriValue != null)
			handleSignatureReferenceUri(uriValue);
	}

	/**
	 * Ist dieser Pfad als zu pruefen deklariert?
	 * 
	 * @param xPath
	 *            der Dokument absolute Pfad ("/Doc/Sub/Sub/.../Element"), wenn
	 *            true wird geprueft
	 * @param qName
	 *            des Elements am Pfad
	 * @return true, falls der Pfad geprueft werden soll, sonst false
	 */
	private boolean isCheckedSignaturesReference(String xPath, QName qName) {
		if (REFERENCE.equals(qName)) {
			// Positional predicates are dropped so a prefix without indices also matches, e.g.
			// "/Envelope[1]/Body[1]/Reference[2]" becomes "/Envelope/Body/Reference". Only the
			// searched element itself and the elements below it match, not a sibling whose path
			// merely starts with the same text.
			String stripped = xPath.replaceAll("\\[[0-9]*\\]", "");
			for (String searchedPath : xPathSearchedForSignature) {
				if (xPath.equals(searchedPath) || xPath.startsWith(searchedPath + "/")
						|| stripped.equals(searchedPath) || stripped.startsWith(searchedPath + "/")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Aufruf bei jedem Vorkommen eines 'URI'-Attributs bei einem als zu pruefen
	 * deklarierten Pfad.
	 * 
	 * @param value
	 *            zu pruefender Wert
	 * @throws XMLAttackException
	 *             bei unerlaubten Werten
	 */
	private void handleSignatureReferenceUri(final String value)
			throws XMLAttackException {
		// An empty URI value refers to the whole document.
		if (value.length() == 0) {
			coveredRefs.add(value);
		} else if (value.charAt(0) == '#') {
			// entweder nur Referenz
			coveredRefs.add(value.substring(1));
		} else {
			// oder xPath-Referenz
			if (!value.matches(REGEX_SAFE_XPATH)) {
				throw new XMLAttackException(
						"insecure reference value found: " + value);
			}
			coveredRefs.add(value);
		}
	}

	@Override
	public void endElement(final EndElement element) {
		// not needed
	}

	@Override
	public void characters(final Characters asCharacters) {
		// not needed
	}

	@Override
	public void endDocument() throws XMLAttackException {
		LOG.debug("document end reached");
		/* Build a list of signed elements */
		List<String> signedElements = new ArrayList<String>();
		for (String ref : coveredRefs) {
			// An id found in the document becomes its element's path; any other reference is kept
			// as written and treated as a path.
			String path = xPathById.get(ref);
			signedElements.add(path == null ? ref : path);
		}
		/*
		 * Check if one of the elements which must be signed is not contained in
		 * the list on signed elements
		 */
		for (String signed : signedElements) {
			List<String> satisfied = new ArrayList<String>();
			for (String required : requiredSignedElements) {
				// Prefix test: signing an element covers every required path below it, e.g. signed
				// "/a/b" satisfies required "/a/b/c".
				if (required.equals(signed) || required.startsWith(signed + "/")) {
					satisfied.add(required);
				}
			}
			// Satisfied entries are removed from requiredSignedElements itself, so the configured
			// list is consumed by this call.
			requiredSignedElements.removeAll(satisfied);
		}
		if (!requiredSignedElements.isEmpty()) {
			// Only the first uncovered path is reported.
			throw new XMLAttackException("potential fraud detected: "
					+ "element " + requiredSignedElements.get(0)
					+ " not under a signature");
		}
		if (rejectDuplicateQNames) {
			Set<QName> signedQNames = new HashSet<QName>();
			for (String path : signedElements) {
				// Removing the signed paths leaves only unsigned elements in the map's values.
				signedQNames.add(qNameByXPath.remove(path));
			}
			Set<QName> unsignedQNames = new HashSet<QName>(qNameByXPath.values());
			// Any element name used by both a signed and an unsigned element fails the document.
			unsignedQNames.retainAll(signedQNames);
			if (!unsignedQNames.isEmpty()) {
				throw new XMLAttackException("potential fraud detected: "
						+ "signed and unsigned element "
						+ unsignedQNames.iterator().next());
			}
		}
		LOG.debug("document passed as OK");
	}

}
