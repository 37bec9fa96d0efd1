/*
 * Configures StarCOS35DGNService with the same prefix as the business profile but a different last
 * byte in the full string, staple and multi off, and a final false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35DGNSprint extends StarCOS35DGNService {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - DGN Sprint 3.0 (single)";
    protected static final String TOKEN_LABEL_SINGLE = "5a 0a 92 76 00 35 31 01";

    public StarCOS35DGNSprint() {
        super(DISPLAY_NAME, "5a 0a 92 76 00 35 31", TOKEN_LABEL_SINGLE,
                false, false, Card.CardTypeEnum.DGN3SPRINT, false);
    }
}
