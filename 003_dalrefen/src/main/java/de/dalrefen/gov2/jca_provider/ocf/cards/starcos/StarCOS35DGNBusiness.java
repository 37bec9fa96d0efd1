/*
 * Configures StarCOS35DGNService for one variant: display name, a seven-byte prefix, a full string
 * that adds one byte to it, staple on, multi off, card type and a final false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35DGNBusiness extends StarCOS35DGNService {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - DGN Business 3.0 (staple)";
    protected static final String TOKEN_LABEL_STAPLE = "5a 0a 92 76 00 35 31 fe";

    public StarCOS35DGNBusiness() {
        super(DISPLAY_NAME, "5a 0a 92 76 00 35 31",
                TOKEN_LABEL_STAPLE, true, false, Card.CardTypeEnum.DGN3BUSINESS, false);
    }
}
