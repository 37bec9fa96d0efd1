/*
 * Adapts the D-Trust 4.4 seal layout of CardOS54DTrust44 to CardOS 6.0: the historical bytes,
 * their check and the OS name come from the CardOS60 constants, and a null card type becomes
 * UNKNOWN_CARDOS60.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.Arrays;

/**
 * Base for D-Trust 5.4 seal cards on CardOS 6.0: the D-Trust 4.4 seal layout with the historical
 * bytes, name and fallback card type of CardOS 6.0.
 */
public class CardOS60DTrust54 extends CardOS54DTrust44 {

    public CardOS60DTrust54(String displayName, String tokenLabel,
            boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardTypeEnum, boolean issuerReadRequired) {
        // Delegates with isRsa false, so this constructor always builds a non-RSA card.
        this(displayName, tokenLabel, stapleSign, multiSign, cardTypeEnum, issuerReadRequired, false);
    }

    public CardOS60DTrust54(String displayName, String tokenLabel,
            boolean stapleSign, boolean multiSign,
            Card.CardTypeEnum cardTypeEnum, boolean issuerReadRequired, boolean isRsa) {
        super(displayName, tokenLabel, stapleSign, multiSign,
                cardTypeEnum == null ? Card.CardTypeEnum.UNKNOWN_CARDOS60 : cardTypeEnum, issuerReadRequired, isRsa);
    }

    @Override
    protected byte[] getHistoricals() {
        return CardOS60.HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // The historical bytes must match the constant exactly in length and content; a null
        // argument gives false.
        return Arrays.equals(CardOS60.HISTORICALS, _historicals);
    }

    @Override
    protected String getOSName() {
        return CardOS60.OS_NAME;
    }
}
