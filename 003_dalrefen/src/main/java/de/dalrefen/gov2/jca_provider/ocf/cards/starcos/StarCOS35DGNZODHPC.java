/*
 * Configures StarCOS35DGNService with a prefix and a full issuer constant built from it, staple
 * on, multi off, card type, and a final true.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35DGNZODHPC extends StarCOS35DGNService {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - ZOD-HPC (DGN)";
    public static final String ZOD_ISSUER_CONSTANT = "5a 0a 92 76 00 35 32";
    /**
     * Appending a space and "fe" keeps the prefix as the leading part: "5a 0a 92 76 00 35 32"
     * becomes "5a 0a 92 76 00 35 32 fe".
     */
    public static final String ISSUER_CONSTANT = ZOD_ISSUER_CONSTANT + " " +"fe";
    public static final boolean STAPLE_SIGN = true;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.HPC_ZOD_DGN;

    public StarCOS35DGNZODHPC() {
        super(DISPLAY_NAME, ZOD_ISSUER_CONSTANT, ISSUER_CONSTANT, STAPLE_SIGN,
                MULTI_SIGN, CARD_TYPE, true);
    }
}
