/*
 * Input unit for PIN entry, carrying the PasswordAttributes that describe the expected password.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface PinInput extends InputUnit {
	public PasswordAttributes getPasswordAttributes();
	public void setPasswordAttributes(PasswordAttributes passwordAttributes);
}
