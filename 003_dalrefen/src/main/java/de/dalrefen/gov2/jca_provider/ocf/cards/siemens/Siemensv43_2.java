/*
 * Siemens v4.3 variant typed as BFA that differs from its parent only in the issuer constant it
 * matches and in reporting no multi-signature support.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class Siemensv43_2 extends Siemensv43 {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 10 37 42 46 46 35";

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.BFA;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public boolean isMultiSign() {
        return false;
    }

}
