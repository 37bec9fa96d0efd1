package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;

import javax.swing.JComponent;

/**
 * Callbacks used by the dialog parts. PIN values travel as char arrays, not strings, so their
 * contents can be overwritten once no longer needed.
 */
interface FindBugsRequiredInterface {
	
	/**
	 * Resolves a resource string.
	 *
	 * @param _resourceInLocale
	 */
	String getResource(String _resourceInLocale);

	/**
	 * Builds the info panel for the given key usage.
	 * 
	 * @param usage
	 */
	JComponent buildInfoPanel(OCFCertificateInfo.Usage usage);

	/**
	 *
	 * @return the current configuration
	 */
	GovCHVConfiguration getConfiguration();

	/**
	 * Sets the PIN value.
	 *
	 * @param pin
	 */
	void setPINVariable(char[] pin);

	/**
	 * Sets the new PIN value.
	 *
	 * @param newPin New PIN
	 */
	void setNewPINVariable(char[] newPin);
	
	/**
	 * @return The new PIN
	 */
	char[] getNewPINVariable();

	/**
	 *
	 * @param _result
	 * @see #getResult()
	 */
	void setResult(int _result);
	
	/**
	 *
	 * @return the result set via {@link #setResult(int)}
	 */
	int getResult();
}
