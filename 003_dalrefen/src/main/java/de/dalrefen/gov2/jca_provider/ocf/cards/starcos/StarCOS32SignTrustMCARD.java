/*
 * Card profile that always reports multi-signing and decides staple signing through the static
 * isStapleSign reached via StarCOS32SignTrust, passing this instance. Card type, issuer constant
 * and display name are fixed.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS32SignTrustMCARD extends StarCOS32SignTrust {
    
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 17"; 
    
    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT_MCARD_V2;
    }
    
    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT; 
    }
    
    @Override
    public String getDisplayName() {
        return "StarCOS 3.2 - SignTrust MCARD (v2)";
    }
    
    @Override
    public boolean isMultiSign() {
        return true;
    }

    @Override
    public boolean isStapleSign() {
        return StarCOS32SignTrust.isStapleSign(this);
    }

    @Override
    public Integer getStapleSignCounter() {
       // Asks isStapleSign again, so callers get the maximum-count constant only together with a
       // true flag, and null otherwise.
       return (isStapleSign() ? StarCOS32SignTrust.MAXIMUM_COUNT_OF_STAPLE_SIGNATURES 
                               : null); 
    }
}
