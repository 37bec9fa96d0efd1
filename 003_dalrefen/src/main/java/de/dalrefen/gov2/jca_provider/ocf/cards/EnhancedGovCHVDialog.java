/*
 * Joins the gov PIN dialog and the enhanced terminal dialog into one type.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BEnhancedTerminalDialog;

public interface EnhancedGovCHVDialog extends GovCHVDialog, BEnhancedTerminalDialog {

}
