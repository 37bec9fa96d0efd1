/*
 * Base of PinInput and BiometricInput; unlike Capability, its index can be set.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface InputUnit {
	void setIndex(int index);
	int getIndex();
}
