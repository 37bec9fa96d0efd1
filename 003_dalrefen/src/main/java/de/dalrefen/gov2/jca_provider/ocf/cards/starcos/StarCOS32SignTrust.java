/*
 * Shared base for several card profiles: supplies a default display name, requires issuer reading,
 * and reads the issuer through the StarCOS32 overload with 8 as the extra argument.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import opencard.core.service.CardChannel;

public abstract class StarCOS32SignTrust extends StarCOS32 {
    
    @Override
    public String getDisplayName() {
        return "StarCOS v.3.2 - SignTrust (v2) ";
    }
    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }
    @Override
    protected String readIssuerFromATR(final CardChannel _channel) {
        return super.readIssuerFromATR(_channel, 8); 
    }
}
