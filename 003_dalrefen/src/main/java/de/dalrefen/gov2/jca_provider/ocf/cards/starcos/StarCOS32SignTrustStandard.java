/*
 * Card profile that treats three issuer constants as one card type. readIssuerFromATR maps the
 * second and third constant onto the first, which getIssuerConstant returns, so cards carrying any
 * of the three match this profile; card type and display name are fixed.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

public class StarCOS32SignTrustStandard extends StarCOS32SignTrust {
    
    /**
     * The canonical value; the other two exist only to be mapped onto it.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 80 27 61 00 00 00";
    static final String EF_GDO_ISSUER_CONSTANT2 = "5a 0d 64 20 90 01 10 16";
    static final String EF_GDO_ISSUER_CONSTANT3 = "5a 0d 64 20 90 01 10 19";
    
    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.SIGNTRUST_2048BIT_V2;
    }
    
    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT; 
    }
    
    @Override
    public String getDisplayName() {
        return "StarCOS 3.2 - SignTrust Standard (v2)";
    }
    
    @Override
    protected String readIssuerFromATR(final CardChannel _channel) {
        // Any other result, including null or an empty string, is returned unchanged; calling
        // equals on the constants needs no null check.
        String result = super.readIssuerFromATR(_channel);
        if (StarCOS32SignTrustStandard.EF_GDO_ISSUER_CONSTANT2.equals(result)) {
            result = StarCOS32SignTrustStandard.EF_GDO_ISSUER_CONSTANT;
        } else if (StarCOS32SignTrustStandard.EF_GDO_ISSUER_CONSTANT3.equals(result)) {
            result = StarCOS32SignTrustStandard.EF_GDO_ISSUER_CONSTANT;
        }
        return result;  
    }
    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }
}
