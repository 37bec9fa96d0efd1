/*
 * Fixes the constructor arguments for the standard RSA variant. Both signing flags are false, so
 * the parent treats the signature key as RSA and requires issuer reading.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS374DTrust64Standard extends StarCOS374DTrust64 implements HPCHBAG2Card {
    public static final String DISPLAY_NAME = "StarCOS 3.7.4 - D-Trust 6.4 Seal Standard RSA";

    protected static final String TOKEN_LABEL_DTRUST_64_STANDARD_RSA = "D-TRUST Card 6.4 Std. RSA 2";

    public StarCOS374DTrust64Standard() {
	super(DISPLAY_NAME, TOKEN_LABEL_DTRUST_64_STANDARD_RSA, false, false, Card.CardTypeEnum.DTRUST_64_STANDARD_RSA,
		true);
    }

}
