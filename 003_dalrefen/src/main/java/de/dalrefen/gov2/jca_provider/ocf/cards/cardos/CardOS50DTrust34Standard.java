/*
 * Card definition for the CardOS 5.0 D-Trust 3.4 standard variant. It hands its display name,
 * issuer constant, card type and MULTI_SIGN flag (false) to the D-Trust 3.4 base class.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS50DTrust34Standard extends CardOS50DTrust34 {

    public static final String DISPLAY_NAME = "CardOS 5.0 - D-Trust 3.4 Standard";
    public static final String ISSUER_CONSTANT = "D-TRUST Card V3.4 standard 1ce";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_34_STANDARD;

    public CardOS50DTrust34Standard() {
        // The last argument is the literal true and not STAPLE_SIGN, so the constant and the value
        // the base class receives differ.
        super(DISPLAY_NAME, ISSUER_CONSTANT, false, MULTI_SIGN, CARD_TYPE, true);
    }
}
