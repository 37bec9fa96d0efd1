/*
 * Keypad capability reporting an int key count beside the inherited index.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface KeyPadCapability extends Capability {
	public int getKeys();
}
