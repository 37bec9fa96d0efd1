package de.drariren.csc.utils.rest.client;

/**
 * In SimpleServiceClient, onHeader is called only for keys for which willHandle returned true.
 */
public interface ResponseHeaderListener {
	/**
	 * Return true if this listener is interested in the header.
	 * 
	 * @param key
	 *            header key
	 * @return true if this listener is interested in the header.
	 */
	boolean willHandle(String key);

	/**
	 * Handle a header with the specified key and value
	 * 
	 * @param key
	 *            header key
	 * @param value
	 *            header value
	 */
	void onHeader(String key, String value);
}
