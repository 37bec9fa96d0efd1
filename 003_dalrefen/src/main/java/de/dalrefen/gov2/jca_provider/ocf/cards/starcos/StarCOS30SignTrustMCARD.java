/*
 * Describes the SignTrust MCARD variant. It supplies its card type, issuer constant and display
 * name, reports multi-sign support, and leaves staple-sign detection to the static
 * StarCOS30SignTrust.isStapleSign helper.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS30SignTrustMCARD extends StarCOS30SignTrust {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 17";

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT_MCARD;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.0 (33e) - SignTrust MCARD";
    }

    @Override
    public boolean isMultiSign() {
        return true;
    }

    @Override
    public boolean isStapleSign() {
        return StarCOS30SignTrust.isStapleSign(this);
    }

    @Override
    public Integer getStapleSignCounter() {
        // When staple signing is detected the counter is MAXIMUM_COUNT_OF_STAPLE_SIGNATURES;
        // otherwise it is null.
        return isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }
}
