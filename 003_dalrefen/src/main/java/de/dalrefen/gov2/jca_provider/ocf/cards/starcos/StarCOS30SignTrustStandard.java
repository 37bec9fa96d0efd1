/*
 * Describes the SignTrust Standard variant. It supplies only its card type, issuer constant and
 * display name; issuer reading and all other behaviour come from StarCOS30SignTrust and its
 * superclass.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS30SignTrustStandard extends StarCOS30SignTrust {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 16";


    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.0 (33f) - SignTrust Standard";
    }

}
