/*
 * Fixes the CardOS 5.0 DRV V2 ID card variant of CardOS50DRV2 with its display name, issuer
 * constant and card type DRV2IDCard. Staple and multi signing are both off, and it passes false as
 * the last superclass constructor flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * CardOS 5.0 DRV SigG V2 User Profile Card
 * 
 */
public class CardOS50DRV2IDCard extends CardOS50DRV2 {

	public static final String DISPLAY_NAME = "CardOS 5.0 - DR ID card V2 (Dienstausweis)";
	public static final String ISSUER_CONSTANT = "CardOS PKCS#15 DRV SigG User Profile";
        public static final boolean STAPLE_SIGN = false;
        public static final boolean MULTI_SIGN = false;
        public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DRV2IDCard;

	public CardOS50DRV2IDCard() {
            super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
	}
}
