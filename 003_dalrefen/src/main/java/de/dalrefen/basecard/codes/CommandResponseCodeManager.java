package de.dalrefen.basecard.codes;

import de.dalrefen.basecard.codes.xml.Command;
import de.dalrefen.basecard.codes.xml.ResponseCode;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class provides access to a structure of command and response codes and
 * their specific handling.
 * 
 */
public interface CommandResponseCodeManager {

	/**
	 * Command and response codes XSD
	 */
	public static final String XSD_COMMAND_RESPONSE_CODES = "commandResponseCodes.xsd";

	/**
	 * The url of the XSD file
	 */
	public static final URL XSD_URL = ExceptionMapper.class
			.getResource(XSD_COMMAND_RESPONSE_CODES);

	/**
	 * The search result class list
	 */
	public static final List<Class> SEARCH_RESULT_CLASS_LIST = Collections
			.unmodifiableList(Arrays.asList(new Class[] { Command.class,
					ResponseCode.class }));

	/**
	 * Returns the contexts of the provided codes XML file
	 * 
	 * @return the context of the loaded codes XML file
	 */
	public String getContext();

	/**
	 * Searches the entry which match with the provided searcher if they could
	 * be found. If multiple results are found they will be returned as
	 * Collection.
	 * 
	 * @param resultClass
	 *            the result class which defines the type of returning entry
	 * @param searcher
	 *            the searcher to find the desired code
	 * @throws IllegalArgumentException
	 *             if the searcher is null, the provided result class is not
	 *             allowed or if a collection is demanded but not provided
	 * @return null if no result could be found or the matching entries as
	 *         Collection
	 */
	public <T> Collection<T> findEntries(Class<T> resultClass,
			Searcher searcher) throws IllegalArgumentException;

	/**
	 * Returns the response code which match with the provided searcher if it
	 * could be found else null.
	 * 
	 * @param searcher
	 *            the searcher to find the desired response code.
	 * @throws IllegalArgumentException
	 *             if the searched command response code object is null
	 * @throws SAXException
	 *             if more than one response code could be found
	 * @return the matching response code or null if no response could be found
	 */
	public ResponseCode getResponseCode(Searcher searcher)
			throws IllegalArgumentException, SAXException;

}
