package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * Interface for the query of the static card properties to decide
 * about the  usage of channel layers features that are supported
 * by the card and supported by the used channel layer.
 * Specially the {@link #isCommandChainingSupported()}
 * and {@link #isExtendedLengthSupported()} could
 * not be used before the {@link #getMaximumCommandSize()} 
 * and {@link #getMaximumResponseSize()} as well as the
 * {@link #getBufferSize()} would be supported by the
 * used channel and card OS.
 * 
 * Query for the maximum length of command or response
 * supported by this card. Further the buffer size for the
 * reception of device FCP and costum CAT (containing the
 * maximum usable length for extended length) are accessible
 * over this interface.
 * 
 */
public interface CardState
{
	/**
	 * Gives the information if extended length commands are
	 * supported on this card.
	 * 
	 * @return true if extended length commands and response
	 * 		are supported by this card
	 */
	public boolean isExtendedLengthSupported();
	
	/**
	 * Gives the information if command chaining is supported 
	 * on this card.
	 * 
	 * @return true if command chaining is supported by this 
	 * 		card
	 */
	public boolean isCommandChainingSupported();
	
	/**
	 * Gives the maximum length of command APDU supported by this
	 * smart card. Could return a value between or equals 261 byte 
	 * (if the card does not support
	 * extended length layer) and 65535 bytes (if the card supports
	 * the extended length layer).
	 * 
	 * If there is no channel with an instanceof
	 * {@link ExtendedLengthState} or {@link CommandChainingState}
	 * available for this card, the encodable command size is limited to
	 * registered data size on the card (or maximum Lc data size encodable
	 * with maximum of 255 byte).
	 * 
	 * For cards supporting the extended length layer all data sizes up to 
	 * the {@link #getBufferSize()} depending on maximum supported Lc data 
	 * size can be encoded in one command. For all other cards also
	 * the encodable command size is limited to
	 * maximum of 255 byte.
	 * 
	 * There is no public command chining support in OpenCard.
	 * If there is a layer with an instanceof
	 * {@link ExtendedLengthState} available, the command size is not 
	 * limited to one card command. Use this encoding option with care!
	 * 
	 * Cards not limited method call is limited to number of bytes of the
	 * error value {@link Integer#MAX_VALUE}.
	 * 
	 * 
	 * @return maximum size all OpenCard commands could encode
	 */
	public int getMaximumCommandSize();
	
	/**
	 * Gives the maximum length of the response data supported by
	 * this smart card.
	 * Could return a value between or equal 256 byte 
	 * (if the card does not support
	 * extended length layer) and the buffer size on the card
	 * (if the card supports the extended length layer).
	 * 
	 * If there is no channel with an instanceof
	 * {@link ExtendedLengthLayer} or {@link CommandChainingLayer}
	 * available for this card,  the card response is limited 
	 * to maximum of 256 byte (+SW integer).
	 * 
	 * For cards supporting the extended length layer all data sizes up to 
	 * the buffer size can be responded from the card in
	 * one response.
	 * 
	 * Cards not limited method call is limited to number of bytes of the
	 * error value {@link Integer#MAX_VALUE}.
	 * 
	 * Cards not supporting the extended length layer return the
	 * value of 256 byte.
	 * 
	 * @return maximum size all OpenCard responses could encode
	 */
	public int getMaximumResponseSize();
	
	/**
	 * Gives the maximum free buffer size on the smart card for any
	 * proprietary FCP in a card response. Depending on the fact, 
	 * that the card supports the extended length layer the maximum Lc/Le 
	 * value can be calculated.
	 * The maximum of this value is defined in the costum (card) CAT.
	 * 
	 * Cards not limited method call is limited to number of bytes of the
	 * error value {@link Integer#MAX_VALUE}.
	 * 
	 * 
	 * @return buffer size on card for any proprietary FCP in a card response
	 */
	public int getBufferSize();
}
