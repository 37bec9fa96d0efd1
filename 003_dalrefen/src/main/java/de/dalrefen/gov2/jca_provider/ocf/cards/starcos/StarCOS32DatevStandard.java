/*
 * Pins one card profile onto StarCOS32SignTrust by fixing its card type, issuer constant and
 * display name; issuer reading and every other behaviour come from that parent.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS32DatevStandard extends StarCOS32SignTrust {
    
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 14"; 
    
    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.DATEV_2048BIT_V2;
    }
    
    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT; 
    }
    @Override
    public String getDisplayName() {
        return "StarCOS 3.2 - Datev Standard (v2)";
    }
    
}
