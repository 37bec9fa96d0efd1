package de.dalrefen.gov2.server.filter;

import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * Interface for classes that handle XML stream events.
 *
 */
public interface AnalyzingHandler {
	/**
	 * This is called once at the start of the XML stream.
	 * 
	 * @throws XMLAttackException
	 */
	void startDocument() throws XMLAttackException;
	/**
	 * Called for each start tag while the parser proceeds.
	 * 
	 * @param event
	 * @param xpath a unique path to this element (including index number of each tag in path)
	 * @throws XMLAttackException
	 */
	void startElement(StartElement event, String xpath) throws XMLAttackException;
	/**
	 * Called for each end tag while the parser proceeds.
	 * 
	 * @param event
	 * @throws XMLAttackException
	 */
	void endElement(EndElement event) throws XMLAttackException;
	/**
	 * This is called once when the underlying XML stream ends.
	 * 
	 * @throws XMLAttackException
	 */
	void endDocument() throws XMLAttackException;
	/**
	 * Called for each characters event that occurs in the stream.
	 * 
	 * @param chars
	 * @throws XMLAttackException
	 */
	void characters(Characters chars) throws XMLAttackException;
}
