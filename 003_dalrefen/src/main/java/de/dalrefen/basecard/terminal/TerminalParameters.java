package de.dalrefen.basecard.terminal;

import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;

/**
 * What a terminal needs to carry out a PIN command at its PIN pad.
 */
public interface TerminalParameters {

	public BTerminalDialog getDialog();

	public PinVerifyParameters getPinParameters();

	/**
	 * @return the text to show at the terminal, or null
	 */
	public String getPrompt();
}
