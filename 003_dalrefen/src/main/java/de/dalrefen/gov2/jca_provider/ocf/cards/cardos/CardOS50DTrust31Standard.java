/*
 * Fixes the D-Trust 3.1 Standard variant of CardOS50DTrust31 with its display name, issuer
 * constant and card type DTRUST_31_STANDARD. Staple and multi signing are both off, and all values
 * pass unchanged to the superclass, with false as the last flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * CardOS 5.0 D-Trust 3.1 Standard
 * 
 */
public class CardOS50DTrust31Standard extends CardOS50DTrust31 {

	public static final String DISPLAY_NAME = "CardOS 5.0 - D-Trust 3.1 Standard";
	public static final String ISSUER_CONSTANT = "D-TRUST Card V3.1 standard 2ce";
        public static final boolean STAPLE_SIGN = false;
        public static final boolean MULTI_SIGN = false;
        public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_31_STANDARD;

	public CardOS50DTrust31Standard() {
            super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
	}
}
