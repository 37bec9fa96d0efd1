package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PinInput;

/**
 * implementation of the PinInput
 */
public class PinInputImpl extends AbstractInputUnit implements PinInput{

	/** the password attributes of this pin-unit */
	private PasswordAttributes passwordAttributes = null;
	/**
	 * Creates a new instance of this InputUnit 
	 * @param _index the index of this unit
	 * @param _passwordAttributes attributes of this pin unit
	 */

	public PinInputImpl(int _index,PasswordAttributes _passwordAttributes) {
		// The attributes may be null here. createPinInformationProvider rejects a PinInput whose
		// attributes are null.
		super(_index);
		this.passwordAttributes = _passwordAttributes;
	}
	
	@Override
	public final PasswordAttributes getPasswordAttributes() {
		return this.passwordAttributes;
	}

	@Override
	public final void setPasswordAttributes(PasswordAttributes passwordAttributes) {
		// Replacing the attributes changes what later PIN operations read from this unit.
		this.passwordAttributes  = passwordAttributes;
	}

}
