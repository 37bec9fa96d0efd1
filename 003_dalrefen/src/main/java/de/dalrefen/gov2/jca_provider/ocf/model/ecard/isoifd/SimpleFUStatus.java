/*
 * Shared status shape of display, keypad and biometric units: an index and an availability flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface SimpleFUStatus {
	public int getIndex();
	public boolean isAvailable();
}
