package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.it.infocert;

import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fr.certinomis.Certinomis;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

/**
 * InfoCert signature cards (Italy). They run the same GPK operating system and signature
 * application as the Certinomis cards; the issuer is taken from the PKCS#15 token info.
 */
public class InfoCert extends Certinomis {

	private static final String ISSUER_CONSTANT_INFOCERT = "InfoCert";

	@Override
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.INFOCERT;
	}

	@Override
	protected String getIssuerConstant() {
		return ISSUER_CONSTANT_INFOCERT;
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		String tokenInfo = readPKCS15TokenInfoFromCard(_channel);
		return tokenInfo != null && tokenInfo.contains(ISSUER_CONSTANT_INFOCERT) ? ISSUER_CONSTANT_INFOCERT : null;
	}

	@Override
	public String getDisplayName() {
		return "InfoCert (GPK)";
	}
}
