/*
 * Fixes one RSA card variant's constants for display name, issuer label, staple and multi sign
 * flags and card type, and passes them on to the parent constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS54DTrust41Standard extends CardOS54DTrust41 {

    public static final String DISPLAY_NAME = "CardOS 5.4 - D-Trust 4.1 Standard RSA";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 4.1 Std. RSA 2ca";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_41_STANDARD_RSA;

    public CardOS54DTrust41Standard() {
        // The two trailing literals, false and true, are passed through unchanged; the parent
        // constructor gives them their meaning.
        super(DISPLAY_NAME, ISSUER_CONSTANT,
                STAPLE_SIGN, MULTI_SIGN, CARD_TYPE,
                false, true);
    }

}
