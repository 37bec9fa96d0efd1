/*
 * Fixes the constants of an EC multi-signature seal variant. The six-argument parent constructor
 * leaves isRsa false, so the key gets the EC provider and only SHA256 is offered.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class CardOS54DTrust44MulticardSeal extends CardOS54DTrust44 {

    public static final String DISPLAY_NAME = "CardOS 5.4 - D-Trust 4.4 Multicard Seal ECC";
    public static final String ISSUER_CONSTANT = "D-TRUST Card 4.4 Multi ECC 1ca";
    public static final boolean STAPLE_SIGN = false;
    public static final boolean MULTI_SIGN = true;
    public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_44_MULTICARD_ECC_SEAL;

    /**
     * With staple signing off, getStapleSignCounter returns MAXIMUM_COUNT_OF_STAPLE_SIGNATURES
     * only if GovCS enables staple signing, otherwise null.
     */
    public CardOS54DTrust44MulticardSeal() {
        super(DISPLAY_NAME, ISSUER_CONSTANT,
                STAPLE_SIGN, MULTI_SIGN, CARD_TYPE,
                false);
    }

}
