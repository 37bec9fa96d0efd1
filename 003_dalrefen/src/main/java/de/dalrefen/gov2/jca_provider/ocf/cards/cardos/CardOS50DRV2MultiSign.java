/*
 * Fixes the CardOS 5.0 DRV V2 multi-sign variant of CardOS50DRV2 with its display name, issuer
 * constant and card type DRV2MultiSign. Multi signing is on and staple signing is off. Unlike the
 * ID card, it passes true as the last constructor flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * CardOS 5.0 DRV SigG V2 Massensignaturkarte
 * 
 */
public class CardOS50DRV2MultiSign extends CardOS50DRV2 {

	public static final String DISPLAY_NAME = "CardOS 5.0 - DR MultiSign V2 (Massensignaturkarte)";
	public static final String ISSUER_CONSTANT = "CardOS PKCS#15 DRV SigG Bulk Signature Profile";
        public static final boolean STAPLE_SIGN = false;
        public static final boolean MULTI_SIGN = true;
        public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DRV2MultiSign;

	public CardOS50DRV2MultiSign() {
            super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, true);
	}
}
