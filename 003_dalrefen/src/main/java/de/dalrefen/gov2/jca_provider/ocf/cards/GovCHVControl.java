package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.terminal.TerminalParameters;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminalIOControl;

/**
 * Adds only TerminalParameters to CHVControl. Both constructors pass every other argument
 * unchanged to the superclass.
 */
public class GovCHVControl extends CHVControl {

	private TerminalParameters terminalParameters = null;
	/**
	 * Construct an CHV instance for an application-specific PIN according to
	 * ISO 7816-4, section 7.5.
	 *	
	 * @param prompt
	 *		the prompt to be displayed by the card terminal
	 * @param applicationID
	 *		the ID of an applet to which this CHV belongs
	 * @param passwordEncoding
	 *		a BER-TLV tag that specifies how to encode the password
	 * @param passwordOffset
	 *		the position of the password relative to the beginning of the APDU's data field
	 * @param ioControl
	 *		the terminal I/O control
	 * @param _terminalParameters
	 *		the terminal parameters
	 */
	public GovCHVControl(String prompt, String applicationID,
			String passwordEncoding, int passwordOffset,
			CardTerminalIOControl ioControl,
			TerminalParameters _terminalParameters) {
		super(prompt, applicationID, passwordEncoding, passwordOffset, ioControl);
		this.terminalParameters = _terminalParameters;
	}
	
	/**
	 * Construct an CHV instance for a global PIN according to ISO 7816-4, 
	 * section 7.5. Note that already existing global passwords can be 
	 * identified with CHV instances.
	 *	
	 * @param prompt The prompt to be displayed by the card terminal.
	 * @param chvNumber The reference number of a global PIN defined by the card.
	 * @param passwordEncoding A BER-TLV tag that specifies how to encode the password.
	 * @param passwordOffset The position of the password relative to the beginning of the APDU's data field.
	 * @param ioControl The terminal I/O control.
	 * @param _terminalParameters The terminal parameters.
	 */
	public GovCHVControl(String prompt, int chvNumber, 
			String passwordEncoding, int passwordOffset,
			CardTerminalIOControl ioControl,
			TerminalParameters _terminalParameters) {
		super(prompt, chvNumber, passwordEncoding, passwordOffset, ioControl);
		this.terminalParameters = _terminalParameters;
	}
	/**
	 * Returns whatever was passed to the constructor, which may be null.
	 */
	public final TerminalParameters getTerminalParameters() {
	  return terminalParameters;
  }
	
}
