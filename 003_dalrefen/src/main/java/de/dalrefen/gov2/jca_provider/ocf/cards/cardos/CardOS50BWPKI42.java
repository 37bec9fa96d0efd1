/*
 * Defines a card variant that only fixes its identity: display name, issuer text, staple and
 * multi-sign flags both off, and card type BW_PKI42, all handed unchanged to the CardOS50BWPKI4x
 * constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS50BWPKI42 extends CardOS50BWPKI4x {

    public final static String DISPLAY_NAME = "CardOS 5.0 - BW PKI 4.2";
    public final static String ISSUER_CONSTANT = "PKIBw-Karte 4.2";
    public final static boolean STAPLE_SIGN = false;
    public final static boolean MULTI_SIGN = false;
    public final static Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.BW_PKI42;

    /**
     * Creates a new instance of this class.
     */
    public CardOS50BWPKI42() {
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }
}
