/*
 * Configures a CardOS60DTrust51 variant with RSA display and issuer strings, both signing flags
 * off and its own card type, and passes these constants to the superclass.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS60DTrust51Standard extends CardOS60DTrust51 {

    public static final String DISPLAY_NAME = "CardOS 6.0 - D-Trust 5.1 Standard RSA";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 5.1 Std. RSA 2";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_51_STANDARD_RSA;

    public CardOS60DTrust51Standard() {
        // The seventh argument, a literal true, makes Java choose a different superclass
        // constructor from the six-argument one used by the M100 variant.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false, true);
    }
}
