/*
 * Describes the SignTrust M100 variant. It supplies its card type, issuer constant and display
 * name, and always reports staple signing with a fixed counter of 100, unlike MCARD, which detects
 * it at run time.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS30SignTrustMCARD100 extends StarCOS30SignTrust {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 18";


    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT_M100;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.0 (33d) - SignTrust M100";
    }

    @Override
    public boolean isStapleSign() {
        return true;
    }

    @Override
    public Integer getStapleSignCounter() {
        return new Integer(100);
    }

}
