/*
 * Fixes the D-Trust 3.1 Multicard variant of CardOS50DTrust31 with its display name, issuer
 * constant and card type DTRUST_31_MULTICARD. Multi signing is on and staple signing is off, and
 * it passes false as the last superclass constructor flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * CardOS 5.0 D-Trust 3.1 Multicard
 * 
 */
public class CardOS50DTrust31Multicard extends CardOS50DTrust31 {

	public static final String DISPLAY_NAME = "CardOS 5.0 - D-Trust 3.1 Multicard";
	public static final String ISSUER_CONSTANT = "D-TRUST Card V3.1 multicard 2ce";
        public static final boolean STAPLE_SIGN = false;
        public static final boolean MULTI_SIGN = true;
        public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_31_MULTICARD;

	public CardOS50DTrust31Multicard() {
            super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
	}
}
