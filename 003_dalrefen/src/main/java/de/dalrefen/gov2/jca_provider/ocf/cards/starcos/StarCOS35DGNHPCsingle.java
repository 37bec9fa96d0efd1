/*
 * Configures StarCOS35DGNService for a single-signing variant: display name, a null second
 * argument where other profiles pass a shared prefix, its full issuer constant, staple and multi
 * off, card type, and a final false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35DGNHPCsingle extends StarCOS35DGNService {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - HPC (DGN, single)";
    public static final String ISSUER_CONSTANT = "5a 0a 80 27 60 01 08 01";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.HPC_DGN_SINGLE;

    public StarCOS35DGNHPCsingle() {
        super(DISPLAY_NAME, null, ISSUER_CONSTANT, STAPLE_SIGN,
                MULTI_SIGN, CARD_TYPE, false);
    }
}
