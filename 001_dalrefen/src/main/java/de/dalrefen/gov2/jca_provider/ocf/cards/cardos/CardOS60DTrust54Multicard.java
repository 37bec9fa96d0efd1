/*
 * Holds the constants of the D-Trust 5.4 ECC multicard seal on CardOS 6.0 and passes them to
 * CardOS60DTrust54 from a no-argument constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS60DTrust54Multicard extends CardOS60DTrust54 {

    public static final String DISPLAY_NAME = "CardOS 6.0 - D-Trust 5.4 Multicard Seal ECC";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 5.4 Multi ECC";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = true;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_54_MULTICARD_ECC;

    public CardOS60DTrust54Multicard() {
        // The six-argument constructor passes isRsa as false, which fits this ECC card; the
        // trailing false is issuerReadRequired.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }
}
