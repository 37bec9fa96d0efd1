package de.dalrefen.basecard.card.iso7816;

import de.dalrefen.basecard.codes.CommandResponseCodeManager;
import de.dalrefen.basecard.codes.impl.CommandResponseCodeManagerImpl;

import java.io.IOException;

/**
 * This class performs operations to get access to the list of command and
 * response codes as well as their related helper methods. The codes are defined
 * XML file which will be read from the resources path of the package.
 * 
 */
public final class ISO7816CommandResponseCodeManager extends
		CommandResponseCodeManagerImpl {

	/**
	 * The name of the CodeCommand or ResponseCode codes XML file
	 */
	public static final String CODES_XML_FILENNAME = "./commandResponseCodesISO7816.xml";

	/**
	 * This holds the singleton instance of the manager
	 */
	private static ISO7816CommandResponseCodeManager singleton = null;

	/**
	 * This private contructor will be used for creating the singleton instance
	 * of the manager by first reading the XML file and set the context as
	 * sepecified.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the provided parameters is either null or empty
	 * @throws IOException
	 *             if the XML file could not be read
	 * @throws RuntimeException
	 *             if an unknown or unexpected error has been occured during
	 *             reading
	 */
	private ISO7816CommandResponseCodeManager()
			throws IllegalArgumentException, IOException {
		// The name has no leading slash, so getResource resolves it against this class's package.
		// A missing file yields null for the super constructor.
		super(ISO7816CommandResponseCodeManager.class
				.getResource(CODES_XML_FILENNAME));
	}

	/**
	 * Returns the singleton instance of the manager and creates one if it could
	 * not be found. If an exception is thrown it will be delivered to the
	 * caller.
	 * 
	 * @throws IOException
	 *             if the XML file could not be read
	 * @throws IllegalArgumentException
	 *             if one of the provided parameters is either null or empty
	 * @throws RuntimeException
	 *             if an unknown or unexpected error has been occured during
	 *             reading
	 * @return the existing or new created singleton instance
	 */
	public static synchronized CommandResponseCodeManager getManager()
			throws IOException {
		// Creation runs under the class lock, so at most one instance is built. If the constructor
		// throws, singleton stays null and the next call tries again.
		if (singleton == null) {
			singleton = new ISO7816CommandResponseCodeManager();
		}
		return singleton;
	}

}
