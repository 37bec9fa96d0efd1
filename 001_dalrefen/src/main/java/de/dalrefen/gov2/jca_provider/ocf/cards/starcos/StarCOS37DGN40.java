package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * DGN service card 4.0 on StarCOS 3.7 with a single-signature personalisation (SSEC 01).
 */
public class StarCOS37DGN40 extends StarCOS37DGNService {

    public StarCOS37DGN40() {
        super("DGN 4.0", ISSUER_CONSTANT_W3, ISSUER_CONSTANT_W3 + " 01", false, false, Card.CardTypeEnum.DGN4, true);
    }
}
