/*
 * Configures StarCOS35BNotKV3 with the multi card type, an issuer string and flags true, true,
 * false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS35BNotKV3Multi extends StarCOS35BNotKV3 {

	public StarCOS35BNotKV3Multi() {
		super(Card.CardTypeEnum.BNOTK3_MULTI, "5a 0a 80 27 60 00 01 ff ff",
				true, true, false);
	}
}
