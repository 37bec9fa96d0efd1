/*
 * Configures StarCOS34DTrust30 for one card variant by passing its display name, token label,
 * staple and multi flags both false, and its card type to the parent constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS34DTrust30Advanced extends StarCOS34DTrust30 {

	public static final String DISPLAY_NAME = "D-TRUST Card V3.0 advanced (1002)";
	public static final String TOKEN_LABEL = "D-TRUST Card V3.0 advanced";
	public static final boolean STAPLE_SIGN = false;
	public static final boolean MULTI_SIGN = false;
	public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_30_ADVANCED;

	public StarCOS34DTrust30Advanced() {
		super(DISPLAY_NAME, TOKEN_LABEL, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE);
	}
}
