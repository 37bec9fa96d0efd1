package de.dalrefen.basecard.card;

/**
 * Interface for Answer to reset
 * 
 */
public interface ATR {

	/**
	 * Returns the ATR byte sequence
	 * 
	 * @return ATR byte sequence
	 */
	public byte[] getATR();

	/**
	 * Returns the ATR historical byte sequence
	 * 
	 * @return ATR historical byte sequence
	 */
	public byte[] getHistoricals();

}
