/*
 * Fixes the D-Trust 3.1 Multicard100 variant of CardOS50DTrust31 with its display name, issuer
 * constant and card type DTRUST_31_MULTICARD100. Staple signing is on and multi signing is off,
 * and it passes false as the last superclass constructor flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * CardOS 5.0 D-Trust 3.1 Multicard100
 * 
 */
public class CardOS50DTrust31Multicard100 extends CardOS50DTrust31 {

	public static final String DISPLAY_NAME = "CardOS 5.0 - D-Trust 3.1 Multicard100";
	public static final String ISSUER_CONSTANT = "D-TRUST Card V3.1 batch100 2ce";
        public static final boolean STAPLE_SIGN = true;
        public static final boolean MULTI_SIGN = false;
        public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_31_MULTICARD100;

	public CardOS50DTrust31Multicard100() {
            super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
	}
}
