/*
 * Shared base of the SignTrust StarCOS 3.0 variants: requires the issuer to be read, and reads it
 * by passing 0x08 to the inherited two-argument readIssuerFromATR.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import opencard.core.service.CardChannel;

public abstract class StarCOS30SignTrust extends StarCOS30 {

    @Override
    public String getDisplayName() {
        return "StarCOS v.3.0 - SignTrust (33d, 33e, 33f) ";
    }

    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }

    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        return super.readIssuerFromATR(_channel, 0x08);
    }

}
