package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

/**
 * BNotK cards of the second generation on GlobalPlatform 2.3.1 (notary, justice, beA basic,
 * authentication and test cards). They carry the same beA applet as the beA employee card and are
 * told apart from it by the CA reference of their CV certificate.
 */
public class JCOP231BNotkV2GP extends JCOP231BNotkBea {

    public static final String ISSUER_CONSTANT_V2_GP = "BNotK V.2 (GP)";

    public JCOP231BNotkV2GP() {
        super(ISSUER_CONSTANT_V2_GP, ISSUER_CONSTANT_V2_GP, DEFAULT_STAPLE_SIGN, DEFAULT_MULTI_SIGN, Card.CardTypeEnum.BNOTK_V2_GP);
    }

    @Override
    protected String readIssuerFromATR(CardChannel channel) {
        if (!ISSUER_CONSTANT.equals(super.readIssuerFromATR(channel))) {
            return null;
        }
        JCOP231BNotkbEAProductIdentiferHelper.BEACardProduct product = JCOP231BNotkbEAProductIdentiferHelper.findCardProduct(channel);
        // the beA employee card and unknown products stay with JCOP231BNotkBea
        if (product == JCOP231BNotkbEAProductIdentiferHelper.BEACardProduct.UNKNOWN
                || product == JCOP231BNotkbEAProductIdentiferHelper.BEACardProduct.BEAMCARD) {
            return null;
        }
        return ISSUER_CONSTANT_V2_GP;
    }
}
