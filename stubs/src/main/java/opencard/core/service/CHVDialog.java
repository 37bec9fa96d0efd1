/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

/**
 * Asks the card holder for a PIN.
 */
public interface CHVDialog {

	/**
	 * @return the PIN with the given number, or null if the holder cancelled.
	 */
	char[] getCHV(int chvNumber);
}
