package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.StringUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;

/**
 * Utility class for creating GUI components for entering and verifying a new PIN.
 *
 */
public class PinGUIUtil {

	/**
	 * This key can be used for retrieving the {@link JPasswordField} whose text has to be equal to the current one's.
	 */
	public static final String KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD = "KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD";

	/**
	 * Index of {@link JButton} at dialog for state "OK".
	 */
	private static final int IDX_OK_BUTTON = 1;

	/**
	 * Key for {@link DocumentListener} registered with the {@link JPasswordField}.
	 */
	private static final String KEY_DOCUMENT_LISTENER = "DocumentListener";

	/**
	 * Constant indicating that there's no limitation to PIN length.
	 */
	public static final int PIN_UNLIMITED_LENGTH = -1;

	/**
	 * Constant indicating array index for minimum PIN length.
	 */
	private static final int IDX_MIN = 0;

	/**
	 * Constant indicating array index for maximum PIN length.
	 */
	private static final int IDX_MAX = 1;

	/**
	 * DE: Verwendungszweck des PIN-Eingabedialogs.
	 *
	 */
	public enum Mode {
		/**
		 * DE: PIN-Anderungsdialog.
		 */
		MODE_MODIFY,

		/**
		 * DE: PIN-Verifikationsdialog.
		 */
		MODE_VERIFY
	}

	/**
	 * Checks the given parameters.
	 * @param mode
	 * @param viewDesc
	 * @param view
	 * @param passwordField
	 * @param promptLabel
	 * @param title
	 * @param closeable
	 * @param configuration
	 * @throws IllegalArgumentException
	 */
	private static void check(Mode mode, String viewDesc, Object view, JPasswordField passwordField, JLabel promptLabel, String title, Closeable closeable, GovCHVConfiguration configuration) throws IllegalArgumentException {
		// Every argument is validated before any pane or listener is created, so a failed call
		// leaves the password field untouched.
		AssertUtil.notNull(mode, "mode");
		AssertUtil.notNull(view, viewDesc);

		AssertUtil.notNull(promptLabel, "label of prompt");
		AssertUtil.notNull(passwordField, "passwordField");
		AssertUtil.notNull(configuration, "GovCHVConfiguration");
		AssertUtil.notNullOrEmpty(title, "title");
		AssertUtil.notNull(closeable, "Closeable");
	}

	/**
	 * Cleans up after modifying a PIN.
	 * @param passwordField
	 * @param closeable
	 * @param returnValue
	 */
	private static void closeModify(JPasswordField passwordField, Closeable closeable, int returnValue) {
		// In modify mode the closeable is never called. Cancel keeps the text, Back clears it, and
		// OK keeps the entered PIN.
		if (JOptionPane.CANCEL_OPTION == returnValue) {
			// do nothing
		} else if (ButtonActionListener.RETURN_VALUE_BACK == returnValue) {
			// prevent leaking out PIN ...
			passwordField.setText("");
		}
	}

	/**
	 * Cleans up after verifying a PIN.
	 * @param passwordField
	 * @param closeable
	 * @param returnValue
	 */
	private static void closeVerify(JPasswordField passwordField, Closeable closeable, int returnValue) {
		// Cancel passes CANCEL_OPTION to the closeable. Back only clears the PIN. Every other
		// value, including OK, passes OK_OPTION.
		if (JOptionPane.CANCEL_OPTION == returnValue) {
			closeable.close(JOptionPane.CANCEL_OPTION);
		} else if (ButtonActionListener.RETURN_VALUE_BACK == returnValue) {
			// prevent leaking out PIN ...
			passwordField.setText("");
		} else {
			closeable.close(JOptionPane.OK_OPTION);
		}
	}

	/**
	 * Sets those properties to the destination component that are essential for usability preserving state.
	 * @param src the source component
	 * @param destination the destination component
	 */
	private static void copyComponent(Component src, Component destination) {
		destination.setEnabled(src.isEnabled());
		destination.setFocusable(src.isFocusable());
		destination.setBackground(src.getBackground());
		destination.setFont(src.getFont());
	}

	/**
	 * Sets those properties to the destination component, that are essential for usability preserving state.<br/>
	 * NOTE: Do <em>not</em> use this method when copying / cloning a {@link JTextField} or similar component, because of losing input and text!
	 * @param src the source component
	 * @param destination the destination component
	 */
	private static void copyJComponent(JComponent src, JComponent destination) {
		copyComponent(src, destination);
		destination.setBorder(src.getBorder());
		destination.setToolTipText(src.getToolTipText());
		destination.setOpaque(src.isOpaque());
	}

