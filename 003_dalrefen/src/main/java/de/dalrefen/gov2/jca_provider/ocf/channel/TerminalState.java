package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * Interface to query the usable buffer size from the terminal.
 * Depending on maximum size already used by T=0 / T=1 regulations
 * the maximum used buffer size by the card and costum CAT
 * for the usable buffer size (+SW) for proprietary FCP from card
 * both maximum values could be calculated.
 */
public interface TerminalState
{
	/**
	 * Gives the maximum size could be send to the terminal 
	 * (maximum of OpenCard API encodable length (32767) and
	 * maximum usable size by terminal, that normally should be
	 * 261)
	 * 
	 * @return maximum size could be send to the terminal
	 */
	public int getMaximumTransmitBufferSize();
	
	/**
	 * Gives the maximum size could be received from the terminal
	 * (maximum of OpenCard API responseable length (32769) and
	 * maximum of receivable length from terminal, that normally 
	 * should be 259).
	 * 
	 * @return maximum size could be received from the terminal
	 */
	public int getMaximumReceiveBufferSize();
}
