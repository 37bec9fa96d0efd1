/*
 * Configures a CardOS60DTrust51 variant. Its public constants set an ECC display name, an issuer
 * string, stapled signing on, multi-signing off and a card type, and the constructor hands them to
 * the superclass.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS60DTrust51Multicard100 extends CardOS60DTrust51 {

    public static final String DISPLAY_NAME = "CardOS 6.0 - D-Trust 5.1 M100 ECC";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 5.1 M100 ECC 2";
    public static final boolean STAPLE_SIGN = true;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_51_MULTICARD100_ECC;

    public CardOS60DTrust51Multicard100() {
        // Passes the constants in declared order to the six-argument superclass constructor,
        // followed by a final literal false that has no named constant.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }

}
