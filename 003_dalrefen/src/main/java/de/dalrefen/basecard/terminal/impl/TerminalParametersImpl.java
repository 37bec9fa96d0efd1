/*
 * Holds a dialog, PIN parameters and a prompt as passed to the constructor and hands them back
 * unchanged. None of them is checked, so each getter may return null.
 */
package de.dalrefen.basecard.terminal.impl;

import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.terminal.TerminalParameters;

/**
 * Terminal parameters as given.
 */
public class TerminalParametersImpl implements TerminalParameters {

	private final BTerminalDialog dialog;
	private final PinVerifyParameters pinParameters;
	private final String prompt;

	/**
	 * The same references given here are returned by the getters, with no copy made.
	 */
	public TerminalParametersImpl(BTerminalDialog dialog, PinVerifyParameters pinParameters, String prompt) {
		this.dialog = dialog;
		this.pinParameters = pinParameters;
		this.prompt = prompt;
	}

	@Override
	public BTerminalDialog getDialog() {
		return dialog;
	}

	@Override
	public PinVerifyParameters getPinParameters() {
		return pinParameters;
	}

	@Override
	public String getPrompt() {
		return prompt;
	}
}
