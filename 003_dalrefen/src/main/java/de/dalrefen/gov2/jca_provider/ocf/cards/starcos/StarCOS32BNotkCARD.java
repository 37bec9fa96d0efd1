/*
 * Describes one card profile on top of StarCOS32 by returning fixed values: its card type, its
 * issuer constant and display name, no multi-signing, and staple signing with a counter of 100.
 * Issuer reading is required and is done through the parent's two-argument readIssuerFromATR.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

public class StarCOS32BNotkCARD extends StarCOS32 {
    
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 15"; 
    
    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.BNOTK2;
    }
    
    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT; 
    }
    
    @Override
    public String getDisplayName() {
        return "StarCOS 3.2 - Bundesnotarkammer (v2)";
    }
    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }
    @Override
    protected String readIssuerFromATR(final CardChannel _channel) {
        // The extra argument 8 goes to the StarCOS32 overload; the issuer constant above holds
        // eight space-separated hex bytes.
        return super.readIssuerFromATR(_channel, 8); 
    }
    
    @Override
    public boolean isMultiSign() {
        return false;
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
