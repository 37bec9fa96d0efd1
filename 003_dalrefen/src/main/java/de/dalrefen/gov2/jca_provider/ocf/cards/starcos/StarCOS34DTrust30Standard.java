/*
 * Configures StarCOS34DTrust30 for one card variant by passing its display name, token label,
 * staple and multi flags both false, and its card type to the parent constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS34DTrust30Standard extends StarCOS34DTrust30 {

	public static final String DISPLAY_NAME = "D-TRUST Card V3.0 standard (1001)";
	public static final String TOKEN_LABEL = "D-TRUST Card V3.0 standard";
	public static final boolean STAPLE_SIGN = false;
	public static final boolean MULTI_SIGN = false;
	public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_30_STANDARD;

	public StarCOS34DTrust30Standard() {
		super(DISPLAY_NAME, TOKEN_LABEL, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE);
	}
}
