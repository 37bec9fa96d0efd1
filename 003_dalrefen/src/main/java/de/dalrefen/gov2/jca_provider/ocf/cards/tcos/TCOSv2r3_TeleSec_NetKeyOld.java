/*
 * Adapts the TCOS 2.3 base to the older NetKey card by supplying its own issuer constant,
 * reporting the TELESEC_NETKEY10 card type and prefixing its display name.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * Instance for the TCOS 2.3 - NetKey(alt) card
 */
public class TCOSv2r3_TeleSec_NetKeyOld extends TCOSv2r3 {
	
	static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 70";

	@Override
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.TELESEC_NETKEY10;
	}
	
	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}
	
	@Override
	public String getDisplayName() {
		return "TeleSec NetKey(old) "+super.getDisplayName();
	}
}
