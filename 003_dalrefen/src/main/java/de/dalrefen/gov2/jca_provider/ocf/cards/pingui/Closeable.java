package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

/**
 * Interface for required method when dialog is closed.
 *
 */
public interface Closeable {

	/**
	 * Action to be preformed when a dialog is closed.
	 * Return value is set for further evaluation.
	 * @param returnValue
	 */
	void close(int returnValue);
}
