package de.dalrefen.basecard.common.dialog;

/**
 * Terminal dialog that knows its mode and can show the message of a step of a PIN entry at the
 * terminal.
 */
public interface BEnhancedTerminalDialog extends BTerminalDialog {

	public BDialogMode getMode();

	/**
	 * @param monitor the monitor returned by {@link #showReaderMessage()}
	 * @param okCount the number of PIN entries already completed
	 */
	public void displayMessage(Object monitor, int okCount);
}
