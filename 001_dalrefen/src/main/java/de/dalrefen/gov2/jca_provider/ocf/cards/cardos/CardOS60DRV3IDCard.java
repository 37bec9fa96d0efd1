/*
 * Fixes the display name, issuer constant, signing flags and card type of one DRV V3 ID card
 * variant on CardOS 6.0 and passes them to CardOS60DRV3.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS60DRV3IDCard extends CardOS60DRV3 {

    public static final String DISPLAY_NAME = "CardOS 6.0 - DR ID card V3 (Dienstausweis)";
    public static final String ISSUER_CONSTANT = "CardOS PKCS#15 DRV SigG User Profile";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DRV3_IDCARD;

    public CardOS60DRV3IDCard() {
        // The trailing false is issuerReadRequired; CARD_TYPE is non-null, so the UNKNOWN_CARDOS60
        // fallback in CardOS60DRV3 is never taken.
        super(DISPLAY_NAME, ISSUER_CONSTANT, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE, false);
    }
}
