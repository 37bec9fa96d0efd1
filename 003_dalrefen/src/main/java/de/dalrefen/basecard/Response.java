package de.dalrefen.basecard;

import de.dalrefen.basecard.codes.xml.ResponseCode;

/**
 * Interface for responses
 * 
 */
public interface Response {

	/**
	 * The number of bytes used for the response code
	 */
	public static final int RESPONSE_CODES_BYTES_COUNT = 2;

	/**
	 * Returns the data of the response
	 * 
	 * @return data of the response
	 */
	public byte[] getData();

	/**
	 * Returns the raw byte sequence
	 * 
	 * @return raw byte sequence
	 */
	public byte[] getRaw();

	/**
	 * Returns the response code
	 * 
	 * @return response code
	 */
	public byte[] getCode();

	/**
	 * Returns the response code Object of the response
	 * 
	 * @return response code Object
	 */
	public ResponseCode getResponseCode();

	/**
	 * Sets the response code object of this response, the counterpart of getResponseCode. The code
	 * itself spans RESPONSE_CODES_BYTES_COUNT, that is 2, bytes.
	 */
	public void setResponseCode(ResponseCode responseCode);

	/**
	 * Returns the ResponseException thrown previously on executing the command
	 * 
	 * @return the previously thrown ResponseException
	 */
	public ResponseException getException();

}
