package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

/**
 * The <code>GovCHVDialog</code> interface provides a way to write custom dialogs for the gov card.
 * 
 */
public interface GovCHVDialog extends BTerminalDialog {
	
	/**
	 * Set the configuration to use for prompting the User.
	 * @param _configuration configuration of the Dialog required for correct prompts.
	 */
	void setConfiguration(final GovCHVConfiguration _configuration);

	/**
	 * Returns the prompt matching for the supplied certificate usage and type.
	 * @param _usage focus the usage of the certificate for the prompt.
	 * @param _type focus the type of the certificate for the prompt.
	 * @return the prompt matching for the supplied certificate usage and type.
	 */
	String getPrompt(final OCFCertificateInfo.Usage _usage, final BTerminalDialog.Type _type);

}
