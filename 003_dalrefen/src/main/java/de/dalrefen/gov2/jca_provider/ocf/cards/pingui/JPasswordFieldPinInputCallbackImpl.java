package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import javax.swing.JPasswordField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Implements {@link PinInputCallback} for {@link JPasswordField}.
 *
 */
public class JPasswordFieldPinInputCallbackImpl implements PinInputCallback {

	/**
	 * The {@link JPasswordField}.
	 */
	private JPasswordField passwordField = null;

	/**
	 * Constructs an instance without using the underlying {@link JPasswordField}.
	 */
	public JPasswordFieldPinInputCallbackImpl() {
		// The field stays null, so addDigit, clearDigits and removeDigit all throw
		// NullPointerException on an instance built this way.
		this(null);
	}

	/**
	 * Constructs an instance using the given {@link JPasswordField}.
	 * @param passwordField the {@link JPasswordField} to be used
	 */
	public JPasswordFieldPinInputCallbackImpl(JPasswordField passwordField) {
		this.passwordField = passwordField;
	}

	@Override
	public void addDigit(char digit) {
		Document doc = this.passwordField.getDocument();
		int l = doc.getLength();
		try {
			// The insert offset is the current length, so the digit is always appended at the end.
			doc.insertString(l, String.valueOf(new char[] { digit }), null);
		} catch (BadLocationException ble) {
			// ignore, so do nothing
		}
	}

	@Override
	public void clearDigits() {
		Document doc = this.passwordField.getDocument();
		int l = doc.getLength();
		try {
			doc.remove(0, l);
		} catch (BadLocationException ble) {
			// ignore, so do nothing
		}
	}

	@Override
	public void removeDigit() {
		Document doc = this.passwordField.getDocument();
		int l = doc.getLength();
		// An empty field has nothing to remove, and removing at offset -1 would fail.
		if (l == 0) {
			return;
		}
		try {
			// Only the last character is removed. For example, with length 4 the character at
			// offset 3 goes.
			doc.remove(l - 1, 1);
		} catch (BadLocationException ble) {
			// ignore, so do nothing
		}
	}

}
