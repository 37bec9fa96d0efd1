/*
 * Configures StarCOS34DTrust30 for one card variant by passing its display name, token label,
 * staple signing on, multi-signing off, and its card type to the parent constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS34DTrust30Batch extends StarCOS34DTrust30 {

	public static final String DISPLAY_NAME = "D-TRUST Card V3.0 batch (1003)";
	public static final String TOKEN_LABEL = "D-TRUST Card V3.0 batch";
	public static final boolean STAPLE_SIGN = true;
	public static final boolean MULTI_SIGN = false;
	public static final Card.CardTypeEnum CARD_TYPE = Card.CardTypeEnum.DTRUST_30_BATCH;

	public StarCOS34DTrust30Batch() {
		super(DISPLAY_NAME, TOKEN_LABEL, STAPLE_SIGN, MULTI_SIGN, CARD_TYPE);
	}
}
