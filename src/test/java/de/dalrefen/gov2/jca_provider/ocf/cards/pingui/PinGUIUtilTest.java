/*
 * Checks that once a five-character PIN meets a minimum of four, with no maximum length, the
 * status in the field's tooltip becomes the bundle's inputOk text.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;

/**
 * The input state in the PIN field's tooltip.
 */
class PinGUIUtilTest {

	@Test
	void pinWithoutMaximumLengthIsCompleteFromTheMinimumOn() {
		JPasswordField field = new JPasswordField("12345");
		field.setToolTipText("Enter the PIN. Input too short (0 characters).");
		// The stale "too short" sentence is replaced rather than appended to, so only the leading
		// instruction survives in front of the new status.
		PinGUIUtil.replaceTooltipText(field, 4, PinGUIUtil.PIN_UNLIMITED_LENGTH, false);
		String ok = ResourceBundle.getBundle(DefaultGovCHVDialog.class.getName()).getString("inputOk");
		assertEquals("Enter the PIN. " + ok, field.getToolTipText());
	}
}
