/*
 * Reuses StarCOS34DTrust30 for another card variant, passing its own display name, token label,
 * card type, and staple and multi flags both false.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS34DatevV3 extends StarCOS34DTrust30 {

	public static final String DISPLAY_NAME = "DATEV V3.0";
	public static final String TOKEN_LABEL = "DATEV Card  V3.0 standard";
	public static final boolean STAPLE_SIGN = false;
	public static final boolean MULTI_SIGN = false;
	public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DATEV_V3;

	public StarCOS34DatevV3() {
		super(DISPLAY_NAME, TOKEN_LABEL, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE);
	}
}
