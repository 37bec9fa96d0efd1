package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * QuoVadis USB token (TokenD): the SuisseID layout of QuoVadis on CardOS 4.3B, whose PKCS#15 token
 * info names QuoVadis but not the SuisseID.
 */
public class QuoVadisToken extends SuisseIDQuoVadis {

    private static final String ISSUER_CONSTANT = "QuoVadis-TokenD";
    private static final String TOKEN_INFO_CONTENT = "QuoVadis";

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.QUOVADIS_TOKEN;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    @Override
    protected String readIssuerFromATR(final opencard.core.service.CardChannel _channel) {
        // SuisseIDQuoVadis gives an empty issuer for its file layout without the SuisseID token info
        if (!"".equals(super.readIssuerFromATR(_channel))) {
            return null;
        }
        String pkcs15TokenInfo = readPKCS15TokenInfoFromCard(_channel);
        return pkcs15TokenInfo != null && pkcs15TokenInfo.contains(TOKEN_INFO_CONTENT) ? ISSUER_CONSTANT : null;
    }

    @Override
    public String getDisplayName() {
        return "QuoVadis-TokenD";
    }
}
