/*
 * Fixes the constants of an RSA seal variant. The final true sets isRsa, which selects the RSA
 * signature provider and offers SHA256, SHA512 and SHA384.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS54DTrust44StandardSeal extends CardOS54DTrust44 {

    public static final String DISPLAY_NAME = "CardOS 5.4 - D-Trust 4.4 Standard Seal RSA";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 4.4 Std. RSA 1ca";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = false;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_44_STANDARD_RSA_SEAL;

    public CardOS54DTrust44StandardSeal() {
        // The false before true sets issuerReadRequired, which isIssuerReadRequired then returns.
        super(DISPLAY_NAME, ISSUER_CONSTANT,
                STAPLE_SIGN, MULTI_SIGN, CARD_TYPE,
                false, true);
    }

}
