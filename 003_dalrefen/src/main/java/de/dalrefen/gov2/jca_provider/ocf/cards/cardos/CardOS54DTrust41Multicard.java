/*
 * Fixes the constructor arguments of the parent profile for a Multicard ECC card: multi-signing
 * on, staple flag off, issuer read required, EC algorithms.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * D-Trust 4.1 Multicard ECC card implementation.
 */
public class CardOS54DTrust41Multicard extends CardOS54DTrust41 {

    /**
     * Display name of the card.
     */
    public static final String DISPLAY_NAME = "CardOS 5.4 - D-Trust 4.1 Multicard ECC";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 4.1 Multi ECC 2ca";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = true;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_41_MULTICARD_ECC;

    public CardOS54DTrust41Multicard() {
        // The last two arguments set issuerReadRequired true and isRsa false.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, true, false);
    }

}
