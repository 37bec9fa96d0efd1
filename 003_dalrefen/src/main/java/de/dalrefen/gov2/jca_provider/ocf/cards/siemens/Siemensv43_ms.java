/*
 * Siemens v4.3 variant typed as BFA, like Siemensv43_2, but with its own issuer constant and with
 * multi-signature support reported as true.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class Siemensv43_ms extends Siemensv43 {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d d2 76 42 66 41";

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
        return true;
    }

}
