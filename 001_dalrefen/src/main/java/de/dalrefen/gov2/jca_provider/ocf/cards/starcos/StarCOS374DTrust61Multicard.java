/*
 * Configures the D-Trust 6.1 Multicard ECC variant of StarCOS374DTrust61 through its constructor
 * arguments and marks it as an HPCHBAG2Card.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * Class for D-Trust Multicard
 */
public class StarCOS374DTrust61Multicard extends StarCOS374DTrust61 implements
		HPCHBAG2Card {

	public static final String DISPLAY_NAME = "StarCOS 3.7.4 - D-Trust 6.1 Multicard ECC";
	protected static final String TOKEN_DTRUST_61_MULTICARD_ECC = "D-TRUST Card 6.1 Multi ECC 2";

	public StarCOS374DTrust61Multicard() {
		// The Standard variant passes false for the second flag, which is true here.
		super(DISPLAY_NAME, TOKEN_DTRUST_61_MULTICARD_ECC, false, true,
				Card.CardTypeEnum.DTRUST_61_MULTICARD_ECC, true);
	}

}
