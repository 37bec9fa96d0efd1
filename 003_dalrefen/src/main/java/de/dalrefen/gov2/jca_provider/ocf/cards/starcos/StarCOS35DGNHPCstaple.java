/*
 * Configures StarCOS35DGNService for a staple variant: display name, a null second argument, an
 * issuer constant differing from the single variant only in its last byte, staple on, multi off,
 * card type, and a final true.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35DGNHPCstaple extends StarCOS35DGNService {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - HPC (DGN, staple)";
    public static final String ISSUER_CONSTANT = "5a 0a 80 27 60 01 08 fe";
    public static final boolean STAPLE_SIGN = true;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.HPC_DGN_STAPLE;

    public StarCOS35DGNHPCstaple() {
        super(DISPLAY_NAME, null, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN,
                CARD_TYPE, true);
    }
}
