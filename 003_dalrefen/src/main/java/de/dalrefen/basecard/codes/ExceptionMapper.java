package de.dalrefen.basecard.codes;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.ResponseException;

import java.net.URL;

/**
 * This interface specifies the methods for managing a set of associations
 * between xml command and response codes and specific exception, which will be
 * used for returning a successfully verified responseCode as response (success)
 * respectively an exception as error case.
 * <p/>
 * These association have been modelled in an XML file which will be validated
 * against the XSD found at XSD_URL. The XML file has to provide some
 * reference attributes to an already registered (commandResponseCodes) file for
 * verifying the given arguments (Command and Response). Every mapping will be
 * referenced by a name and provide additionally two searchers for Command and
 * Response itself.
 * 
 */
public interface ExceptionMapper<X extends ResponseException> {

	/**
	 * Mappings Exceptions Command Response Codes XSD
	 */
	public static final String XSD_MAPPINGS_EXCEPTIONS_COMMAND_RESPONSE_CODES = "mappingsExceptionsCommandResponseCodes.xsd";

	/**
	 * The url of the XSD file
	 */
	public static final URL XSD_URL = ExceptionMapper.class
			.getResource(XSD_MAPPINGS_EXCEPTIONS_COMMAND_RESPONSE_CODES);

	/**
	 * Returns the Contexts of the loaded Exception Mappings. A context is
	 * always related to a referenced XML file for commandResponseCodes but can
	 * be configured as empty string.
	 * 
	 * @return the contexts of the loaded mapping, never null
	 */
	public String getContext();

	/**
	 * Returns the name of the base class of a related ResponseException class.
	 * The retrurned String can be composed as package of the class prefixed
	 * with its name, separated by a dot.
	 * 
	 * @return the name of the base-class or null
	 */
	public String getBaseExceptionClassname();

	/**
	 * Returns a requested exception as Class
	 * 
	 * @return the related ResponseException class for a mapping whereas the
	 *         returned Class can also be a sub-class of the base-class or null
	 */
	public Class<X> getExceptionClass();

	/**
	 * Returns the open CommandResponseCodeManager for the current mapping
	 * entry.
	 * 
	 * @return the related CommandResponseCodeManager
	 */
	public CommandResponseCodeManager getCommandResponseCodeManager();

	/**
	 * Creates a search object for the respective ResponseCodeSearcher for the
	 * provided command and response object, whereas both might be null. It is
	 * up to the implementation to verify provided parameters as well as creding
	 * of a <i>matching</i> searcher.
	 * 
	 * @param command
	 *            the command used to create the searcher related to
	 * @param response
	 *            the response used to create the searcher related to
	 * @return a new DiscreteSearcher object or null
	 */
	public DiscreteSearcher createSearcher(Command command, Response response);

	/**
	 * Checks the received responseCode of the given command respectively the
	 * response and throws a specific exception based on the command and
	 * responseCode (the received responseCode). The responseCode parameters
	 * can be null if needed.
	 * 
	 * @param command
	 *            the command which produced the received reponse
	 * @param response
	 *            the received response for the provided command
	 * @throws X
	 *             if the results does not match the success criteria.
	 * @throws IllegalArgumentException
	 *             if response is null or an empty byte-array or if an reading
	 *             error occurs
	 */
	public void checkExecution(Command command, Response response) throws X,
			IllegalArgumentException;

	/**
	 * Checks the received responseCode of response and throws a specific
	 * exception based on the response's responseCode.
	 * 
	 * @param response
	 *            the received response
	 * @throws X
	 *             if the results does not match the success criteria.
	 * @throws IllegalArgumentException
	 *             if response is null or an empty byte-array or if an reading
	 *             error occurs
	 */
	public void checkExecution(Response response) throws X,
			IllegalArgumentException;

}
