/*
 * Parses XML from a growing stream in steps and passes each StAX event to an AnalyzingHandler.
 * Each call to parse reads events only while at least readReserve bytes are still available, so
 * callers can invoke it again after more bytes arrive. A stack of open elements counts same-named
 * siblings, so every startElement call gets an indexed path.
 */
package de.dalrefen.gov2.server.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parse a XML document step by step.
 * 
 * Designed to be called each time a few bytes are added to an InputStream. The parser will consume
 * all that information from its internal InputStream, until there is less than {@code readReserve}
 * bytes left.
 *
 */
public class InterruptableParser {
	private static final Log LOG = LogFactory.getLog(InterruptableParser.class);
	
	private XMLEventReader parser;
	private final InputStream stream;
	private final AnalyzingHandler handler;
	
	public InterruptableParser(InputStream stream, AnalyzingHandler handler) throws XMLStreamException {
		this.stream = stream;
		// A null handler is replaced by NullHandler, so the event dispatch never has to check for
		// null.
		this.handler = handler == null ? new NullHandler() : handler;
	}

	/**
	 * Each Position is one open element. currentNumber is its 1-based index among earlier siblings
	 * that share its local name, and childrenCount counts its children by local name.
	 */
	static class Position {
		int currentNumber;
		String currentTagName;
		Map<String, Integer> childrenCount = new HashMap<>();
	}
	
	final Stack<Position> positionStack = new Stack<InterruptableParser.Position>();
	
	/**
	 * The root gets no index. For example, Envelope, then its first Header, then that header's
	 * first Security gives "/Envelope/Header[1]/Security[1]", which is ServiceFilter's default
	 * search path.
	 */
	private String getCurrentXPath() {
		StringBuffer xPath = new StringBuffer();
		boolean isFirst = true;
		for (Position pos : positionStack) {
			xPath.append('/');
			xPath.append(pos.currentTagName);
			if (!isFirst) {
				xPath.append('[');
				xPath.append(pos.currentNumber);
				xPath.append(']');
			}
			isFirst = false;
		}
		return xPath.toString();
	}
	
	// if the XMLReader is null, we wait for the first
	// readReserve bytes to be present in the stream.
	public void parse(int readReserve) throws XMLStreamException, IOException {
		if (parser == null) {
			// No reader is created until readReserve bytes are available; earlier calls simply
			// return and can be retried.
			if (stream.available() < readReserve) return;
			
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are turned off, so the reader does not resolve entity references
			// to outside resources.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			parser = factory.createXMLEventReader(stream);
		}
		
		// Events still left when too few bytes are available stay in the reader and are handled on
		// the next call.
		while (stream.available() >= readReserve && parser.hasNext()) {
			XMLEvent event = parser.nextEvent();
			switch (event.getEventType()) {
			  case XMLStreamConstants.START_ELEMENT:
				  handleStartElement(event.asStartElement());
				  break;
			  case XMLStreamConstants.CHARACTERS:
				  handler.characters(event.asCharacters());
				  break;
			  // Attributes are ignored here, because handlers receive them through the
			  // StartElement event.
			  case XMLStreamConstants.ATTRIBUTE:
				  break;
			  case XMLStreamConstants.END_ELEMENT:
				  handleEndElement(event.asEndElement());
				  break;
			  case XMLStreamConstants.START_DOCUMENT:
				  handler.startDocument();
				  break;
			  case XMLStreamConstants.END_DOCUMENT:
				  handler.endDocument();
				  break;
			  // Any other event type, such as a comment or a processing instruction, is only
			  // logged and is not passed to the handler.
			  default:
				  LOG.error("Event is unknown: " + event.getEventType());
				  break;
			}
		}
	}
	
	private void handleStartElement(StartElement element) throws XMLAttackException {
		String localName = element.getName().getLocalPart();
		// The root starts at 1 because the stack is empty. A second Body under the same parent
		// finds an old count of 1 and gets 2.
		Integer newCount = 1;
		if (!positionStack.isEmpty()) {
			Integer oldCount =  positionStack.peek().childrenCount.get(localName);
			newCount = oldCount == null ? newCount : oldCount.intValue() + 1;
			positionStack.peek().childrenCount.put(localName, newCount);
		}

		Position currentPos = new Position();
		currentPos.currentTagName = localName;
		currentPos.currentNumber = newCount;
		positionStack.push(currentPos);
		
		handler.startElement(element, getCurrentXPath());
	}
	
	private void handleEndElement(EndElement element) throws XMLAttackException {
		// The element is popped before the handler is told, so it is no longer on the stack while
		// endElement runs.
		positionStack.pop();
		
		handler.endElement(element);
	}
	
	/**
	 * Ignores every event. It is used when no handler is supplied.
	 */
	static class NullHandler implements AnalyzingHandler {
		@Override
		public void startDocument() throws XMLAttackException {
		}

		@Override
		public void startElement(StartElement element, String xpath) throws XMLAttackException {
		}

		@Override
		public void endElement(EndElement element) throws XMLAttackException {
		}

		@Override
		public void endDocument() throws XMLAttackException {
		}

		@Override
		public void characters(Characters chars) throws XMLAttackException {
		}
	}
}
