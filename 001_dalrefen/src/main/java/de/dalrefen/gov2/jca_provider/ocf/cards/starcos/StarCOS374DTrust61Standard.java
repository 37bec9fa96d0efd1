/*
 * Configures the D-Trust 6.1 Standard RSA variant of StarCOS374DTrust61 through its constructor
 * arguments and marks it as an HPCHBAG2Card.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * Card for D-Trust Standard
 */
public class StarCOS374DTrust61Standard extends StarCOS374DTrust61 implements
		HPCHBAG2Card {

	public static final String DISPLAY_NAME = "StarCOS 3.7.4 - D-Trust 6.1 Standard RSA";
	protected static final String TOKEN_LABEL_DTRUST_61_STANDARD_RSA = "D-TRUST Card 6.1 Std. RSA 2";

	public StarCOS374DTrust61Standard() {
		// Both leading flags are false here, unlike the Multicard and M100 variants.
		super(DISPLAY_NAME, TOKEN_LABEL_DTRUST_61_STANDARD_RSA, false, false,
				Card.CardTypeEnum.DTRUST_61_STANDARD_RSA, true);
	}

}
