package de.dalrefen.basecard.common.dialog;

/**
 * Dialog that asks the user for a PIN, or tells him to enter it at the terminal's PIN pad.
 */
public interface BTerminalDialog {

	/**
	 * Which PIN a prompt asks for.
	 */
	public enum Type {
		CUR_PIN(""), OLD_PIN("old_"), NEW_PIN("new_");

		private final String name;

		Type(String name) {
			this.name = name;
		}

		/**
		 * @return the prefix of the PIN's resource keys ("" for the current PIN)
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Sets the window the dialog belongs to.
	 */
	public void setParentWindow(Object window);

	/**
	 * Shows the dialog and waits for the user.
	 */
	public void show();

	/**
	 * @return how the dialog ended (2: cancelled)
	 */
	public int getResult();

	public char[] getPIN();

	public char[] getNewPIN();

	@Deprecated
	public String getPinPrompt(boolean[] keyUsage);

	@Deprecated
	public String getPinPrompt(int type);

	@Deprecated
	public String getOldPinPrompt(boolean[] keyUsage);

	@Deprecated
	public String getOldPinPrompt(int type);

	@Deprecated
	public String getNewPinPrompt(boolean[] keyUsage);

	@Deprecated
	public String getNewPinPrompt(int type);

	/**
	 * Shows the message to enter the PIN at the terminal.
	 *
	 * @return the monitor to hand to {@link #hideReaderMessage(Object)}
	 */
	public Object showReaderMessage();

	public void hideReaderMessage(Object monitor);

	/**
	 * Shows how many digits were entered at the terminal.
	 */
	public void pseudoDisplay(int digits);
}
