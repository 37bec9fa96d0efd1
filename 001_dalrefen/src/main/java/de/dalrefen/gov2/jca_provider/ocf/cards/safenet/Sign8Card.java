/*
 * Describes the SIGN8 smart card to Sign8Base by passing its card type, display name and
 * historical bytes.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.safenet;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class Sign8Card extends Sign8Base {
	private static final String DISPLAY_NAME = "SIGN8 SmartCard";
	/**
	 * Historical bytes as a hex string, with the spaces removed.
	 */
	private static final String HISTORICALS_STRING = "80 31 80 65 b0 85 05 00 39 12 0f fe 82 90 00"
			.replace(" ", "");

	public Sign8Card() {
		super(Card.CardTypeEnum.SIGN8_CARD, DISPLAY_NAME, HISTORICALS_STRING);
	}
}
