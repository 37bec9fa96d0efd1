package de.dalrefen.gov2.jca_provider.ocf.channel.util;

/**
 * Exposes an IV derived from a send sequence counter; mark and reset let a caller rewind the
 * counter to a saved point.
 */
public interface SSCIvParameterSpec{
	/**
	 * getter for IV
	 * @return IV byte array
	 */
	public byte[] getIV();
	
	/**
	 * increases SSC value in thread save manner
	 */
	public void increaseSSC();
	
	/**
	 * marks current state for later reset
	 */
	public void mark();
	
	/**
	 * resets marked position and recalculates IV
	 */
	public void reset();
	
	/**
	 * gives back length of SSC field (initialize with correct data)
	 */
	public int getLength();
}
