/*
 * Fixes one card variant's constants for display name, issuer label, staple and multi sign flags
 * and card type, and hands them with a trailing false to the parent constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS54DTrust41Multicard100 extends CardOS54DTrust41 {

    public static final String DISPLAY_NAME = "CardOS 5.4 - D-Trust 4.1 M100 ECC";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 4.1 M100 ECC 2ca";
    /**
     * These are public static constants, so the values can be read without building an instance.
     */
    public static final boolean STAPLE_SIGN = true;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_41_MULTICARD100_ECC;

    public CardOS54DTrust41Multicard100() {
        super(DISPLAY_NAME, ISSUER_CONSTANT,
                STAPLE_SIGN, MULTI_SIGN, CARD_TYPE,
                false);
    }

}
