/*
 * Configures the D-Trust 6.1 M100 ECC variant of StarCOS374DTrust61 through its constructor
 * arguments and marks it as an HPCHBAG2Card.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * Class for D-Trust Multicard100
 */
public class StarCOS374DTrust61Multicard100 extends StarCOS374DTrust61 implements
		HPCHBAG2Card {

	public static final String DISPLAY_NAME = "StarCOS 3.7.4 - D-Trust 6.1 M100 ECC";
	protected static final String TOKEN_LABEL_DTRUST_61_MULTICARD100_ECC = "D-TRUST Card 6.1 M100 ECC 2";

	public StarCOS374DTrust61Multicard100() {
		// The two leading flags are true, false here, the reverse of the Multicard variant.
		super(DISPLAY_NAME, TOKEN_LABEL_DTRUST_61_MULTICARD100_ECC, true, false,
				Card.CardTypeEnum.DTRUST_61_MULTICARD100_ECC, true);
	}

}