	/**
	 * Sets those properties to the destination component, that are essential for usability preserving state.
	 * @param src the source component
	 * @param destination the destination component
	 */
	private static void copyJTextComponent(JTextComponent src, JTextComponent destination) {
		copyJComponent(src, destination);
		destination.setEditable(src.isEditable());
		destination.setDisabledTextColor(src.getDisabledTextColor());
	}

	/**
	 * Creates a {@link JLabel} for the given {@link JLabel}.
	 * @param label source label
	 * @return cloned {@link JLabel}
	 */
	private static JLabel createCopy(JLabel label) {
		JLabel result = new JLabel(label.getText(), label.getIcon(), label.getHorizontalAlignment());
		copyJComponent(label, result);
		return result;
	}

	/**
	 * Creates dialog from option pane and given parent dialog.
	 * @param dialog parent
	 * @param optionPane
	 * @param title
	 * @return dialog
	 */
	private static JDialog createDialog(JDialog dialog, JOptionPane optionPane, String title) {
		JDialog d = new JDialog(dialog, true);
		initDialog(optionPane, title, d);
		d.setLocationRelativeTo(dialog);
		return d;
	}

	/**
	 * Creates dialog from option pane and given parent frame.
	 * @param frame parent
	 * @param optionPane
	 * @param title
	 * @return dialog
	 */
	private static JDialog createDialog(JFrame frame, JOptionPane optionPane, String title) {
		JDialog d = new JDialog(frame, true);
		initDialog(optionPane, title, d);
		d.setLocationRelativeTo(frame);
		return d;
	}

	/**
	 * Creates buttons for the dialog based on the mode.
	 * @param mode of the dialog for choosing string for tooltips
	 * @param bundle of the dialog for retrieving the correct tooltips
	 * @return array of {@link JButton}s
	 */
	private static JButton[] createDialogButtons(Mode mode, ResourceBundle bundle) {
		List<JButton> buttonList = new ArrayList<JButton>();

		// Keys are built as prefix + mode + suffix, for example "button.back.verify.txt" and
		// "button.back.verify.txt.tooltip". All four must exist in the bundle, or getString throws
		// MissingResourceException.
		String modeKeyPart = (mode == Mode.MODE_VERIFY) ? "verify." : "modify.";

		// load strings for "BACK" button
		String key = "button.back." + modeKeyPart;
		JButton b = new JButton(bundle.getString(key + "txt"));
		b.setToolTipText(bundle.getString(key + "txt.tooltip"));
		buttonList.add(b);

		// load strings for "OK" button
		key = "button.ok." + modeKeyPart;
		b = new JButton(bundle.getString(key + "txt"));
		b.setToolTipText(bundle.getString(key + "txt.tooltip"));
		buttonList.add(b);

		// Only Back (index 0) and OK (index 1) are created. The order must match IDX_OK_BUTTON and
		// the ButtonActionListener index constants.
		return buttonList.toArray(new JButton[] { });
	}

	/**
	 * Creates a <em>disabled</em> copy of the given {@link JPasswordField}.<br/>
	 * @param passwordField
	 * @return disabled copy
	 */
	private static JPasswordField createDisabledCopy(JPasswordField passwordField) {
		// The copy shares the original field's Document. Digits typed through the copy therefore
		// change the original field and fire the listener registered on it.
		JPasswordField result = new JPasswordField(passwordField.getDocument(), null, passwordField.getColumns());
		copyJTextComponent(passwordField, result);
		result.setEnabled(false);
		// The copy is not focusable and not editable, so the keyboard panel is the only way to
		// change its text.
		result.setFocusable(false);
		result.setHighlighter(null);
		result.setEditable(false);
		// The foreground is used as the disabled text color so the echo characters stay as
		// readable as in an enabled field.
		result.setDisabledTextColor(passwordField.getForeground());
		result.setHorizontalAlignment(JPasswordField.CENTER);
		return result;
	}

