/*
 * Configures StarCOS35BNotKV3 with the staple card type, an issuer string and flags true, false,
 * true.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35BNotKV3Staple extends StarCOS35BNotKV3 {

	public StarCOS35BNotKV3Staple() {
		super(Card.CardTypeEnum.BNOTK3_STAPLE, "5a 0a 80 27 60 00 01 64 64",
				true, false, true);
	}
}
