/*
 * Sets up the SignTrust M100 card handler by passing fixed constants to the shared
 * StarCOS35SignTrustV3 handler: display name, issuer constant, card type and signing flags.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * This type implements a handler for StarCOS 3.5 SignTrust M100 cards
 */
public class StarCOS35SignTrustV3M100 extends StarCOS35SignTrustV3 {

    public static final String DISPLAY_NAME = "StarCOS 3.5 - SignTrust M100 (v3)";
    public static final String ISSUER_CONSTANT = "5a 0d 64 20 90 02 10 64";
    public static final boolean STAPLE_SIGN = true;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.SIGNTRUST_M100_V3;

    public StarCOS35SignTrustV3M100() {
        // Stapled signing is on and multi-signing is off, and the last argument is false.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }
}
