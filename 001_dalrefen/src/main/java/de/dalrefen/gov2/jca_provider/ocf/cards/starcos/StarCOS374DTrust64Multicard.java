/*
 * Fixes the constructor arguments for the multi-sign ECC variant. Because multiSign is true, the
 * parent sets ecc, uses the ECC key reference and requires issuer reading.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.HPCHBAG2Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

public class StarCOS374DTrust64Multicard extends StarCOS374DTrust64 implements HPCHBAG2Card {

    public static final String DISPLAY_NAME = "StarCOS 3.7.4 - D-Trust 6.4 Seal Multicard ECC";

    protected static final String TOKEN_LABEL_DTRUST_64_MULTICARD_ECC = "D-TRUST Card 6.4 Multi ECC 2";
    
    public StarCOS374DTrust64Multicard() {
        super(DISPLAY_NAME, TOKEN_LABEL_DTRUST_64_MULTICARD_ECC, false, true, Card.CardTypeEnum.DTRUST_64_MULTICARD_ECC, true);
    }

}