	/**
	 * Creates option pane from given details.
	 * @param mode of the dialog
	 * @param prompt prompt used for PIN entry
	 * @param configuration of the card
	 * @param passwordField the password field
	 * @param useInitPinLengths indicator whether initialization PIN lengths are to be used
	 * @return option pane
	 */
	private static JOptionPane createOptionPane(Mode mode, JLabel prompt, GovCHVConfiguration configuration, JPasswordField passwordField, boolean useInitPinLengths) {
		ResourceBundle bundle = ResourceBundle.getBundle(PinGUIUtil.class.getName());

		// create buttons
		JButton[] buttons = createDialogButtons(mode, bundle);
		// The OK button is looked up before the listener is built, because the listener enables
		// and disables this same instance.
		JButton okButton = buttons[IDX_OK_BUTTON];

		// determine and initialize initial state of button "OK"
		Integer[] pinLengths = getLengths(configuration, useInitPinLengths);
		// enables the button depending on lengths and given content
		okButton.setEnabled(isButtonToBeEnabled(configuration, passwordField.getDocument(), pinLengths));

		// The copy is created before the listener so the listener can update the copy's tooltip.
		JPasswordField copy = createDisabledCopy(passwordField);

		// create document listener for enabling/disabling "OK" button
		DocumentListener dl = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				check(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				check(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				check(e);
			}

			/**
			 * Performs the necessary checks for enabling/disabling <code>OK</code> button. It checks whether input is proper and valid.
			 * @param e
			 */
			private void check(DocumentEvent e) {
				Document d = e.getDocument();

				// Length limits are checked first. The comparison with a second field runs only
				// when the length alone would allow OK.
				boolean enabled = isButtonToBeEnabled(configuration, d, pinLengths);
				Object o = passwordField.getClientProperty(KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD);
				if (enabled && (o != null) && (JPasswordField.class.isInstance(o))) {
					JPasswordField cp = JPasswordField.class.cast(o);
						// the next two checks are only made when button "OK" would be enabled according pin lengths only

						// if there is a PIN in compare field, both PINs have to have the same content
						// get content of both
						Document d1 = d;
						Segment s1 = new Segment();
						try {
							// If reading fails, the segment stays empty and the comparison treats
							// this field as having no characters.
							d1.getText(0, d1.getLength(), s1);
						} catch (BadLocationException ble) {
							// ignore, so do nothing
						}
						Document d2 = cp.getDocument();
						Segment s2 = new Segment();
						try {
							d2.getText(0, d2.getLength(), s2);
						} catch (BadLocationException ble) {
							// ignore, so do nothing
						}
						// check equality of characters
						char c1 = s1.first();
						char c2 = s2.first();
						// The comparison is character by character. For "1234" against "12345",
						// all four match, but then c2 is '5' rather than DONE, so OK stays
						// disabled.
						while (enabled && (c1 != Segment.DONE)) {
							enabled = (c1 == c2);
							c1 = s1.next();
							c2 = s2.next();
						}
						// the compare field must not contain further characters
						enabled = enabled && (c2 == Segment.DONE);
						if (enabled) {
							// wrongRepeat is true only when the lengths are valid and the two
							// fields differ.
							replaceTooltipText(copy, pinLengths[IDX_MIN].intValue(), pinLengths[IDX_MAX].intValue(), false);
						} else {
							replaceTooltipText(copy, pinLengths[IDX_MIN].intValue(), pinLengths[IDX_MAX].intValue(), true);
						}
				} else {
					// handle case that compare field is not present in dialog
					replaceTooltipText(copy, pinLengths[IDX_MIN].intValue(), pinLengths[IDX_MAX].intValue(), false);
				}
				// The button state is recomputed on every insert, remove or attribute change of
				// the shared document.
				okButton.setEnabled(enabled);
			}
		};
		// The listener is added to the original field's document, which is the same Document the
		// copy uses. processInput removes it again through the pane's client property.
		passwordField.getDocument().addDocumentListener(dl);

		// create panel with info, label and password field
		PinInputCallback spc = new JPasswordFieldPinInputCallbackImpl(copy);
		RandomKeyboardPanel rkp = new RandomKeyboardPanel(spc, mode);

		JPanel p2 = new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		TitledBorder tb = BorderFactory.createTitledBorder(bundle.getString("info.title"));
		tb.setTitleFont(copy.getFont().deriveFont(Font.BOLD));
		infoPanel.setBorder(tb);

		JPanel infoLabelPanel = new JPanel();
		// Two rows hold the terminal and the retry count. CAN and PUK requests use one row so no
		// empty row is shown.
		int ln = 2;
		// don't show retry count when requesting CAN or PUK
		boolean retriesLabel = ((configuration.getMode() != BDialogMode.EID_CAN) && (configuration.getMode() != BDialogMode.EID_PUK));
		if (!retriesLabel) {
			ln = 1;
		}
		infoLabelPanel.setLayout(new GridLayout(ln, 1));
		JLabel l = new JLabel(bundle.getString("info.label.terminal"));
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		infoLabelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		infoLabelPanel.add(l);
		if (retriesLabel) {
			l = new JLabel(bundle.getString("info.label.retries"));
			l.setFont(l.getFont().deriveFont(Font.BOLD));
			infoLabelPanel.add(l);
		}
		JPanel infoValuePanel = new JPanel();
		infoValuePanel.setLayout(new GridLayout(ln, 1));
		infoValuePanel.add(new JLabel(configuration.getTerminalName()));
		if (retriesLabel) {
			infoValuePanel.add(new JLabel(String.valueOf(configuration.getRetryCount())));
		}
		infoPanel.add(infoLabelPanel, BorderLayout.WEST);
		infoPanel.add(infoValuePanel, BorderLayout.CENTER);
		p2.add(infoPanel);

		JPanel labelPasswordFieldPanel = new JPanel();
		labelPasswordFieldPanel.setLayout(new BorderLayout());

		// create copy of label, since it has already been set by default GUI, so we would have to remove it from there
		JLabel copyLabel = createCopy(prompt);

		// The label copy goes above the field and the field below it. The keyboard panel is added
		// separately, under this block.
		labelPasswordFieldPanel.add(copyLabel, BorderLayout.NORTH);
		labelPasswordFieldPanel.add(copy, BorderLayout.SOUTH);
		p2.add(labelPasswordFieldPanel);

		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(p2, BorderLayout.NORTH);
		p.add(rkp, BorderLayout.CENTER);

		// create option pane
		JOptionPane result = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null, buttons, null);
		// The listener is stored on the pane so processInput can remove it from the document after
		// the dialog closes.
		result.putClientProperty(KEY_DOCUMENT_LISTENER, dl);

