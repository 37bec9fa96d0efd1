/*
 * Describes one StarCOS 3.0 card variant by its type, issuer constant and display name. It
 * requires the issuer to be read with a fixed length of 8. It enables staple signing of up to 100
 * hashes while multi-signing stays off.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import opencard.core.service.CardChannel;

public class StarCOS30BNotkCARD extends StarCOS30 {

	static final String EF_GDO_ISSUER_CONSTANT = "5a 0d 64 20 90 01 10 15";

	@Override
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.BNOTK;
	}

	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}

	@Override
	public String getDisplayName() {
		return "StarCOS 3.0 (33b) - Bundesnotarkammer";
	}

	/*
	 * Card supports Staple Signature (Stapelsignatur), can sign up to 100 hashes at a time
	 */

	@Override
	protected boolean isIssuerReadRequired() {
		return true;
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// issuer is read with a length of 8
		return super.readIssuerFromATR(_channel, 8);
	}

	@Override
	public boolean isMultiSign() {
		// Multi-signing is off even though staple signing is on.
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
