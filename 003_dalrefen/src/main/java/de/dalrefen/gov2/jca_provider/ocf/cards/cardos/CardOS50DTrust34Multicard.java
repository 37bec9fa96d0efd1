/*
 * Card definition for the CardOS 5.0 D-Trust 3.4 multicard variant. It passes its display name,
 * issuer constant, card type and sign flags to the D-Trust 3.4 base class; MULTI_SIGN is true and
 * STAPLE_SIGN is false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS50DTrust34Multicard extends CardOS50DTrust34 {

    public static final String DISPLAY_NAME = "CardOS 5.0 - D-Trust 3.4 Multicard";
    public static final String ISSUER_CONSTANT = "D-TRUST Card V3.4 multicard 1ce";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = true;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_34_MULTICARD;

    public CardOS50DTrust34Multicard() {
        super(DISPLAY_NAME, ISSUER_CONSTANT, false, MULTI_SIGN, CARD_TYPE, STAPLE_SIGN);
    }
}