		// add pseudo-listener for each button, so we can determine which button has been pressed
		for (int i = 0; i < buttons.length; i++) {
			// The loop index doubles as the button index constant: 0 is Back and 1 is OK.
			buttons[i].addActionListener(new ButtonActionListener(result, i));
		}

		// register the option pane with the keyboard panel and set the initial focus
		// to the keyboard panel's initial component, otherwise to the first dialog button
		rkp.putClientProperty("KEY_OPTIONPANE", result);
		// If the keyboard panel offers a component under "KEY_INITIAL_VALUE", it receives the
		// initial focus. Otherwise the Back button does.
		Object initialValue = rkp.getClientProperty("KEY_INITIAL_VALUE");
		if (initialValue != null) {
			result.setInitialSelectionValue(initialValue);
		} else {
			result.setInitialSelectionValue(buttons[0]);
		}
		return result;
	}

	/**
	 * Returns pin lengths according to the states of the components.
	 * @param configuration
	 * @param useInitPinLengths
	 * @return
	 */
	private static Integer[] getLengths(GovCHVConfiguration configuration, boolean useInitPinLengths) {
		// Each init length overrides its normal length only when it is non-null. For example, min
		// 6 and max 6 with minInit 5 and maxInit null gives [5, 6].
		Integer[] result = new Integer[2];
		Integer minLength = configuration.getMinLength();
		Integer maxLength = configuration.getMaxLength();
		if (useInitPinLengths) {
			if (configuration.getMinLengthInit() != null) {
				minLength = configuration.getMinLengthInit();
			}
			if (configuration.getMaxLengthInit() != null) {
				maxLength = configuration.getMaxLengthInit();
			}
		}
		result[IDX_MIN] = minLength;
		result[IDX_MAX] = maxLength;
		return result;
	}

	/**
	 * Determines whether button "OK" is to be enabled or not depending on length constraints.
	 * @param configuration
	 * @param document
	 * @param pinLengths
	 * @return
	 */
	private static boolean isButtonToBeEnabled(GovCHVConfiguration configuration, Document document, Integer[] pinLengths) {
		// Both bounds are inclusive, and -1 switches a bound off. For example, with min 6 and max
		// 8, lengths 6, 7 and 8 enable OK.
		return ((pinLengths[IDX_MIN].intValue() == PIN_UNLIMITED_LENGTH) || (pinLengths[IDX_MIN].intValue() <= document.getLength()))
				&&
				((pinLengths[IDX_MAX].intValue() == PIN_UNLIMITED_LENGTH) || (pinLengths[IDX_MAX].intValue() >= document.getLength()));
	}

	/**
	 * Sets size and other properties of the given dialog for the option pane.
	 * @param optionPane
	 * @param title
	 * @param d
	 */
	private static void initDialog(JOptionPane optionPane, String title, JDialog d) {
		d.getContentPane().add(optionPane);
		d.pack();
		// The packed size becomes the minimum, preferred and maximum size, so the dialog cannot be
		// shrunk below its packed layout.
		Dimension dim = d.getSize();
		d.setSize(dim);
		d.setMinimumSize(dim);
		d.setPreferredSize(dim);
		d.setMaximumSize(new Dimension(dim.width, dim.height));
		d.setResizable(true);
		d.setTitle(title);
		initDialogListener(d, optionPane);
	}

	/**
	 * Registers the necessary listeners for reacting on closing dialog and changing value state.
	 * @param dialog
	 * @param optionPane
	 */
	private static void initDialogListener(final JDialog dialog, final JOptionPane optionPane) {
		WindowAdapter adapter = new WindowAdapter() {
			private boolean gotFocus = false;

			@Override
			public void windowClosing(WindowEvent we) {
				// A null value tells processInput the window was closed, and it maps this to
				// CANCEL_OPTION. The dialog itself is hidden by JDialog's default close operation.
				optionPane.setValue(null);
			}

			@Override
			public void windowGainedFocus(WindowEvent we) {
				// If window gets focus for first time after having been displayed, put the focus on custom button
				// instead of using the one set up by JOptionPane automatically.
				if (!this.gotFocus) {
					Object o = optionPane.getInitialSelectionValue();
					if (JComponent.class.isInstance(o)) {
						JComponent c = JComponent.class.cast(o);
						c.grabFocus();
					}
					optionPane.selectInitialValue();
					this.gotFocus = true;
				}
			}
		};
		dialog.addWindowListener(adapter);
		dialog.addWindowFocusListener(adapter);

		// Without this reset, a value left from an earlier showing would hide the dialog as soon
		// as it is shown again.
		dialog.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent ce) {
				// reset value to ensure new displays of dialog box
				optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			}
		});

		// register listener for value state of option pane
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only a real button value hides the dialog. Null from closing and the
				// UNINITIALIZED_VALUE reset are ignored here.
				if (dialog.isVisible()
						&& (event.getSource() == optionPane)
						&& (event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY))
						&& (event.getNewValue() != null)
						&& (event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE)) {
					// hide dialog, so that processInput() can work on option pane's value
					dialog.setVisible(false);
				}
			}
		});
	}

	/**
	 * Process input from option pane and returns return value.
	 * @param mode
	 * @param passwordField
	 * @param closeable
	 * @param optionPane
	 * @param dialog
	 * @return
	 */
	private static int processInput(Mode mode, JPasswordField passwordField, Closeable closeable, JOptionPane optionPane, JDialog dialog) {
		int returnValue = ButtonActionListener.RETURN_VALUE_CANCEL;

		// show dialog (returns only after dialog has been closed)
		dialog.setVisible(true);
		// After a button press the value is the Integer set by ButtonActionListener. After a
		// window close it is null, which becomes CANCEL_OPTION.
		returnValue = (optionPane.getValue() != null) ? ((Integer) optionPane.getValue()).intValue() : JOptionPane.CANCEL_OPTION;
		// The Cancel button's -1 is mapped to CANCEL_OPTION, so callers get the same code for
		// Cancel and for closing the window.
		if (ButtonActionListener.RETURN_VALUE_CANCEL == returnValue) {
			// the "Cancel" button is treated like closing the dialog
			returnValue = JOptionPane.CANCEL_OPTION;
		}
		// Cleanup differs by mode and runs before the listener is removed, while the field still
		// holds the entered text.
		switch (mode) {
		case MODE_VERIFY:
			closeVerify(passwordField, closeable, returnValue);
			break;
		case MODE_MODIFY:
			closeModify(passwordField, closeable, returnValue);
			break;
		default:
			break;
		}

		// clean up references registered to the password field
		passwordField.getDocument().removeDocumentListener((DocumentListener) optionPane.getClientProperty(KEY_DOCUMENT_LISTENER));
		// reset caret position of the password field
		passwordField.setCaretPosition(0);

		// The result is JOptionPane.CANCEL_OPTION, RETURN_VALUE_BACK or RETURN_VALUE_OK.
		return returnValue;
	}

	/**
	 * Calls dialog for requesting PIN, waits for user input and returns user's choice.
	 * @param mode of dialog
	 * @param dialog calling
	 * @param title title of the dialog
	 * @param prompt prompt used for PIN entry
	 * @param configuration of the card
	 * @param passwordField the password field
	 * @param closeable execute this to return value for next processing step
	 * @param useInitPinLengths indicator whether initialization PIN lengths are to be used
	 * @return return state of dialog
	 * @throws IllegalArgumentException if any of the components is <code>null</code> or local fields don't have appropriate values
	 */
	public static int requestPIN(Mode mode, JDialog dialog, String title, JLabel prompt, GovCHVConfiguration configuration,
			JPasswordField passwordField, Closeable closeable, boolean useInitPinLengths) throws IllegalArgumentException {
		// The parent is checked under the name "dialog", so the error message names the argument
		// the caller passed.
		check(mode, "dialog", dialog, passwordField, prompt, title, closeable, configuration);

		// create option pane and dialog
		JOptionPane op = createOptionPane(mode, prompt, configuration, passwordField, useInitPinLengths);
		JDialog d = createDialog(dialog, op, title);
		return processInput(mode, passwordField, closeable, op, d);
	}

	/**
	 * Calls dialog for requesting PIN, waits for user input and returns user's choice.
	 * @param mode of dialog
	 * @param frame calling
	 * @param title title of the dialog
	 * @param prompt prompt used for PIN entry
	 * @param configuration of the card
	 * @param passwordField the password field
	 * @param closeable execute this to return value for next processing step
	 * @param useInitPinLengths indicator whether initialization PIN lengths are to be used
	 * @return return state of dialog
	 * @throws IllegalArgumentException if any of the components is <code>null</code> or local fields don't have appropriate values
	 */
	public static int requestPIN(Mode mode, JFrame frame, String title, JLabel prompt, GovCHVConfiguration configuration,
				JPasswordField passwordField, Closeable closeable, boolean useInitPinLengths)
				throws IllegalArgumentException {
		check(mode, "frame", frame, passwordField, prompt, title, closeable, configuration);

		// create option pane and dialog
		JOptionPane op = createOptionPane(mode, prompt, configuration, passwordField, useInitPinLengths);
		JDialog d = createDialog(frame, op, title);
		return processInput(mode, passwordField, closeable, op, d);
	}

	/**
	 * Replaces the message to inform the user about the state of the input in this dialog.
	 * @param p the {@link JPasswordField} whose tooltip text is to be modified
	 * @param minLength
	 * @param maxLength {@link #PIN_UNLIMITED_LENGTH} for no upper bound
	 * @param wrongRepeat
	 * @throws IllegalArgumentException <code>minLength</code> is greater than a limited <code>maxLength</code>
	 */
	public static void replaceTooltipText(JPasswordField p, int minLength, int maxLength, boolean wrongRepeat) throws IllegalArgumentException {
		// param precondition
		if ((maxLength != PIN_UNLIMITED_LENGTH) && (minLength > maxLength)) {
			// This rejects the call before the tooltip is changed, so a bad range leaves the old
			// tooltip in place.
			throw new IllegalArgumentException("minLength not allowed to be greater than maxLength");
		}

		ResourceBundle rb = ResourceBundle.getBundle(DefaultGovCHVDialog.class.getName());
		// For the disabled copy, this is the length of the document it shares with the original
		// field.
		int currentLength = p.getDocument().getLength();
		String tooltip = p.getToolTipText();
		String newText = "";
		// Too short and too long take precedence over a mismatch report. Within the range,
		// "inputOk" is used only when wrongRepeat is false.
		if (currentLength < minLength) {
			newText = StringUtil.format(rb.getString("inputTooShort"), Integer.valueOf(currentLength));
		} else if ((maxLength != PIN_UNLIMITED_LENGTH) && (currentLength > maxLength)) {
			newText = StringUtil.format(rb.getString("inputTooLong"), Integer.valueOf(currentLength));
		} else if (wrongRepeat) {
			newText = StringUtil.format(rb.getString("inputDifferent"), Integer.valueOf(currentLength));
		} else {
			newText = rb.getString("inputOk");
		}
		// chop off the last message of the tooltip and remove trailing space
		tooltip = tooltip.substring(0, tooltip.lastIndexOf(". ")) + ".";
		// The existing tooltip must contain ". ". Everything after its last occurrence is
		// replaced, so "Enter PIN. Too short" becomes "Enter PIN." followed by the new message.
		p.setToolTipText(tooltip + " " + newText);
	}

	/**
	 * Constructs an instance. Used to prevent instantiation.
	 */
	private PinGUIUtil() {
		// The constructor is private, so the class is used only through its static methods.
		super();
	}
}
