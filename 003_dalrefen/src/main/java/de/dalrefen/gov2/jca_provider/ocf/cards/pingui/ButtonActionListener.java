package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import de.dalrefen.common.AssertUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * ActionListener to be used for custom buttons.
 *
 */
class ButtonActionListener implements ActionListener {

	/**
	 * Index of button for "Back".
	 */
	public static final int IDX_BUTTON_BACK = 0;

	/**
	 * Index of button for "OK".
	 */
	public static final int IDX_BUTTON_OK = 1;

	/**
	 * Index of button for "Cancel".
	 */
	public static final int IDX_BUTTON_CANCEL = 2;

	/**
	 * {@link JOptionPane} value returned for button "Back".
	 */
	public static final int RETURN_VALUE_BACK = 0;

	/**
	 * {@link JOptionPane} value returned for button "OK".
	 */
	public static final int RETURN_VALUE_OK = 1;

	/**
	 * {@link JOptionPane} value returned for button "Cancel".
	 */
	public static final int RETURN_VALUE_CANCEL = -1;

	/**
	 * {@link JOptionPane}.
	 */
	private JOptionPane optionPane = null;

	/**
	 * Index of button.
	 */
	private int buttonIndex;

	/**
	 * Constructs an instance.
	 * @param optionPane
	 * @param buttonIndex index of the button
	 * @throws IllegalArgumentException if the given parameter is not a valid button index constant
	 */
	public ButtonActionListener(JOptionPane optionPane, int buttonIndex) throws IllegalArgumentException {
		super();
		AssertUtil.notNull(optionPane, "JOptionPane");
		// Only 0, 1 and 2 are accepted, and buttonIndex is set nowhere else, so the default branch
		// in actionPerformed never runs.
		if ((buttonIndex != IDX_BUTTON_BACK)
				&& (buttonIndex != IDX_BUTTON_OK)
				&& (buttonIndex != IDX_BUTTON_CANCEL)) {
			throw new IllegalArgumentException("index of button expected as one of the defined constants");
		}
		this.optionPane = optionPane;
		this.buttonIndex = buttonIndex;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (this.buttonIndex) {
		case IDX_BUTTON_BACK:
			// Any non-null value set here fires the pane's value property change, and the dialog
			// listener in PinGUIUtil then hides the dialog.
			this.optionPane.setValue(RETURN_VALUE_BACK);
			break;
		case IDX_BUTTON_OK:
			this.optionPane.setValue(RETURN_VALUE_OK);
			break;
		case IDX_BUTTON_CANCEL:
			// Cancel is reported as -1. PinGUIUtil.processInput turns this into
			// JOptionPane.CANCEL_OPTION.
			this.optionPane.setValue(RETURN_VALUE_CANCEL);
			break;
		default:
			break;
		}
	}
}
