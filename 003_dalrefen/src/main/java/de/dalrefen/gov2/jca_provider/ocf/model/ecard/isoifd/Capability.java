/*
 * Common base of the slot, display, keypad and biometric capabilities, each identified by an int
 * index.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface Capability {
	public int getIndex();
}
