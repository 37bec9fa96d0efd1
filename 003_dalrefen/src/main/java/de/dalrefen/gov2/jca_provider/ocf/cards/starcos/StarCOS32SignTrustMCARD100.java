/*
 * Card profile with fixed values: its card type, issuer constant and display name, staple signing
 * always on with a counter of 100, and issuer reading required.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

public class StarCOS32SignTrustMCARD100 extends StarCOS32SignTrust {

    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 18";

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT_M100_V2;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.2 - SignTrust M100 (v2)";
    }

    @Override
    public boolean isStapleSign() {
        return true;
    }

    @Override
    public Integer getStapleSignCounter() {
        return new Integer(100);
    }

    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected String readIssuerFromATR(final CardChannel _channel) {
        // The one-argument call reaches StarCOS32SignTrust's override, which passes 8 on to
        // StarCOS32, so the issuer is read as in the other profiles under that parent.
        return super.readIssuerFromATR(_channel);
    }
}
