package de.dalrefen.ecard.client;

/**
 * A process the web edition runs (sign, encrypt, decrypt).
 */
public interface ProcessInterface
{
	/**
	 * @return the URL the return code is reported to, null if none is set
	 */
	String getReturnCodeURL();

	/**
	 * Runs the process and reports its return code.
	 *
	 * @return the return code
	 */
	int process();
}
