/*
 * Sets up the SignTrust Standard card handler by passing fixed constants to StarCOS35SignTrustV3,
 * with stapled and multi-signing both switched off.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * This type implements a handler for StarCOS 3.5 SignTrust Standard cards
 */
public class StarCOS35SignTrustV3Standard extends StarCOS35SignTrustV3 {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - SignTrust Standard (v3)";
    public static final String ISSUER_CONSTANT = "5a 0d 64 20 90 02 10 01";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.SIGNTRUST_STANDARD_V3;

    public StarCOS35SignTrustV3Standard() {
        // Unlike M100 and MCARD, this variant passes true as the final constructor argument.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, true);
    }
}
