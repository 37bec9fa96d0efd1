package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

/**
 * Input callback interface for modifying a local field used for PIN input.
 *
 */
public interface PinInputCallback {

	/**
	 * Adds a new digit to the local field.
	 * @param digit digit to be added
	 */
	void addDigit(char digit);

	/**
	 * Clears all digits of the local field.
	 */
	void clearDigits();

	/**
	 * Removes the last digit of the local field.
	 */
	void removeDigit();
}
