/*
 * Sets up the SignTrust MCARD card handler by passing constants to StarCOS35SignTrustV3. Unlike
 * M100 and Standard, it turns multi-signing on and stapled signing off.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35SignTrustV3MCARD extends StarCOS35SignTrustV3 {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - SignTrust MCARD (v3)";
    public static final String ISSUER_CONSTANT = "5a 0d 64 20 90 02 10 ff";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = true;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.SIGNTRUST_MCARD_V3;

    public StarCOS35SignTrustV3MCARD() {
        // As in M100, the final constructor argument is false.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }
}
